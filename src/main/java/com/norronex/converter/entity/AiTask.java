/*
 * Holds one row of the ai_task table as a mutable bean that MyBatis-Flex reads and writes through
 * its getters and setters, with the key filled by the database rather than by the application. Its
 * camelCase fields line up with the snake_case columns in AiTaskTableDef, so convertTaskId pairs
 * with convert_task_id and completedAt with completed_at.
 */
package com.norronex.converter.entity;

import com.mybatisflex.annotation.Id;
import com.mybatisflex.annotation.KeyType;
import com.mybatisflex.annotation.Table;

import java.time.LocalDateTime;

/**
 * AI 任务表实体
 */
@Table("ai_task")
public class AiTask {

    /**
     * KeyType.Auto leaves key generation to the database, so an insert should go out with id still
     * null; unlike Annotation and Bookmark, this class has no generateId.
     */
    @Id(keyType = KeyType.Auto)
    private Long    id;
    private String  convertTaskId;
    private String  featureType;
    /**
     * Status, featureType and the payload fields are free strings; nothing here checks them
     * against a fixed set of values or a format.
     */
    private String  status;
    private String  inputData;
    private String  outputData;
    private String  errorMessage;
    private LocalDateTime createdAt;
    private LocalDateTime completedAt;

    @Override
    public String toString() {
        // Prints every field through its getter, including inputData and outputData in full, so a
        // large payload makes the log line just as large.
        return "AiTask(id=" + this.getId() + ", convertTaskId=" + this.getConvertTaskId() + ", featureType=" + this.getFeatureType() + ", status=" + this.getStatus() + ", inputData=" + this.getInputData() + ", outputData=" + this.getOutputData() + ", errorMessage=" + this.getErrorMessage() + ", createdAt=" + this.getCreatedAt() + ", completedAt=" + this.getCompletedAt() + ")";
    }

    public Long getId() {
        return this.id;
    }

    public String getConvertTaskId() {
        return this.convertTaskId;
    }

    public String getFeatureType() {
        return this.featureType;
    }

    public String getStatus() {
        return this.status;
    }

    public String getInputData() {
        return this.inputData;
    }

    public String getOutputData() {
        return this.outputData;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public LocalDateTime getCreatedAt() {
        return this.createdAt;
    }

    public LocalDateTime getCompletedAt() {
        return this.completedAt;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setConvertTaskId(final String convertTaskId) {
        this.convertTaskId = convertTaskId;
    }

    public void setFeatureType(final String featureType) {
        this.featureType = featureType;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setInputData(final String inputData) {
        this.inputData = inputData;
    }

    public void setOutputData(final String outputData) {
        this.outputData = outputData;
    }

    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setCreatedAt(final LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public void setCompletedAt(final LocalDateTime completedAt) {
        this.completedAt = completedAt;
    }

}
