/*
 * Drives the book-library HTTP endpoints through the inherited mvc client, with real files written
 * under WORK_DIR. Each test adds books, acts on them through the API and then checks both the JSON
 * responses and, for renames, the files on disk. The file, addBook, read and jsonPost helpers wrap
 * file creation, JSON bodies and status checks so the tests stay short. The statistics test
 * compares values before and after its own changes rather than totals, so books stored by other
 * tests do not disturb the counts.
 */
package com.norronex.converter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

/** Jobs 15-23: the book library and batch rename. */
class LibraryApiTest extends ApiTestBase {

    /**
     * Serializes request bodies and parses response bodies for the helpers and the statistics
     * test.
     */
    @Autowired
    private ObjectMapper json;

    /**
     * A TestRestTemplate returns a ResponseEntity on error statuses instead of throwing, so the
     * missing-file case can inspect the status as a value.
     */
    @Autowired
    private TestRestTemplate http;

    /**
     * createDirectories does not fail when the folder already exists, and writeString overwrites,
     * so repeated calls give the same bytes: "content of " plus the name, e.g. 21 bytes for
     * stat1.qfmt.
     */
    private Path file(String name) throws Exception {
        Path dir = Files.createDirectories(WORK_DIR.resolve("library-api"));
        return Files.writeString(dir.resolve(name), "content of " + name);
    }

