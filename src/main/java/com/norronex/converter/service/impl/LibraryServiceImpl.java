/*
 * Keeps a library of book records keyed by file path, backed by LibraryBookMapper, and derives
 * search results, reading state and statistics from them. addBook reuses an existing record for
 * the same path; otherwise it builds one with the next id after the current maximum and an
 * optional title taken from the file name. Search loads every record and filters in memory.
 * Per-category lists and the format and status counts come from dedicated mapper queries. Edits
 * other than insert and delete go through updateBook, which stamps updatedAt before saving, and
 * the batch methods repeat the single-book calls per id.
 */
package com.norronex.converter.service.impl;

import com.norronex.converter.entity.LibraryBook;
import com.norronex.converter.entity.table.LibraryBookTableDef;
import com.norronex.converter.mapper.LibraryBookMapper;
import com.norronex.converter.service.LibraryService;
import com.mybatisflex.core.query.QueryWrapper;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LibraryServiceImpl implements LibraryService {

    @Autowired
    private LibraryBookMapper libraryBookMapper;

    /**
     * 从文件名中提取后缀
     */
    private String getFileExtension(String fileName) {
        if (fileName == null || !fileName.contains(".")) {
            return "";
        }
        // Takes the text after the last dot: "book.epub" gives "epub", "a.tar.gz" gives "gz", and
        // a name with no dot gives "".
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    @Override
    public LibraryBook addBook(String filePath, boolean autoExtractMetadata) {
        try {
            File file = new File(filePath);
            // This exception is caught below and rewrapped, so callers see it with the "添加书籍失败"
            // prefix.
            if (!file.exists()) {
                throw new RuntimeException("文件不存在: " + filePath);
            }

            // 检查是否已存在
            LibraryBook existingBook = getByFilePath(filePath);
            // A path already in the library returns the stored record unchanged, without
            // refreshing size or metadata.
            if (existingBook != null) {
                return existingBook;
            }

            // 找到当前最大的ID，然后+1
            long maxId = 0;
            // The new id is one more than the largest non-null id: ids 3 and 7 give 8, and an
            // empty table gives 1. Each add therefore reads the whole table.
            List<LibraryBook> allBooks = libraryBookMapper.selectAll();
            for (LibraryBook b : allBooks) {
                if (b.getId() != null && b.getId() > maxId) {
                    maxId = b.getId();
                }
            }
            
            LibraryBook book = new LibraryBook();
            book.setId(maxId + 1);
            book.setFilePath(filePath);
            book.setFileName(file.getName());
            book.setFileSize(file.length());
            book.setFormat(getFileExtension(file.getName()));
            // New books start unread at progress 0, matching the states updateReadingProgress
            // moves through.
            book.setReadingStatus("unread");
            book.setReadingProgress(0);
            book.setAddedAt(LocalDateTime.now());
            book.setUpdatedAt(LocalDateTime.now());

            // 自动提取元数据
            if (autoExtractMetadata) {
                // When extraction is off, title and language stay unset on the inserted record.
                extractMetadata(book, file);
            }

            libraryBookMapper.insert(book);
            return book;
        } catch (Exception e) {
            // Any failure, including the missing-file case, surfaces as a RuntimeException
            // carrying the original as its cause.
            throw new RuntimeException("添加书籍失败: " + e.getMessage(), e);
        }
    }

    /**
     * 提取书籍元数据
     */
    private void extractMetadata(LibraryBook book, File file) {
        // 简化实现：使用文件名作为标题
        String fileName = file.getName();
        String title = fileName;
        int dotIndex = fileName.lastIndexOf('.');
        // Requiring dotIndex > 0 keeps a name like ".epub" whole as the title, while "a.b.epub"
        // gives "a.b".
        if (dotIndex > 0) {
            title = fileName.substring(0, dotIndex);
        }
        book.setTitle(title);
        book.setLanguage("zh");
    }

    @Override
    public LibraryBook getById(Long id) {
        return libraryBookMapper.selectOneById(id);
    }

    @Override
    public LibraryBook getByFilePath(String filePath) {
        // Matching is exact on the stored path string, so the same file reached through a
        // differently written path counts as a new book.
        return libraryBookMapper.selectOneByQuery(
            QueryWrapper.create()
                .where(LibraryBookTableDef.LIBRARY_BOOK.FILE_PATH.eq(filePath))
        );
    }

    @Override
    public List<LibraryBook> getAllBooks() {
        return libraryBookMapper.selectAll();
    }

    @Override
    public List<LibraryBook> searchBooks(String keyword, String format, String status, Long categoryId) {
        // Each filter below runs only when its argument is non-null and non-empty, and all active
        // filters must pass. With no arguments, every book is returned.
        List<LibraryBook> books = libraryBookMapper.selectAll();

        // 搜索过滤
        if (keyword != null && !keyword.isEmpty()) {
            books = books.stream()
                .filter(book -> {
                    String title = book.getTitle() != null ? book.getTitle().toLowerCase() : "";
                    String author = book.getAuthor() != null ? book.getAuthor().toLowerCase() : "";
                    String searchLower = keyword.toLowerCase();
                    // Keyword matching is a case-insensitive substring test on title or author.
                    // For example, "harry" matches the title "Harry Potter".
                    return title.contains(searchLower) || author.contains(searchLower);
                })
                .collect(Collectors.toList());
        }

        // 格式过滤
        if (format != null && !format.isEmpty()) {
            // Format compares case-insensitively, so "EPUB" finds "epub", and books with a null
            // format drop out whenever this filter is active.
            books = books.stream()
                .filter(book -> book.getFormat() != null && book.getFormat().equalsIgnoreCase(format))
                .collect(Collectors.toList());
        }

        // 阅读状态过滤
        if (status != null && !status.isEmpty()) {
            // Status, unlike format, must match exactly, including case.
            books = books.stream()
                .filter(book -> book.getReadingStatus() != null && book.getReadingStatus().equals(status))
                .collect(Collectors.toList());
        }

        // 分类过滤
        if (categoryId != null) {
            books = books.stream()
                .filter(book -> book.getCategoryId() != null && book.getCategoryId().equals(categoryId))
                .collect(Collectors.toList());
        }

        return books;
    }

    @Override
    public List<LibraryBook> getByCategoryId(Long categoryId) {
        return libraryBookMapper.findByCategoryId(categoryId);
    }

    @Override
    public void updateBook(LibraryBook book) {
        // Every edit routed here gets a fresh updatedAt, including progress and batch changes.
        book.setUpdatedAt(LocalDateTime.now());
        libraryBookMapper.update(book);
    }

    @Override
    public void deleteBook(Long id) {
        libraryBookMapper.deleteById(id);
    }

    @Override
    public void updateReadingProgress(Long bookId, Integer progress) {
        // An unknown id is ignored without error.
        LibraryBook book = getById(bookId);
        if (book != null) {
            book.setReadingProgress(progress);
            book.setLastReadAt(LocalDateTime.now());
            // progress is unboxed here, so it must be non-null. 100 or more gives finished, 1–99
            // gives reading, and 0 or below leaves the status as it was.
            if (progress >= 100) {
                book.setReadingStatus("finished");
            } else if (progress > 0) {
                book.setReadingStatus("reading");
            }
            updateBook(book);
        }
    }

    @Override
    public void updateReadingStatus(Long bookId, String status) {
        LibraryBook book = getById(bookId);
        if (book != null) {
            book.setReadingStatus(status);
            // lastReadAt is stamped even when only the status changes.
            book.setLastReadAt(LocalDateTime.now());
            updateBook(book);
        }
    }

    @Override
    public Map<String, Object> getStatistics() {
        Map<String, Object> stats = new HashMap<>();
        try {
            List<LibraryBook> allBooks = getAllBooks();
            
            // 总书籍数
            stats.put("totalBooks", allBooks.size());

            // 总占用空间
            long totalSize = allBooks.stream().mapToLong(LibraryBook::getFileSize).sum();
            // Summing file sizes throws if any record lacks one, which sends the whole result to
            // the fallback below.
            stats.put("totalSize", totalSize);

            // 格式分布
            List<Map<String, Object>> formatDist = getFormatDistribution();
            stats.put("formatDistribution", formatDist);

            // 阅读统计
            Map<String, Integer> readingStats = getReadingStats();
            stats.put("readingStats", readingStats);
        } catch (Exception e) {
            // 如果查询出错，返回空统计信息
            stats.put("totalBooks", 0);
            // On any exception, all four keys are reset together, so a partial result is never
            // returned.
            stats.put("totalSize", 0L);
            stats.put("formatDistribution", new HashMap<>());
            stats.put("readingStats", new HashMap<>());
        }

        return stats;
    }

    @Override
    public List<Map<String, Object>> getFormatDistribution() {
        try {
            // Errors give an empty list instead of an exception, so getStatistics still reports
            // the other figures.
            return libraryBookMapper.countByFormat();
        } catch (Exception e) {
            // 如果查询出错，返回空列表
            return new ArrayList<>();
        }
    }

    @Override
    public Map<String, Integer> getReadingStats() {
        Map<String, Integer> stats = new HashMap<>();
        try {
            // Any failure, including a row whose count is not a Number, leaves whatever statuses
            // were already added and ends silently.
            List<Map<String, Object>> counts = libraryBookMapper.countByReadingStatus();
            
            for (Map<String, Object> count : counts) {
                // Rows are read by the keys readingStatus (camel-cased) and count. Rows missing either
                // value are skipped, a repeated status overwrites the earlier one, and counts are
                // narrowed to int.
                Object statusObj = count.get("readingStatus");
                Object countObj = count.get("count");
                if (statusObj != null && countObj != null) {
                    String status = statusObj.toString();
                    int cnt = ((Number) countObj).intValue();
                    stats.put(status, cnt);
                }
            }
        } catch (Exception e) {
            // 如果查询出错，返回空统计
        }

        return stats;
    }

    @Override
    public void batchUpdate(List<Long> bookIds, Map<String, Object> updates) {
        // Only categoryId, readingStatus and readingProgress are applied. Other keys are ignored,
        // and each value must have the cast type or the loop stops partway.
        for (Long bookId : bookIds) {
            LibraryBook book = getById(bookId);
            if (book != null) {
                if (updates.containsKey("categoryId")) {
                    book.setCategoryId(((Number) updates.get("categoryId")).longValue());
                }
                if (updates.containsKey("readingStatus")) {
                    book.setReadingStatus((String) updates.get("readingStatus"));
                }
                if (updates.containsKey("readingProgress")) {
                    // Unlike updateReadingProgress, setting progress here does not change the
                    // reading status or lastReadAt.
                    book.setReadingProgress(((Number) updates.get("readingProgress")).intValue());
                }
                updateBook(book);
            }
        }
    }

    @Override
    public void batchDelete(List<Long> bookIds) {
        // Ids are deleted one at a time in list order, so a failure stops the loop after the
        // earlier deletions have happened.
        for (Long bookId : bookIds) {
            deleteBook(bookId);
        }
    }
}
