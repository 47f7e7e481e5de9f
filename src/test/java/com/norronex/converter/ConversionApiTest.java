/*
 * Exercises the conversion feature end to end. Most tests send requests through MockMvc and then
 * poll a task's status until it ends. Others call the services, pipelines, orchestrator, and the
 * PDF and Word processors directly, and one uses the real port for STOMP. Input files are written
 * on the spot under WORK_DIR and results go to OUT. Every test shares one database, so counts are
 * compared with a value taken first and task lists are checked only by relative order. The helpers
 * at the end build EPUBs, upload parts and unstarted task rows, parse JSON replies and wait for
 * tasks to end.
 */
package com.norronex.converter;

import static com.norronex.converter.entity.table.FileStorageTableDef.FILE_STORAGE;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mybatisflex.core.query.QueryWrapper;
import com.norronex.converter.core.ConversionOrchestrator;
import com.norronex.converter.core.ConversionOrchestrator.ConversionRequest;
import com.norronex.converter.core.ConversionOrchestrator.ConversionResult;
import com.norronex.converter.entity.ConversionTask;
import com.norronex.converter.entity.FileStorage;
import com.norronex.converter.mapper.FileStorageMapper;
import com.norronex.converter.pipelines.EbookConversionPipeline;
import com.norronex.converter.pipelines.EbookConversionPipeline.PipelineRequest;
import com.norronex.converter.pipelines.EbookConversionPipeline.PipelineResult;
import com.norronex.converter.pipelines.WordConversionPipeline;
import com.norronex.converter.service.ConversionService;
import com.norronex.converter.service.FileService;
import com.norronex.converter.service.TaskService;
import com.norronex.converter.util.PdfProcessor;
import com.norronex.converter.util.PdfProcessor.AtomicElement;
import com.norronex.converter.util.WordProcessor;

/** Jobs 1-14: conversion tasks under /api/convert, on files made here, with Calibre and the Java pipelines. */
public class ConversionApiTest extends ApiTestBase {

    private static final String API = "/api/convert";
    /**
     * Every run writes here. Submissions name it as outputDir, and it counts as an allowed output
     * place, while a folder under the user's home does not.
     */
    private static final Path OUT = WORK_DIR.resolve("out");

    @LocalServerPort
    int port;
    @Autowired
    TaskService taskService;
    @Autowired
    ConversionService conversionService;
    @Autowired
    FileService fileService;
    @Autowired
    FileStorageMapper fileStorageMapper;
    @Autowired
    EbookConversionPipeline ebookPipeline;
    @Autowired
    ConversionOrchestrator orchestrator;
    @Autowired
    PdfProcessor pdfProcessor;
    @Autowired
    WordProcessor wordProcessor;
    @Autowired
    WordConversionPipeline wordPipeline;

    /**
     * Writes the request bodies and reads every JSON reply.
     */
    private final ObjectMapper json = new ObjectMapper();

    @Test
    void uploadStoresFilesPerUserAndRefusesUnsupportedExtensions() throws Exception {
        // The file is stored at uploads/<userId>/<original name>, and the reply carries its id and
        // path.
        JsonNode one = call(multipart(API + "/upload").file(file("file", "upload-one.txt", "Hello upload")).param("userId", "u1"));
        assertThat(one.get("success").asBoolean()).isTrue();
        Path stored = Path.of(one.at("/file/path").asText());
        assertThat(stored.toAbsolutePath().normalize()).isEqualTo(WORK_DIR.resolve("uploads/u1/upload-one.txt"));
        assertThat(stored).hasContent("Hello upload");
        // The id in the reply is the value of the file_hash column, so that column is used to find
        // the row.
        FileStorage row = fileStorageMapper.selectOneByQuery(
                QueryWrapper.create().where(FILE_STORAGE.FILE_HASH.eq(one.at("/file/id").asText())));
        assertThat(row.getLocalPath()).isEqualTo(stored.toString());
        // 12 is the byte length of "Hello upload".
        assertThat(row.getSize()).isEqualTo(12L);

        // A refused extension still answers HTTP 200, since call demands it. The reply has success
        // false and a message naming the extension, and no file is written to disk.
        JsonNode refused = call(multipart(API + "/upload").file(file("file", "tool.exe", "MZ")).param("userId", "u1"));
        assertThat(refused.get("success").asBoolean()).isFalse();
        assertThat(refused.get("message").asText()).contains("exe");
        assertThat(WORK_DIR.resolve("uploads/u1/tool.exe")).doesNotExist();

        // The batch endpoint reads its parts under the name "files", not "file".
        JsonNode batch = call(multipart(API + "/upload/batch")
                .file(file("files", "batch-a.txt", "A")).file(file("files", "batch-b.txt", "B")).param("userId", "u2"));
        assertThat(batch.get("files")).hasSize(2);
        assertThat(WORK_DIR.resolve("uploads/u2/batch-a.txt")).hasContent("A");
        assertThat(WORK_DIR.resolve("uploads/u2/batch-b.txt")).hasContent("B");
    }

