/*
 * Holds one row of the bookmarks table as a mutable bean for MyBatis-Flex, matching the columns in
 * BookmarkTableDef. A bookmark ties a book and a user to a title and a single location given as
 * position, cfi and page. The framework does not generate the id, so it has to come from
 * generateId or setId before insert.
 */
package com.norronex.converter.entity;

import com.mybatisflex.annotation.Id;
import com.mybatisflex.annotation.KeyType;
import com.mybatisflex.annotation.Table;

import java.time.LocalDateTime;

/**
 * 书签表实体
 */
@Table("bookmarks")
public class Bookmark {

    @Id(keyType = KeyType.None)
    private Long    id;
    private Long    bookId;
    private String  userId;
    private String  title;
    private String  position;
    private String  cfi;
    private Integer page;
    private LocalDateTime createdAt;

    /**
     * Same key scheme as Annotation.generateId: current milliseconds times 1000 plus a random 0 to
     * 999, assigned only when id is null, so 7000 ms with a draw of 5 yields 7,000,005.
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

    public String getTitle() {
        return this.title;
    }

    public String getPosition() {
        return this.position;
    }

    public String getCfi() {
        return this.cfi;
    }

    public Integer getPage() {
        return this.page;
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

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setPosition(final String position) {
        this.position = position;
    }

    public void setCfi(final String cfi) {
        this.cfi = cfi;
    }

    public void setPage(final Integer page) {
        this.page = page;
    }

    public void setCreatedAt(final LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

}
