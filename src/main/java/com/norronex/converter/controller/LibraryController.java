/*
 * Exposes the book collection under /api/library as a thin HTTP layer. Each handler unpacks path
 * variables, query parameters or an untyped JSON map. It then calls LibraryService for storage,
 * search, progress and statistics, or MetadataEnhanceService for online lookups, and wraps the
 * result in a 200 response. Only the single-book read and update paths check existence and answer
 * 404. Other handlers return whatever the service yields, and exceptions from the services or from
 * casting request maps propagate to Spring's error handling.
 */
package com.norronex.converter.controller;

import com.norronex.converter.entity.LibraryBook;
import com.norronex.converter.service.LibraryService;
import com.norronex.converter.service.MetadataEnhanceService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 图书收藏夹 REST API 控制器
 */
@RestController
@RequestMapping("/api/library")
public class LibraryController {
    
    /**
     * Backs every collection, search, progress and statistics endpoint.
     */
    @Autowired
    private LibraryService libraryService;
    
    /**
     * Used only by the enhancement, external-search and add-external handlers.
     */
    @Autowired
    private MetadataEnhanceService metadataEnhanceService;
    
    /**
     * 添加图书到收藏夹
     */
    @PostMapping("/books")
    public ResponseEntity<LibraryBook> addBook(@RequestBody Map<String, Object> request) {
        // The body is an untyped map, so a non-string filePath fails with ClassCastException and
        // an absent key passes null to the service.
        String filePath = (String) request.get("filePath");
        // Extraction defaults to true when the key is absent; an explicit false turns it off, and
        // a non-boolean such as the string "false" fails the cast.
        boolean autoExtractMetadata = request.get("autoExtractMetadata") != null 
            ? (Boolean) request.get("autoExtractMetadata") : true;
        
        LibraryBook book = libraryService.addBook(filePath, autoExtractMetadata);
        return ResponseEntity.ok(book);
    }
    
    /**
     * 获取所有图书
     */
    @GetMapping("/books")
    public ResponseEntity<List<LibraryBook>> getAllBooks() {
        return ResponseEntity.ok(libraryService.getAllBooks());
    }
    
    /**
     * 获取图书详情
     */
    @GetMapping("/books/{id}")
    public ResponseEntity<LibraryBook> getBookById(@PathVariable Long id) {
        // A null from the service is mapped to 404 instead of a 200 with an empty body.
        LibraryBook book = libraryService.getById(id);
        if (book == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(book);
    }
    
    /**
     * 搜索图书
     */
    @GetMapping("/books/search")
    public ResponseEntity<List<LibraryBook>> searchBooks(
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String format,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) Long categoryId) {
        // All four filters are optional and arrive as null when omitted; how nulls combine is
        // decided by searchBooks.
        return ResponseEntity.ok(libraryService.searchBooks(keyword, format, status, categoryId));
    }
    
    /**
     * 更新图书信息
     */
    @PutMapping("/books/{id}")
    public ResponseEntity<LibraryBook> updateBook(@PathVariable Long id, @RequestBody LibraryBook book) {
        // Existence is checked first so an unknown id yields 404 instead of reaching updateBook.
        LibraryBook existingBook = libraryService.getById(id);
        if (existingBook == null) {
            return ResponseEntity.notFound().build();
        }
        // The path id overwrites any id in the body, so the update always targets the record named
        // in the URL.
        book.setId(id);
        libraryService.updateBook(book);
        // The book is read again after updating so the response shows the stored state rather than
        // echoing the request body.
        return ResponseEntity.ok(libraryService.getById(id));
    }
    
    /**
     * 删除图书
     */
    @DeleteMapping("/books/{id}")
    public ResponseEntity<Void> deleteBook(@PathVariable Long id) {
        // Always answers 200, whether or not a book with that id existed.
        libraryService.deleteBook(id);
        return ResponseEntity.ok().build();
    }
    
    /**
     * 更新阅读进度
     */
    @PutMapping("/books/{id}/progress")
    public ResponseEntity<Void> updateProgress(@PathVariable Long id, @RequestParam Integer progress) {
        // A missing or non-integer progress is rejected by Spring with 400 before this runs; no
        // range check is made here.
        libraryService.updateReadingProgress(id, progress);
        return ResponseEntity.ok().build();
    }
    