    @Test
    void uploadedTxtConvertsToEpubThroughCalibre() throws Exception {
        JsonNode up = call(multipart(API + "/upload")
                .file(file("file", "novel.txt", "Chapter One\n\nIt was a bright cold day in April.\n")).param("userId", "u3"));
        // The upload's fileId identifies the input instead of a path. With no mode given, the run
        // goes through Calibre, as the opf check below shows.
        JsonNode sent = postJson(API, Map.of("fileId", up.at("/file/id").asText(), "fileName", "novel.txt",
                "outputDir", OUT.toString(), "options", Map.of("targetFormat", "epub")));
        assertThat(sent.get("success").asBoolean()).as(sent.toString()).isTrue();

        JsonNode task = awaitEnd(sent.at("/task/id").asText());
        assertThat(task.get("status").asText()).as(task.toString()).isEqualTo("COMPLETED");
        Path epub = Path.of(task.get("savePath").asText());
        // The result name is the input's base name with the target extension, placed in outputDir.
        assertThat(epub).isEqualTo(OUT.resolve("novel.epub"));
        try (ZipFile zip = new ZipFile(epub.toFile())) {
            // An EPUB must hold exactly the text application/epub+zip in its mimetype entry.
            assertThat(new String(zip.getInputStream(zip.getEntry("mimetype")).readAllBytes())).isEqualTo("application/epub+zip");
            StringBuilder html = new StringBuilder(), opf = new StringBuilder();
            for (ZipEntry e : Collections.list(zip.entries())) {
                // Each entry's text goes to opf or html according to its name; any other entry is
                // appended to a throwaway builder and dropped.
                String text = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                (e.getName().endsWith(".opf") ? opf : e.getName().endsWith("html") ? html : new StringBuilder()).append(text);
            }
            assertThat(html).contains("bright cold day in April");
            assertThat(opf).contains("calibre"); // written by ebook-convert
        }
    }

    @Test
    void submitWithoutUsablePathMakesNoTaskAndEmptyInputFails() throws Exception {
        // Counted first because tasks from other tests sit in the same database.
        long before = taskService.count();
        // Neither a missing path nor an unknown fileId may create a task; both come back with
        // success false and a message.
        JsonNode noPath = postJson(API, Map.of("fileName", "x.txt", "options", Map.of("targetFormat", "epub")));
        JsonNode unknownId = postJson(API, Map.of("fileId", "no-such-file", "options", Map.of("targetFormat", "epub")));
        for (JsonNode r : List.of(noPath, unknownId)) {
            assertThat(r.get("success").asBoolean()).isFalse();
            assertThat(r.get("message").asText()).isNotBlank();
        }
        assertThat(taskService.count()).isEqualTo(before);

        // An empty file passes submission, so a task is made, but the run itself fails and records
        // a reason.
        Path empty = Files.writeString(uploaded("empty.txt"), "");
        JsonNode sent = postJson(API, Map.of("filePath", empty.toString(), "outputDir", OUT.toString(),
                "options", Map.of("targetFormat", "epub")));
        JsonNode task = awaitEnd(sent.at("/task/id").asText());
        assertThat(task.get("status").asText()).isEqualTo("FAILED");
        assertThat(task.get("failReason").asText()).isNotBlank();
    }

    @Test
    void batchRunsGoodEntriesAndReportsBadOnes() throws Exception {
        Path good = Files.writeString(uploaded("batch-good.txt"), "Batch body text.\n");
        // Entry 0 is valid, entry 1 names a file that does not exist, and entry 2 names an unknown
        // file id.
        JsonNode r = postJson(API + "/batch", Map.of("outputDir", OUT.toString(), "options", Map.of("targetFormat", "epub"),
                "files", List.of(Map.of("path", good.toString(), "name", "batch-good.txt"),
                        Map.of("path", WORK_DIR.resolve("missing.txt").toString()), Map.of("id", "no-such-file"))));
        assertThat(r.get("success").asBoolean()).isTrue();
        assertThat(r.get("tasks")).hasSize(1);
        // Bad entries do not stop the batch. Only entry 0 becomes a task, and errors lists the
        // others by their zero-based index.
        assertThat(r.get("errors").findValuesAsText("index")).containsExactly("1", "2");
        JsonNode task = awaitEnd(r.at("/tasks/0/id").asText());
        assertThat(task.get("status").asText()).as(task.toString()).isEqualTo("COMPLETED");
        assertThat(Path.of(task.get("savePath").asText())).isEqualTo(OUT.resolve("batch-good.epub")).isNotEmptyFile();
    }

