package com.norronex.converter.service;

import java.util.List;
import java.util.Map;

/**
 * 元数据增强服务
 */
public interface MetadataEnhanceService {

    /**
     * 搜索书籍
     */
    List<Map<String, Object>> searchBooks(String query, String sourceStr, int limit);

    /**
     * 添加书籍到书架（从外部元数据）
     */
    Map<String, Object> addBookFromExternal(Map<String, Object> bookInfo, String filePath);

    /**
     * 增强书籍元数据
     */
    Map<String, Object> enhanceMetadata(Long bookId, String[] sources, String[] fields);

    /**
     * 从豆瓣获取书籍信息（通过ISBN）
     */
    Map<String, Object> fetchFromDouban(String isbn);

    /**
     * 从豆瓣搜索书籍（通过书名）
     */
    Map<String, Object> fetchFromDoubanByTitle(String title);

    /**
     * 从Open Library获取书籍信息（通过ISBN）
     */
    Map<String, Object> fetchFromOpenLibrary(String isbn);

    /**
     * 从Open Library搜索书籍（通过书名）
     */
    Map<String, Object> fetchFromOpenLibraryByTitle(String title);

    /**
     * 从Google Books获取书籍信息（通过ISBN）
     */
    Map<String, Object> fetchFromGoogleBooks(String isbn);

    /**
     * 从Google Books搜索书籍（通过书名）
     */
    Map<String, Object> fetchFromGoogleBooksByTitle(String title);

    /**
     * 下载封面
     */
    String downloadCover(String coverUrl, Long bookId);

    /**
     * 更新书籍元数据
     */
    void updateBookMetadata(Long bookId, Map<String, Object> metadata);
}
