/*
 * Shows a book's current file name next to the name a rename would give it.
 */
package com.norronex.converter.library;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 重命名预览
 */
@Data
@AllArgsConstructor
public class RenamePreview {

    private Long bookId;

    private String oldName;

    private String newName;
}
