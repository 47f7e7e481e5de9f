/*
 * Maps one row of the metadata table to a MyBatis-Flex entity with Lombok accessors;
 * MetadataTableDef holds the matching query columns.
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
 * 元数据实体
 */
@Getter
@Setter
@ToString
@Table("metadata")
public class Metadata {

    /**
     * KeyType.None leaves key generation to the caller, so id must be set before inserting.
     */
    @Id(keyType = KeyType.None)
    private String id;

    private String taskId;

    private String title;

    private String author;

    private String publisher;

    private String pubDate;

    private String description;

    private String tags;

    private String coverPath;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
