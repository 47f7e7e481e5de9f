/*
 * Converts a PDF file into a fixed-layout IntermediateDocument using PDFBox. parse loads the file,
 * removes security if it is encrypted, and then fills the result in a set order: metadata, fonts
 * deduplicated by name across pages, then one page at a time. Each page is built from merged text
 * lines, a column guess, images located by walking the content stream, and a single guessed table.
 * A table of contents is then built from the lines that the page pass flagged as headings. The two
 * nested extractors collect glyph and image positions into lists that the merging and detection
 * steps read afterwards.
 */
package com.norronex.converter.parsers;

import com.norronex.converter.core.IntermediateDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * PDF 文件解析器
 * 使用 Apache PDFBox 解析 PDF 文档
 * 支持提取文本、图片、嵌入字体、页面布局信息
 */
@Component
public class PdfParser extends BaseParser {
    
    private static final Logger log = LoggerFactory.getLogger(PdfParser.class);
    
    @Override
    protected String[] getSupportedFormats() {
        return new String[]{"pdf"};
    }
    
    @Override
    public IntermediateDocument parse(String inputPath, Map<String, Object> options) throws Exception {
        log.info("开始解析 PDF 文件: {}", inputPath);
        
        File file = new File(inputPath);
        
        // The document is opened from the file and is closed when the block exits, so every
        // extractor must finish before the result is returned.
        try (PDDocument document = Loader.loadPDF(file)) {
            if (document.isEncrypted()) {
                log.warn("PDF 文件已加密");
                try {
                    // If security removal throws, parsing stops with a SecurityException and no
                    // partial result is returned.
                    document.setAllSecurityToBeRemoved(true);
                } catch (Exception e) {
                    throw new SecurityException("PDF 文件已加密且无法解锁");
                }
            }
            
            IntermediateDocument result = IntermediateDocument.builder()
                .documentId(UUID.randomUUID().toString())
                .sourcePath(inputPath)
                .sourceFormat("pdf")
                .fixedLayout(true)
                .build();
            
            // Order matters: buildTocFromPages only reads heading flags set during extractPages,
            // and calculateComplexity runs last so it sees every page, font and image.
            extractMetadata(document, result);
            extractFonts(document, result);
            extractPages(document, result, options);
            buildTocFromPages(result); // 通过检测较大字号文本行构建 TOC
            result.calculateComplexity();
            
            log.info("PDF 解析完成: {} 页, 复杂度={}", result.getPageCount(), result.getComplexityScore());
            return result;
        }
    }
    
    private void extractMetadata(PDDocument document, IntermediateDocument result) {
        PDDocumentInformation info = document.getDocumentInformation();
        // A document without an information dictionary leaves the result's metadata unset rather
        // than empty.
        if (info == null) return;
        
        IntermediateDocument.DocumentMetadata metadata = IntermediateDocument.DocumentMetadata.builder()
            .title(info.getTitle())
            .author(info.getAuthor())
            .creator(info.getCreator())
            .subject(info.getSubject())
            .keywords(info.getKeywords())
            .creationDate(info.getCreationDate() != null ? info.getCreationDate().getTime() : null)
            .modificationDate(info.getModificationDate() != null ? info.getModificationDate().getTime() : null)
            .build();
        
        result.setMetadata(metadata);
    }
    
