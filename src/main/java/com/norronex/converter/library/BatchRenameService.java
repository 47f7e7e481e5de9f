/*
 * Declares how library book files are previewed and renamed by a naming rule.
 */
package com.norronex.converter.library;

import java.util.List;

public interface BatchRenameService {

    List<RenamePreview> previewRename(List<Long> bookIds, String rule);

    List<RenameResult> executeRename(List<Long> bookIds, String rule);
}