    @Test
    void expertModeRendersEpubToPdfThroughJavaPipeline() throws Exception {
        Path epub = writeEpub(uploaded("expert.epub"), "Expert pipeline chapter.", "Second chapter text.");
        // mode expert selects the Java pipeline. Both chapters must appear in the extracted text,
        // so nothing after the first chapter is lost.
        JsonNode sent = postJson(API, Map.of("filePath", epub.toString(), "outputDir", OUT.toString(),
                "options", Map.of("targetFormat", "pdf", "mode", "expert")));
        JsonNode task = awaitEnd(sent.at("/task/id").asText());
        assertThat(task.get("status").asText()).as(task.toString()).isEqualTo("COMPLETED");
        try (PDDocument pdf = Loader.loadPDF(Path.of(task.get("savePath").asText()).toFile())) {
            // made by the Java PdfRenderer, not by the Calibre fallback
            assertThat(pdf.getDocumentInformation().getProducer()).isEqualTo("Ebook Converter - PDF Renderer");
            assertThat(new PDFTextStripper().getText(pdf)).contains("Expert pipeline chapter.", "Second chapter text.");
        }
    }

    @Test
    void ebookPipelineFallsBackToCalibreWhenThePdfFontLacksTheGlyphs() throws Exception {
        // The chapter text is written as Unicode escapes in characters the PDF font has no glyphs
        // for, so the pipeline's own renderer cannot draw it.
        Path epub = writeEpub(WORK_DIR.resolve("cjk.epub"), "\u4e2d\u6587\u7ae0\u8282\u5185\u5bb9");
        Path pdf = OUT.resolve("cjk-fallback.pdf");
        // The pipeline is called directly. Success, together with a producer containing calibre,
        // shows that it handed the job on instead of failing.
        PipelineResult result = ebookPipeline.convert(
                PipelineRequest.builder().inputPath(epub.toString()).targetFormat("pdf").outputPath(pdf.toString()).build());
        assertThat(result.isSuccess()).as(result.getErrorMessage()).isTrue();
        try (PDDocument document = Loader.loadPDF(pdf.toFile())) {
            assertThat(document.getDocumentInformation().getProducer()).containsIgnoringCase("calibre");
        }
    }

    @Test
    void statusPauseAndResume() throws Exception {
        ConversionTask t = newTask("PENDING", Files.writeString(WORK_DIR.resolve("resume.txt"), "Paused, then resumed.\n"));
        // Creating a PENDING row does not start it. The status reply has status and progress at
        // the top level, with the task nested under task.
        JsonNode s = call(get(API + "/status/" + t.getId()));
        assertThat(s.get("status").asText()).isEqualTo("PENDING");
        assertThat(s.get("progress").asInt()).isZero();
        assertThat(s.at("/task/fileName").asText()).isEqualTo("resume.txt");

        // Pause and resume are GET requests. Resume starts the run, which must reach COMPLETED at
        // 100 percent.
        call(get(API + "/pause/" + t.getId()));
        assertThat(taskService.getById(t.getId()).getStatus()).isEqualTo("PAUSED");
        call(get(API + "/resume/" + t.getId()));
        JsonNode done = awaitEnd(t.getId());
        assertThat(done.get("status").asText()).as(done.toString()).isEqualTo("COMPLETED");
        assertThat(done.get("progress").asInt()).isEqualTo(100);
    }

    @Test
    void cancelledTaskIsNotRecovered() throws Exception {
        ConversionTask t = newTask("PENDING", Files.writeString(WORK_DIR.resolve("cancel.txt"), "Cancelled before it ran.\n"));
        // After cancel, recoverTasks must skip the row. awaitEnd cannot be used because CANCELLED
        // is not an end state for it, so the one-second sleep gives a wrongly restarted run time
        // to change the status before it is read.
        call(get(API + "/cancel/" + t.getId()));
        conversionService.recoverTasks();
        Thread.sleep(1000);
        ConversionTask task = taskService.getById(t.getId());
        assertThat(task.getStatus()).as(task.toString()).isEqualTo("CANCELLED");
        assertThat(task.getFailReason()).isEqualTo("User cancelled");
    }

    @Test
    void deleteClearCompletedAndClearAll() throws Exception {
        // not-run.txt is never written; these rows are only deleted, never run.
        Path in = WORK_DIR.resolve("not-run.txt");
        ConversionTask done = newTask("COMPLETED", in), failed = newTask("FAILED", in), gone = newTask("FAILED", in);

        // Deleting one task answers with code 200 in the body and removes its row.
        assertThat(call(delete(API + "/" + gone.getId())).get("code").asInt()).isEqualTo(200);
        assertThat(taskService.getById(gone.getId())).isNull();

        // clear/completed removes only COMPLETED rows, so the FAILED one stays.
        call(delete(API + "/clear/completed"));
        assertThat(taskService.getById(done.getId())).isNull();
        assertThat(taskService.getById(failed.getId())).isNotNull();

        // clear removes every task in the shared database, including those left by other tests.
        call(delete(API + "/clear"));
        assertThat(call(get(API + "/list")).get("tasks")).isEmpty();
    }

