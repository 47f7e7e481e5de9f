/*
 * Backs an e-book reader by merging and storing per-user reading progress, copying the percentage
 * and a status onto the library book, storing bookmarks and annotations, and loading a book's file
 * as bytes or as decoded text. Text decoding picks a charset from a byte-order mark, then from
 * counts of GBK-like versus UTF-8-like byte pairs, then from a trial UTF-8 decode. Daily reading
 * records are built from the progress rows found for a date, and a year heatmap keeps only days
 * whose summed minutes are positive. MOBI and AZW books are switched to a sibling EPUB only when
 * that file already exists on disk.
 */
package com.norronex.converter.service.impl;

import com.norronex.converter.entity.Annotation;
import com.norronex.converter.entity.Bookmark;
import com.norronex.converter.entity.LibraryBook;
import com.norronex.converter.entity.ReadingProgress;
import com.norronex.converter.mapper.AnnotationMapper;
import com.norronex.converter.mapper.BookmarkMapper;
import com.norronex.converter.mapper.LibraryBookMapper;
import com.norronex.converter.mapper.ReadingProgressMapper;
import com.norronex.converter.service.ReaderService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReaderServiceImpl implements ReaderService {

    @Autowired
    private ReadingProgressMapper progressMapper;

    @Autowired
    private BookmarkMapper bookmarkMapper;

    @Autowired
    private AnnotationMapper annotationMapper;

    @Autowired
    private LibraryBookMapper libraryBookMapper;

    /**
     * Returns the single progress row for this book and user. saveProgress uses the same lookup to
     * choose between update and insert.
     */
    @Override
    public ReadingProgress getProgress(Long bookId, String userId) {
        return progressMapper.findByBookId(bookId, userId);
    }

    /**
     * Treats the incoming object as a partial update: each null field is filled from the stored
     * row, so a client may send only its position. Reading minutes accumulate onto the stored
     * total, and afterwards the library book row is updated from the merged percent.
     */
    @Override
    public ReadingProgress saveProgress(ReadingProgress progress) {
        ReadingProgress existing = progressMapper.findByBookId(progress.getBookId(), progress.getUserId());
        LocalDateTime now = LocalDateTime.now();
        if (existing != null) {
            // Copies the stored id so that the update call receives the existing row's key.
            progress.setId(existing.getId());
            if (progress.getCurrentPosition() == null) {
                progress.setCurrentPosition(existing.getCurrentPosition());
            }
            if (progress.getCurrentCfi() == null) {
                progress.setCurrentCfi(existing.getCurrentCfi());
            }
            if (progress.getCurrentPage() == null) {
                progress.setCurrentPage(existing.getCurrentPage());
            }
            if (progress.getTotalPages() == null) {
                progress.setTotalPages(existing.getTotalPages());
            }
            if (progress.getProgressPercent() == null) {
                progress.setProgressPercent(existing.getProgressPercent());
            }
            if (progress.getFontSize() == null) {
                progress.setFontSize(existing.getFontSize());
            }
            if (progress.getFontFamily() == null) {
                progress.setFontFamily(existing.getFontFamily());
            }
            if (progress.getTheme() == null) {
                progress.setTheme(existing.getTheme());
            }
            if (progress.getLineHeight() == null) {
                progress.setLineHeight(existing.getLineHeight());
            }

            // A stored null counts as zero minutes, so the additions below never unbox null.
            Integer baseDuration = existing.getDurationMinutes() == null ? 0 : existing.getDurationMinutes();
            Integer providedDuration = progress.getDurationMinutes();
            // Zero or negative supplied minutes fall through to the elapsed-time estimate. For
            // example, a stored 30 plus a supplied 5 stores 35.
            if (providedDuration != null && providedDuration > 0) {
                progress.setDurationMinutes(baseDuration + providedDuration);
            } else {
                int deltaMinutes = 0;
                if (existing.getLastReadAt() != null) {
                    // For example, a gap of 3 minutes adds 3, a gap of 2 hours adds 10, and a
                    // lastReadAt later than now adds 0. With a stored 30, an idle hour and no
                    // supplied minutes, the result is 40.
                    long delta = Duration.between(existing.getLastReadAt(), now).toMinutes();
                    // Avoid huge jumps when returning to reading after idle time.
                    deltaMinutes = (int) Math.max(0, Math.min(delta, 10));
                }
                progress.setDurationMinutes(baseDuration + deltaMinutes);
            }
            // The delta above was measured from the old timestamp, so setting it now makes the
            // next save measure from this call.
            progress.setLastReadAt(now);
            progressMapper.update(progress);
        } else {
            // A new row has no earlier timestamp to estimate from, so it keeps the supplied
            // minutes, with null or a negative value replaced by 0.
            if (progress.getDurationMinutes() == null || progress.getDurationMinutes() < 0) {
                progress.setDurationMinutes(0);
            }
            progress.setLastReadAt(now);
            progressMapper.insert(progress);
        }

        // Runs after both branches and skips a missing book silently. Because the percent was
        // merged, a call that omits it keeps the previous value. A value of 100 or more gives
        // finished, 1 to 99 gives reading, and 0 or less, or null, gives unread.
        LibraryBook book = libraryBookMapper.selectOneById(progress.getBookId());
        if (book != null) {
            Integer progressPercent = progress.getProgressPercent() == null ? 0 : progress.getProgressPercent();
            book.setReadingProgress(progressPercent);
            book.setLastReadAt(now);
            if (progressPercent >= 100) {
                book.setReadingStatus("finished");
            } else if (progressPercent > 0) {
                book.setReadingStatus("reading");
            } else {
                book.setReadingStatus("unread");
            }
            libraryBookMapper.update(book);
        }

        // Returns the caller's own object, now carrying the merged fields, the minutes and the
        // timestamp.
        return progress;
    }

    @Override
    public List<Bookmark> getBookmarks(Long bookId) {
        return bookmarkMapper.findByBookId(bookId);
    }

    @Override
    public Bookmark addBookmark(Bookmark bookmark) {
        // The entity generates its own id before the insert, so the returned bookmark already
        // carries it.
        bookmark.generateId();
        bookmark.setCreatedAt(LocalDateTime.now());
        bookmarkMapper.insertBookmark(bookmark);
        return bookmark;
    }

    @Override
    public void deleteBookmark(Long bookmarkId) {
        bookmarkMapper.deleteById(bookmarkId);
    }

    @Override
    public List<Annotation> getAnnotations(Long bookId) {
        return annotationMapper.findByBookId(bookId);
    }

    @Override
    public Annotation addAnnotation(Annotation annotation) {
        // The id and creation time are set before the insert, so the returned object matches the
        // stored row.
        annotation.generateId();
        annotation.setCreatedAt(LocalDateTime.now());
        annotationMapper.insertAnnotation(annotation);
        return annotation;
    }

    @Override
    public void deleteAnnotation(Long annotationId) {
        annotationMapper.deleteById(annotationId);
    }

    /**
     * Reads the whole file into memory. An unknown book, a null path, a missing file and any read
     * error all return null, so callers see the same result for each.
     */
    @Override
    public byte[] getBookContent(Long bookId) {
        LibraryBook book = libraryBookMapper.selectOneById(bookId);
        if (book == null || book.getFilePath() == null) {
            return null;
        }
        
        try {
            File file = new File(book.getFilePath());
            if (!file.exists()) {
                return null;
            }
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes the whole file with the charset chosen by detectEncoding. The same null cases apply
     * as for getBookContent, and an unsupported charset name also ends in the catch block.
     */
    @Override
    public String getBookContentAsString(Long bookId) {
        LibraryBook book = libraryBookMapper.selectOneById(bookId);
        if (book == null || book.getFilePath() == null) {
            return null;
        }
        
        try {
            File file = new File(book.getFilePath());
            if (!file.exists()) {
                return null;
            }
            
            // Read file bytes and detect encoding
            byte[] bytes = Files.readAllBytes(file.toPath());
            
            // Try to detect encoding by checking BOM or using common encodings
            String encoding = detectEncoding(bytes);
            
            System.out.println("[ReaderService] Detected encoding: " + encoding);
            return new String(bytes, encoding);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Tries its checks in a fixed order: a UTF-8 BOM, a UTF-16 little- or big-endian BOM, a pair
     * count over the first 10000 bytes, a trial UTF-8 decode of the first 1000 bytes, and finally
     * GBK as the default.
     */
    private String detectEncoding(byte[] bytes) {
        // Check UTF-8 BOM
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            return "UTF-8";
        }
        
        // Check UTF-16 BOM
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
            return "UTF-16LE";
        }
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            return "UTF-16BE";
        }
        
        // Try to detect GBK vs UTF-8 by counting valid multi-byte sequences
        int gbkLikely = 0;
        int utf8Likely = 0;
        
        int sampleSize = Math.min(bytes.length, 10000);
        // Bytes are masked to 0..255 because Java bytes are signed. The loop stops one byte early
        // so that b2 always exists; an empty or one-byte array skips the loop and leaves both
        // counts at 0.
        for (int i = 0; i < sampleSize - 1; i++) {
            int b1 = bytes[i] & 0xFF;
            int b2 = bytes[i + 1] & 0xFF;
            
            // GBK two-byte sequence (0x81-0xFE followed by 0x40-0xFE)
            if (b1 >= 0x81 && b1 <= 0xFE && b2 >= 0x40 && b2 <= 0xFE) {
                gbkLikely++;
                i++; // Skip next byte
            }
            // 2-byte UTF-8 sequence (0xC0-0xDF followed by 0x80-0xBF)
            if (b1 >= 0xC0 && b1 <= 0xDF && b2 >= 0x80 && b2 <= 0xBF) {
                utf8Likely++;
            } else if (i < sampleSize - 2 && b1 >= 0xE0 && b1 <= 0xEF && b2 >= 0x80 && b2 <= 0xBF) {
                // 3-byte UTF-8
                utf8Likely += 2;
            }
        }
        
        // If GBK sequences are significantly more common, use GBK
        if (gbkLikely > utf8Likely * 1.5) {
            return "GBK";
        }
        
        // Try UTF-8 first
        try {
            // Only the first 1000 bytes are decoded for this test, cut back to the start of a
            // character so that a multi-byte sequence is not split.
            int testLength = Math.min(bytes.length, 1000);
            // Continuation bytes have the top bits 10, hence the mask with 0xC0 compared to 0x80.
            // If bytes 998 to 1000 are E4 BD A0, the cut steps back from 1000 to 998 and drops
            // that character. Files of 1000 bytes or fewer are decoded whole.
            while (testLength > 0 && testLength < bytes.length && (bytes[testLength] & 0xC0) == 0x80) {
                testLength--;
            }
            String test = new String(bytes, 0, testLength, "UTF-8");
            // Without replacement characters or typical GBK mojibake, it's likely valid UTF-8
            if (!test.contains("\uFFFD") && !test.contains("\u951f\u65a4\u62f7")) {
                return "UTF-8";
            }
        } catch (Exception e) {
            // UTF-8 failed
        }
        
        // Fallback to GBK for Chinese text
        return "GBK";
    }

    /**
     * Walks every day of the year, 365 or 366 of them, and calls getReadingRecordByDate once per
     * day. Only days with summed minutes above zero are kept, in date order.
     */
    @Override
    public List<Map<String, Object>> getHeatmapData(int year) {
        // Use ReadingProgress data to generate heatmap
        List<Map<String, Object>> result = new ArrayList<>();
        
        // Generate daily reading data from progress records
        LocalDate startDate = LocalDate.of(year, 1, 1);
        LocalDate endDate = LocalDate.of(year, 12, 31);
        
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        for (LocalDate date = startDate; !date.isAfter(endDate); date = date.plusDays(1)) {
            Map<String, Object> dayData = getReadingRecordByDate(date.format(formatter));
            // getReadingRecordByDate always stores an Integer under duration, so the cast to
            // Number succeeds.
            if (dayData != null && ((Number) dayData.getOrDefault("duration", 0)).intValue() > 0) {
                result.add(dayData);
            }
        }
        
        return result;
    }

    /**
     * Starts from a zero-filled map so that a day with no rows still has every key. Each progress
     * row found for the date adds its stored minutes and a book entry, while rows whose book no
     * longer exists are left out of both. For example, two rows with 40 and null minutes give a
     * duration of 40 and two entries, the second with 0.
     */
    @Override
    public Map<String, Object> getReadingRecordByDate(String date) {
        Map<String, Object> result = new HashMap<>();
        result.put("date", date);
        result.put("duration", 0);
        result.put("wordsRead", 0);
        result.put("pagesRead", 0);
        result.put("books", new ArrayList<>());
        
        List<ReadingProgress> progressList = progressMapper.findByDate(date);
        if (progressList != null && !progressList.isEmpty()) {
            int totalDuration = 0;
            int totalWords = 0;
            int totalPages = 0;
            List<Map<String, Object>> books = new ArrayList<>();
            
            for (ReadingProgress progress : progressList) {
                LibraryBook book = libraryBookMapper.selectOneById(progress.getBookId());
                if (book != null) {
                    int duration = progress.getDurationMinutes() != null ? progress.getDurationMinutes() : 0;
                    totalDuration += duration;
                    
                    Map<String, Object> bookInfo = new HashMap<>();
                    bookInfo.put("id", book.getId());
                    bookInfo.put("title", book.getTitle());
                    bookInfo.put("duration", duration);
                    books.add(bookInfo);
                }
            }
            
            result.put("duration", totalDuration);
            result.put("wordsRead", totalWords);
            result.put("pagesRead", totalPages);
            result.put("books", books);
        }
        
        return result;
    }

    /**
     * Only the row for user id "default" is looked up, and its minutes are replaced rather than
     * added. If no row exists, nothing is stored. A missing bookId makes the Number cast throw a
     * NullPointerException.
     */
    @Override
    public void saveReadingRecord(Map<String, Object> record) {
        // Sets the reading duration on the book's default progress record
        Long bookId = ((Number) record.get("bookId")).longValue();
        Integer duration = ((Number) record.getOrDefault("duration", 0)).intValue();
        
        ReadingProgress progress = progressMapper.findByBookId(bookId, "default");
        if (progress != null) {
            progress.setDurationMinutes(duration);
            progressMapper.update(progress);
        }
    }

    /**
     * Performs no conversion itself. For mobi, azw or azw3 it only looks for a prepared EPUB
     * beside the file. Any other format, including a null one (read as empty), returns converted
     * true with nothing changed.
     */
    @Override
    public Map<String, Object> convertBookForReading(Long bookId) {
        Map<String, Object> result = new HashMap<>();
        LibraryBook book = libraryBookMapper.selectOneById(bookId);
        if (book == null || book.getFilePath() == null) {
            result.put("converted", false);
            result.put("error", "书籍不存在");
            return result;
        }

        String format = book.getFormat() != null ? book.getFormat().toLowerCase() : "";
        
        // If it's MOBI/AZW format, try to find converted EPUB version
        if (format.equals("mobi") || format.equals("azw") || format.equals("azw3")) {
            try {
                // Check if converted EPUB exists
                String convertedPath = book.getFilePath().replaceAll("(?i)\\.(mobi|azw3?)$", "_converted.epub");
                File convertedFile = new File(convertedPath);
                
                // A path the pattern leaves unchanged is the unconverted book itself.
                if (convertedPath.equals(book.getFilePath()) || !convertedFile.exists()) {
                    // If no converted file, return error
                    result.put("converted", false);
                    result.put("error", "MOBI/AZW3 格式需要预先转换，请在添加书籍时进行转换");
                    return result;
                }
                
                // Update book to use converted file
                book.setFilePath(convertedPath);
                book.setFormat("epub");
                libraryBookMapper.update(book);
                
                result.put("converted", true);
                result.put("message", "使用已转换的文件");
                return result;
            } catch (Exception e) {
                result.put("converted", false);
                result.put("error", "转换失败: " + e.getMessage());
                return result;
            }
        }

        result.put("converted", true);
        result.put("message", "该格式无需转换");
        return result;
    }
}