    private void extractFonts(PDDocument document, IntermediateDocument result) {
        // Fonts are keyed by name across the whole document, so the first page that references a
        // name decides what gets registered, and later pages with the same name are skipped.
        Set<String> processedFonts = new HashSet<>();
        
        for (PDPage page : document.getPages()) {
            try {
                PDResources resources = page.getResources();
                // A failure anywhere in a page's resources is caught below and logged, which skips
                // the rest of that page's fonts while later pages are still scanned.
                if (resources == null) continue;
                
                for (COSName fontName : resources.getFontNames()) {
                    PDFont font = resources.getFont(fontName);
                    if (font == null) continue;
                    
                    String name = font.getName();
                    if (name == null || processedFonts.contains(name)) continue;
                    
                    processedFonts.add(name);
                    
                    IntermediateDocument.EmbeddedFont.EmbeddedFontBuilder fontBuilder = 
                        IntermediateDocument.EmbeddedFont.builder()
                            .fontName(name)
                            .fontFamily(extractFontFamily(name))
                            .embeddable(true);
                    
                    PDFontDescriptor descriptor = font.getFontDescriptor();
                    if (descriptor != null) {
                        fontBuilder
                            .bold(descriptor.isForceBold() || name.toLowerCase().contains("bold"))
                            .italic(descriptor.isItalic() || name.toLowerCase().contains("italic"));
                        
                        float weight = descriptor.getFontWeight();
                        // A missing weight is read as 0 and mapped to 400.
                        fontBuilder.fontWeight(weight > 0 ? (int) weight : 400);
                        
                        try {
                            // The three descriptor streams are tried in the order FontFile,
                            // FontFile2, FontFile3, and only the first present one is kept, with
                            // the format labelled accordingly.
                            if (descriptor.getFontFile() != null) {
                                fontBuilder.fontData(descriptor.getFontFile().toByteArray());
                                fontBuilder.format("type1");
                            } else if (descriptor.getFontFile2() != null) {
                                fontBuilder.fontData(descriptor.getFontFile2().toByteArray());
                                fontBuilder.format("ttf");
                            } else if (descriptor.getFontFile3() != null) {
                                fontBuilder.fontData(descriptor.getFontFile3().toByteArray());
                                fontBuilder.format("cff");
                            }
                        } catch (Exception e) {
                            log.debug("无法提取字体数据: {}", name);
                        }
                    }
                    
                    // Fonts without a descriptor are still registered, but with no data and no
                    // bold or italic flag set.
                    result.registerFont(name, fontBuilder.build());
                }
            } catch (Exception e) {
                log.warn("提取页面字体失败", e);
            }
        }
    }
    
    private String extractFontFamily(String fontName) {
        if (fontName == null) return "Unknown";
        // Only one style suffix is stripped per regex, and the MT and PS checks run after it. For
        // example, "Arial-BoldItalic" becomes "Arial", but "Arial-BoldMT" only becomes
        // "Arial-Bold", because Bold is not at the end when the first regex runs.
        String family = fontName
            .replaceAll("(?i)-?(Bold|Italic|BoldItalic|Regular|Light|Medium|Heavy|Black|Thin|SemiBold|ExtraBold|ExtraLight)$", "")
            .replaceAll("(?i)MT$", "")
            .replaceAll("(?i)PS$", "")
            .trim();
        // A subset prefix such as "ABCDEF+Arial" is removed by keeping only the text after the
        // first '+'.
        if (family.contains("+")) family = family.substring(family.indexOf("+") + 1);
        // If stripping leaves nothing, for example with "X+Bold", the full original name is
        // returned.
        return family.isEmpty() ? fontName : family;
    }
    
    private void extractPages(PDDocument document, IntermediateDocument result, Map<String, Object> options) 
            throws IOException {
        int pageCount = document.getNumberOfPages();
        // Image extraction defaults to on when the option is absent.
        boolean extractImages = getOption(options, "extractImages", true);
        
        if (pageCount > 0) {
            PDPage firstPage = document.getPage(0);
            // The document-wide page size is taken from the first page only, with fixed 36-unit
            // margins; pages whose size differs are handled in extractPageContent.
            PDRectangle mediaBox = firstPage.getMediaBox();
            result.setDimension(IntermediateDocument.PageDimension.builder()
                .width(mediaBox.getWidth())
                .height(mediaBox.getHeight())
                .marginLeft(36).marginRight(36).marginTop(36).marginBottom(36)
                .build());
        }
        
        for (int i = 0; i < pageCount; i++) {
            PDPage page = document.getPage(i);
            // Page numbers passed on are 1-based, which matches the start and end page numbering
            // of PDFTextStripper.
            IntermediateDocument.PageContent pageContent = extractPageContent(
                document, page, i + 1, extractImages, result);
            result.addPage(pageContent);
        }
    }
    
