/*
 * Reads PDF files with PDFBox and turns them into layout metadata, a complexity score, absolutely
 * positioned HTML, reflowed DOCX, page images or a rebuilt PDF. Each public method loads its own
 * document in try-with-resources, so no document state is kept between calls. Text is gathered by
 * subclassing PDFTextStripper, which runs one page at a time and overrides writeString. Images are
 * found by a PDFStreamEngine that intercepts the Do operator and reads position and size from the
 * current transformation matrix. Every such engine needs addStateOperators before processPage, and
 * output goes to temp files or to the path the caller supplies.
 */
package com.norronex.converter.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.contentstream.operator.state.SetGraphicsStateParameters;
import org.apache.pdfbox.contentstream.operator.state.SetMatrix;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.springframework.stereotype.Component;

/**
 * PDF 特殊格式处理器
 */
@Component
@Slf4j
public class PdfProcessor {

    /**
     * 排版复杂度与页面元数据
     */
    @Data
    @Builder
    public static class LayoutComplexity {
        private boolean hasMultiColumn;    // 是否多栏
        private boolean hasTables;         // 是否包含表格
        private int fontCount;            // 字体种类
        private int pageCount;            // 页数
        private int imageCount;           // 图片数

        /**
         * Set true by extractAtomicMetadata on success, and by detectComplexity when the score is
         * above 0.4; the failure paths of both methods build it false.
         */
        private boolean isComplex;        
        /**
         * Only detectComplexity fills this, clamped to at most 1.0 by Math.min; other builders
         * leave it at 0.
         */
        private double complexityScore;   
        /**
         * Filled only by detectComplexity, on its failure path as well, where it holds a fixed
         * fallback message.
         */
        private String suggestion;        

        private String headerPattern;    // 页眉/页脚模式
        private List<String> fontNames;   // 主要字体列表
        /**
         * Built from the first page's media box rounded to whole points, so a 595.3 by 841.9 box
         * gives "595x842".
         */
        private String pageSize;          // 页面尺寸（宽x高，pt）
        
        // 页面宽高 (pt)
        private float pageWidth;
        /**
         * Width and height come from the first page only; pages of other sizes do not change them.
         */
        private float pageHeight;

        // 原子元素树
        private List<AtomicElement> elementTree;
    }

    /**
     * 原子元素 (代表 PDF 中的最小语义单元)
     */
    @Data
    @Builder
    public static class AtomicElement {
        private String type;       // "text", "image"
        private float x;           // 物理坐标 X (pt)
        /**
         * Measured from the top of the page downward for both kinds: text uses the glyph top and
         * images use media box height minus translate minus height.
         */
        private float y;           // 物理坐标 Y (pt)
        private float width;       // 元素宽度 (pt)
        private float height;      // 元素高度 (pt)
        /**
         * For images this is the absolute path of a PNG written through File.createTempFile.
         */
        private String content;    // 文本内容或图片临时文件路径
        /**
         * Only text elements get a style, in the form "font:Arial; size:12.0pt", with the cleaned
         * font name.
         */
        private String style;      // 视觉样式
        private int pageNumber;    // 所在页码
        private boolean isBold;    // 是否为加粗文本
        private boolean isItalic;  // 是否为斜体文本
    }