    @Test
    void listShowsTasksNewestFirst() throws Exception {
        Path in = WORK_DIR.resolve("not-run.txt");
        ConversionTask older = newTask("FAILED", in), newer = newTask("FAILED", in);
        // The older task's createTime is moved back five minutes, so the order does not depend on
        // two rows created in the same instant.
        older.setCreateTime(LocalDateTime.now().minusMinutes(5));
        taskService.updateById(older);
        // Both /list and the bare /api/convert must list newest first. Only the relative order is
        // checked, because other tasks may be present.
        for (String url : List.of(API + "/list", API)) {
            List<String> ids = call(get(url)).get("tasks").findValuesAsText("id");
            assertThat(ids).contains(older.getId(), newer.getId());
            assertThat(ids.indexOf(newer.getId())).isLessThan(ids.indexOf(older.getId()));
        }
    }

    @Test
    void downloadReturnsTheResultBytes() throws Exception {
        byte[] bytes = "converted result bytes".getBytes(StandardCharsets.UTF_8);
        Path result = Files.write(WORK_DIR.resolve("dl-result.epub"), bytes);
        // The download needs only a COMPLETED row whose savePath is the result file; no conversion
        // runs.
        ConversionTask t = newTask("COMPLETED", result);
        byte[] body = mvc.perform(get(API + "/download/" + t.getId())).andExpect(status().isOk())
                .andExpect(header().string(HttpHeaders.CONTENT_DISPOSITION, containsString("dl-result.epub")))
                .andReturn().getResponse().getContentAsByteArray();
        assertThat(body).isEqualTo(bytes);
        // Called through mvc directly, because call would demand status 200.
        mvc.perform(get(API + "/download/no-such-task")).andExpect(status().isNotFound());
    }

    @Test
    @SuppressWarnings("unchecked")
    void statusAndProgressArePushedOverStomp() throws Exception {
        // This FAILED row never runs, so the only messages on its topics are the ones this test
        // triggers.
        ConversionTask t = newTask("FAILED", WORK_DIR.resolve("not-run.txt"));
        // STOMP needs a real server, hence the random port instead of MockMvc. The Jackson
        // converter turns each payload into the type given to subscribe.
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        client.setMessageConverter(new MappingJackson2MessageConverter());
        StompSession session = client.connectAsync("ws://localhost:" + port + "/ws", new StompSessionHandlerAdapter() { })
                .get(10, TimeUnit.SECONDS);
        try {
            // Status messages are read as a Map and progress messages as an Integer.
            BlockingQueue<Object> statuses = subscribe(session, "/topic/status/" + t.getId(), Map.class);
            BlockingQueue<Object> progress = subscribe(session, "/topic/progress/" + t.getId(), Integer.class);
            Object status = null, percent = null;
            // repeat until the subscriptions are in place on the server
            for (int i = 0; i < 50 && (status == null || percent == null); i++) {
                // Subscriptions reach the broker asynchronously, so each update is sent again on
                // every pass until its message arrives. With 50 passes of two 200 ms polls, the
                // loop gives up after about 20 seconds.
                if (status == null) taskService.updateStatus(t.getId(), "PAUSED", null);
                if (percent == null) taskService.updateProgress(t.getId(), 42);
                status = status != null ? status : statuses.poll(200, TimeUnit.MILLISECONDS);
                percent = percent != null ? percent : progress.poll(200, TimeUnit.MILLISECONDS);
            }
            // The status message carries the task id and the new status.
            assertThat((Map<String, Object>) status).containsEntry("taskId", t.getId()).containsEntry("status", "PAUSED");
            assertThat(percent).isEqualTo(42);
        } finally {
            // Runs even when an assertion fails, so the session and client threads do not outlive
            // the test.
            session.disconnect();
            client.stop();
        }
    }

    @Test
    void recoverTasksRunsPendingTasks() throws Exception {
        // recoverTasks starts rows left PENDING. newTask set outputDir to OUT and the target to
        // epub, so the result is OUT/recover.epub.
        ConversionTask t = newTask("PENDING", Files.writeString(WORK_DIR.resolve("recover.txt"), "Left pending at a restart.\n"));
        conversionService.recoverTasks();
        JsonNode done = awaitEnd(t.getId());
        assertThat(done.get("status").asText()).as(done.toString()).isEqualTo("COMPLETED");
        assertThat(Path.of(done.get("savePath").asText())).isEqualTo(OUT.resolve("recover.epub")).isNotEmptyFile();
    }

    @Test
    void cleanTempFilesRemovesUploadsOlderThanSevenDays() throws Exception {
        Path dir = Files.createDirectories(WORK_DIR.resolve("uploads/cleanup"));
        Path old = Files.writeString(dir.resolve("old.txt"), "old"), fresh = Files.writeString(dir.resolve("fresh.txt"), "fresh");
        // Eight days back is past the seven-day limit. setLastModified returns false when the file
        // system refuses the change, which would leave nothing to test, hence the check.
        assertThat(old.toFile().setLastModified(System.currentTimeMillis() - Duration.ofDays(8).toMillis())).isTrue();
        fileService.cleanTempFiles();
        assertThat(old).doesNotExist();
        assertThat(fresh).exists();
    }