    private IntermediateDocument.PageContent extractPageContent(
            PDDocument document, PDPage page, int pageNumber, boolean extractImages, IntermediateDocument result) 
            throws IOException {
        PDRectangle mediaBox = page.getMediaBox();
        
        IntermediateDocument.PageContent.PageContentBuilder pageBuilder = IntermediateDocument.PageContent.builder()
            .pageNumber(pageNumber).columnCount(1);

        // 存储与文档默认值不同的尺寸覆盖
        if (result.getDimension() != null) {
            float defaultWidth = result.getDimension().getWidth();
            float defaultHeight = result.getDimension().getHeight();
            // A page gets its own dimension only when its width or height differs from the first
            // page by more than 1 unit. For example, 612x792 against a 612x792.5 default gets no
            // override, while 792x612 does.
            if (Math.abs(mediaBox.getWidth() - defaultWidth) > 1.0f
                    || Math.abs(mediaBox.getHeight() - defaultHeight) > 1.0f) {
                pageBuilder.dimensionOverride(IntermediateDocument.PageDimension.builder()
                    .width(mediaBox.getWidth()).height(mediaBox.getHeight()).build());
            }
        }

        List<IntermediateDocument.TextBlock> textBlocks = extractTextBlocks(document, page, pageNumber);
        pageBuilder.textBlocks(textBlocks);
        
        // The column count is guessed from the merged text lines, so it must be computed after
        // text extraction.
        int columns = detectColumnCount(textBlocks, mediaBox.getWidth());
        pageBuilder.columnCount(columns);
        
        if (extractImages) {
            List<IntermediateDocument.ImageElement> images = extractImages(page, result);
            pageBuilder.images(images);
        }
        
        // 检测页面中的表格（基于文本块网格）
        List<IntermediateDocument.TableElement> tables = detectTables(textBlocks);
        pageBuilder.tables(tables);
        
        return pageBuilder.build();
    }
    
    private List<IntermediateDocument.TextBlock> extractTextBlocks(
            PDDocument document, PDPage page, int pageNumber) throws IOException {
        List<IntermediateDocument.TextBlock> textBlocks = new ArrayList<>();
        PDRectangle mediaBox = page.getMediaBox();
        float pageHeight = mediaBox.getHeight();
        
        TextBlockExtractor extractor = new TextBlockExtractor();
        // Restricting the stripper to a single page means each call re-runs text extraction over
        // only that page's content.
        extractor.setStartPage(pageNumber);
        extractor.setEndPage(pageNumber);
        extractor.getText(document);
        
        List<TextPositionInfo> positions = extractor.getTextPositions();
        textBlocks.addAll(mergeTextPositions(positions, pageHeight));
        
        return textBlocks;
    }
    
