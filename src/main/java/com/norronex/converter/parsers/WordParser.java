package com.norronex.converter.parsers;

import com.norronex.converter.core.IntermediateDocument;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocument1;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Word文档解析器
 *
 * 支持 .doc 和 .docx 格式
 */
@Component
public class WordParser extends BaseParser {

    private static final Logger log = LoggerFactory.getLogger(WordParser.class);

    // 默认页面尺寸（A4）
    private static final float DEFAULT_PAGE_WIDTH = 595.28f;
    private static final float DEFAULT_PAGE_HEIGHT = 841.89f;
    private static final float DEFAULT_MARGIN = 72f;

    // EMU 到点的转换比例
    private static final int EMU_PER_POINT = 12700;
    private static final int TWIPS_PER_POINT = 20;

    @Override
    protected String[] getSupportedFormats() {
        return new String[]{"doc", "docx"};
    }

    @Override
    public IntermediateDocument parse(String inputPath, Map<String, Object> options) throws Exception {
        String extension = getFileExtension(inputPath);

        if ("docx".equalsIgnoreCase(extension)) {
            return parseDocx(inputPath, options);
        } else if ("doc".equalsIgnoreCase(extension)) {
            return parseDoc(inputPath, options);
        } else {
            throw new IllegalArgumentException("不支持的 Word 格式: " + extension);
        }
    }

    /**
     * 解析 DOCX 格式
     */
    private IntermediateDocument parseDocx(String inputPath, Map<String, Object> options) throws Exception {
        log.info("开始解析 DOCX 文件: {}", inputPath);

        try (FileInputStream fis = new FileInputStream(inputPath);
             XWPFDocument document = new XWPFDocument(fis)) {

            // 创建中间表示
            IntermediateDocument result = IntermediateDocument.builder()
                    .documentId(UUID.randomUUID().toString())
                    .sourcePath(inputPath)
                    .sourceFormat("docx")
                    .dimension(extractPageDimension(document))
                    .metadata(extractMetadata(document))
                    .fixedLayout(false)
                    .build();

            // 提取字体信息
            extractFonts(document, result);

            // 提取内容
            extractContent(document, result);

            // 提取目录
            extractTableOfContents(document, result);

            // 计算复杂度
            result.calculateComplexity();

            log.info("DOCX 解析完成: {} 页, 复杂度={}", result.getPageCount(), result.getComplexityScore());

            return result;
        }
    }

    /**
     * 解析 DOC 格式（使用 HWPF）
     */
    private IntermediateDocument parseDoc(String inputPath, Map<String, Object> options) throws Exception {
        log.info("开始解析 DOC 文件: {}", inputPath);

        try (FileInputStream fis = new FileInputStream(inputPath);
             HWPFDocument document = new HWPFDocument(fis)) {

            // 创建中间表示
            IntermediateDocument result = IntermediateDocument.builder()
                    .documentId(UUID.randomUUID().toString())
                    .sourcePath(inputPath)
                    .sourceFormat("doc")
                    .dimension(IntermediateDocument.PageDimension.A4())
                    .fixedLayout(false)
                    .build();

            // 提取内容
            extractDocContent(document, result);

            // 计算复杂度
            result.calculateComplexity();

            log.info("DOC 解析完成: {} 页, 复杂度={}", result.getPageCount(), result.getComplexityScore());

            return result;
        }
    }

