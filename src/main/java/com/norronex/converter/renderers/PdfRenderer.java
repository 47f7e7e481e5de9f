/*
 * Renders an IntermediateDocument to a PDF file with PDFBox. render copies the options, fills in
 * the document information and loads standard and embedded fonts into fontCache. It then builds
 * one PDF page per PageContent, drawing background, text blocks, images, vector boxes and tables
 * in that order, adds an outline from the table of contents, and saves. getFont reads both
 * fontCache and the strictFonts option that render stores, so it only works inside a render call.
 * Element y values count down from the page top, and each draw method flips them against the page
 * height.
 */
package com.norronex.converter.renderers;

import com.norronex.converter.core.IntermediateDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * PDF 渲染器 - 使用 PDFBox 渲染
 */
@Component
public class PdfRenderer extends BaseRenderer {

    private static final Logger log = LoggerFactory.getLogger(PdfRenderer.class);

    /**
     * Key of the fallback font in fontCache; getFont returns it whenever neither an exact name nor
     * a styled Helvetica variant applies.
     */
    private static final String DEFAULT_FONT = "Helvetica";

    /**
     * Font name to font for the current render only: loadFonts fills it, getFont reads it, and
     * render empties it at the end. Embedded fonts are put after the standard ones, so an embedded
     * font registered as "Helvetica" replaces the standard entry.
     */
    private final Map<String, PDFont> fontCache = new HashMap<>();

    /** 当前渲染使用的选项 */
    private Map<String, Object> currentOptions = new HashMap<>();

    @Override
    protected String[] getSupportedFormats() {
        return new String[]{"pdf"};
    }

    // Synchronized because the font cache and the options above hold the state of one render on
    // this shared bean; a second call waits instead of overwriting or clearing them mid-render.
    @Override
    public synchronized boolean render(IntermediateDocument document, String outputPath, Map<String, Object> options) throws Exception {
        log.info("开始渲染 PDF: {}", outputPath);
        long startTime = System.currentTimeMillis();
        // A shallow copy, so a caller changing its map cannot alter getFont's behaviour
        // mid-render; a null argument becomes an empty map, so getFont's lookup never meets null.
        currentOptions = options != null ? new HashMap<>(options) : new HashMap<>();

        // The PDDocument is closed even when drawing or saving throws; such exceptions propagate
        // to the caller, so this method either returns true or throws.
        try (PDDocument pdfDocument = new PDDocument()) {
            // 设置文档信息
            setDocumentInfo(pdfDocument, document.getMetadata());

            // 加载字体
            loadFonts(pdfDocument, document.getFonts());

            // 渲染每一页
            IntermediateDocument.PageDimension defaultDim = document.getDimension();
            // A4 applies only when the document itself has no size; pages with their own override
            // keep it.
            if (defaultDim == null) {
                defaultDim = IntermediateDocument.PageDimension.A4();
            }

            // PDF pages are added in getPages order, and bookmarks are added only after all pages
            // exist, because addBookmarkItem maps TOC page numbers to these indexes and clamps
            // them to the page count.
            for (IntermediateDocument.PageContent page : document.getPages()) {
                renderPage(pdfDocument, page, defaultDim, document, options);
            }

            // 添加书签
            addBookmarks(pdfDocument, document.getTableOfContents());

            // 保存
            pdfDocument.save(outputPath);

            long endTime = System.currentTimeMillis();
            log.info("PDF 渲染完成: {} 页, 耗时 {} ms", document.getPageCount(), endTime - startTime);
            return true;

        } finally {
            // Embedded fonts were loaded against the document that has just been closed, so the
            // cache is emptied to keep them and the standard fonts out of the next render.
            fontCache.clear();
        }
    }

    /**
     * 设置文档信息
     */
    private void setDocumentInfo(PDDocument pdfDocument, IntermediateDocument.DocumentMetadata metadata) {
        // With no metadata the producer field is left unset as well.
        if (metadata == null) return;

        PDDocumentInformation info = pdfDocument.getDocumentInformation();

        if (metadata.getTitle() != null) {
            info.setTitle(metadata.getTitle());
        }
        if (metadata.getAuthor() != null) {
            info.setAuthor(metadata.getAuthor());
        }
        if (metadata.getCreator() != null) {
            info.setCreator(metadata.getCreator());
        }
        if (metadata.getSubject() != null) {
            info.setSubject(metadata.getSubject());
        }
        if (metadata.getKeywords() != null) {
            info.setKeywords(metadata.getKeywords());
        }
        if (metadata.getCreationDate() != null) {
            // The Date is wrapped in a Calendar in the default time zone, as PDDocumentInformation
            // expects.
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(metadata.getCreationDate());
            info.setCreationDate(cal);
        }

        info.setProducer("Ebook Converter - PDF Renderer");
    }

