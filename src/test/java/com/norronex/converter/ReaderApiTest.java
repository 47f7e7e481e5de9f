/*
 * Exercises the reader endpoints on books added from files written under the test work directory:
 * raw and decoded text with charset detection, merged reading progress and the book status it
 * drives, bookmarks, annotations, daily records and the yearly heatmap, and conversion for
 * reading. Books are added through the library endpoint, whose response id the other calls use,
 * and jsonPost and postForId wrap the JSON requests. Tests that read back state depend on the
 * order of their own calls, since each save merges into what the previous one stored.
 */
package com.norronex.converter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

/** Jobs 27-32: the reader. */
class ReaderApiTest extends ApiTestBase {

    /**
     * Twenty copies of one sentence give text long enough to tell GBK bytes from UTF-8; every
     * character but the ASCII space is multi-byte in both encodings.
     */
    private static final String CHINESE = "第一章 春天来了。小明在院子里读书，阳光很好，风也很轻。".repeat(20);

    @Autowired
    private ObjectMapper json;

    /**
     * Files are written by name into one shared directory, so each test uses its own file name.
     */
    private Path file(String name, byte[] bytes) throws Exception {
        return Files.write(Files.createDirectories(WORK_DIR.resolve("reader-api")).resolve(name), bytes);
    }

    private long addBook(Path path) throws Exception {
        String body = mvc.perform(jsonPost("/api/library/books", Map.of("filePath", path.toString())))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return json.readTree(body).get("id").asLong();
    }