    @Test
    void pipelinesWithoutOutputPathKeepASourceOfTheTargetFormat() throws Exception {
        Path epub = writeEpub(WORK_DIR.resolve("same.epub"), "Same format chapter.");
        byte[] epubBytes = Files.readAllBytes(epub);
        // There is no outputPath and the target equals the source format, so the pipeline must
        // choose another path for the result.
        PipelineResult result = ebookPipeline.convert(PipelineRequest.builder().inputPath(epub.toString()).targetFormat("epub").build());
        assertThat(result.isSuccess()).as(result.getErrorMessage()).isTrue();
        assertThat(Path.of(result.getOutputPath())).isNotEqualTo(epub).isNotEmptyFile();
        // The source bytes must be unchanged, which shows the result was not written over the
        // input.
        assertThat(epub).hasBinaryContent(epubBytes);

        Path docx = WORK_DIR.resolve("same.docx");
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(docx)) {
            doc.createParagraph().createRun().setText("Same format paragraph.");
            doc.write(out);
        }
        byte[] docxBytes = Files.readAllBytes(docx);
        // The Word pipeline has its own request and result types and must keep the same rule.
        WordConversionPipeline.PipelineResult word = wordPipeline.convert(
                WordConversionPipeline.PipelineRequest.builder().inputPath(docx.toString()).targetFormat("docx").build());
        assertThat(word.isSuccess()).as(word.getErrorMessage()).isTrue();
        assertThat(Path.of(word.getOutputPath())).isNotEqualTo(docx).isNotEmptyFile();
        assertThat(docx).hasBinaryContent(docxBytes);
    }

    @Test
    void ebookPipelineReportsFidelityBelowTheThreshold() throws Exception {
        Path epub = writeEpub(WORK_DIR.resolve("fidelity.epub"), "Fidelity chapter.", "Another chapter.");
        // A threshold of 0.99 does not fail the run. It must succeed, report a lower score and add
        // the below-threshold warning.
        PipelineResult result = ebookPipeline.convert(PipelineRequest.builder().inputPath(epub.toString())
                .targetFormat("pdf").outputPath(OUT.resolve("fidelity.pdf").toString()).minFidelityThreshold(0.99).build());
        assertThat(result.isSuccess()).as(result.getErrorMessage()).isTrue();
        assertThat(result.getValidationReport().getOverallScore()).isLessThan(0.99);
        assertThat(result.getWarnings()).anyMatch(w -> w.contains("低于阈值"));
    }

    @Test
    void ebookPipelineFailsABookItCannotRead() throws Exception {
        // Text bytes under an .epub name cannot be opened as an archive, so the run must fail and
        // leave no output file.
        Path damaged = Files.writeString(WORK_DIR.resolve("pipeline-damaged.epub"), "These bytes are not a zip archive.");
        PipelineResult result = ebookPipeline.convert(PipelineRequest.builder().inputPath(damaged.toString())
                .targetFormat("docx").outputPath(OUT.resolve("pipeline-damaged.docx").toString()).build());
        assertThat(result.isSuccess()).isFalse();
        assertThat(OUT.resolve("pipeline-damaged.docx")).doesNotExist();
    }

    // ---- helpers ----

    /** A path in the upload folder, the only place a task's input may be submitted from. */
    private static Path uploaded(String name) throws Exception {
        // Creates the upload folder if needed and returns a path inside it; the file itself is not
        // created here.
        return Files.createDirectories(WORK_DIR.resolve("uploads")).resolve(name);
    }

    /** A minimal EPUB 2 in the usual layout: mimetype, container.xml, OEBPS/content.opf, one XHTML file per chapter. */
    public static Path writeEpub(Path file, String... chapters) throws Exception {
        StringBuilder manifest = new StringBuilder(), spine = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            // In an EPUB, mimetype comes first and uncompressed. A STORED entry needs its size and
            // CRC set before putNextEntry, or ZipOutputStream throws.
            byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry m = new ZipEntry("mimetype");
            m.setMethod(ZipEntry.STORED);
            m.setSize(mime.length);
            CRC32 crc = new CRC32();
            crc.update(mime);
            m.setCrc(crc.getValue());
            zip.putNextEntry(m);
            zip.write(mime);
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
                    + "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // Chapter i becomes OEBPS/ch{i+1}.xhtml, with a manifest item and a spine itemref, so
            // reading order follows argument order. Chapter text is inserted without escaping, so
            // it must not contain < or &.
            for (int i = 0; i < chapters.length; i++) {
                String name = "ch" + (i + 1);
                manifest.append("<item id=\"").append(name).append("\" href=\"").append(name)
                        .append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"").append(name).append("\"/>");
                put(zip, "OEBPS/" + name + ".xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html "
                        + "xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + name + "</title></head><body><h1>Chapter "
                        + (i + 1) + "</h1><p>" + chapters[i] + "</p></body></html>");
            }
            // content.opf is written last because the manifest and spine are complete only after
            // the loop.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?><package version=\"2.0\" "
                    + "xmlns=\"http://www.idpf.org/2007/opf\" unique-identifier=\"id\"><metadata "
                    + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Test Book</dc:title><dc:language>en</dc:language>"
                    + "<dc:identifier id=\"id\">test-book</dc:identifier></metadata><manifest>" + manifest
                    + "</manifest><spine>" + spine + "</spine></package>");
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        // The previous entry need not be closed here: putNextEntry closes it, and closing the
        // stream finishes the last one.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static MockMultipartFile file(String part, String name, String text) {
        // part is the form field name that the endpoint reads.
        return new MockMultipartFile(part, name, "application/octet-stream", text.getBytes(StandardCharsets.UTF_8));
    }

    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        // Every reply must be HTTP 200, so failures are read from the JSON body, such as success
        // false or a code other than 200.
        return json.readTree(mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    private JsonNode postJson(String url, Object body) throws Exception {
        return call(post(url).contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body)));
    }

    /** Polls GET /status/{id} until COMPLETED or FAILED (at most 2 minutes); returns the task. */
    private JsonNode awaitEnd(String id) throws Exception {
        long deadline = System.currentTimeMillis() + 120_000;
        JsonNode task = call(get(API + "/status/" + id)).get("task");
        // CANCELLED and PAUSED are not end states here, so waiting on such a task takes the full
        // two minutes. After the deadline the last task seen is returned, and the caller's status
        // check then fails with that task printed.
        while (!Set.of("COMPLETED", "FAILED").contains(task.get("status").asText()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(300);
            task = call(get(API + "/status/" + id)).get("task");
        }
        return task;
    }

    /** A task row for an input file, saved but not started. */
    private ConversionTask newTask(String status, Path input) {
        String name = input.getFileName().toString();
        ConversionTask t = new ConversionTask();
        // A random UUID id keeps rows from different tests from colliding.
        t.setId(UUID.randomUUID().toString());
        t.setUserId("default_user");
        t.setFileName(name);
        // The source format is the text after the last dot. A name with no dot gives the whole
        // name, since lastIndexOf returns -1.
        t.setSourceFormat(name.substring(name.lastIndexOf('.') + 1));
        t.setTargetFormat("epub");
        t.setStatus(status);
        t.setProgress(0);
        t.setFileSize(0L);
        // savePath holds the input until a run replaces it with the result, as the recovery test
        // shows. For a COMPLETED row it is simply the file to download.
        t.setSavePath(input.toString());
        t.setOutputDir(OUT.toString());
        t.setOptions("{}");
        t.setCreateTime(LocalDateTime.now());
        t.setUpdateTime(LocalDateTime.now());
        // createTask only saves the row; nothing starts it.
        taskService.createTask(t);
        return t;
    }

    private static BlockingQueue<Object> subscribe(StompSession session, String topic, Type type) {
        // Frames arrive on the client's own thread, and the blocking queue hands them to the test
        // thread, which polls with a timeout.
        BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        session.subscribe(topic, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                // Tells the message converter which type to build from the frame body.
                return type;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                queue.add(payload);
            }
        });
        return queue;
    }

    @Test
    void submitKeepsInputAndOutputInAllowedFolders() throws Exception {
        long before = taskService.count();
        // A file under the user's home lies outside the allowed input folders, so both single and
        // batch submission must refuse it.
        Path outside = Files.writeString(Path.of(System.getProperty("user.home"), "in-" + UUID.randomUUID() + ".txt"), "Elsewhere.\n");
        JsonNode single = postJson(API, Map.of("filePath", outside.toString(), "outputDir", OUT.toString(),
                "options", Map.of("targetFormat", "epub")));
        JsonNode batch = postJson(API + "/batch", Map.of("outputDir", OUT.toString(), "options", Map.of("targetFormat", "epub"),
                "files", List.of(Map.of("path", outside.toString()))));
        // Deleted at once, since both refusals have already been received.
        Files.delete(outside);
        Path inside = Files.writeString(uploaded("inside.txt"), "Uploaded.\n");
        Path elsewhere = Path.of(System.getProperty("user.home"), "out-" + UUID.randomUUID());
        // An allowed input paired with an output folder under the home directory must also be
        // refused, and the folder must not be created.
        JsonNode badOut = postJson(API, Map.of("filePath", inside.toString(), "outputDir", elsewhere.toString(),
                "options", Map.of("targetFormat", "epub")));
        for (JsonNode r : List.of(single, batch, badOut)) {
            assertThat(r.get("success").asBoolean()).as(r.toString()).isFalse();
        }
        assertThat(elsewhere).doesNotExist();
        // No refusal may leave a task behind.
        assertThat(taskService.count()).isEqualTo(before);

        // a Markdown file in the temp folder, which the upload refuses, is submitted by its path
        Path notes = Files.writeString(WORK_DIR.resolve("notes.md"), "# Notes\n\nMarkdown paragraph from the temp folder.\n");
        // The temp folder itself counts as an allowed input place, unlike the home directory
        // above.
        JsonNode sent = postJson(API, Map.of("filePath", notes.toString(), "outputDir", OUT.toString(),
                "options", Map.of("targetFormat", "epub", "mode", "expert")));
        JsonNode task = awaitEnd(sent.at("/task/id").asText());
        assertThat(task.get("status").asText()).as(task.toString()).isEqualTo("COMPLETED");
        assertThat(Path.of(task.get("savePath").asText())).hasExtension("epub").exists();
    }

    @Test
    void expertModeWordToPdfClonesTheWordIntermediate() throws Exception {
        Path docx = uploaded("expert-word.docx");
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(docx)) {
            // Sets an explicit page size. OOXML measures it in twentieths of a point, so 12240 x
            // 15840 is 612 x 792 pt.
            CTPageSz size = doc.getDocument().getBody().addNewSectPr().addNewPgSz();
            size.setW(BigInteger.valueOf(12240));
            size.setH(BigInteger.valueOf(15840));
            doc.createParagraph().createRun().setText("Word paragraph for the expert path.");
            doc.write(out);
        }
        // Expert mode with a DOCX input and a pdf target; the paragraph text must survive into the
        // PDF.
        JsonNode sent = postJson(API, Map.of("filePath", docx.toString(), "outputDir", OUT.toString(),
                "options", Map.of("targetFormat", "pdf", "mode", "expert")));
        JsonNode task = awaitEnd(sent.at("/task/id").asText());
        assertThat(task.get("status").asText()).as(task.toString()).isEqualTo("COMPLETED");
        try (PDDocument pdf = Loader.loadPDF(Path.of(task.get("savePath").asText()).toFile())) {
            assertThat(new PDFTextStripper().getText(pdf)).contains("Word paragraph for the expert path.");
        }
    }

    @Test
    void packFilesFailsInsteadOfReturningAPartialZip() throws Exception {
        // Two inputs in different folders share the base name same.txt.
        Path a = Files.writeString(Files.createDirectories(WORK_DIR.resolve("uploads/pack-a")).resolve("same.txt"), "A");
        Path b = Files.writeString(Files.createDirectories(WORK_DIR.resolve("uploads/pack-b")).resolve("same.txt"), "B");
        // packFiles must throw rather than return an archive with one file missing, and it must
        // leave no zip in the upload folder.
        assertThatThrownBy(() -> fileService.packFiles(List.of(a.toString(), b.toString()), "same-names"))
                .isInstanceOf(UncheckedIOException.class);
        assertThat(WORK_DIR.resolve("uploads/same-names.zip")).doesNotExist();
    }

    @Test
    void orchestratorRunsKeepTheirOwnSettingsAndWarnings() throws Exception {
        Files.createDirectories(OUT);
        // 200 one-line chapters make a book the orchestrator rates medium, while the
        // single-chapter book is rated simple.
        String[] chapters = new String[200];
        Arrays.fill(chapters, "Long book page.");
        Path longBook = writeEpub(WORK_DIR.resolve("orch-long.epub"), chapters);
        Path shortBook = writeEpub(WORK_DIR.resolve("orch-short.epub"), "Short book page.");
        List<ConversionResult> shortRuns = new ArrayList<>();
        ConversionRequest longRequest = orchestrated(longBook, "orch-long.docx");
        // the short (simple) run happens while the long (medium) one renders
        longRequest.setProgressCallback(p -> {
            // At 60 percent of the long run, a whole second conversion runs on the same
            // orchestrator, inside the callback and therefore on the same thread. The assertions
            // then check that neither run took on the other's settings or warnings.
            if (p.getPercent() == 60) shortRuns.add(orchestrator.convert(orchestrated(shortBook, "orch-short.docx")));
        });
        ConversionResult longRun = orchestrator.convert(longRequest);
        assertThat(shortRuns).singleElement().satisfies(r -> assertThat(r.isSuccess()).isTrue());
        assertThat(longRun.isSuccess()).as(longRun.getErrorMessage()).isTrue();
        assertThat(longRun.getFidelityReport()).isNotNull();
        // The long run's own tier warning must name medium, not the short run's tier.
        assertThat(longRun.getWarnings()).contains("\u590d\u6742\u5ea6\u5206\u7ea7: medium");
    }

    @Test
    void orchestratorFailsInputItCannotReadAndNamesThePreCheckError() throws Exception {
        Files.createDirectories(OUT);
        Path damaged = Files.writeString(WORK_DIR.resolve("orch-damaged.epub"), "These bytes are not a zip archive.");
        // Bytes that are not a zip must fail, and no output file may be left.
        ConversionResult broken = orchestrator.convert(orchestrated(damaged, "orch-damaged.docx"));
        assertThat(broken.isSuccess()).isFalse();
        assertThat(OUT.resolve("orch-damaged.docx")).doesNotExist();
        // no Java parser for HTML: no empty book is reported as a success (the service goes on to Calibre)
        Path story = Files.writeString(WORK_DIR.resolve("orch-story.html"), "<html><body><p>Story text.</p></body></html>");
        assertThat(orchestrator.convert(orchestrated(story, "orch-story.epub")).isSuccess()).isFalse();

        // named .pdf, HTML inside: a format-mismatch warning comes before the html -> azw3 error
        Path page = Files.writeString(WORK_DIR.resolve("orch-page.pdf"), "<html><body><p>Page</p></body></html>");
        ConversionResult refused = orchestrator.convert(orchestrated(page, "orch-page.azw3"));
        assertThat(refused.isSuccess()).isFalse();
        assertThat(refused.getErrorMessage()).contains("html -> azw3");
    }

    private static ConversionRequest orchestrated(Path input, String outputName) {
        // The target format is taken from the output name's extension, and the file goes to OUT.
        String target = outputName.substring(outputName.lastIndexOf('.') + 1);
        return ConversionRequest.builder().inputPath(input.toString()).targetFormat(target)
                .outputPath(OUT.resolve(outputName).toString()).build();
    }

    @Test
    void pdfProcessorKeepsImagePositionAndSizeAndSpacesBetweenWords() throws Exception {
        Path pdf = WORK_DIR.resolve("picture.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(); // 612 x 792 pt
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                cs.newLineAtOffset(72, 700);
                cs.showText("Hello"); // words placed apart, with no space characters between them
                // newLineAtOffset is relative to the previous line start, so the three words begin
                // at x 72, 120 and 150 on baseline 700.
                cs.newLineAtOffset(48, 0);
                cs.showText("big");
                cs.newLineAtOffset(30, 0);
                cs.showText("world");
                cs.endText();
                // A 40 x 20 pixel image is drawn scaled to 200 x 100 pt. The extracted size must
                // be the drawn size, not the pixel size.
                cs.drawImage(LosslessFactory.createFromImage(doc, new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB)), 50, 300, 200, 100);
            }
            doc.save(pdf.toFile());
        }
        // drawn at x 50, bottom 300, 200 x 100 pt: the top edge is 792 - 300 - 100 = 392 pt from the page top
        AtomicElement image = pdfProcessor.extractAtomicMetadata(pdf.toString()).getElementTree().stream()
                .filter(e -> "image".equals(e.getType())).findFirst().orElseThrow();
        assertThat(List.of(image.getX(), image.getY(), image.getWidth(), image.getHeight())).containsExactly(50f, 392f, 200f, 100f);
        // The HTML conversion must write the same top-left position and size as absolutely placed
        // CSS.
        assertThat(Files.readString(Path.of(pdfProcessor.convertToHtml(pdf.toString()))))
                .contains("left:50.0pt; top:392.0pt; width:200.0pt; height:100.0pt;");

        Path docx = WORK_DIR.resolve("picture.docx");
        // The DOCX must keep the one image and join the three words into a single paragraph, with
        // one space between each pair.
        pdfProcessor.convertToDocxDirectly(pdf.toString(), docx.toString());
        try (XWPFDocument doc = new XWPFDocument(Files.newInputStream(docx))) {
            assertThat(doc.getAllPictures()).hasSize(1);
            assertThat(doc.getParagraphs()).extracting(XWPFParagraph::getText).contains("Hello big world");
        }
    }

    @Test
    void wordTextAfterTabsReachesHtmlAndFixedLayoutPdf() throws Exception {
        Path docx = uploaded("tabs.docx");
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(docx)) {
            XWPFRun run = doc.createParagraph().createRun();
            run.setText("Name:");
            // The tab sits between two text pieces in one run, and the same pattern is repeated
            // inside a table cell.
            run.addTab();
            run.setText("text after tab");
            XWPFRun cell = doc.createTable(1, 1).getRow(0).getCell(0).getParagraphs().get(0).createRun();
            cell.setText("Cell:");
            cell.addTab();
            cell.setText("cell after tab");
            CTPageSz size = doc.getDocument().getBody().addNewSectPr().addNewPgSz();
            size.setW(BigInteger.valueOf(12240));
            size.setH(BigInteger.valueOf(15840));
            doc.write(out);
        }
        JsonNode sent = postJson(API, Map.of("filePath", docx.toString(), "outputDir", OUT.toString(),
                "options", Map.of("targetFormat", "html")));
        JsonNode task = awaitEnd(sent.at("/task/id").asText());
        assertThat(task.get("status").asText()).as(task.toString()).isEqualTo("COMPLETED");
        assertThat(Files.readString(Path.of(task.get("savePath").asText()))).contains("text after tab");

        // WordProcessor makes the fixed-layout PDF directly. Its extracted text must show each tab
        // as one space, in the body and in the cell.
        try (PDDocument pdf = Loader.loadPDF(Path.of(wordProcessor.convertToFixedLayoutPdf(docx.toString())).toFile())) {
            assertThat(new PDFTextStripper().getText(pdf)).contains("Name: text after tab", "Cell: cell after tab");
        }
    }
}
