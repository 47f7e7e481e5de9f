/*
 * Converts an IntermediateDocument into a Word .docx file with Apache POI and writes it to the
 * given path. render first sets the core properties and one page size and margin set for the whole
 * document. It then handles each page in turn: it gathers the page's text blocks, tables and
 * images, orders them by their Y coordinate, and emits each one as a paragraph or table placed at
 * a fixed spot on the page. Text and images are placed with a page-anchored frame (applyFrame);
 * tables get a floating-table position. An empty paragraph flagged to start a new page separates
 * consecutive pages. Sizes arrive in points and are converted to twips for layout properties and
 * to EMU for picture extents. Everything is appended in call order to the single XWPFDocument, so
 * the order of calls is the order of content in the file.
 */
package com.norronex.converter.renderers;

import com.norronex.converter.core.IntermediateDocument;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Word 文档渲染器
 *
 * 使用 Apache POI 生成 DOCX 文档
 */
@Component
public class DocxRenderer extends BaseRenderer {

    private static final Logger log = LoggerFactory.getLogger(DocxRenderer.class);

    /**
     * EMU (English Metric Units) 常量
     * 1 point = 12700 EMU
     */
    private static final int EMU_PER_POINT = 12700;

    /**
     * Twips (Twentieth of a point) 常量
     * 1 point = 20 twips
     */
    private static final int TWIPS_PER_POINT = 20;

    /**
     * Declares the single format key, lower-case "docx", that this renderer reports to its base
     * class.
     */
    @Override
    protected String[] getSupportedFormats() {
        return new String[]{"docx"};
    }

