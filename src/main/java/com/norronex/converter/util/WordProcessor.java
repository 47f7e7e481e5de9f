/*
 * Converts Word documents either to HTML or to a fixed-layout PDF. convertToHtml writes index.html
 * and any extracted images into a fresh temporary directory. It sends .docx files to processDocx,
 * which walks body elements itself, and .doc files to processDoc, which uses POI's
 * WordToHtmlConverter. convertToFixedLayoutPdf reads only .docx. It draws paragraph text and table
 * grids onto PDF pages through renderParagraph and renderTable, each taking the current baseline y
 * and returning the lowered one. Both public methods return a file path inside their own directory
 * and delete nothing.
 */
package com.norronex.converter.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.extern.slf4j.Slf4j;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.converter.WordToHtmlConverter;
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
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

/**
 * Word 处理引擎
 * 遍历正文元素，支持段落、表格及图片
 */
@Slf4j
@Component
public class WordProcessor {

    /**
     * 固定版式模式：将 Word 正文逐行绘制为 PDF
     * 简化版：内容超出首页时追加一页并停止渲染
     */
    public String convertToFixedLayoutPdf(String inputPath) throws Exception {
        log.info("Starting Expert Word-to-Fixed-PDF conversion: {}", inputPath);
        
        // 创建工作目录
        String tempDir = System.getProperty("java.io.tmpdir") + "/ebook-converter/expert/" + java.util.UUID.randomUUID().toString();
        // The random UUID keeps concurrent calls from sharing a directory.
        Files.createDirectories(Paths.get(tempDir));
        String outputPdfPath = tempDir + "/intermediate_fixed.pdf";

        try (InputStream is = new FileInputStream(inputPath);
             XWPFDocument document = new XWPFDocument(is);
             PDDocument pdfDoc = new PDDocument()) {

            // 获取页面设置
            CTSectPr sectPr = document.getDocument().getBody().getSectPr();
            // Page size comes from the body-level section properties, which hold the last section;
            // other sections' sizes are not consulted.
            CTPageSz pageSize = sectPr.getPgSz();
            // One point is 20 twips. Example: A4 at 11906 × 16838 twips becomes 595.3 × 841.9 pt.
            float pageWidth = ((BigInteger) pageSize.getW()).floatValue() / 20f; // Twip to Points
            float pageHeight = ((BigInteger) pageSize.getH()).floatValue() / 20f;

            PDRectangle pdPageSize = new PDRectangle(pageWidth, pageHeight);
            PDPage currentPage = new PDPage(pdPageSize);
            pdfDoc.addPage(currentPage);
            
            try (PDPageContentStream contentStream = new PDPageContentStream(pdfDoc, currentPage)) {
                // PDF y grows upward, so drawing starts 72 pt below the top edge. On A4 that is y
                // = 769.9.
                float curY = pageHeight - 72f; // 默认页边距 1 英寸
                float marginX = 72f;
                float usableWidth = pageWidth - (2 * marginX);

                // Each paragraph lowers y by 20 pt; each table lowers it by 20 pt per row plus 10.
                for (IBodyElement element : document.getBodyElements()) {
                    if (element instanceof XWPFParagraph) {
                        curY = renderParagraph(contentStream, (XWPFParagraph) element, marginX, curY, usableWidth);
                    } else if (element instanceof XWPFTable) {
                        curY = renderTable(contentStream, (XWPFTable) element, marginX, curY);
                    }
                    
                    // 简单分页逻辑：超出页面时追加新页并结束绘制
                    if (curY < 72f) {
                        // The stream is closed before the extra page is added, so that page stays
                        // blank. Example: on A4, 35 paragraphs take y from 769.9 to 69.9, below
                        // 72, and drawing stops.
                        contentStream.close();
                        currentPage = new PDPage(pdPageSize);
                        pdfDoc.addPage(currentPage);
                        break;
                    }
                }
            }
            // Saving happens after the content stream is closed but while pdfDoc is still open in
            // the enclosing try.
            pdfDoc.save(outputPdfPath);
        }
        return outputPdfPath;
    }

    /**
     * Draws the whole paragraph as one unwrapped line at y in 12 pt Helvetica. Runs without a text
     * segment (a picture, a footnote mark) add nothing, and tabs and line breaks are drawn as
     * spaces. It returns y lowered by 20 pt whatever the text length.
     */
    private float renderParagraph(PDPageContentStream stream, XWPFParagraph para, float x, float y, float width) throws IOException {
        // Each paragraph is its own text object, positioned absolutely at (x, y).
        stream.beginText();
        stream.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12); // 简化字体映射
        stream.newLineAtOffset(x, y);
        