    /**
     * 提取页面尺寸（从 DOCX）
     */
    private IntermediateDocument.PageDimension extractPageDimension(XWPFDocument document) {
        try {
            CTDocument1 ctDoc = document.getDocument();
            CTBody body = ctDoc.getBody();

            if (body != null && body.getSectPr() != null) {
                CTSectPr sectPr = body.getSectPr();

                float width = DEFAULT_PAGE_WIDTH;
                float height = DEFAULT_PAGE_HEIGHT;
                float marginLeft = DEFAULT_MARGIN;
                float marginRight = DEFAULT_MARGIN;
                float marginTop = DEFAULT_MARGIN;
                float marginBottom = DEFAULT_MARGIN;

                // 页面尺寸
                if (sectPr.getPgSz() != null) {
                    CTPageSz pgSz = sectPr.getPgSz();
                    if (pgSz.getW() != null) {
                        Object w = pgSz.getW();
                        if (w instanceof Number) {
                            width = twipsToPoints(((Number) w).longValue());
                        } else {
                            try {
                                width = twipsToPoints(Long.parseLong(w.toString()));
                            } catch (NumberFormatException e) {
                                // 忽略解析失败
                            }
                        }
                    }
                    if (pgSz.getH() != null) {
                        Object h = pgSz.getH();
                        if (h instanceof Number) {
                            height = twipsToPoints(((Number) h).longValue());
                        } else {
                            try {
                                height = twipsToPoints(Long.parseLong(h.toString()));
                            } catch (NumberFormatException e) {
                                // 忽略解析失败
                            }
                        }
                    }
                }

                // 页边距
                if (sectPr.getPgMar() != null) {
                    CTPageMar pgMar = sectPr.getPgMar();
                    if (pgMar.getLeft() != null) {
                        Object val = pgMar.getLeft();
                        if (val instanceof Number) {
                            marginLeft = twipsToPoints(((Number) val).longValue());
                        } else {
                            try {
                                marginLeft = twipsToPoints(Long.parseLong(val.toString()));
                            } catch (Exception e) {
                                // 忽略
                            }
                        }
                    }
                    if (pgMar.getRight() != null) {
                        Object val = pgMar.getRight();
                        if (val instanceof Number) {
                            marginRight = twipsToPoints(((Number) val).longValue());
                        } else {
                            try {
                                marginRight = twipsToPoints(Long.parseLong(val.toString()));
                            } catch (Exception e) {
                                // 忽略
                            }
                        }
                    }
                    if (pgMar.getTop() != null) {
                        Object val = pgMar.getTop();
                        if (val instanceof Number) {
                            marginTop = twipsToPoints(((Number) val).longValue());
                        } else {
                            try {
                                marginTop = twipsToPoints(Long.parseLong(val.toString()));
                            } catch (Exception e) {
                                // 忽略
                            }
                        }
                    }
                    if (pgMar.getBottom() != null) {
                        Object val = pgMar.getBottom();
                        if (val instanceof Number) {
                            marginBottom = twipsToPoints(((Number) val).longValue());
                        } else {
                            try {
                                marginBottom = twipsToPoints(Long.parseLong(val.toString()));
                            } catch (Exception e) {
                                // 忽略
                            }
                        }
                    }
                }

                return IntermediateDocument.PageDimension.builder()
                        .width(width)
                        .height(height)
                        .marginLeft(marginLeft)
                        .marginRight(marginRight)
                        .marginTop(marginTop)
                        .marginBottom(marginBottom)
                        .build();
            }

        } catch (Exception e) {
            log.warn("提取页面尺寸失败，使用默认A4尺寸", e);
        }

        return IntermediateDocument.PageDimension.A4();
    }

    /**
     * 提取文档元数据
     */
    private IntermediateDocument.DocumentMetadata extractMetadata(XWPFDocument document) {
        IntermediateDocument.DocumentMetadata.DocumentMetadataBuilder builder =
                IntermediateDocument.DocumentMetadata.builder();

        try {
            POIXMLProperties.CoreProperties coreProps = document.getProperties().getCoreProperties();

            if (coreProps != null) {
                builder.title(coreProps.getTitle())
                       .creator(coreProps.getCreator())
                       .subject(coreProps.getSubject())
                       .description(coreProps.getDescription())
                       .keywords(coreProps.getKeywords());

                if (coreProps.getCreated() != null) {
                    builder.creationDate(coreProps.getCreated());
                }

                if (coreProps.getModified() != null) {
                    builder.modificationDate(coreProps.getModified());
                }
            }
        } catch (Exception e) {
            log.warn("提取文档元数据失败", e);
        }

        return builder.build();
    }

