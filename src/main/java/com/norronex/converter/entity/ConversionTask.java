/*
 * Maps one row of the conversion_task table to a MyBatis-Flex entity; Lombok generates its
 * getters, setters and toString, and ConversionTaskTableDef supplies matching column references
 * for building queries.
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
 * 转换任务实体
 */
@Getter
@Setter
@ToString
@Table("conversion_task")
public class ConversionTask {

    /**
     * KeyType.None means MyBatis-Flex generates no key, so id must be set before an insert.
     */
    @Id(keyType = KeyType.None)
    private String id;

    private String userId;

    private String fileId;

    private String fileName;

    private String sourceFormat;

    private String targetFormat;

    private Long fileSize;

    private Integer progress;

    private String status;

    private String savePath;

    private String outputDir;

    private String cloudUrl;

    private String options;

    /**
     * 失败原因
     */
    private String failReason;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;

    private Integer isDeleted;
}