        StringBuilder text = new StringBuilder();
        for (XWPFRun run : para.getRuns()) {
            text.append(run.getText(0) != null ? run.text() : "");
        }
        // Helvetica has no glyphs for tabs and line breaks
        if (text.length() > 0) stream.showText(text.toString().replaceAll("\\s", " "));
        stream.endText();
        
        return y - 20f; // 简单步进
    }

    /**
     * Every cell is a 100 × 20 pt box laid left to right from x, with 10 pt text set 2 pt in and
     * 15 pt below the row top; Word's column widths are not used. Example: three rows starting at
     * y = 700 leave boxes down to 640 and return 630.
     */
    private float renderTable(PDPageContentStream stream, XWPFTable table, float x, float y) throws IOException {
        float curY = y;
        for (XWPFTableRow row : table.getRows()) {
            float maxRowHeight = 20f;
            float curX = x;
            for (XWPFTableCell cell : row.getTableCells()) {
                // Each cell's border is stroked before its text object begins, because a path
                // cannot be drawn inside BT/ET.
                stream.setLineWidth(1f);
                stream.addRect(curX, curY - maxRowHeight, 100f, maxRowHeight);
                stream.stroke();
                
                stream.beginText();
                stream.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
                stream.newLineAtOffset(curX + 2, curY - 15);
                // Whitespace is flattened to spaces, as in renderParagraph, so multi-paragraph
                // cell text shows on one line.
                stream.showText(cell.getText().replaceAll("\\s", " "));
                stream.endText();
                curX += 100f;
            }
            curY -= maxRowHeight;
        }
        return curY - 10f;
    }

    /**
     * Matching is case-insensitive; an unsupported extension throws after the work directory
     * already exists.
     */
    public String convertToHtml(String inputPath) throws Exception {
        File inputFile = new File(inputPath);
        String filename = inputFile.getName();
        // Each call gets its own randomly named work directory, which also receives the extracted
        // images.
        String tempDir = System.getProperty("java.io.tmpdir") + "/ebook-converter/work/" + java.util.UUID.randomUUID().toString();
        Files.createDirectories(Paths.get(tempDir));
        // Images are written beside index.html, so the bare file names used as img src resolve
        // relative to it.
        String outputHtmlPath = tempDir + "/index.html";

        if (filename.toLowerCase().endsWith(".docx")) {
            processDocx(inputPath, outputHtmlPath, tempDir);
        } else if (filename.toLowerCase().endsWith(".doc")) {
            processDoc(inputPath, outputHtmlPath, tempDir);
        } else {
            throw new IllegalArgumentException("Unsupported Word format: " + filename);
        }

        return outputHtmlPath;
    }

    /**
     * 核心机制：元素迭代器化，原生支持 Table 渲染与图片映射
     */
    private void processDocx(String inputPath, String outputPath, String tempDir) throws Exception {
        // The writer opens before parsing output, so a failure midway leaves a partial index.html
        // in place.
        try (InputStream is = new FileInputStream(inputPath);
             XWPFDocument document = new XWPFDocument(is);
             OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(outputPath), StandardCharsets.UTF_8)) {

            // The embedded stylesheet also styles bare p and td, which covers the unstyled
            // paragraphs reopened after images.
            writer.write("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n" +
                    "<style>p { margin-bottom: 1em; } img { max-width: 100%; height: auto; display: block; margin: 10px auto; } " +
                    "table { border-collapse: collapse; width: 100%; margin: 10px 0; } th, td { border: 1px solid #ddd; padding: 8px; text-align: left; }</style>\n" +
                    "</head>\n<body>\n");

            // 资源平铺逻辑
            Map<XWPFPictureData, String> pictureMap = new HashMap<>();
            // Files are numbered from 1 in getAllPictures order, with the extension taken from the
            // picture type, e.g. image_1.png.
            int picIndex = 1;
            for (XWPFPictureData pic : document.getAllPictures()) {
                String ext = pic.suggestFileExtension();
                String picName = "image_" + (picIndex++) + "." + ext;
                try (FileOutputStream out = new FileOutputStream(tempDir + "/" + picName)) {
                    out.write(pic.getData());
                }
                // The map lets the run loop turn a run's embedded picture back into the file name
                // written here.
                pictureMap.put(pic, picName);
            }

            // 正文元素迭代 (IElements: Paragraphs + Tables)
            for (IBodyElement element : document.getBodyElements()) {
                if (element instanceof XWPFParagraph) {
                    XWPFParagraph paragraph = (XWPFParagraph) element;
                    String textAlign = getAlignment(paragraph.getAlignment());
                    // Spacing is inlined so it overrides the stylesheet's 1em bottom margin.
                    writer.write("<p style=\"text-align:" + textAlign + "; line-height:1.5; margin: 10px 0;\">");
                    
                    for (XWPFRun run : paragraph.getRuns()) {
                        // 图片嵌套处理
                        List<XWPFPicture> pictures = run.getEmbeddedPictures();
                        if (pictures != null && !pictures.isEmpty()) {
                            for (XWPFPicture pic: pictures) {
                                String picName = pictureMap.get(pic.getPictureData());
                                if (picName != null) {
                                    // The open paragraph is closed, the image is emitted, and a
                                    // plain <p> is reopened, so text after an image loses the
                                    // paragraph's alignment. Pictures missing from the map are
                                    // skipped.
                                    writer.write("</p><img src=\"" + picName + "\" style=\"max-width:100%\"/><p>");
                                }
                            }
                        }

                        // 文本粒度样式 (字号、颜色、加粗、斜体、下划线)
                        // A run without a text segment (a picture, a footnote mark) writes no span.
                        String text = run.getText(0) != null ? run.text() : null;
                        if (text != null) {
                            // A font size that is not positive (unset) falls back to 12 pt. A
                            // colour such as "FF0000" becomes "#FF0000", and a missing colour
                            // becomes inherit.
                            String style = String.format("font-size:%dpt; color:%s;", 
                                run.getFontSize() > 0 ? run.getFontSize() : 12, 
                                run.getColor() != null ? "#" + run.getColor() : "inherit");
                            
                            String escapeText = escapeHtml(text);
                            // Tags nest with bold innermost and underline outermost:
                            // <u><i><b>text</b></i></u>.
                            if (run.isBold()) escapeText = "<b>" + escapeText + "</b>";
                            if (run.isItalic()) escapeText = "<i>" + escapeText + "</i>";
                            if (run.getUnderline() != UnderlinePatterns.NONE) {
                                escapeText = "<u>" + escapeText + "</u>";
                            }

                            writer.write("<span style=\"" + style + "\">" + escapeText + "</span>");
                        }
                    }
                    writer.write("</p>\n");
                } else if (element instanceof XWPFTable) {
                    // 表格渲染
                    XWPFTable table = (XWPFTable) element;
                    writer.write("<table style=\"width:100%; border-collapse:collapse;\">\n");
                    for (XWPFTableRow row : table.getRows()) {
                        writer.write("  <tr>\n");
                        for (XWPFTableCell cell : row.getTableCells()) {
                            // Cells become plain escaped text; run styling and images inside cells
                            // are not carried over.
                            writer.write("    <td style=\"border:1px solid black; padding:5px;\">" + escapeHtml(cell.getText()) + "</td>\n");
                        }
                        writer.write("  </tr>\n");
                    }
                    writer.write("</table>\n");
                }
            }

            writer.write("</body>\n</html>");
        }
    }

    /**
     * Word's BOTH and DISTRIBUTE both map to CSS justify; null and any other value give left.
     */
    private String getAlignment(ParagraphAlignment alignment) {
        if (alignment == null) return "left";
        return switch (alignment) {
            case CENTER -> "center";
            case RIGHT -> "right";
            case BOTH, DISTRIBUTE -> "justify";
            default -> "left";
        };
    }

    private String escapeHtml(String text) {
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void processDoc(String inputPath, String outputPath, String tempDir) throws Exception {
        try (InputStream is = new FileInputStream(inputPath);
             HWPFDocument wordDocument = new HWPFDocument(is)) {
            // The converter fills this empty DOM, which is later serialized as the HTML file.
            Document htmlDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            WordToHtmlConverter wordToHtmlConverter = new WordToHtmlConverter(htmlDocument);
            // Each picture is written under its suggested name in tempDir, and that name becomes
            // the img src. A failed write is only logged, and the name is still returned.
            wordToHtmlConverter.setPicturesManager((content, pictureType, suggestedName, widthInches, heightInches) -> {
                try (FileOutputStream fos = new FileOutputStream(tempDir + "/" + suggestedName)) {
                    fos.write(content);
                } catch (IOException e) { log.error("Failed to save picture: {}", suggestedName); }
                return suggestedName;
            });
            // processDocument must finish before getDocument is read for serialization.
            wordToHtmlConverter.processDocument(wordDocument);
            try (OutputStream out = new FileOutputStream(outputPath)) {
                DOMSource domSource = new DOMSource(wordToHtmlConverter.getDocument());
                StreamResult streamResult = new StreamResult(out);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer serializer = tf.newTransformer();
                serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                serializer.setOutputProperty(OutputKeys.INDENT, "yes");
                // HTML output method emits void elements such as img without XML self-closing
                // syntax; ENCODING sets the bytes written to the stream.
                serializer.setOutputProperty(OutputKeys.METHOD, "html");
                serializer.transform(domSource, streamResult);
            }
        }
    }
}