    /**
     * 原子级元数据提取（文本块与图片的位置、样式）
     */
    public LayoutComplexity extractAtomicMetadata(String inputPath) {
        File file = new File(inputPath);
        // Collects elements from every page into one flat list, each page's text groups first and
        // then its images; pageNumber is the only way to tell pages apart.
        List<AtomicElement> elementTree = new ArrayList<>();
        
        try (PDDocument document = Loader.loadPDF(file)) {
            int pageCount = document.getNumberOfPages();
            // A document with no pages throws here, and the Throwable handler then returns the
            // failure result.
            PDRectangle mediaBox = document.getPage(0).getMediaBox();
            float pageWidth = mediaBox.getWidth();
            float pageHeight = mediaBox.getHeight();
            String pageSize = String.format("%.0fx%.0f", pageWidth, pageHeight);

            for (int i = 0; i < pageCount; i++) {
                int pageNum = i + 1;
                PDPage page = document.getPage(i);
                
                // 1. 结构化文本提取 (包含字符级间距与样式)
                PDFTextStripper stripper = new PDFTextStripper() {
                    // The stripper calls this for each chunk of text with its glyph positions; the
                    // override only records elements, and it drops the output the stripper would
                    // otherwise build.
                    @Override
                    protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
                        // Guards against an empty chunk, because the grouping below reads element
                        // 0 without a check.
                        if (textPositions == null || textPositions.isEmpty()) return;
                        
                        // 按字符间距分组：间距超过字号的 30% 时视为新的文本块
                        List<List<TextPosition>> groups = new ArrayList<>();
                        List<TextPosition> currentGroup = new ArrayList<>();
                        currentGroup.add(textPositions.get(0));
                        groups.add(currentGroup);

                        // Splits a chunk where the horizontal gap between one glyph's right edge
                        // and the next glyph's left edge is larger than 30% of the font size. For
                        // example, prev at x=100 with width 6 and curr at 110 in a 10pt font gives
                        // a gap of 4, which is above 3, so a new group starts. Math.abs also
                        // splits on backward jumps or overlaps of that size.
                        for (int j = 1; j < textPositions.size(); j++) {
                            TextPosition prev = textPositions.get(j-1);
                            TextPosition curr = textPositions.get(j);
                            float gap = curr.getXDirAdj() - (prev.getXDirAdj() + prev.getWidthDirAdj());
                            
                            if (Math.abs(gap) > curr.getFontSizeInPt() * 0.3f) {
                                currentGroup = new ArrayList<>();
                                groups.add(currentGroup);
                            }
                            currentGroup.add(curr);
                        }

                        // Each group becomes one text element whose position, size and style come
                        // from its first glyph and whose right edge comes from its last glyph.
                        for (List<TextPosition> group : groups) {
                            TextPosition first = group.get(0);
                            TextPosition last = group.get(group.size() - 1);
                            StringBuilder sb = new StringBuilder();
                            for (TextPosition tp : group) {
                                sb.append(tp.getUnicode());
                            }

                            // 字体清洗与映射
                            String rawFont = first.getFont() != null ? first.getFont().getName() : "SimSun";
                            // getName can return null even when a font object exists, so the
                            // fallback is applied twice.
                            if (rawFont == null) rawFont = "SimSun";
                            
                            // 去除子集标识 (ABCDEF+FontName -> FontName)
                            String cleanFont = cleanFontName(rawFont);

                            // y is moved from the baseline up by the glyph height to give a top
                            // edge, and width is widened by 5%. isBold is tested on the raw name
                            // because cleanFontName strips "Bold".
                            elementTree.add(AtomicElement.builder()
                                    .type("text")
                                    .x(first.getXDirAdj())
                                    .y(first.getYDirAdj() - first.getHeight()) // 校正基准线
                                    .width((last.getXDirAdj() + last.getWidthDirAdj() - first.getXDirAdj()) * 1.05f) // 5% 宽度冗余
                                    .height(first.getHeight())
                                    .content(sb.toString())
                                    .style(String.format("font:%s; size:%.1fpt", cleanFont, first.getFontSizeInPt()))
                                    .isBold(rawFont.toLowerCase().contains("bold"))
                                    .pageNumber(pageNum)
                                    .build());
                        }
                    }

                    // Drops the subset prefix before "+", then removes "MT" and "Bold" anywhere in
                    // the name and turns hyphens into spaces. For example, "XYZABC+Arial-BoldMT"
                    // becomes "Arial-BoldMT", then "Arial-Bold", then "Arial-", then "Arial " and
                    // finally "Arial" after trim.
                    private String cleanFontName(String name) {
                        if (name == null) return "SimSun";
                        // PDFBox 常见的字体名格式: "ABCDEF+FontName"
                        if (name.contains("+")) {
                            name = name.substring(name.indexOf("+") + 1);
                        }
                        // 移除常见的无用后缀
                        return name.replace("MT", "").replace("Bold", "").replace("-", " ").trim();
                    }
                };
                // Limiting the start and end page makes getText emit only this page, so pageNum
                // stays right. The returned string is discarded because writeString records the
                // elements as a side effect.
                stripper.setStartPage(pageNum);
                stripper.setEndPage(pageNum);
                stripper.getText(document);

                // 2. 图片提取与坐标映射
                PDFStreamEngine engine = new PDFStreamEngine() {
                    @Override
                    public void processOperator(Operator operator, List<COSBase> operands) throws IOException {
                        String operation = operator.getName();
                        if ("Do".equals(operation)) {
                            COSName objectName = (COSName) operands.get(0);
                            PDXObject xobject = getResources().getXObject(objectName);
                            if (xobject instanceof PDImageXObject pdImage) {
                                // 获取物理变换矩阵
                                Matrix ctMatrix = getGraphicsState().getCurrentTransformationMatrix();
                                // The matrix maps the unit square of the image, so translate gives
                                // the lower-left corner and the scaling factors give the drawn
                                // size in points. For example, on a 792pt page an image at y=100
                                // with h=200 gets a top of 792-100-200=492.
                                float x = ctMatrix.getTranslateX();
                                float y = ctMatrix.getTranslateY();
                                float w = ctMatrix.getScalingFactorX(); // 宽度
                                float h = ctMatrix.getScalingFactorY(); // 高度

                                // 校正 Y 轴，在 PDFBox 中，getTranslateY 是左下角，我们需要从顶部算起
                                float topY = mediaBox.getHeight() - y - h;

                                // 将图片导出至临时文件
                                File tempImg = File.createTempFile("pdf_img_", ".png");
                                // Writes the decoded image, not the raw stream, so every image is
                                // saved as PNG whatever its encoding in the PDF.
                                javax.imageio.ImageIO.write(pdImage.getImage(), "png", tempImg);

                                elementTree.add(AtomicElement.builder()
                                        .type("image")
                                        .x(x)
                                        .y(topY)
                                        .width(w)
                                        .height(h)
                                        .content(tempImg.getAbsolutePath())
                                        .pageNumber(pageNum)
                                        .build());
                            }
                        }
                        // Passing every operator on keeps the registered handlers running, so the
                        // matrix stays current and form XObjects are entered.
                        super.processOperator(operator, operands);
                    }
                };
                // Without these handlers the base engine ignores cm, q, Q and Do, so every image
                // would read the identity matrix.
                addStateOperators(engine);
                engine.processPage(page);
            }

            // isComplex true marks success here; the counts and fonts filled by detectComplexity
            // stay at their defaults.
            return LayoutComplexity.builder()
                    .pageCount(pageCount)
                    .pageSize(pageSize)
                    .pageWidth(pageWidth)
                    .pageHeight(pageHeight)
                    .elementTree(elementTree)
                    .isComplex(true)
                    .build();
                    
        } catch (Throwable e) {
            // Catching Throwable also covers errors such as OutOfMemoryError, and the result then
            // has a null elementTree and zero page size.
            log.error("Atomic metadata extraction failed: {}", e.getMessage());
            return LayoutComplexity.builder().isComplex(false).build();
        }
    }

    /**
     * PDF 校验：检查是否可读取且未加密
     */
    public boolean validateAndPreprocess(String inputPath) throws IOException {
        File file = new File(inputPath);
        
        // A PDF that needs a password fails to load with an IOException subclass and reaches the
        // catch, so it also returns false.
        try (PDDocument document = Loader.loadPDF(file)) {
            // 检查是否加密
            if (document.isEncrypted()) {
                log.warn("PDF is encrypted: {}", inputPath);
                // Reached when a document opens but carries encryption, for example one that has
                // only owner restrictions.
                return false;
            }
            
            log.info("PDF validated: {} pages", document.getNumberOfPages());
            return true;
        } catch (IOException e) {
            // Also covers a missing or unreadable file, because File problems surface as
            // IOException from the loader.
            log.error("PDF is corrupted or invalid: {}", inputPath);
            return false;
        }
    }

    /**
     * 排版复杂度检测
     */
    public LayoutComplexity detectComplexity(String inputPath) {
        File file = new File(inputPath);
        Set<String> fonts = new HashSet<>();
        // Arrays of size one let the anonymous strippers change these counts, since captured
        // locals must be effectively final.
        final int[] tableIndications = {0};
        final int[] columnGaps = {0};
        
        try (PDDocument document = Loader.loadPDF(file)) {
            int pageCount = document.getNumberOfPages();
            // Only the first five pages are scanned, but pageCount below still reflects the whole
            // document.
            int pagesToAnalyze = Math.min(pageCount, 5); // 分析前5页以提高效率
            
            for (int i = 0; i < pagesToAnalyze; i++) {
                PDFTextStripper stripper = new PDFTextStripper() {
                    // These are reset for each page because a new stripper is made for every page;
                    // -1 means nothing has been seen yet.
                    private float lastY = -1;
                    private float lastX = -1;

                    @Override
                    protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
                        for (TextPosition tp : textPositions) {
                            if (tp.getFont() != null) {
                                // Raw names are stored, so the same face under two subset prefixes
                                // counts as two fonts.
                                fonts.add(tp.getFont().getName());
                            }
                            
                            // 探测多栏布局：如果一行文字在页面中间断开（Y 坐标相同但 X 坐标突变）
                            if (lastY != -1 && Math.abs(tp.getYDirAdj() - lastY) < 2) {
                                // Counts a jump of more than 150pt from the previous glyph's right
                                // edge while staying within 2pt on y. For example, a glyph ending
                                // at 280 followed by one starting at 450 on the same line adds one
                                // gap.
                                if (lastX != -1 && (tp.getXDirAdj() - lastX) > 150) {
                                    columnGaps[0]++;
                                }
                            }
                            
                            // 探测表格迹象：简单的网格文本探测（启发式）
                            if (text.length() < 10 && Math.abs(tp.getXDirAdj() - lastX) < 5) {
                                // Counts every glyph of a chunk shorter than 10 characters that
                                // starts within 5pt of the previous glyph's right edge, so a
                                // 4-character cell adds up to 4.
                                tableIndications[0]++;
                            }
                            
                            // lastX holds the right edge, not the left, so the two checks above
                            // measure gaps between glyphs.
                            lastX = tp.getXDirAdj() + tp.getWidthDirAdj();
                            lastY = tp.getYDirAdj();
                        }
                        // Calling super keeps the stripper's normal text output, which getText
                        // returns and which is then ignored.
                        super.writeString(text, textPositions);
                    }
                };
                stripper.setStartPage(i + 1);
                stripper.setEndPage(i + 1);
                stripper.getText(document);
            }
            
            // Needs at least three column jumps and eleven table hits across the scanned pages.
            boolean hasMultiColumn = columnGaps[0] > 2;
            boolean hasTables = tableIndications[0] > 10;
            int fontCount = fonts.size();
            
            // 复杂度公式
            double score = (fontCount * 0.1) + (hasMultiColumn ? 0.3 : 0) + (hasTables ? 0.3 : 0) + (pageCount > 50 ? 0.2 : 0);
            // The weights can add up to 1.2, so the score is clamped. For example, 3 fonts plus
            // multi-column gives 0.3+0.3=0.6, which is complex, while 1 font plus tables gives
            // exactly 0.4, which is not above the threshold and so counts as simple.
            score = Math.min(score, 1.0);
            
            boolean isComplex = score > 0.4;
            
            // Multi-column wins over tables in the wording. When only the font count or page count
            // raised the score, as with 5 fonts alone giving 0.5, the label is "复杂".
            String suggestion = isComplex 
                ? String.format("检测到%s排版（%s），建议开启‘高保真模式’。", hasMultiColumn ? "多栏" : (hasTables ? "表格" : "复杂"), String.format("%d种字体", fontCount))
                : "排版较简单，推荐‘快速模式’。";

            return LayoutComplexity.builder()
                    .fontCount(fontCount)
                    .pageCount(pageCount)
                    .hasMultiColumn(hasMultiColumn)
                    .hasTables(hasTables)
                    .isComplex(isComplex)
                    .complexityScore(score)
                    .suggestion(suggestion)
                    .build();
                    
        } catch (Exception e) {
            // Here only Exception is caught, unlike extractAtomicMetadata, so an Error still
            // propagates.
            log.warn("Complexity detection failed for {}: {}", inputPath, e.getMessage());
            return LayoutComplexity.builder().isComplex(false).suggestion("解析失败，默认使用通用配置。").build();
        }
    }

    /**
     * 将 PDF 转换为 HTML（像素级还原版：文字+图片的绝对定位）
     */
    public String convertToHtml(String inputPath) throws IOException {
        log.info("PdfProcessor: Starting pixel-level HTML conversion for {}", inputPath);
        File file = new File(inputPath);
        // Each call gets its own UUID work directory, and index.html sits beside its images so the
        // relative img src values resolve.
        String tempDirStr = System.getProperty("java.io.tmpdir") + "/ebook-converter/work/" + java.util.UUID.randomUUID().toString();
        File tempDir = new File(tempDirStr);
        java.nio.file.Files.createDirectories(tempDir.toPath());
        String outputPath = tempDirStr + "/index.html";
        
        try (PDDocument document = Loader.loadPDF(file)) {
            StringBuilder html = new StringBuilder();
            html.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n");
            html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n");
            html.append("<style>\n");
            // 核心样式：绝对定位
            html.append("body { margin: 0; padding: 0; font-family: 'Times New Roman', serif; background: #f0f0f0; }");
            // Pages are sized in pt to match the media box, so the pt offsets of child spans and
            // images line up with the PDF coordinates.
            html.append(".page { position: relative; background: white; margin: 0 auto; page-break-after: always; overflow: hidden; }");
            html.append(".text-block { position: absolute; white-space: nowrap; margin: 0; padding: 0; line-height: 1.1; display: inline-block; }");
            // Images are appended after the text spans, and z-index -1 is what puts them behind
            // the text.
            html.append(".img-block { position: absolute; margin: 0; padding: 0; z-index: -1; }"); // 图片垫底
            html.append("</style>\n</head>\n<body>\n");
            
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                PDPage page = document.getPage(i);
                PDRectangle mediaBox = page.getMediaBox();
                float pageWidth = mediaBox.getWidth();
                float pageHeight = mediaBox.getHeight();
                
                // Float concatenation prints values such as "612.0pt".
                html.append("<div class=\"page\" style=\"width: " + pageWidth + "pt; height: " + pageHeight + "pt;\">\n");
                
                // 1. 提取并写入文本块
                PDFTextStripper stripper = new PDFTextStripper() {
                    // Writes one absolutely positioned span per chunk that the stripper reports,
                    // positioned and styled from its first glyph.
                    @Override
                    protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
                        if (textPositions.isEmpty()) return;
                        
                        TextPosition first = textPositions.get(0);
                        float x = first.getXDirAdj();
                        float y = first.getYDirAdj();
                        float fontSize = first.getFontSizeInPt();
                        String fontName = first.getFont() != null ? first.getFont().getName() : "Arial";
                        if (fontName == null) fontName = "Arial";
                        
                        // 去除子集前缀 (e.g. ABCDEF+Times)
                        if (fontName.contains("+")) {
                            // The quote removal below keeps the name from ending the single-quoted
                            // font-family value or the double-quoted style attribute.
                            fontName = fontName.substring(fontName.indexOf("+") + 1);
                        }
                        
                        // 去除引号，避免破坏 style 属性
                        String safeFontName = fontName.replace("\"", "").replace("'", "");
                        
                        // 计算行跨度
                        TextPosition last = textPositions.get(textPositions.size() - 1);
                        // The width spans from the first glyph's left edge to the last glyph's
                        // right edge, which, together with nowrap, keeps the chunk on one line.
                        float totalWidth = (last.getXDirAdj() + last.getWidthDirAdj()) - x;
                        
                        // PDF 文本坐标基于基线，CSS 定位基于左上角，需进行 Y 轴校正
                        float topAdj = y - (fontSize * 0.85f);
                        
                        // topAdj moves the baseline up by 85% of the font size; for example y=700
                        // with a 12pt font gives top 689.8pt.
                        html.append("<span class=\"text-block\" style=\"left:" + x + "pt; top:" + topAdj + "pt; ");
                        html.append("width:" + totalWidth + "pt; "); // 显式宽度
                        html.append("font-family: '" + safeFontName + "', serif; ");
                        // The text is escaped because it goes straight into the markup; the font
                        // name has already been cleaned above.
                        html.append("font-size: " + fontSize + "pt; \">" + escapeHtml(text) + "</span>\n");
                    }
                };
                
                // 提取该页文字内容并预写入图层
                stripper.setStartPage(i+1);
                stripper.setEndPage(i+1);
                // Text is written before images for each page; the stripper and the engine both
                // read the same page one after the other.
                stripper.getText(document);

                // 2. 提取并渲染图片 (使用 Matrix 变换)
                final int pageNum = i;
                // Writes a PNG for each image drawn on this page and appends an img tag that uses
                // the same top-down y conversion as the text.
                PDFStreamEngine engine = new PDFStreamEngine() {
                    @Override
                    protected void processOperator(org.apache.pdfbox.contentstream.operator.Operator operator, List<COSBase> operands) throws IOException {
                        String operation = operator.getName();
                        if ("Do".equals(operation)) {
                            COSName objectName = (COSName) operands.get(0);
                            PDXObject xobject = getResources().getXObject(objectName);
                            
                            if (xobject instanceof PDImageXObject) {
                                PDImageXObject image = (PDImageXObject) xobject;
                                Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
                                float x = ctm.getTranslateX();
                                // 图片 Y 轴换算
                                float y = page.getMediaBox().getHeight() - ctm.getTranslateY() - ctm.getScalingFactorY();
                                float w = ctm.getScalingFactorX();
                                float h = ctm.getScalingFactorY();
                                
                                // 资源名可能含任意字符，仅保留安全字符用于文件名与 src 属性
                                String safeObjectName = objectName.getName().replaceAll("[^A-Za-z0-9_-]", "_");
                                // The zero-based page index and the cleaned resource name form the
                                // file name, for example "p0_Im1.png". An image drawn twice on a
                                // page overwrites one file, which both tags share.
                                String imgName = String.format("p%d_%s.png", pageNum, safeObjectName);
                                File imgFile = new File(tempDir, imgName);
                                ImageIO.write(image.getImage(), "png", imgFile);
                                
                                // 注入绝对定位的图片标签
                                html.append("<img src=\"" + imgName + "\" class=\"img-block\" ");
                                html.append("style=\"left:" + x + "pt; top:" + y + "pt; width:" + w + "pt; height:" + h + "pt;\" />\n");
                            }
                        }
                        // Keeps the state handlers running so the matrix and form XObject nesting
                        // stay correct for later Do operators.
                        super.processOperator(operator, operands);
                    }
                };
                
                // Gives the base engine handlers for the transformation matrix and graphics state,
                // so images get their drawn position and size, and for Do, so super.processOperator
                // can step into form XObjects. Images drawn inside them then reach the override as
                // well.
                addStateOperators(engine);
                engine.processPage(page);
                
                // Each page div is closed only after both text and images are appended, so all of
                // them stay inside its relative positioning box.
                html.append("</div>\n");
            }
            html.append("</body>\n</html>");
            
            // Written as UTF-8 to match the meta charset in the head.
            java.nio.file.Files.writeString(java.nio.file.Paths.get(outputPath), html.toString(), java.nio.charset.StandardCharsets.UTF_8);
            log.info("PdfProcessor: Pixel-level HTML generated successfully at {}", outputPath);
        }
        // Any failure before this point propagates as an exception; the work directory may already
        // exist by then.
        return outputPath;
    }

    /**
     * 将 PDF 直接转换为 DOCX（流式重排：按行生成段落，图片按所在位置插入页首或页尾）
     */
    public String convertToDocxDirectly(String inputPath, String outputPath) throws IOException {
        log.info("PdfProcessor: Starting flow-layout reconstruction for {} -> {}", inputPath, outputPath);
        File inputFile = new File(inputPath);
        
        try (PDDocument document = Loader.loadPDF(inputFile);
             XWPFDocument docx = new XWPFDocument()) {
            
            int pageCount = document.getNumberOfPages();
            // The DOCX page size comes from the first page only; a document with no pages throws
            // here.
            PDRectangle firstPageBox = document.getPage(0).getMediaBox();
            float pageWidthPt = firstPageBox.getWidth();
            float pageHeightPt = firstPageBox.getHeight();
            
            // 1. 设置页面参数
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr sectPr = 
                docx.getDocument().getBody().isSetSectPr() ? 
                docx.getDocument().getBody().getSectPr() : 
                docx.getDocument().getBody().addNewSectPr();
            
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz pgSz = 
                sectPr.isSetPgSz() ? sectPr.getPgSz() : sectPr.addNewPgSz();
            
            // OOXML measures page size in twips, 20 per point, so a 612 by 792pt page becomes
            // 12240 by 15840.
            pgSz.setW(java.math.BigInteger.valueOf((long)(pageWidthPt * 20)));
            pgSz.setH(java.math.BigInteger.valueOf((long)(pageHeightPt * 20)));
            
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar pageMar =
                sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
            // 720 twips is 36pt on each side.
            pageMar.setLeft(java.math.BigInteger.valueOf(720));
            pageMar.setRight(java.math.BigInteger.valueOf(720));
            pageMar.setTop(java.math.BigInteger.valueOf(720));
            pageMar.setBottom(java.math.BigInteger.valueOf(720));

            for (int pageIdx = 0; pageIdx < pageCount; pageIdx++) {
                log.info("Extracting content from page {} of {}...", pageIdx + 1, pageCount);
                PDPage page = document.getPage(pageIdx);
                // Each page's own height is used to turn image positions into distances from the
                // top.
                float pageHeight = page.getMediaBox().getHeight();
                
                // 第一步：提取页面图片
                List<ImageInfo> pageImages = new ArrayList<>();
                // Runs before the text pass so that images in the top part of the page can be
                // placed ahead of that page's paragraphs.
                PDFStreamEngine imgEngine = new PDFStreamEngine() {
                    @Override
                    public void processOperator(Operator operator, List<COSBase> operands) throws IOException {
                        if ("Do".equals(operator.getName())) {
                            COSName objectName = (COSName) operands.get(0);
                            PDXObject xobject = getResources().getXObject(objectName);
                            if (xobject instanceof PDImageXObject) {
                                PDImageXObject pdImage = (PDImageXObject) xobject;
                                Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
                                float w = ctm.getScalingFactorX();
                                float h = ctm.getScalingFactorY();
                                // y is the image's top edge, measured from the page top.
                                float y = pageHeight - ctm.getTranslateY() - h;
                                
                                // Images 30pt or smaller in either drawn dimension are skipped and
                                // never written to disk.
                                if (w > 30 && h > 30) {  // 忽略极小的装饰性元素
                                    File tempImg = java.io.File.createTempFile("pdf_img_", ".png");
                                    ImageIO.write(pdImage.getImage(), "png", tempImg);
                                    pageImages.add(new ImageInfo(tempImg.getAbsolutePath(), w, h, y));
                                }
                            }
                        }
                        super.processOperator(operator, operands);
                    }
                };
                addStateOperators(imgEngine);
                imgEngine.processPage(page);
                
                // 嵌入图片（按 Y 坐标排序，从上到下）
                pageImages.sort((a, b) -> Float.compare(a.y, b.y));
                // The list was sorted by ascending top y, so the top images go in from top to
                // bottom.
                for (ImageInfo img : pageImages) {
                    // The split is 30% of the page height; on a 792pt page an image whose top is
                    // above 237.6pt goes before the text.
                    if (img.y < pageHeight * 0.3) {  // 先插入位于页面顶部 30% 的图片
                        XWPFParagraph imgPara = docx.createParagraph();
                        imgPara.setAlignment(org.apache.poi.xwpf.usermodel.ParagraphAlignment.CENTER);
                        XWPFRun imgRun = imgPara.createRun();
                        // Units.toEMU converts the drawn size from points to the EMUs that
                        // addPicture expects, so the picture keeps its PDF size.
                        try (java.io.FileInputStream fis = new java.io.FileInputStream(img.path)) {
                            imgRun.addPicture(fis, org.apache.poi.xwpf.usermodel.XWPFDocument.PICTURE_TYPE_PNG, 
                                            "img.png", 
                                            org.apache.poi.util.Units.toEMU(img.width), 
                                            org.apache.poi.util.Units.toEMU(img.height));
                        } catch (Exception e) {
                            log.warn("Failed to insert image: {}", e.getMessage());
                        }
                        // The temp file is removed after insertion; the lower loop deletes the
                        // rest, and because the two conditions are complementary each file is
                        // deleted once.
                        new java.io.File(img.path).delete();
                    }
                }
                
                // 第二步：按 Y 坐标变化将文本合并为行
                List<LineInfo> lines = new ArrayList<>();
                // The fields below persist across writeString calls for one page and build up a
                // line until y moves.
                PDFTextStripper stripper = new PDFTextStripper() {
                    private float lastY = -1;
                    private StringBuilder currentLine = new StringBuilder();
                    private String currentFont = "SimSun";
                    private float currentSize = 12;
                    private boolean currentBold = false;

                    @Override
                    protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
                        if (textPositions == null || textPositions.isEmpty()) return;
                        
                        TextPosition first = textPositions.get(0);
                        // yDirAdj grows downward, and only the first glyph of the chunk is used to
                        // tell which line it is on.
                        float y = first.getYDirAdj();
                        
                        // 检测行变化：y 坐标变化超过字号的 80% 认为是换行
                        if (lastY != -1 && Math.abs(y - lastY) > first.getFontSizeInPt() * 0.8 && currentLine.length() > 0) {
                            // 保存当前行
                            lines.add(new LineInfo(currentLine.toString().trim(), 
                                                  currentFont, 
                                                  currentSize, 
                                                  currentBold));
                            // Example: with a 12pt font, a jump from y=100 to y=114 is 14, which
                            // is above 9.6, so the buffered text is saved as a line.
                            currentLine = new StringBuilder();
                        }
                        
                        // 清洗字体名称
                        String rawFont = first.getFont() != null ? first.getFont().getName() : "SimSun";
                        if (rawFont == null) rawFont = "SimSun";
                        // The font, size and bold flag are updated after any flush, so a saved
                        // line carries the style of its last chunk.
                        currentFont = cleanFontName(rawFont);
                        currentSize = first.getFontSizeInPt();
                        currentBold = rawFont.toLowerCase().contains("bold");
                        
                        // 累积文本：每个词单独传入，词间分隔符不经过这里，故补一个空格
                        if (currentLine.length() > 0) currentLine.append(' ');
                        // lastY is updated afterwards, so each chunk is compared with the one
                        // before it, not with the start of the line.
                        currentLine.append(text);
                        lastY = y;
                    }

                    @Override
                    public String getText(PDDocument doc) throws IOException {
                        // writeString only saves a line when the next one starts, so the last line
                        // is added after super.getText has finished.
                        String result = super.getText(doc);
                        // 保存最后一行
                        if (currentLine.length() > 0) {
                            lines.add(new LineInfo(currentLine.toString().trim(), 
                                                  currentFont, 
                                                  currentSize, 
                                                  currentBold));
                        }
                        return result;
                    }

                    // Maps common CJK font names to their Chinese names and otherwise removes "MT"
                    // and hyphens, keeping "Bold", so "Arial-BoldMT" becomes "Arial Bold".
                    private String cleanFontName(String name) {
                        if (name == null) return "SimSun";
                        if (name.contains("+")) {
                            name = name.substring(name.indexOf("+") + 1);
                        }
                        if (name.contains("SimSun") || name.contains("Song")) return "宋体";
                        // This check comes before the "Hei" test, so "Microsoft YaHei" maps to
                        // 微软雅黑 and not to 黑体.
                        if (name.contains("Microsoft YaHei") || name.contains("YaHei")) return "微软雅黑";
                        if (name.contains("SimHei") || name.contains("Hei")) return "黑体";
                        return name.replace("MT", "").replace("-", " ").trim();
                    }
                };
                
                stripper.setStartPage(pageIdx + 1);
                stripper.setEndPage(pageIdx + 1);
                stripper.getText(document);
                
                // 第三步：为每一行创建一个完整的段落
                for (LineInfo line : lines) {
                    // Lines that were only whitespace are empty after trim and produce no
                    // paragraph.
                    if (line.text.isEmpty()) continue;
                    
                    XWPFParagraph para = docx.createParagraph();
                    para.setSpacingBefore(0);
                    // Spacing is set in twips, so 50 adds 2.5pt after each line.
                    para.setSpacingAfter(50);
                    
                    XWPFRun run = para.createRun();
                    run.setText(line.text);
                    // The int cast truncates, so a 10.5pt line is set at 10pt.
                    run.setFontSize((int)line.fontSize);
                    run.setFontFamily(line.fontName);
                    
                    // 显式设置东亚字符字体
                    org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr rpr = 
                        run.getCTR().isSetRPr() ? run.getCTR().getRPr() : run.getCTR().addNewRPr();
                    // Sets the East Asian font slot as well, so that CJK characters in the run use
                    // the mapped font too.
                    org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts fonts = rpr.addNewRFonts();
                    fonts.setEastAsia(line.fontName);
                    
                    if (line.isBold) {
                        run.setBold(true);
                    }
                }
                
                // 第四步：嵌入下部图片
                for (ImageInfo img : pageImages) {
                    // This condition is the complement of the top-image test, so it takes every
                    // image the first loop skipped, still from top to bottom.
                    if (img.y >= pageHeight * 0.3) {  // 底部图片
                        XWPFParagraph imgPara = docx.createParagraph();
                        imgPara.setAlignment(org.apache.poi.xwpf.usermodel.ParagraphAlignment.CENTER);
                        XWPFRun imgRun = imgPara.createRun();
                        try (java.io.FileInputStream fis = new java.io.FileInputStream(img.path)) {
                            imgRun.addPicture(fis, org.apache.poi.xwpf.usermodel.XWPFDocument.PICTURE_TYPE_PNG, 
                                            "img.png", 
                                            org.apache.poi.util.Units.toEMU(img.width), 
                                            org.apache.poi.util.Units.toEMU(img.height));
                        } catch (Exception e) {
                            log.warn("Failed to insert image: {}", e.getMessage());
                        }
                        new java.io.File(img.path).delete();
                    }
                }
                
                // 分页符（除了最后一页）
                if (pageIdx < pageCount - 1) {
                    // A page break follows each page except the last, so the DOCX pages follow the
                    // PDF pages.
                    org.apache.poi.xwpf.usermodel.XWPFParagraph breakPara = docx.createParagraph();
                    breakPara.createRun().addBreak(org.apache.poi.xwpf.usermodel.BreakType.PAGE);
                }
            }

            // The output is written only after all pages are built; an exception before this point
            // leaves no file.
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(outputPath)) {
                docx.write(out);
            }
            log.info("PdfProcessor: Flow-layout DOCX generated successfully at {} ({} pages)", outputPath, pageCount);
        }
        return outputPath;
    }
    
    /**
     * 图片信息内部类
     */
    private static class ImageInfo {
        /**
         * Holds a temp PNG path, the drawn width and height in points, and the top edge measured
         * from the page top.
         */
        String path;
        float width, height, y;
        ImageInfo(String path, float width, float height, float y) {
            this.path = path;
            this.width = width;
            this.height = height;
            this.y = y;
        }
    }
    
    /**
     * The base engine has no operators of its own. These keep the transformation matrix and
     * graphics state current and step into form XObjects.
     */
    private static void addStateOperators(PDFStreamEngine engine) {
        // Each engine needs its own set, because every operator is built with a reference to the
        // engine it serves.
        engine.addOperator(new Concatenate(engine));
        engine.addOperator(new Save(engine));
        engine.addOperator(new Restore(engine));
        engine.addOperator(new SetMatrix(engine));
        engine.addOperator(new SetGraphicsStateParameters(engine));
        engine.addOperator(new DrawObject(engine));
    }

    /**
     * 行信息内部类 - 用于按行对齐提取
     */
    private static class LineInfo {
        /**
         * fontName is already cleaned or mapped, and the style fields come from the last chunk
         * added to the line.
         */
        String text;
        String fontName;
        float fontSize;
        boolean isBold;
        
        LineInfo(String text, String fontName, float fontSize, boolean isBold) {
            this.text = text;
            this.fontName = fontName;
            this.fontSize = fontSize;
            this.isBold = isBold;
        }
    }
    
    /**
     * 为段落添加绝对定位框架
     * - 坐标单位：PDF points (1/72 inch) → OOXML Twips (1/1440 inch)
     * - 1 pt = 20 Twips
     * - HAnchor/VAnchor 基于页面
     * @param p XWPF 段落
     * @param x X 坐标（points）
     * @param y Y 坐标（points）
     * @param fontSize 字号（points）
     * @param width 文本框宽度（points）
     */
    private void setupAbsolutePosition(org.apache.poi.xwpf.usermodel.XWPFParagraph p, float x, float y, float fontSize, float width) {
        // 1. 坐标转换：PDF points → OOXML Twips (1 pt = 20 twips)
        int left = (int) (x * 20);
        int top = (int) (y * 20);
        
        // 2. 获取 CTP (CT Paragraph) 底层对象
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP ctp = p.getCTP();
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr ppr = ctp.isSetPPr() ? ctp.getPPr() : ctp.addNewPPr();
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFramePr framePr = ppr.isSetFramePr() ? ppr.getFramePr() : ppr.addNewFramePr();
        
        // 3. 设置宽度、高度、X、Y 坐标
        framePr.setW(java.math.BigInteger.valueOf((long)(width * 20)));  // 宽度
        framePr.setH(java.math.BigInteger.valueOf((long)(fontSize * 22))); // 高度（行高约为字号的 1.1 倍）
        framePr.setX(java.math.BigInteger.valueOf(left));  // X 坐标
        framePr.setY(java.math.BigInteger.valueOf(top));   // Y 坐标
        
        // 4. 设置锚点为【页面】
        framePr.setHAnchor(org.openxmlformats.schemas.wordprocessingml.x2006.main.STHAnchor.PAGE);
        framePr.setVAnchor(org.openxmlformats.schemas.wordprocessingml.x2006.main.STVAnchor.PAGE);
        
        // 5. 环绕设置：STWrap.AROUND 表示文本绕着此框环绕
        framePr.setWrap(org.openxmlformats.schemas.wordprocessingml.x2006.main.STWrap.AROUND);
        framePr.setHSpace(java.math.BigInteger.ZERO);
        framePr.setVSpace(java.math.BigInteger.ZERO);
    }

    /**
     * 渲染 PDF 页面为图片
     */
    public List<String> renderPagesToImages(String inputPath, int dpi) throws IOException {
        log.info("Rendering PDF pages to images at {} DPI", dpi);
        List<String> imagePaths = new ArrayList<>();
        File file = new File(inputPath);
        // Uses a render directory separate from the HTML work directories, with a new UUID for
        // each call.
        String tempDirStr = System.getProperty("java.io.tmpdir") + "/ebook-converter/render/" + java.util.UUID.randomUUID().toString();
        java.nio.file.Files.createDirectories(java.nio.file.Paths.get(tempDirStr));

        try (PDDocument document = Loader.loadPDF(file)) {
            PDFRenderer renderer = new PDFRenderer(document);
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                // Scales by dpi/72, so at 144 DPI a 612 by 792pt page renders to 1224 by 1584
                // pixels.
                BufferedImage image = renderer.renderImageWithDPI(i, dpi);
                // File names use one-based page numbers, and the list keeps page order.
                String imgPath = tempDirStr + "/page_" + (i + 1) + ".png";
                javax.imageio.ImageIO.write(image, "png", new File(imgPath));
                imagePaths.add(imgPath);
            }
        }
        return imagePaths;
    }

    /**
     * 克隆 PDF（复制文档信息、页面资源、页面属性与内容流）
     */
    public void clonePdfLossless(String inputPath, String outputPath) throws IOException {
        log.info("Performing lossless binary-level PDF cloning: {} -> {}", inputPath, outputPath);
        try (PDDocument sourceDoc = Loader.loadPDF(new File(inputPath));
             PDDocument targetDoc = new PDDocument()) {
            
            // 1. 复制元数据
            org.apache.pdfbox.pdmodel.PDDocumentInformation srcInfo = sourceDoc.getDocumentInformation();
            // Each field is copied as is, so a missing source value stays unset on the target.
            org.apache.pdfbox.pdmodel.PDDocumentInformation targetInfo = targetDoc.getDocumentInformation();
            targetInfo.setTitle(srcInfo.getTitle());
            targetInfo.setAuthor(srcInfo.getAuthor());
            targetInfo.setSubject(srcInfo.getSubject());
            targetInfo.setKeywords(srcInfo.getKeywords());
            targetInfo.setCreator(srcInfo.getCreator());
            targetInfo.setProducer(srcInfo.getProducer());
            targetInfo.setCreationDate(srcInfo.getCreationDate());
            targetInfo.setModificationDate(srcInfo.getModificationDate());

            // 2. 逐页克隆（拷贝原始内容流）
            for (int i = 0; i < sourceDoc.getNumberOfPages(); i++) {
                PDPage sourcePage = sourceDoc.getPage(i);
                // The new page starts from the source media box; crop box and rotation are copied
                // below.
                PDPage targetPage = new PDPage(sourcePage.getMediaBox());
                
                // 复制资源 (字体、图片、色彩空间)
                targetPage.setResources(new org.apache.pdfbox.pdmodel.PDResources(sourcePage.getResources().getCOSObject()));
                
                // 复制页面属性
                targetPage.setRotation(sourcePage.getRotation());
                targetPage.setCropBox(sourcePage.getCropBox());
                
                // 拷贝内容流
                try (org.apache.pdfbox.pdmodel.PDPageContentStream contentStream = new org.apache.pdfbox.pdmodel.PDPageContentStream(
                        targetDoc, targetPage, org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode.OVERWRITE, false);
                     java.io.InputStream is = sourcePage.getContents()) {
                    // getContents can return null for a page without content, and that page is
                    // then added with an empty stream.
                    if (is != null) {
                        // The raw bytes are copied without parsing, so the operators refer to
                        // resource names that the shared resources dictionary resolves.
                        contentStream.appendRawCommands(is.readAllBytes());
                    }
                }
                // The page is added only after its content stream is closed, so the full stream is
                // in place when it joins the document.
                targetDoc.addPage(targetPage);
            }
            
            // 3. 保存结果
            targetDoc.save(outputPath);
        }
    }

    /**
     * Replaces & first so the entities added afterwards are not escaped again; for example "a<b &
     * c" becomes "a&lt;b &amp; c", and null becomes an empty string.
     */
    private String escapeHtml(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;");
    }
}
