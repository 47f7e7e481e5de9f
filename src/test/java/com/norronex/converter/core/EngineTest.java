package com.norronex.converter.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norronex.converter.ConversionApiTest;
import com.norronex.converter.core.FormatRegistry.ConversionPath;
import com.norronex.converter.core.FormatRegistry.FidelityLevel;
import com.norronex.converter.core.IntermediateDocument.ImageElement;
import com.norronex.converter.core.IntermediateDocument.PageContent;
import com.norronex.converter.core.IntermediateDocument.TableElement;
import com.norronex.converter.core.IntermediateDocument.TextBlock;
import com.norronex.converter.parsers.EpubParser;
import com.norronex.converter.parsers.MobiParser;
import com.norronex.converter.parsers.PdfParser;
import com.norronex.converter.parsers.WordParser;
import com.norronex.converter.renderers.DocxRenderer;
import com.norronex.converter.renderers.Epub3Renderer;
import com.norronex.converter.renderers.PdfRenderer;
import com.norronex.converter.validators.StructureValidator;
import com.norronex.converter.validators.StructureValidator.StructureDifference;
import com.norronex.converter.validators.StructureValidator.StructureValidationResult;

/** Rules of the conversion engine (job 5): format registry, complexity, parsers, renderers, validators. */
class EngineTest {

    @TempDir
    Path dir;

    @Test
    void formatRegistryNormalizesAndRoutes() {
        FormatRegistry registry = new FormatRegistry();
        assertThat(registry.normalizeFormat(" .PDF ")).isEqualTo("pdf");
        assertThat(registry.normalizeFormat(null)).isEmpty();

        assertThat(registry.isConversionSupported("EPUB", ".pdf")).isTrue();
        assertThat(registry.isConversionSupported("pdf", "PDF")).isFalse();
        assertThat(registry.isConversionSupported("txt", "azw3")).isFalse();
        assertThat(registry.isConversionSupported("xyz", "pdf")).isFalse();
        assertThat(registry.isConversionSupported(null, "pdf")).isFalse();

        ConversionPath pdfToDocx = registry.getRecommendedPath("PDF", "docx");
        assertThat(pdfToDocx.getPrimaryTool()).isEqualTo("pdf2docx");
        assertThat(pdfToDocx.getFallbackTool()).isEqualTo("poi");
        assertThat(pdfToDocx.getFidelityLevel()).isEqualTo(FidelityLevel.HIGH);
        assertThat(registry.getRecommendedPath("markdown", "pdf").getPrimaryTool()).isEqualTo("pandoc");
        ConversionPath fallback = registry.getRecommendedPath("TXT", "epub");
        assertThat(fallback.getPrimaryTool()).isEqualTo("calibre");
        assertThat(fallback.getFidelityLevel()).isEqualTo(FidelityLevel.MEDIUM);
        assertThat(fallback.getSourceFormat()).isEqualTo("txt");
    }

    @Test
    void complexityGrowsWithImagesTablesAndColumns() {
        assertThat(IntermediateDocument.builder().build().calculateComplexity()).isZero();
        IntermediateDocument blankPage = IntermediateDocument.builder().build();
        blankPage.addPage(new PageContent());
        assertThat(blankPage.calculateComplexity()).isZero();

        IntermediateDocument plain = document(page(1, "one", "two", "three"));
        PageContent richPage = page(2, "one", "two", "three");
        richPage.setImages(List.of(new ImageElement(), new ImageElement()));
        richPage.setTables(List.of(new TableElement()));
        IntermediateDocument rich = document(richPage);

        double plainScore = plain.calculateComplexity(), richScore = rich.calculateComplexity();
        assertThat(plainScore).isPositive().isLessThan(richScore);
        assertThat(richScore).isLessThanOrEqualTo(1.0).isEqualTo(rich.getComplexityScore());
    }

