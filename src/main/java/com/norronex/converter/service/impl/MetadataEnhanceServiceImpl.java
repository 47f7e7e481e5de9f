/*
 * Looks up book metadata in three web catalogs (Douban, Open Library and Google Books) and turns
 * each service's JSON into flat maps with shared keys such as title, author, publisher,
 * description, isbn, rating and coverUrl. searchBooks sends a keyword to one or all catalogs and
 * returns every hit unmerged. enhanceMetadata loads a stored book, tries the given sources in
 * order (ISBN first, then title), keeps the first non-empty answer, downloads its cover and writes
 * the chosen fields back through updateBookMetadata. addBookFromExternal builds a new record from
 * one such map and inserts it. All catalog calls share one RestTemplate with fixed timeouts,
 * covers go to a directory under the user's home, and every remote failure is printed to stderr
 * and becomes an empty or null result instead of an exception.
 */
package com.norronex.converter.service.impl;

import com.norronex.converter.entity.LibraryBook;
import com.norronex.converter.mapper.LibraryBookMapper;
import com.norronex.converter.service.MetadataEnhanceService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URI;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class MetadataEnhanceServiceImpl implements MetadataEnhanceService {

    /**
     * Field-injected persistence mapper, used for insert in addBookFromExternal and for
     * selectOneById and update when enhancing.
     */
    @Autowired
    private LibraryBookMapper libraryBookMapper;

    /**
     * Built by a field initializer, so it exists before Spring injects anything; every catalog
     * call goes through it, but downloadCover does not.
     */
    private final RestTemplate restTemplate = createRestTemplate();
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Defaults apply when the property is absent. Paths such as "/search.json" and "/books" are
     * appended directly, so this base must not end with a slash.
     */
    @Value("${metadata.openlibrary-api:https://openlibrary.org/api}") private String OPENLIBRARY_API;
    /**
     * The cover id is appended straight after this value, so it must end with a slash: cover_i
     * 12345 becomes this prefix plus "12345-L.jpg".
     */
    @Value("${metadata.openlibrary-covers:https://covers.openlibrary.org/b/id/}") private String OPENLIBRARY_COVERS;
    @Value("${metadata.googlebooks-api:https://www.googleapis.com/books/v1/volumes}") private String GOOGLEBOOKS_API;
    /**
     * Used for the ISBN lookup ("/isbn/<isbn>") and the single-result title search ("/search");
     * searchFromDouban uses DOUBAN_SEARCH_API instead.
     */
    @Value("${metadata.douban-api:https://api.douban.com/v2/book}") private String DOUBAN_API;
    @Value("${metadata.douban-search-api:https://api.douban.com/v2/book/search}") private String DOUBAN_SEARCH_API; // 豆瓣搜索API
    /**
     * Appended unencoded as the apikey query parameter, and only by searchFromDouban.
     */
    private static final String DOUBAN_API_KEY = "YOUR_DOUBAN_API_KEY"; // 豆瓣API Key

    /**
     * Resolved once when the bean is built; downloadCover creates the directory on first use.
     */
    private String coverSavePath = System.getProperty("user.home") + "/.ebook-converter/covers";

    /**
     * SimpleClientHttpRequestFactory opens a plain HttpURLConnection per request; a connect over 5
     * s or a silent read over 15 s throws, and each caller's catch turns that into an empty
     * result.
     */
    private RestTemplate createRestTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(5000);
        factory.setReadTimeout(15000); // 读取超时15秒
        return new RestTemplate(factory);
    }

    @Override
    public List<Map<String, Object>> searchBooks(String keyword, String source, int limit) {
        List<Map<String, Object>> results = new ArrayList<>();

        // 优先从豆瓣获取
        if (source == null || source.isEmpty() || source.equalsIgnoreCase("douban")) {
            results.addAll(searchFromDouban(keyword, limit));
        }

        // 然后从国外源获取补充
        if (source == null || source.isEmpty() || source.equalsIgnoreCase("openlibrary")) {
            results.addAll(searchFromOpenLibrary(keyword, limit));
        }

        if (source == null || source.isEmpty() || source.equalsIgnoreCase("googlebooks")) {
            results.addAll(searchFromGoogleBooks(keyword, limit));
        }

        return results;
    }

    /**
     * Maps each Douban hit to the shared keys; "summary" becomes "description" and "pubdate"
     * becomes "publishDate". Entries already added are still returned if a later entry fails a
     * cast and throws.
     */
    private List<Map<String, Object>> searchFromDouban(String keyword, int limit) {
        List<Map<String, Object>> results = new ArrayList<>();
        try {
            // 添加请求头
            HttpHeaders headers = new HttpHeaders();
            headers.set("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            HttpEntity<String> entity = new HttpEntity<>(headers);

            // 使用带API Key的搜索API
            String url = DOUBAN_SEARCH_API + "?q=" + URLEncoder.encode(keyword, "UTF-8")
                + "&count=" + limit + "&apikey=" + DOUBAN_API_KEY;

            ResponseEntity<Map> response = restTemplate.exchange(URI.create(url), HttpMethod.GET, entity, Map.class);
            Map<String, Object> searchData = response.getBody();

            if (searchData != null && searchData.containsKey("books")) {
                List<Map<String, Object>> books = (List<Map<String, Object>>) searchData.get("books");
                for (Map<String, Object> book : books) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("source", "douban");

                    // 提取豆瓣特有的信息
                    if (book.containsKey("title")) {
                        item.put("title", book.get("title"));
                    }

                    // 作者处理
                    if (book.containsKey("author")) {
                        List<String> authors = (List<String>) book.get("author");
                        // The author array is joined with ", "; a null or empty array still stores
                        // the key, as an empty string.
                        item.put("author", authors != null && !authors.isEmpty() ? String.join(", ", authors) : "");
                    }

                    if (book.containsKey("publisher")) {
                        item.put("publisher", book.get("publisher"));
                    }

                    if (book.containsKey("pubdate")) {
                        item.put("publishDate", book.get("pubdate"));
                    }

                    // 获取ISBN
                    if (book.containsKey("isbn13")) {
                        item.put("isbn", book.get("isbn13"));
                    }

                    // 页数、价格等信息
                    if (book.containsKey("pages")) {
                        item.put("pageCount", book.get("pages"));
                    }

                    if (book.containsKey("price")) {
                        item.put("price", book.get("price"));
                    }

                    if (book.containsKey("summary")) {
                        item.put("description", book.get("summary"));
                    }

                    if (book.containsKey("rating")) {
                        Map<String, Object> rating = (Map<String, Object>) book.get("rating");
                        if (rating != null && rating.containsKey("average")) {
                            item.put("rating", rating.get("average"));
                        }
                    }

                    if (book.containsKey("images")) {
                        Map<String, String> images = (Map<String, String>) book.get("images");
                        // getOrDefault falls back only when a key is missing, so the choice is
                        // large, else medium, else small; for {"medium":"m.jpg","small":"s.jpg"}
                        // the result is "m.jpg".
                        String coverUrl = images.getOrDefault("large",
                            images.getOrDefault("medium", images.get("small")));
                        item.put("coverUrl", coverUrl);
                    }

                    results.add(item);
                }
            }
        } catch (Exception e) {
            System.err.println("豆瓣搜索失败: " + e.getMessage());
        }
        return results;
    }

    /**
     * Open Library is queried by its title parameter, so the keyword matches titles only, unlike
     * the free-text queries sent to the other two catalogs.
     */
    private List<Map<String, Object>> searchFromOpenLibrary(String keyword, int limit) {
        List<Map<String, Object>> results = new ArrayList<>();
        try {
            String url = OPENLIBRARY_API + "/search.json?title=" + URLEncoder.encode(keyword, "UTF-8") + "&limit=" + limit;
            Map<String, Object> response = restTemplate.getForObject(URI.create(url), Map.class);

            if (response != null && response.containsKey("docs")) {
                List<Map<String, Object>> docs = (List<Map<String, Object>>) response.get("docs");
                for (Map<String, Object> doc : docs) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("source", "openlibrary");

                    if (doc.containsKey("title")) {
                        item.put("title", doc.get("title"));
                    }
                    if (doc.containsKey("author_name")) {
                        List<String> authors = (List<String>) doc.get("author_name");
                        item.put("author", authors != null && !authors.isEmpty() ? String.join(", ", authors) : "");
                    }
                    if (doc.containsKey("publisher")) {
                        List<String> publishers = (List<String>) doc.get("publisher");
                        // Only the first publisher and, below, the first ISBN of each list are
                        // kept; an empty list stores "".
                        item.put("publisher", publishers != null && !publishers.isEmpty() ? publishers.get(0) : "");
                    }
                    if (doc.containsKey("first_publish_year")) {
                        // Here publishDate holds a year as a JSON number, while the other catalogs
                        // supply a date string.
                        item.put("publishDate", doc.get("first_publish_year"));
                    }
                    if (doc.containsKey("isbn")) {
                        List<String> isbns = (List<String>) doc.get("isbn");
                        item.put("isbn", isbns != null && !isbns.isEmpty() ? isbns.get(0) : "");
                    }
                    if (doc.containsKey("cover_i")) {
                        // The numeric cover id becomes a large-size image URL, for example 12345
                        // gives OPENLIBRARY_COVERS + "12345-L.jpg".
                        item.put("coverUrl", OPENLIBRARY_COVERS + doc.get("cover_i") + "-L.jpg");
                    }

                    results.add(item);
                }
            }
        } catch (Exception e) {
            System.err.println("OpenLibrary搜索失败: " + e.getMessage());
        }
        return results;
    }

    private List<Map<String, Object>> searchFromGoogleBooks(String keyword, int limit) {
        List<Map<String, Object>> results = new ArrayList<>();
        try {
            // Google Books gets the keyword as a general query, with maxResults as the cap.
            String url = GOOGLEBOOKS_API + "?q=" + URLEncoder.encode(keyword, "UTF-8") + "&maxResults=" + limit;
            Map<String, Object> response = restTemplate.getForObject(URI.create(url), Map.class);

            if (response != null && response.containsKey("items")) {
                List<Map<String, Object>> items = (List<Map<String, Object>>) response.get("items");
                for (Map<String, Object> itemWrapper : items) {
                    Map<String, Object> volumeInfo = (Map<String, Object>) itemWrapper.get("volumeInfo");
                    // Items without volumeInfo are skipped and add nothing to the results.
                    if (volumeInfo == null) continue;

                    Map<String, Object> item = new HashMap<>();
                    item.put("source", "googlebooks");

                    if (volumeInfo.containsKey("title")) {
                        item.put("title", volumeInfo.get("title"));
                    }
                    if (volumeInfo.containsKey("authors")) {
                        List<String> authors = (List<String>) volumeInfo.get("authors");
                        item.put("author", authors != null && !authors.isEmpty() ? String.join(", ", authors) : "");
                    }
                    if (volumeInfo.containsKey("publisher")) {
                        item.put("publisher", volumeInfo.get("publisher"));
                    }
                    if (volumeInfo.containsKey("publishedDate")) {
                        item.put("publishDate", volumeInfo.get("publishedDate"));
                    }
                    if (volumeInfo.containsKey("industryIdentifiers")) {
                        List<Map<String, String>> ids = (List<Map<String, String>>) volumeInfo.get("industryIdentifiers");
                        if (ids != null && !ids.isEmpty()) {
                            // Takes the first identifier in the list, whichever kind it is.
                            item.put("isbn", ids.get(0).get("identifier"));
                        }
                    }
                    if (volumeInfo.containsKey("pageCount")) {
                        item.put("pageCount", volumeInfo.get("pageCount"));
                    }
                    if (volumeInfo.containsKey("description")) {
                        item.put("description", volumeInfo.get("description"));
                    }
                    if (volumeInfo.containsKey("averageRating")) {
                        item.put("rating", volumeInfo.get("averageRating"));
                    }
                    if (volumeInfo.containsKey("imageLinks")) {
                        Map<String, String> images = (Map<String, String>) volumeInfo.get("imageLinks");
                        // Only the thumbnail link is used; imageLinks without one stores an empty
                        // coverUrl.
                        item.put("coverUrl", images.getOrDefault("thumbnail", ""));
                    }

                    results.add(item);
                }
            }
        } catch (Exception e) {
            System.err.println("Google Books搜索失败: " + e.getMessage());
        }
        return results;
    }

    @Override
    public Map<String, Object> addBookFromExternal(Map<String, Object> bookData, String filePath) {
        LibraryBook book = new LibraryBook();

        // 设置默认值
        book.setFileSize(0L); // 默认0
        if (filePath != null && !filePath.isEmpty()) {
            book.setFilePath(filePath);
            // 从文件路径提取文件名和格式
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            if (fileName.contains(".")) {
                book.setFormat(fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase());
            }
            book.setFileName(fileName);

            // 更新文件大小
            File file = new File(filePath);
            if (file.exists()) {
                book.setFileSize(file.length());
            }
        } else {
            book.setFilePath(""); // 默认空字符串
            // Comes from the external title, so it is empty whenever bookData has no title.
            book.setFileName((String) bookData.get("title")); // 使用书名作为文件名
            book.setFormat("unknown"); // 默认unknown
        }

        // 从外部数据填充元数据
        book.setTitle((String) bookData.get("title"));
        book.setAuthor((String) bookData.get("author"));
        book.setPublisher((String) bookData.get("publisher"));
        book.setDescription((String) bookData.get("description"));
        book.setIsbn((String) bookData.get("isbn"));
        book.setLanguage("unknown"); // 设置默认语言
        book.setReadingStatus("unread"); // 默认未读
        book.setReadingProgress(0); // 默认进度0

        if (bookData.containsKey("coverUrl")) {
            String coverUrl = (String) bookData.get("coverUrl");
            if (coverUrl != null && !coverUrl.isEmpty()) {
                // 下载并保存封面
                try {
                    // 使用临时ID用于封面文件名
                    Long tempId = System.currentTimeMillis();
                    String localPath = downloadCover(coverUrl, tempId);
                    if (localPath != null) {
                        book.setCoverPath(localPath);
                    }
                } catch (Exception e) {
                    System.err.println("下载封面失败: " + e.getMessage());
                    // 封面下载失败不影响书籍添加
                }
            }
        }

        book.setAddedAt(LocalDateTime.now());
        book.setUpdatedAt(LocalDateTime.now());
        // A failed cover download only leaves coverPath unset; the insert still happens.
        libraryBookMapper.insert(book);

        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("book", book);
        return result;
    }

    @Override
    public Map<String, Object> enhanceMetadata(Long bookId, String[] sources, String[] fields) {
        LibraryBook book = libraryBookMapper.selectOneById(bookId);
        if (book == null) {
            throw new RuntimeException("书籍不存在: " + bookId);
        }

        Map<String, Object> enhanced = new HashMap<>();

        // 尝试每个源
        for (String source : sources) {
            Map<String, Object> result = null;

            // 优先用ISBN查询
            if (book.getIsbn() != null && !book.getIsbn().isEmpty()) {
                // Names are matched case-insensitively; an unknown name hits no case, so result
                // stays null and the title step below also matches nothing.
                switch (source.toLowerCase()) {
                    case "douban":
                        result = fetchFromDouban(book.getIsbn());
                        break;
                    case "openlibrary":
                        result = fetchFromOpenLibrary(book.getIsbn());
                        break;
                    case "googlebooks":
                        result = fetchFromGoogleBooks(book.getIsbn());
                        break;
                }
            }

            // 如果ISBN查询失败，尝试用书名查询
            if ((result == null || result.isEmpty()) && book.getTitle() != null && !book.getTitle().isEmpty()) {
                switch (source.toLowerCase()) {
                    case "douban":
                        result = fetchFromDoubanByTitle(book.getTitle());
                        break;
                    case "openlibrary":
                        result = fetchFromOpenLibraryByTitle(book.getTitle());
                        break;
                    case "googlebooks":
                        result = fetchFromGoogleBooksByTitle(book.getTitle());
                        break;
                }
            }

            if (result != null && !result.isEmpty()) {
                // 合并结果
                enhanced.putAll(result);
                // The returned map records which source answered, under "source".
                enhanced.put("source", source);
                break; // 找到一个源的数据就停止
            }
        }

        // 下载封面
        if (!enhanced.isEmpty()) {
            if (enhanced.containsKey("coverUrl")) {
                // Now that the real id is known, the file is cover_<bookId> plus an extension,
                // replacing any earlier file of that name. On success the URL key is swapped for a
                // local "cover" path. On failure (including the empty thumbnail URL Google Books
                // can give) "coverUrl" stays, no "cover" key exists, and the stored cover is left
                // alone.
                String localPath = downloadCover((String) enhanced.get("coverUrl"), bookId);
                if (localPath != null) {
                    enhanced.put("cover", localPath);
                    enhanced.remove("coverUrl");
                }
            }
            // Only the requested fields are written to the book; "summary" names the description.
            List<String> wanted = Arrays.asList(fields);
            // Keys are matched exactly, so a caller must ask for "cover", not "coverUrl". For
            // fields {"title","summary"} and enhanced {title, description, cover, rating, source},
            // selected becomes {title, description}. updateBookMetadata applies only five keys, so
            // rating, tags or isbn are never stored even when requested.
            Map<String, Object> selected = new HashMap<>();
            enhanced.forEach((key, value) -> {
                if (wanted.contains(key) || ("description".equals(key) && wanted.contains("summary"))) {
                    selected.put(key, value);
                }
            });
            updateBookMetadata(bookId, selected);
        }

        // Returns the full merged map, including fields that were not requested or written, and an
        // empty map if no source had data.
        return enhanced;
    }

    @Override
    public Map<String, Object> fetchFromDouban(String isbn) {
        Map<String, Object> result = new HashMap<>();
        try {
            // 添加请求头
            HttpHeaders headers = new HttpHeaders();
            headers.set("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            headers.set("Accept", "application/json");
            HttpEntity<String> entity = new HttpEntity<>(headers);

            // The ISBN is placed in the path without encoding.
            String url = DOUBAN_API + "/isbn/" + isbn;
            ResponseEntity<Map> response = restTemplate.exchange(URI.create(url), HttpMethod.GET, entity, Map.class);
            Map<String, Object> bookData = response.getBody();

            // A body that contains a "code" key is treated as no result and leaves the map empty.
            if (bookData != null && !bookData.containsKey("code")) {
                // 成功获取数据
                extractDoubanData(bookData, result);
            }
        } catch (Exception e) {
            System.err.println("豆瓣API ISBN查询失败: " + e.getMessage());
        }
        return result;
    }

    @Override
    public Map<String, Object> fetchFromDoubanByTitle(String title) {
        Map<String, Object> result = new HashMap<>();
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            headers.set("Accept", "application/json");
            HttpEntity<String> entity = new HttpEntity<>(headers);

            // Searches DOUBAN_API + "/search" with count=1 and no apikey, unlike searchFromDouban.
            String url = DOUBAN_API + "/search?q=" + URLEncoder.encode(title, "UTF-8") + "&count=1";
            ResponseEntity<Map> response = restTemplate.exchange(URI.create(url), HttpMethod.GET, entity, Map.class);
            Map<String, Object> searchData = response.getBody();

            if (searchData != null && searchData.containsKey("books")) {
                List<Map<String, Object>> books = (List<Map<String, Object>>) searchData.get("books");
                // An empty "books" list leaves the result empty, so enhanceMetadata moves to its
                // next source.
                if (!books.isEmpty()) {
                    Map<String, Object> bookData = books.get(0);
                    extractDoubanData(bookData, result);
                }
            }
        } catch (Exception e) {
            System.err.println("豆瓣API书名搜索失败: " + e.getMessage());
        }
        return result;
    }

    /**
     * Writes into the caller's map instead of returning a new one, so both Douban lookups share
     * one mapping. Unlike the search mapping, keys are added only when a usable value exists.
     */
    private void extractDoubanData(Map<String, Object> bookData, Map<String, Object> result) {
        // 提取各种字段
        if (bookData.containsKey("title")) {
            result.put("title", bookData.get("title"));
        }
        if (bookData.containsKey("author")) {
            List<String> authors = (List<String>) bookData.get("author");
            if (authors != null && !authors.isEmpty()) {
                result.put("author", String.join(", ", authors));
            }
        }
        if (bookData.containsKey("publisher")) {
            result.put("publisher", bookData.get("publisher"));
        }
        if (bookData.containsKey("summary")) {
            result.put("description", bookData.get("summary"));
        }
        if (bookData.containsKey("images")) {
            Map<String, String> images = (Map<String, String>) bookData.get("images");
            // Same large, medium, small fallback as in the search; if none of the keys is present
            // the coverUrl key is left out.
            String coverUrl = images.getOrDefault("large",
                images.getOrDefault("medium", images.get("small")));
            if (coverUrl != null) {
                result.put("coverUrl", coverUrl);
            }
        }
        if (bookData.containsKey("rating")) {
            Map<String, Object> rating = (Map<String, Object>) bookData.get("rating");
            if (rating != null && rating.containsKey("average")) {
                result.put("rating", rating.get("average"));
            }
        }
        // isbn13 wins over isbn10 when both are present.
        if (bookData.containsKey("isbn13")) {
            result.put("isbn", bookData.get("isbn13"));
        } else if (bookData.containsKey("isbn10")) {
            result.put("isbn", bookData.get("isbn10"));
        }

        // 添加标签信息（最多5个）
        if (bookData.containsKey("tags")) {
            List<Map<String, Object>> tags = (List<Map<String, Object>>) bookData.get("tags");
            if (tags != null && !tags.isEmpty()) {
                StringBuilder tagStr = new StringBuilder();
                // Keeps at most the first five tag names, joined by commas with no spaces: seven
                // tags a through g give "a,b,c,d,e".
                for (int i = 0; i < Math.min(5, tags.size()); i++) {
                    if (i > 0) tagStr.append(",");
                    tagStr.append(tags.get(i).get("name"));
                }
                result.put("tags", tagStr.toString());
            }
        }
    }

    @Override
    public Map<String, Object> fetchFromOpenLibrary(String isbn) {
        Map<String, Object> result = new HashMap<>();
        try {
            // The response is keyed by the exact bibkey sent, so the lookup below rebuilds it the
            // same way: isbn "9780140328721" is found under "ISBN:9780140328721".
            String url = OPENLIBRARY_API + "/books?bibkeys=ISBN:" + isbn + "&format=json&jscmd=data";
            Map<String, Object> response = restTemplate.getForObject(URI.create(url), Map.class);

            if (response != null && response.containsKey("ISBN:" + isbn)) {
                Map<String, Object> bookData = (Map<String, Object>) response.get("ISBN:" + isbn);

                // 提取各种字段
                if (bookData.containsKey("title")) {
                    result.put("title", bookData.get("title"));
                }
                if (bookData.containsKey("authors")) {
                    List<Map<String, Object>> authors = (List<Map<String, Object>>) bookData.get("authors");
                    if (!authors.isEmpty()) {
                        // Only the first author's name is kept, while the other catalogs join
                        // every author.
                        result.put("author", authors.get(0).get("name"));
                    }
                }
                if (bookData.containsKey("publishers")) {
                    List<Map<String, Object>> publishers = (List<Map<String, Object>>) bookData.get("publishers");
                    if (!publishers.isEmpty()) {
                        result.put("publisher", publishers.get(0).get("name"));
                    }
                }
                if (bookData.containsKey("cover")) {
                    Map<String, Object> cover = (Map<String, Object>) bookData.get("cover");
                    // Only the "large" cover entry is used; a cover map without it adds no
                    // coverUrl.
                    if (cover.containsKey("large")) {
                        result.put("coverUrl", cover.get("large"));
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("OpenLibrary API error: " + e.getMessage());
        }
        return result;
    }

    @Override
    public Map<String, Object> fetchFromGoogleBooks(String isbn) {
        Map<String, Object> result = new HashMap<>();
        try {
            // Searches by ISBN and reads only the first returned item.
            String url = GOOGLEBOOKS_API + "?q=isbn:" + isbn;
            Map<String, Object> response = restTemplate.getForObject(URI.create(url), Map.class);

            if (response != null && response.containsKey("items")) {
                List<Map<String, Object>> items = (List<Map<String, Object>>) response.get("items");
                if (!items.isEmpty()) {
                    Map<String, Object> volumeInfo = (Map<String, Object>) items.get(0).get("volumeInfo");
                    if (volumeInfo != null) {
                        if (volumeInfo.containsKey("title")) {
                            result.put("title", volumeInfo.get("title"));
                        }
                        if (volumeInfo.containsKey("authors")) {
                            List<String> authors = (List<String>) volumeInfo.get("authors");
                            result.put("author", String.join(", ", authors));
                        }
                        if (volumeInfo.containsKey("publisher")) {
                            result.put("publisher", volumeInfo.get("publisher"));
                        }
                        if (volumeInfo.containsKey("description")) {
                            result.put("description", volumeInfo.get("description"));
                        }
                        if (volumeInfo.containsKey("imageLinks")) {
                            Map<String, String> images = (Map<String, String>) volumeInfo.get("imageLinks");
                            // A missing thumbnail stores an empty string, which downloadCover
                            // later turns into null, so no local cover is set.
                            result.put("coverUrl", images.getOrDefault("thumbnail", ""));
                        }
                        if (volumeInfo.containsKey("averageRating")) {
                            result.put("rating", volumeInfo.get("averageRating"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Google Books API error: " + e.getMessage());
        }
        return result;
    }

    @Override
    public void updateBookMetadata(Long bookId, Map<String, Object> metadata) {
        LibraryBook book = libraryBookMapper.selectOneById(bookId);
        if (book == null) return;

        if (metadata.containsKey("title")) {
            book.setTitle((String) metadata.get("title"));
        }
        if (metadata.containsKey("author")) {
            book.setAuthor((String) metadata.get("author"));
        }
        if (metadata.containsKey("publisher")) {
            book.setPublisher((String) metadata.get("publisher"));
        }
        if (metadata.containsKey("description")) {
            book.setDescription((String) metadata.get("description"));
        }
        if (metadata.containsKey("cover")) {
            book.setCoverPath((String) metadata.get("cover"));
        }

        book.setUpdatedAt(LocalDateTime.now());
        libraryBookMapper.update(book);
    }

    @Override
    public Map<String, Object> fetchFromOpenLibraryByTitle(String title) {
        Map<String, Object> result = new HashMap<>();
        try {
            String url = OPENLIBRARY_API + "/search.json?title=" + URLEncoder.encode(title, "UTF-8") + "&limit=1";
            Map<String, Object> response = restTemplate.getForObject(URI.create(url), Map.class);

            if (response != null && response.containsKey("docs")) {
                List<Map<String, Object>> docs = (List<Map<String, Object>>) response.get("docs");
                if (!docs.isEmpty()) {
                    Map<String, Object> doc = docs.get(0);
                    if (doc.containsKey("title")) {
                        result.put("title", doc.get("title"));
                    }
                    if (doc.containsKey("author_name")) {
                        List<String> authors = (List<String>) doc.get("author_name");
                        if (authors != null && !authors.isEmpty()) {
                            result.put("author", String.join(", ", authors));
                        }
                    }
                    if (doc.containsKey("cover_i")) {
                        result.put("coverUrl", OPENLIBRARY_COVERS + doc.get("cover_i") + "-L.jpg");
                    }
                    if (doc.containsKey("first_publish_year")) {
                        result.put("publishYear", doc.get("first_publish_year"));
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("OpenLibrary搜索API错误: " + e.getMessage());
        }
        return result;
    }

    @Override
    public Map<String, Object> fetchFromGoogleBooksByTitle(String title) {
        Map<String, Object> result = new HashMap<>();
        try {
            // The intitle: prefix limits matching to titles, and maxResults=1 keeps only the best
            // hit.
            String url = GOOGLEBOOKS_API + "?q=intitle:" + URLEncoder.encode(title, "UTF-8") + "&maxResults=1";
            Map<String, Object> response = restTemplate.getForObject(URI.create(url), Map.class);

            if (response != null && response.containsKey("items")) {
                List<Map<String, Object>> items = (List<Map<String, Object>>) response.get("items");
                if (!items.isEmpty()) {
                    Map<String, Object> volumeInfo = (Map<String, Object>) items.get(0).get("volumeInfo");
                    if (volumeInfo != null) {
                        if (volumeInfo.containsKey("title")) {
                            result.put("title", volumeInfo.get("title"));
                        }
                        if (volumeInfo.containsKey("authors")) {
                            List<String> authors = (List<String>) volumeInfo.get("authors");
                            result.put("author", String.join(", ", authors));
                        }
                        if (volumeInfo.containsKey("publisher")) {
                            result.put("publisher", volumeInfo.get("publisher"));
                        }
                        if (volumeInfo.containsKey("description")) {
                            result.put("description", volumeInfo.get("description"));
                        }
                        if (volumeInfo.containsKey("imageLinks")) {
                            Map<String, String> images = (Map<String, String>) volumeInfo.get("imageLinks");
                            // 优先选择高分辨率图片
                            String coverUrl = images.getOrDefault("extraLarge",
                                images.getOrDefault("large",
                                    images.getOrDefault("medium",
                                        images.getOrDefault("small", images.get("thumbnail")))));
                            if (coverUrl != null) {
                                result.put("coverUrl", coverUrl);
                            }
                        }
                        if (volumeInfo.containsKey("averageRating")) {
                            result.put("rating", volumeInfo.get("averageRating"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Google Books搜索API错误: " + e.getMessage());
        }
        return result;
    }

    @Override
    public String downloadCover(String coverUrl, Long bookId) {
        if (coverUrl == null || coverUrl.isEmpty()) {
            return null;
        }

        try {
            // 创建封面存储目录
            File coverDir = new File(coverSavePath);
            // The result of mkdirs is not checked; if the directory cannot be created, opening the
            // output file throws and the method returns null.
            if (!coverDir.exists()) {
                coverDir.mkdirs();
            }

            // 确定文件扩展名
            String extension = ".jpg";
            // The extension is guessed from a substring anywhere in the URL, so
            // ".../img.png?size=L" gives ".png"; anything without ".png" or ".gif" gets ".jpg".
            if (coverUrl.contains(".png")) {
                extension = ".png";
            } else if (coverUrl.contains(".gif")) {
                extension = ".gif";
            }

            // 生成文件名
            String fileName = "cover_" + bookId + extension;
            File coverFile = new File(coverDir, fileName);

            // 下载封面
            URL url = new URL(coverUrl);
            // Try-with-resources closes both streams even if the copy throws; bytes are copied in
            // 8 KB chunks until read returns -1.
            try (InputStream in = url.openStream();
                 FileOutputStream out = new FileOutputStream(coverFile)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            }

            return coverFile.getAbsolutePath();
        } catch (Exception e) {
            System.err.println("下载封面失败: " + e.getMessage());
            return null;
        }
    }
}