    private List<IntermediateDocument.TextBlock> mergeTextPositions(
            List<TextPositionInfo> positions, float pageHeight) {
        List<IntermediateDocument.TextBlock> blocks = new ArrayList<>();
        if (positions.isEmpty()) return blocks;
        
        // Sorting by y and then x puts glyphs in reading order, so the merge loop below can treat
        // runs of neighbouring entries as one line.
        positions.sort((a, b) -> {
            int yCompare = Float.compare(a.y, b.y);
            return yCompare != 0 ? yCompare : Float.compare(a.x, b.x);
        });
        
        // 首先计算页面上的平均字体大小以检测异常标题
        float avgFontSize = 12.0f;
        if (!positions.isEmpty()) {
            float sum = 0.0f;
            for (TextPositionInfo p : positions) sum += p.fontSize;
            // The average is floored at 10, so on pages of tiny text a heading still needs at
            // least 12pt bold or 14pt plain to qualify.
            avgFontSize = Math.max(10.0f, sum / positions.size());
        }
        
        StringBuilder currentText = new StringBuilder();
        TextPositionInfo current = positions.get(0);
        float lineY = current.y;
        float lineX = current.x;
        float lineEndX = current.x + current.width;
        float lineHeight = current.height;
        String currentFont = current.fontName;
        float currentFontSize = current.fontSize;
        boolean currentBold = current.bold;
        boolean currentItalic = current.italic;
        String currentColor = current.color;
        
        // The first glyph is also the seed above. With a positive height it counts as continuous,
        // because its gap to its own end is negative, and is appended here. With zero height it
        // starts a new block instead. Either way its text appears once.
        for (TextPositionInfo pos : positions) {
            // Glyphs belong to the same line when their y differs by less than half the glyph
            // height.
            boolean sameLine = Math.abs(pos.y - lineY) < pos.height * 0.5;
            // With fontSize 10, a gap of 2 joins without a space, a gap of 4 joins with a space
            // (above 3), and a gap of 15 or more starts a new block. Negative gaps, where glyphs
            // overlap, always join.
            boolean continuous = sameLine && (pos.x - lineEndX) < pos.fontSize * 1.5;
            
            if (continuous) {
                if (pos.x - lineEndX > pos.fontSize * 0.3) currentText.append(" ");
                currentText.append(pos.text);
                lineEndX = pos.x + pos.width;
                // Font, size, style and colour of a block come from its first glyph; later glyphs
                // only widen the block and raise its height.
                lineHeight = Math.max(lineHeight, pos.height);
            } else {
                if (currentText.length() > 0) {
                    IntermediateDocument.TextBlock tb = createTextBlock(
                        currentText.toString(), lineX, lineY, lineEndX - lineX, lineHeight,
                        currentFont, currentFontSize, currentBold, currentItalic, currentColor);
                    markHeadingIfApplicable(tb, avgFontSize);
                    blocks.add(tb);
                }
                // Any break, whether a new line or a wide horizontal gap, flushes the current
                // block and starts a new one from this glyph.
                currentText = new StringBuilder(pos.text);
                lineX = pos.x; lineY = pos.y; lineEndX = pos.x + pos.width; lineHeight = pos.height;
                currentFont = pos.fontName; currentFontSize = pos.fontSize;
                currentBold = pos.bold; currentItalic = pos.italic; currentColor = pos.color;
            }
        }
        
        // The last block is never flushed inside the loop, so it is emitted here.
        if (currentText.length() > 0) {
            IntermediateDocument.TextBlock tb = createTextBlock(
                currentText.toString(), lineX, lineY, lineEndX - lineX, lineHeight,
                currentFont, currentFontSize, currentBold, currentItalic, currentColor);
            markHeadingIfApplicable(tb, avgFontSize);
            blocks.add(tb);
        }
        return blocks;
    }

    private IntermediateDocument.TextBlock createTextBlock(String text, float x, float y, float width, float height,
                                                        String fontName, float fontSize, boolean bold, boolean italic, String color) {
        return IntermediateDocument.TextBlock.builder()
            .text(text).x(x).y(y).width(width).height(height)
            .fontName(fontName).fontSize(fontSize).bold(bold).italic(italic).fontColor(color)
            .build();
    }

    // 如果块看起来像标题（较大字号或全粗体），则标记为标题
    private void markHeadingIfApplicable(IntermediateDocument.TextBlock tb, float avgFontSize) {
        // With an average of 12, a 20pt line is a level-1 heading (20 >= 20), a 17pt line is level
        // 2 (>= 16), and a 14pt bold line is level 3 (bold and >= 14). A 14pt plain line is not a
        // heading.
        float fs = tb.getFontSize() > 0 ? tb.getFontSize() : avgFontSize;
        boolean isHeading = (tb.isBold() && fs >= avgFontSize + 2.0f) || (fs >= avgFontSize + 4.0f);
        if (isHeading) {
            tb.setHeading(true);
            int level = fs >= avgFontSize + 8.0f ? 1 : (fs >= avgFontSize + 4.0f ? 2 : 3);
            tb.setHeadingLevel(level);
        }
    }

    /**
     * Produces a flat list in page and block order; entries get empty children and are not nested
     * by level.
     */
    private void buildTocFromPages(IntermediateDocument result) {
        List<IntermediateDocument.TocEntry> toc = new ArrayList<>();
        if (result.getPages() == null) { 
            result.setTableOfContents(toc); 
            return; 
        }
        
        for (IntermediateDocument.PageContent page : result.getPages()) {
            if (page.getTextBlocks() == null) continue;
            
            for (IntermediateDocument.TextBlock tb : page.getTextBlocks()) {
                if (tb.isHeading() && tb.getText() != null && !tb.getText().trim().isEmpty()) {
                    toc.add(IntermediateDocument.TocEntry.builder()
                        .title(tb.getText().trim())
                        .level(tb.getHeadingLevel() > 0 ? tb.getHeadingLevel() : 2)
                        .pageNumber(page.getPageNumber())
                        .targetId(tb.getParagraphId())
                        .children(new ArrayList<>())
                        .build());
                }
            }
        }
        result.setTableOfContents(toc);
    }
    