    /**
     * 加载字体
     */
    private void loadFonts(PDDocument pdfDocument, Map<String, IntermediateDocument.EmbeddedFont> fonts) {
        // 默认字体
        try {
            // These keys are the exact names getFont asks for when choosing a bold or italic
            // variant; if one constructor throws, the remaining standard fonts are not added.
            fontCache.put(DEFAULT_FONT, new PDType1Font(Standard14Fonts.FontName.HELVETICA));
            fontCache.put("Helvetica-Bold", new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD));
            fontCache.put("Helvetica-Oblique", new PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE));
            fontCache.put("Helvetica-BoldOblique", new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE));
            fontCache.put("Times-Roman", new PDType1Font(Standard14Fonts.FontName.TIMES_ROMAN));
            fontCache.put("Times-Bold", new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD));
            fontCache.put("Courier", new PDType1Font(Standard14Fonts.FontName.COURIER));
        } catch (Exception e) {
            log.warn("加载标准字体失败", e);
        }

        // 加载嵌入字体
        if (fonts != null) {
            for (Map.Entry<String, IntermediateDocument.EmbeddedFont> entry : fonts.entrySet()) {
                String fontName = entry.getKey();
                IntermediateDocument.EmbeddedFont embeddedFont = entry.getValue();

                // Fonts without data or not marked embeddable are skipped; a font that fails to
                // parse is logged and left out, so text asking for it falls back through getFont.
                if (embeddedFont.getFontData() != null && embeddedFont.isEmbeddable()) {
                    try {
                        PDType0Font font = PDType0Font.load(pdfDocument,
                                new java.io.ByteArrayInputStream(embeddedFont.getFontData()));
                        fontCache.put(fontName, font);
                        log.debug("加载嵌入字体: {}", fontName);
                    } catch (Exception e) {
                        log.debug("加载嵌入字体失败: {}", fontName);
                    }
                }
            }
        }
    }

    /**
     * 获取字体
     */
    private PDFont getFont(String fontName, boolean bold, boolean italic) {
        // Only a real Boolean true enables strict mode; a string "true" does not.
        boolean strictFonts = Boolean.TRUE.equals(currentOptions.get("strictFonts"));

        // 尝试精确匹配字体名称
        if (fontName != null && fontCache.containsKey(fontName)) {
            return fontCache.get(fontName);
        }
        // strictFonts 模式：不回退，使用默认字体
        if (strictFonts) {
            // Strict mode skips the styled variants and goes straight to Helvetica, or to whatever
            // font is cached first if Helvetica is absent. The default argument is evaluated
            // before the lookup, so with an empty cache this throws NoSuchElementException.
            return fontCache.getOrDefault(DEFAULT_FONT, fontCache.values().iterator().next());
        }
        // 尝试变体
        if (bold && italic) {
            if (fontCache.containsKey("Helvetica-BoldOblique")) {
                return fontCache.get("Helvetica-BoldOblique");
            }
        } else if (bold) {
            if (fontCache.containsKey("Helvetica-Bold")) {
                return fontCache.get("Helvetica-Bold");
            }
        } else if (italic) {
            if (fontCache.containsKey("Helvetica-Oblique")) {
                return fontCache.get("Helvetica-Oblique");
            }
        }
        // 返回默认字体
        return fontCache.getOrDefault(DEFAULT_FONT, fontCache.values().iterator().next());
    }

    /**
     * 渲染单页
     */
    private void renderPage(PDDocument pdfDocument, IntermediateDocument.PageContent pageContent,
                            IntermediateDocument.PageDimension defaultDim,
                            IntermediateDocument document, Map<String, Object> options) throws IOException {
        // 确定页面尺寸
        IntermediateDocument.PageDimension dim = pageContent.getDimensionOverride() != null ?
                pageContent.getDimensionOverride() : defaultDim;

        // Dimension values are used directly as PDF user-space units.
        PDRectangle pageSize = new PDRectangle(dim.getWidth(), dim.getHeight());
        PDPage page = new PDPage(pageSize);
        pdfDocument.addPage(page);

        // Later elements paint over earlier ones, so images can cover text and tables cover
        // images. The stream is closed before the next page is created.
        try (PDPageContentStream contentStream = new PDPageContentStream(pdfDocument, page)) {
            // 渲染背景
            if (pageContent.getBackgroundColor() != null) {
                renderBackground(contentStream, pageSize, pageContent.getBackgroundColor());
            }

            // 渲染文本
            if (pageContent.getTextBlocks() != null) {
                for (IntermediateDocument.TextBlock textBlock : pageContent.getTextBlocks()) {
                    renderTextBlock(contentStream, textBlock, dim.getHeight());
                }
            }

            // 渲染图片
            if (pageContent.getImages() != null) {
                for (IntermediateDocument.ImageElement image : pageContent.getImages()) {
                    renderImage(pdfDocument, contentStream, image, document, dim.getHeight());
                }
            }

            // 渲染矢量图形
            if (pageContent.getVectors() != null) {
                for (IntermediateDocument.VectorPath vector : pageContent.getVectors()) {
                    renderVector(contentStream, vector, dim.getHeight());
                }
            }

            // 渲染表格
            if (pageContent.getTables() != null) {
                for (IntermediateDocument.TableElement table : pageContent.getTables()) {
                    renderTable(contentStream, table, dim.getHeight());
                }
            }
        }
    }

    /**
     * 渲染背景
     */
    private void renderBackground(PDPageContentStream contentStream, PDRectangle pageSize,
                                  String colorHex) throws IOException {
        // Fills the whole page from the origin and leaves this colour as the current fill colour.
        java.awt.Color color = parseColor(colorHex);
        contentStream.setNonStrokingColor(color);
        contentStream.addRect(0, 0, pageSize.getWidth(), pageSize.getHeight());
        contentStream.fill();
    }

    /**
     * 渲染文本块
     */
    private void renderTextBlock(PDPageContentStream contentStream,
                                 IntermediateDocument.TextBlock textBlock,
                                 float pageHeight) throws IOException {
        String text = textBlock.getText();
        if (text == null || text.isEmpty()) return;

        PDFont font = getFont(textBlock.getFontName(), textBlock.isBold(), textBlock.isItalic());
        // Zero or negative sizes mean 12.
        float fontSize = textBlock.getFontSize() > 0 ? textBlock.getFontSize() : 12;

        float x = textBlock.getX();
        // Subtracting the font size moves from the block's top edge to roughly its baseline; for
        // example page height 842, y 100, size 12 gives 842 − 100 − 12 = 730.
        float y = pageHeight - textBlock.getY() - fontSize; // PDF 坐标系从底部开始

        contentStream.beginText();
        contentStream.setFont(font, fontSize);

        // 设置颜色
        if (textBlock.getFontColor() != null) {
            contentStream.setNonStrokingColor(parseColor(textBlock.getFontColor()));
        } else {
            // Fill colour is content stream state, so a block with no colour of its own is set to
            // black rather than drawn in the last fill colour, such as the background colour.
            contentStream.setNonStrokingColor(java.awt.Color.BLACK);
        }

        // The text matrix is reset by beginText, so this first offset is an absolute position;
        // later offsets are relative to the start of the previous line.
        contentStream.newLineAtOffset(x, y);

        // 处理多行文本
        float maxWidth = textBlock.getWidth() > 0 ? textBlock.getWidth() : 500;
        // A non-positive width means 500 units; a non-positive line height means 1.2 × font size,
        // for example 14.4 at size 12.
        float lineHeight = textBlock.getLineHeight() > 0 ? textBlock.getLineHeight() : fontSize * 1.2f;

        List<String> lines = splitTextToLines(text, font, fontSize, maxWidth);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            try {
                // showText throws IllegalArgumentException when the font cannot encode a
                // character; the line is then retried in ASCII form, and if that also fails the
                // exception leaves render.
                contentStream.showText(line);
            } catch (IllegalArgumentException e) {
                // 字体不支持某些字符，用?替换
                line = sanitizeText(line);
                contentStream.showText(line);
            }
            // Moves down only between lines, so no offset follows the last line.
            if (i < lines.size() - 1) {
                contentStream.newLineAtOffset(0, -lineHeight);
            }
        }

        contentStream.endText();
    }

    /**
     * 将文本分割成多行
     */
    private List<String> splitTextToLines(String text, PDFont font, float fontSize, float maxWidth) {
        List<String> lines = new ArrayList<>();
        // String.split drops trailing empty strings, so "a\n\n" gives one paragraph, while an
        // empty line between paragraphs gives a blank output line.
        String[] paragraphs = text.split("\n");

        for (String para : paragraphs) {
            if (para.isEmpty()) {
                lines.add("");
                continue;
            }

            StringBuilder currentLine = new StringBuilder();
            String[] words = para.split("\\s+");

            for (String word : words) {
                String testLine = currentLine.length() > 0 ? currentLine + " " + word : word;

                try {
                    // getStringWidth returns thousandths of an em, so a width of 5000 at size 12
                    // is 60 units. Wrapping is greedy, and a single word wider than maxWidth still
                    // goes alone on its own line because currentLine is empty then.
                    float width = font.getStringWidth(testLine) / 1000 * fontSize;
                    if (width > maxWidth && currentLine.length() > 0) {
                        lines.add(currentLine.toString());
                        currentLine = new StringBuilder(word);
                    } else {
                        currentLine = new StringBuilder(testLine);
                    }
                } catch (IOException e) {
                    // 无法测量宽度，直接添加
                    currentLine = new StringBuilder(testLine);
                }
            }

            if (currentLine.length() > 0) {
                lines.add(currentLine.toString());
            }
        }

        return lines;
    }

    /**
     * 清理文本中的无效字符
     */
    private String sanitizeText(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Keeps code points 32–126 only; every other char, including accented letters and CJK,
            // becomes one '?', so a surrogate pair becomes "??".
            if (c >= 32 && c <= 126) {  // ASCII 可打印字符
                sb.append(c);
            } else if (c == '\n' || c == '\r' || c == '\t') {
                sb.append(' ');
            } else {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    /**
     * 渲染图片
     */
    private void renderImage(PDDocument pdfDocument, PDPageContentStream contentStream,
                             IntermediateDocument.ImageElement imageElement,
                             IntermediateDocument document,
                             float pageHeight) throws IOException {
        // Image bytes are looked up in the document-level map by the element's imageId; a missing
        // map or id skips the image silently.
        byte[] imageData = document.getImages() != null ? document.getImages().get(imageElement.getImageId()) : null;
        if (imageData == null) return;

        try {
            // Any failure here, such as an unsupported format, is logged and the image is skipped
            // instead of failing the page.
            PDImageXObject pdImage = PDImageXObject.createFromByteArray(pdfDocument, imageData, imageElement.getImageId());

            float x = imageElement.getX();
            // The flip uses the image height to reach its bottom edge: page height 842, y 100,
            // height 200 gives 542.
            float y = pageHeight - imageElement.getY() - imageElement.getHeight(); // PDF 坐标系
            float width = imageElement.getWidth();
            float height = imageElement.getHeight();

            contentStream.drawImage(pdImage, x, y, width, height);

        } catch (Exception e) {
            log.debug("渲染图片失败: {}", imageElement.getImageId(), e);
        }
    }

    /**
     * 渲染矢量图形
     */
    private void renderVector(PDPageContentStream contentStream,
                              IntermediateDocument.VectorPath vector,
                              float pageHeight) throws IOException {
        // Only the bounding box is drawn: any non-null path becomes a rectangle at the element's
        // position and size, filled and/or stroked.
        if (vector.getPathData() == null) return;

        float x = vector.getX();
        float y = pageHeight - vector.getY() - vector.getHeight();

        // 设置填充颜色
        if (vector.getFillColor() != null) {
            contentStream.setNonStrokingColor(parseColor(vector.getFillColor()));
            contentStream.addRect(x, y, vector.getWidth(), vector.getHeight());
            contentStream.fill();
        }

        // 设置描边颜色
        if (vector.getStrokeColor() != null && vector.getStrokeWidth() > 0) {
            contentStream.setStrokingColor(parseColor(vector.getStrokeColor()));
            contentStream.setLineWidth(vector.getStrokeWidth());
            contentStream.addRect(x, y, vector.getWidth(), vector.getHeight());
            contentStream.stroke();
        }
    }

    /**
     * 渲染表格
     */
    private void renderTable(PDPageContentStream contentStream,
                             IntermediateDocument.TableElement table,
                             float pageHeight) throws IOException {
        float x = table.getX();
        // Top edge of the table in PDF coordinates; rows are laid out downward from here.
        float y = pageHeight - table.getY();
        float tableWidth = table.getWidth();
        float tableHeight = table.getHeight();

        // 绘制表格边框
        if (table.getBorderWidth() > 0) {
            // A null border colour parses to black. This stroking colour and line width stay in
            // effect for the cell grid below; when the border is skipped, cells use whatever
            // stroke state the stream already holds.
            contentStream.setStrokingColor(parseColor(table.getBorderColor()));
            contentStream.setLineWidth(table.getBorderWidth());
            contentStream.addRect(x, y - tableHeight, tableWidth, tableHeight);
            contentStream.stroke();
        }

        // 计算单元格位置
        float cellY = y;
        float[] rowHeights = table.getRowHeights();
        int colCount = table.getColumnCount();
        // Columns share the width equally, for example 400 / 4 = 100 per cell.
        float cellWidth = tableWidth / colCount;

        // 绘制单元格
        for (int row = 0; row < table.getRowCount(); row++) {
            // Rows without a listed height, or beyond the array, are 20 units tall.
            float rowHeight = rowHeights != null && row < rowHeights.length ? rowHeights[row] : 20;
            cellY -= rowHeight;

            float cellX = x;
            for (int col = 0; col < colCount; col++) {
                // 单元格边框
                contentStream.addRect(cellX, cellY, cellWidth, rowHeight);
                contentStream.stroke();

                cellX += cellWidth;
            }
        }

        // 渲染单元格文本（简化处理，只渲染第一个文本元素）
        PDFont font = getFont(null, false, false);
        // Cell text is black, not the last fill colour left by the background or a text block.
        contentStream.setNonStrokingColor(java.awt.Color.BLACK);
        // Only the first TextBlock of each cell is drawn, in fixed 10-point Helvetica, on one line
        // without wrapping.
        for (IntermediateDocument.TableCell cell : table.getCells()) {
            if (cell.getContent() == null || cell.getContent().isEmpty()) continue;

            IntermediateDocument.TextBlock content = cell.getContent().get(0);
            String text = content.getText();
            if (text == null || text.isEmpty()) continue;

            // The row's top edge is found by summing earlier row heights, then dropping 15 units:
            // row 2 with default heights gives y − 20 − 20 − 15 = y − 55, and the x position adds
            // 5 units of left padding.
            float cellX = x + cell.getColumn() * cellWidth + 5;
            float cellRowY = y;
            for (int i = 0; i < cell.getRow(); i++) {
                cellRowY -= rowHeights != null && i < rowHeights.length ? rowHeights[i] : 20;
            }
            cellRowY -= 15; // 调整文本位置

            contentStream.beginText();
            contentStream.setFont(font, 10);
            contentStream.newLineAtOffset(cellX, cellRowY);
            try {
                contentStream.showText(text);
            } catch (IllegalArgumentException e) {
                contentStream.showText(sanitizeText(text));
            }
            contentStream.endText();
        }
    }

    /**
     * 添加书签
     */
    private void addBookmarks(PDDocument pdfDocument, List<IntermediateDocument.TocEntry> toc) {
        // No outline is attached when there is no table of contents.
        if (toc == null || toc.isEmpty()) return;

        PDDocumentOutline outline = new PDDocumentOutline();
        pdfDocument.getDocumentCatalog().setDocumentOutline(outline);

        for (IntermediateDocument.TocEntry entry : toc) {
            addBookmarkItem(pdfDocument, outline, entry);
        }
    }

    /**
     * 添加单个书签项
     */
    private void addBookmarkItem(PDDocument pdfDocument, PDOutlineNode parent,
                                  IntermediateDocument.TocEntry entry) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(entry.getTitle());

        // 获取目标页
        int pageIndex = Math.min(entry.getPageNumber() - 1, pdfDocument.getNumberOfPages() - 1);
        if (pageIndex >= 0) {
            PDPage targetPage = pdfDocument.getPage(pageIndex);
            item.setDestination(targetPage);
        }

        // The item is attached before its children are created, so the recursion nests them under
        // it and addLast keeps the TOC order.
        parent.addLast(item);

        // 递归添加子项
        if (entry.getChildren() != null) {
            for (IntermediateDocument.TocEntry child : entry.getChildren()) {
                addBookmarkItem(pdfDocument, item, child);
            }
        }
    }

    /**
     * 解析颜色
     */
    private java.awt.Color parseColor(String colorStr) {
        // Null or empty colour strings give black.
        if (colorStr == null || colorStr.isEmpty()) {
            return java.awt.Color.BLACK;
        }

        try {
            if (colorStr.startsWith("#")) {
                // The short form #rgb stands for #rrggbb, so "#fc0" is "#ffcc00".
                if (colorStr.length() == 4) {
                    colorStr = colorStr.replaceAll("#(.)(.)(.)", "#$1$1$2$2$3$3");
                }
                // Color.decode parses the hex value; malformed hex throws and falls through to
                // black.
                return java.awt.Color.decode(colorStr);
            } else if (colorStr.startsWith("rgb")) {
                // 解析 rgb(r, g, b) 格式
                String values = colorStr.substring(colorStr.indexOf('(') + 1, colorStr.indexOf(')'));
                String[] parts = values.split(",");
                return new java.awt.Color(
                        Integer.parseInt(parts[0].trim()),
                        Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim())
                );
            }
        } catch (Exception e) {
            log.debug("解析颜色失败: {}", colorStr);
        }

        // Reached for named colours such as "red" and for any parse failure.
        return java.awt.Color.BLACK;
    }
}
