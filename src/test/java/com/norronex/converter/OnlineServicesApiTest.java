/*
 * Runs the library's online-lookup and AI endpoints against a Python HTTP server started as a
 * child process in startStub, on a free local port that the dynamic properties point every
 * external service URL at. The static call helper sends a request through MockMvc and returns the
 * parsed JSON, and addBook and cover build on it. Covers downloaded during the tests are gathered
 * in COVERS and deleted when the server is stopped. The nested WithoutKeys class drops this
 * configuration and checks the same AI endpoints with no keys set.
 */
package com.norronex.converter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.NestedTestConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Jobs 24-26 (online book sources) and 35-36 (AI) against the local stand-in in stubs/.
 */
class OnlineServicesApiTest extends ApiTestBase {

    /**
     * Shared by the static call helper so it can work for the nested class's MockMvc as well as
     * this one's.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Cover files whose existence a test asserted; stopStub deletes them after all tests have run.
     */
    private static final List<Path> COVERS = new ArrayList<>();
    /**
     * Chosen in startStub before any property below is resolved; base() reads it on every call.
     */
    private static int port;
    private static Process stub;

    /**
     * The suppliers are read when the application context is built, which here follows startStub,
     * so base() already sees the chosen port. Giving this class its own property set also gives it
     * a context separate from the one WithoutKeys uses.
     */
    @DynamicPropertySource
    static void onlineServices(DynamicPropertyRegistry registry) {
        registry.add("metadata.openlibrary-api", () -> base() + "/openlibrary/api");
        registry.add("metadata.openlibrary-covers", () -> base() + "/covers/b/id/");
        registry.add("metadata.googlebooks-api", () -> base() + "/googlebooks/books/v1/volumes");
        registry.add("metadata.douban-api", () -> base() + "/douban/v2/book");
        registry.add("metadata.douban-search-api", () -> base() + "/douban/v2/book/search");
        registry.add("ai.siliconflow.api-base", () -> base() + "/siliconflow");
        registry.add("ai.deepseek.api-base", () -> base() + "/deepseek");
        // Any non-blank key makes the status endpoint report both providers as configured, which
        // the chat tests assert.
        registry.add("ai.siliconflow.api-key", () -> "test-key");
        registry.add("ai.deepseek.api-key", () -> "test-key");
    }

    static String base() {
        return "http://127.0.0.1:" + port;
    }

