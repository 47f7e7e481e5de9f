/*
 * Exercises the conversion engine against real files in a per-test temporary folder. It covers the
 * format registry's normalising and routing, the complexity score, parsers that turn EPUB, Word,
 * PDF and Kindle files into an IntermediateDocument of pages, text blocks, tables and images,
 * renderers that write that model back out, and the structure and visual validators. Most tests
 * build a model with the document and page helpers, render or parse it, then read the output back
 * with a parser, PDFBox or POI to check positions, colours and text. The text helpers flatten
 * pages, table cells included, into one string for containment checks. writeBook assembles EPUB
 * packages by hand, and the Kindle test needs the external ebook-convert tool on the path.
 */
package com.norronex.converter.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHAnchor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVAnchor;

import com.norronex.converter.ConversionApiTest;
import com.norronex.converter.core.FormatRegistry.ConversionPath;
import com.norronex.converter.core.FormatRegistry.FidelityLevel;
import com.norronex.converter.core.IntermediateDocument.ImageElement;
import com.norronex.converter.core.IntermediateDocument.PageContent;
import com.norronex.converter.core.IntermediateDocument.TableCell;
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
import com.norronex.converter.validators.VisualValidator;

/** Rules of the conversion engine (job 5): format registry, complexity, parsers, renderers, validators. */
class EngineTest {