    /**
     * 提取字体信息
     */
    private void extractFonts(XWPFDocument document, IntermediateDocument result) {
        Set<String> fontNames = new HashSet<>();

        // 从段落中提取字体
        for (XWPFParagraph para : document.getParagraphs()) {
            for (XWPFRun run : para.getRuns()) {
                String fontName = run.getFontFamily();
                if (fontName != null && !fontName.isEmpty()) {
                    fontNames.add(fontName);
                }
            }
        }

        // 从表格中提取字体
        for (XWPFTable table : document.getTables()) {
            for (XWPFTableRow row : table.getRows()) {
                for (XWPFTableCell cell : row.getTableCells()) {
                    for (XWPFParagraph para : cell.getParagraphs()) {
                        for (XWPFRun run : para.getRuns()) {
                            String fontName = run.getFontFamily();
                            if (fontName != null && !fontName.isEmpty()) {
                                fontNames.add(fontName);
                            }
                        }
                    }
                }
            }
        }

        // 创建并注册字体信息
        for (String fontName : fontNames) {
            IntermediateDocument.EmbeddedFont font = IntermediateDocument.EmbeddedFont.builder()
                    .fontName(fontName)
                    .fontFamily(fontName)
                    .embeddable(true)
                    .build();

            result.registerFont(fontName, font);
        }
    }