    @Test
    void parsersReadRealFilesIntoPagesAndText() throws Exception {
        Path epub = ConversionApiTest.writeEpub(dir.resolve("in.epub"), "Alpha chapter text.", "Beta chapter text.");
        IntermediateDocument fromEpub = new EpubParser().parse(epub.toString());
        assertThat(fromEpub.getPageCount()).isEqualTo(2);
        assertThat(text(fromEpub)).contains("Alpha chapter text.", "Beta chapter text.");

        Path docx = dir.resolve("in.docx");
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(docx)) {
            doc.createParagraph().createRun().setText("Word paragraph one.");
            doc.createParagraph().createRun().setText("Word paragraph two.");
            XWPFTable table = doc.createTable(2, 2);
            table.getRow(0).getCell(0).setText("cell");
            doc.write(out);
        }
        IntermediateDocument fromWord = new WordParser().parse(docx.toString());
        assertThat(fromWord.getPageCount()).isEqualTo(1);
        assertThat(text(fromWord)).contains("Word paragraph one.", "Word paragraph two.");
        assertThat(fromWord.getPages().get(0).getTables()).singleElement()
                .satisfies(t -> assertThat(t.getRowCount()).isEqualTo(2));

        Path pdf = dir.resolve("in.pdf");
        writePdf(pdf, "First pdf page.", "Second pdf page.");
        IntermediateDocument fromPdf = new PdfParser().parse(pdf.toString());
        assertThat(fromPdf.getPageCount()).isEqualTo(2);
        assertThat(text(fromPdf.getPages().get(1))).contains("Second pdf page.");
    }

    @Test
    void renderersWriteFilesTheirParsersReadBack() throws Exception {
        IntermediateDocument source = document(page(1, "Round trip first page."), page(1, "Round trip second page."));
        source.getPages().get(1).setPageNumber(2);

        String pdf = dir.resolve("out.pdf").toString();
        assertThat(new PdfRenderer().render(source, pdf)).isTrue();
        IntermediateDocument pdfBack = new PdfParser().parse(pdf);
        assertThat(pdfBack.getPageCount()).isEqualTo(2);
        assertThat(text(pdfBack)).contains("Round trip first page.", "Round trip second page.");

        String docx = dir.resolve("out.docx").toString();
        assertThat(new DocxRenderer().render(source, docx)).isTrue();
        assertThat(text(new WordParser().parse(docx))).contains("Round trip first page.", "Round trip second page.");

        String epub = dir.resolve("out.epub").toString();
        assertThat(new Epub3Renderer().render(source, epub)).isTrue();
        IntermediateDocument epubBack = new EpubParser().parse(epub);
        assertThat(text(epubBack)).contains("Round trip first page.", "Round trip second page.");
    }

    @Test
    void structureValidatorScoresDifferencesLower() {
        StructureValidator validator = new StructureValidator();
        StructureValidationResult same = validator.validate(
                document(page(1, "a", "b"), page(1, "c")), document(page(1, "a", "b"), page(1, "c")));
        assertThat(same.isPassed()).isTrue();
        assertThat(same.getOverallScore()).isEqualTo(1.0);
        assertThat(same.getDifferences()).isEmpty();

        StructureValidationResult differs = validator.validate(
                document(page(1, "a", "b"), page(1, "c")), document(page(1, "a")));
        assertThat(differs.isPassed()).isFalse();
        assertThat(differs.getOverallScore()).isLessThan(same.getOverallScore());
        assertThat(differs.getDifferences()).extracting(StructureDifference::getCode)
                .contains("PAGE_COUNT_MISMATCH", "PARAGRAPH_COUNT_MISMATCH");
    }

    // ---- helpers ----

    private static IntermediateDocument document(PageContent... pages) {
        IntermediateDocument doc = IntermediateDocument.builder()
                .documentId("test").dimension(IntermediateDocument.PageDimension.A4()).build();
        for (PageContent p : pages) doc.addPage(p);
        return doc;
    }

    private static PageContent page(int columns, String... texts) {
        List<TextBlock> blocks = new ArrayList<>();
        for (int i = 0; i < texts.length; i++) {
            blocks.add(TextBlock.builder().text(texts[i]).x(72).y(100 + 30 * i).width(400).height(20)
                    .fontName("Helvetica").fontSize(12).fontColor("#000000").alignment("left").build());
        }
        return PageContent.builder().pageNumber(1).columnCount(columns).textBlocks(blocks)
                .images(new ArrayList<>()).tables(new ArrayList<>()).build();
    }

    private static String text(IntermediateDocument doc) {
        return doc.getPages().stream().map(EngineTest::text).collect(Collectors.joining("\n"));
    }

    private static String text(PageContent page) {
        StringBuilder sb = new StringBuilder();
        if (page.getTextBlocks() != null) page.getTextBlocks().forEach(b -> sb.append(b.getText()).append('\n'));
        if (page.getTables() != null) page.getTables().forEach(t -> t.getCells().forEach(c ->
                { if (c.getContent() != null) c.getContent().forEach(b -> sb.append(b.getText()).append('\n')); }));
        return sb.toString();
    }

    private static void writePdf(Path file, String... pageTexts) throws Exception {
        try (PDDocument pdf = new PDDocument()) {
            for (String line : pageTexts) {
                PDPage page = new PDPage();
                pdf.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                    cs.newLineAtOffset(72, 700);
                    cs.showText(line);
                    cs.endText();
                }
            }
            pdf.save(file.toFile());
        }
    }

    /** An EPUB whose package file is {@code opf} (as container.xml names it), one chapter per body, images/pic.png beside them. */
    private static Path writeBook(Path file, String opf, String... bodies) throws Exception {
        String folder = opf.substring(0, opf.lastIndexOf('/') + 1);
        StringBuilder manifest = new StringBuilder("<item id=\"pic\" href=\"images/pic.png\" media-type=\"image/png\"/>");
        StringBuilder spine = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:"
                    + "opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"" + opf
                    + "\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            for (int i = 0; i < bodies.length; i++) {
                manifest.append("<item id=\"c").append(i).append("\" href=\"c").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"c").append(i).append("\"/>");
                put(zip, folder + "c" + i + ".xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
                        + "<head><title>c" + i + "</title></head><body>" + bodies[i] + "</body></html>");
            }
            put(zip, opf, "<?xml version=\"1.0\" encoding=\"utf-8\"?><package version=\"2.0\" xmlns=\"http://www.idpf.org/2007/opf\" "
                    + "unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Book</dc:title>"
                    + "<dc:language>en</dc:language><dc:identifier id=\"id\">book</dc:identifier></metadata><manifest>" + manifest
                    + "</manifest><spine>" + spine + "</spine></package>");
            zip.putNextEntry(new ZipEntry(folder + "images/pic.png"));
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", zip);
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void epubParserOpensThePackageTheContainerNamesAndReadsWrappedParagraphsOnce() throws Exception {
        Path epub = writeBook(dir.resolve("package.epub"), "OPS/package.opf",
                "<div><p>Wrapped paragraph one.</p><p>Wrapped paragraph two.</p></div>");
        IntermediateDocument doc = new EpubParser().parse(epub.toString());
        assertThat(doc.getPages()).singleElement().satisfies(p -> assertThat(p.getTextBlocks())
                .extracting(TextBlock::getText).containsExactly("Wrapped paragraph one.", "Wrapped paragraph two."));
    }

    @Test
    void mobiParserReadsALongKindleBookWithWrappedParagraphsAndImagesInAFolder() throws Exception {
        StringBuilder sections = new StringBuilder();
        for (int i = 1; i <= 800; i++) sections.append("<h2>Chapter ").append(i).append("</h2><p>Section text.</p>");
        Path epub = writeBook(dir.resolve("kindle.epub"), "OEBPS/content.opf", "<div><p>Wrapped paragraph one.</p>"
                + "<p>Wrapped paragraph two.</p></div><p><img src=\"images/pic.png\" alt=\"pic\"/></p>", sections.toString());
        Path azw3 = dir.resolve("kindle.azw3");
        assertThat(new ProcessBuilder("ebook-convert", epub.toString(), azw3.toString()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()).isZero();

        // Calibre logs a line per section while unpacking: more than a pipe holds
        IntermediateDocument doc = new MobiParser().parse(azw3.toString());
        assertThat(doc.getPages()).flatExtracting(PageContent::getTextBlocks).extracting(TextBlock::getText)
                .filteredOn(text -> text.contains("Wrapped")).containsExactly("Wrapped paragraph one.", "Wrapped paragraph two.");
        assertThat(doc.getPages()).flatExtracting(PageContent::getImages).isNotEmpty()
                .allSatisfy(image -> assertThat(doc.getImages()).containsKey(image.getImageId()));
    }
}
