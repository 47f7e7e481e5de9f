/*
 * Holds one row of the file_storage table, pairing a file's hash with a local path, a cloud path,
 * its size and its creation time. Unlike the other entities in this package its key is a String,
 * and with KeyType.None and no generator method here the caller must set id before insert.
 */
package com.norronex.converter.entity;

import com.mybatisflex.annotation.Id;
import com.mybatisflex.annotation.KeyType;
import com.mybatisflex.annotation.Table;

import java.time.LocalDateTime;

/**
 * 文件存储表实体
 */
@Table("file_storage")
public class FileStorage {

    @Id(keyType = KeyType.None)
    private String id;
    private String fileHash;
    private String localPath;
    private String cloudPath;
    /**
     * Size is a boxed Long, so it can be null, and unboxing it into a primitive long would then
     * throw a NullPointerException.
     */
    private Long   size;
    private LocalDateTime createdAt;

    @Override
    public String toString() {
        return "FileStorage(id=" + this.getId() + ", fileHash=" + this.getFileHash() + ", localPath=" + this.getLocalPath() + ", cloudPath=" + this.getCloudPath() + ", size=" + this.getSize() + ", createdAt=" + this.getCreatedAt() + ")";
    }

    public String getId() {
        return this.id;
    }

    public String getFileHash() {
        return this.fileHash;
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public String getCloudPath() {
        return this.cloudPath;
    }

    public Long getSize() {
        return this.size;
    }

    public LocalDateTime getCreatedAt() {
        return this.createdAt;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setFileHash(final String fileHash) {
        this.fileHash = fileHash;
    }

    public void setLocalPath(final String localPath) {
        this.localPath = localPath;
    }

    public void setCloudPath(final String cloudPath) {
        this.cloudPath = cloudPath;
    }

    public void setSize(final Long size) {
        this.size = size;
    }

    public void setCreatedAt(final LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

}
