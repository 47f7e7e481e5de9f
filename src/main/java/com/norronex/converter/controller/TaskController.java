/*
 * Provides the HTTP API for an e-book conversion workflow. Uploads store each file through
 * FileService and record a FileStorage row keyed by a generated id. Task submission takes an input
 * path from the request or from that row, keeps input and output paths inside a few allowed roots,
 * builds a PENDING ConversionTask, stores it through TaskService and hands it to
 * ConversionService. The other endpoints query, pause, resume, cancel, delete, clear and download
 * tasks, always for the fixed user "default_user". Most endpoints return a map with a success flag
 * plus data or a message instead of an HTTP error status; download uses HTTP status codes.
 */
package com.norronex.converter.controller;

import com.norronex.converter.entity.ConversionTask;
import com.norronex.converter.entity.FileStorage;
import com.norronex.converter.entity.table.ConversionTaskTableDef;
import com.norronex.converter.entity.table.FileStorageTableDef;
import com.norronex.converter.mapper.FileStorageMapper;
import com.norronex.converter.service.ConversionService;
import com.norronex.converter.service.FileService;
import com.norronex.converter.service.TaskService;
import com.norronex.converter.util.Result;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mybatisflex.core.query.QueryWrapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Tag(name = "任务管理", description = "转换任务相关接口")
@RestController
@RequestMapping("/api/convert")
public class TaskController {
    private static final Logger log = LoggerFactory.getLogger(TaskController.class);

    private final TaskService taskService;
    private final ConversionService conversionService;
    private final FileStorageMapper fileStorageMapper;
    private final FileService fileService;
    /**
     * Used only by toJsonSafely, to turn a task's options map into the JSON string stored on the
     * task.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Defaults to ./uploads when the property is absent; a relative value is resolved against the
     * working directory when isInAllowedDir treats it as an allowed root.
     */
    @Value("${file.upload-dir:./uploads}")
    private String uploadDir;

    public TaskController(TaskService taskService, ConversionService conversionService, FileStorageMapper fileStorageMapper, FileService fileService) {
        this.taskService = taskService;
        this.conversionService = conversionService;
        this.fileStorageMapper = fileStorageMapper;
        this.fileService = fileService;
    }

    @Operation(summary = "上传文件")
    @PostMapping("/upload")
    public Map<String, Object> upload(@RequestParam("file") MultipartFile file,
                                      @RequestParam(required = false) String userId) {
        try {
            // A null or empty userId becomes "default_user" and only affects where FileService
            // stores the file; every task created later uses "default_user" no matter which user
            // uploaded.
            String actualUserId = userId != null && !userId.isEmpty() ? userId : "default_user";
            String path = fileService.uploadFile(file, actualUserId);
            // A random UUID stored in the fileHash column and returned to the client as "id";
            // submitTask later finds the upload by matching FILE_HASH against this value.
            String fileId = UUID.randomUUID().toString();

            FileStorage storage = new FileStorage();
            // The row's own primary key is a second, separate UUID that is never returned to the
            // client.
            storage.setId(UUID.randomUUID().toString());
            storage.setFileHash(fileId);
            storage.setLocalPath(path);
            storage.setSize(file.getSize());
            storage.setCreatedAt(LocalDateTime.now());
            fileStorageMapper.insert(storage);

            Map<String, Object> fileInfo = new HashMap<>();
            fileInfo.put("id", fileId);
            fileInfo.put("name", file.getOriginalFilename());
            fileInfo.put("originalName", file.getOriginalFilename());
            fileInfo.put("size", file.getSize());
            fileInfo.put("path", path);
            fileInfo.put("status", "uploaded");

            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("file", fileInfo);
            return result;
        } catch (Exception e) {
            Map<String, Object> error = new HashMap<>();
            error.put("success", false);
            error.put("message", e.getMessage());
            return error;
        }
    }