    /**
     * 提取文档内容
     */
    private void extractContent(XWPFDocument document, IntermediateDocument result) {
        IntermediateDocument.PageDimension dim = result.getDimension();
        float contentWidth = dim.getWidth() - dim.getMarginLeft() - dim.getMarginRight();
        float contentHeight = dim.getHeight() - dim.getMarginTop() - dim.getMarginBottom();

        float currentY = dim.getMarginTop();
        int currentPage = 1;

        IntermediateDocument.PageContent.PageContentBuilder pageBuilder =
                IntermediateDocument.PageContent.builder()
                        .pageNumber(currentPage)
                        .columnCount(1);

        List<IntermediateDocument.TextBlock> textBlocks = new ArrayList<>();
        List<IntermediateDocument.TableElement> tables = new ArrayList<>();
        List<IntermediateDocument.ImageElement> images = new ArrayList<>();

        // First, extract and register all images from the document
        Map<String, byte[]> pictureDataMap = new HashMap<>();
        for (XWPFPictureData pictureData : document.getAllPictures()) {
            String imageId = pictureData.getFileName();
            byte[] data = pictureData.getData();
            result.registerImage(imageId, data);
            pictureDataMap.put(imageId, data);
            log.info("[WordParser] Registered image: {} ({}  bytes)", imageId, data.length);
        }
        log.info("[WordParser] Total registered images: {}", pictureDataMap.size());

        // 处理段落
        int paragraphCount = document.getParagraphs().size();
        log.info("[WordParser] Processing {} paragraphs", paragraphCount);

        // 按文档顺序处理段落和表格
        for (IBodyElement element : document.getBodyElements()) {
            // 处理表格
            if (element instanceof XWPFTable table) {
                IntermediateDocument.TableElement tableElement = parseTable(table, dim.getMarginLeft(), currentY, contentWidth);

                if (tableElement != null) {
                    // 检查是否需要分页
                    if (currentY + tableElement.getHeight() > dim.getHeight() - dim.getMarginBottom()) {
                        pageBuilder.textBlocks(new ArrayList<>(textBlocks))
                                  .tables(new ArrayList<>(tables))
                                  .images(new ArrayList<>(images));
                        result.addPage(pageBuilder.build());

                        currentPage++;
                        currentY = dim.getMarginTop();
                        textBlocks.clear();
                        tables.clear();
                        images.clear();

                        pageBuilder = IntermediateDocument.PageContent.builder()
                                .pageNumber(currentPage)
                                .columnCount(1);
                        tableElement.setY(currentY);
                    }

                    tables.add(tableElement);
                    currentY += tableElement.getHeight() + 10;
                }
                continue;
            }
            if (!(element instanceof XWPFParagraph para)) {
                continue;
            }

            // 检查图片 - scan all runs in the paragraph
            for (XWPFRun run : para.getRuns()) {
                List<XWPFPicture> pictures = run.getEmbeddedPictures();
                if (!pictures.isEmpty()) {
                    log.info("[WordParser] Found {} embedded pictures in paragraph", pictures.size());
                }
                for (XWPFPicture picture : pictures) {
                    XWPFPictureData pictureData = picture.getPictureData();
                    if (pictureData != null) {
                        String imageId = pictureData.getFileName();

                        // 获取图片尺寸
                        float width = 200f;
                        float height = 150f;
                        try {
                            long emuWidth = picture.getCTPicture().getSpPr().getXfrm().getExt().getCx();
                            long emuHeight = picture.getCTPicture().getSpPr().getXfrm().getExt().getCy();
                            width = emuToPoints(emuWidth);
                            height = emuToPoints(emuHeight);
                        } catch (Exception e) {
                            // 使用默认尺寸
                        }

                        // 检查是否需要分页
                        if (currentY + height > dim.getHeight() - dim.getMarginBottom()) {
                            pageBuilder.textBlocks(new ArrayList<>(textBlocks))
                                      .tables(new ArrayList<>(tables))
                                      .images(new ArrayList<>(images));
                            result.addPage(pageBuilder.build());

                            currentPage++;
                            currentY = dim.getMarginTop();
                            textBlocks.clear();
                            tables.clear();
                            images.clear();

                            pageBuilder = IntermediateDocument.PageContent.builder()
                                    .pageNumber(currentPage)
                                    .columnCount(1);
                        }

                        IntermediateDocument.ImageElement imageElement =
                                IntermediateDocument.ImageElement.builder()
                                        .imageId(imageId)
                                        .x(dim.getMarginLeft())
                                        .y(currentY)
                                        .width(width)
                                        .height(height)
                                        .zIndex(1)
                                        .build();

                        images.add(imageElement);
                        currentY += height + 10;
                        log.info("[WordParser] Added image element: {} ({}x{})", imageId, width, height);
                    }
                }
            }

            // 处理文本段落
            IntermediateDocument.TextBlock textBlock = parseParagraph(para, dim.getMarginLeft(), currentY, contentWidth);

            if (textBlock != null) {
                float blockHeight = textBlock.getHeight();

                // 检查是否需要分页
                if (currentY + blockHeight > dim.getHeight() - dim.getMarginBottom()) {
                    pageBuilder.textBlocks(new ArrayList<>(textBlocks))
                              .tables(new ArrayList<>(tables))
                              .images(new ArrayList<>(images));
                    result.addPage(pageBuilder.build());

                    currentPage++;
                    currentY = dim.getMarginTop();
                    textBlocks.clear();
                    tables.clear();
                    images.clear();

                    pageBuilder = IntermediateDocument.PageContent.builder()
                            .pageNumber(currentPage)
                            .columnCount(1);
                    textBlock.setY(currentY);
                }

                textBlocks.add(textBlock);
                currentY += blockHeight + 5;
            }
        }

        // 构建最后一页
        if (!textBlocks.isEmpty() || !tables.isEmpty() || !images.isEmpty()) {
            pageBuilder.textBlocks(textBlocks)
                      .tables(tables)
                      .images(images);
            result.addPage(pageBuilder.build());
            log.info("[WordParser] Created page with {} textBlocks, {} tables, {} images",
                    textBlocks.size(), tables.size(), images.size());
        } else if (result.getPageCount() == 0) {
            // 确保至少有一页
            pageBuilder.textBlocks(Collections.emptyList())
                      .tables(Collections.emptyList())
                      .images(Collections.emptyList());
            result.addPage(pageBuilder.build());
            log.warn("[WordParser] Created empty fallback page");
        }

        log.info("[WordParser] Final document: {} pages, {} total images registered",
                result.getPageCount(), result.getImages() != null ? result.getImages().size() : 0);
    }

