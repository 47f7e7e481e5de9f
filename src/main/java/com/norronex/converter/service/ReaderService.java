package com.norronex.converter.service;

import com.norronex.converter.entity.Annotation;
import com.norronex.converter.entity.Bookmark;
import com.norronex.converter.entity.ReadingProgress;

import java.util.List;
import java.util.Map;

/**
 * 阅读器服务接口
 */
public interface ReaderService {

    /**
     * 获取阅读进度
     */
    ReadingProgress getProgress(Long bookId, String userId);

    /**
     * 保存阅读进度
     */
    ReadingProgress saveProgress(ReadingProgress progress);

    /**
     * 获取所有书签
     */
    List<Bookmark> getBookmarks(Long bookId);

    /**
     * 添加书签
     */
    Bookmark addBookmark(Bookmark bookmark);

    /**
     * 删除书签
     */
    void deleteBookmark(Long id);

    /**
     * 获取高亮标注列表
     */
    List<Annotation> getAnnotations(Long bookId);

    /**
     * 添加高亮标注
     */
    Annotation addAnnotation(Annotation annotation);

    /**
     * 删除高亮标注
     */
    void deleteAnnotation(Long id);

    /**
     * 获取书籍内容（字节数组）
     */
    byte[] getBookContent(Long bookId);

    /**
     * 获取书籍内容（字符串）
     */
    String getBookContentAsString(Long bookId);

    /**
     * 获取阅读热力图（指定年份）
     */
    List<Map<String, Object>> getHeatmapData(int year);

    /**
     * 获取阅读记录（按日期）
     */
    Map<String, Object> getReadingRecordByDate(String date);

    /**
     * 保存阅读记录
     */
    void saveReadingRecord(Map<String, Object> record);

    /**
     * 将书籍转换为阅读器可用格式
     */
    Map<String, Object> convertBookForReading(Long bookId);
}
