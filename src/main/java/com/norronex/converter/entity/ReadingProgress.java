/*
 * Holds one row of the reading_progress table: where a user stands in a book and the display
 * settings they read with. Location is kept three ways, as currentPosition, currentCfi and
 * currentPage out of totalPages, next to progressPercent, and font, theme and line-height settings
 * sit in the same row. No key generator exists in this class and the key type is None, so whoever
 * builds the object has to set the id.
 */
package com.norronex.converter.entity;

import com.mybatisflex.annotation.Id;
import com.mybatisflex.annotation.KeyType;
import com.mybatisflex.annotation.Table;

import java.time.LocalDateTime;

/**
 * 阅读进度表实体
 */
@Table("reading_progress")
public class ReadingProgress {

    @Id(keyType = KeyType.None)
    private Long    id;
    private Long    bookId;
    private String  userId;
    private String  currentPosition;
    private String  currentCfi;
    private Integer currentPage;
    private Integer totalPages;
    /**
     * Stored as given: nothing here keeps progressPercent within 0 to 100 or ties it to
     * currentPage and totalPages, which are likewise unchecked against each other.
     */
    private Integer progressPercent;
    private Integer fontSize;
    private String  fontFamily;
    private String  theme;
    /**
     * lineHeight is the only floating-point setting; the other numeric settings are whole
     * Integers.
     */
    private Double  lineHeight;
    /**
     * All numeric fields are boxed, so null means not recorded, and unboxing a null into an int or
     * double would throw.
     */
    private Integer durationMinutes;
    /**
     * LocalDateTime carries no zone, so the value reflects whatever local clock the writer used.
     */
    private LocalDateTime lastReadAt;

    // ========== Getters ==========

    public Long getId() {
        return this.id;
    }

    public Long getBookId() {
        return this.bookId;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getCurrentPosition() {
        return this.currentPosition;
    }

    public String getCurrentCfi() {
        return this.currentCfi;
    }

    public Integer getCurrentPage() {
        return this.currentPage;
    }

    public Integer getTotalPages() {
        return this.totalPages;
    }

    public Integer getProgressPercent() {
        return this.progressPercent;
    }

    public Integer getFontSize() {
        return this.fontSize;
    }

    public String getFontFamily() {
        return this.fontFamily;
    }

    public String getTheme() {
        return this.theme;
    }

    public Double getLineHeight() {
        return this.lineHeight;
    }

    public Integer getDurationMinutes() {
        return this.durationMinutes;
    }

    public LocalDateTime getLastReadAt() {
        return this.lastReadAt;
    }

    // ========== Setters ==========

    public void setId(final Long id) {
        this.id = id;
    }

    public void setBookId(final Long bookId) {
        this.bookId = bookId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public void setCurrentPosition(final String currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void setCurrentCfi(final String currentCfi) {
        this.currentCfi = currentCfi;
    }

    public void setCurrentPage(final Integer currentPage) {
        this.currentPage = currentPage;
    }

    public void setTotalPages(final Integer totalPages) {
        this.totalPages = totalPages;
    }

    public void setProgressPercent(final Integer progressPercent) {
        this.progressPercent = progressPercent;
    }

    public void setFontSize(final Integer fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontFamily(final String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public void setTheme(final String theme) {
        this.theme = theme;
    }

    public void setLineHeight(final Double lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setDurationMinutes(final Integer durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    public void setLastReadAt(final LocalDateTime lastReadAt) {
        this.lastReadAt = lastReadAt;
    }

}