    @Operation(summary = "批量上传文件")
    @PostMapping("/upload/batch")
    public Map<String, Object> uploadBatch(@RequestParam("files") MultipartFile[] files,
                                          @RequestParam(required = false) String userId) {
        try {
            String actualUserId = userId != null && !userId.isEmpty() ? userId : "default_user";
            List<Map<String, Object>> uploadedFiles = new ArrayList<>();
            
            // Files are handled in order, and the first exception jumps to the outer catch; files
            // before it are already stored and recorded, but the response reports only the
            // failure.
            for (MultipartFile file : files) {
                String path = fileService.uploadFile(file, actualUserId);
                String fileId = UUID.randomUUID().toString();
                
                FileStorage storage = new FileStorage();
                storage.setId(UUID.randomUUID().toString());
                storage.setFileHash(fileId);
                storage.setLocalPath(path);
                storage.setSize(file.getSize());
                storage.setCreatedAt(LocalDateTime.now());
                fileStorageMapper.insert(storage);
                
                Map<String, Object> fileInfo = new HashMap<>();
                fileInfo.put("id", fileId);
                fileInfo.put("name", file.getOriginalFilename());
                fileInfo.put("originalName", file.getOriginalFilename());
                fileInfo.put("size", file.getSize());
                fileInfo.put("path", path);
                fileInfo.put("status", "uploaded");
                uploadedFiles.add(fileInfo);
            }

            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("files", uploadedFiles);
            // Always empty here, because a failing file ends the whole batch in the catch below
            // instead of being collected.
            result.put("errors", new ArrayList<>());
            return result;
        } catch (Exception e) {
            Map<String, Object> error = new HashMap<>();
            error.put("success", false);
            error.put("message", e.getMessage());
            return error;
        }
    }

    @Operation(summary = "提交转换任务")
    @PostMapping
    @SuppressWarnings("unchecked")
    public Map<String, Object> submitTask(@RequestBody Map<String, Object> request) {
        Map<String, Object> result = new HashMap<>();
        try {
            String fileId = (String) request.get("fileId");
            String filePath = (String) request.get("filePath");
            String outputDir = (String) request.get("outputDir");
            // The unchecked cast means an "options" value that is not a JSON object raises
            // ClassCastException, which falls into the generic catch below.
            Map<String, Object> optionsMap = (Map<String, Object>) request.getOrDefault("options", new HashMap<>());
            String targetFormat = (String) optionsMap.get("targetFormat");

            // 优先使用请求中传入的 filePath，否则使用存储记录
            FileStorage storage = null;
            // The storage row is looked up only when no filePath was sent and a fileId was; a
            // non-empty filePath always wins over the stored path.
            if ((filePath == null || filePath.isEmpty()) && fileId != null) {
                storage = fileStorageMapper.selectOneByQuery(
                        QueryWrapper.create().where(FileStorageTableDef.FILE_STORAGE.FILE_HASH.eq(fileId))
                );
            }

            String finalPath = (filePath != null && !filePath.isEmpty()) ? filePath : (storage != null ? storage.getLocalPath() : null);
            // isBlank also rejects whitespace: a filePath of "  " is not empty, so it is chosen
            // above and then refused here.
            if (finalPath == null || finalPath.isBlank()) {
                // 明确提示用户需要选择文件
                result.put("success", false);
                result.put("message", "未提供文件路径，请通过「添加文件」选择要转换的文件");
                return result;
            }

            // 输入文件路径规范化（允许绝对路径）
            Path safeInputPath = validateInputPath(finalPath, "输入文件路径不合法");

            // 验证输入文件存在
            if (!Files.exists(safeInputPath) || !Files.isRegularFile(safeInputPath)) {
                result.put("success", false);
                result.put("message", "输入文件不存在: " + safeInputPath.toString());
                return result;
            }

            // 规范化输出目录，为空时使用默认目录
            Path safeOutputDir = validateOutputDir(outputDir);

            // 创建任务
            ConversionTask task = new ConversionTask();
            task.setId(UUID.randomUUID().toString());
            // Fixed to "default_user", which matches the filter used by listTasks and the clear
            // endpoints.
            task.setUserId("default_user");
            // 保留原始文件标识
            task.setFileId(fileId);
            // 存储规范化后的输出目录
            task.setOutputDir(safeOutputDir.toString());
            // 优先使用请求中传入的 fileName（原始文件名），否则使用磁盘上的文件名
            String displayName = (String) request.get("fileName");
            if (displayName == null || displayName.isEmpty()) {
                // getFileName is null only for a root path such as "/", in which case the fileId
                // is used as the name.
                displayName = (safeInputPath.getFileName() != null) ? safeInputPath.getFileName().toString() : fileId;
            }
            task.setFileName(displayName);
            // 从显示名推断源格式，无扩展名时默认 epub
            String ext = displayName.contains(".") ? displayName.substring(displayName.lastIndexOf(".") + 1) : "epub";
            // Caps the extension at 10 characters, so a name like "a.abcdefghijkl" stores
            // "abcdefghij".
            if (ext.length() > 10) ext = ext.substring(0, 10);
            task.setSourceFormat(ext);
            // The target format is lowercased, so "PDF" and "pdf" end up the same; when absent it
            // is "pdf".
            task.setTargetFormat(targetFormat != null ? targetFormat.toLowerCase() : "pdf");
            // 文件大小：优先使用存储记录，其次使用请求中的 size
            Long fileSize = storage != null ? storage.getSize().longValue() : 0L;
            // The request size is used only when no stored size was found or it was 0; a
            // non-integer such as "1.5" throws NumberFormatException, which is an
            // IllegalArgumentException and so is reported by the first catch.
            if (fileSize == 0 && request.get("size") != null) fileSize = Long.valueOf(request.get("size").toString());
            task.setFileSize(fileSize);
            task.setStatus("PENDING");
            task.setProgress(0);
            // savePath holds the normalized input path, which downloadFile later serves.
            task.setSavePath(safeInputPath.toString());  // 存储规范化后的输入路径
            task.setOptions(toJsonSafely(optionsMap));
            task.setCreateTime(LocalDateTime.now());
            task.setUpdateTime(LocalDateTime.now());

            // The task is created before startTask is called; if startTask throws, the created
            // task is not removed here and the caller still gets success false.
            taskService.createTask(task);
            conversionService.startTask(task);

            result.put("success", true);
            result.put("task", task);
            return result;
        } catch (IllegalArgumentException e) {
            // 参数校验错误
            log.error("提交转换任务失败 - 参数错误：{}", e.getMessage());
            result.put("success", false);
            result.put("message", e.getMessage());
            return result;
        } catch (Exception e) {
            // 详细记录异常信息 - 而不仅仅是消息
            log.error("提交转换任务失败 - 未知异常：{}", e.getMessage(), e);
            // 返回详细的错误信息供前端显示，便于调试
            result.put("success", false);
            // Falls back to a generic text when the exception has no message, for example a
            // NullPointerException.
            String detailedMsg = "启动转换失败：" + (e.getMessage() != null ? e.getMessage() : "未知错误");
            result.put("message", detailedMsg);
            // 在开发环境中附带异常类名
            if (System.getProperty("user.dir") != null && System.getProperty("user.dir").contains("target")) {
                result.put("debug", e.getClass().getName());
            }
            return result;
        }
    }

