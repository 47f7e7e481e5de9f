/*
 * Declares the operations on the book library: adding a book from a file path, lookups by id, path
 * or category, and a multi-filter search. It also covers editing and deleting single books or
 * batches, updating reading progress and status, and reporting totals, the format distribution and
 * per-status reading counts. Results are LibraryBook entities or maps keyed by statistic name.
 */
package com.norronex.converter.service;

import com.norronex.converter.entity.LibraryBook;

import java.util.List;
import java.util.Map;

public interface LibraryService {

    /**
     * 添加书籍到库
     */
    LibraryBook addBook(String filePath, boolean autoExtractMetadata);

    /**
     * 通过ID获取书籍
     */
    LibraryBook getById(Long id);

    /**
     * 通过文件路径获取书籍
     */
    LibraryBook getByFilePath(String filePath);

    /**
     * 获取所有书籍
     */
    List<LibraryBook> getAllBooks();

    /**
     * 搜索书籍（支持多条件）
     */
    List<LibraryBook> searchBooks(String keyword, String format, String status, Long categoryId);

    /**
     * 获取分类下的书籍
     */
    List<LibraryBook> getByCategoryId(Long categoryId);

    /**
     * 更新书籍信息
     */
    void updateBook(LibraryBook book);

    /**
     * 删除书籍
     */
    void deleteBook(Long id);

    /**
     * 更新阅读进度
     */
    void updateReadingProgress(Long bookId, Integer progress);

    /**
     * 更新阅读状态
     */
    void updateReadingStatus(Long bookId, String status);

    /**
     * 获取统计信息
     */
    Map<String, Object> getStatistics();

    /**
     * 获取格式分布
     */
    List<Map<String, Object>> getFormatDistribution();

    /**
     * 获取阅读统计
     */
    Map<String, Integer> getReadingStats();

    /**
     * 批量更新
     */
    void batchUpdate(List<Long> bookIds, Map<String, Object> updates);

    /**
     * 批量删除
     */
    void batchDelete(List<Long> bookIds);
}
