/*
 * Serves the in-app reader under /api/reader, delegating everything to ReaderService: raw or text
 * book content, reading progress, bookmarks, annotations, daily reading records and a yearly
 * heatmap. The controller keeps no state of its own; before delegating it only fills defaults.
 * Requests with no user id are attributed to the user "default", so all such clients share one set
 * of progress, bookmarks and annotations.
 */
package com.norronex.converter.controller;

import com.norronex.converter.entity.Annotation;
import com.norronex.converter.entity.Bookmark;
import com.norronex.converter.entity.ReadingProgress;
import com.norronex.converter.service.ReaderService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 阅读器 REST API 控制器
 */
@RestController
@RequestMapping("/api/reader")
public class ReaderController {
    
    @Autowired
    private ReaderService readerService;
    
    /**
     * 获取书籍内容（文件形式）
     */
    @GetMapping("/content/{bookId}")
    public ResponseEntity<byte[]> getContent(@PathVariable Long bookId) {
        // A null from the service is answered with 404; otherwise the bytes go out as
        // application/octet-stream with no file name or format-specific type.
        byte[] content = readerService.getBookContent(bookId);
        if (content == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(content);
    }
    
    /**
     * 获取书籍内容（文本形式）
     */
    @GetMapping("/text/{bookId}")
    public ResponseEntity<String> getTextContent(@PathVariable Long bookId) {
        // Same null-to-404 rule as the binary endpoint, but the body is sent as text/plain.
        String content = readerService.getBookContentAsString(bookId);
        if (content == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok()
                .contentType(MediaType.TEXT_PLAIN)
                .body(content);
    }
    
    /**
     * 获取阅读进度
     */
    @GetMapping("/progress/{bookId}")
    public ResponseEntity<ReadingProgress> getProgress(@PathVariable Long bookId,
                                                        @RequestParam(required = false, defaultValue = "default") String userId) {
        ReadingProgress progress = readerService.getProgress(bookId, userId);
        if (progress == null) {
            // Missing progress is not an error: the client gets a freshly constructed
            // ReadingProgress with 200, holding whatever values its constructor sets.
            return ResponseEntity.ok(new ReadingProgress());
        }
        return ResponseEntity.ok(progress);
    }
    
    /**
     * 保存阅读进度
     */
    @PostMapping("/progress")
    public ResponseEntity<ReadingProgress> saveProgress(@RequestBody ReadingProgress progress) {
        // A body without userId is saved under "default", matching the fallback used when reading
        // progress.
        if (progress.getUserId() == null) {
            progress.setUserId("default");
        }
        ReadingProgress saved = readerService.saveProgress(progress);
        return ResponseEntity.ok(saved);
    }
    
    /**
     * 获取书签列表
     */
    @GetMapping("/bookmarks/{bookId}")
    public ResponseEntity<List<Bookmark>> getBookmarks(@PathVariable Long bookId) {
        // Only bookId is passed, so the list is not narrowed by user here.
        return ResponseEntity.ok(readerService.getBookmarks(bookId));
    }
    
    /**
     * 添加书签
     */
    @PostMapping("/bookmarks")
    public ResponseEntity<Bookmark> addBookmark(@RequestBody Bookmark bookmark) {
        // Same default-user rule as progress, applied before the bookmark is stored.
        if (bookmark.getUserId() == null) {
            bookmark.setUserId("default");
        }
        return ResponseEntity.ok(readerService.addBookmark(bookmark));
    }
    
    /**
     * 删除书签
     */
    @DeleteMapping("/bookmarks/{bookmarkId}")
    public ResponseEntity<Void> deleteBookmark(@PathVariable Long bookmarkId) {
        // Returns 200 regardless of whether the bookmark existed.
        readerService.deleteBookmark(bookmarkId);
        return ResponseEntity.ok().build();
    }
    
    /**
     * 获取批注列表
     */
    @GetMapping("/annotations/{bookId}")
    public ResponseEntity<List<Annotation>> getAnnotations(@PathVariable Long bookId) {
        return ResponseEntity.ok(readerService.getAnnotations(bookId));
    }
    
    /**
     * 添加批注
     */
    @PostMapping("/annotations")
    public ResponseEntity<Annotation> addAnnotation(@RequestBody Annotation annotation) {
        // Same default-user rule as bookmarks and progress.
        if (annotation.getUserId() == null) {
            annotation.setUserId("default");
        }
        return ResponseEntity.ok(readerService.addAnnotation(annotation));
    }
    
    /**
     * 删除批注
     */
    @DeleteMapping("/annotations/{annotationId}")
    public ResponseEntity<Void> deleteAnnotation(@PathVariable Long annotationId) {
        readerService.deleteAnnotation(annotationId);
        return ResponseEntity.ok().build();
    }
    
    /**
     * 获取阅读热力图数据
     */
    @GetMapping("/heatmap/{year}")
    public ResponseEntity<List<Map<String, Object>>> getHeatmapData(@PathVariable int year) {
        // year must parse as an int, otherwise Spring answers 400 before this runs.
        return ResponseEntity.ok(readerService.getHeatmapData(year));
    }
    
    /**
     * 获取指定日期的阅读记录
     */
    @GetMapping("/records/{date}")
    public ResponseEntity<Map<String, Object>> getReadingRecord(@PathVariable String date) {
        // date is passed as the raw path string with no parsing here; its expected format is
        // decided by getReadingRecordByDate.
        return ResponseEntity.ok(readerService.getReadingRecordByDate(date));
    }
    
    /**
     * 保存阅读记录
     */
    @PostMapping("/records")
    public ResponseEntity<Void> saveReadingRecord(@RequestBody Map<String, Object> record) {
        // The record is an untyped map handed over whole; nothing is validated here.
        readerService.saveReadingRecord(record);
        return ResponseEntity.ok().build();
    }
    
    /**
     * 转换书籍以供阅读
     */
    @GetMapping("/convert/{bookId}")
    public ResponseEntity<Map<String, Object>> convertBook(@PathVariable Long bookId) {
        // Conversion is triggered by a GET, and the service's result map is returned as-is with
        // 200.
        Map<String, Object> result = readerService.convertBookForReading(bookId);
        return ResponseEntity.ok(result);
    }
}
