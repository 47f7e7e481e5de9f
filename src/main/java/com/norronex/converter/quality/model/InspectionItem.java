/*
 * One finding of a quality check, with its category, status, message and an optional suggestion.
 */
package com.norronex.converter.quality.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 检测项
 */
@Data
@AllArgsConstructor
public class InspectionItem {

    /**
     * 检测类别
     */
    private String category;

    /**
     * pass、warning、error 或 info
     */
    private String status;

    private String message;

    /**
     * 处理建议，可为空
     */
    private String suggestion;

    /**
     * The three-argument form is for items with no suggestion; it passes null for it.
     */
    public InspectionItem(String category, String status, String message) {
        this(category, status, message, null);
    }
}