    /**
     * Builds the whole document in memory and writes to outputPath only after every page is
     * rendered. Exceptions from creating or writing the file propagate to the caller. On success
     * the result is always true.
     */
    @Override
    public boolean render(IntermediateDocument document, String outputPath,
                          Map<String, Object> options) throws Exception {
        log.info("开始渲染 DOCX: {}", outputPath);
        long startTime = System.currentTimeMillis();

        // Try-with-resources closes the POI document after the write, and also when an exception
        // escapes.
        try (XWPFDocument docx = new XWPFDocument()) {
            // 设置文档属性
            setDocumentProperties(docx, document.getMetadata());

            // 设置页面大小
            setPageSize(docx, document.getDimension());

            // 渲染每一页
            for (IntermediateDocument.PageContent page : document.getPages()) {
                // Order matters: properties and section settings are set before any page content,
                // and each page's elements are appended before that page's break paragraph.
                renderPage(docx, page, document, options);

                // 如果不是最后一页，添加分页符
                if (page.getPageNumber() < document.getPageCount()) {
                    // The break is decided by the page's own number compared with getPageCount,
                    // not by loop position. With three pages numbered 1 to 3, breaks follow pages
                    // 1 and 2 only. Pages numbered differently would move where the breaks fall.
                    addPageBreak(docx);
                }
            }

            // 保存文档
            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                // docx.write serialises the whole package to the stream; the file stream is closed
                // by its own try block before the timing log runs.
                docx.write(fos);
            }

            long endTime = System.currentTimeMillis();
            // The elapsed time covers both building and writing, in wall-clock milliseconds.
            log.info("DOCX 渲染完成: {} 页, 耗时 {} ms", document.getPageCount(), (endTime - startTime));

            return true;
        }
    }

    /**
     * 设置文档属性
     */
    private void setDocumentProperties(XWPFDocument docx, IntermediateDocument.DocumentMetadata metadata) {
        // Copies each non-null metadata field into the package's core properties. A null field
        // leaves that property as POI created it, and a null metadata object skips the step
        // entirely.
        if (metadata == null) return;

        try {
            org.apache.poi.ooxml.POIXMLProperties.CoreProperties props = docx.getProperties().getCoreProperties();

            if (metadata.getTitle() != null) {
                props.setTitle(metadata.getTitle());
            }
            if (metadata.getCreator() != null) {
                props.setCreator(metadata.getCreator());
            }
            if (metadata.getSubject() != null) {
                props.setSubjectProperty(metadata.getSubject());
            }
            if (metadata.getDescription() != null) {
                props.setDescription(metadata.getDescription());
            }
            if (metadata.getKeywords() != null) {
                props.setKeywords(metadata.getKeywords());
            }
        } catch (Exception e) {
            // Any failure here is logged and swallowed, so problems with properties never stop the
            // render.
            log.warn("设置文档属性失败", e);
        }
    }

    /**
     * 设置页面大小
     */
    private void setPageSize(XWPFDocument docx, IntermediateDocument.PageDimension dim) {
        // A null dimension falls back to A4 from IntermediateDocument, so the section always
        // receives a size.
        if (dim == null) {
            dim = IntermediateDocument.PageDimension.A4();
        }

        try {
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocument1 ctDoc = docx.getDocument();
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody body = ctDoc.getBody();
            if (body == null) {
                body = ctDoc.addNewBody();
            }

            // The body-level sectPr sets page size and margins for the whole document. Each of
            // body, sectPr, pgSz and pgMar is reused when present and created otherwise, so a
            // second call overwrites values rather than duplicating elements.
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr sectPr =
                body.isSetSectPr() ? body.getSectPr() : body.addNewSectPr();

            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz pageSize =
                sectPr.isSetPgSz() ? sectPr.getPgSz() : sectPr.addNewPgSz();

            // 使用 twips 作为单位（1 point = 20 twips）
            pageSize.setW(java.math.BigInteger.valueOf(pointsToTwips(dim.getWidth())));
            // Width and height are truncated to whole twips; a 612 by 792 pt page gives 12240 by
            // 15840 twips.
            pageSize.setH(java.math.BigInteger.valueOf(pointsToTwips(dim.getHeight())));

            // 设置页边距
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar margin =
                sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
            // All four margins come from the same dimension object and are converted the same way;
            // a 72 pt margin becomes 1440 twips.
            margin.setLeft(java.math.BigInteger.valueOf(pointsToTwips(dim.getMarginLeft())));
            margin.setRight(java.math.BigInteger.valueOf(pointsToTwips(dim.getMarginRight())));
            margin.setTop(java.math.BigInteger.valueOf(pointsToTwips(dim.getMarginTop())));
            margin.setBottom(java.math.BigInteger.valueOf(pointsToTwips(dim.getMarginBottom())));

        } catch (Exception e) {
            // A failure leaves Word's defaults for the size or margins in place and is only
            // logged.
            log.warn("设置页面尺寸失败", e);
        }
    }

    /**
     * 渲染单页 - 使用绝对位置
     */
    private void renderPage(XWPFDocument docx, IntermediateDocument.PageContent page,
                            IntermediateDocument document, Map<String, Object> options) {
        // 收集所有元素并按 Y 坐标排序
        List<Object[]> elements = new ArrayList<>();

        // Each element is wrapped as {type tag, Y, element} so the three kinds can be sorted
        // together; null lists are skipped.
        if (page.getTextBlocks() != null) {
            for (IntermediateDocument.TextBlock block : page.getTextBlocks()) {
                elements.add(new Object[]{"text", block.getY(), block});
            }
        }

        if (page.getTables() != null) {
            for (IntermediateDocument.TableElement table : page.getTables()) {
                elements.add(new Object[]{"table", table.getY(), table});
            }
        }

        if (page.getImages() != null) {
            for (IntermediateDocument.ImageElement image : page.getImages()) {
                elements.add(new Object[]{"image", image.getY(), image});
            }
        }

        // 按 Y 坐标排序
        elements.sort((a, b) -> Float.compare((float) a[1], (float) b[1]));

        // 渲染每个元素
        for (Object[] elem : elements) {
            // The list was sorted by ascending Y with List.sort, which is stable. Elements with
            // equal Y therefore keep insertion order: text blocks first, then tables, then images.
            // The tag then decides how the third slot is cast and which frame-based variant
            // renders it.
            String type = (String) elem[0];
            switch (type) {
                case "text":
                    IntermediateDocument.TextBlock tb = (IntermediateDocument.TextBlock) elem[2];
                    renderTextBlockAbsolute(docx, tb);
                    break;
                case "table":
                    IntermediateDocument.TableElement te = (IntermediateDocument.TableElement) elem[2];
                    renderTableAbsolute(docx, te, document);
                    break;
                case "image":
                    IntermediateDocument.ImageElement im = (IntermediateDocument.ImageElement) elem[2];
                    renderImageAbsolute(docx, im, document);
                    break;
            }
        }
    }

    /**
     * 渲染文本块
     */
    private void renderTextBlock(XWPFDocument docx, IntermediateDocument.TextBlock textBlock,
                                 IntermediateDocument document) {
        // Emits one flowing paragraph holding a single run; null or empty text produces nothing.
        // Unlike the absolute variant it has no position, only alignment, first-line indent and
        // exact line spacing.
        String text = textBlock.getText();
        if (text == null || text.isEmpty()) return;

        XWPFParagraph para = docx.createParagraph();

        // 对齐
        if (textBlock.getAlignment() != null) {
            para.setAlignment(convertAlignment(textBlock.getAlignment()));
        }

        // 缩进
        if (textBlock.getTextIndent() > 0) {
            // The first-line indent is applied only for positive values; a 2 pt indent becomes 40
            // twips.
            para.setIndentationFirstLine(pointsToTwips(textBlock.getTextIndent()));
        }

        // 行距 - 使用精确值
        if (textBlock.getLineHeight() > 0) {
            // The EXACT line rule fixes the line height regardless of font size, so 14.5 pt
            // becomes a line of exactly 290 twips. Existing pPr and spacing elements are reused.
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr ppr =
                para.getCTP().isSetPPr() ? para.getCTP().getPPr() : para.getCTP().addNewPPr();
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing spacing =
                ppr.isSetSpacing() ? ppr.getSpacing() : ppr.addNewSpacing();
            spacing.setLine(java.math.BigInteger.valueOf(pointsToTwips(textBlock.getLineHeight())));
            spacing.setLineRule(org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule.EXACT);
        }

        // 标题处理
        if (textBlock.isHeading()) {
            int level = textBlock.getHeadingLevel();
            // Only levels 1 to 6 get a style, named by concatenation such as "Heading2". Other
            // levels leave the paragraph in its default style, and direct formatting is still
            // applied.
            if (level >= 1 && level <= 6) {
                para.setStyle("Heading" + level);
            }
        }

        // 文本运行
        XWPFRun run = para.createRun();
        run.setText(text);

        // 字体
        if (textBlock.getFontName() != null) {
            run.setFontFamily(textBlock.getFontName());
        }
        if (textBlock.getFontSize() > 0) {
            // The int cast truncates the font size to whole points: 10.5 becomes 10.
            run.setFontSize((int) textBlock.getFontSize());
        }

        // 样式
        run.setBold(textBlock.isBold());
        // These flags are written even when false, so each run carries explicit off values instead
        // of inheriting them.
        run.setItalic(textBlock.isItalic());
        run.setUnderline(textBlock.isUnderline() ? UnderlinePatterns.SINGLE : UnderlinePatterns.NONE);
        run.setStrikeThrough(textBlock.isStrikethrough());

        // 颜色
        if (textBlock.getFontColor() != null) {
            String color = textBlock.getFontColor();
            // A leading '#' is stripped because run colors are stored as bare hex: "#1F4E79"
            // becomes "1F4E79". Other strings pass through unchanged, with no three-digit
            // expansion here.
            if (color.startsWith("#")) {
                color = color.substring(1);
            }
            run.setColor(color);
        }
    }

    /**
     * 渲染文本块（使用缩进和段前间距定位）
     */
    private void renderTextBlockPositioned(XWPFDocument docx, IntermediateDocument.TextBlock textBlock,
                                           int beforeTwips) {
        // Places text in normal flow by offsetting it: X becomes a left indent and the caller's
        // beforeTwips becomes space before. Vertical placement therefore depends on whatever
        // precedes the paragraph.
        String text = textBlock.getText();
        if (text == null || text.isEmpty()) return;

        XWPFParagraph para = docx.createParagraph();

        // 设置缩进位置（X 坐标）
        if (textBlock.getX() > 0) {
            // An X of 36 pt gives a 720-twip left indent; zero or negative X leaves no indent.
            para.setIndentationLeft(pointsToTwips(textBlock.getX()));
        }

        // 对齐
        if (textBlock.getAlignment() != null) {
            para.setAlignment(convertAlignment(textBlock.getAlignment()));
        }

        // 设置间距
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr ppr =
            para.getCTP().isSetPPr() ? para.getCTP().getPPr() : para.getCTP().addNewPPr();
        // pPr and spacing are always created here, even when neither space-before nor line height
        // is set.
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing spacing =
            ppr.isSetSpacing() ? ppr.getSpacing() : ppr.addNewSpacing();

        // 设置段前距离（用于垂直定位）
        if (beforeTwips > 0) {
            // beforeTwips is already in twips and is written as given, but only when positive.
            spacing.setBefore(java.math.BigInteger.valueOf(beforeTwips));
        }

        // 设置行距
        if (textBlock.getLineHeight() > 0) {
            spacing.setLine(java.math.BigInteger.valueOf(pointsToTwips(textBlock.getLineHeight())));
            spacing.setLineRule(org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule.EXACT);
        }

        // 标题处理
        if (textBlock.isHeading()) {
            int level = textBlock.getHeadingLevel();
            if (level >= 1 && level <= 6) {
                para.setStyle("Heading" + level);
            }
        }

        // 文本运行
        XWPFRun run = para.createRun();
        run.setText(text);

        // 字体
        if (textBlock.getFontName() != null) {
            run.setFontFamily(textBlock.getFontName());
        }
        if (textBlock.getFontSize() > 0) {
            run.setFontSize((int) textBlock.getFontSize());
        }

        // 样式
        run.setBold(textBlock.isBold());
        run.setItalic(textBlock.isItalic());
        run.setUnderline(textBlock.isUnderline() ? UnderlinePatterns.SINGLE : UnderlinePatterns.NONE);
        run.setStrikeThrough(textBlock.isStrikethrough());

        // 颜色
        if (textBlock.getFontColor() != null) {
            String color = textBlock.getFontColor();
            if (color.startsWith("#")) {
                color = color.substring(1);
            }
            // Colors here are only stripped of '#', not expanded from three digits.
            run.setColor(color);
        }
    }

    /**
     * 渲染文本块（使用 Frame 实现绝对定位）
     */
    private void renderTextBlockAbsolute(XWPFDocument docx, IntermediateDocument.TextBlock textBlock) {
        // Anchors the paragraph at the block's X and Y on the page through a frame, so its place
        // does not depend on preceding content. Null or empty text adds nothing.
        String text = textBlock.getText();
        if (text == null || text.isEmpty()) return;

        XWPFParagraph para = docx.createParagraph();
        // The frame is at least 1 pt wide, and at least 12 pt or the font size tall, whichever is
        // larger. Height 0 with font size 10 gives 12 pt (240 twips); with font size 18 it gives
        // 18 pt. Line spacing and indents are not applied in this variant.
        applyFrame(para, textBlock.getX(), textBlock.getY(),
            Math.max(textBlock.getWidth(), 1),
            Math.max(textBlock.getHeight(), Math.max(12, textBlock.getFontSize())));

        if (textBlock.getAlignment() != null) {
            para.setAlignment(convertAlignment(textBlock.getAlignment()));
        }

        if (textBlock.isHeading()) {
            int level = textBlock.getHeadingLevel();
            if (level >= 1 && level <= 6) {
                para.setStyle("Heading" + level);
            }
        }

        XWPFRun run = para.createRun();
        run.setText(text);
        if (textBlock.getFontName() != null) {
            run.setFontFamily(textBlock.getFontName());
        }
        if (textBlock.getFontSize() > 0) {
            run.setFontSize((int) textBlock.getFontSize());
        }
        run.setBold(textBlock.isBold());
        run.setItalic(textBlock.isItalic());
        run.setUnderline(textBlock.isUnderline() ? UnderlinePatterns.SINGLE : UnderlinePatterns.NONE);
        run.setStrikeThrough(textBlock.isStrikethrough());
        if (textBlock.getFontColor() != null) {
            String color = textBlock.getFontColor();
            if (color.startsWith("#")) {
                color = color.substring(1);
            }
            // Word takes six hex digits, so the short form "fc0" is written as "ffcc00".
            if (color.length() == 3) {
                // The '#' is removed before the length check, so "#abc" also reaches this step and
                // becomes "aabbcc". Strings of any other length skip it.
                color = color.replaceAll("(.)(.)(.)", "$1$1$2$2$3$3");
            }
            run.setColor(color);
        }
    }

    /**
     * 渲染表格
     */
    private void renderTable(XWPFDocument docx, IntermediateDocument.TableElement tableElement,
                             IntermediateDocument document) {
        // Builds a grid of getRowCount by getColumnCount cells and fills only the cells listed in
        // getCells. A zero row or column count adds no table at all; renderTableAbsolute relies on
        // this when it checks the same counts.
        int rows = tableElement.getRowCount();
        int cols = tableElement.getColumnCount();

        if (rows == 0 || cols == 0) return;

        // createTable appends the table after everything rendered so far, and each new cell starts
        // with one empty paragraph.
        XWPFTable table = docx.createTable(rows, cols);

        try {
            // tblInd offsets the table from the left margin by X, written in twips (DXA). Any
            // failure here is ignored and the table stays at the margin.
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr tblPr =
                table.getCTTbl().getTblPr();
            if (tblPr == null) {
                tblPr = table.getCTTbl().addNewTblPr();
            }

            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth tblInd =
                tblPr.isSetTblInd() ? tblPr.getTblInd() : tblPr.addNewTblInd();
            tblInd.setW(java.math.BigInteger.valueOf(pointsToTwips(tableElement.getX())));
            tblInd.setType(org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth.DXA);
        } catch (Exception ignored) {
        }

        // 设置表格宽度
        table.setWidth((int) tableElement.getWidth() * TWIPS_PER_POINT);

        // 设置列宽
        float[] colWidths = tableElement.getColumnWidths();
        // The table.setWidth call above casts the width before multiplying, so 100.7 pt gives 2000
        // twips. Without explicit column widths the table width is split evenly: 300 pt over 4
        // columns is 75 pt each, written later as 1500 twips per cell.
        if (colWidths == null) {
            float defaultWidth = tableElement.getWidth() / cols;
            colWidths = new float[cols];
            Arrays.fill(colWidths, defaultWidth);
        }

        // 填充单元格
        for (IntermediateDocument.TableCell cellData : tableElement.getCells()) {
            // Cells are placed by their own row and column. Entries beyond the grid are dropped
            // silently, and grid cells with no entry stay empty.
            int row = cellData.getRow();
            int col = cellData.getColumn();

            if (row >= rows || col >= cols) continue;

            XWPFTableRow tableRow = table.getRow(row);
            XWPFTableCell cell = tableRow.getCell(col);

            // 设置单元格宽度
            if (col < colWidths.length) {
                // Width is set per listed cell, only when the widths array reaches that column,
                // and is truncated to whole twips: 75.6 pt becomes 1512.
                cell.setWidth(String.valueOf((int) (colWidths[col] * TWIPS_PER_POINT)));
            }

            // 渲染单元格内容
            if (cellData.getContent() != null && !cellData.getContent().isEmpty()) {
                // 清除默认段落
                cell.removeParagraph(0);

                // The cell's first paragraph was removed above, so the cell holds one paragraph
                // per content block instead of a leading blank one. Only text, size, bold and
                // italic are copied from each block.
                for (IntermediateDocument.TextBlock content : cellData.getContent()) {
                    XWPFParagraph para = cell.addParagraph();
                    XWPFRun run = para.createRun();
                    run.setText(content.getText());

                    if (content.getFontSize() > 0) {
                        run.setFontSize((int) content.getFontSize());
                    }
                    run.setBold(content.isBold());
                    run.setItalic(content.isItalic());
                }
            }

            // 背景色
            if (cellData.getBackgroundColor() != null) {
                String color = cellData.getBackgroundColor();
                if (color.startsWith("#")) {
                    color = color.substring(1);
                }
                // Cell shading takes bare hex once the '#' has been stripped.
                cell.setColor(color);
            }

            // 垂直对齐
            if (cellData.getVerticalAlign() != null) {
                // Matching ignores case. "middle" and "center" both map to centre, and any other
                // value leaves the cell's alignment unchanged.
                switch (cellData.getVerticalAlign().toLowerCase()) {
                    case "top":
                        cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
                        break;
                    case "middle":
                    case "center":
                        cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
                        break;
                    case "bottom":
                        cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.BOTTOM);
                        break;
                }
            }
        }

        // 设置表格边框
        if (tableElement.getBorderWidth() > 0) {
            // Borders are added only when borderWidth is positive. The thickness written is fixed
            // in setBorder, so here the width acts only as an on/off switch.
            setTableBorders(table, tableElement.getBorderColor());
        }
    }

    /**
     * 设置表格边框
     */
    private void setTableBorders(XWPFTable table, String colorHex) {
        // Gets or creates the table properties and border set, then writes the same line to all
        // six edges: outer top, bottom, left and right, plus the inside horizontal and vertical
        // rules. A null color falls back to black, "000000".
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr tblPr =
            table.getCTTbl().getTblPr();
        if (tblPr == null) {
            tblPr = table.getCTTbl().addNewTblPr();
        }

        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders borders =
            tblPr.isSetTblBorders() ? tblPr.getTblBorders() : tblPr.addNewTblBorders();

        String color = "000000";
        if (colorHex != null) {
            color = colorHex.startsWith("#") ? colorHex.substring(1) : colorHex;
        }

        // Each addNew call appends a fresh edge element rather than reusing an existing one.
        setBorder(borders.addNewTop(), color);
        setBorder(borders.addNewBottom(), color);
        setBorder(borders.addNewLeft(), color);
        setBorder(borders.addNewRight(), color);
        setBorder(borders.addNewInsideH(), color);
        setBorder(borders.addNewInsideV(), color);
    }

    /**
     * 设置边框
     */
    private void setBorder(org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder border,
                           String color) {
        // Border size is counted in eighths of a point, so 4 gives the half-point line; the style
        // is a single solid rule.
        border.setVal(org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder.SINGLE);
        border.setSz(java.math.BigInteger.valueOf(4)); // 0.5pt
        border.setColor(color);
    }

    /**
     * 渲染图片
     */
    private void renderImage(XWPFDocument docx, IntermediateDocument.ImageElement imageElement,
                             IntermediateDocument document) {
        // Looks up the bytes by image ID in the document's image map; an ID with no data adds
        // nothing. The picture goes into a centred paragraph in normal flow.
        byte[] imageData = document.getImages().get(imageElement.getImageId());
        if (imageData == null) return;

        try {
            XWPFParagraph para = docx.createParagraph();
            para.setAlignment(ParagraphAlignment.CENTER);

            XWPFRun run = para.createRun();

            // 确定图片类型
            int pictureType = getPictureType(imageElement.getFormat());

            // 计算尺寸（转换为 EMU）
            int width = (int) (imageElement.getWidth() * EMU_PER_POINT);
            // Size is converted to EMU with an int cast: 100 by 50 pt gives 1,270,000 by 635,000
            // EMU.
            int height = (int) (imageElement.getHeight() * EMU_PER_POINT);

            // 添加图片
            run.addPicture(
                new ByteArrayInputStream(imageData),
                pictureType,
                imageElement.getImageId(),
                width,
                height
            );

        } catch (Exception e) {
            // Any failure, including unreadable image data, is logged with the ID and rendering
            // continues. The paragraph created before the failure stays in the document.
            log.warn("渲染图片失败: {}", imageElement.getImageId(), e);
        }
    }

    /**
     * 渲染图片（使用定位）
     */
    private void renderImagePositioned(XWPFDocument docx, IntermediateDocument.ImageElement imageElement,
                                       IntermediateDocument document, int beforeTwips) {
        // Works like renderImage but left-aligned, with X as a left indent and beforeTwips as
        // space before. The format still falls back to PNG through getPictureType.
        byte[] imageData = document.getImages().get(imageElement.getImageId());
        if (imageData == null) return;

        try {
            XWPFParagraph para = docx.createParagraph();
            para.setAlignment(ParagraphAlignment.LEFT);

            // 设置缩进位置（X 坐标）
            if (imageElement.getX() > 0) {
                para.setIndentationLeft(pointsToTwips(imageElement.getX()));
            }

            // 设置间距（用于垂直定位）
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr ppr =
                para.getCTP().isSetPPr() ? para.getCTP().getPPr() : para.getCTP().addNewPPr();
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing spacing =
                ppr.isSetSpacing() ? ppr.getSpacing() : ppr.addNewSpacing();

            if (beforeTwips > 0) {
                spacing.setBefore(java.math.BigInteger.valueOf(beforeTwips));
            }

            XWPFRun run = para.createRun();

            // 确定图片类型
            int pictureType = getPictureType(imageElement.getFormat());

            // 计算尺寸（转换为 EMU）
            int width = (int) (imageElement.getWidth() * EMU_PER_POINT);
            int height = (int) (imageElement.getHeight() * EMU_PER_POINT);

            // 添加图片
            run.addPicture(
                new ByteArrayInputStream(imageData),
                pictureType,
                imageElement.getImageId(),
                width,
                height
            );

        } catch (Exception e) {
            log.warn("渲染图片（定位）失败: {}", imageElement.getImageId(), e);
        }
    }

    /**
     * 渲染图片（使用 Frame 实现绝对定位）
     */
    private void renderImageAbsolute(XWPFDocument docx, IntermediateDocument.ImageElement imageElement,
                                     IntermediateDocument document) {
        // Unlike the other image methods, this one accepts a null image map and treats it as
        // missing data.
        byte[] imageData = document.getImages() != null ? document.getImages().get(imageElement.getImageId()) : null;
        if (imageData == null) return;

        try {
            XWPFParagraph para = docx.createParagraph();
            // The frame is at least 1 pt in each direction, while the picture uses the unclamped
            // size. A zero-size image therefore gets a 1 by 1 pt frame holding a zero-extent
            // picture.
            applyFrame(para,
                imageElement.getX(),
                imageElement.getY(),
                Math.max(imageElement.getWidth(), 1),
                Math.max(imageElement.getHeight(), 1));

            XWPFRun run = para.createRun();

            int pictureType = getPictureType(imageElement.getFormat());
            int width = (int) (imageElement.getWidth() * EMU_PER_POINT);
            int height = (int) (imageElement.getHeight() * EMU_PER_POINT);

            run.addPicture(
                new ByteArrayInputStream(imageData),
                pictureType,
                imageElement.getImageId(),
                width,
                height
            );
        } catch (Exception e) {
            log.warn("渲染图片失败: {}", imageElement.getImageId(), e);
        }
    }

    /**
     * 渲染表格（前置带段前间距的空段落用于垂直定位）
     */
    private void renderTablePositioned(XWPFDocument docx, IntermediateDocument.TableElement tableElement,
                                       IntermediateDocument document, int beforeTwips) {
        // The spacer is an empty paragraph whose space-before pushes the following table down.
        // renderTable adds the table right after it.
        XWPFParagraph spacer = docx.createParagraph();
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr ppr =
            spacer.getCTP().isSetPPr() ? spacer.getCTP().getPPr() : spacer.getCTP().addNewPPr();
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing spacing =
            ppr.isSetSpacing() ? ppr.getSpacing() : ppr.addNewSpacing();

        if (beforeTwips > 0) {
            spacing.setBefore(java.math.BigInteger.valueOf(beforeTwips));
        }

        renderTable(docx, tableElement, document);
    }

    /**
     * 渲染表格（前置带 Frame 的锚点段落）
     */
    private void renderTableAbsolute(XWPFDocument docx, IntermediateDocument.TableElement tableElement,
                                     IntermediateDocument document) {
        // The frame goes on an empty anchor paragraph placed just before the table. The table
        // itself is made a floating table at the same page position below.
        XWPFParagraph anchor = docx.createParagraph();
        // The frame is at least 1 pt in each direction, and the table is appended immediately
        // after this anchor.
        applyFrame(anchor,
            tableElement.getX(),
            tableElement.getY(),
            Math.max(tableElement.getWidth(), 1),
            Math.max(tableElement.getHeight(), 1));

        renderTable(docx, tableElement, document);

        // tblInd from renderTable counts from the margin and leaves the table in flow, so it is
        // replaced by tblpPr, which places the table's top-left corner from the page edges.
        if (tableElement.getRowCount() > 0 && tableElement.getColumnCount() > 0) {
            // This counts check mirrors renderTable's early return. When no table was created, the
            // last table in the document belongs to earlier content, or the list is empty, so it
            // must not be touched. Otherwise the newest table is the last one, because createTable
            // appends.
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr tblPr =
                docx.getTables().get(docx.getTables().size() - 1).getCTTbl().getTblPr();
            if (tblPr.isSetTblInd()) {
                tblPr.unsetTblInd();
            }
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPPr position =
                tblPr.isSetTblpPr() ? tblPr.getTblpPr() : tblPr.addNewTblpPr();
            position.setHorzAnchor(org.openxmlformats.schemas.wordprocessingml.x2006.main.STHAnchor.PAGE);
            position.setVertAnchor(org.openxmlformats.schemas.wordprocessingml.x2006.main.STVAnchor.PAGE);
            // Offsets are measured from the page edges in twips: X 72 and Y 144 pt give tblpX 1440
            // and tblpY 2880.
            position.setTblpX(java.math.BigInteger.valueOf(pointsToTwips(tableElement.getX())));
            position.setTblpY(java.math.BigInteger.valueOf(pointsToTwips(tableElement.getY())));
        }
    }

    /**
     * 获取图片类型
     */
    private int getPictureType(String format) {
        // Null, unknown extensions and "png" all map to the PNG type. Matching ignores case, so
        // "JPG" and "jpeg" both give JPEG.
        if (format == null) return XWPFDocument.PICTURE_TYPE_PNG;

        switch (format.toLowerCase()) {
            case "png":
                return XWPFDocument.PICTURE_TYPE_PNG;
            case "jpg":
            case "jpeg":
                return XWPFDocument.PICTURE_TYPE_JPEG;
            case "gif":
                return XWPFDocument.PICTURE_TYPE_GIF;
            case "bmp":
                return XWPFDocument.PICTURE_TYPE_BMP;
            case "tiff":
            case "tif":
                return XWPFDocument.PICTURE_TYPE_TIFF;
            default:
                return XWPFDocument.PICTURE_TYPE_PNG;
        }
    }

    /**
     * 添加分页符
     */
    private void addPageBreak(XWPFDocument docx) {
        XWPFParagraph para = docx.createParagraph();
        para.setPageBreak(true);
    }

    /**
     * 转换对齐方式
     */
    private ParagraphAlignment convertAlignment(String alignment) {
        // Matching ignores case. "justify" maps to BOTH, and null or unknown values give LEFT.
        if (alignment == null) return ParagraphAlignment.LEFT;

        switch (alignment.toLowerCase()) {
            case "left":
                return ParagraphAlignment.LEFT;
            case "center":
                return ParagraphAlignment.CENTER;
            case "right":
                return ParagraphAlignment.RIGHT;
            case "justify":
                return ParagraphAlignment.BOTH;
            default:
                return ParagraphAlignment.LEFT;
        }
    }

    /**
     * 点转 Twips（1 point = 20 twips）
     */
    private int pointsToTwips(float points) {
        // The int cast truncates toward zero: 10.96 pt is 219.2 and then 219 twips. Negative
        // points give negative twips.
        return (int) (points * TWIPS_PER_POINT);
    }

    /**
     * 点转 EMU（1 point = 12700 EMU）
     */
    private long pointsToEmu(float points) {
        // Returns long, so results beyond the int range are kept: 200,000 pt is 2,540,000,000 EMU.
        return (long) (points * EMU_PER_POINT);
    }

    /**
     * 使用 Frame 实现绝对定位
     */
    private void applyFrame(XWPFParagraph p, float x, float y, float width, float height) {
        // Gets or creates pPr and framePr, then writes size and position in twips. Both anchors
        // are set to the page, so X and Y count from the page's top-left edge rather than from the
        // margins. Wrap AROUND lets other text flow beside the frame, and zero horizontal and
        // vertical spacing leaves no gap around it. Example: x 72, y 100, width 200 and height 14
        // pt give 1440, 2000, 4000 and 280 twips.
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP ctp = p.getCTP();
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr ppr =
            ctp.isSetPPr() ? ctp.getPPr() : ctp.addNewPPr();
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFramePr frame =
            ppr.isSetFramePr() ? ppr.getFramePr() : ppr.addNewFramePr();
        frame.setW(java.math.BigInteger.valueOf(pointsToTwips(width)));
        frame.setH(java.math.BigInteger.valueOf(pointsToTwips(height)));
        frame.setX(java.math.BigInteger.valueOf(pointsToTwips(x)));
        frame.setY(java.math.BigInteger.valueOf(pointsToTwips(y)));
        frame.setHAnchor(org.openxmlformats.schemas.wordprocessingml.x2006.main.STHAnchor.PAGE);
        frame.setVAnchor(org.openxmlformats.schemas.wordprocessingml.x2006.main.STVAnchor.PAGE);
        frame.setWrap(org.openxmlformats.schemas.wordprocessingml.x2006.main.STWrap.AROUND);
        frame.setHSpace(java.math.BigInteger.ZERO);
        frame.setVSpace(java.math.BigInteger.ZERO);
    }
}
