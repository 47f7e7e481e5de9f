/*
 * Holds one row of the annotations table as a mutable bean for MyBatis-Flex, with its columns
 * described in AnnotationTableDef. Because the key type is None, the framework does not assign
 * ids, so a caller has to run generateId or setId before the row is inserted. Each annotation
 * records its book, its user, its kind and text, and a start and end location kept in two string
 * forms plus an optional page.
 */
package com.norronex.converter.entity;

import com.mybatisflex.annotation.Id;
import com.mybatisflex.annotation.KeyType;
import com.mybatisflex.annotation.Table;

import java.time.LocalDateTime;

/**
 * 注释表实体
 */
@Table("annotations")
public class Annotation {

    /**
     * KeyType.None means the id must already be on the entity at insert time; generateId below is
     * the in-class way to fill it.
     */
    @Id(keyType = KeyType.None)
    private Long    id;
    private Long    bookId;
    private String  userId;
    private String  type;
    private String  content;
    private String  highlightColor;
    private String  positionStart;
    private String  positionEnd;
    private String  cfiStart;
    private String  cfiEnd;
    private Integer page;
    private String  note;
    private LocalDateTime createdAt;

    /**
     * Builds a key from the clock and a random part only when id is still null, so a second call,
     * or a call after setId, keeps the existing value. The millisecond count is scaled by 1000 and
     * a random 0 to 999 is added, e.g. 5000 ms and a draw of 42 give 5,000,042, and dividing by
     * 1000 recovers the millisecond; ids made in the same millisecond differ only by that random
     * part.
     */
    public void generateId() {
        if (id == null) {
            id = System.currentTimeMillis() * 1000 + (int) (Math.random() * 1000);
        }
    }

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

    public String getType() {
        return this.type;
    }

    public String getContent() {
        return this.content;
    }

    public String getHighlightColor() {
        return this.highlightColor;
    }

    public String getPositionStart() {
        return this.positionStart;
    }

    public String getPositionEnd() {
        return this.positionEnd;
    }

    public String getCfiStart() {
        return this.cfiStart;
    }

    public String getCfiEnd() {
        return this.cfiEnd;
    }

    public Integer getPage() {
        return this.page;
    }

    public String getNote() {
        return this.note;
    }

    public LocalDateTime getCreatedAt() {
        return this.createdAt;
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

    public void setType(final String type) {
        this.type = type;
    }

    public void setContent(final String content) {
        this.content = content;
    }

    public void setHighlightColor(final String highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setPositionStart(final String positionStart) {
        this.positionStart = positionStart;
    }

    public void setPositionEnd(final String positionEnd) {
        this.positionEnd = positionEnd;
    }

    public void setCfiStart(final String cfiStart) {
        this.cfiStart = cfiStart;
    }

    public void setCfiEnd(final String cfiEnd) {
        this.cfiEnd = cfiEnd;
    }

    public void setPage(final Integer page) {
        this.page = page;
    }

    public void setNote(final String note) {
        this.note = note;
    }

    public void setCreatedAt(final LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

}
