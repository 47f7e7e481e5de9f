/*
 * Runs stored conversion tasks. A task is looked up by id and handed to a pool of five worker
 * threads. Each worker runs processTask, which validates the input, picks a fidelity mode and
 * computes the output path. It then tries converters in a fixed cascade: the optional
 * high-fidelity pipelines and orchestrator (expert mode only), the Python scripts for DOCX to PDF
 * and PDF to DOCX, expert preprocessing into intermediate files, and finally
 * universal_converter.py or Calibre with flags from buildOptions. The first path that yields an
 * accepted output writes its save path, size and COMPLETED to the task row and pushes progress 100
 * through TaskService, while an unrecovered failure ends as FAILED with a message. The
 * runningTasks set is shared between submission and the scheduled recoverTasks, which resubmits
 * PENDING or PROCESSING tasks that are not in the set.
 */
package com.norronex.converter.service.impl;

import com.norronex.converter.core.ConversionOrchestrator;
import com.norronex.converter.core.FormatRegistry;
import com.norronex.converter.entity.ConversionTask;
import com.norronex.converter.entity.Metadata;
import com.norronex.converter.pipelines.EbookConversionPipeline;
import com.norronex.converter.pipelines.PdfConversionPipeline;
import com.norronex.converter.pipelines.WordConversionPipeline;
import com.norronex.converter.service.ConversionService;
import com.norronex.converter.service.MetadataService;
import com.norronex.converter.service.TaskService;
import com.norronex.converter.util.BreakpointManager;
import com.norronex.converter.util.CalibreUtil;
import com.norronex.converter.util.EncodingDetector;
import com.norronex.converter.util.FileUtil;
import com.norronex.converter.util.LayoutValidator;
import com.norronex.converter.util.PdfProcessor;
import com.norronex.converter.util.WordProcessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mybatisflex.core.update.UpdateChain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class ConversionServiceImpl implements ConversionService {

    private static final Logger log = LoggerFactory.getLogger(ConversionServiceImpl.class);

    /**
     * Required collaborators, all set once in the constructor. taskService serves both as the task
     * store (getById, searchTasks) and as the channel for progress and status updates that every
     * conversion path writes to.
     */
    private final TaskService taskService;
    private final MetadataService metadataService;
    private final CalibreUtil calibreUtil;
    private final BreakpointManager breakpointManager;
    private final WordProcessor wordProcessor;
    private final PdfProcessor pdfProcessor;
    private final LayoutValidator layoutValidator;
    /**
     * Fixed pool of five threads, so at most five processTask runs execute at once. Further
     * submissions wait in the executor's unbounded queue, still counted in runningTasks, in the
     * order they were submitted.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(5);

    /**
     * Ids of the tasks submitted to the pool and not yet finished in this process.
     */
    private final Set<String> runningTasks = ConcurrentHashMap.newKeySet();

    /**
     * The five optional beans below stay null when no bean of that type exists.
     * tryHighFidelityPipeline and the PDF fallback check each one before use, and a null
     * orchestrator switches off the whole high-fidelity path, dedicated pipelines included.
     */
    @Autowired(required = false)
    private ConversionOrchestrator conversionOrchestrator;

    @Autowired(required = false)
    private FormatRegistry formatRegistry;

    @Autowired(required = false)
    private WordConversionPipeline wordPipeline;

    @Autowired(required = false)
    private PdfConversionPipeline pdfPipeline;

    @Autowired(required = false)
    private EbookConversionPipeline ebookPipeline;

    /**
     * Only constructor, so Spring injects the seven required collaborators through it; the
     * optional pipeline fields are filled by field injection after construction.
     */
    public ConversionServiceImpl(TaskService taskService, MetadataService metadataService, 
                                CalibreUtil calibreUtil, BreakpointManager breakpointManager,
                                WordProcessor wordProcessor, PdfProcessor pdfProcessor,
                                LayoutValidator layoutValidator) {
        this.taskService = taskService;
        this.metadataService = metadataService;
        this.calibreUtil = calibreUtil;
        this.breakpointManager = breakpointManager;
        this.wordProcessor = wordProcessor;
        this.pdfProcessor = pdfProcessor;
        this.layoutValidator = layoutValidator;
    }

    @Override
    @Async
    public void startTask(String taskId) {
        log.info("Starting task by ID: {}", taskId);
        
        ConversionTask task = null;
        // Retry a few times until the task is found
        for (int i = 0; i < 5; i++) {
            task = taskService.getById(taskId);
            if (task != null) {
                break;
            }
            log.warn("Task {} not found, retry {}...", taskId, i + 1);
            try { Thread.sleep(300); } catch (InterruptedException e) {}
        }

        if (task == null) {
            log.error("Task {} not found in database after retries", taskId);
            return;
        }
        
        // Hands over to the object overload, so this async thread only does the lookup and the
        // real work runs on the fixed pool.
        startTask(task);
    }

    @Override
    public void startTask(ConversionTask task) {
        if (task == null) return;
        String taskId = task.getId();

        if ("COMPLETED".equals(task.getStatus())) {
            log.info("Task {} already completed", taskId);
            return;
        }

        log.info("Submitting task {} to executor pool", taskId);
        // The id goes into the set before submit, so a recoverTasks pass that runs while the task
        // is still queued already sees it as running and does not submit it again.
        runningTasks.add(taskId);
        executorService.submit(() -> {
            try {
                // processTask catches its own errors and writes FAILED itself. This catch only
                // logs anything that still escapes, so the worker thread survives for the next
                // queued task.
                processTask(task);
            } catch (Throwable e) {
                log.error("Unexpected error in async execution for task {}: {}", taskId, e.getMessage(), e);
            } finally {
                // Runs on success, failure and early return alike, so a finished or paused task
                // can later be picked up again by recoverTasks if its status is still PENDING or
                // PROCESSING.
                runningTasks.remove(taskId);
            }
        });
    }

    @Override
    public void startBatchTasks(List<ConversionTask> tasks) {
        if (tasks == null) return;
        log.info("Starting batch tasks, count: {}", tasks.size());
        for (ConversionTask task : tasks) {
            startTask(task);
        }
    }

    /**
     * Returns true only after the task row is already marked COMPLETED through
     * updateTaskOnSuccess, and false to tell processTask to continue with its other paths. It
     * tries the Word, PDF and Ebook pipelines in that order, each only if it reports support for
     * the pair. It then always tries the orchestrator as a last resort. A pipeline that succeeds
     * but whose file fails isOutputValidForTarget does not stop the search.
     */
    private boolean tryHighFidelityPipeline(ConversionTask task, String inputPath, String outputPath,
                                             String sourceFormat, String targetFormat, String taskId) {
        // Null formats become empty strings so the equals checks below cannot throw. The pipelines
        // themselves receive the sourceFormat and targetFormat arguments as passed, which
        // processTask has already lowercased.
        String src = sourceFormat == null ? "" : sourceFormat.toLowerCase();
        String tgt = targetFormat == null ? "" : targetFormat.toLowerCase();
        // Checked before anything else. For example, docx to epub or doc to pdf returns false at
        // once and never reaches a pipeline, so Word sources only get here for other targets such
        // as html.
        if (("doc".equals(src) || "docx".equals(src))
                && ("epub".equals(tgt) || "epub3".equals(tgt) || "mobi".equals(tgt) || "azw3".equals(tgt) || "pdf".equals(tgt))) {
            log.warn("[HighFidelity] Skip pipeline for {} -> {}, fallback to Python/Calibre for stability", src, tgt);
            return false;
        }
        // This check comes before the dedicated pipelines even though they do not use the
        // orchestrator, so without an orchestrator bean none of the three pipelines is tried
        // either.
        if (conversionOrchestrator == null) {
            log.debug("ConversionOrchestrator not available, skipping high-fidelity pipeline");
            return false;
        }

        try {
            // 首先尝试专用流水线（如果适用）
            if (wordPipeline != null && wordPipeline.supports(sourceFormat, targetFormat)) {
                log.info("[HighFidelity] Using WordConversionPipeline for {} -> {}", sourceFormat, targetFormat);
                
                WordConversionPipeline.PipelineRequest pipelineRequest = WordConversionPipeline.PipelineRequest.builder()
                        .inputPath(inputPath)
                        .targetFormat(targetFormat)
                        .outputPath(outputPath)
                        .enableValidation(true)
                        .embedFonts(true)
                        .fixedLayout(true)
                        .progressCallback(info -> {
                            taskService.updateProgress(taskId, info.getPercent());
                            if (info.getMessage() != null) {
                                taskService.updateStatus(taskId, "PROCESSING", info.getMessage());
                            }
                        })
                        .build();
                
                WordConversionPipeline.PipelineResult result = wordPipeline.convert(pipelineRequest);
                // Both conditions must hold to finish here: the pipeline reports success and its
                // output file passes the format check. Otherwise the code falls through to the PDF
                // and Ebook pipelines and then to the orchestrator.
                if (result.isSuccess()) {
                    if (isOutputValidForTarget(result.getOutputPath(), targetFormat)) {
                        log.info("[HighFidelity] WordPipeline success: {} bytes, duration: {}ms", 
                                result.getFileSize(), result.getDurationMs());
                        updateTaskOnSuccess(taskId, result.getOutputPath(), result.getFileSize());
                        return true;
                    }
                    log.warn("[HighFidelity] WordPipeline output invalid for target {}, fallback to Calibre", targetFormat);
                } else {
                    log.warn("[HighFidelity] WordPipeline failed: {}, trying fallback", result.getErrorMessage());
                }
            }

            // The PDF pipeline uses fixedLayout false to keep EPUB output reflowable. It differs
            // from the other two in that its error message is kept on the task object when it
            // fails.
            if (pdfPipeline != null && pdfPipeline.supports(sourceFormat, targetFormat)) {
                log.info("[HighFidelity] Using PdfConversionPipeline for {} -> {}", sourceFormat, targetFormat);
                
                PdfConversionPipeline.PipelineRequest pipelineRequest = PdfConversionPipeline.PipelineRequest.builder()
                        .inputPath(inputPath)
                        .targetFormat(targetFormat)
                        .outputPath(outputPath)
                        .enableValidation(true)
                        .fixedLayout(false)  // 对于EPUB保持流式
                        .embedFonts(true)
                        .progressCallback(info -> {
                            taskService.updateProgress(taskId, info.getPercent());
                            if (info.getMessage() != null) {
                                taskService.updateStatus(taskId, "PROCESSING", info.getMessage());
                            }
                        })
                        .build();
                
                PdfConversionPipeline.PipelineResult result = pdfPipeline.convert(pipelineRequest);
                if (result.isSuccess()) {
                    if (isOutputValidForTarget(result.getOutputPath(), targetFormat)) {
                        log.info("[HighFidelity] PdfPipeline success: {} bytes, duration: {}ms",
                                result.getFileSize(), result.getDurationMs());
                        updateTaskOnSuccess(taskId, result.getOutputPath(), result.getFileSize());
                        return true;
                    }
                    log.warn("[HighFidelity] PdfPipeline output invalid for target {}, fallback to Calibre", targetFormat);
                } else {
                    log.warn("[HighFidelity] PdfPipeline failed: {}, trying fallback", result.getErrorMessage());
                    // The message is stored only on the in-memory task, not in the database. If
                    // every later path also fails, processTask prefers this text as the
                    // user-facing FAILED message over the Calibre error text.
                    if (result.getErrorMessage() != null) {
                        task.setFailReason(result.getErrorMessage());
                    }
                }
            }

            // The Ebook pipeline request leaves fixedLayout at the builder's default and otherwise
            // mirrors the Word request.
            if (ebookPipeline != null && ebookPipeline.supports(sourceFormat, targetFormat)) {
                log.info("[HighFidelity] Using EbookConversionPipeline for {} -> {}", sourceFormat, targetFormat);
                
                EbookConversionPipeline.PipelineRequest pipelineRequest = EbookConversionPipeline.PipelineRequest.builder()
                        .inputPath(inputPath)
                        .targetFormat(targetFormat)
                        .outputPath(outputPath)
                        .enableValidation(true)
                        .embedFonts(true)
                        .progressCallback(info -> {
                            taskService.updateProgress(taskId, info.getPercent());
                            if (info.getMessage() != null) {
                                taskService.updateStatus(taskId, "PROCESSING", info.getMessage());
                            }
                        })
                        .build();
                
                EbookConversionPipeline.PipelineResult result = ebookPipeline.convert(pipelineRequest);
                if (result.isSuccess()) {
                    if (isOutputValidForTarget(result.getOutputPath(), targetFormat)) {
                        log.info("[HighFidelity] EbookPipeline success: {} bytes, duration: {}ms",
                                result.getFileSize(), result.getDurationMs());
                        updateTaskOnSuccess(taskId, result.getOutputPath(), result.getFileSize());
                        return true;
                    }
                    log.warn("[HighFidelity] EbookPipeline output invalid for target {}, fallback to Calibre", targetFormat);
                } else {
                    log.warn("[HighFidelity] EbookPipeline failed: {}, trying fallback", result.getErrorMessage());
                }
            }

            // 使用ConversionOrchestrator作为通用高保真路径
            log.info("[HighFidelity] Trying ConversionOrchestrator for {} -> {}", sourceFormat, targetFormat);
            
            // Reached whenever no dedicated pipeline finished the task, including after one of
            // them failed. enableFallback asks the orchestrator to try its own alternatives before
            // reporting failure.
            ConversionOrchestrator.ConversionRequest orchRequest = ConversionOrchestrator.ConversionRequest.builder()
                    .inputPath(inputPath)
                    .targetFormat(targetFormat)
                    .outputPath(outputPath)
                    .enableFallback(true)
                    .progressCallback(info -> {
                        taskService.updateProgress(taskId, info.getPercent());
                        if (info.getMessage() != null) {
                            taskService.updateStatus(taskId, "PROCESSING", info.getMessage());
                        }
                    })
                    .build();
            
            ConversionOrchestrator.ConversionResult orchResult = conversionOrchestrator.convert(orchRequest);
            if (!orchResult.isSuccess()) {
                log.warn("[HighFidelity] Orchestrator failed: {}", orchResult.getErrorMessage());
                return false;
            }

            // Same acceptance rule as the dedicated pipelines. Here a rejected file ends the
            // high-fidelity attempt, because no further pipeline is left to try.
            if (!isOutputValidForTarget(orchResult.getOutputPath(), targetFormat)) {
                log.warn("[HighFidelity] Orchestrator output invalid for target {}, fallback to Calibre", targetFormat);
                return false;
            }

            // The fidelity report is optional, and the log shows N/A when it is absent.
            log.info("[HighFidelity] Orchestrator success: {} bytes, duration: {}ms, fidelity: {}",
                    orchResult.getFileSize(), orchResult.getDurationMs(),
                    orchResult.getFidelityReport() != null ? orchResult.getFidelityReport().getOverallScore() : "N/A");
            updateTaskOnSuccess(taskId, orchResult.getOutputPath(), orchResult.getFileSize());
            return true;

        } catch (Exception e) {
            log.warn("[HighFidelity] Pipeline exception: {}, falling back to Calibre", e.getMessage());
            return false;
        }
    }

    /**
     * Writes the output path, size, COMPLETED, the update time and a cleared fail reason in one
     * update keyed by task id, then pushes progress 100 and the COMPLETED status through
     * taskService. Several success paths in processTask write their own update with only path,
     * size and status, so a change to the stored columns has to be made in each of them.
     */
    private void updateTaskOnSuccess(String taskId, String outputPath, long fileSize) {
        UpdateChain.of(ConversionTask.class)
                .set(ConversionTask::getSavePath, outputPath)
                .set(ConversionTask::getFileSize, fileSize)
                .set(ConversionTask::getStatus, "COMPLETED")
                .set(ConversionTask::getUpdateTime, LocalDateTime.now())
                .set(ConversionTask::getFailReason, null)
                .where(ConversionTask::getId).eq(taskId)
                .update();

        taskService.updateProgress(taskId, 100);
        taskService.updateStatus(taskId, "COMPLETED", null);
    }

    /**
     * Acceptance test for a produced file. A null or empty path, a missing file or a zero-length
     * file is rejected for every target. EPUB additionally needs three exact zip entries, PDF must
     * load with at least one page, and any other target passes on existence and size alone.
     */
    private boolean isOutputValidForTarget(String outputPath, String targetFormat) {
        if (outputPath == null || outputPath.isEmpty()) {
            return false;
        }
        File out = new File(outputPath);
        if (!out.exists() || out.length() <= 0) {
            return false;
        }

        String target = targetFormat == null ? "" : targetFormat.toLowerCase();
        if ("epub".equals(target) || "epub3".equals(target)) {
            // An EPUB passes only if mimetype, META-INF/container.xml and OEBPS/content.opf all
            // exist under those exact names. A valid book whose package file sits in another
            // folder is therefore rejected, and a file that is not a zip throws and yields false.
            try (ZipFile zip = new ZipFile(out)) {
                ZipEntry mimetypeEntry = zip.getEntry("mimetype");
                ZipEntry containerEntry = zip.getEntry("META-INF/container.xml");
                ZipEntry opfEntry = zip.getEntry("OEBPS/content.opf");
                return mimetypeEntry != null && containerEntry != null && opfEntry != null;
            } catch (Exception e) {
                log.warn("EPUB validation failed for {}: {}", outputPath, e.getMessage());
                return false;
            }
        }

        if ("pdf".equals(target)) {
            // PDFBox must be able to open the file and count its pages. Any load failure, such as
            // a truncated or password-protected file, yields false instead of an exception.
            try (PDDocument doc = Loader.loadPDF(out)) {
                int pageCount = doc.getNumberOfPages();
                if (pageCount <= 0) {
                    log.warn("PDF validation failed for {}: pageCount={}", outputPath, pageCount);
                    return false;
                }
                return true;
            } catch (Exception e) {
                log.warn("PDF validation failed for {}: {}", outputPath, e.getMessage());
                return false;
            }
        }

        // Targets such as docx, mobi, azw3, txt or html are only checked for a non-empty file
        // above.
        return true;
    }

    /**
     * Runs one task from start to finish on a pool thread and writes its final status itself. Each
     * success branch returns right after marking COMPLETED, so the order of the branches decides
     * which converter wins. Any Throwable, including the RuntimeExceptions thrown for bad input,
     * is turned into FAILED with the exception's message as the user-facing text.
     */
    private void processTask(ConversionTask task) {
        String taskId = task.getId();
        log.info("Processing task {}: {} -> {}", taskId, task.getSourceFormat(), task.getTargetFormat());
        
        try {
            // 检查是否已暂停
            if (breakpointManager.isPaused(taskId)) {
                log.info("Task {} is paused, skipping", taskId);
                taskService.updateStatus(taskId, "PAUSED", null);
                return;
            }
            
            // 更新状态为处理中
            taskService.updateStatus(taskId, "PROCESSING", null);
            
            // The input path comes from the savePath column. Every success path overwrites that
            // column with the output path, and startTask skips COMPLETED tasks, so a finished task
            // is not converted again from its own output.
            String inputPath = task.getSavePath();
            if (inputPath == null || inputPath.isEmpty()) {
                throw new RuntimeException("输入文件路径丢失");
            }
            
            File inputFile = new File(inputPath);
            if (!inputFile.exists()) {
                throw new RuntimeException("文件不存在: " + inputPath);
            }
            // The limit is 200 × 1024 × 1024 = 209,715,200 bytes. A file of exactly that size
            // passes, and one byte more fails the task with the size-limit message.
            if (inputFile.length() > 200 * 1024 * 1024) {
                throw new RuntimeException("文件超出大小限制（最大 200MB）");
            }
            // Zero-length files are rejected after the size check, before any format detection or
            // converter runs.
            if (inputFile.length() == 0) {
                throw new RuntimeException("输入文件为空，无法转换");
            }
            
            // 1. 获取格式和复杂度检测 - 只在所有前置验证通过后才检测复杂度
            String sourceFormat = task.getSourceFormat().toLowerCase();
            String targetFormat = task.getTargetFormat().toLowerCase();
            String taskOptions = task.getOptions() != null ? task.getOptions() : "";
            
            // 在所有验证通过后，才进行复杂度检测
            String detectedMode = detectFidelityMode(sourceFormat, inputPath, taskOptions);
            boolean expertMode = "ultimate_fidelity".equals(detectedMode);
            log.info("Auto Complexity Detection: source={}, detected mode={}, original options={}", 
                        sourceFormat, detectedMode, taskOptions);

            if (expertMode) {
                // Only logs known layout limits for two format pairs and never blocks the
                // conversion.
                checkCompatibility(sourceFormat, targetFormat);
            }
            
            // 2. PDF 专业级像素对齐预检 (Expert Level)
            if ("pdf".equals(sourceFormat)) {
                // Runs for every PDF source in every mode. The result is only logged and used to
                // set a progress message, but an exception here fails the whole task through the
                // outer catch.
                PdfProcessor.LayoutComplexity complexity = pdfProcessor.extractAtomicMetadata(inputPath);
                log.info("PDF Expert Atomic Metadata extracted: {} elements", complexity.getElementTree() != null ? complexity.getElementTree().size() : 0);
                if (complexity.isComplex()) {
                    taskService.updateStatus(taskId, "PROCESSING", "正在执行专家级像素对齐还原...");
                }
            }

            // 格式相同则无需转换
            if (sourceFormat.equals(targetFormat)) {
                // The identical-format check comes after the PDF analysis. sourceFormat is only
                // reassigned later, during expert preprocessing, so a pdf to pdf request always
                // stops here.
                throw new RuntimeException("输入和输出格式相同，无需转换");
            }

            // 3. 计算输出路径：去掉原扩展名后拼接目标扩展名
            String originalFileName = task.getFileName();
            if (originalFileName == null || originalFileName.isEmpty()) {
                originalFileName = inputFile.getName();
            }
            
            // 去掉原后缀
            String baseName = originalFileName.contains(".") ? 
                originalFileName.substring(0, originalFileName.lastIndexOf(".")) : originalFileName;
            
            // 使用任务配置的输出目录，如果没有则使用输入文件所在目录
            File outputFolder;
            // The "Downloads" keyword, in any case, maps to the Downloads folder under user.home.
            // Other relative names are resolved under user.home, and absolute paths are used as
            // given. The result of mkdirs is not checked here and is re-checked below.
            if (task.getOutputDir() != null && !task.getOutputDir().isEmpty()) {
                String dir = task.getOutputDir();
                
                // 处理 "Downloads" 关键字
                if (dir.equalsIgnoreCase("Downloads")) {
                    dir = System.getProperty("user.home") + File.separator + "Downloads";
                }
                
                File dirFile = new File(dir);
                if (dirFile.isAbsolute()) {
                    outputFolder = dirFile;
                } else {
                    // 如果是相对路径，相对于用户家目录
                    outputFolder = new File(System.getProperty("user.home"), dir);
                }

                // 确保目录存在
                if (!outputFolder.exists()) {
                    outputFolder.mkdirs();
                }
            } else {
                // Without a configured output directory, the output is written next to the input
                // file.
                outputFolder = inputFile.getParentFile();
            }
            
            // 检查并创建输出目录
            if (!outputFolder.exists() && !outputFolder.mkdirs()) {
                // 如果指定目录不可用，回退到临时目录
                outputFolder = new File(System.getProperty("java.io.tmpdir"));
            }
            
            // For example, file name "Book.docx", target "epub" and outputDir "Downloads" give
            // <user.home>/Downloads/Book.epub. Every converter below is pointed at this path,
            // except the HTML targets, which first write an intermediate HTMLZ.
            String outputPath = new File(outputFolder, baseName + "." + targetFormat).getAbsolutePath();
            
            log.info("Final absolute output path: {}", outputPath);

            // 3. 专家/高保真模式：优先尝试高保真流水线
            if (expertMode) {
                log.info("[Pipeline] Expert mode detected, trying high-fidelity pipeline first");
                if (tryHighFidelityPipeline(task, inputPath, outputPath, sourceFormat, targetFormat, taskId)) {
                    log.info("[Pipeline] High-fidelity pipeline succeeded, task completed");
                    return; // 成功，任务已完成
                }
                log.info("[Pipeline] High-fidelity pipeline failed, falling back to Calibre");
                // 失败则继续使用Calibre路径
            }
            
            // 3.5 预处理逻辑
            String processedInputPath = inputPath;
            
            // 0. DOCX -> PDF 通道：默认直接调用 Python 通用链路，失败再回退 Calibre/Java
            if ("docx".equals(sourceFormat) && "pdf".equals(targetFormat)) {
                log.info("DOCX to PDF: Python-first strategy enabled");
                try {
                    // 首先尝试 universal_converter.py（优先）
                    String universalScript = findPythonScript("universal_converter.py");
                    if (universalScript != null) {
                        // The script receives the same Calibre-style flags that buildOptions
                        // produces for the final conversion, computed from the original DOCX path.
                        List<String> pyOptions = buildOptions(task, inputPath);
                        // On a non-zero exit this call also stores the script's error text on the
                        // task object, which can later become the FAILED message if every fallback
                        // fails.
                        boolean universalSuccess = convertWithUniversalPython(task, inputPath, outputPath, pyOptions, universalScript);
                        if (universalSuccess && isOutputValidForTarget(outputPath, targetFormat)) {
                            log.info("Python universal docx->pdf conversion successful: {}", outputPath);
                            UpdateChain.of(ConversionTask.class)
                                    .set(ConversionTask::getSavePath, outputPath)
                                    .set(ConversionTask::getFileSize, new File(outputPath).length())
                                    .set(ConversionTask::getStatus, "COMPLETED")
                                    .where(ConversionTask::getId).eq(taskId)
                                    .update();
                            taskService.updateProgress(taskId, 100);
                            taskService.updateStatus(taskId, "COMPLETED", null);
                            return;
                        }
                        log.warn("Python universal docx->pdf failed, trying pandoc converter");
                    } else {
                        log.warn("universal_converter.py not found, trying pandoc converter");
                    }

                    // 回退：直接调用 pandoc_converter.py
                    String pythonResult = convertDocxToPdfWithPython(inputPath, outputPath);
                    if (pythonResult != null && isOutputValidForTarget(outputPath, targetFormat)) {
                        log.info("Python pandoc docx->pdf conversion successful: {}", outputPath);
                        UpdateChain.of(ConversionTask.class)
                                .set(ConversionTask::getSavePath, outputPath)
                                .set(ConversionTask::getFileSize, new File(outputPath).length())
                                .set(ConversionTask::getStatus, "COMPLETED")
                                .where(ConversionTask::getId).eq(taskId)
                                .update();
                        taskService.updateProgress(taskId, 100);
                        taskService.updateStatus(taskId, "COMPLETED", null);
                        return;
                    } else {
                        log.warn("Python docx->pdf chain failed, falling back to Calibre/Java pipeline");
                    }
                } catch (Exception e) {
                    log.warn("Python docx->pdf chain error: {}, falling back", e.getMessage());
                }
            }
            
            // A. 增强版 PDF 到 DOCX 路径 (使用 Python pdf2docx)
            log.info("Checking PDF to DOCX path: sourceFormat={}, targetFormat={}", sourceFormat, targetFormat);
            // Tried in every mode for PDF to DOCX. An existing target file is deleted first. If
            // the deletion fails, the message says the file is in use by another program, and that
            // message is rethrown below so the task fails with it instead of falling back.
            if ("pdf".equals(sourceFormat) && "docx".equals(targetFormat)) {
                log.info("PDF to DOCX: Attempting Python pdf2docx converter first");
                try {
                    // 确保目标文件不被占用，如果存在则删除
                    File targetFile = new File(outputPath);
                    if (targetFile.exists()) {
                        try {
                            if (!targetFile.delete()) {
                                throw new RuntimeException("目标文件 '" + targetFile.getName() + "' 正在被其他程序使用，请先关闭该文件后重试");
                            }
                        } catch (SecurityException se) {
                            throw new RuntimeException("没有权限覆盖目标文件: " + targetFile.getName());
                        }
                    }
                    
                    // 尝试使用 Python pdf2docx 转换
                    String pythonResult = convertPdfToDocxWithPython(inputPath, outputPath);
                    if (pythonResult != null && isOutputValidForTarget(outputPath, targetFormat)) {
                        log.info("Python pdf2docx conversion successful: {}", outputPath);
                        UpdateChain.of(ConversionTask.class)
                                .set(ConversionTask::getSavePath, outputPath)
                                .set(ConversionTask::getFileSize, new File(outputPath).length())
                                .set(ConversionTask::getStatus, "COMPLETED")
                                .where(ConversionTask::getId).eq(taskId)
                                .update();
                        taskService.updateProgress(taskId, 100);
                        taskService.updateStatus(taskId, "COMPLETED", null);
                        return;
                    } else {
                        log.warn("Python pdf2docx failed, falling back to POI method");
                    }
                } catch (Exception e) {
                    log.warn("Python pdf2docx error: {}, falling back to POI method", e.getMessage());
                    // 重新抛出特定的文件占用错误
                    if (e.getMessage() != null && e.getMessage().contains("正在被其他程序使用")) {
                        throw new RuntimeException(e.getMessage());
                    }
                }
            }
            
            // B. 专家预处理：确保源格式的“真迹”被提取到中间文件
            if (expertMode) {
                log.info("Expert Mode: Converting {} to Fixed-Layout PDF/HTML intermediate", sourceFormat);
                try {
                    String intermediatePath = null;
                    if ("pdf".equals(sourceFormat)) {
                        // Reached only when the Python pdf2docx attempt above did not finish the
                        // task. The target is deleted again for the same in-use check.
                        if ("docx".equals(targetFormat)) {
                            // PDF to Word 专用零位移路径
                            // 直接调用 POI 方案，避免 Calibre 分块重排
                            File targetFile = new File(outputPath);
                            if (targetFile.exists()) {
                                try {
                                    if (!targetFile.delete()) {
                                        throw new RuntimeException("目标文件 '" + targetFile.getName() + "' 正在被其他程序使用，请先关闭该文件后重试");
                                    }
                                } catch (SecurityException se) {
                                    throw new RuntimeException("没有权限覆盖目标文件: " + targetFile.getName());
                                }
                            }
                            String nativeDocx = pdfProcessor.convertToDocxDirectly(inputPath, outputPath);
                            // Success here means only that the returned file exists. Unlike the
                            // script paths, no isOutputValidForTarget check is made before marking
                            // COMPLETED.
                            if (new File(nativeDocx).exists()) {
                                log.info("Expert Mode: Native POI reconstruction successful: {}", nativeDocx);
                                UpdateChain.of(ConversionTask.class)
                                        .set(ConversionTask::getSavePath, nativeDocx)
                                        .set(ConversionTask::getFileSize, new File(nativeDocx).length())
                                        .set(ConversionTask::getStatus, "COMPLETED")
                                        .where(ConversionTask::getId).eq(taskId)
                                        .update();
                                taskService.updateProgress(taskId, 100);
                                taskService.updateStatus(taskId, "COMPLETED", null);
                                return;
                            }
                        } else if ("html".equals(targetFormat)) {
                            // After an HTML intermediate, sourceFormat becomes "html", so the PDF
                            // validation below is skipped. The target is html, so Calibre then
                            // writes an HTMLZ that is extracted later.
                            intermediatePath = pdfProcessor.convertToHtml(inputPath);
                            if (new File(intermediatePath).exists()) {
                                processedInputPath = intermediatePath;
                                sourceFormat = "html"; // 更新源格式为HTML以进行后续检查
                            }
                        } else if ("pdf".equals(targetFormat)) {
                            intermediatePath = inputPath + ".fixed.pdf";
                            pdfProcessor.clonePdfLossless(inputPath, intermediatePath);
                            processedInputPath = intermediatePath;
                        } else {
                            // 对于其他格式 (epub, mobi, fb2等)，强制提升为中间 PDF 以克隆页面
                            intermediatePath = inputPath + ".fixed.pdf";
                            pdfProcessor.clonePdfLossless(inputPath, intermediatePath);
                            processedInputPath = intermediatePath;
                        }
                    } else if ("docx".equals(sourceFormat)) {
                        // Word 原生提取为固定版式 PDF 中间件
                        intermediatePath = wordProcessor.convertToFixedLayoutPdf(inputPath);
                        if (new File(intermediatePath).exists()) {
                            processedInputPath = intermediatePath;
                            sourceFormat = "pdf";
                        }
                    }
                    if (processedInputPath != null) {
                        log.info("Expert Mode: Zero-Deviation Intermediate created: {} (format: {})", processedInputPath, sourceFormat);
                    }
                } catch (Exception e) {
                    log.error("Expert pre-processing failed: {}, checking fallback viability", e.getMessage());
                    // 重新抛出特定的文件占用错误，不进行回退
                    if (e.getMessage() != null && e.getMessage().contains("正在被其他程序使用")) {
                        throw new RuntimeException(e.getMessage());
                    }
                    // 不回退到普通模式，而是继续使用专家模式但不预处理
                }
            }

            // Checks processedInputPath, which in expert mode may be an intermediate PDF rather
            // than the uploaded file. A false result fails the task as damaged or encrypted.
            if ("pdf".equals(sourceFormat)) {
                if (!pdfProcessor.validateAndPreprocess(processedInputPath)) {
                    throw new RuntimeException("PDF 文件损坏或加密，无法转换");
                }
            } else if ("doc".equals(sourceFormat)) {
                try {
                    // 针对 .doc 格式，先转换为中间 HTML
                    processedInputPath = wordProcessor.convertToHtml(inputPath);
                    log.info("Word (.doc) file converted to intermediate HTML: {}", processedInputPath);
                } catch (Exception e) {
                    log.warn("Word pre-processing failed for .doc, falling back to original file: {}", e.getMessage());
                    processedInputPath = inputPath;
                }
            } else if ("docx".equals(sourceFormat)) {
                if ("html".equals(targetFormat)) {
                    try {
                        processedInputPath = wordProcessor.convertToHtml(inputPath);
                    } catch (Exception e) {
                        log.warn("Word pre-processing failed for docx->html: {}", e.getMessage());
                        processedInputPath = inputPath;
                    }
                } else {
                    // 对于其他格式，直接使用原始 docx，让 Calibre 处理
                    processedInputPath = inputPath;
                }
            }

            // Word -> HTML 转换
            boolean isWordToHtml = ("doc".equals(sourceFormat) || "docx".equals(sourceFormat)) && "html".equals(targetFormat);
            
            // C. PDF to PDF Lossless Bypass
            if (expertMode && "pdf".equals(sourceFormat) && "pdf".equals(targetFormat)) {
                log.info("Expert Mode: PDF to PDF lossless bypass triggered");
                pdfProcessor.clonePdfLossless(processedInputPath, outputPath);
                UpdateChain.of(ConversionTask.class)
                        .set(ConversionTask::getSavePath, outputPath)
                        .set(ConversionTask::getFileSize, new File(outputPath).length())
                        .set(ConversionTask::getStatus, "COMPLETED")
                        .where(ConversionTask::getId).eq(taskId)
                        .update();
                taskService.updateProgress(taskId, 100);
                taskService.updateStatus(taskId, "COMPLETED", null);
                return;
            }

            // 仅当 HTML 转换成功产出文件时才启用专家直通
            boolean isWordToHtmlBypass = isWordToHtml && processedInputPath.toLowerCase().endsWith(".html");
            
            String calibreOutputPath = outputPath;
            // Use HTMLZ as intermediate if target is HTML and it's not a direct Word bypass
            if (("html".equals(targetFormat) || "htm".equals(targetFormat)) && !isWordToHtmlBypass) {
                calibreOutputPath = outputPath + "z";
                log.info("Redirecting HTML output to intermediate HTMLZ: {}", calibreOutputPath);
            }

            // 专家路径：直接复制预处理生成的 HTML 到输出目录，无需调用 Calibre
            if (isWordToHtmlBypass) {
                log.info("Word to HTML bypass detected, copying pre-processed file directly to: {}", outputPath);
                File intermediateHtml = new File(processedInputPath);
                File finalHtml = new File(outputPath);
                Files.copy(intermediateHtml.toPath(), finalHtml.toPath(), StandardCopyOption.REPLACE_EXISTING);
                
                // 同时复制中间目录中的图片文件到最终输出目录
                File tempDir = intermediateHtml.getParentFile();
                // The image filter matches lowercase extensions only. listFiles returns null if
                // the folder cannot be listed, and then no images are copied.
                File[] images = tempDir.listFiles((dir, name) -> name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".gif"));
                if (images != null) {
                    for (File img : images) {
                        Files.copy(img.toPath(), new File(outputFolder, img.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                
                // 标记任务完成
                UpdateChain.of(ConversionTask.class)
                        .set(ConversionTask::getSavePath, outputPath)
                        .set(ConversionTask::getFileSize, finalHtml.length())
                        .set(ConversionTask::getStatus, "COMPLETED")
                        .where(ConversionTask::getId).eq(taskId)
                        .update();
                
                taskService.updateProgress(taskId, 100);
                taskService.updateStatus(taskId, "COMPLETED", null);
                // Metadata is written after COMPLETED is stored. writeMetadata catches its own
                // process errors, so a failure there does not change the status.
                writeMetadata(taskId, outputPath);
                
                // 校验保真度
                LayoutValidator.FidelityReport report = layoutValidator.validateLayout(inputPath, outputPath);
                log.info("Layout Fidelity Report: Score={}, Details={}", report.getScore(), report.getDetails());
                return;
            }

            // The flags are built from processedInputPath, so they follow the intermediate's
            // format: an HTML intermediate from a .doc gets HTML-source flags, not Word ones.
            List<String> options = buildOptions(task, processedInputPath);

            log.info("Converting file for task {}: {} to {}", taskId, processedInputPath, calibreOutputPath);
            
            // 优先使用 universal_converter.py 进行最终转换
            boolean success = false;
            // The script is looked up again on every task. If it is present and exits non-zero,
            // direct Calibre conversion runs with the same paths and flags.
            String pythonUniversalScript = findPythonScript("universal_converter.py");
            if (pythonUniversalScript != null) {
                log.info("Using universal_converter.py for enhanced robustness");
                success = convertWithUniversalPython(task, processedInputPath, calibreOutputPath, options, pythonUniversalScript);
                
                // 脚本失败时回退到 Calibre 直接转换
                if (!success) {
                    log.warn("universal_converter.py execution failed or returned error, falling back to direct Calibre conversion");
                    // Calibre progress is forwarded only while the task is not paused, so a pause
                    // hides progress without stopping the conversion.
                    success = calibreUtil.convert(processedInputPath, calibreOutputPath, options, (progress) -> {
                        if (!breakpointManager.isPaused(taskId)) {
                            taskService.updateProgress(taskId, progress);
                        }
                    });
                }
            } else {
                log.warn("universal_converter.py not found, falling back to direct Calibre conversion");
                success = calibreUtil.convert(processedInputPath, calibreOutputPath, options, (progress) -> {
                    if (!breakpointManager.isPaused(taskId)) {
                        taskService.updateProgress(taskId, progress);
                    }
                });
            }

            // 清理中间文件
            if (expertMode && processedInputPath != null && !processedInputPath.equals(inputPath)) {
                try {
                    File intermediateFile = new File(processedInputPath);
                    if (intermediateFile.exists()) {
                        // 仅删除位于 ebook-converter 临时目录下的中间目录
                        File parentDir = intermediateFile.getParentFile();
                        if (parentDir != null && parentDir.getName().contains("-") && parentDir.getAbsolutePath().contains("ebook-converter")) {
                            log.info("Cleaning up expert intermediate directory: {}", parentDir.getAbsolutePath());
                            FileUtil.deleteDir(parentDir);
                        }
                    }
                } catch (Exception e) {
                    log.warn("Failed to cleanup intermediate files: {}", e.getMessage());
                }
            }

            if (success) {
                log.info("Task {} completed successfully", taskId);

                // 如果目标是 HTML，且我们走的是 HTMLZ 通道，执行提取
                if (("html".equals(targetFormat) || "htm".equals(targetFormat)) && !isWordToHtmlBypass) {
                    extractHtmlz(calibreOutputPath, outputPath, outputFolder);
                }

                File outputFile = new File(outputPath);
                long fileSize = 0;
                
                log.info("Conversion success, checking output file size for: {}", outputPath);
                
                // 循环尝试获取文件大小，万一文件系统有延迟
                for (int i = 0; i < 15; i++) {
                    if (outputFile.exists()) {
                        fileSize = outputFile.length();
                        if (fileSize > 0) {
                            log.info("Found output file size: {} bytes after {} retries", fileSize, i);
                            break;
                        }
                    }
                    log.info("File not ready yet for task {}, retry {}...", taskId, i + 1);
                    try { 
                        Thread.sleep(500); // 每次等待 500ms，最多等 7.5s
                    } catch (InterruptedException e) {}
                }

                if (fileSize == 0) {
                    // The message says "empty file" if the file exists but has no bytes, and "not
                    // produced" if it is missing.
                    String errorMsg = outputFile.exists() ? "转换后文件为空，请检查输入文件格式" : "转换后文件未生成，转换失败";
                    log.error("{}: {}", errorMsg, outputPath);
                    taskService.updateStatus(taskId, "FAILED", errorMsg);
                    return;
                }

                // 使用 UpdateChain 更新数据库记录
                UpdateChain.of(ConversionTask.class)
                        .set(ConversionTask::getSavePath, outputPath)
                        .set(ConversionTask::getFileSize, fileSize)
                        .set(ConversionTask::getOutputDir, task.getOutputDir()) // 记录输出目录
                        .set(ConversionTask::getStatus, "COMPLETED")
                        .set(ConversionTask::getUpdateTime, LocalDateTime.now())
                        .set(ConversionTask::getFailReason, null) // 成功时清除失败原因
                        .where(ConversionTask::getId).eq(taskId)
                        .update();
                
                // The row is already COMPLETED at this point, so a failure in these two
                // notifications is only logged and does not fail the task.
                try {
                    taskService.updateProgress(taskId, 100);
                    taskService.updateStatus(taskId, "COMPLETED", null);
                } catch (Exception e) {
                    log.warn("Failed to notify completion via WebSocket: {}", e.getMessage());
                }
                
                // 写入元数据
                writeMetadata(taskId, outputPath);

                // 校验转换后布局保真度
                LayoutValidator.FidelityReport report = layoutValidator.validateLayout(inputPath, outputPath);
                log.info("Layout Fidelity Report: Score={}, Details={}", report.getScore(), report.getDetails());
                
            } else {
                log.error("Calibre conversion failed for task {}", taskId);
                // The last error text from the Calibre wrapper feeds the keyword matching below,
                // unless an earlier message is already stored on the task.
                String errorMsg = calibreUtil.getLastErrorOutput();
                log.error("Detailed Calibre Error: {}", errorMsg);
                
                // Pipeline fallback for PDF -> EPUB/other when Calibre fails
                boolean pipelineFallbackSuccess = false;
                try {
                    // Last resort for PDF sources, including a DOCX relabelled as PDF in expert
                    // mode. The PDF pipeline converts the original inputPath with validation off
                    // and fixed layout on. Progress is floored at 60, so a pipeline report of 20
                    // shows as 60.
                    if ("pdf".equals(sourceFormat) && pdfPipeline != null
                            && pdfPipeline.supports("pdf", targetFormat)) {
                        log.warn("Attempting pipeline fallback rendering for task {}", taskId);
                        PdfConversionPipeline.PipelineRequest pipelineRequest = PdfConversionPipeline.PipelineRequest.builder()
                                .inputPath(inputPath)
                                .targetFormat(targetFormat)
                                .outputPath(outputPath)
                                .enableValidation(false)
                                .fixedLayout(true)
                                .embedFonts(true)
                                .progressCallback(info -> taskService.updateProgress(taskId, Math.max(info.getPercent(), 60)))
                                .build();

                        PdfConversionPipeline.PipelineResult pr = pdfPipeline.convert(pipelineRequest);
                        if (pr.isSuccess() && isOutputValidForTarget(pr.getOutputPath(), targetFormat)) {
                            log.info("Pipeline fallback succeeded: {}", pr.getOutputPath());
                            UpdateChain.of(ConversionTask.class)
                                    .set(ConversionTask::getSavePath, pr.getOutputPath())
                                    .set(ConversionTask::getFileSize, new File(pr.getOutputPath()).length())
                                    .set(ConversionTask::getOutputDir, task.getOutputDir())
                                    .set(ConversionTask::getStatus, "COMPLETED")
                                    .set(ConversionTask::getUpdateTime, LocalDateTime.now())
                                    .set(ConversionTask::getFailReason, null)
                                    .where(ConversionTask::getId).eq(taskId)
                                    .update();
                            taskService.updateProgress(taskId, 100);
                            taskService.updateStatus(taskId, "COMPLETED", null);
                            pipelineFallbackSuccess = true;
                        } else if (pr.isSuccess()) {
                            log.warn("Pipeline fallback output invalid for target {}, mark as failed", targetFormat);
                        }
                    }
                } catch (Exception ex) {
                    log.warn("Pipeline fallback failed: {}", ex.getMessage());
                }

                // Message selection order: a fail reason stored earlier on the task (PDF pipeline
                // or universal script) wins, then the first matching keyword in the Calibre text.
                // For example, text containing both "utf-8" and "encrypted" yields the encoding
                // message because that test comes first. "MemoryError" only matches through its
                // own test, because the earlier test looks for lowercase "memory".
                if (!pipelineFallbackSuccess) {
                    // 友好化错误信息
                    String userFriendlyMsg;
                    String pipelineError = task.getFailReason();
                    if (pipelineError != null && !pipelineError.isEmpty()) {
                        userFriendlyMsg = pipelineError;
                    } else if (errorMsg == null || errorMsg.isEmpty()) {
                        userFriendlyMsg = "转换失败：Calibre 引擎未返回具体错误";
                    } else if (errorMsg.contains("UnicodeDecodeError") || errorMsg.contains("utf-8")) {
                        userFriendlyMsg = "文件编码异常，建议检查文件内容或另存为标准格式";
                    } else if (errorMsg.contains("no such option")) {
                        userFriendlyMsg = "内核参数冲突，系统已自动调整策略，请重试";
                    } else if (errorMsg.contains("DRM") || errorMsg.contains("encrypted")) {
                        userFriendlyMsg = "文件受版权保护或已加密，无法进行格式转换";
                    } else if (errorMsg.contains("memory") || errorMsg.contains("MemoryError")) {
                        userFriendlyMsg = "文件内容过于复杂，超出系统内存限制";
                    } else if (errorMsg.contains("ebook-convert") || errorMsg.contains("not recognized")) {
                        userFriendlyMsg = "未检测到 Calibre 运行时，请安装 Calibre 后重试（下载地址：https://calibre-ebook.com/distribution）";
                    } else {
                        userFriendlyMsg = "转换引擎执行异常，可能是文件结构不规范导致";
                    }
                    taskService.updateStatus(taskId, "FAILED", userFriendlyMsg);
                }
            }
        } catch (Throwable e) {
            log.error("Critical error processing task {}: {}", taskId, e.getMessage(), e);
            try {
                String errorMsg = e.getMessage();
                String userFriendlyMsg;
                if (errorMsg == null || errorMsg.isEmpty()) {
                    userFriendlyMsg = "转换过程中发生未知错误";
                } else {
                    userFriendlyMsg = errorMsg;
                }
                taskService.updateStatus(taskId, "FAILED", userFriendlyMsg);
            } catch (Throwable t) {
                log.error("Failed to update task status to FAILED for task {}: {}", taskId, t.getMessage());
            }
        }
    }

    /**
     * Builds the Calibre-style flag list for the final conversion. The source format comes from
     * the extension of the processed path: "/tmp/job/report.html" gives "html", and a path with no
     * dot falls back to the stored source format. The order is: global flags, mode flags, font
     * embedding, structure XPaths, text encoding, then target-specific flags.
     */
    private List<String> buildOptions(ConversionTask task, String processedInputPath) {
        List<String> options = new ArrayList<>();
        
        // 使用实际处理的文件后缀名进行格式判定，而不是数据库中的原始 sourceFormat
        String actualSourceFormat = processedInputPath.contains(".") 
            ? processedInputPath.substring(processedInputPath.lastIndexOf(".") + 1).toLowerCase() 
            : task.getSourceFormat().toLowerCase();
        String targetFormat = task.getTargetFormat().toLowerCase();
        
        String taskOptions = task.getOptions() != null ? task.getOptions() : "";
        // The mode is detected again from the actual format but with the original save path. It
        // can differ from processTask's mode: a 3 MB .doc is balanced in processTask (over 500
        // KB), but once it becomes an HTML intermediate it is detected here as fast unless the
        // options name a mode.
        String detectedMode = detectFidelityMode(actualSourceFormat, task.getSavePath(), taskOptions);
        boolean expertMode = "ultimate_fidelity".equals(detectedMode);
        boolean balancedMode = "balanced".equals(detectedMode);
        
        // 1. 极致保真：全局核心排版保护
        options.add("--keep-ligatures");           // 保留连字（如 fi, fl）
        options.add("--smarten-punctuation");      // 标点符号美化
        options.add("--base-font-size=0");
        
        // Expert flags add embedded fonts and fixed font sizes, plus locked page settings for the
        // mobi, epub and docx targets.
        if (expertMode) {
            // 专家极致模式
            log.info("Enabling Expert Force Lossless Layout for task {}", task.getId());
            
            // 强制嵌入所有字体，防止因字体识别导致的排版坍缩
            options.add("--embed-all-fonts");
            
            // 禁用字体重缩放，确保百分比绝对一致
            options.add("--disable-font-rescaling");

            // 针对 Kindle/MOBI 的像素级锁定
            if ("mobi".equals(targetFormat)) {
                options.add("--no-inline-toc");
                options.add("--mobi-ignore-margins");
                options.add("--output-profile=kindle_pw3"); // 强制精准 Kindle 样式，防止软件自适应坐标
            }
            
            // 针对 EPUB 的标准约束
            if ("epub".equals(targetFormat)) {
                // The target switch below adds --epub-version=3 again for every epub target, so
                // expert EPUB commands carry it twice. DOCX likewise gets --docx-page-size=a4
                // twice.
                options.add("--epub-version=3");
            }
            
            // 针对 DOCX 的精细化页边距控制 (专家模式专用)
            if ("docx".equals(targetFormat)) {
                // 页边距锁定为 0
                options.add("--docx-page-margin-top=0");
                options.add("--docx-page-margin-bottom=0");
                options.add("--docx-page-margin-left=0");
                options.add("--docx-page-margin-right=0");
                
                // 纸张大小锁定为 A4
                options.add("--docx-page-size=a4");
                
                // 禁用目录；HTML 源文件同时禁用封面
                options.add("--docx-no-toc");
                // The cover is turned off only when the actual source is html, for example a .doc
                // that became an HTML intermediate.
                if (actualSourceFormat.equals("html")) {
                    options.add("--docx-no-cover");
                }
            }
        } else if (balancedMode) {
            // 平衡模式：嵌入字体但不启用强制对齐
            options.add("--embed-all-fonts");
            if (!"pdf".equals(actualSourceFormat)) {
                options.add("--enable-heuristics");
            }
        } else {
            // 普通转换：不执行强制边距清零，允许启发式识别
            // 如果不是 PDF 源格式，开启启发式排版识别
            if (!"pdf".equals(actualSourceFormat)) {
                options.add("--enable-heuristics");
            }
        }

        // 基础字体嵌入 (仅在非专家模式下执行，或者针对普通模式下的特定情况)
        // 专家模式在上方已处理 embed-all-fonts
        if (!expertMode && ("pdf".equals(targetFormat) || "epub".equals(targetFormat)) && 
            !"pdf".equals(actualSourceFormat) && !"doc".equals(actualSourceFormat) && !"docx".equals(actualSourceFormat)) {
            options.add("--embed-all-fonts");
        }

        // 2. 分页与章节 XPath 设置
        options.add("--page-breaks-before=/..");
        options.add("--chapter=/..");
        
        // 3. 编码识别优化 (处理文本类源文件)
        if ("txt".equals(actualSourceFormat) || "txtz".equals(actualSourceFormat)) {
            String encoding = EncodingDetector.detectEncoding(new File(task.getSavePath()));
            log.info("Detected TXT encoding for task {}: {}", task.getId(), encoding);
            options.add("--input-encoding=" + encoding);
        }

        // 4. 输出格式特定的美化选项
        if ("pdf".equals(targetFormat)) {
            options.add("--pdf-standard-font=serif");
            options.add("--paper-size=a4");
        }
        
        // Per-target tuning. Targets not listed, such as html or fb2, get no extra flags here.
        switch (targetFormat) {
            case "epub":
                options.add("--epub-version=3");
                options.add("--flow-size=260"); // 拆分过大的内容文件
                break;
            case "mobi":
                options.add("--mobi-file-type=both"); // 兼容新旧 Kindle
                break;
            case "docx":
                options.add("--docx-page-size=a4");
                break;
            case "azw3":
                options.add("--share-not-sync");
                break;
            case "txt":
            case "txtz":
                options.add("--txt-output-encoding=utf-8");
                options.add("--max-line-length=0"); // 禁止在文本转换时强制换行
                break;
        }

        return options;
    }

    /**
     * Only logs warnings for pdf to mobi and docx to fb2. It never changes options or stops the
     * task.
     */
    private void checkCompatibility(String src, String target) {
        if ("pdf".equals(src) && "mobi".equals(target)) {
            log.warn("Compatibility Alert: MOBI format does not natively support fixed PDF layouts. Using lossless block substitution.");
        }
        if ("docx".equals(src) && "fb2".equals(target)) {
            log.warn("Compatibility Alert: FB2 does not support floating images. Will align images to center.");
        }
    }

    /**
     * An explicit mode in the options string wins, matched by substring. Otherwise PDFs are
     * scored, Word files are sized, ebooks are balanced, plain text and HTML are fast, and
     * anything else, or any detection error, is balanced.
     */
    private String detectFidelityMode(String sourceFormat, String inputPath, String taskOptions) {
        // 如果用户明确指定了模式，直接使用
        if (taskOptions != null) {
            // "ultimate_fidelity" or "expert" is checked before "balanced" and "fast", so an
            // options string containing both "expert" and "fast" selects expert. Any text
            // containing these words matches, not only a dedicated mode field.
            if (taskOptions.contains("ultimate_fidelity") || taskOptions.contains("expert")) {
                return "ultimate_fidelity";
            }
            if (taskOptions.contains("balanced")) {
                return "balanced";
            }
            if (taskOptions.contains("fast")) {
                return "fast";
            }
        }

        // 复杂度自动检测
        try {
            if ("pdf".equals(sourceFormat)) {
                PdfProcessor.LayoutComplexity complexity = pdfProcessor.detectComplexity(inputPath);
                double score = complexity.getComplexityScore();
                
                log.info("PDF Complexity Analysis: score={}, hasMultiColumn={}, hasTables={}, fontCount={}, suggestion={}", 
                    score, complexity.isHasMultiColumn(), complexity.isHasTables(), 
                    complexity.getFontCount(), complexity.getSuggestion());
                
                // Score thresholds are inclusive: 0.6 gives ultimate_fidelity, 0.45 gives
                // balanced, and 0.29 gives fast.
                if (score >= 0.6) {
                    log.info("Auto-selected mode: ultimate_fidelity (high complexity: {})", score);
                    return "ultimate_fidelity";
                } else if (score >= 0.3) {
                    log.info("Auto-selected mode: balanced (medium complexity: {})", score);
                    return "balanced";
                } else {
                    log.info("Auto-selected mode: fast (low complexity: {})", score);
                    return "fast";
                }
            }
            
            // 对于 Word 文档，根据文件大小判断
            if ("docx".equals(sourceFormat) || "doc".equals(sourceFormat)) {
                File file = new File(inputPath);
                long fileSize = file.length();
                
                // 大文件使用专家模式
                if (fileSize > 5 * 1024 * 1024) { // > 5MB
                    log.info("Auto-selected mode: ultimate_fidelity (large Word file: {} bytes)", fileSize);
                    return "ultimate_fidelity";
                } else if (fileSize > 500 * 1024) { // > 500KB
                    log.info("Auto-selected mode: balanced (medium Word file: {} bytes)", fileSize);
                    return "balanced";
                } else {
                    log.info("Auto-selected mode: fast (small Word file: {} bytes)", fileSize);
                    return "fast";
                }
            }
            
            // 对于其他格式，根据格式特性判断
            if ("epub".equals(sourceFormat) || "mobi".equals(sourceFormat) || "azw3".equals(sourceFormat)) {
                log.info("Auto-selected mode: balanced (ebook format: {})", sourceFormat);
                return "balanced";
            }
            
            // 纯文本或HTML保持快速模式
            if ("txt".equals(sourceFormat) || "html".equals(sourceFormat) || "htm".equals(sourceFormat)) {
                log.info("Auto-selected mode: fast (simple format: {})", sourceFormat);
                return "fast";
            }
            
        } catch (Exception e) {
            log.warn("Auto complexity detection failed, using balanced mode: {}", e.getMessage());
            return "balanced";
        }
        
        // 默认使用平衡模式
        return "balanced";
    }

    /**
     * 使用 universal_converter.py 执行通用转换
     */
    private boolean convertWithUniversalPython(ConversionTask task, String inputPath, String outputPath, List<String> options, String scriptPath) {
        String taskId = task.getId();
        String pythonExe = findPythonExecutable();
        if (pythonExe == null) return false;

        List<String> command = new ArrayList<>();
        appendPythonCommand(command, pythonExe);
        command.add(scriptPath);
        command.add(inputPath);
        command.add(outputPath);
        command.add("--json");
        if (options != null) {
            command.addAll(options);
        }
        
        log.info("Executing Universal Python command: {}", String.join(" ", command));

        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            // stderr is merged into stdout, so the single reader below drains both and the script
            // cannot stall on a full error pipe.
            pb.redirectErrorStream(true);
            pb.environment().put("PYTHONUTF8", "1");
            pb.environment().put("PYTHONIOENCODING", "utf-8");
            
            // 传递 Calibre 路径给 Python 脚本
            String calibrePath = calibreUtil.getCalibrePath();
            if (calibrePath != null && !calibrePath.isEmpty()) {
                pb.environment().put("CALIBRE_PATH", calibrePath);
                log.info("Passing CALIBRE_PATH to Python: {}", calibrePath);
            }
            
            // 传递 SCRIPT_DIR 给 Python 脚本
            String scriptDir = System.getenv("SCRIPT_DIR");
            if (scriptDir != null && !scriptDir.isEmpty()) {
                pb.environment().put("SCRIPT_DIR", scriptDir);
            }
            
            Process process = pb.start();
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // Reads until the script closes its output, then waits for the exit code. Each
                // line is logged and kept for error extraction.
                while ((line = reader.readLine()) != null) {
                    log.info("UniversalConverter: {}", line);
                    output.append(line).append("\n");
                    
                    // 尝试从 stdout 提取进度（如果包含 %）
                    if (line.contains("%")) {
                        try {
                            // Takes the first "number%" on a line as progress: "Converting 45%
                            // (page 9)" updates progress to 45. Lines that fail to parse are
                            // ignored.
                            Pattern p = Pattern.compile("(\\d+)%");
                            Matcher m = p.matcher(line);
                            if (m.find()) {
                                int progress = Integer.parseInt(m.group(1));
                                if (taskId != null) {
                                    taskService.updateProgress(taskId, progress);
                                }
                            }
                        } catch (Exception e) {}
                    }
                }
            }

            int exitCode = process.waitFor();
            log.info("UniversalConverter process exited with code: {}", exitCode);
            
            // Error text on failure: the message field of the JSON between the first "{" and the
            // last "}", when it can be parsed, otherwise the whole output. Text longer than 1000
            // characters keeps its last 1000 with "..." in front. It is stored only on the task
            // object, for the final FAILED message.
            if (exitCode != 0) {
                // 如果执行失败，也尝试从输出中提取错误信息
                String error = output.toString().trim();
                int jsonStart = error.indexOf("{");
                int jsonEnd = error.lastIndexOf("}");
                if (jsonStart >= 0 && jsonEnd > jsonStart) {
                    try {
                        String jsonPart = error.substring(jsonStart, jsonEnd + 1);
                        JsonNode node = new ObjectMapper().readTree(jsonPart);
                        if (node.has("message")) error = node.get("message").asText();
                    } catch (Exception e) {}
                }
                if (error.length() > 1000) error = "..." + error.substring(error.length() - 1000);
                task.setFailReason(error);
            }
            
            return exitCode == 0;
        } catch (Exception e) {
            log.error("Universal Python conversion failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 使用 Python pdf2docx 转换 PDF 到 DOCX
     */
    private String convertPdfToDocxWithPython(String inputPath, String outputPath) throws Exception {
        log.info("Starting Python pdf2docx conversion: {} -> {}", inputPath, outputPath);
        
        // 查找 Python 脚本路径
        String scriptPath = findPythonScript();
        if (scriptPath == null) {
            log.warn("Python script not found, skipping Python conversion");
            return null;
        }
        
        // 查找 Python 可执行文件
        String pythonExe = findPythonExecutable();
        if (pythonExe == null) {
            log.warn("Python executable not found, skipping Python conversion");
            return null;
        }
        
        // 构建命令
        List<String> command = new ArrayList<>();
        appendPythonCommand(command, pythonExe);
        command.add(scriptPath);
        command.add(inputPath);
        command.add(outputPath);
        command.add("--json");  // 请求 JSON 输出
        
        log.info("Executing Python command: {}", String.join(" ", command));
        
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(false);  // 分离 stderr 和 stdout
        pb.environment().put("PYTHONUTF8", "1");
        pb.environment().put("PYTHONIOENCODING", "utf-8");
        
        Process process = pb.start();
        
        // 使用线程并发读取 stdout 和 stderr 以避免缓冲区阻塞
        final StringBuilder stdout = new StringBuilder();
        final StringBuilder stderr = new StringBuilder();
        
        // Both streams are drained on their own threads while waitFor blocks, so neither pipe
        // fills up and stalls the script.
        Thread stdoutThread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Stdout lines are joined without separators, which leaves any JSON object
                    // intact as long as line breaks fall between tokens.
                    stdout.append(line);
                }
            } catch (IOException e) {
                log.error("Error reading stdout: {}", e.getMessage());
            }
        });
        
        Thread stderrThread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    stderr.append(line).append("\n");
                }
            } catch (IOException e) {
                log.error("Error reading stderr: {}", e.getMessage());
            }
        });
        
        stdoutThread.start();
        stderrThread.start();
        
        // 等待进程完成（超时 5 分钟）
        boolean completed = process.waitFor(5, TimeUnit.MINUTES);
        stdoutThread.join(5000);  // 等待输出线程完成
        stderrThread.join(5000);
        
        if (!completed) {
            // A timed-out script is killed and the conversion is treated as failed, so the caller
            // moves on to its fallback.
            process.destroyForcibly();
            log.error("Python conversion timed out");
            return null;
        }
        
        int exitCode = process.exitValue();
        log.info("Python process exited with code: {}", exitCode);
        
        // 解析 JSON 输出
        if (exitCode == 0 && stdout.length() > 0) {
            try {
                String outputStr = stdout.toString().trim();
                
                // 提取 JSON 部分 - 查找第一个 { 到最后一个 } 之间的内容
                int jsonStart = outputStr.indexOf("{");
                int jsonEnd = outputStr.lastIndexOf("}");
                if (jsonStart >= 0 && jsonEnd > jsonStart) {
                    outputStr = outputStr.substring(jsonStart, jsonEnd + 1);
                }
                
                ObjectMapper mapper = new ObjectMapper();
                JsonNode result = mapper.readTree(outputStr);
                
                // A missing success field counts as failure, so the script must report success
                // explicitly.
                boolean success = result.has("success") && result.get("success").asBoolean();
                String message = result.has("message") ? result.get("message").asText() : "";
                
                log.info("Python conversion result: success={}, message={}", success, message);
                
                if (success) {
                    return outputPath;
                } else {
                    log.warn("Python conversion returned failure: {}", message);
                    return null;
                }
            } catch (Exception e) {
                log.warn("Failed to parse Python JSON output: {}", e.getMessage());
                return null;
            }
        } else if (exitCode != 0) {
            log.error("Python conversion failed with exit code: {}", exitCode);
            log.error("Stderr: {}", stderr.toString());
        }
        
        return null;
    }

    /**
     * Runs pandoc_converter.py like the pdf2docx call but with a looser rule. Exit code 0 is
     * required, and a JSON object, when present and parseable, must not report failure. The final
     * answer then depends on whether a non-empty file exists at outputPath. Unparseable JSON is
     * only logged.
     */
    private String convertDocxToPdfWithPython(String inputPath, String outputPath) throws Exception {
        log.info("Starting Python docx->pdf conversion: {} -> {}", inputPath, outputPath);

        String scriptPath = findPythonScript("pandoc_converter.py");
        if (scriptPath == null) {
            log.warn("pandoc_converter.py not found, skip Python docx->pdf conversion");
            return null;
        }

        String pythonExe = findPythonExecutable();
        if (pythonExe == null) {
            log.warn("Python executable not found, skip Python docx->pdf conversion");
            return null;
        }

        List<String> command = new ArrayList<>();
        appendPythonCommand(command, pythonExe);
        command.add(scriptPath);
        command.add(inputPath);
        command.add(outputPath);
        command.add("--json");

        log.info("Executing Python command: {}", String.join(" ", command));

        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(false);
        pb.environment().put("PYTHONUTF8", "1");
        pb.environment().put("PYTHONIOENCODING", "utf-8");

        Process process = pb.start();
        final StringBuilder stdout = new StringBuilder();
        final StringBuilder stderr = new StringBuilder();

        Thread stdoutThread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    stdout.append(line);
                }
            } catch (IOException e) {
                log.error("Error reading stdout: {}", e.getMessage());
            }
        });

        Thread stderrThread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    stderr.append(line).append("\n");
                }
            } catch (IOException e) {
                log.error("Error reading stderr: {}", e.getMessage());
            }
        });

        stdoutThread.start();
        stderrThread.start();

        boolean completed = process.waitFor(5, TimeUnit.MINUTES);
        stdoutThread.join(5000);
        stderrThread.join(5000);

        if (!completed) {
            process.destroyForcibly();
            log.error("Python docx->pdf conversion timed out");
            return null;
        }

        int exitCode = process.exitValue();
        log.info("Python docx->pdf process exited with code: {}", exitCode);

        if (exitCode == 0) {
            if (stdout.length() > 0) {
                try {
                    String outputStr = stdout.toString().trim();
                    int jsonStart = outputStr.indexOf("{");
                    int jsonEnd = outputStr.lastIndexOf("}");
                    // Output without braces skips JSON checks entirely and goes straight to the
                    // file check.
                    if (jsonStart >= 0 && jsonEnd > jsonStart) {
                        outputStr = outputStr.substring(jsonStart, jsonEnd + 1);
                        ObjectMapper mapper = new ObjectMapper();
                        JsonNode result = mapper.readTree(outputStr);
                        boolean success = result.has("success") && result.get("success").asBoolean();
                        String message = result.has("message") ? result.get("message").asText() : "";
                        if (!success) {
                            log.warn("Python docx->pdf reported failure: {}", message);
                            return null;
                        }
                    }
                } catch (Exception e) {
                    log.warn("Failed to parse Python docx->pdf JSON output: {}", e.getMessage());
                }
            }

            // The file itself decides the result, so a zero exit that leaves no file or an empty
            // one returns null.
            File outputFile = new File(outputPath);
            if (outputFile.exists() && outputFile.length() > 0) {
                return outputPath;
            }
        } else {
            log.error("Python docx->pdf failed with stderr: {}", stderr.toString());
        }

        return null;
    }

    /**
     * 查找 Python 脚本路径
     */
    private String findPythonScript(String scriptName) {
        String userDir = System.getProperty("user.dir");
        log.info("[PythonScript] Searching for {} in working directory: {}", scriptName, userDir);
        
        // 构建多个可能的路径
        List<String> paths = new ArrayList<>();
        
        // 0. 从环境变量获取脚本目录
        String envScriptDir = System.getenv("SCRIPT_DIR");
        if (envScriptDir != null && !envScriptDir.isEmpty()) {
            paths.add(envScriptDir + "/" + scriptName);
            paths.add(envScriptDir + "\\" + scriptName);
            log.info("[PythonScript] Added env SCRIPT_DIR paths");
        }
        
        // 1. 工作目录下的路径
        paths.add(userDir + "/backend/scripts/" + scriptName);
        paths.add(userDir + "/scripts/" + scriptName);
        
        // 2. 上级目录（如果工作目录是 frontend 子目录）
        paths.add(userDir + "/../backend/scripts/" + scriptName);
        paths.add(userDir + "/../scripts/" + scriptName);
        paths.add(userDir + "/../../backend/scripts/" + scriptName);
        
        // 3. Electron 打包环境路径
        paths.add(userDir + "/resources/backend/scripts/" + scriptName);
        paths.add(userDir + "/app/backend/scripts/" + scriptName);
        
        log.info("[PythonScript] Searching {} paths for {}", paths.size(), scriptName);
        
        // 4. 通过类路径检测（用于 Electron 打包环境）
        try {
            // Starts from the folder holding the code location and checks scripts/ and
            // backend/scripts/ at each level up to the root. A parent named "target" is skipped:
            // for /proj/backend/target/classes/ the walk checks /proj/backend/target, then
            // /proj/backend, where /proj/backend/scripts/<name> would match.
            String classPath = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
            // 解码 URL 编码
            classPath = URLDecoder.decode(classPath, "UTF-8");
            File classDir = new File(classPath).getParentFile();
            log.debug("Class directory: {}", classDir);
            
            while (classDir != null && classDir.exists()) {
                File scriptFile = new File(classDir, "scripts/" + scriptName);
                if (scriptFile.exists()) {
                    log.info("Found Python script via class path: {}", scriptFile.getAbsolutePath());
                    return scriptFile.getAbsolutePath();
                }
                File backendScriptFile = new File(classDir, "backend/scripts/" + scriptName);
                if (backendScriptFile.exists()) {
                    log.info("Found Python script via class path: {}", backendScriptFile.getAbsolutePath());
                    return backendScriptFile.getAbsolutePath();
                }
                classDir = classDir.getParentFile();
                // 跳过 target 目录
                if (classDir != null && classDir.getName().equals("target")) {
                    classDir = classDir.getParentFile();
                }
            }
        } catch (Exception e) {
            log.warn("Error during class path detection: {}", e.getMessage());
        }
        
        // 从预定义路径查找
        for (String path : paths) {
            File script = new File(path);
            if (script.exists()) {
                log.info("Found Python script at: {}", script.getAbsolutePath());
                return script.getAbsolutePath();
            }
        }
        
        // 递归搜索：从工作目录向下查找
        File currentDir = new File(userDir);
        // The depth-first search skips hidden folders and node_modules but can still scan large
        // trees. The first match in listFiles order is returned.
        File scriptFile = findFileRecursively(currentDir, scriptName, 5);
        if (scriptFile != null) {
            log.info("Found Python script recursively: {}", scriptFile.getAbsolutePath());
            return scriptFile.getAbsolutePath();
        }
        
        // 递归查找 backend/scripts 子路径
        scriptFile = findFileRecursively(currentDir, "backend/scripts/" + scriptName, 6);
        if (scriptFile != null) {
            log.info("Found Python script in backend/scripts: {}", scriptFile.getAbsolutePath());
            return scriptFile.getAbsolutePath();
        }
        
        log.warn("Python script {} not found in any expected location", scriptName);
        log.warn("Searched paths: {}", paths);
        return null;
    }

    /**
     * Default script for the PDF to DOCX call.
     */
    private String findPythonScript() {
        return findPythonScript("pdf2docx_converter.py");
    }
    
    /**
     * 递归搜索文件
     */
    private File findFileRecursively(File dir, String fileName, int maxDepth) {
        if (maxDepth <= 0 || dir == null || !dir.isDirectory()) {
            return null;
        }
        
        // 如果 fileName 包含路径，检查完整路径
        if (fileName.contains("/") || fileName.contains("\\")) {
            File target = new File(dir, fileName);
            if (target.exists() && target.isFile()) {
                return target;
            }
        }
        
        // 搜索当前目录
        File[] files = dir.listFiles();
        if (files == null) return null;
        
        for (File file : files) {
            if (file.isFile() && file.getName().equals(fileName)) {
                return file;
            }
            
            // 递归搜索子目录
            if (file.isDirectory() && !file.getName().startsWith(".") && !file.getName().equals("node_modules")) {
                File found = findFileRecursively(file, fileName, maxDepth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        
        return null;
    }

    /**
     * Returns the first interpreter that works, checked in this order: PYTHON_EXECUTABLE as an
     * existing file, then as a command, then python, python3 and their .exe forms on the PATH,
     * then the "py -3" launcher, then fixed install paths. Each command check starts a process,
     * and this runs again for every script call.
     */
    private String findPythonExecutable() {
        // 0. 优先使用环境变量中的 Python 可执行文件
        String envPython = System.getenv("PYTHON_EXECUTABLE");
        if (envPython != null && !envPython.isBlank()) {
            File f = new File(envPython.trim());
            if (f.exists() && f.isFile()) {
                log.info("Found Python executable from env PYTHON_EXECUTABLE: {}", f.getAbsolutePath());
                return f.getAbsolutePath();
            }

            if (isPythonCommandAvailable(envPython.trim())) {
                log.info("Found Python command from env PYTHON_EXECUTABLE: {}", envPython.trim());
                return envPython.trim();
            }
        }

        // 首先尝试使用 PATH 中的 python 或 python3
        String[] pythonNames = {"python", "python3", "python.exe", "python3.exe"};
        
        for (String pythonName : pythonNames) {
            if (isPythonCommandAvailable(pythonName)) {
                log.info("Found Python executable: {}", pythonName);
                return pythonName;
            }
        }
        
        // Windows `py` launcher
        if (isPythonLauncherAvailable()) {
            log.info("Found Python launcher: py -3");
            // Returned as one string with a space. appendPythonCommand splits it into "py" and
            // "-3" when building the command line.
            return "py -3";
        }

        // 尝试常见的 Python 安装路径
        String[] commonPaths = {
            "C:\\Python311\\python.exe",
            "C:\\Python310\\python.exe",
            "C:\\Python39\\python.exe",
            "C:\\Users\\" + System.getProperty("user.name") + "\\AppData\\Local\\Programs\\Python\\Python311\\python.exe",
            "C:\\Users\\" + System.getProperty("user.name") + "\\AppData\\Local\\Programs\\Python\\Python310\\python.exe",
            "/usr/bin/python3",
            "/usr/local/bin/python3"
        };
        
        for (String path : commonPaths) {
            File py = new File(path);
            if (py.exists() && py.isFile()) {
                log.info("Found Python executable at: {}", path);
                return path;
            }
        }
        
        log.warn("Python executable not found");
        return null;
    }

    /**
     * A command counts as available when "<command> --version" starts and exits with 0. A command
     * that cannot be found throws on start and yields false. The output is not read, and there is
     * no timeout.
     */
    private boolean isPythonCommandAvailable(String command) {
        try {
            Process process = new ProcessBuilder(command, "--version").start();
            int exitCode = process.waitFor();
            return exitCode == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same check for the launcher with "-3", which selects a Python 3 interpreter.
     */
    private boolean isPythonLauncherAvailable() {
        try {
            Process process = new ProcessBuilder("py", "-3", "--version").start();
            int exitCode = process.waitFor();
            return exitCode == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds the interpreter as one or more command tokens: "py -3" becomes "py" and "-3". Every
     * value containing whitespace is split this way, and a null or blank value adds nothing, so
     * the script path then becomes the first token.
     */
    private void appendPythonCommand(List<String> command, String pythonExecutable) {
        if (pythonExecutable == null || pythonExecutable.isBlank()) return;
        String trimmed = pythonExecutable.trim();
        // Support commands like "py -3" by splitting into tokens
        if (trimmed.contains(" ")) {
            for (String p : trimmed.split("\\s+")) {
                if (!p.isBlank()) command.add(p);
            }
        } else {
            command.add(trimmed);
        }
    }

    /**
     * 自动解压 HTMLZ 内容到目标目录
     */
    private void extractHtmlz(String htmlzPath, String finalHtmlPath, File outputFolder) {
        log.info("Extracting HTMLZ contents from {} to {}", htmlzPath, finalHtmlPath);
        File htmlzFile = new File(htmlzPath);
        if (!htmlzFile.exists()) return;

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(htmlzFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;

                String entryName = entry.getName();
                File outFile;
                
                // Calibre HTMLZ 默认内容入口为 index.html
                if ("index.html".equalsIgnoreCase(entryName)) {
                    outFile = new File(finalHtmlPath);
                } else {
                    // 其他资源（图片等）保持原名释放到同级目录
                    outFile = new File(outputFolder, entryName);
                    // 跳过解压路径超出输出目录的条目
                    if (!outFile.getCanonicalPath().startsWith(outputFolder.getCanonicalPath() + File.separator)) {
                        log.warn("Skipping unsafe HTMLZ entry: {}", entryName);
                        continue;
                    }
                }

                // 确保父目录存在
                File parent = outFile.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();

                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    // ZipInputStream.read returns -1 at the end of the current entry, which ends
                    // this copy loop.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
                zis.closeEntry();
            }
            log.info("HTMLZ extraction completed for {}", finalHtmlPath);
        } catch (IOException e) {
            log.error("Failed to extract HTMLZ: {}", e.getMessage());
        } finally {
            // 无论是否成功，均尝试清理中间 HTMLZ 文件
            try {
                // The archive is removed on success and failure alike, and the result of delete is
                // ignored.
                if (htmlzFile.exists()) {
                    htmlzFile.delete();
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Applies stored title, author, publisher, tags and description to the output with Calibre's
     * ebook-meta tool, but only if a metadata row exists for the task. Empty fields are left out.
     * The process's exit code is not checked, so "written successfully" is logged as soon as it
     * ends.
     */
    private void writeMetadata(String taskId, String filePath) {
        Metadata metadata = metadataService.getByTaskId(taskId);
        if (metadata != null) {
            log.info("Writing metadata for task {}: title={}, author={}", taskId, metadata.getTitle(), metadata.getAuthor());
            
            List<String> command = new ArrayList<>();
            command.add(calibreUtil.getToolPath("ebook-meta"));
            command.add(filePath);
            
            // Each flag is one argument with its value attached. ProcessBuilder passes arguments
            // without a shell, so spaces in titles need no quoting.
            if (metadata.getTitle() != null && !metadata.getTitle().isEmpty()) {
                command.add("--title=" + metadata.getTitle());
            }
            if (metadata.getAuthor() != null && !metadata.getAuthor().isEmpty()) {
                command.add("--authors=" + metadata.getAuthor());
            }
            if (metadata.getPublisher() != null && !metadata.getPublisher().isEmpty()) {
                command.add("--publisher=" + metadata.getPublisher());
            }
            if (metadata.getTags() != null && !metadata.getTags().isEmpty()) {
                command.add("--tags=" + metadata.getTags());
            }
            // 简介写入 comments 字段
            if (metadata.getDescription() != null && !metadata.getDescription().isEmpty()) {
                command.add("--comments=" + metadata.getDescription());
            }
            
            try {
                ProcessBuilder pb = new ProcessBuilder(command);
                pb.redirectErrorStream(true);
                Process process = pb.start();
                process.waitFor();
                log.info("Metadata written successfully for task {}", taskId);
            } catch (Exception e) {
                log.error("Failed to write metadata for task {}: {}", taskId, e.getMessage());
            }
        }
    }

    @Override
    public void pauseTask(String taskId) {
        breakpointManager.pauseTask(taskId);
        taskService.pauseTask(taskId);
    }

    @Override
    public void resumeTask(String taskId) {
        breakpointManager.resumeTask(taskId);
        taskService.resumeTask(taskId);
        // 重新启动任务
        startTask(taskId);
    }

    @Override
    @Scheduled(fixedDelay = 60000)
    public void recoverTasks() {
        // Tasks left PENDING or PROCESSING (e.g. by a restart) that this process is not running
        for (String status : List.of("PENDING", "PROCESSING")) {
            for (ConversionTask task : taskService.searchTasks(null, null, status)) {
                if (!runningTasks.contains(task.getId())) {
                    log.info("Recovering task {}", task.getId());
                    startTask(task);
                }
            }
        }
    }
}
