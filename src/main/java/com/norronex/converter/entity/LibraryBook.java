/*
 * Maps one row of the library_book table through MyBatis-Flex. A row holds a book's bibliographic
 * fields, its stored file and cover, its category, its reading state and its timestamps. Lombok
 * supplies only getters, setters and toString, so two instances are equal only if they are the
 * same object.
 */
package com.norronex.converter.entity;

import com.mybatisflex.annotation.Id;
import com.mybatisflex.annotation.KeyType;
import com.mybatisflex.annotation.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 书库书籍实体
 */
@Getter
@Setter
@ToString
@Table("library_book")
public class LibraryBook {

    /**
     * The database assigns the key when none is given (INTEGER PRIMARY KEY).
     */
    @Id(keyType = KeyType.Auto)
    private Long id;

    private String title;

    private String author;

    private String publisher;

    /**
     * Held as a String, so any text is stored as given.
     */
    private String publishDate;

    private String isbn;

    private String language;

    private String description;

    private String tags;

    private String format;

    private String fileName;

    private String filePath;

    private Long fileSize;

    private String coverPath;

    private Long categoryId;

    private String readingStatus;

    private Integer readingProgress;

    private LocalDateTime lastReadAt;

    private LocalDateTime addedAt;

    private LocalDateTime updatedAt;
}