    /**
     * JUnit makes a fresh temporary folder for each test, so every file written here is isolated
     * and removed afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void formatRegistryNormalizesAndRoutes() {
        FormatRegistry registry = new FormatRegistry();
        // Normalising trims spaces, drops the leading dot and lower-cases, so " .PDF " becomes
        // "pdf"; null gives an empty string rather than failing.
        assertThat(registry.normalizeFormat(" .PDF ")).isEqualTo("pdf");
        assertThat(registry.normalizeFormat(null)).isEmpty();

        // Both ends are normalised before the lookup, so "EPUB" to ".pdf" matches. The same format
        // on both ends, an unrouted pair, an unknown format and a null source all count as
        // unsupported.
        assertThat(registry.isConversionSupported("EPUB", ".pdf")).isTrue();
        assertThat(registry.isConversionSupported("pdf", "PDF")).isFalse();
        assertThat(registry.isConversionSupported("txt", "azw3")).isFalse();
        assertThat(registry.isConversionSupported("xyz", "pdf")).isFalse();
        assertThat(registry.isConversionSupported(null, "pdf")).isFalse();

        // PDF to DOCX has its own route with a primary tool, a fallback tool and high fidelity;
        // markdown to PDF goes through pandoc.
        ConversionPath pdfToDocx = registry.getRecommendedPath("PDF", "docx");
        assertThat(pdfToDocx.getPrimaryTool()).isEqualTo("pdf2docx");
        assertThat(pdfToDocx.getFallbackTool()).isEqualTo("poi");
        assertThat(pdfToDocx.getFidelityLevel()).isEqualTo(FidelityLevel.HIGH);
        assertThat(registry.getRecommendedPath("markdown", "pdf").getPrimaryTool()).isEqualTo("pandoc");
        // TXT to EPUB is expected to route through calibre at medium fidelity, and the path
        // reports the source format already normalised to lower case.
        ConversionPath fallback = registry.getRecommendedPath("TXT", "epub");
        assertThat(fallback.getPrimaryTool()).isEqualTo("calibre");
        assertThat(fallback.getFidelityLevel()).isEqualTo(FidelityLevel.MEDIUM);
        assertThat(fallback.getSourceFormat()).isEqualTo("txt");
    }

    @Test
    void complexityGrowsWithImagesTablesAndColumns() {
        // A document with no pages and one with a single empty page both score zero, so the score
        // only grows from actual content.
        assertThat(IntermediateDocument.builder().build().calculateComplexity()).isZero();
        IntermediateDocument blankPage = IntermediateDocument.builder().build();
        blankPage.addPage(new PageContent());
        assertThat(blankPage.calculateComplexity()).isZero();

        // Both pages carry the same three text blocks, and the rich one adds a second column, two
        // images and a table, so any difference in score comes from those features.
        IntermediateDocument plain = document(page(1, "one", "two", "three"));
        PageContent richPage = page(2, "one", "two", "three");
        richPage.setImages(List.of(new ImageElement(), new ImageElement()));
        richPage.setTables(List.of(new TableElement()));
        IntermediateDocument rich = document(richPage);

        // The score must stay at or below 1.0 however much is added. Calculating it also stores
        // it, since the getter must return the same value.
        double plainScore = plain.calculateComplexity(), richScore = rich.calculateComplexity();
        assertThat(plainScore).isPositive().isLessThan(richScore);
        assertThat(richScore).isLessThanOrEqualTo(1.0).isEqualTo(rich.getComplexityScore());
    }

    @Test
    void parsersReadRealFilesIntoPagesAndText() throws Exception {
        // Two chapters in the EPUB are expected to become two pages.
        Path epub = ConversionApiTest.writeEpub(dir.resolve("in.epub"), "Alpha chapter text.", "Beta chapter text.");
        IntermediateDocument fromEpub = new EpubParser().parse(epub.toString());
        assertThat(fromEpub.getPageCount()).isEqualTo(2);
        assertThat(text(fromEpub)).contains("Alpha chapter text.", "Beta chapter text.");

        Path docx = dir.resolve("in.docx");
        // POI writes a real DOCX with two paragraphs and a 2 by 2 table; only the first cell gets
        // text.
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(docx)) {
            doc.createParagraph().createRun().setText("Word paragraph one.");
            doc.createParagraph().createRun().setText("Word paragraph two.");
            XWPFTable table = doc.createTable(2, 2);
            table.getRow(0).getCell(0).setText("cell");
            doc.write(out);
        }
        IntermediateDocument fromWord = new WordParser().parse(docx.toString());
        // Two short paragraphs fit on one page, and the table comes through with both rows even
        // though only one cell has text.
        assertThat(fromWord.getPageCount()).isEqualTo(1);
        assertThat(text(fromWord)).contains("Word paragraph one.", "Word paragraph two.");
        assertThat(fromWord.getPages().get(0).getTables()).singleElement()
                .satisfies(t -> assertThat(t.getRowCount()).isEqualTo(2));

        Path pdf = dir.resolve("in.pdf");
        // writePdf draws each string on its own page, so page index 1 must hold the second
        // string's text.
        writePdf(pdf, "First pdf page.", "Second pdf page.");
        IntermediateDocument fromPdf = new PdfParser().parse(pdf.toString());
        assertThat(fromPdf.getPageCount()).isEqualTo(2);
        assertThat(text(fromPdf.getPages().get(1))).contains("Second pdf page.");
    }

    @Test
    void renderersWriteFilesTheirParsersReadBack() throws Exception {
        // The page helper numbers every page 1, so the second page is renumbered before rendering.
        IntermediateDocument source = document(page(1, "Round trip first page."), page(1, "Round trip second page."));
        source.getPages().get(1).setPageNumber(2);

        String pdf = dir.resolve("out.pdf").toString();
        // Each renderer must report success and leave a file its matching parser reads back with
        // both pages' text; the PDF must also keep the page count of two.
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
        // Two equal models, with paragraphs a and b on one page and c on the next, must pass with
        // a perfect score and no listed differences.
        StructureValidationResult same = validator.validate(
                document(page(1, "a", "b"), page(1, "c")), document(page(1, "a", "b"), page(1, "c")));
        assertThat(same.isPassed()).isTrue();
        assertThat(same.getOverallScore()).isEqualTo(1.0);
        assertThat(same.getDifferences()).isEmpty();

        // The target drops a page and two paragraphs, so it must fail, score lower and report both
        // a page-count and a paragraph-count mismatch code.
        StructureValidationResult differs = validator.validate(
                document(page(1, "a", "b"), page(1, "c")), document(page(1, "a")));
        assertThat(differs.isPassed()).isFalse();
        assertThat(differs.getOverallScore()).isLessThan(same.getOverallScore());
        assertThat(differs.getDifferences()).extracting(StructureDifference::getCode)
                .contains("PAGE_COUNT_MISMATCH", "PARAGRAPH_COUNT_MISMATCH");
    }

    @Test
    void wordParserKeepsBodyOrderLineSpacingAndHeadingPages() throws Exception {
        Path docx = dir.resolve("order.docx");
        // The body runs heading, table, paragraph, then 60 fillers and a second heading. The
        // fillers push the second heading past the first page.
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(docx)) {
            XWPFParagraph opening = doc.createParagraph();
            opening.setStyle("Heading1");
            opening.setSpacingBetween(1.0);
            opening.createRun().setText("Opening heading");
            doc.createTable(1, 2).getRow(0).getCell(0).setText("cell");
            doc.createParagraph().createRun().setText("After the table.");
            for (int i = 0; i < 60; i++) doc.createParagraph().createRun().setText("Filler paragraph " + i);
            XWPFParagraph later = doc.createParagraph();
            later.setStyle("Heading1");
            later.createRun().setText("Later heading");
            doc.write(out);
        }
        IntermediateDocument parsed = new WordParser().parse(docx.toString());
        PageContent first = parsed.getPages().get(0);
        // Index 1 must be the paragraph after the table, so the table is kept out of the text
        // block list even though it sits between them in the body.
        TextBlock opening = first.getTextBlocks().get(0), after = first.getTextBlocks().get(1);
        assertThat(after.getText()).isEqualTo("After the table.");
        // Single spacing on the heading is expected to give a 12 point line height.
        assertThat(opening.getLineHeight()).isEqualTo(12f);
        // The table's y must fall strictly between the heading's and the following paragraph's, so
        // positions are assigned in body order rather than placing tables after all text.
        assertThat(first.getTables()).singleElement()
                .satisfies(t -> assertThat(t.getY()).isGreaterThan(opening.getY()).isLessThan(after.getY()));

        // The page holding the later heading is found by searching text rather than assumed. The
        // table of contents must then list both headings in order with the pages they landed on.
        int laterPage = parsed.getPages().stream().filter(p -> text(p).contains("Later heading"))
                .findFirst().orElseThrow().getPageNumber();
        assertThat(laterPage).isGreaterThan(1);
        assertThat(parsed.getTableOfContents()).extracting(e -> e.getTitle() + "@" + e.getPageNumber())
                .containsExactly("Opening heading@1", "Later heading@" + laterPage);
    }

    @Test
    void pdfParserReadsTextTopDownAndImagesAtTheirDrawnBox() throws Exception {
        Path pdf = dir.resolve("layout.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDImageXObject image = LosslessFactory.createFromImage(doc, new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                cs.newLineAtOffset(72, 700);
                cs.showText("Upper line");
                cs.newLineAtOffset(0, -100);
                cs.showText("Lower line");
                cs.endText();
                cs.drawImage(image, 100, 200, 50, 40);
            }
            doc.save(pdf.toFile());
        }
        // A PDPage made with no arguments is US Letter, 792 points tall, which the parser flips
        // into top-down coordinates.
        PageContent page = new PdfParser().parse(pdf.toString()).getPages().get(0);
        assertThat(page.getTextBlocks()).extracting(TextBlock::getText).containsExactly("Upper line", "Lower line");
        // The upper line near 700 from the bottom ends up near the top of the page, so its y is
        // smaller than the image's.
        assertThat(page.getTextBlocks().get(0).getY()).isLessThan(page.getImages().get(0).getY());
        // The image box is reported by its top edge. Its top is at 200 + 40 = 240 from the bottom,
        // so y is 792 - 240 = 552, while x, width and height pass through as drawn.
        assertThat(page.getImages()).singleElement().satisfies(i -> assertThat(
                new float[]{i.getX(), i.getY(), i.getWidth(), i.getHeight()}).containsExactly(100f, 552f, 50f, 40f));
    }

    @Test
    void pdfTextWithoutColourStaysVisibleAndShortHexColoursAreExpanded() throws Exception {
        // The text has a null font colour and is 40 points tall, and the three-digit background
        // "#fc0" must render as ffcc00.
        PageContent page = page(1, "MMMMMMMM");
        page.getTextBlocks().get(0).setFontColor(null);
        page.getTextBlocks().get(0).setFontSize(40);
        page.setBackgroundColor("#fc0");
        // The second page has no text blocks, only a one-cell table at x 72, y 100 whose cell text
        // has no colour set, so table text is held to the same rule.
        PageContent tablePage = PageContent.builder().pageNumber(2).backgroundColor("#fc0")
                .tables(List.of(TableElement.builder().x(72).y(100).width(200).rowCount(1).columnCount(1)
                        .cells(List.of(TableCell.builder().row(0).column(0)
                                .content(List.of(TextBlock.builder().text("MMMMMMMM").build())).build())).build()))
                .build();
        String pdf = dir.resolve("colours.pdf").toString();
        assertThat(new PdfRenderer().render(document(page, tablePage), pdf)).isTrue();

        // PDFBox renders each page at 72 dpi here, so image pixels line up with points.
        try (PDDocument doc = Loader.loadPDF(new File(pdf))) {
            for (int p = 0; p < 2; p++) {
                BufferedImage image = new PDFRenderer(doc).renderImage(p);
                // Pixel (5, 5) lies outside any drawn content, so it must show the expanded
                // background colour.
                assertThat(image.getRGB(5, 5) & 0xffffff).isEqualTo(0xffcc00);
                boolean textShows = false;
                // The scanned window, x 80 to 119 and y 102 to 117, sits inside the text's box on
                // both pages. Any pixel that differs from the background means the text was drawn
                // in a visible colour.
                for (int x = 80; x < 120; x++) {
                    for (int y = 102; y < 118; y++) textShows |= (image.getRGB(x, y) & 0xffffff) != 0xffcc00;
                }
                assertThat(textShows).as("text on page %d", p + 1).isTrue();
            }
        }
    }

    @Test
    void pdfRendererKeepsConcurrentRendersApart() throws Exception {
        PdfRenderer renderer = new PdfRenderer();
        // 300 pages of two lines each make the long render slow enough for the short renders to
        // overlap it.
        PageContent[] pages = new PageContent[300];
        for (int i = 0; i < pages.length; i++) pages[i] = page(1, "Long document page " + i, "Second line " + i);
        IntermediateDocument longDoc = document(pages);
        // The long render runs on a separate single thread while this thread renders short
        // one-page documents through the same renderer instance, at most 200 times or until the
        // long one finishes.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            Future<Boolean> longRender = pool.submit(() -> renderer.render(longDoc, dir.resolve("long.pdf").toString()));
            for (int i = 0; i < 200 && !longRender.isDone(); i++) {
                assertThat(renderer.render(document(page(1, "Short page.")), dir.resolve("short.pdf").toString())).isTrue();
            }
            // Both renders must succeed, and the long file must still contain its last page's
            // text, which fails if state from the short renders leaked into it.
            assertThat(longRender.get()).isTrue();
        } finally {
            // shutdownNow in finally stops the worker even when an assertion above fails.
            pool.shutdownNow();
        }
        assertThat(text(new PdfParser().parse(dir.resolve("long.pdf").toString()))).contains("Long document page 299");
    }

    @Test
    void docxTableSitsAtItsPagePositionAndShortHexColoursAreExpanded() throws Exception {
        PageContent page = page(1, "Text above the table.");
        // A three-digit colour on the text run must be stored in the DOCX as the six-digit ffcc00.
        page.getTextBlocks().get(0).setFontColor("#fc0");
        // The table is placed at x 100, y 300 points on the page, with two columns but only the
        // first cell filled.
        page.getTables().add(TableElement.builder().x(100).y(300).width(200).height(40).rowCount(1).columnCount(2)
                .cells(List.of(TableCell.builder().row(0).column(0)
                        .content(List.of(TextBlock.builder().text("cell").build())).build())).build());
        String docx = dir.resolve("table.docx").toString();
        assertThat(new DocxRenderer().render(document(page), docx)).isTrue();

        try (XWPFDocument doc = new XWPFDocument(Files.newInputStream(Path.of(docx)))) {
            // tblpPr holds the floating-table position, and both anchors must be the page.
            // Coordinates are in twentieths of a point, so x 100 gives 2000 and y 300 gives 6000.
            CTTblPPr position = doc.getTables().get(0).getCTTbl().getTblPr().getTblpPr();
            assertThat(position).isNotNull();
            assertThat(position.getHorzAnchor()).isEqualTo(STHAnchor.PAGE);
            assertThat(position.getVertAnchor()).isEqualTo(STVAnchor.PAGE);
            assertThat(position.getTblpX()).isEqualTo(BigInteger.valueOf(2000));
            assertThat(position.getTblpY()).isEqualTo(BigInteger.valueOf(6000));
            assertThat(doc.getParagraphs().get(0).getRuns().get(0).getColor()).isEqualToIgnoringCase("ffcc00");
        }
    }

    @Test
    void renderersTakeADocumentWithoutImageData() throws Exception {
        PageContent page = page(1, "Page with a picture.");
        // The image refers to the id "pic", but the document's image map is then set to null, so
        // every renderer must still succeed with a reference that has no data.
        page.getImages().add(ImageElement.builder().imageId("pic").x(72).y(200).width(50).height(50).build());
        IntermediateDocument doc = document(page);
        doc.setImages(null);

        String epub = dir.resolve("noimages.epub").toString();
        assertThat(new Epub3Renderer().render(doc, epub)).isTrue();
        assertThat(text(new EpubParser().parse(epub))).contains("Page with a picture.");
        assertThat(new PdfRenderer().render(doc, dir.resolve("noimages.pdf").toString())).isTrue();
        assertThat(new DocxRenderer().render(doc, dir.resolve("noimages.docx").toString())).isTrue();
    }

    // ---- helpers ----

    private static IntermediateDocument document(PageContent... pages) {
        // Every test document gets the same id and A4 dimensions. Pages are added in argument
        // order, and with no arguments the document has no pages.
        IntermediateDocument doc = IntermediateDocument.builder()
                .documentId("test").dimension(IntermediateDocument.PageDimension.A4()).build();
        for (PageContent p : pages) doc.addPage(p);
        return doc;
    }

    /**
     * Builds one page numbered 1 with the given column count. Each text is a 12 point black
     * Helvetica block at x 72, stacked 30 points apart from y 100, so three texts sit at 100, 130
     * and 160. The image and table lists are mutable so tests can add to them.
     */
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
        // Joins each page's text with a newline so containment checks can span the whole document.
        return doc.getPages().stream().map(EngineTest::text).collect(Collectors.joining("\n"));
    }

    /**
     * Collects text block text, then table cell text, one per line, skipping null lists so pages
     * from any parser can be read.
     */
    private static String text(PageContent page) {
        StringBuilder sb = new StringBuilder();
        if (page.getTextBlocks() != null) page.getTextBlocks().forEach(b -> sb.append(b.getText()).append('\n'));
        if (page.getTables() != null) page.getTables().forEach(t -> t.getCells().forEach(c ->
                { if (c.getContent() != null) c.getContent().forEach(b -> sb.append(b.getText()).append('\n')); }));
        return sb.toString();
    }

    /**
     * Writes one Letter page per string, each in 14 point Helvetica at 72, 700 from the
     * bottom-left corner.
     */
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

    @Test
    void visualValidatorScoresDifferentPagesLowAndFailsMissingPages() {
        VisualValidator validator = new VisualValidator();
        // This page has no text and one image covering x 0 to 595 and y 300 to 842, the lower part
        // of an A4 page (595 by 842 points). Compared with an empty page, it must score below 0.5.
        PageContent boxed = page(1);
        boxed.setImages(List.of(ImageElement.builder().x(0).y(300).width(595).height(542).build()));
        assertThat(validator.comparePage(boxed, page(1), 1, IntermediateDocument.PageDimension.A4()).getSimilarity())
                .isLessThan(0.5);

        IntermediateDocument source = document(page(1, "a"), page(1, "b"));
        // A two-page source against a document with no pages must fail both full and quick
        // validation, while two empty documents pass.
        assertThat(validator.validate(source, document()).isPassed()).isFalse();
        assertThat(validator.quickValidate(source, document())).isFalse();
        assertThat(validator.validate(document(), document()).isPassed()).isTrue();
    }

    /** An EPUB whose package file is {@code opf} (as container.xml names it), one chapter per body, images/pic.png beside them. */
    private static Path writeBook(Path file, String opf, String... bodies) throws Exception {
        // The folder is everything up to the last slash of the package path, so "OPS/package.opf"
        // gives "OPS/". A path with no slash gives an empty folder, since lastIndexOf returns -1.
        String folder = opf.substring(0, opf.lastIndexOf('/') + 1);
        // The manifest starts with the shared image, and chapter items are appended as the
        // chapters are written.
        StringBuilder manifest = new StringBuilder("<item id=\"pic\" href=\"images/pic.png\" media-type=\"image/png\"/>");
        StringBuilder spine = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            // container.xml names the package path, so a parser must follow it rather than assume
            // a fixed location.
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:"
                    + "opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"" + opf
                    + "\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // Chapter i is written as c<i>.xhtml inside the package folder, listed in the manifest
            // with id c<i> and added to the spine in the same order, so reading order follows the
            // bodies.
            for (int i = 0; i < bodies.length; i++) {
                manifest.append("<item id=\"c").append(i).append("\" href=\"c").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"c").append(i).append("\"/>");
                put(zip, folder + "c" + i + ".xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
                        + "<head><title>c" + i + "</title></head><body>" + bodies[i] + "</body></html>");
            }
            // The package file is written after the loop because the manifest and spine are only
            // complete once every chapter has been added.
            put(zip, opf, "<?xml version=\"1.0\" encoding=\"utf-8\"?><package version=\"2.0\" xmlns=\"http://www.idpf.org/2007/opf\" "
                    + "unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Book</dc:title>"
                    + "<dc:language>en</dc:language><dc:identifier id=\"id\">book</dc:identifier></metadata><manifest>" + manifest
                    + "</manifest><spine>" + spine + "</spine></package>");
            // The image is an 8 by 8 PNG at images/pic.png beside the chapters, matching the
            // manifest href relative to the package folder.
            zip.putNextEntry(new ZipEntry(folder + "images/pic.png"));
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", zip);
        }
        return file;
    }

    /**
     * putNextEntry closes any entry still open, so callers can write entries one after another
     * without closing them.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void epubParserOpensThePackageTheContainerNamesAndReadsWrappedParagraphsOnce() throws Exception {
        // The package sits under OPS rather than the root, and both paragraphs are wrapped in a
        // div. Each must come out once, in order, on a single page.
        Path epub = writeBook(dir.resolve("package.epub"), "OPS/package.opf",
                "<div><p>Wrapped paragraph one.</p><p>Wrapped paragraph two.</p></div>");
        IntermediateDocument doc = new EpubParser().parse(epub.toString());
        assertThat(doc.getPages()).singleElement().satisfies(p -> assertThat(p.getTextBlocks())
                .extracting(TextBlock::getText).containsExactly("Wrapped paragraph one.", "Wrapped paragraph two."));
    }

    @Test
    void mobiParserReadsALongKindleBookWithWrappedParagraphsAndImagesInAFolder() throws Exception {
        StringBuilder sections = new StringBuilder();
        // 800 short chapters, each a heading and a paragraph, make the book long.
        for (int i = 1; i <= 800; i++) sections.append("<h2>Chapter ").append(i).append("</h2><p>Section text.</p>");
        // The first body wraps paragraphs in a div and puts the image inside a paragraph with a
        // folder-relative src.
        Path epub = writeBook(dir.resolve("kindle.epub"), "OEBPS/content.opf", "<div><p>Wrapped paragraph one.</p>"
                + "<p>Wrapped paragraph two.</p></div><p><img src=\"images/pic.png\" alt=\"pic\"/></p>", sections.toString());
        Path azw3 = dir.resolve("kindle.azw3");
        // This needs Calibre's ebook-convert on the path; its output is discarded and the exit
        // code must be zero.
        assertThat(new ProcessBuilder("ebook-convert", epub.toString(), azw3.toString()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()).isZero();

        // Calibre logs a line per section while unpacking: more than a pipe holds
        IntermediateDocument doc = new MobiParser().parse(azw3.toString());
        // Of all text blocks, those mentioning "Wrapped" must be exactly the two paragraphs, so
        // wrapper divs must not produce duplicate blocks.
        assertThat(doc.getPages()).flatExtracting(PageContent::getTextBlocks).extracting(TextBlock::getText)
                .filteredOn(text -> text.contains("Wrapped")).containsExactly("Wrapped paragraph one.", "Wrapped paragraph two.");
        // At least one image must be placed on a page, and every placed image's id must be a key
        // in the document's image map.
        assertThat(doc.getPages()).flatExtracting(PageContent::getImages).isNotEmpty()
                .allSatisfy(image -> assertThat(doc.getImages()).containsKey(image.getImageId()));
    }
}