    // 通过按 50px x 轴桶分组 x 坐标来简单检测列
    private int detectColumnCount(List<IntermediateDocument.TextBlock> textBlocks, float pageWidth) {
        // Pages with fewer than 10 lines are always treated as one column.
        if (textBlocks.size() < 10) return 1;
        
        Map<Integer, Integer> xBuckets = new HashMap<>();
        int bucketSize = 50;
        
        for (IntermediateDocument.TextBlock block : textBlocks) {
            // Lines are counted by which 50-unit band their left edge falls in; for example x=72
            // lands in bucket 1 and x=320 in bucket 6.
            int bucket = (int) (block.getX() / bucketSize);
            xBuckets.merge(bucket, 1, Integer::sum);
        }
        
        List<Integer> mainBuckets = new ArrayList<>();
        // A bucket counts as a column start when it holds at least a tenth of all lines, using
        // integer division, so 40 lines need at least 4 in a bucket.
        int threshold = textBlocks.size() / 10;
        for (Map.Entry<Integer, Integer> entry : xBuckets.entrySet()) {
            if (entry.getValue() >= threshold) mainBuckets.add(entry.getKey());
        }
        
        Collections.sort(mainBuckets);
        if (mainBuckets.size() >= 2) {
            int gap = mainBuckets.get(mainBuckets.size() - 1) - mainBuckets.get(0);
            // With 20 lines in bucket 1 and 20 in bucket 6, the span is 5, which is at least 3,
            // giving 2 columns. Adjacent buckets such as 1 and 2 give a span of 1 and so one
            // column. The result is capped at 3.
            if (gap >= 3) return Math.min(mainBuckets.size(), 3);
        }
        return 1;
    }
    
    // 提取每页图像，将它们存储在文档中，创建元素项
    private List<IntermediateDocument.ImageElement> extractImages(PDPage page, IntermediateDocument result) {
        List<IntermediateDocument.ImageElement> images = new ArrayList<>();
        
        try {
            // The analyzer records image draws while processPage walks the page's content stream,
            // and the list is read only after that walk finishes.
            PageGraphicsAnalyzer analyzer = new PageGraphicsAnalyzer(page);
            analyzer.processPage(page);
            
            int idx = 0;
            for (PageGraphicsAnalyzer.ImageBox ib : analyzer.getImages()) {
                // The random UUID keeps IDs unique across pages, while idx only numbers images
                // within this page.
                String imageId = "img_" + UUID.randomUUID() + "_" + (idx++);
                
                // 将 BufferedImage 转换为字节
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    // Every image is re-encoded as PNG, whatever its stored format, before it is
                    // registered in the shared document.
                    ImageIO.write(ib.image.getImage(), "png", baos);
                    result.registerImage(imageId, baos.toByteArray());
                }
                
                IntermediateDocument.ImageElement el = IntermediateDocument.ImageElement.builder()
                    .imageId(imageId)
                    .x(ib.x).y(ib.y).width(ib.width).height(ib.height)
                    .originalWidth(ib.image.getWidth()).originalHeight(ib.image.getHeight())
                    .format("png")
                    .build();
                images.add(el);
            }
            
        } catch (Exception e) {
            // An exception stops the loop, but images already added stay in the returned list.
            log.warn("提取页面图片失败", e);
        }
        
