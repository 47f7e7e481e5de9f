/*
 * Records the outcome of renaming one book's file: the old and new names, whether it worked, and
 * an error text.
 */
package com.norronex.converter.library;

import lombok.Data;

/**
 * 重命名结果
 */
@Data
public class RenameResult {

    private Long bookId;

    private String oldName;

    private String newName;

    private boolean success;

    private String error;

    /**
     * This constructor leaves error null; it can be set afterwards through its setter.
     */
    public RenameResult(Long bookId, String oldName, String newName, boolean success) {
        this.bookId = bookId;
        this.oldName = oldName;
        this.newName = newName;
        this.success = success;
    }
}