    /**
     * 解析段落为文本块
     */
    private IntermediateDocument.TextBlock parseParagraph(XWPFParagraph para, float x, float y, float maxWidth) {
        String text = para.getText();
        if (text == null || text.trim().isEmpty()) {
            return null;
        }

        IntermediateDocument.TextBlock.TextBlockBuilder builder = IntermediateDocument.TextBlock.builder()
                .text(text)
                .x(x)
                .y(y)
                .width(maxWidth);

        // 段落对齐
        ParagraphAlignment alignment = para.getAlignment();
        if (alignment != null) {
            builder.alignment(convertAlignment(alignment));
        }

        // 首行缩进
        int indentation = para.getIndentationFirstLine();
        if (indentation > 0) {
            builder.textIndent(twipsToPoints(indentation));
        }

        // 行距 - 使用 CTSpacing 获取
        CTSpacing spacing =
                para.getCTP().getPPr() != null ? para.getCTP().getPPr().getSpacing() : null;
        if (spacing != null && spacing.getLine() != null) {
            // The line value may come back as different numeric or string types
            Object lineObj = spacing.getLine();
            long lineTwips = 0;
            if (lineObj instanceof BigInteger) {
                lineTwips = ((BigInteger) lineObj).longValue();
            } else if (lineObj instanceof Number) {
                lineTwips = ((Number) lineObj).longValue();
            } else if (lineObj instanceof String) {
                try {
                    lineTwips = Long.parseLong((String) lineObj);
                } catch (NumberFormatException e) {
                    // Ignore parse errors
                }
            }
            if (lineTwips > 0) {
                // Scale the line value against 240 units and a 12pt base
                builder.lineHeight(lineTwips / 240f * 12f);
            }
        }

        // 标题级别
        String styleId = para.getStyleID();
        if (styleId != null && styleId.toLowerCase().contains("heading")) {
            builder.heading(true);
            try {
                int level = Integer.parseInt(styleId.replaceAll("\\D", ""));
                builder.headingLevel(Math.min(level, 6));
            } catch (NumberFormatException e) {
                builder.headingLevel(1);
            }
        }

        // 提取运行样式
        if (!para.getRuns().isEmpty()) {
            XWPFRun run = para.getRuns().get(0);

            String fontFamily = run.getFontFamily();
            if (fontFamily != null) {
                builder.fontName(fontFamily);
            }

            Double fontSize = run.getFontSizeAsDouble();
            if (fontSize != null && fontSize > 0) {
                builder.fontSize(fontSize.floatValue());
            } else {
                builder.fontSize(12);
            }

            String color = run.getColor();
            if (color != null && !"auto".equalsIgnoreCase(color)) {
                builder.fontColor("#" + color);
            }

            builder.bold(run.isBold())
                   .italic(run.isItalic())
                   .underline(run.getUnderline() != UnderlinePatterns.NONE)
                   .strikethrough(run.isStrikeThrough());
        } else {
            // 默认字体大小
            builder.fontSize(12);
        }

        // 计算高度（简化估算）
        float fontSize = builder.build().getFontSize();
        if (fontSize <= 0) fontSize = 12;
        float estimatedLines = Math.max(1, (text.length() * fontSize) / maxWidth / 1.5f);
        float lineHeight = fontSize * 1.2f;
        builder.height(estimatedLines * lineHeight);

        return builder.build();
    }

