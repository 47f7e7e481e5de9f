/*
 * Stores uploaded book files under a per-user folder of the configured upload directory, zips
 * selected files from that directory, and deletes week-old files from it every night. uploadFile
 * checks the file through FileUtil, writes it to disk, then scans the written copy and removes it
 * if the scan fails; its result is the stored path. packFiles and cleanTempFiles both work from
 * the same uploadDir root. Changing that property therefore moves where uploads land, where zips
 * are written and what the nightly cleanup removes.
 */
package com.norronex.converter.service.impl;

import com.norronex.converter.service.FileService;
import com.norronex.converter.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileServiceImpl implements FileService {
    
    private static final Logger log = LoggerFactory.getLogger(FileServiceImpl.class);

    /**
     * Defaults to ./uploads when the property is absent; a relative value resolves against the
     * process working directory.
     */
    @Value("${file.upload-dir:./uploads}")
    private String uploadDir;

    private final FileUtil fileUtil;

    /**
     * FileUtil does the validation, path building and scanning, so this class only orders those
     * steps and handles the disk I/O around them.
     */
    public FileServiceImpl(FileUtil fileUtil) {
        this.fileUtil = fileUtil;
    }

    /**
     * 上传文件
     */
    @Override
    public String uploadFile(MultipartFile file, String userId) throws Exception {
        // 1. 验证文件
        if (!fileUtil.validateFile(file)) {
            // The extension only feeds the error message; the message does not say whether the
            // format or the size caused the rejection.
            String ext = fileUtil.getFileExtension(file.getOriginalFilename());
            throw new IllegalArgumentException(
                "Invalid file format (" + ext + ") or size exceeded. " +
                "Supported formats: epub, mobi, pdf, txt, azw3, fb2, docx, doc");
        }

        // 2. 生成文件ID
        String fileId = UUID.randomUUID().toString();
        String fileName = file.getOriginalFilename();

        // 3. 生成安全路径
        String userUploadDir = uploadDir + File.separator + userId;
        String filePath = fileUtil.getSafePath(userUploadDir, fileName);

        // 4. 确保目录存在
        File dir = new File(userUploadDir);
        // mkdirs returning false counts as failure, so the exists check keeps an already present
        // folder from raising the IOException.
        if (!dir.exists()) {
            boolean created = dir.mkdirs();
            if (!created) {
                throw new IOException("Failed to create upload directory");
            }
        }

        // 5. 保存文件
        File dest = new File(filePath);
        // The file is written first because scanFile works on a File on disk, not on the upload
        // stream.
        file.transferTo(dest.toPath());

        // 6. 病毒扫描
        if (!scanFile(dest)) {
            // After a failed scan the written copy is removed before throwing, so nothing flagged
            // remains at the path.
            Files.delete(dest.toPath());
            throw new SecurityException("Security threat detected in file");
        }

        log.info("File uploaded successfully, fileId: {}", fileId);
        // The caller gets the disk path, not the generated fileId, which appears only in the log.
        return filePath;
    }

    /**
     * 文件扫描
     */
    @Override
    public boolean scanFile(File file) {
        // 调用文件验证工具进行安全扫描
        return fileUtil.scanVirus(file);
    }

    /**
     * 备份到云存储
     */
    @Override
    public String backupToCloud(File file) {
        // 占位实现：仅返回云存储地址
        log.info("Backing up file to cloud");
        // The result is built from the file name alone; this method neither reads nor sends the
        // file's contents.
        return "https://cloud-storage.example.com/" + file.getName();
    }

    /**
     * 打包文件
     */
    @Override
    public File packFiles(List<String> filePaths, String zipName) {
        Path uploadRoot = Paths.get(uploadDir).toAbsolutePath().normalize();
        // Characters other than ASCII letters, digits, hyphen and underscore become underscores,
        // e.g. "my books!" gives "my_books_". A null or blank name falls back to packed-files.
        String safeZipName = zipName != null && !zipName.isBlank() ? zipName.replaceAll("[^a-zA-Z0-9-_]", "_") : "packed-files";
        // The zip is written at the upload root, and FileOutputStream truncates any earlier zip
        // with the same name.
        File zipFile = uploadRoot.resolve(safeZipName + ".zip").toFile();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String filePath : filePaths) {
                Path target = Paths.get(filePath).toAbsolutePath().normalize();
                // Paths are normalized before the check, so "uploads/a/../../x" resolves outside
                // the root and is skipped rather than packed.
                if (!target.startsWith(uploadRoot)) {
                    log.warn("Skip packing file outside controlled dir");
                    continue;
                }
                // Missing paths and directories are passed over silently, so the zip may hold
                // fewer entries than requested, or none.
                if (Files.exists(target) && Files.isRegularFile(target)) {
                    // Entries use only the file name. A repeated name raises ZipException, which
                    // ends packing through the catch below with an exception to the caller.
                    zos.putNextEntry(new ZipEntry(target.getFileName().toString()));
                    Files.copy(target, zos);
                    zos.closeEntry();
                }
            }
        } catch (IOException e) {
            log.error("Failed to pack files", e);
            // A partial zip is not handed out as a result.
            zipFile.delete();
            throw new UncheckedIOException("Failed to pack files", e);
        }
        return zipFile;
    }

    /**
     * 定时清理临时文件
     */
    @Override
    @Scheduled(cron = "0 0 0 * * ?")
    public void cleanTempFiles() {
        log.info("Cleaning temporary files...");
        // A run at midnight on the 10th deletes regular files last modified before midnight on the
        // 3rd. Directories are left in place, even when emptied.
        Instant cutoff = Instant.now().minus(7, ChronoUnit.DAYS);
        try (Stream<Path> walk = Files.walk(Paths.get(uploadDir))) {
            walk
                    .filter(Files::isRegularFile)
                    .filter(path -> {
                        try {
                            return Files.getLastModifiedTime(path).toInstant().isBefore(cutoff);
                        } catch (IOException e) {
                            // A file whose modification time cannot be read is kept.
                            return false;
                        }
                    })
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch (IOException ignore) {
                            // skip undeletable files
                        }
                    });
        } catch (IOException e) {
            log.error("Failed to clean temp files", e);
        }
    }
}
