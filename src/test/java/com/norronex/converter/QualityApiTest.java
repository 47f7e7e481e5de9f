/*
 * Checks the quality inspection endpoints against files written on the fly: a one-page PDF with a
 * real text layer, a text file named .pdf, and minimal EPUB archives whose extra entries switch
 * DRM and embedded-font detection on or off. inspect builds the full inspection request and
 * asserts exact scores, while check calls one single-check endpoint and compares one top-level
 * field. All files share one directory and are rewritten by each test that needs them.
 */
package com.norronex.converter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

/** Jobs 33-34: quality inspection. */
class QualityApiTest extends ApiTestBase {

    @Autowired
    private ObjectMapper json;

    /**
     * One shared directory; each helper overwrites its file by name, so repeated calls give the
     * same content.
     */
    private static Path dir() throws Exception {
        return Files.createDirectories(WORK_DIR.resolve("quality-api"));
    }

    /**
     * Helvetica text placed 72 points from the left and 700 up gives the page a real text layer,
     * so it is reported as not scanned and scores 100 for image quality.
     */
    private static Path goodPdf() throws Exception {
        Path path = dir().resolve("good.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                cs.newLineAtOffset(72, 700);
                cs.showText("A page with real text.");
                cs.endText();
            }
            doc.save(path.toFile());
        }
        return path;
    }

    private static Path brokenPdf() throws Exception {
        // 40 copies of a 25-character phrase: 1000 bytes of plain text with a .pdf extension,
        // which integrity checks fail.
        return Files.writeString(dir().resolve("broken.pdf"), "this is not a pdf at all ".repeat(40));
    }

    /** An EPUB whose archive holds the given extra entries. */
    private static Path epub(String name, String... extraEntries) throws Exception {
        Path path = dir().resolve(name);
        try (OutputStream out = Files.newOutputStream(path); ZipOutputStream zip = new ZipOutputStream(out)) {
            // Every EPUB gets the same three base entries, each holding one byte "x"; their
            // content is not parsed far enough to fail the integrity check.
            for (String entry : new String[] {"mimetype", "META-INF/container.xml", "OEBPS/content.opf"}) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write("x".getBytes(StandardCharsets.UTF_8));
            }
            for (String entry : extraEntries) {
                zip.putNextEntry(new ZipEntry(entry));
                // Only the entry name of an extra entry matters to the checks, so one byte of
                // content is enough.
                zip.write(1);
            }
        }
        return path;
    }

    /**
     * Both fields are needed: a body without them is refused with 400.
     */
    private MockHttpServletRequestBuilder inspect(Path path, String target) throws Exception {
        return post("/api/quality/inspect").contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(Map.of("filePath", path.toString(), "targetFormat", target)));
    }

    @Test
    void inspectScoresAGoodPdfAboveABrokenOne() throws Exception {
        // The good PDF scores 100 for integrity and 90 for compatibility with EPUB, 96 overall,
        // with no error item but at least one medium risk.
        mvc.perform(inspect(goodPdf(), "epub")).andExpect(status().isOk())
                .andExpect(jsonPath("$.overallScore").value(96))
                .andExpect(jsonPath("$.scores.integrity").value(100))
                .andExpect(jsonPath("$.scores.compatibility").value(90))
                .andExpect(jsonPath("$.items[*].status").value(not(hasItem("error"))))
                .andExpect(jsonPath("$.risks[*].level").value(hasItem("medium")));

        // Integrity drops to 50 and overall to 80, and the item in the integrity category is
        // marked error.
        mvc.perform(inspect(brokenPdf(), "epub"))
                .andExpect(jsonPath("$.scores.integrity").value(50))
                .andExpect(jsonPath("$.overallScore").value(80))
                .andExpect(jsonPath("$.items[?(@.category == '完整性')].status").value(hasItem("error")));
    }

    @Test
    void inspectHandlesMissingFilesUnsupportedTargetsAndBadRequests() throws Exception {
        // A missing file is not an HTTP error: it scores 0 with a summary text saying so.
        mvc.perform(inspect(dir().resolve("absent.pdf"), "epub"))
                .andExpect(jsonPath("$.overallScore").value(0))
                .andExpect(jsonPath("$.summary").value("文件不存在"));
        // An unsupported target format scores compatibility 0 and pulls the overall score down to
        // 66.
        mvc.perform(inspect(epub("book.epub"), "xyz"))
                .andExpect(jsonPath("$.scores.compatibility").value(0))
                .andExpect(jsonPath("$.overallScore").value(66))
                .andExpect(jsonPath("$.items[?(@.category == '兼容性')].status").value(hasItem("error")));
        mvc.perform(post("/api/quality/inspect").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void singleChecks() throws Exception {
        String good = goodPdf().toString();
        String broken = brokenPdf().toString();
        // An encryption.xml entry under META-INF marks the EPUB as DRM-protected.
        String drmEpub = epub("drm.epub", "META-INF/encryption.xml").toString();
        // A .ttf entry under fonts counts as an embedded font.
        String fontEpub = epub("fonts.epub", "OEBPS/fonts/body.ttf").toString();

        check("check-integrity", good, "integrity", true);
        check("check-integrity", broken, "integrity", false);
        check("check-integrity", fontEpub, "integrity", true);
        check("check-scanned", good, "isScanned", false);
        check("check-drm", drmEpub, "hasDrm", true);
        check("check-drm", fontEpub, "hasDrm", false);
        check("check-fonts", fontEpub, "hasEmbeddedFonts", true);
        check("check-fonts", drmEpub, "hasEmbeddedFonts", false);
        check("image-quality", good, "quality", 100);
        // An EPUB scores 80 for image quality, while the text PDF scores 100.
        check("image-quality", fontEpub, "quality", 80);
    }

    /**
     * expected is compared with the JSON value, so booleans and numbers keep their types.
     */
    private void check(String endpoint, String path, String key, Object expected) throws Exception {
        mvc.perform(get("/api/quality/" + endpoint).param("filePath", path))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$." + key).value(expected));
    }
}