    /**
     * 解析表格
     */
    private IntermediateDocument.TableElement parseTable(XWPFTable table, float x, float y, float maxWidth) {
        int rowCount = table.getNumberOfRows();
        if (rowCount == 0) {
            return null;
        }

        int colCount = table.getRow(0).getTableCells().size();

        IntermediateDocument.TableElement.TableElementBuilder builder = IntermediateDocument.TableElement.builder()
                .x(x)
                .y(y)
                .width(maxWidth)
                .rowCount(rowCount)
                .columnCount(colCount);

        List<IntermediateDocument.TableCell> cells = new ArrayList<>();
        float[] rowHeights = new float[rowCount];
        float totalHeight = 0;

        for (int i = 0; i < rowCount; i++) {
            XWPFTableRow row = table.getRow(i);
            float rowHeight = 20; // 默认行高

            List<XWPFTableCell> tableCells = row.getTableCells();
            for (int j = 0; j < tableCells.size(); j++) {
                XWPFTableCell xwpfCell = tableCells.get(j);

                IntermediateDocument.TableCell.TableCellBuilder cellBuilder =
                        IntermediateDocument.TableCell.builder()
                                .row(i)
                                .column(j)
                                .width(maxWidth / colCount)
                                .padding(5);

                // 提取单元格内容
                List<IntermediateDocument.TextBlock> cellContent = new ArrayList<>();
                StringBuilder cellText = new StringBuilder();

                for (XWPFParagraph para : xwpfCell.getParagraphs()) {
                    String text = para.getText();
                    if (text != null) {
                        cellText.append(text);
                    }
                }

                if (cellText.length() > 0) {
                    IntermediateDocument.TextBlock textBlock = IntermediateDocument.TextBlock.builder()
                            .text(cellText.toString())
                            .fontSize(10)
                            .build();
                    cellContent.add(textBlock);

                    float cellHeight = Math.max(20, cellText.length() * 0.5f + 10);
                    rowHeight = Math.max(rowHeight, cellHeight);
                }

                cellBuilder.content(cellContent)
                          .height(rowHeight);

                // 单元格背景色
                String bgColor = xwpfCell.getColor();
                if (bgColor != null && !"auto".equalsIgnoreCase(bgColor)) {
                    cellBuilder.backgroundColor("#" + bgColor);
                }

                cells.add(cellBuilder.build());
            }

            rowHeights[i] = rowHeight;
            totalHeight += rowHeight;
        }

        builder.cells(cells)
               .rowHeights(rowHeights)
               .height(totalHeight)
               .borderWidth(1)
               .borderColor("#000000");

        return builder.build();
    }

    /**
     * 提取 DOC 格式内容
     */
    private void extractDocContent(HWPFDocument document, IntermediateDocument result) {
        Range range = document.getRange();

        IntermediateDocument.PageDimension dim = result.getDimension();
        float contentWidth = dim.getWidth() - dim.getMarginLeft() - dim.getMarginRight();

        float currentY = dim.getMarginTop();
        int currentPage = 1;

        IntermediateDocument.PageContent.PageContentBuilder pageBuilder =
                IntermediateDocument.PageContent.builder()
                        .pageNumber(currentPage)
                        .columnCount(1);

        List<IntermediateDocument.TextBlock> textBlocks = new ArrayList<>();

        for (int i = 0; i < range.numParagraphs(); i++) {
            Paragraph para = range.getParagraph(i);
            String text = para.text();

            if (text == null || text.trim().isEmpty()) {
                continue;
            }

            // 清理文本
            text = text.replace("\r", "").replace("\u0007", "").trim();
            if (text.isEmpty()) {
                continue;
            }

            IntermediateDocument.TextBlock.TextBlockBuilder blockBuilder =
                    IntermediateDocument.TextBlock.builder()
                            .text(text)
                            .x(dim.getMarginLeft())
                            .y(currentY)
                            .width(contentWidth)
                            .fontSize(12);

            // 字符样式
            if (para.numCharacterRuns() > 0) {
                CharacterRun run = para.getCharacterRun(0);

                blockBuilder.fontName(run.getFontName())
                        .fontSize(run.getFontSize() / 2f)
                        .bold(run.isBold())
                        .italic(run.isItalic())
                        .underline(run.getUnderlineCode() != 0);

                // ico24 maps Word's colour index (or a 24-bit colour) to 0xBBGGRR; automatic is negative
                int color = run.getIco24();
                if (color >= 0) {
                    blockBuilder.fontColor(String.format("#%02X%02X%02X", color & 0xFF, (color >> 8) & 0xFF, (color >> 16) & 0xFF));
                }
            }

            // 计算高度
            float fontSize = blockBuilder.build().getFontSize();
            if (fontSize <= 0) fontSize = 12;
            float estimatedLines = Math.max(1, (text.length() * fontSize) / contentWidth / 1.5f);
            float blockHeight = estimatedLines * fontSize * 1.2f;
            blockBuilder.height(blockHeight);

            // 检查是否需要分页
            if (currentY + blockHeight > dim.getHeight() - dim.getMarginBottom()) {
                pageBuilder.textBlocks(new ArrayList<>(textBlocks));
                result.addPage(pageBuilder.build());

                currentPage++;
                currentY = dim.getMarginTop();
                textBlocks.clear();

                pageBuilder = IntermediateDocument.PageContent.builder()
                        .pageNumber(currentPage)
                        .columnCount(1);
                blockBuilder.y(currentY);
            }

            textBlocks.add(blockBuilder.build());
            currentY += blockHeight + 5;
        }

        // 构建最后一页
        if (!textBlocks.isEmpty()) {
            pageBuilder.textBlocks(textBlocks);
            result.addPage(pageBuilder.build());
        }
    }

