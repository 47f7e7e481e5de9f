/*
 * Maps one row of library_category: a named category with an optional parent, which lets
 * categories nest, and a sortOrder.
 */
package com.norronex.converter.entity;

import com.mybatisflex.annotation.Id;
import com.mybatisflex.annotation.KeyType;
import com.mybatisflex.annotation.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 书库分类实体
 */
@Getter
@Setter
@ToString
@Table("library_category")
public class LibraryCategory {

    @Id(keyType = KeyType.Auto)
    private Long id;

    private String name;

    /**
     * Null for a root category.
     */
    private Long parentId;

    private Integer sortOrder;
}