    @BeforeAll
    static void startStub() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the Python
        // server can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Output is discarded so the child process can never block on a full pipe buffer.
        stub = new ProcessBuilder("python3", "stubs/online_sources.py", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Readiness polling gives the server 20 seconds to start answering before the first test
        // runs.
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(base() + "/x/volumes?q=river").openConnection();
                if (c.getResponseCode() == 200) return;
            } catch (Exception notYet) {
                // A connection error is retried every 100 ms; it is rethrown only if the process
                // has exited or the deadline has passed, so a crashed server fails fast.
                if (!stub.isAlive() || System.currentTimeMillis() > deadline) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopStub() throws Exception {
        // destroy then waitFor so the port is released before the JVM moves on; cover files are
        // removed after that.
        stub.destroy();
        stub.waitFor();
        for (Path p : COVERS) Files.deleteIfExists(p);
    }

    // ---- helpers ----

    static JsonNode call(MockMvc mvc, MockHttpServletRequestBuilder req, Object body, ResultMatcher expect)
            throws Exception {
        // With no body the request carries no content type, as the GET endpoints expect.
        if (body != null) req.contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body));
        String text = mvc.perform(req).andExpect(expect).andReturn().getResponse().getContentAsString();
        // An empty response body gives null instead of a parse error, so callers must not
        // dereference the result of such calls.
        return text.isEmpty() ? null : JSON.readTree(text);
    }

    /**
     * The common case: this class's own MockMvc with the response required to be 200.
     */
    JsonNode call(MockHttpServletRequestBuilder req, Object body) throws Exception {
        return call(mvc, req, body, status().isOk());
    }

    /** Adds a book by file path (its title becomes the file name without extension). */
    long addBook(String fileName) throws Exception {
        // A fresh random directory per book lets two tests add the same file name without
        // clashing.
        Path dir = Files.createDirectories(WORK_DIR.resolve("online-" + UUID.randomUUID()));
        Path file = Files.writeString(dir.resolve(fileName), "Chapter 1\n\nSome text.\n");
        return call(post("/api/library/books"), Map.of("filePath", file.toString())).get("id").asLong();
    }

    /**
     * Records the path for cleanup before asserting on it, so even a failed check does not leave
     * the file behind.
     */
    static Path cover(JsonNode path) throws Exception {
        Path p = Path.of(path.asText());
        COVERS.add(p);
        assertThat(p).exists();
        byte[] bytes = Files.readAllBytes(p);
        // A JPEG file starts with the bytes 0xFF 0xD8; masking with 0xFF turns the signed Java
        // byte into 0 to 255 so the comparison works.
        assertThat(bytes[0] & 0xFF).isEqualTo(0xFF);
        assertThat(bytes[1] & 0xFF).isEqualTo(0xD8);
        return p;
    }

    /**
     * Uses path rather than get, so an element missing the field adds an empty string instead of
     * throwing.
     */
    static List<String> texts(JsonNode array, String field) {
        List<String> out = new ArrayList<>();
        array.forEach(n -> out.add(n.path(field).asText()));
        return out;
    }

    // ---- job 24: search online sources ----

    @Test
    void searchExternalReturnsCatalogueRecordsFromEverySource() throws Exception {
        // A limit of 1 returns one hit per source, so exactly three hits come back in the fixed
        // order asserted below.
        JsonNode hits = call(get("/api/library/books/search/external")
                .param("keyword", "river").param("limit", "1"), null);

        assertThat(texts(hits, "source")).containsExactly("douban", "openlibrary", "googlebooks");
        assertThat(texts(hits, "title")).containsOnly("The River Atlas");
        assertThat(texts(hits, "author")).containsOnly("Mara Lindqvist");
        assertThat(texts(hits, "isbn")).containsOnly("9781900001014");
        // Element 1 is the openlibrary hit, whose cover URL is built from the covers base
        // configured above plus an id and a size suffix.
        assertThat(hits.get(1).get("coverUrl").asText()).isEqualTo(base() + "/covers/b/id/900101-L.jpg");
    }

    @Test
    void searchExternalHonoursSourceAndLimitAndIgnoresUnknownSource() throws Exception {
        // The source name is matched regardless of case here, unlike the chat provider name, where
        // a capitalised name gives 400.
        JsonNode google = call(get("/api/library/books/search/external")
                .param("keyword", "river").param("source", "GoogleBooks"), null);
        assertThat(texts(google, "source")).containsOnly("googlebooks");
        assertThat(texts(google, "title")).containsExactly("The River Atlas", "The River and the Mill");
        assertThat(google.get(1).get("publisher").asText()).isEqualTo("Harbor Lane Press");

        JsonNode byAuthor = call(get("/api/library/books/search/external")
                .param("keyword", "Okafor").param("source", "douban"), null);
        assertThat(texts(byAuthor, "title")).containsExactly("Practical Stream Processing");
        assertThat(byAuthor.get(0).get("author").asText()).isEqualTo("Devon Okafor, Lena Brandt");

        // An unknown source gives an empty JSON array, not an error.
        assertThat(call(get("/api/library/books/search/external")
                .param("keyword", "river").param("source", "amazon"), null)).isEmpty();
    }

    // ---- job 25: add from an online record ----

    @Test
    void addExternalStoresRecordWithDownloadedCover() throws Exception {
        JsonNode record = call(get("/api/library/books/search/external")
                .param("keyword", "lighthouses").param("source", "googlebooks"), null).get(0);
        // 123 zero bytes: the book takes its size from the file and its format from the .epub
        // extension, not from the content.
        Path file = Files.write(WORK_DIR.resolve("lighthouses-" + UUID.randomUUID() + ".epub"), new byte[123]);

        JsonNode book = call(post("/api/library/books/add-external"),
                Map.of("bookData", record, "filePath", file.toString())).get("book");

        assertThat(book.get("title").asText()).isEqualTo("A Short History of Lighthouses");
        assertThat(book.get("author").asText()).isEqualTo("Ines Carvalho");
        assertThat(book.get("isbn").asText()).isEqualTo("9781900003032");
        assertThat(book.get("format").asText()).isEqualTo("epub");
        assertThat(book.get("fileSize").asLong()).isEqualTo(123);
        cover(book.get("coverPath"));

        JsonNode all = call(get("/api/library/books"), null);
        assertThat(texts(all, "filePath")).contains(file.toString());
    }

    @Test
    void addExternalWithoutFileOrReachableCoverStillStoresBook() throws Exception {
        // No file path and a cover id the server does not serve: the book is still stored, named
        // after its title.
        JsonNode book = call(post("/api/library/books/add-external"), Map.of("bookData", Map.of(
                "title", "Gardens of the Cold Coast", "coverUrl", base() + "/covers/b/id/1-L.jpg"))).get("book");

        assertThat(book.get("fileName").asText()).isEqualTo("Gardens of the Cold Coast");
        assertThat(book.get("format").asText()).isEqualTo("unknown");
        // A failed cover download leaves coverPath null instead of failing the request.
        assertThat(book.get("coverPath").isNull()).isTrue();
        assertThat(call(get("/api/library/books/" + book.get("id").asLong()), null)
                .get("title").asText()).isEqualTo("Gardens of the Cold Coast");
    }

    // ---- job 26: enhance metadata ----

    @Test
    void enhanceFillsEmptyFieldsByTitleWhenBookHasNoIsbn() throws Exception {
        // The title comes from the file name, so the title search finds this record; author starts
        // out null.
        long id = addBook("The River Atlas.txt");
        assertThat(call(get("/api/library/books/" + id), null).get("author").isNull()).isTrue();

        // An empty body uses the default sources and fields; openlibrary is the one that answers.
        JsonNode enhanced = call(post("/api/library/books/" + id + "/enhance"), Map.of());

        assertThat(enhanced.get("source").asText()).isEqualTo("openlibrary");
        JsonNode book = call(get("/api/library/books/" + id), null);
        assertThat(book.get("author").asText()).isEqualTo("Mara Lindqvist");
        // The cover path the enhance response reports is the same one saved on the book.
        assertThat(cover(book.get("coverPath"))).isEqualTo(Path.of(enhanced.get("cover").asText()));
    }

    @Test
    void enhanceLooksUpIsbnFirstAndStopsAtFirstSourceWithData() throws Exception {
        long id = addBook("stream-notes.txt");
        // With an ISBN set, the lookup goes by ISBN rather than by title.
        call(put("/api/library/books/" + id), Map.of("isbn", "9781900002028"));

        // The unknown source name is skipped, googlebooks answers, and openlibrary is then not
        // consulted.
        JsonNode enhanced = call(post("/api/library/books/" + id + "/enhance"),
                Map.of("sources", List.of("unknown", "googlebooks", "openlibrary"),
                        "fields", List.of("title", "author", "publisher", "summary", "cover")));

        assertThat(enhanced.get("source").asText()).isEqualTo("googlebooks");
        JsonNode book = call(get("/api/library/books/" + id), null);
        assertThat(book.get("title").asText()).isEqualTo("Practical Stream Processing");
        assertThat(book.get("author").asText()).isEqualTo("Devon Okafor, Lena Brandt");
        assertThat(book.get("publisher").asText()).isEqualTo("Northwind Technical");
        // The requested summary field is stored in the book's description.
        assertThat(book.get("description").asText()).startsWith("Designing, testing");
        cover(book.get("coverPath"));

        long unknown = addBook("no-such-title.txt");
        // No source knows this title: the response is an empty JSON node and the book keeps its
        // file-name title.
        assertThat(call(post("/api/library/books/" + unknown + "/enhance"),
                Map.of("sources", List.of("douban", "openlibrary", "googlebooks")))).isEmpty();
        assertThat(call(get("/api/library/books/" + unknown), null).get("title").asText())
                .isEqualTo("no-such-title");
    }

    // ---- job 35: chat through a provider ----

    @Test
    void chatRelaysProviderAnswerAndStatusReportsKeys() throws Exception {
        // The server answers with model, word count, character count and words reversed: "alpha
        // beta gamma" is 3 words and 5+1+4+1+5 = 16 characters.
        JsonNode answer = call(post("/api/ai-proxy/chat"), Map.of("provider", "siliconflow", "model", "m-1",
                "messages", List.of(Map.of("role", "user", "content", "alpha beta gamma"))));
        assertThat(answer.at("/choices/0/message/content").asText())
                .isEqualTo("[stub m-1] 3 words, 16 chars; reversed: gamma beta alpha");

        JsonNode status = call(get("/api/ai-proxy/status"), null);
        assertThat(status.get("siliconflow_configured").asBoolean()).isTrue();
        assertThat(status.get("deepseek_configured").asBoolean()).isTrue();
    }

    @Test
    void chatChoosesProviderDefaultsAndRefusesBadRequests() throws Exception {
        List<Map<String, String>> msgs = List.of(Map.of("role", "user", "content", "hello"));
        // An empty model string falls back to the provider's default model, deepseek-chat.
        assertThat(call(post("/api/ai-proxy/chat"), Map.of("provider", "deepseek", "model", "", "messages", msgs))
                .at("/choices/0/message/content").asText()).startsWith("[stub deepseek-chat]");
        // With no provider given, siliconflow is used with its default model.
        assertThat(call(post("/api/ai-proxy/chat"), Map.of("messages", msgs))
                .at("/model").asText()).isEqualTo("Qwen/Qwen2.5-7B-Instruct");

        // Provider names are case-sensitive: "DeepSeek" is refused with 400, as is an empty
        // message list.
        call(mvc, post("/api/ai-proxy/chat"), Map.of("provider", "DeepSeek", "messages", msgs),
                status().isBadRequest());
        call(mvc, post("/api/ai-proxy/chat"), Map.of("provider", "deepseek", "messages", List.of()),
                status().isBadRequest());
    }

    // ---- job 36: AI tasks ----

    @Test
    void aiTasksAreRecordedAsCompletedAndListed() throws Exception {
        String taskId = "conv-" + UUID.randomUUID();
        // Each endpoint reports success in the body's code field while HTTP stays 200.
        for (String path : List.of("ocr-correct", "optimize-layout", "translate", "summary", "generate-toc")) {
            assertThat(call(post("/api/ai/" + path), Map.of("taskId", taskId, "targetLanguage", "en"))
                    .get("code").asInt()).isEqualTo(200);
        }

        JsonNode tasks = call(get("/api/ai/tasks/" + taskId), null).get("data");
        // Hyphens in the endpoint path become underscores in the stored feature type.
        assertThat(texts(tasks, "featureType")).containsExactlyInAnyOrder(
                "ocr_correct", "optimize_layout", "translate", "summary", "generate_toc");
        assertThat(texts(tasks, "status")).containsOnly("completed");
        tasks.forEach(t -> assertThat(t.get("completedAt").isNull()).isFalse());
        // The stored input holds the request, so it contains the task id.
        tasks.forEach(t -> assertThat(t.get("inputData").asText()).contains(taskId));
    }

    @Test
    void aiTaskThatFailsIsRecordedAsFailed() throws Exception {
        String taskId = "conv-" + UUID.randomUUID();
        // A HashMap is needed because Map.of rejects null values, and the null options value is
        // what makes the task fail.
        Map<String, Object> body = new java.util.HashMap<>(Map.of("taskId", taskId));
        body.put("options", null);

        // The failure comes back as code 500 in the body; the HTTP status stays 200, as call
        // requires.
        assertThat(call(post("/api/ai/generate-toc"), body).get("code").asInt()).isEqualTo(500);

        JsonNode task = call(get("/api/ai/tasks/" + taskId), null).get("data").get(0);
        assertThat(task.get("status").asText()).isEqualTo("failed");
        assertThat(task.get("errorMessage").asText()).isNotBlank();
    }

    /** The plain shared context: no AI keys configured. */
    @Nested
    @NestedTestConfiguration(NestedTestConfiguration.EnclosingConfiguration.OVERRIDE)
    class WithoutKeys extends ApiTestBase {

        /**
         * Every call passes this class's own mvc explicitly, so requests reach the context without
         * keys rather than the enclosing one.
         */
        @Test
        void aiCallsAreRefused() throws Exception {
            List<Map<String, String>> msgs = List.of(Map.of("role", "user", "content", "hello"));
            // A missing key gives 401 with error type configuration_error.
            JsonNode refused = call(mvc, post("/api/ai-proxy/chat"), Map.of("provider", "deepseek", "messages", msgs),
                    status().isUnauthorized());
            assertThat(refused.at("/error/type").asText()).isEqualTo("configuration_error");
            JsonNode status = call(mvc, get("/api/ai-proxy/status"), null, status().isOk());
            assertThat(status.get("siliconflow_configured").asBoolean()).isFalse();

            String taskId = "conv-" + UUID.randomUUID();
            // The task endpoints do not map a missing key to a response: the IllegalStateException
            // escapes through MockMvc wrapped in another exception, and no task record is left.
            assertThatThrownBy(() -> mvc.perform(post("/api/ai/summary").contentType(MediaType.APPLICATION_JSON)
                    .content(JSON.writeValueAsString(Map.of("taskId", taskId)))))
                    .hasRootCauseInstanceOf(IllegalStateException.class);
            assertThat(call(mvc, get("/api/ai/tasks/" + taskId), null, status().isOk()).get("data")).isEmpty();
        }
    }

    @Test
    void enhanceWritesOnlyTheRequestedFields() throws Exception {
        // Same ISBN and source as above, but only author is requested, so everything else keeps
        // its prior value.
        long id = addBook("selected-fields.txt");
        call(put("/api/library/books/" + id), Map.of("isbn", "9781900002028"));

        call(post("/api/library/books/" + id + "/enhance"), Map.of("sources", List.of("googlebooks"), "fields", List.of("author")));

        JsonNode book = call(get("/api/library/books/" + id), null);
        assertThat(book.get("author").asText()).isEqualTo("Devon Okafor, Lena Brandt");
        // The title stays the file name without extension even though the source has a different
        // title.
        assertThat(book.get("title").asText()).isEqualTo("selected-fields");
        assertThat(book.get("publisher").isNull()).isTrue();
        assertThat(book.get("coverPath").isNull()).isTrue();
    }

    @Test
    void chatToTheSecondProviderWithoutAModelUsesItsOwnDefault() throws Exception {
        // With no model key at all, deepseek gets its own default, not siliconflow's.
        JsonNode answer = call(post("/api/ai-proxy/chat"), Map.of("provider", "deepseek",
                "messages", List.of(Map.of("role", "user", "content", "hello"))));
        assertThat(answer.get("model").asText()).isEqualTo("deepseek-chat");
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void aiTaskFailureIsLogged(CapturedOutput output) throws Exception {
        // The same null options failure as in aiTaskThatFailsIsRecordedAsFailed; standard output
        // is captured to check the log line.
        Map<String, Object> body = new java.util.HashMap<>(Map.of("taskId", "conv-" + UUID.randomUUID()));
        body.put("options", null);
        assertThat(call(post("/api/ai/generate-toc"), body).get("code").asInt()).isEqualTo(500);
        // The log line names the feature type in its stored underscore form and the exception
        // class.
        assertThat(output.getOut()).contains("AI task generate_toc failed", "NullPointerException");
    }
}