    @Operation(summary = "查询所有任务 (根路径)")
    @GetMapping
    public Map<String, Object> listTasksRoot() {
        // Gives the same response as GET /list.
        return listTasks();
    }

    @Operation(summary = "批量提交转换任务")
    @PostMapping("/batch")
    @SuppressWarnings("unchecked")
    public Map<String, Object> submitBatchTasks(@RequestBody Map<String, Object> request) {
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> errors = new ArrayList<>();
        
        try {
            // A "files" value that is not a JSON array causes ClassCastException and the generic
            // catch below.
            List<Map<String, Object>> files = (List<Map<String, Object>>) request.get("files");
            
            // 检查文件列表是否为空
            if (files == null || files.isEmpty()) {
                result.put("success", false);
                result.put("message", "未选择要转换的文件");
                result.put("tasks", new ArrayList<>());
                result.put("errors", errors);
                return result;
            }
            
            String outputDir = (String) request.get("outputDir");
            Map<String, Object> optionsMap = (Map<String, Object>) request.getOrDefault("options", new HashMap<>());
            String targetFormat = (String) optionsMap.get("targetFormat");

            // 规范化输出目录，为空时使用默认目录
            Path safeOutputDir = validateOutputDir(outputDir);

            List<ConversionTask> tasks = new ArrayList<>();

            // Invalid entries are skipped and recorded instead of stopping the loop: for files
            // [valid, no path, valid] two tasks are created and errors holds one entry with index
            // 1.
            for (int i = 0; i < files.size(); i++) {
                Map<String, Object> fileMap = files.get(i);
                String fileId = (String) fileMap.get("id");
                String filePath = (String) fileMap.get("path");

                // 优先使用传入的 path，否则查询存储记录
                FileStorage storage = null;
                if ((filePath == null || filePath.isEmpty()) && fileId != null) {
                    storage = fileStorageMapper.selectOneByQuery(
                            QueryWrapper.create().where(FileStorageTableDef.FILE_STORAGE.FILE_HASH.eq(fileId))
                    );
                }

                String finalPath = (filePath != null && !filePath.isEmpty()) ? filePath : (storage != null ? storage.getLocalPath() : null);

                // 跳过无效文件而不是创建错误任务
                if (finalPath == null || finalPath.isBlank()) {
                    // The index is the entry's position in the request's files list, so the client
                    // can match each error to the file it sent.
                    errors.add(Map.of("index", i, "message", "未提供文件路径"));
                    continue;
                }

                // 输入文件路径规范化（允许绝对路径）
                Path safeInputPath;
                // Only a path failure is caught per file; other exceptions in this loop still end
                // the whole batch.
                try {
                    safeInputPath = validateInputPath(finalPath, "批量任务中存在非法输入路径");
                } catch (IllegalArgumentException e) {
                    // 跳过此路径
                    errors.add(Map.of("index", i, "message", e.getMessage()));
                    continue;
                }

                if (!Files.exists(safeInputPath) || !Files.isRegularFile(safeInputPath)) {
                    errors.add(Map.of("index", i, "message", "文件不存在: " + safeInputPath.toString()));
                    continue;
                }

                ConversionTask task = new ConversionTask();
                task.setId(UUID.randomUUID().toString());
                task.setUserId("default_user");
                // 保留原始文件标识
                task.setFileId(fileId);
                // 存储规范化后的输出目录
                task.setOutputDir(safeOutputDir.toString());
                // 优先使用请求中传入的 name（原始文件名），否则使用磁盘上的文件名
                String displayName = (String) fileMap.get("name");
                if (displayName == null || displayName.isEmpty()) {
                    displayName = (safeInputPath.getFileName() != null) ? safeInputPath.getFileName().toString() : fileId;
                }
                task.setFileName(displayName);
                // 从显示名推断源格式，无扩展名时默认 epub
                String ext = displayName.contains(".") ? displayName.substring(displayName.lastIndexOf(".") + 1) : "epub";
                if (ext.length() > 10) ext = ext.substring(0, 10);
                task.setSourceFormat(ext);
                task.setTargetFormat(targetFormat != null ? targetFormat.toLowerCase() : "pdf");
                // 文件大小：优先使用存储记录，其次使用请求中的 size
                Long fileSize = storage != null ? storage.getSize().longValue() : 0L;
                // A non-integer size here throws NumberFormatException and ends the whole batch in
                // the IllegalArgumentException catch, after earlier tasks in the loop were already
                // created.
                if (fileSize == 0 && fileMap.get("size") != null) fileSize = Long.valueOf(fileMap.get("size").toString());
                task.setFileSize(fileSize);
                task.setStatus("PENDING");
                task.setProgress(0);
                task.setSavePath(safeInputPath.toString());  // 存储规范化后的输入路径
                task.setOptions(toJsonSafely(optionsMap));
                task.setCreateTime(LocalDateTime.now());
                task.setUpdateTime(LocalDateTime.now());

                // Tasks are created one at a time but not started until the loop has finished.
                taskService.createTask(task);
                tasks.add(task);
            }

            // 如果没有有效任务，返回错误而不是启动空批量任务
            if (tasks.isEmpty()) {
                result.put("success", false);
                // When every file failed, only the first error's message is quoted: with two
                // missing files the text ends with "未提供文件路径", and the full list is in errors.
                result.put("message", errors.isEmpty() ? "没有可用的文件可转换" : "所有文件均无法转换: " + errors.get(0).get("message"));
                result.put("tasks", tasks);
                result.put("errors", errors);
                return result;
            }

            // All valid tasks are passed in one call, and only when at least one exists.
            conversionService.startBatchTasks(tasks);

            result.put("success", true);
            result.put("tasks", tasks);
            result.put("errors", errors);
            return result;
        } catch (IllegalArgumentException e) {
            // 参数校验错误
            log.error("批量转换任务失败 - 参数错误：{}", e.getMessage());
            result.put("success", false);
            result.put("message", e.getMessage());
            // The returned task list is empty even if some tasks were already created before the
            // exception.
            result.put("tasks", new ArrayList<>());
            result.put("errors", errors);
            return result;
        } catch (Exception e) {
            // 详细记录异常信息
            log.error("批量转换任务失败 - 未知异常：{}", e.getMessage(), e);
            result.put("success", false);
            String detailedMsg = "启动转换失败：" + (e.getMessage() != null ? e.getMessage() : "未知错误");
            result.put("message", detailedMsg);
            result.put("tasks", new ArrayList<>());
            result.put("errors", errors);
            // 在开发环境中附带异常类名
            if (System.getProperty("user.dir") != null && System.getProperty("user.dir").contains("target")) {
                result.put("debug", e.getClass().getName());
            }
            return result;
        }
    }