    /**
     * 提取目录
     */
    private void extractTableOfContents(XWPFDocument document, IntermediateDocument result) {
        List<IntermediateDocument.TocEntry> toc = new ArrayList<>();
        int pageNum = 1;
        int blockIndex = 0;

        for (XWPFParagraph para : document.getParagraphs()) {
            String styleId = para.getStyleID();

            if (styleId != null && styleId.toLowerCase().contains("heading")) {
                int level = 1;
                try {
                    level = Integer.parseInt(styleId.replaceAll("\\D", ""));
                } catch (NumberFormatException e) {
                    // 使用默认级别
                }

                String title = para.getText();
                if (title != null && !title.trim().isEmpty()) {
                    // Headings were laid out in this order, so the next heading block on the pages is this one
                    while (pageNum < result.getPageCount()) {
                        List<IntermediateDocument.TextBlock> blocks = result.getPages().get(pageNum - 1).getTextBlocks();
                        while (blockIndex < blocks.size() && !blocks.get(blockIndex).isHeading()) blockIndex++;
                        if (blockIndex < blocks.size()) break;
                        pageNum++;
                        blockIndex = 0;
                    }
                    blockIndex++;
                    IntermediateDocument.TocEntry entry = IntermediateDocument.TocEntry.builder()
                            .title(title.trim())
                            .level(level)
                            .pageNumber(pageNum)
                            .build();

                    toc.add(entry);
                }
            }
        }

        result.setTableOfContents(toc);
    }

    /**
     * 转换对齐方式
     */
    private String convertAlignment(ParagraphAlignment alignment) {
        switch (alignment) {
            case LEFT:
                return "left";
            case CENTER:
                return "center";
            case RIGHT:
                return "right";
            case BOTH:
            case DISTRIBUTE:
                return "justify";
            default:
                return "left";
        }
    }

    /**
     * Twips 转点
     */
    private float twipsToPoints(long twips) {
        return twips / (float) TWIPS_PER_POINT;
    }

    /**
     * EMU 转点
     */
    private float emuToPoints(long emu) {
        return emu / (float) EMU_PER_POINT;
    }

    @Override
    protected BaseParser.ParseValidation doValidate(String inputPath) {
        String extension = getFileExtension(inputPath);

        try {
            try (FileInputStream fis = new FileInputStream(inputPath)) {
                byte[] header = new byte[8];
                int read = fis.read(header);

                if (read < 8) {
                    return BaseParser.ParseValidation.corrupted("文件太小");
                }

                if ("docx".equalsIgnoreCase(extension)) {
                    // DOCX 文件头: PK (ZIP 格式)
                    if (header[0] != 0x50 || header[1] != 0x4B) {
                        return BaseParser.ParseValidation.corrupted("无效的 DOCX 文件头");
                    }
                } else if ("doc".equalsIgnoreCase(extension)) {
                    // DOC 文件头: D0 CF 11 E0 (OLE 格式)
                    if (header[0] != (byte) 0xD0 || header[1] != (byte) 0xCF) {
                        return BaseParser.ParseValidation.corrupted("无效的 DOC 文件头");
                    }
                }
            }
        } catch (IOException e) {
            return BaseParser.ParseValidation.invalid("无法读取文件: " + e.getMessage());
        }

        return BaseParser.ParseValidation.valid();
    }
}