    private MockHttpServletRequestBuilder jsonPost(String url, Object body) throws Exception {
        return post(url).contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body));
    }

    private long postForId(String url, Object body) throws Exception {
        String response = mvc.perform(jsonPost(url, body)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        return json.readTree(response).get("id").asLong();
    }

    @Test
    void contentAndTextWithEncodingDetection() throws Exception {
        // The same text stored as GBK: content must return these bytes unchanged, while text must
        // decode them back to the original string.
        byte[] gbk = CHINESE.getBytes(Charset.forName("GBK"));
        long gbkBook = addBook(file("gbk.txt", gbk));
        long utf8Book = addBook(file("utf8.txt", CHINESE.getBytes(StandardCharsets.UTF_8)));

        mvc.perform(get("/api/reader/content/" + gbkBook)).andExpect(status().isOk())
                .andExpect(content().bytes(gbk));
        for (long id : new long[] {gbkBook, utf8Book}) {
            String text = mvc.perform(get("/api/reader/text/" + id)).andExpect(status().isOk())
                    .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
            assertThat(text).as("book %d", id).isEqualTo(CHINESE);
        }
        // An unknown book id gives 404 on both endpoints.
        mvc.perform(get("/api/reader/content/99999999")).andExpect(status().isNotFound());
        mvc.perform(get("/api/reader/text/99999999")).andExpect(status().isNotFound());
    }

    @Test
    void progressIsMergedAccumulatesDurationAndDrivesBookStatus() throws Exception {
        long id = addBook(file("progress.txt", "text".getBytes()));
        String book = "/api/library/books/" + id;
        // Before any save, the response carries no bookId.
        mvc.perform(get("/api/reader/progress/" + id)).andExpect(jsonPath("$.bookId").doesNotExist());

        // The first save sets the page, font size and duration; the user id defaults to "default".
        mvc.perform(jsonPost("/api/reader/progress", Map.of("bookId", id, "currentPage", 3, "totalPages", 10,
                "progressPercent", 30, "fontSize", 18, "durationMinutes", 5)))
                .andExpect(jsonPath("$.userId").value("default"))
                .andExpect(jsonPath("$.durationMinutes").value(5));
        // A progress of 30 marks the book as reading and copies the percentage onto the book.
        mvc.perform(get(book)).andExpect(jsonPath("$.readingStatus").value("reading"))
                .andExpect(jsonPath("$.readingProgress").value(30));

        // Only percent and duration are sent: the 7 minutes add to the stored 5, giving 12, and
        // the omitted fields keep their earlier values.
        mvc.perform(jsonPost("/api/reader/progress", Map.of("bookId", id, "progressPercent", 100, "durationMinutes", 7)))
                .andExpect(jsonPath("$.durationMinutes").value(12));
        mvc.perform(get("/api/reader/progress/" + id))
                .andExpect(jsonPath("$.progressPercent").value(100))
                .andExpect(jsonPath("$.currentPage").value(3))
                .andExpect(jsonPath("$.fontSize").value(18))
                .andExpect(jsonPath("$.durationMinutes").value(12));
        // Reaching 100 percent marks the book as finished.
        mvc.perform(get(book)).andExpect(jsonPath("$.readingStatus").value("finished"));

        // Saved again at once with no duration: the time since the last save (0 min) is added.
        mvc.perform(jsonPost("/api/reader/progress", Map.of("bookId", id, "progressPercent", 0)))
                .andExpect(jsonPath("$.durationMinutes").value(12));
        // Dropping back to 0 percent sets the book to unread again.
        mvc.perform(get(book)).andExpect(jsonPath("$.readingStatus").value("unread"));
    }

    @Test
    void bookmarksAddListDelete() throws Exception {
        long id = addBook(file("marks.txt", "text".getBytes()));
        // postForId returns the new bookmark's id, which the list must show first.
        long mark = postForId("/api/reader/bookmarks", Map.of("bookId", id, "title", "Here", "page", 4));
        mvc.perform(get("/api/reader/bookmarks/" + id))
                .andExpect(jsonPath("$[0].id").value(mark))
                .andExpect(jsonPath("$[0].title").value("Here"))
                .andExpect(jsonPath("$[0].userId").value("default"));
        // Deleting by bookmark id leaves the book's list empty.
        mvc.perform(delete("/api/reader/bookmarks/" + mark)).andExpect(status().isOk());
        mvc.perform(get("/api/reader/bookmarks/" + id)).andExpect(jsonPath("$.length()").value(0));
    }

    @Test
    void annotationsAddListDelete() throws Exception {
        long id = addBook(file("notes.txt", "text".getBytes()));
        // The annotation keeps its type, quoted content, note and highlight colour as given.
        long note = postForId("/api/reader/annotations",
                Map.of("bookId", id, "type", "highlight", "content", "quote", "note", "mine", "highlightColor", "#ff0"));
        mvc.perform(get("/api/reader/annotations/" + id))
                .andExpect(jsonPath("$[0].id").value(note))
                .andExpect(jsonPath("$[0].content").value("quote"))
                .andExpect(jsonPath("$[0].note").value("mine"))
                .andExpect(jsonPath("$[0].highlightColor").value("#ff0"));
        mvc.perform(delete("/api/reader/annotations/" + note)).andExpect(status().isOk());
        mvc.perform(get("/api/reader/annotations/" + id)).andExpect(jsonPath("$.length()").value(0));
    }

    @Test
    void readingRecordsAndHeatmap() throws Exception {
        long id = addBook(file("records.txt", "text".getBytes()));
        // A progress save comes first so the book has reading state before the record is added.
        mvc.perform(jsonPost("/api/reader/progress", Map.of("bookId", id, "progressPercent", 10))).andExpect(status().isOk());
        mvc.perform(jsonPost("/api/reader/records", Map.of("bookId", id, "duration", 42))).andExpect(status().isOk());

        LocalDate today = LocalDate.now();
        // Today's record lists the book with the 42 minutes just posted.
        mvc.perform(get("/api/reader/records/" + today))
                .andExpect(jsonPath("$.date").value(today.toString()))
                .andExpect(jsonPath("$.books[?(@.id == " + id + ")].duration").value(42));
        // A date with no reading gives duration 0 and an empty book list, not 404.
        mvc.perform(get("/api/reader/records/1999-01-01"))
                .andExpect(jsonPath("$.duration").value(0))
                .andExpect(jsonPath("$.books.length()").value(0));
        mvc.perform(get("/api/reader/heatmap/" + today.getYear()))
                .andExpect(jsonPath("$[*].date").value(hasItem(today.toString())));
        // A year with no reading gives an empty heatmap array.
        mvc.perform(get("/api/reader/heatmap/1999")).andExpect(jsonPath("$.length()").value(0));
    }

    @Test
    void convertForReading() throws Exception {
        long txt = addBook(file("plain.txt", "text".getBytes()));
        // A plain text book counts as converted; an unknown id gives converted false rather than
        // 404.
        mvc.perform(get("/api/reader/convert/" + txt)).andExpect(jsonPath("$.converted").value(true));
        mvc.perform(get("/api/reader/convert/99999999")).andExpect(jsonPath("$.converted").value(false));

        Path mobi = file("kindle.mobi", "not really mobi".getBytes());
        long id = addBook(mobi);
        // A file with a mobi extension but no valid content cannot be converted, so the result
        // carries an error.
        mvc.perform(get("/api/reader/convert/" + id))
                .andExpect(jsonPath("$.converted").value(false))
                .andExpect(jsonPath("$.error").isNotEmpty());
        // Once a sibling file named after the original with _converted.epub exists, the next call
        // reports converted and repoints the book at it with format epub.
        Path epub = file("kindle_converted.epub", "epub".getBytes());
        mvc.perform(get("/api/reader/convert/" + id)).andExpect(jsonPath("$.converted").value(true));
        mvc.perform(get("/api/library/books/" + id))
                .andExpect(jsonPath("$.format").value("epub"))
                .andExpect(jsonPath("$.filePath").value(epub.toString()));
    }

    @Test
    void utf8TextCutInsideACharacterAtTheSampleEndStaysUtf8() throws Exception {
        // One leading ASCII byte shifts every three-byte character by one position, so a sample
        // cut at a fixed length ends inside a character; the text must still decode as UTF-8.
        String text = "a" + CHINESE;
        long id = addBook(file("utf8-shifted.txt", text.getBytes(StandardCharsets.UTF_8)));
        assertThat(mvc.perform(get("/api/reader/text/" + id)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8)).isEqualTo(text);
    }

    @Test
    void convertForReadingWithUpperCaseExtension() throws Exception {
        // The upper-case .MOBI extension is handled like .mobi: the failed conversion leaves the
        // file path unchanged.
        Path mobi = file("LOUD.MOBI", "not really mobi".getBytes());
        long id = addBook(mobi);
        mvc.perform(get("/api/reader/convert/" + id)).andExpect(jsonPath("$.converted").value(false));
        mvc.perform(get("/api/library/books/" + id)).andExpect(jsonPath("$.filePath").value(mobi.toString()));

        // The converted file name keeps the original stem's case.
        Path epub = file("LOUD_converted.epub", "epub".getBytes());
        mvc.perform(get("/api/reader/convert/" + id)).andExpect(jsonPath("$.converted").value(true));
        mvc.perform(get("/api/library/books/" + id))
                .andExpect(jsonPath("$.format").value("epub"))
                .andExpect(jsonPath("$.filePath").value(epub.toString()));
    }
}