    @Operation(summary = "查询任务进度")
    @GetMapping("/status/{id}")
    public Map<String, Object> getTaskStatus(@PathVariable String id) {
        // An unknown id gives success false with the id in the message, not an HTTP 404.
        ConversionTask task = taskService.getById(id);
        Map<String, Object> result = new HashMap<>();
        if (task == null) {
            result.put("success", false);
            result.put("message", "任务不存在: " + id);
            return result;
        }
        result.put("success", true);
        result.put("task", task);
        // Progress and status are also copied to the top level, beside the full task object.
        result.put("progress", task.getProgress());
        result.put("status", task.getStatus());
        return result;
    }

    @Operation(summary = "暂停任务")
    @GetMapping("/pause/{id}")
    public Map<String, Object> pauseTask(@PathVariable String id) {
        // Always reports success true; the response does not reflect what pauseTask did.
        conversionService.pauseTask(id);
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }

    @Operation(summary = "恢复任务")
    @GetMapping("/resume/{id}")
    public Map<String, Object> resumeTask(@PathVariable String id) {
        conversionService.resumeTask(id);
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }

    @Operation(summary = "取消任务")
    @GetMapping("/cancel/{id}")
    public Map<String, Object> cancelTask(@PathVariable String id) {
        // Cancelling only sets the status to CANCELLED with the reason "User cancelled" through
        // TaskService.
        taskService.updateStatus(id, "CANCELLED", "User cancelled");
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }

    @Operation(summary = "删除任务")
    @DeleteMapping("/{id}")
    public Result<Void> deleteTask(@PathVariable String id) {
        taskService.deleteTask(id);
        // Unlike the other endpoints, this one answers with the Result wrapper instead of a plain
        // map.
        return Result.success(null);
    }

    @Operation(summary = "清空所有任务")
    @DeleteMapping("/clear")
    public Map<String, Object> clearTasks() {
        // Removes every task of "default_user" whatever its status or IS_DELETED value.
        taskService.remove(QueryWrapper.create().where(ConversionTaskTableDef.CONVERSION_TASK.USER_ID.eq("default_user")));
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }

    @Operation(summary = "清空已完成任务")
    @DeleteMapping("/clear/completed")
    public Map<String, Object> clearCompletedTasks() {
        // Only tasks of "default_user" whose status is exactly "COMPLETED" are removed.
        taskService.remove(QueryWrapper.create()
                .where(ConversionTaskTableDef.CONVERSION_TASK.USER_ID.eq("default_user"))
                .and(ConversionTaskTableDef.CONVERSION_TASK.STATUS.eq("COMPLETED")));
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }

    @Operation(summary = "查询所有任务")
    @GetMapping("/list")
    public Map<String, Object> listTasks() {
        // Rows with IS_DELETED other than 0 are hidden, and the newest task comes first.
        List<ConversionTask> tasks = taskService.list(
                QueryWrapper.create()
                        .where(ConversionTaskTableDef.CONVERSION_TASK.USER_ID.eq("default_user"))
                        .and(ConversionTaskTableDef.CONVERSION_TASK.IS_DELETED.eq(0))
                        .orderBy(ConversionTaskTableDef.CONVERSION_TASK.CREATE_TIME.desc())
        );
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("tasks", tasks);
        return result;
    }