    /**
     * 更新阅读状态
     */
    @PutMapping("/books/{id}/status")
    public ResponseEntity<Void> updateStatus(@PathVariable Long id, @RequestParam String status) {
        libraryService.updateReadingStatus(id, status);
        return ResponseEntity.ok().build();
    }
    
    /**
     * 获取统计信息
     */
    @GetMapping("/statistics")
    public ResponseEntity<Map<String, Object>> getStatistics() {
        return ResponseEntity.ok(libraryService.getStatistics());
    }
    
    /**
     * 获取格式分布统计
     */
    @GetMapping("/format-distribution")
    public ResponseEntity<List<Map<String, Object>>> getFormatDistribution() {
        return ResponseEntity.ok(libraryService.getFormatDistribution());
    }
    
    /**
     * 获取阅读统计
     */
    @GetMapping("/reading-stats")
    public ResponseEntity<Map<String, Integer>> getReadingStats() {
        return ResponseEntity.ok(libraryService.getReadingStats());
    }
    
    // ==================== 元数据增强相关 ====================
    
    /**
     * 增强单本书籍元数据
     */
    @PostMapping("/books/{id}/enhance")
    public ResponseEntity<Map<String, Object>> enhanceMetadata(@PathVariable Long id,
            @RequestBody Map<String, Object> request) {
        // Omitted sources or fields fall back to both online sources and the four standard fields;
        // a supplied list replaces the default entirely, e.g. ["googlebooks"] queries only that
        // source.
        String[] sources = request.get("sources") != null ? 
            ((List<String>) request.get("sources")).toArray(new String[0]) : 
            new String[]{"openlibrary", "googlebooks"};
        String[] fields = request.get("fields") != null ? 
            ((List<String>) request.get("fields")).toArray(new String[0]) :
            new String[]{"cover", "summary", "rating", "author"};
            
        Map<String, Object> result = metadataEnhanceService.enhanceMetadata(id, sources, fields);
        return ResponseEntity.ok(result);
    }
    
    /**
     * 从在线源搜索书籍
     */
    @GetMapping("/books/search/external")
    public ResponseEntity<List<Map<String, Object>>> searchExternalBooks(
            @RequestParam String keyword,
            @RequestParam(required = false) String source,
            @RequestParam(defaultValue = "10") int limit) {
        // limit defaults to 10, and a null source is passed on unchanged.
        List<Map<String, Object>> results = metadataEnhanceService.searchBooks(keyword, source, limit);
        return ResponseEntity.ok(results);
    }
    
    /**
     * 从在线源获取书籍信息并添加到书架
     */
    @PostMapping("/books/add-external")
    public ResponseEntity<Map<String, Object>> addBookFromExternal(@RequestBody Map<String, Object> request) {
        Map<String, Object> bookData = (Map<String, Object>) request.get("bookData");
        String filePath = (String) request.get("filePath");
        
        Map<String, Object> result = metadataEnhanceService.addBookFromExternal(bookData, filePath);
        return ResponseEntity.ok(result);
    }
    
    /**
     * 批量更新图书
     */
    @PostMapping("/books/batch-update")
    public ResponseEntity<Void> batchUpdateBooks(@RequestBody Map<String, Object> request) {
        // JSON numbers may arrive as Integer or Long depending on size, so each id goes through
        // Number.longValue, e.g. [3, 5000000000] becomes [3L, 5000000000L]. A missing bookIds key
        // throws NullPointerException.
        List<?> rawBookIds = (List<?>) request.get("bookIds");
        List<Long> bookIds = rawBookIds.stream()
            .map(id -> ((Number) id).longValue())
            .toList();
        Map<String, Object> updates = (Map<String, Object>) request.get("updates");
        libraryService.batchUpdate(bookIds, updates);
        return ResponseEntity.ok().build();
    }
    
    /**
     * 批量删除图书
     */
    @PostMapping("/books/batch-delete")
    public ResponseEntity<Void> batchDeleteBooks(@RequestBody List<Number> rawBookIds) {
        // The body is a bare JSON array of ids, normalised to Long as in batch-update; toList
        // yields an unmodifiable list.
        List<Long> bookIds = rawBookIds.stream()
            .map(id -> id.longValue())
            .toList();
        libraryService.batchDelete(bookIds);
        return ResponseEntity.ok().build();
    }
}