        return images;
    }
    
    // 按行分组文本块，至少两行且每行至少两个块时视为一个表格
    private List<IntermediateDocument.TableElement> detectTables(List<IntermediateDocument.TextBlock> textBlocks) {
        if (textBlocks == null || textBlocks.isEmpty()) return new ArrayList<>();
        
        List<IntermediateDocument.TableElement> tables = new ArrayList<>();
        
        textBlocks.sort(Comparator
            .comparingDouble(IntermediateDocument.TextBlock::getY)
            .thenComparingDouble(IntermediateDocument.TextBlock::getX));
        
        float rowThreshold = 2.0f;
        List<List<IntermediateDocument.TextBlock>> rows = new ArrayList<>();
        List<IntermediateDocument.TextBlock> currentRow = new ArrayList<>();
        // Rows are grouped around a running mean y. A block joins the row if it lies within 2
        // units of that mean, and the mean is then recomputed over the row.
        float currentY = textBlocks.get(0).getY();
        
        for (IntermediateDocument.TextBlock tb : textBlocks) {
            if (Math.abs(tb.getY() - currentY) <= rowThreshold) {
                currentRow.add(tb);
                currentY = currentRow.stream().map(IntermediateDocument.TextBlock::getY)
                        .reduce(0f, Float::sum) / currentRow.size();
            } else {
                // Rows with a single block are dropped before the table is formed, so only lines
                // with two or more blocks on the same y count.
                if (currentRow.size() >= 2) {
                    rows.add(new ArrayList<>(currentRow));
                }
                currentRow.clear();
                currentRow.add(tb);
                currentY = tb.getY();
            }
        }
        if (currentRow.size() >= 2) {
            rows.add(currentRow);
        }
        
        // At least two multi-block rows are needed. When they exist, all of them on the page go
        // into one table, even if they are far apart.
        if (rows.size() < 2) return tables;
        
        // The column count is the widest row; shorter rows simply have fewer cells.
        int cols = rows.stream().mapToInt(List::size).max().orElse(0);
        float minX = Float.MAX_VALUE, maxX = 0, minY = Float.MAX_VALUE, maxY = 0;
        for (List<IntermediateDocument.TextBlock> r : rows) {
            for (IntermediateDocument.TextBlock tb : r) {
                minX = Math.min(minX, tb.getX());
                maxX = Math.max(maxX, tb.getX() + tb.getWidth());
                minY = Math.min(minY, tb.getY());
                maxY = Math.max(maxY, tb.getY() + tb.getHeight());
            }
        }

        IntermediateDocument.TableElement table = IntermediateDocument.TableElement.builder()
            .x(minX).y(minY).width(maxX - minX).height(maxY - minY)
            .rowCount(rows.size()).columnCount(cols)
            .cells(new ArrayList<>())
            .borderWidth(0.5f).borderColor("#000000")
            .build();

        for (int rIdx = 0; rIdx < rows.size(); rIdx++) {
            List<IntermediateDocument.TextBlock> r = rows.get(rIdx);
            // Cell columns are assigned by order within the row, not by x position, so cells in
            // the same column index need not line up vertically.
            for (int cIdx = 0; cIdx < r.size(); cIdx++) {
                IntermediateDocument.TextBlock tb = r.get(cIdx);
                IntermediateDocument.TableCell cell = IntermediateDocument.TableCell.builder()
                    .row(rIdx).column(cIdx)
                    .rowSpan(1).colSpan(1)
                    .content(Collections.singletonList(tb))
                    .width(tb.getWidth()).height(tb.getHeight())
                    .padding(2).verticalAlign("middle")
                    .build();
                table.getCells().add(cell);
            }
        }

        tables.add(table);
        return tables;
    }

    @Override
    protected ParseValidation doValidate(String inputPath) {
        try (FileInputStream fis = new FileInputStream(inputPath)) {
            byte[] header = new byte[5];
            // The header check only rejects files whose first 5 bytes are not "%PDF-"; it is
            // followed by a full load below.
            int read = fis.read(header);
            
            // Fewer than 5 bytes read is reported as corrupted, while an unreadable file is
            // reported as invalid.
            if (read < 5) return ParseValidation.corrupted("文件太小");
            if (header[0] != '%' || header[1] != 'P' || header[2] != 'D' || header[3] != 'F' || header[4] != '-') {
                return ParseValidation.corrupted("无效的 PDF 文件头");
            }
        } catch (IOException e) {
            return ParseValidation.invalid("无法读取文件: " + e.getMessage());
        }
        
        // The full parse confirms that the body is readable. A load failure maps to corrupted, and
        // a security-removal failure maps to encrypted.
        try (PDDocument doc = Loader.loadPDF(new File(inputPath))) {
            if (doc.isEncrypted()) {
                try {
                    doc.setAllSecurityToBeRemoved(true);
                } catch (Exception e) {
                    return ParseValidation.encrypted();
                }
            }
        } catch (Exception e) {
            return ParseValidation.corrupted(e.getMessage());
        }
        
        return ParseValidation.valid();
    }
    
    // --- Helper Classes ---

    private static class TextPositionInfo {
        String text;
        float x, y, width, height;
        String fontName;
        float fontSize;
        boolean bold, italic;
        String color;
    }
    
    /**
     * Collects one entry per glyph that the stripper writes, in the order the stripper emits them.
     * The list grows with every getText call on the same instance.
     */
    private static class TextBlockExtractor extends PDFTextStripper {
        private final List<TextPositionInfo> textPositions = new ArrayList<>();
        
        public TextBlockExtractor() throws IOException {
        }
        
        @Override
        protected void writeString(String string, List<TextPosition> textPositions) {
            for (TextPosition pos : textPositions) {
                TextPositionInfo info = new TextPositionInfo();
                info.text = pos.getUnicode();
                info.x = pos.getXDirAdj();
                // The adjusted y is already measured from the top of the page, like image and
                // renderer coordinates. The sorting and row grouping later all work on this value.
                info.y = pos.getYDirAdj();
                info.width = pos.getWidthDirAdj();
                info.height = pos.getHeightDir();
                info.fontName = pos.getFont().getName();
                info.fontSize = pos.getFontSizeInPt();
                // Bold and italic are inferred only from whether the font name contains those
                // words.
                info.bold = pos.getFont().getName().toLowerCase().contains("bold");
                info.italic = pos.getFont().getName().toLowerCase().contains("italic");
                // Colour is not read from the graphics state; every glyph is recorded as black.
                info.color = "#000000";
                this.textPositions.add(info);
            }
        }
        
        public List<TextPositionInfo> getTextPositions() { return textPositions; }
    }

    /**
     * 使用 PDFStreamEngine 遍历内容流并捕获图像绘制（'Do' 操作符），
     * 计算图像放置矩形
     */
    private static class PageGraphicsAnalyzer extends PDFStreamEngine {
        private final PDPage page;
        private final List<ImageBox> images = new ArrayList<>();

        public PageGraphicsAnalyzer(PDPage page) {
            this.page = page;
            // cm, q and Q keep the CTM current; the engine registers no operators by itself
            addOperator(new Concatenate(this));
            addOperator(new Save(this));
            addOperator(new Restore(this));
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
            String op = operator.getName();
            if ("Do".equals(op)) {
                // 操作数：资源中 XObject 的名称
                COSName objectName = (COSName) operands.get(0);
                PDXObject xobject = getResources().getXObject(objectName);
                if (xobject instanceof PDImageXObject img) {
                    Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
                    // An image is drawn into the unit square mapped by the current matrix, so the
                    // scale factors give its size on the page and the translation gives its
                    // lower-left corner.
                    float sx = ctm.getScalingFactorX();
                    float sy = ctm.getScalingFactorY();
                    float tx = ctm.getTranslateX();
                    float ty = ctm.getTranslateY();
                    
                    // 将 PDF 坐标原点转换为左上角
                    PDRectangle media = page.getMediaBox();
                    float height = sy;
                    float width = sx;
                    float x = tx;
                    // The PDF origin is at the bottom left. For example, with a 792-unit media
                    // box, ty=100 and a height of 200, the top-based y is 792 - 300 = 492.
                    float y = media.getHeight() - (ty + height);
                    
                    images.add(new ImageBox(img, x, y, width, height));
                }
            } else {
                // Every other operator is passed to the engine so that the registered cm, q and Q
                // handlers keep the matrix current.
                super.processOperator(operator, operands);
            }
        }
        
        public List<ImageBox> getImages() { return images; }
        
        static class ImageBox {
            PDImageXObject image;
            float x, y, width, height;
            ImageBox(PDImageXObject image, float x, float y, float w, float h) {
                this.image = image; this.x = x; this.y = y; this.width = w; this.height = h;
            }
        }
    }
}
