/*
 * File helpers for uploads and storage: checking an upload's size and extension against fixed
 * limits, computing an MD5 hex digest, building a storage path that must stay inside a base
 * directory, and deleting a directory tree. Validation reports failures by logging and returning
 * false, while getSafePath throws.
 */
package com.norronex.converter.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件工具类
 */
@Slf4j
@Component
public class FileUtil {

    // 支持的格式列表
    private static final List<String> SUPPORTED_FORMATS = Arrays.asList(
            "epub", "mobi", "pdf", "txt", "azw3", "fb2", "docx", "doc", "html", "htm", "chm"
    );

    // 最大文件大小 500MB
    private static final long MAX_FILE_SIZE = 500L * 1024 * 1024;

    /**
     * 验证文件（支持大小和格式）
     */
    public boolean validateFile(MultipartFile file) {
        if (file == null || file.isEmpty()) {
            log.warn("Upload failed: file is null or empty");
            return false;
        }

        // 验证文件大小
        if (file.getSize() > MAX_FILE_SIZE) {
            log.warn("Upload failed: file size {} exceeds max limit {}", file.getSize(), MAX_FILE_SIZE);
            return false;
        }

        // 验证文件扩展名
        String originalFilename = file.getOriginalFilename();
        String ext = getFileExtension(originalFilename);
        // The extension is compared in lowercase, so "Book.EPUB" passes; a name without a dot
        // gives "", which is never in the list.
        boolean supported = SUPPORTED_FORMATS.contains(ext.toLowerCase());
        if (!supported) {
            log.warn("Upload failed: extension '{}' not supported for file '{}'. Supported: {}", ext, originalFilename, SUPPORTED_FORMATS);
        }
        return supported;
    }

    /**
     * 获取文件扩展名
     */
    public String getFileExtension(String fileName) {
        if (fileName == null || !fileName.contains(".")) {
            return "";
        }
        // Takes the text after the last dot, so "a.tar.gz" gives "gz" and "name." gives "".
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    /**
     * 计算文件Hash（MD5）
     */
    public String calculateHash(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            // Streams the whole file through the digest instead of loading it into memory, and
            // returns the MD5 as a hex string.
            return DigestUtils.md5DigestAsHex(fis);
        }
    }

    /**
     * 简单病毒扫描（占位符）
     */
    public boolean scanVirus(File file) {
        // 此处暂时返回 true
        log.info("Scanning virus for file: {}", file.getName());
        return true;
    }

    /**
     * 获取文件存储路径，并创建所需的父目录
     */
    public String getSafePath(String baseDir, String fileName) {
        Path path = Paths.get(baseDir, fileName);
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        // Both sides are normalized before the check, so a name that climbs out with ".." is
        // rejected: base "/data" with "../etc/x" becomes "/etc/x" and throws. Path.startsWith
        // compares whole name elements, so "/data2/x" is not inside "/data".
        if (!path.toAbsolutePath().normalize().startsWith(base)) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        // Parent directories are created before returning; the file itself is not created.
        File dir = path.getParent().toFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Returns the joined path as given, not the normalized absolute form used for the check.
        return path.toString();
    }

    /**
     * 递归删除目录及文件
     */
    public static void deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        // listFiles gives null for a plain file or on an I/O error, so the loop is skipped and
        // only the final delete runs; delete results are not checked, so a partial removal goes
        // unreported.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDir(file);
                } else {
                    file.delete();
                }
            }
        }
        // Runs after the children because File.delete removes a directory only when it is empty.
        dir.delete();
    }
}