    /**
     * Posts only the file path, requires 200, and reads the generated id from the returned book
     * JSON.
     */
    private long addBook(Path path) throws Exception {
        String body = mvc.perform(post("/api/library/books").contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(Map.of("filePath", path.toString()))))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return json.readTree(body).get("id").asLong();
    }

    /**
     * Parses into an untyped Map, so JSON numbers arrive as Integer or Long depending on size;
     * callers cast accordingly.
     */
    private Map<String, Object> read(MockHttpServletRequestBuilder request) throws Exception {
        return json.readValue(mvc.perform(request).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(), Map.class);
    }

    private MockHttpServletRequestBuilder jsonPost(String url, Object body) throws Exception {
        return post(url).contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body));
    }

    @Test
    void addBookStoresItOnceAndRefusesAMissingFile() throws Exception {
        // The checks below show the title is the file name without its extension and a new book
        // starts unread at progress 0.
        Path path = file("Add Me.txt");
        long id = addBook(path);
        mvc.perform(get("/api/library/books/" + id))
                .andExpect(jsonPath("$.title").value("Add Me"))
                .andExpect(jsonPath("$.format").value("txt"))
                .andExpect(jsonPath("$.fileSize").value(Files.size(path)))
                .andExpect(jsonPath("$.readingStatus").value("unread"))
                .andExpect(jsonPath("$.readingProgress").value(0));
        // Adding the same path again returns the existing id rather than a second book.
        assertThat(addBook(path)).isEqualTo(id);

        // The path is never created, so the add must be refused with a non-2xx status.
        var missing = http.postForEntity("/api/library/books",
                Map.of("filePath", WORK_DIR.resolve("nope.txt").toString()), String.class);
        assertThat(missing.getStatusCode().is2xxSuccessful()).isFalse();
    }

    @Test
    void listGetUpdateAndDelete() throws Exception {
        long id = addBook(file("crud.epub"));
        // The JsonPath filter picks this book out of a list that may hold books from other tests.
        mvc.perform(get("/api/library/books"))
                .andExpect(jsonPath("$[?(@.id == " + id + ")].fileName").value("crud.epub"));
        mvc.perform(get("/api/library/books/99999999")).andExpect(status().isNotFound());

        // Only the fields sent are changed; the rest of the stored book stays.
        mvc.perform(put("/api/library/books/" + id).contentType(MediaType.APPLICATION_JSON)
                .content("{\"title\":\"Renamed\",\"author\":\"Some One\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.title").value("Renamed"))
                .andExpect(jsonPath("$.author").value("Some One"))
                .andExpect(jsonPath("$.fileName").value("crud.epub"));
        // An empty update body to an unknown id still yields 404, not 200.
        mvc.perform(put("/api/library/books/99999999").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isNotFound());

        mvc.perform(delete("/api/library/books/" + id)).andExpect(status().isOk());
        // After the delete, the same id must report 404.
        mvc.perform(get("/api/library/books/" + id)).andExpect(status().isNotFound());
    }

    @Test
    void searchCombinesKeywordFormatStatusAndCategory() throws Exception {
        // Book a matches the keyword through its file-derived title, while b matches only through
        // an upper-case author set next. The mixed-case query therefore shows the search ignores
        // case across both fields.
        long a = addBook(file("Qzsearch Alpha.txt"));
        long b = addBook(file("other.epub"));
        mvc.perform(put("/api/library/books/" + b).contentType(MediaType.APPLICATION_JSON)
                .content("{\"author\":\"QZSEARCH Writer\"}")).andExpect(status().isOk());
        // Progress 20 moves b to reading, which the status filter below relies on.
        mvc.perform(put("/api/library/books/" + b + "/progress?progress=20")).andExpect(status().isOk());
        // Only a gets category 4242, set through the batch endpoint.
        mvc.perform(jsonPost("/api/library/books/batch-update",
                Map.of("bookIds", List.of(a), "updates", Map.of("categoryId", 4242)))).andExpect(status().isOk());

        String url = "/api/library/books/search?keyword=qzSEARCH";
        // Ids are cast to int because JsonPath returns small numbers as Integer;
        // containsInAnyOrder is used because the result order is not fixed.
        mvc.perform(get(url)).andExpect(jsonPath("$[*].id").value(containsInAnyOrder((int) a, (int) b)));
        // EPUB in upper case still matches the stored lower-case format.
        mvc.perform(get(url + "&format=EPUB")).andExpect(jsonPath("$[*].id").value(contains((int) b)));
        mvc.perform(get(url + "&status=reading")).andExpect(jsonPath("$[*].id").value(contains((int) b)));
        mvc.perform(get(url + "&categoryId=4242")).andExpect(jsonPath("$[*].id").value(contains((int) a)));
        // Filters are combined with AND: a has the category but is txt, and b is epub without it,
        // so nothing matches.
        mvc.perform(get(url + "&categoryId=4242&format=epub")).andExpect(jsonPath("$.length()").value(0));
    }

    @Test
    void progressAndStatusDriveTheReadingStatus() throws Exception {
        long id = addBook(file("progress.txt"));
        String book = "/api/library/books/" + id;
        // Progress 40 switches an unread book to reading and stamps lastReadAt.
        mvc.perform(put(book + "/progress?progress=40")).andExpect(status().isOk());
        mvc.perform(get(book)).andExpect(jsonPath("$.readingStatus").value("reading"))
                .andExpect(jsonPath("$.readingProgress").value(40))
                .andExpect(jsonPath("$.lastReadAt").isNotEmpty());
        mvc.perform(put(book + "/progress?progress=100")).andExpect(status().isOk());
        mvc.perform(get(book)).andExpect(jsonPath("$.readingStatus").value("finished"));
        // Setting progress back to 0 keeps finished; only the status endpoint below can reset it.
        mvc.perform(put(book + "/progress?progress=0")).andExpect(status().isOk());
        mvc.perform(get(book)).andExpect(jsonPath("$.readingStatus").value("finished"))
                .andExpect(jsonPath("$.readingProgress").value(0));
        mvc.perform(put(book + "/status?status=unread")).andExpect(status().isOk());
        mvc.perform(get(book)).andExpect(jsonPath("$.readingStatus").value("unread"));
    }

    @Test
    void statisticsCountBooksFormatsAndStatuses() throws Exception {
        // Snapshots taken first so the assertions measure only this test's two books.
        Map<String, Object> before = read(get("/api/library/statistics"));
        Map<String, Object> statsBefore = read(get("/api/library/reading-stats"));
        // The qfmt extension is used nowhere else in this class, so the distribution count for it
        // is exactly these two files.
        Path one = file("stat1.qfmt");
        Path two = file("stat2.qfmt");
        addBook(one);
        long reading = addBook(two);
        mvc.perform(put("/api/library/books/" + reading + "/status?status=reading")).andExpect(status().isOk());

        Map<String, Object> after = read(get("/api/library/statistics"));
        Map<String, Object> stats = read(get("/api/library/reading-stats"));
        assertThat((Integer) after.get("totalBooks") - (Integer) before.get("totalBooks")).isEqualTo(2);
        // Compared through Number because totalSize may be serialized as Integer or Long.
        assertThat(((Number) after.get("totalSize")).longValue() - ((Number) before.get("totalSize")).longValue())
                .isEqualTo(Files.size(one) + Files.size(two));
        // The statistics response embeds the same map the reading-stats endpoint returns.
        assertThat(after.get("readingStats")).isEqualTo(stats);
        // getOrDefault covers a status with no books, which may be absent from the map.
        assertThat(stats.get("unread")).isEqualTo((Integer) statsBefore.getOrDefault("unread", 0) + 1);
        assertThat(stats.get("reading")).isEqualTo((Integer) statsBefore.getOrDefault("reading", 0) + 1);
        mvc.perform(get("/api/library/format-distribution"))
                .andExpect(jsonPath("$[?(@.format == 'qfmt')].count").value(2));
    }

    @Test
    void batchUpdateAndBatchDelete() throws Exception {
        long a = addBook(file("batch1.txt"));
        long b = addBook(file("batch2.txt"));
        // The same three fields are applied to every listed id.
        mvc.perform(jsonPost("/api/library/books/batch-update", Map.of("bookIds", List.of(a, b),
                "updates", Map.of("categoryId", 7, "readingStatus", "finished", "readingProgress", 50))))
                .andExpect(status().isOk());
        for (long id : List.of(a, b)) {
            mvc.perform(get("/api/library/books/" + id)).andExpect(jsonPath("$.categoryId").value(7))
                    .andExpect(jsonPath("$.readingStatus").value("finished"))
                    .andExpect(jsonPath("$.readingProgress").value(50));
        }
        // Batch delete takes a bare JSON array of ids, unlike batch update's object body.
        mvc.perform(jsonPost("/api/library/books/batch-delete", List.of(a, b))).andExpect(status().isOk());
        mvc.perform(get("/api/library/books/" + a)).andExpect(status().isNotFound());
        mvc.perform(get("/api/library/books/" + b)).andExpect(status().isNotFound());
    }

    @Test
    void batchRenamePreviewsThenRenamesFilesOnDisk() throws Exception {
        Path f1 = file("r1.txt");
        Path f2 = file("r2.txt");
        long a = addBook(f1);
        long b = addBook(f2);
        // The slash in the title shows that characters unusable in a file name become an
        // underscore.
        mvc.perform(put("/api/library/books/" + a).contentType(MediaType.APPLICATION_JSON)
                .content("{\"title\":\"A/B\",\"author\":\"Ann\"}")).andExpect(status().isOk());
        // {seq:3} is the 1-based position in bookIds padded to three digits, and the original
        // extension is appended.
        String rule = "{author} - {title} {seq:3}";

        // With preview true nothing is renamed; b has no author yet, so the fixed placeholder
        // appears, and its title r2 comes from the file name.
        mvc.perform(jsonPost("/api/library/batch-rename", Map.of("bookIds", List.of(a, b), "rule", rule, "preview", true)))
                .andExpect(jsonPath("$.preview[0].newName").value("Ann - A_B 001.txt"))
                .andExpect(jsonPath("$.preview[1].newName").value("未知作者 - r2 002.txt"));
        // When the rule already ends in .txt, the extension is not added a second time, giving
        // A_B.txt.
        mvc.perform(get("/api/library/rename-preview").param("bookIds", a + "," + b).param("rule", "{title}.txt"))
                .andExpect(jsonPath("$[0].newName").value("A_B.txt"));
        // Neither preview touched the file.
        assertThat(f1).exists();

        // Gives b an author so the real rename uses Bob instead of the placeholder.
        mvc.perform(put("/api/library/books/" + b).contentType(MediaType.APPLICATION_JSON)
                .content("{\"author\":\"Bob\"}")).andExpect(status().isOk());
        mvc.perform(jsonPost("/api/library/batch-rename", Map.of("bookIds", List.of(a, b), "rule", rule)))
                .andExpect(jsonPath("$.results[0].success").value(true))
                .andExpect(jsonPath("$.results[1].success").value(true));
        // The new name stays in the same folder and the file keeps its content, so it is moved,
        // not recreated.
        Path renamed = f1.resolveSibling("Ann - A_B 001.txt");
        assertThat(f1).doesNotExist();
        assertThat(renamed).hasContent("content of r1.txt");
        assertThat(f2).doesNotExist();
        assertThat(f2.resolveSibling("Bob - r2 002.txt")).exists();
        // The stored record follows the move, so later renames start from the new path.
        mvc.perform(get("/api/library/books/" + a))
                .andExpect(jsonPath("$.fileName").value("Ann - A_B 001.txt"))
                .andExpect(jsonPath("$.filePath").value(renamed.toString()));
    }

    @Test
    void batchRenameRefusesLeavingTheFolderAndIncompleteRequests() throws Exception {
        Path f = file("stay.txt");
        long id = addBook(f);
        // A rule climbing out of the folder fails for that item in the results rather than failing
        // the whole request.
        mvc.perform(jsonPost("/api/library/batch-rename", Map.of("bookIds", List.of(id), "rule", "../escaped")))
                .andExpect(jsonPath("$.results[0].success").value(false));
        assertThat(f).exists();
        // This resolves to WORK_DIR/escaped.txt, where the escaping name would have landed.
        assertThat(f.getParent().resolveSibling("escaped.txt")).doesNotExist();

        // An empty id list and a missing rule are both rejected with 400 before any file is
        // touched.
        mvc.perform(jsonPost("/api/library/batch-rename", Map.of("bookIds", List.of(), "rule", "{title}")))
                .andExpect(status().isBadRequest());
        mvc.perform(jsonPost("/api/library/batch-rename", Map.of("bookIds", List.of(id))))
                .andExpect(status().isBadRequest());
    }

    @Test
    void batchRenameKeepsAnExistingFileAndTakesAZeroWidthSequence() throws Exception {
        Path f1 = file("same-title-1.txt");
        Path f2 = file("same-title-2.txt");
        long a = addBook(f1);
        long b = addBook(f2);
        for (long id : List.of(a, b)) {
            mvc.perform(put("/api/library/books/" + id).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"title\":\"Same Title\"}")).andExpect(status().isOk());
        }
        // Both books map to Same Title.txt; a takes it, and b fails because the target exists,
        // leaving its file unchanged.
        mvc.perform(jsonPost("/api/library/batch-rename", Map.of("bookIds", List.of(a, b), "rule", "{title}")))
                .andExpect(jsonPath("$.results[0].success").value(true))
                .andExpect(jsonPath("$.results[1].success").value(false));
        assertThat(f1.resolveSibling("Same Title.txt")).hasContent("content of same-title-1.txt");
        assertThat(f2).hasContent("content of same-title-2.txt");

        // Width 0 means no padding, so positions give 1 and 2; a's file is now Same Title.txt,
        // because the record followed the first rename.
        mvc.perform(jsonPost("/api/library/batch-rename", Map.of("bookIds", List.of(a, b), "rule", "{title} {seq:0}")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.results[0].newName").value("Same Title 1.txt"))
                .andExpect(jsonPath("$.results[1].newName").value("Same Title 2.txt"));
        assertThat(f1.resolveSibling("Same Title 1.txt")).hasContent("content of same-title-1.txt");
        assertThat(f2.resolveSibling("Same Title 2.txt")).hasContent("content of same-title-2.txt");
    }
}
