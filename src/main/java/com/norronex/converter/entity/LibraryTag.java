/*
 * Maps one row of library_tag: a tag name under a key that the database assigns.
 */
package com.norronex.converter.entity;

import com.mybatisflex.annotation.Id;
import com.mybatisflex.annotation.KeyType;
import com.mybatisflex.annotation.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 书库标签实体
 */
@Getter
@Setter
@ToString
@Table("library_tag")
public class LibraryTag {

    @Id(keyType = KeyType.Auto)
    private Long id;

    private String name;
}