    @Operation(summary = "下载转换后的文件")
    @GetMapping("/download/{id}")
    public ResponseEntity<Resource> downloadFile(@PathVariable String id) {
        ConversionTask task = taskService.getById(id);
        // A missing task or a task without savePath gives an HTTP 404 with no body.
        if (task == null || task.getSavePath() == null) {
            return ResponseEntity.notFound().build();
        }

        try {
            File file = new File(task.getSavePath());
            if (!file.exists()) {
                return ResponseEntity.notFound().build();
            }

            Path path = Paths.get(file.getAbsolutePath());
            // The file is served as a UrlResource built from its absolute file URI.
            UrlResource resource = new UrlResource(path.toUri());

            // The filename is passed with UTF-8 so that non-ASCII names are encoded in the
            // Content-Disposition header.
            ContentDisposition contentDisposition = ContentDisposition.builder("attachment")
                    .filename(file.getName(), StandardCharsets.UTF_8)
                    .build();

            return ResponseEntity.ok()
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition.toString())
                    .body(resource);
        } catch (Exception e) {
            // Any exception while building the response gives an HTTP 500 with an empty body.
            return ResponseEntity.internalServerError().build();
        }
    }

    /**
     * 验证输出目录 - 须位于上传目录、系统临时目录或用户下载目录之内
     * @param outputDir 前端传入的输出目录或为空
     * @return 规范化后的输出路径（对于 null/blank 返回默认目录）
     */
    private Path validateOutputDir(String outputDir) {
        // 省略或为空时使用系统临时目录作为 fallback
        if (outputDir == null || outputDir.isBlank()) {
            // 默认输出到系统临时目录下的 ebook-converter-output
            String defaultOutputDir = System.getProperty("java.io.tmpdir") + File.separator + "ebook-converter-output";
            // The default is java.io.tmpdir plus "ebook-converter-output", for example
            // /tmp/ebook-converter-output, which lies inside an allowed root.
            Path outputPath = Paths.get(defaultOutputDir).toAbsolutePath().normalize();
            try {
                // A failure to create the directory is ignored, so the task can still receive a
                // path that does not exist.
                Files.createDirectories(outputPath);
            } catch (Exception ignored) {}
            return outputPath;
        }

        // 只接受上传目录、系统临时目录或用户下载目录之内的目录（使用规范化后的绝对路径）
        try {
            // A relative outputDir is resolved against the working directory, and normalize
            // removes ".." steps, so "/tmp/../etc" becomes "/etc" and fails the check below.
            Path target = Paths.get(outputDir).toAbsolutePath().normalize();
            if (!isInAllowedDir(target)) {
                // A plain IllegalArgumentException is not an InvalidPathException, so it skips the
                // catch below and reaches the caller's IllegalArgumentException handler.
                throw new IllegalArgumentException("输出目录不在允许的目录内: " + outputDir);
            }
            // 尝试创建目录（如果不存在），失败时忽略
            try { Files.createDirectories(target); } catch (Exception ignored) {}
            return target;
        } catch (InvalidPathException e) {
            // 回退到默认目录
            String defaultOutputDir = System.getProperty("java.io.tmpdir") + File.separator + "ebook-converter-output";
            // Only a malformed path reaches this fallback; unlike the blank case above, it does
            // not create the directory.
            return Paths.get(defaultOutputDir).toAbsolutePath().normalize();
        }
    }

    /** 输入路径规范化后须位于上传目录、系统临时目录或用户下载目录之内 */
    private Path validateInputPath(String inputPath, String errorMsg) {
        // 接受相对路径或绝对路径
        if (inputPath == null || inputPath.isBlank()) {
            // The error text comes from the caller, so single and batch submits report their own
            // wording.
            throw new IllegalArgumentException(errorMsg);
        }
        try {
            Path target = Paths.get(inputPath).toAbsolutePath().normalize();
            // 限制到与输出目录相同的允许目录
            if (!isInAllowedDir(target)) {
                throw new IllegalArgumentException(errorMsg);
            }
            return target;
        } catch (InvalidPathException e) {
            // A malformed path string becomes an IllegalArgumentException with its own message, so
            // the batch loop can record it as a per-file error.
            throw new IllegalArgumentException("路径格式不正确: " + inputPath);
        }
    }

    /** 允许的目录：上传目录、系统临时目录和用户下载目录 */
    private boolean isInAllowedDir(Path target) {
        // The roots are computed on every call: uploadDir, java.io.tmpdir and a Downloads folder
        // under user.home. Path.startsWith compares whole name elements, so /tmp/a/b.epub lies
        // under /tmp but /tmpx/b.epub does not.
        return Stream.of(uploadDir, System.getProperty("java.io.tmpdir"), System.getProperty("user.home") + File.separator + "Downloads")
                .anyMatch(root -> target.startsWith(Paths.get(root).toAbsolutePath().normalize()));
    }

    /** 将选项序列化为 JSON，null 时序列化为空对象 */
    private String toJsonSafely(Map<String, Object> optionsMap) {
        try {
            // A null map is written as "{}", so the stored options are always a JSON object
            // string.
            return objectMapper.writeValueAsString(optionsMap != null ? optionsMap : new HashMap<>());
        } catch (JsonProcessingException e) {
            // 序列化失败时作为参数错误抛出
            throw new IllegalArgumentException("任务参数格式错误");
        }
    }

}
