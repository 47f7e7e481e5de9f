/*
 * Renames library book files from a naming rule and keeps the book rows in LibraryBookMapper in
 * step with them. Both public methods load each book by id and build its new name with applyRule.
 * They number books by their position in the input list, starting at 1, so a preview and a later
 * execution over the same list give the same names. previewRename only computes names, while
 * executeRename renames the file inside its current folder and then updates the row.
 */
package com.norronex.converter.library.impl;

import com.norronex.converter.entity.LibraryBook;
import com.norronex.converter.library.BatchRenameService;
import com.norronex.converter.library.RenamePreview;
import com.norronex.converter.library.RenameResult;
import com.norronex.converter.mapper.LibraryBookMapper;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BatchRenameServiceImpl implements BatchRenameService {

    @Autowired
    private LibraryBookMapper libraryBookMapper;

    /**
     * Matches {seq} or {seq:N}, capturing N as the zero-padding width.
     */
    private static final Pattern SEQ_PATTERN = Pattern.compile("\\{seq(?::(\\d+))?\\}");
    private static final Set<String> VARIABLE_NAMES = Set.of(
            "title", "author", "publisher", "year", "format", "isbn"
    );

    @Override
    public List<RenamePreview> previewRename(List<Long> bookIds, String rule) {
        List<RenamePreview> previews = new ArrayList<>();
        
        // Missing ids are left out of the previews, but the counter still advances, so each
        // remaining book keeps the number executeRename gives it.
        for (int i = 0; i < bookIds.size(); i++) {
            Long bookId = bookIds.get(i);
            LibraryBook book = libraryBookMapper.selectOneById(bookId);
            
            if (book != null) {
                String oldName = book.getFileName();
                String newName = applyRule(book, rule, i + 1);
                previews.add(new RenamePreview(bookId, oldName, newName));
            }
        }
        
        return previews;
    }

    @Override
    public List<RenameResult> executeRename(List<Long> bookIds, String rule) {
        List<RenameResult> results = new ArrayList<>();
        
        for (int i = 0; i < bookIds.size(); i++) {
            Long bookId = bookIds.get(i);
            LibraryBook book = libraryBookMapper.selectOneById(bookId);
            
            // A missing book gives a failed result with empty names and no error text.
            if (book == null) {
                results.add(new RenameResult(bookId, "", "", false));
                continue;
            }
            
            String oldName = book.getFileName();
            String newName = applyRule(book, rule, i + 1);
            
            // Starts as a success; each failure branch below turns it into a failure and sets the
            // error.
            RenameResult result = new RenameResult(bookId, oldName, newName, true);
            
            try {
                File oldFile = new File(book.getFilePath());
                if (oldFile.exists()) {
                    File newFile = new File(oldFile.getParent(), newName);
                    // Rejects names that leave the folder: a rule such as "../{title}" resolves to
                    // the grandparent folder and fails here.
                    if (!isInSameFolder(oldFile, newFile)) {
                        result.setSuccess(false);
                        result.setError("文件重命名失败");
                    } else if (newFile.exists() && !newFile.getCanonicalFile().equals(oldFile.getCanonicalFile())) {
                        // Never replaces another file, such as a book with the same title.
                        result.setSuccess(false);
                        result.setError("目标文件已存在");
                    } else if (oldFile.renameTo(newFile)) {
                        // The row changes only after the disk rename has succeeded, so the stored
                        // path and name follow the file.
                        book.setFilePath(oldFile.getParent() + "/" + newName);
                        book.setFileName(newName);
                        book.setUpdatedAt(LocalDateTime.now());
                        libraryBookMapper.update(book);
                    } else {
                        result.setSuccess(false);
                        result.setError("文件重命名失败");
                    }
                } else {
                    result.setSuccess(false);
                    result.setError("文件重命名失败");
                }
            } catch (Exception e) {
                result.setSuccess(false);
                result.setError(e.getMessage());
            }
            
            results.add(result);
        }
        
        return results;
    }

    /**
     * Substitutes the book fields, then the sequence number, then makes sure the original
     * extension is present. Example: rule "{author} - {title}" with author "Ann", title "A/B" and
     * file "x.epub" gives "Ann - A_B.epub".
     */
    private String applyRule(LibraryBook book, String rule, int seq) {
        String result = rule;
        
        result = result.replace("{title}", sanitizeFileName(book.getTitle() != null ? book.getTitle() : book.getFileName()));
        result = result.replace("{author}", sanitizeFileName(book.getAuthor() != null ? book.getAuthor() : "未知作者"));
        result = result.replace("{publisher}", sanitizeFileName(book.getPublisher() != null ? book.getPublisher() : "未知出版社"));
        result = result.replace("{year}", extractYear(book.getPublishDate()));
        // Format and isbn go in as stored, without sanitizing; a null gives an empty string.
        result = result.replace("{format}", book.getFormat() != null ? book.getFormat() : "");
        result = result.replace("{isbn}", book.getIsbn() != null ? book.getIsbn() : "");
        
        Matcher seqMatcher = SEQ_PATTERN.matcher(result);
        StringBuffer sb = new StringBuffer();
        while (seqMatcher.find()) {
            String width = seqMatcher.group(1);
            String seqStr;
            if (width != null) {
                // A width too large for int makes parseInt throw, and the exception leaves both
                // public methods because applyRule runs outside the try.
                int padding = Integer.parseInt(width);
                // A width of 0 means no padding.
                seqStr = padding > 0 ? String.format("%0" + padding + "d", seq) : String.valueOf(seq);
            } else {
                seqStr = String.valueOf(seq);
            }
            // seqStr holds only digits, so the special handling of $ and backslash in
            // appendReplacement cannot change it. With seq 7, {seq:3} gives 007, and {seq} or
            // {seq:0} gives 7.
            seqMatcher.appendReplacement(sb, seqStr);
        }
        seqMatcher.appendTail(sb);
        result = sb.toString();
        
        String ext = getExtension(book.getFileName());
        // The comparison ignores case, so a rule ending in ".PDF" for a .pdf file gets no second
        // extension.
        if (!result.toLowerCase().endsWith("." + ext.toLowerCase())) {
            result = result + "." + ext;
        }
        
        return result;
    }

    /**
     * Compares canonical parent folders, so "..", "." or separators inside the new name are
     * resolved before the check.
     */
    private boolean isInSameFolder(File oldFile, File newFile) throws IOException {
        File dir = oldFile.getAbsoluteFile().getParentFile();
        File targetDir = newFile.getAbsoluteFile().getCanonicalFile().getParentFile();
        return dir != null && targetDir != null && dir.getCanonicalFile().equals(targetDir);
    }

    private String sanitizeFileName(String name) {
        // A null or empty value becomes a fixed placeholder.
        if (name == null || name.isEmpty()) {
            return "未知";
        }
        // Replaces each of \ / : * ? " < > | with an underscore, then trims surrounding spaces.
        return name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    /**
     * Gives the year as text: the first four characters of a string date, so "2019-05-01" gives
     * "2019", or the year of a LocalDate. Null, strings shorter than four characters and other
     * types fall back to the current year.
     */
    private String extractYear(Object date) {
        if (date == null) {
            return Year.now().toString();
        }
        try {
            if (date instanceof String dateStr) {
                if (dateStr.length() >= 4) {
                    return dateStr.substring(0, 4);
                }
            } else if (date instanceof LocalDate) {
                return String.valueOf(((LocalDate) date).getYear());
            }
        } catch (Exception ignored) {
        }
        return Year.now().toString();
    }

    private String getExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        // Returns the text after the last dot. A name with no dot, or with its only dot at index 0
        // as in ".hidden", gives "txt".
        return dotIndex > 0 ? fileName.substring(dotIndex + 1) : "txt";
    }
}
