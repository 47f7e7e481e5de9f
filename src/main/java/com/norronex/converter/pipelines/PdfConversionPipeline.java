/*
 * Converts a PDF into EPUB, MOBI/AZW3 or DOCX by trying several engines in a fixed order and
 * reporting the outcome in a PipelineResult. convert is the single entry point. It pre-validates
 * the input, then sends DOCX to a Python-then-image path. Every other format goes through parsing
 * into an IntermediateDocument, a Python script, a Java renderer, Calibre and an image-based EPUB
 * fallback, followed by optional fidelity scoring. The helpers share state only through the
 * request's options map: failing steps write "last_error" there, and convert reads it back to
 * build its error message. Every collaborator is an optional injection, and each use of one is
 * guarded by a null check.
 */
package com.norronex.converter.pipelines;

import com.norronex.converter.core.IntermediateDocument;
import com.norronex.converter.parsers.EpubParser;
import com.norronex.converter.parsers.PdfParser;
import com.norronex.converter.parsers.WordParser;
import com.norronex.converter.renderers.BaseRenderer;
import com.norronex.converter.renderers.DocxRenderer;
import com.norronex.converter.renderers.Epub3Renderer;
import com.norronex.converter.renderers.MobiRenderer;
import com.norronex.converter.renderers.PdfRenderer;
import com.norronex.converter.validators.DetailValidator;
import com.norronex.converter.validators.PreValidator;
import com.norronex.converter.validators.StructureValidator;
import com.norronex.converter.validators.StyleValidator;
import com.norronex.converter.validators.VisualValidator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import lombok.Builder;
import lombok.Data;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocument1;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * PDF 转换管道编排器
 * 
 * PDF 转其他格式的完整转换流水线：
 * 1. 面向对象流水线: 输入验证 -> 解析 PDF -> 构建中间表示 -> 渲染目标格式 -> 保真度校验
 * 2. 简单模式: 可通过 universal_converter.py 脚本实现快速转换
 */
@Component
public class PdfConversionPipeline {
    
    private static final Logger log = LoggerFactory.getLogger(PdfConversionPipeline.class);
    
    /**
     * Optional so the component starts without a parser; parsePdf then builds a fallback document,
     * and parseTargetIntermediate skips PDF outputs.
     */
    @Autowired(required = false)
    private PdfParser pdfParser;
    
    /**
     * Chosen by selectRenderer only for the "pdf" key.
     */
    @Autowired(required = false)
    private PdfRenderer pdfRenderer;
    
    /**
     * Used twice: as the Java renderer for epub and epub3, and by the image EPUB fallback, which
     * returns false when this is null.
     */
    @Autowired(required = false)
    private Epub3Renderer epub3Renderer;
    
    /**
     * One renderer serves both mobi and azw3; the output path's extension is the only thing that
     * differs between them.
     */
    @Autowired(required = false)
    private MobiRenderer mobiRenderer;
    
    @Autowired(required = false)
    private DocxRenderer docxRenderer;
    
    @Autowired(required = false)
    private PreValidator preValidator;
    
    @Autowired(required = false)
    private StructureValidator structureValidator;
    
    @Autowired(required = false)
    private VisualValidator visualValidator;
    
    @Autowired(required = false)
    private DetailValidator detailValidator;
    
    /**
     * Besides this validator, style scoring also needs a parser for the output's extension;
     * without one the style score stays at 1.0.
     */
    @Autowired(required = false)
    private StyleValidator styleValidator;

    /**
     * Used only to re-parse a .docx output for style validation, never to read the input.
     */
    @Autowired(required = false)
    private WordParser wordParser;

    /**
     * Re-parses .epub or .epub3 outputs for style validation only.
     */
    @Autowired(required = false)
    private EpubParser epubParser;
    
    // 支持的源格式
    private static final Set<String> SUPPORTED_SOURCE_FORMATS = new HashSet<>(Arrays.asList(
        "pdf"
    ));
    
    // 支持的目标格式
    private static final Set<String> SUPPORTED_TARGET_FORMATS = new HashSet<>(Arrays.asList(
        "epub", "epub3", "mobi", "azw3", "docx", "html", "png", "jpg"
    ));
    
    // Python 脚本目录
    private static final String SCRIPTS_DIR = "scripts";
    
    /**
     * 检查是否支持从源格式到目标格式的转换
     */
    public boolean supports(String sourceFormat, String targetFormat) {
        // Both sides are lower-cased and trimmed, so " PDF " and "EPUB" match; a null format
        // becomes "" and matches neither set.
        String src = normalizeFormat(sourceFormat);
        String tgt = normalizeFormat(targetFormat);
        return SUPPORTED_SOURCE_FORMATS.contains(src) && SUPPORTED_TARGET_FORMATS.contains(tgt);
    }
    
    /**
     * 转换请求
     */
    @Data
    @Builder
    public static class PipelineRequest {
        private String inputPath;
        private String targetFormat;
        private String outputPath;
        /**
         * This map is shared and written to. Helpers read allow_image_fallback, start_page,
         * end_page, json_output and strict_fixed_layout from it and put last_error into it, so it
         * must accept puts. Its entries are also merged last into the renderer options.
         */
        private Map<String, Object> options;
        /**
         * May be null, in which case notifyProgress does nothing. Percents sent are 5, then 20/25
         * on the DOCX path, or 15, 40, 60/65, 85 and 100 on the main path.
         */
        private Consumer<ProgressInfo> progressCallback;
        
        /**
         * When false, performValidation is skipped and validationReport stays null in the result.
         */
        @Builder.Default
        private boolean enableValidation = true;
        
        /**
         * A fraction compared with overallScore; falling below it only adds a warning and never
         * flips success. Score 0.90 against 0.95 gives "90.0% 低于阈值 95.0%".
         */
        @Builder.Default
        private double minFidelityThreshold = 0.95;
        
        /**
         * Copied into renderer options as "embedFonts"; a same-named key in options overrides it,
         * because user options are merged after it.
         */
        @Builder.Default
        private boolean embedFonts = true;
        
        /**
         * For epub targets buildRenderOptions forces this to true, yet an options entry
         * "fixedLayout" still wins because it is merged last.
         */
        @Builder.Default
        private boolean fixedLayout = true;
    }
    
    /**
     * 转换结果
     */
    @Data
    @Builder
    public static class PipelineResult {
        private boolean success;
        private String inputPath;
        private String outputPath;
        private String targetFormat;
        private String pipelineType; // PDF
        private String errorMessage;
        /**
         * Zero when the output file does not exist at the moment the result is built.
         */
        private long fileSize;
        private long durationMs;
        /**
         * Set only after a successful parse, so DOCX results and early failures report 0.
         */
        private int pageCount;
        private double complexityScore;
        private ValidationReport validationReport;
        /**
         * Filled only on the main path's success; every other return leaves it null.
         */
        private List<String> warnings;
    }
    
    /**
     * 验证报告
     */
    @Data
    @Builder
    public static class ValidationReport {
        /**
         * Weighted sum computed in performValidation: structure 0.25, visual 0.45, detail 0.15,
         * style 0.15.
         */
        private double overallScore;
        private double structureScore;
        private double visualScore;
        private double detailScore;
        private double styleScore;
        private List<String> issues;
    }
    
    /**
     * 进度信息
     */
    @Data
    public static class ProgressInfo {
        private int percent;
        private String message;
        
        public ProgressInfo(int percent, String message) {
            this.percent = percent;
            this.message = message;
        }
    }
    
    /**
     * 执行转换
     */
    public PipelineResult convert(PipelineRequest request) {
        String inputPath = request.getInputPath();
        // Only the format is normalized; inputPath and outputPath are used exactly as given.
        String targetFormat = normalizeFormat(request.getTargetFormat());
        String outputPath = request.getOutputPath();
        
        log.info("[PdfPipeline] Starting conversion: {} -> {}", inputPath, targetFormat);
        
        long startTime = System.currentTimeMillis();
        // One builder collects fields across all steps, so a value set early (page count, output
        // path, an error message) appears in whichever result is returned later.
        PipelineResult.PipelineResultBuilder resultBuilder = PipelineResult.builder()
                .inputPath(inputPath)
                .targetFormat(targetFormat)
                .pipelineType("PDF");
        
        try {
            // Step 0: 预检
            notifyProgress(request.getProgressCallback(), 5, "正在验证PDF文件...");
            // Without a PreValidator this check is skipped. On failure only the first error's
            // message is reported.
            if (preValidator != null) {
                PreValidator.PreValidationResult preResult = preValidator.validate(inputPath, targetFormat);
                // A failed precheck returns without durationMs, so it reports 0.
                if (!preResult.isPassed()) {
                    String message = "预检失败";
                    List<PreValidator.ValidationIssue> issues = preResult.getIssues();
                    if (issues != null && !issues.isEmpty()) {
                        message = preResult.getErrorMessage();
                    }
                    return resultBuilder
                            .success(false)
                            .errorMessage("预检失败: " + message)
                            .build();
                }
            }
            
            // Every branch of this block returns, so a DOCX request never reaches parsing, the
            // Java renderers or fidelity validation.
            if ("docx".equals(targetFormat)) {
                // 优先尝试 Python 高保真转换（pdf2docx）
                notifyProgress(request.getProgressCallback(), 20, "正在使用高保真引擎转换...");
                // outputPath may still be null here; the helper then derives the same default path
                // as generateOutputPath, which is why the path is recomputed below to locate the
                // file.
                boolean success = convertPdfToDocxWithPython(inputPath, outputPath, request);
                if (success) {
                    String outPath = (outputPath != null && !outputPath.isEmpty()) ? outputPath :
                        generateOutputPath(inputPath, "docx");
                    File outputFile = new File(outPath);
                    return resultBuilder
                            .success(true)
                            .outputPath(outPath)
                            .fileSize(outputFile.exists() ? outputFile.length() : 0)
                            .durationMs(System.currentTimeMillis() - startTime)
                            .build();
                }
                
                // Only a Boolean TRUE value enables this; a String "true" in options does not.
                boolean allowImage = request.getOptions() != null &&
                    Boolean.TRUE.equals(request.getOptions().getOrDefault("allow_image_fallback", false));
                if (allowImage) {
                    notifyProgress(request.getProgressCallback(), 25, "启用固定布局兜底：图片嵌入 DOCX");
                    String outPath = (outputPath != null && !outputPath.isEmpty()) ? outputPath :
                        generateOutputPath(inputPath, "docx");
                    boolean ok = convertPdfToDocxImageFallback(inputPath, outPath);
                    if (ok) {
                        File outputFile = new File(outPath);
                        return resultBuilder
                                .success(true)
                                .outputPath(outPath)
                                .fileSize(outputFile.exists() ? outputFile.length() : 0)
                                .durationMs(System.currentTimeMillis() - startTime)
                                .build();
                    }
                }

                // This fixed message replaces any last_error the Python step stored in options.
                return resultBuilder
                        .success(false)
                        .errorMessage("Python 解析失败且未允许图片兜底，已阻止输出图片")
                        .durationMs(System.currentTimeMillis() - startTime)
                        .build();
            }
            
            // Step 1: 解析 PDF 构建中间表示
            notifyProgress(request.getProgressCallback(), 15, "正在解析PDF文档结构...");
            // A parser exception yields a fallback document without pages, which fails here like a
            // null from the parser.
            IntermediateDocument intermediate = parsePdf(inputPath, request);
            if (intermediate == null || intermediate.getPageCount() == 0) {
                return resultBuilder
                        .success(false)
                        .errorMessage("PDF文档解析失败")
                        .build();
            }
            
            // 记录文档信息
            resultBuilder.pageCount(intermediate.getPageCount());
            resultBuilder.complexityScore(intermediate.calculateComplexity());
            
            log.info("[PdfPipeline] Parsed {} pages, complexity: {}", 
                    intermediate.getPageCount(), intermediate.getComplexityScore());
            
            // 确保输出路径存在
            if (outputPath == null || outputPath.isEmpty()) {
                // Default path sits beside the input with the format as extension, e.g.
                // /in/book.pdf with epub3 gives /in/book.epub3.
                outputPath = generateOutputPath(inputPath, targetFormat);
            }
            resultBuilder.outputPath(outputPath);
            
            // 创建输出目录
            Path outputDir = Paths.get(outputPath).getParent();
            // getParent is null for a bare file name, so no directory is created and the path
            // resolves against the working directory.
            if (outputDir != null && !Files.exists(outputDir)) {
                Files.createDirectories(outputDir);
            }
            
            // Step 2: 渲染目标格式
            notifyProgress(request.getProgressCallback(), 40, "正在渲染目标格式...");
            boolean renderSuccess = false;
            
            // EPUB/MOBI/AZW3 优先尝试 Python 方案
            if (targetFormat.startsWith("epub") || targetFormat.equals("mobi") || targetFormat.equals("azw3")) {
                log.info("[PdfPipeline] Priority 1: Trying Python universal_converter (highest quality)");
                String pythonScript = findPythonScript("universal_converter.py");
                // A missing script leaves renderSuccess false with no warning, so the Java
                // renderer is tried next as if Python had failed.
                if (pythonScript != null) {
                    renderSuccess = convertWithPythonScript(pythonScript, inputPath, outputPath, targetFormat, request);
                    if (renderSuccess) {
                        log.info("[PdfPipeline] Python script succeeded");
                    } else {
                        log.warn("[PdfPipeline] Python script failed, trying Java renderer");
                    }
                }
            }
            
            // 如果 Python 方案失败，尝试 Java 渲染器
            if (!renderSuccess) {
                log.info("[PdfPipeline] Priority 2: Trying Java renderer");
                renderSuccess = renderToTarget(intermediate, outputPath, targetFormat, request);
                if (!renderSuccess) {
                    // 记录 Java 渲染器失败原因
                    String lastError = request.getOptions() != null
                            ? (String) request.getOptions().get("last_error") : null;
                    if (lastError != null) {
                        resultBuilder.errorMessage("渲染失败: " + lastError);
                    }
                }
            }
            
            if (renderSuccess && "docx".equals(targetFormat)) {
                boolean allowImage = request.getOptions() != null &&
                    Boolean.TRUE.equals(request.getOptions().getOrDefault("allow_image_fallback", false));
                if (allowImage && isDocxEmpty(outputPath)) {
                    notifyProgress(request.getProgressCallback(), 65, "检测到DOCX内容为空，正在启用固定布局兜底...");
                    String outPath = (outputPath != null && !outputPath.isEmpty()) ? outputPath : generateOutputPath(inputPath, "docx");
                    boolean ok = convertPdfToDocxImageFallback(inputPath, outPath);
                    if (ok) {
                        renderSuccess = true;
                        outputPath = outPath;
                        resultBuilder.outputPath(outPath);
                    } else {
                        renderSuccess = false;
                    }
                }
            } else if (renderSuccess && targetFormat.startsWith("epub")) {
                // Python or Java may report success yet write a structurally broken EPUB; only
                // then does the fallback overwrite the same output path.
                if (!isValidEpub(outputPath)) {
                    log.warn("[PdfPipeline] EPUB validation failed, trying fallback (Priority 3/4)...");
                    renderSuccess = renderWithFallback(inputPath, outputPath, targetFormat, request);
                }
            } else if (!renderSuccess) {
                // Java 和 Python 都失败了，尝试兜底方案
                log.warn("[PdfPipeline] Java renderer failed, trying fallback (Priority 3/4)...");
                notifyProgress(request.getProgressCallback(), 60, "正在尝试兜底方案...");
                // build() snapshots the builder without consuming it, so the Java-stage error can
                // be restored if the fallback gives no reason.
                String prevError = resultBuilder.build().getErrorMessage();
                // The Calibre fallback sets no last_error, so the primary one must not be read as its
                // reason.
                if (request.getOptions() != null) {
                    request.getOptions().remove("last_error");
                }
                renderSuccess = renderWithFallback(inputPath, outputPath, targetFormat, request);
                if (!renderSuccess) {
                    String fallbackError = request.getOptions() != null
                            ? (String) request.getOptions().get("last_error") : null;
                    // Message priority: the fallback's own last_error, then the earlier render
                    // error, then the generic text.
                    resultBuilder.errorMessage(fallbackError != null ? ("兜底转换失败: " + fallbackError) :
                        (prevError != null ? prevError : "目标格式渲染失败"));
                }
            }
            
            if (!renderSuccess) {
                String finalError = resultBuilder.build().getErrorMessage();
                return resultBuilder
                        .success(false)
                        .errorMessage(finalError != null ? finalError : "目标格式渲染失败")
                        .build();
            }
            
            // Step 3: 保真度校验
            if (request.isEnableValidation()) {
                notifyProgress(request.getProgressCallback(), 85, "正在执行保真度校验...");
                // The intermediate document is passed on because the detail and style validators
                // compare the output against it.
                ValidationReport validation = performValidation(inputPath, outputPath, intermediate);
                resultBuilder.validationReport(validation);
                
                // Example: overall 0.905 against the default 0.95 adds a warning to the
                // intermediate document, and that warning surfaces through getWarnings below.
                if (validation != null && validation.getOverallScore() < request.getMinFidelityThreshold()) {
                    intermediate.addWarning(
                            String.format("排版还原度 %.1f%% 低于阈值 %.1f%%", 
                                    validation.getOverallScore() * 100, 
                                    request.getMinFidelityThreshold() * 100));
                }
            }
            
            // 完成
            notifyProgress(request.getProgressCallback(), 100, "转换完成");
            
            long duration = System.currentTimeMillis() - startTime;
            File outputFile = new File(outputPath);
            
            // Warnings are the parser's list, which holds any fidelity warning added above. fileSize
            // is 0 when the output file is absent.
            return resultBuilder
                    .success(true)
                    .fileSize(outputFile.exists() ? outputFile.length() : 0)
                    .durationMs(duration)
                    .warnings(intermediate.getWarnings())
                    .build();
            
        } catch (Exception e) {
            // Catches IO errors from directory creation, exceptions thrown by the progress
            // callback and anything escaping the helpers, all reported as a failed conversion.
            log.error("[PdfPipeline] Conversion failed: {}", e.getMessage(), e);
            return resultBuilder
                    .success(false)
                    .errorMessage("转换失败: " + e.getMessage())
                    .durationMs(System.currentTimeMillis() - startTime)
                    .build();
        }
    }

    /**
     * Runs pdf2docx_converter.py as a child process and returns true only when it exits with 0 and
     * leaves a non-empty output file; otherwise it logs the script's message and stores it as
     * last_error.
     */
    private boolean convertPdfToDocxWithPython(String inputPath, String outputPath, PipelineRequest request) {
        try {
            // 查找 Python 脚本
            String scriptPath = findPythonScript("pdf2docx_converter.py");
            if (scriptPath == null) {
                log.warn("[PdfPipeline] Python script not found");
                return false;
            }

            // 查找 Python 可执行文件
            String pythonExe = findPythonExecutable();
            if (pythonExe == null) {
                log.warn("[PdfPipeline] Python executable not found");
                return false;
            }

            // Mirrors the default that convert computes, so both agree on where the file lands.
            if (outputPath == null || outputPath.isEmpty()) {
                outputPath = generateOutputPath(inputPath, "docx");
            }

            List<String> command = new ArrayList<>();
            
            // Windows 特殊处理：使用 py 启动器
            if ("py".equals(pythonExe)) {
                command.add("py");
                command.add("-3"); // 强制使用 Python 3
            } else {
                command.add(pythonExe);
            }
            
            command.add(scriptPath);
            command.add(inputPath);
            command.add(outputPath);
            
            // The script gets the same image-fallback permission as the Java side, read with the
            // same Boolean TRUE rule.
            if (request.getOptions() != null &&
                Boolean.TRUE.equals(request.getOptions().getOrDefault("allow_image_fallback", false))) {
                command.add("--allow-image-fallback");
            }
            
            // 添加页码参数
            if (request.getOptions() != null) {
                if (request.getOptions().containsKey("start_page")) {
                    command.add("--start-page");
                    // String.valueOf accepts any value type, e.g. Integer 3 or "3" both become
                    // "3".
                    command.add(String.valueOf(request.getOptions().get("start_page")));
                }
                if (request.getOptions().containsKey("end_page")) {
                    command.add("--end-page");
                    command.add(String.valueOf(request.getOptions().get("end_page")));
                }
                // 默认启用 JSON 输出
                if (Boolean.TRUE.equals(request.getOptions().getOrDefault("json_output", true))) {
                    command.add("--json");
                }
            }

            log.info("[PdfPipeline] Executing Python script: {}", String.join(" ", command));

            ProcessBuilder pb = new ProcessBuilder(command);
            // stderr is merged into stdout so a single reader drains both; reading to EOF before
            // waitFor keeps the child from blocking on a full pipe.
            pb.redirectErrorStream(true);
            // Makes the script print UTF-8, matching the decoder used on the reader below.
            pb.environment().put("PYTHONIOENCODING", "utf-8");
            
            // 传递 Calibre 路径给 Python
            String calibrePath = findCalibrePath();
            if (calibrePath != null && !calibrePath.isEmpty()) {
                pb.environment().put("CALIBRE_PATH", calibrePath);
                log.info("[PdfPipeline] Passing CALIBRE_PATH to Python: {}", calibrePath);
            }
            
            // 传递脚本路径，方便 Python 调用其他脚本
            String scriptDir = System.getenv("SCRIPT_DIR");
            if (scriptDir != null && !scriptDir.isEmpty()) {
                pb.environment().put("SCRIPT_DIR", scriptDir);
            }
            if (request.getOptions() != null &&
                Boolean.TRUE.equals(request.getOptions().getOrDefault("strict_fixed_layout", false))) {
                // Only a Boolean TRUE strict_fixed_layout sets STRICT_LAYOUT=1 for the script.
                pb.environment().put("STRICT_LAYOUT", "1");
            }

            Process process = pb.start();
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                    log.debug("[PdfPipeline] Python: {}", line);
                }
            }

            int exitCode = process.waitFor();
            // An exit code of 0 alone is not enough; a missing or zero-byte file counts as
            // failure.
            if (exitCode == 0 && new File(outputPath).exists() && new File(outputPath).length() > 0) {
                log.info("[PdfPipeline] Python pdf2docx conversion succeeded");
                return true;
            }

            // 尝试从输出中提取 JSON 错误信息
            String error = output.toString().trim();
            // Takes the span from the first "{" to the last "}". Output "warn\n{\"message\":\"bad
            // page\"}" yields "bad page"; if the span is not valid JSON, the raw trimmed output is
            // kept as the error.
            int jsonStart = error.indexOf("{");
            int jsonEnd = error.lastIndexOf("}");
            if (jsonStart >= 0 && jsonEnd > jsonStart) {
                try {
                    String jsonPart = error.substring(jsonStart, jsonEnd + 1);
                    JsonNode node = new ObjectMapper().readTree(jsonPart);
                    if (node.has("message")) {
                        error = node.get("message").asText();
                    }
                } catch (Exception e) {
                    // 解析失败，使用原始输出
                }
            }

            log.error("[PdfPipeline] Python script failed with exit code {}: {}", exitCode, error);
            request.getOptions().put("last_error", error);
            return false;
        } catch (Exception e) {
            // Start or wait failures return false without setting last_error.
            log.error("[PdfPipeline] Python pdf2docx failed: {}", e.getMessage());
            return false;
        }
    }
    
    /**
     * 查找可用的 Python 可执行文件
     */
    private String findPythonExecutable() {
        // 1. 尝试使用 Windows py 启动器
        String os = System.getProperty("os.name").toLowerCase();
        // Probes candidates by running each with --version and keeps the first that exits with 0.
        // The order is the py launcher on Windows, then python, python3, python.exe and
        // python3.exe. A command that cannot start throws and is skipped; each call spawns these
        // probes again.
        if (os.contains("win")) {
            try {
                Process p = new ProcessBuilder("py", "-3", "--version").start();
                int code = p.waitFor();
                if (code == 0) {
                    return "py";
                }
            } catch (Exception e) {
            }
        }
        
        // 2. 尝试常规 python 命令
        String[] candidates = new String[] {"python", "python3", "python.exe", "python3.exe"};
        for (String c : candidates) {
            try {
                Process p = new ProcessBuilder(c, "--version").start();
                int code = p.waitFor();
                if (code == 0) {
                    return c;
                }
            } catch (Exception e) {
                // ignore
            }
        }
        
        return null;
    }

    /**
     * Rasterizes every PDF page to PNG and places each as one full-page picture in a new DOCX,
     * with page size and zero margins taken from the first page, so the layout is kept but the
     * text is not editable.
     */
    private boolean convertPdfToDocxImageFallback(String inputPath, String outputPath) {
        try (PDDocument pdf = Loader.loadPDF(new File(inputPath))) {
            PDFRenderer renderer = new PDFRenderer(pdf);
            int pageCount = pdf.getNumberOfPages();
            XWPFDocument docx = new XWPFDocument();
            // 设置文档固定页面/无边距，保证 1:1 对齐
            CTDocument1 ctDoc = docx.getDocument();
            CTBody body = ctDoc.getBody();
            if (body == null) {
                body = ctDoc.addNewBody();
            }
            CTSectPr sectPr = body.isSetSectPr() ? body.getSectPr() : body.addNewSectPr();
            CTPageSz pageSz = sectPr.isSetPgSz() ? sectPr.getPgSz() : sectPr.addNewPgSz();
            CTPageMar pageMar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
            
            // 设置页面尺寸（取首页大小）
            final int EMU_PER_POINT = 12700;
            // Page size uses twips (20 per point) and pictures use EMU (12700 per point); a 612 ×
            // 792 pt Letter page gives 12240 × 15840 twips and 7772400 × 10058400 EMU.
            final int TWIPS_PER_POINT = 20;
            final int DPI = 300;
            // Only the first page's media box is read, so every picture and the section size use
            // that size even when later pages differ.
            PDPage firstPage = pdf.getPage(0);
            PDRectangle mediaBox = firstPage.getMediaBox();
            float pageWidthPt = mediaBox.getWidth();
            float pageHeightPt = mediaBox.getHeight();
            
            pageSz.setW(BigInteger.valueOf((long)(pageWidthPt * TWIPS_PER_POINT)));
            pageSz.setH(BigInteger.valueOf((long)(pageHeightPt * TWIPS_PER_POINT)));
            
            // 边距归零
            pageMar.setLeft(BigInteger.ZERO);
            pageMar.setRight(BigInteger.ZERO);
            pageMar.setTop(BigInteger.ZERO);
            pageMar.setBottom(BigInteger.ZERO);
            
            for (int i = 0; i < pageCount; i++) {
                // At 300 DPI a 612 pt (8.5 in) wide page renders 2550 pixels wide, and a 792 pt
                // page 3300 pixels tall.
                BufferedImage img = renderer.renderImageWithDPI(i, DPI, ImageType.RGB);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(img, "png", baos);
                byte[] bytes = baos.toByteArray();

                XWPFParagraph para = docx.createParagraph();
                XWPFRun run = para.createRun();
                
                // 使用精确的页面尺寸插入图片
                int widthEmu = (int)(pageWidthPt * EMU_PER_POINT);
                int heightEmu = (int)(pageHeightPt * EMU_PER_POINT);
                
                run.addPicture(
                    new ByteArrayInputStream(bytes),
                    XWPFDocument.PICTURE_TYPE_PNG,
                    "page_" + (i + 1) + ".png",
                    widthEmu,
                    heightEmu
                );
                
                // A page-break paragraph goes between pages only, so no break follows the last
                // picture.
                if (i < pageCount - 1) {
                    XWPFParagraph breakPara = docx.createParagraph();
                    breakPara.setPageBreak(true);
                }
            }
            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                docx.write(fos);
            }
            docx.close();
            // Success means a non-empty file on disk, not merely that writing returned.
            return new File(outputPath).exists() && new File(outputPath).length() > 0;
        } catch (Exception e) {
            log.error("[PdfPipeline] Image fallback conversion failed: {}", e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 查找 Python 脚本路径（增强的跨平台支持）
     */
    private String findPythonScript(String scriptName) {
        // The candidate list is built first but checked only after the class-location walk, so the
        // search order is SCRIPT_DIR and fixed paths under user.dir, then the walk up from the
        // code location (which wins when it finds anything), then the fixed list, then a recursive
        // search.
        String userDir = System.getProperty("user.dir");
        log.debug("[PdfPipeline] Current working directory: {}", userDir);

        List<String> possiblePaths = new ArrayList<>();
        
        // 1. 优先检查环境变量 SCRIPT_DIR
        String envScriptDir = System.getenv("SCRIPT_DIR");
        // Both separators are tried so a SCRIPT_DIR value works on Windows and Unix alike.
        if (envScriptDir != null && !envScriptDir.isEmpty()) {
            possiblePaths.add(envScriptDir + "/" + scriptName);
            possiblePaths.add(envScriptDir + "\\" + scriptName);
        }
        
        // 2. 常规相对路径
        possiblePaths.add(userDir + "/backend/scripts/" + scriptName);
        // All these are relative to user.dir, so results depend on where the JVM was launched.
        possiblePaths.add(userDir + "/scripts/" + scriptName);
        possiblePaths.add(userDir + "/../backend/scripts/" + scriptName);
        possiblePaths.add(userDir + "/../../backend/scripts/" + scriptName);
        possiblePaths.add(userDir + "/resources/backend/scripts/" + scriptName);
        possiblePaths.add(userDir + "/app/backend/scripts/" + scriptName);
        
        // 3. 尝试从当前类的路径推断（JAR 环境）
        try {
            // For a JAR this is the JAR file, whose parent is its directory; for exploded classes
            // it is the classes directory.
            String classPath = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
            // URL 解码
            classPath = URLDecoder.decode(classPath, "UTF-8");
            
            // Decoding turns percent escapes back into characters, e.g. "/my%20app/app.jar"
            // becomes "/my app/app.jar", so the File points at a real directory.
            File classDir = new File(classPath).getParentFile();
            // 向上查找 backend 目录
            while (classDir != null && classDir.exists()) {
                // 检查常见的结构模式
                File scriptFile = new File(classDir, "scripts/" + scriptName);
                if (scriptFile.exists()) {
                    log.info("[PdfPipeline] Found Python script via class path: {}", scriptFile.getAbsolutePath());
                    return scriptFile.getAbsolutePath();
                }
                
                File backendScriptFile = new File(classDir, "backend/scripts/" + scriptName);
                if (backendScriptFile.exists()) {
                    log.info("[PdfPipeline] Found Python script via class path: {}", backendScriptFile.getAbsolutePath());
                    return backendScriptFile.getAbsolutePath();
                }
                
                // 继续向上查找
                classDir = classDir.getParentFile();
                // A directory named target reached while stepping up is passed over unchecked,
                // moving straight to its parent.
                if (classDir != null && "target".equals(classDir.getName())) {
                    classDir = classDir.getParentFile(); // 跳过 target 目录
                }
            }
        } catch (Exception e) {
            log.warn("[PdfPipeline] Error during class path detection: {}", e.getMessage());
        }
        
        // 4. 遍历预定义路径
        for (String path : possiblePaths) {
            // isFile rejects a directory that happens to carry the script's name.
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                log.info("[PdfPipeline] Found Python script at: {}", file.getAbsolutePath());
                return file.getAbsolutePath();
            }
        }
        
        // 5. 最后尝试递归查找 backend/scripts
        File currentDir = new File(userDir);
        // Depth 5 searches user.dir and up to four directory levels below it for
        // backend/scripts/<name>.
        File scriptFile = findFileRecursively(currentDir, "backend/scripts/" + scriptName, 5);
        if (scriptFile != null) {
            log.info("[PdfPipeline] Found Python script recursively: {}", scriptFile.getAbsolutePath());
            return scriptFile.getAbsolutePath();
        }
        
        log.warn("[PdfPipeline] Python script {} not found. Searched paths: {}", scriptName, String.join(", ", possiblePaths));
        return null;
    }
    
    /**
     * 递归查找文件
     */
    private File findFileRecursively(File dir, String relativePath, int maxDepth) {
        // The depth counts down per level; reaching 0 stops before that level's directory is
        // checked.
        if (maxDepth <= 0 || dir == null || !dir.isDirectory()) {
            return null;
        }
        
        // 检查当前目录下是否存在
        File target = new File(dir, relativePath);
        if (target.exists() && target.isFile()) {
            return target;
        }
        
        // 遍历子目录（跳过隐藏目录与 node_modules）
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        
        // Depth-first over listFiles order, which the platform does not fix, so a match deep in an
        // early subtree is returned before a shallower one in a later subtree.
        for (File file : files) {
            if (file.isDirectory() && 
                !file.getName().startsWith(".") && 
                !file.getName().equals("node_modules")) {
                File found = findFileRecursively(file, relativePath, maxDepth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        
        return null;
    }
    
    /**
     * 解析 PDF 构建中间表示
     */
    private IntermediateDocument parsePdf(String inputPath, PipelineRequest request) {
        // Parser exceptions are logged and swallowed; a null returned by the parser is passed
        // through unchanged and rejected by convert.
        if (pdfParser != null) {
            try {
                return pdfParser.parse(inputPath, request.getOptions());
            } catch (Exception e) {
                log.error("[PdfPipeline] PdfParser failed: {}", e.getMessage());
            }
        }
        
        // 使用备用方案
        log.warn("[PdfPipeline] Using fallback intermediate document");
        return createFallbackDocument(inputPath);
    }
    
    /**
     * 渲染到目标格式
     */
    private boolean renderToTarget(IntermediateDocument document, String outputPath, 
                                  String targetFormat, PipelineRequest request) {
        try {
            // An unmapped format returns false without writing last_error, so convert then has no
            // render message.
            BaseRenderer renderer = selectRenderer(targetFormat);
            if (renderer == null) {
                log.warn("[PdfPipeline] No renderer available for format: {}", targetFormat);
                return false;
            }
            
            Map<String, Object> options = buildRenderOptions(targetFormat, request);
            return renderer.render(document, outputPath, options);
            
        } catch (Exception e) {
            log.error("[PdfPipeline] Render failed: {}", e.getMessage(), e);
            // 存储错误信息供上层使用
            if (request.getOptions() != null) {
                // Stores e.getMessage(), which may itself be null, for convert and the fallback
                // stage to read.
                request.getOptions().put("last_error", e.getMessage());
            }
            return false;
        }
    }

    /**
     * Treats the DOCX as empty only when trimmed paragraph text, table cell count and picture
     * count are all zero; a file that cannot be opened counts as not empty.
     */
    private boolean isDocxEmpty(String path) {
        try (FileInputStream fis = new FileInputStream(path);
             XWPFDocument doc = new XWPFDocument(fis)) {
            int textLen = 0;
            for (XWPFParagraph p : doc.getParagraphs()) {
                String t = p.getText();
                if (t != null) textLen += t.trim().length();
            }
            int tableCells = 0;
            for (XWPFTable t : doc.getTables()) {
                for (XWPFTableRow r : t.getRows()) {
                    tableCells += r.getTableCells().size();
                }
            }
            int pictures = (doc.getAllPictures() != null) ? doc.getAllPictures().size() : 0;
            return textLen == 0 && tableCells == 0 && pictures == 0;
        } catch (Exception e) {
            log.warn("[PdfPipeline] DOCX empty check failed: {}", e.getMessage());
            return false;
        }
    }
    
    /**
     * 选择渲染器
     */
    private BaseRenderer selectRenderer(String targetFormat) {
        // Returns the injected field as is, which may be null when that renderer is not wired;
        // unlisted formats also get null.
        switch (targetFormat) {
            case "pdf":
                return pdfRenderer;
            case "epub":
            case "epub3":
                return epub3Renderer;
            case "mobi":
            case "azw3":
                return mobiRenderer;
            case "docx":
                return docxRenderer;
            default:
                return null;
        }
    }
    
    /**
     * 构建渲染选项
     */
    private Map<String, Object> buildRenderOptions(String targetFormat, PipelineRequest request) {
        // Defaults are laid down first, then format-specific values, then user options, so any
        // user key overrides both; stored keys like last_error are copied in as well.
        Map<String, Object> options = new HashMap<>();
        options.put("embedFonts", request.isEmbedFonts());
        options.put("fixedLayout", request.isFixedLayout());
        options.put("preserveStyles", true);
        
        if ("pdf".equals(targetFormat)) {
            options.put("pdfVersion", "1.7");
            options.put("compress", true);
        }
        
        // For EPUB the fixedLayout default from the request is overwritten with true before user
        // options are merged.
        if (targetFormat.startsWith("epub")) {
            options.put("epubVersion", "3.0");
            options.put("fixedLayout", true);
            options.put("pageToSvg", true);
            options.put("preservePageSize", true);
        }
        
        if ("mobi".equals(targetFormat) || "azw3".equals(targetFormat)) {
            options.put("renderDpi", 300);
            options.put("imageQuality", 95);
        }
        
        if ("docx".equals(targetFormat)) {
            options.put("preserveCoordinates", true);
            options.put("useAbsolutePositioning", true);
        }
        
        // 合并用户提供的选项
        if (request.getOptions() != null) {
            // putAll copies the whole request map, including helper bookkeeping keys.
            options.putAll(request.getOptions());
        }
        
        return options;
    }
    
    /**
     * 使用备用方案渲染（Calibre，EPUB 再以图片固定版式兜底）
     */
    private boolean renderWithFallback(String inputPath, String outputPath, 
                                      String targetFormat, PipelineRequest request) {
        // Tries Calibre's ebook-convert first. For EPUB targets it then builds an image-only
        // fixed-layout book. Other formats stop after Calibre with false and no last_error.
        try {
            // 尝试使用 Calibre
            log.info("[PdfPipeline] Priority 3: Attempting Calibre conversion");
            String calibrePath = findCalibrePath();
            if (calibrePath != null) {
                List<String> command = buildCalibreCommand(calibrePath, inputPath, outputPath, targetFormat);
                ProcessBuilder pb = new ProcessBuilder(command);
                // stderr joins stdout so the DISCARD redirect below drops both.
                pb.redirectErrorStream(true);
                // 丢弃进程输出，避免管道缓冲区写满导致进程阻塞
                pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                
                // 设置工作目录为 Calibre bin 目录
                File calibreExeFile = new File(calibrePath);
                File calibreBinDir = calibreExeFile.getParentFile();
                if (calibreBinDir != null) {
                    // Running inside the executable's directory; when calibrePath is a bare
                    // command name, getParentFile is null and the JVM's working directory is kept.
                    pb.directory(calibreBinDir);
                    log.info("[PdfPipeline] Setting Calibre working directory to: {}", calibreBinDir.getAbsolutePath());
                }
                
                Process process = pb.start();
                // After 300 s the process is killed, and the catch below goes on as for any failure.
                if (!process.waitFor(300, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    throw new IllegalStateException("Calibre conversion timeout");
                }
                int exitCode = process.exitValue();
                
                // Unlike the Python steps, Calibre success needs only exit 0 and an existing file,
                // with no size check.
                if (exitCode == 0 && new File(outputPath).exists()) {
                    log.info("[PdfPipeline] Calibre conversion succeeded");
                    return true;
                }
                log.warn("[PdfPipeline] Calibre failed with exit code: {}", exitCode);
            } else {
                log.warn("[PdfPipeline] Calibre not found, skipping");
            }
            
            // Priority 4: 兜底转换（图片固定版式）- 仅针对 EPUB
            if (!targetFormat.startsWith("epub")) {
                return false;
            }
            
            log.info("[PdfPipeline] Priority 4: Trying image fixed-layout fallback");
            return convertPdfToEpubImageFallback(inputPath, outputPath);

        } catch (Exception e) {
            log.error("[PdfPipeline] Fallback conversion failed: {}", e.getMessage());
            
            // 最后的选择：EPUB 图片固定版式
            if (targetFormat.startsWith("epub")) {
                log.warn("[PdfPipeline] Exception in fallback, trying image fixed-layout (Priority 4)");
                return convertPdfToEpubImageFallback(inputPath, outputPath);
            }
            return false;
        }
    }
    
    /**
     * 使用 Python 脚本转换
     */
    private boolean convertWithPythonScript(String scriptPath, String inputPath, 
                                           String outputPath, String targetFormat, PipelineRequest request) {
        // Same process handling as the DOCX helper, but it always passes --format and --json, and
        // it forwards neither page ranges nor STRICT_LAYOUT.
        try {
            // 查找 Python 可执行文件
            String pythonExe = findPythonExecutable();
            if (pythonExe == null) {
                log.warn("[PdfPipeline] Python executable not found");
                return false;
            }

            List<String> command = new ArrayList<>();
            
            // Windows 特殊处理：使用 py 启动器
            if ("py".equals(pythonExe)) {
                command.add("py");
                command.add("-3"); // 强制使用 Python 3
            } else {
                command.add(pythonExe);
            }
            
            command.add(scriptPath);
            command.add(inputPath);
            command.add(outputPath);
            // The normalized target format goes to the script unchanged, e.g. epub3 or azw3.
            command.add("--format");
            command.add(targetFormat);
            command.add("--json");
            
            log.info("[PdfPipeline] Executing Python script: {}", String.join(" ", command));
            
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(true);
            pb.environment().put("PYTHONIOENCODING", "utf-8");
            
            // 传递 Calibre 路径给 Python
            String calibrePath = findCalibrePath();
            if (calibrePath != null && !calibrePath.isEmpty()) {
                pb.environment().put("CALIBRE_PATH", calibrePath);
                log.info("[PdfPipeline] Passing CALIBRE_PATH to Python: {}", calibrePath);
            }
            
            // 传递脚本路径，方便 Python 调用其他脚本
            String scriptDir = System.getenv("SCRIPT_DIR");
            if (scriptDir != null && !scriptDir.isEmpty()) {
                pb.environment().put("SCRIPT_DIR", scriptDir);
            }
            
            Process process = pb.start();
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                    log.debug("[PdfPipeline] Python: {}", line);
                }
            }
            
            int exitCode = process.waitFor();
            if (exitCode == 0 && new File(outputPath).exists() && new File(outputPath).length() > 0) {
                log.info("[PdfPipeline] Python script conversion succeeded");
                return true;
            }

            // 尝试从输出中提取 JSON 错误信息
            String error = output.toString().trim();
            int jsonStart = error.indexOf("{");
            int jsonEnd = error.lastIndexOf("}");
            if (jsonStart >= 0 && jsonEnd > jsonStart) {
                try {
                    String jsonPart = error.substring(jsonStart, jsonEnd + 1);
                    JsonNode node = new ObjectMapper().readTree(jsonPart);
                    if (node.has("message")) {
                        error = node.get("message").asText();
                    }
                } catch (Exception e) {
                    // 解析失败，使用原始输出
                }
            }

            log.error("[PdfPipeline] Python script failed with exit code {}: {}", exitCode, error);
            request.getOptions().put("last_error", error);
            return false;
            
        } catch (Exception e) {
            log.error("[PdfPipeline] Python script execution failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Priority 4: PDF 转 EPUB 图片固定版式兜底
     */
    private boolean convertPdfToEpubImageFallback(String inputPath, String outputPath) {
        // Builds an intermediate document holding one full-page PNG per PDF page and hands it to
        // Epub3Renderer, so the EPUB reproduces the page images but has no live text.
        try (PDDocument pdf = Loader.loadPDF(new File(inputPath))) {
            int pageCount = pdf.getNumberOfPages();
            PDFRenderer renderer = new PDFRenderer(pdf);
            final int DPI = 300;

            // 创建简单的 IntermediateDocument（每页一张图片，固定版式）
            IntermediateDocument doc = IntermediateDocument.builder()
                    .documentId(UUID.randomUUID().toString())
                    .sourcePath(inputPath)
                    .sourceFormat("pdf")
                    .fixedLayout(true)
                    .dimension(IntermediateDocument.PageDimension.A4())
                    .build();

            PDPage first = pdf.getPage(0);
            PDRectangle mb = first.getMediaBox();
            // The A4 dimension from the builder is replaced by the first page's media box with
            // zero margins; every page image below uses these same dimensions.
            doc.setDimension(IntermediateDocument.PageDimension.builder()
                    .width(mb.getWidth())
                    .height(mb.getHeight())
                    .marginLeft(0)
                    .marginRight(0)
                    .marginTop(0)
                    .marginBottom(0)
                    .build());

            for (int i = 0; i < pageCount; i++) {
                // 渲染为图片
                BufferedImage img = renderer.renderImageWithDPI(i, DPI, ImageType.RGB);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(img, "png", baos);

                String imageId = "page_" + (i + 1);
                // The id registered here must equal the imageId in the element below, since the
                // element refers to the image only by that id.
                doc.registerImage(imageId, baos.toByteArray());

                // 每页只插入一张整页图片（固定版式）
                IntermediateDocument.ImageElement imageElement = IntermediateDocument.ImageElement.builder()
                        .imageId(imageId)
                        .x(0)
                        .y(0)
                        .width(mb.getWidth())
                        .height(mb.getHeight())
                        .zIndex(0)
                        .opacity(1.0f)
                        .build();

                IntermediateDocument.PageContent page = IntermediateDocument.PageContent.builder()
                        .pageNumber(i + 1)
                        .columnCount(1)
                        .images(Collections.singletonList(imageElement))
                        .build();
                doc.addPage(page);
            }

            // 使用 Epub3Renderer 生成图片固定版式 EPUB
            Map<String, Object> options = new HashMap<>();
            options.put("embedFonts", true);
            options.put("fixedLayout", true);
            options.put("preserveStyles", true);
            // Render options are fixed here; the request's options are not merged in.
            boolean ok = epub3Renderer != null && epub3Renderer.render(doc, outputPath, options);
            return ok && new File(outputPath).exists() && new File(outputPath).length() > 0;
        } catch (Exception e) {
            log.error("[PdfPipeline] Image EPUB fallback failed: {}", e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 查找 Calibre 路径
     */
    private String findCalibrePath() {
        // Lookup order: the calibre.path property, then the CALIBRE_PATH environment variable
        // (each may name the executable or its folder), then calibre.bundled.path, runtime folders
        // under user.dir and the working directory, and standard install locations. Last comes the
        // bare command name, which is returned even when no file exists.
        String exeName = System.getProperty("os.name").toLowerCase().contains("win") ? "ebook-convert.exe" : "ebook-convert";
        // JVM 属性或环境变量（支持 目录 或 可执行路径）
        String prop = System.getProperty("calibre.path");
        // A directory value is completed with the platform executable name, e.g. C:\Calibre2
        // becomes C:\Calibre2\ebook-convert.exe.
        if (prop != null && !prop.isEmpty()) {
            File f = new File(prop);
            if (f.isFile() && f.exists()) return f.getAbsolutePath();
            File f2 = new File(prop, exeName);
            if (f2.isFile() && f2.exists()) return f2.getAbsolutePath();
        }
        String env = System.getenv("CALIBRE_PATH");
        if (env != null && !env.isEmpty()) {
            File f = new File(env);
            if (f.isFile() && f.exists()) return f.getAbsolutePath();
            File f2 = new File(env, exeName);
            if (f2.isFile() && f2.exists()) return f2.getAbsolutePath();
        }
        // 资源路径优先（如果存在）
        String resourcePath = System.getProperty("calibre.bundled.path");
        // Accepted as soon as the path exists, without checking that it is a file.
        if (resourcePath != null && new File(resourcePath).exists()) {
            return resourcePath;
        }
        
        // 项目本地的便携版 Calibre（runtime 目录）
        String userDir = System.getProperty("user.dir");
        // The last two entries are relative, so they resolve against the process working directory
        // rather than user.dir.
        String[] runtimePaths = {
            userDir + "/runtime/calibre/Calibre2/" + exeName,
            userDir + "/runtime/calibre/" + exeName,
            userDir + "/../runtime/calibre/Calibre2/" + exeName,
            userDir + "/../../runtime/calibre/Calibre2/" + exeName,
            "runtime/calibre/Calibre2/" + exeName,
            "runtime/calibre/" + exeName
        };
        
        for (String path : runtimePaths) {
            if (path != null && new File(path).exists()) {
                log.info("[PdfPipeline] Found bundled Calibre: {}", path);
                return path;
            }
        }
        
        // 系统安装路径
        String[] possiblePaths = {
            "C:\\Program Files\\Calibre2\\ebook-convert.exe",
            "C:\\Program Files (x86)\\Calibre2\\ebook-convert.exe",
            System.getenv("LOCALAPPDATA") != null ? 
                System.getenv("LOCALAPPDATA") + "\\Calibre2\\ebook-convert.exe" : null,
            "/Applications/calibre.app/Contents/MacOS/ebook-convert",
            "/usr/bin/ebook-convert",
            "/usr/local/bin/ebook-convert",
            "ebook-convert"
        };
        
        // A null entry comes from an unset LOCALAPPDATA and is skipped; "ebook-convert" matches by
        // name alone, so this loop always returns by then and the trailing null is not reached.
        for (String path : possiblePaths) {
            if (path != null && (new File(path).exists() || path.equals("ebook-convert"))) {
                return path;
            }
        }
        return null;
    }

    /**
     * 校验 EPUB 基础结构：
     * - mimetype 必须为 first 且 STORED，内容为 application/epub+zip
     * - 存在 META-INF/container.xml, OEBPS/content.opf, OEBPS/nav.xhtml，
     *   且 content.opf 中引用的资源文件存在于 OEBPS/ 下
     */
    private boolean isValidEpub(String epubPath) {
        // Runs two passes: a streaming read of the first entry, then random access through ZipFile
        // for the required files and references.
        File f = new File(epubPath);
        // Files under 10 bytes are rejected before any ZIP parsing.
        if (!f.isFile() || f.length() < 10) {
            return false;
        }

        // 1. 检查第一个条目是否为 mimetype 且为 STORED
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(f))) {
            // The EPUB container format requires mimetype to be the first entry and uncompressed,
            // which only a streaming read in archive order can confirm.
            ZipEntry first = zis.getNextEntry();
            if (first == null) {
                return false;
            }
            if (!"mimetype".equals(first.getName())) {
                log.warn("[PdfPipeline] EPUB invalid: first entry is not mimetype: {}", first.getName());
                return false;
            }
            if (first.getMethod() != ZipEntry.STORED) {
                log.warn("[PdfPipeline] EPUB invalid: mimetype not STORED");
                return false;
            }
            // 读取内容确认值
            byte[] buf = zis.readAllBytes();
            // trim lets a trailing newline or spaces pass, e.g. "application/epub+zip\n".
            String s = new String(buf, StandardCharsets.US_ASCII).trim();
            if (!"application/epub+zip".equals(s)) {
                log.warn("[PdfPipeline] EPUB invalid: mimetype content incorrect: {}", s);
                return false;
            }
        } catch (Exception e) {
            log.warn("[PdfPipeline] EPUB validation failed in first-entry check: {}", e.getMessage());
            return false;
        }

        // 2. 检查关键文件与引用资源
        try (ZipFile zip = new ZipFile(f)) {
            // Paths are fixed, so only EPUBs laid out under OEBPS/ with these exact file names
            // pass.
            boolean hasContainer = zip.getEntry("META-INF/container.xml") != null;
            boolean hasOpf = zip.getEntry("OEBPS/content.opf") != null;
            boolean hasNav = zip.getEntry("OEBPS/nav.xhtml") != null;
            if (!hasContainer || !hasOpf || !hasNav) {
                log.warn("[PdfPipeline] EPUB invalid: missing container={}, opf={}, nav={}", hasContainer, hasOpf, hasNav);
                return false;
            }

            // 解析 OPF，检查每个 href 是否存在
            ZipEntry opfEntry = zip.getEntry("OEBPS/content.opf");
            try (InputStream is = zip.getInputStream(opfEntry)) {
                String opf = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                // 简单正则提取 href
                Matcher m = Pattern
                        .compile("href\\s*=\\s*\"([^\"]+)\"").matcher(opf);
                // The Set removes duplicate hrefs, so each resource is looked up once. Only
                // double-quoted href values are captured, and each is taken literally under
                // OEBPS/, e.g. href="pages/p1.xhtml" must exist as OEBPS/pages/p1.xhtml.
                Set<String> hrefs = new HashSet<>();
                while (m.find()) {
                    hrefs.add(m.group(1));
                }
                for (String href : hrefs) {
                    String path = "OEBPS/" + href;
                    if (zip.getEntry(path) == null) {
                        log.warn("[PdfPipeline] EPUB invalid: missing referenced resource: {}", path);
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            log.warn("[PdfPipeline] EPUB validation failed in structure check: {}", e.getMessage());
            return false;
        }

        return true;
    }
    
    /**
     * 构建 Calibre 命令（Priority 3）
     */
    private List<String> buildCalibreCommand(String calibrePath, String inputPath, 
                                           String outputPath, String targetFormat) {
        // Argument order follows ebook-convert: input, output, then options; Calibre picks the
        // output format from the output path's extension.
        List<String> command = new ArrayList<>();
        command.add(calibrePath);
        command.add(inputPath);
        command.add(outputPath);
        
        // 基础选项
        command.add("--embed-all-fonts");
        
        // 格式特定选项
        if (targetFormat.startsWith("epub") || "mobi".equals(targetFormat)) {
            // Applies to epub and mobi only; azw3 gets just --embed-all-fonts.
            command.add("--chapter-mark=none");
            command.add("--page-breaks-before=/..");
            
            // EPUB 特定选项
            if (targetFormat.startsWith("epub")) {
                command.add("--epub-version=3");
                command.add("--no-default-epub-cover");
                
                // 保持原文排版：禁用字体缩放，保留封面比例
                command.add("--disable-font-rescaling");
                command.add("--preserve-cover-aspect-ratio");
            }
        }
        
        // DOCX 特定选项
        if ("docx".equals(targetFormat)) {
            // letter 页面尺寸，边距归零
            command.add("--docx-page-size=letter");
            // Zero margins mirror the image DOCX fallback, but the page size is fixed to letter
            // here rather than taken from the PDF.
            command.add("--docx-page-margin-left=0");
            command.add("--docx-page-margin-right=0");
            command.add("--docx-page-margin-top=0");
            command.add("--docx-page-margin-bottom=0");
        }
        
        return command;
    }
    
    /**
     * 执行保真度校验
     * 
     * 四维评估：结构(25%) + 视觉(45%) + 细节(15%) + 样式(15%)
     */
    private ValidationReport performValidation(String inputPath, String outputPath, 
                                               IntermediateDocument intermediate) {
        // A validator that is absent leaves its score at 1.0. A present one that throws, or is not
        // reached because an earlier one threw, leaves its score at 0.
        ValidationReport.ValidationReportBuilder report = ValidationReport.builder();
        
        // Present validators start at 0, so a throw also zeroes every later score. With only
        // visualValidator wired and throwing, overall is 1×0.25 + 0×0.45 + 1×0.15 + 1×0.15 = 0.55.
        double structureScore = structureValidator != null ? 0.0 : 1.0;
        double visualScore = visualValidator != null ? 0.0 : 1.0;
        double detailScore = detailValidator != null ? 0.0 : 1.0;
        // Style starts at 1.0 even when its validator is present, so a failed target parse or a
        // throw from it leaves 1.0.
        double styleScore = 1.0;
        
        try {
            // 结构相似度 (25%)
            if (structureValidator != null) {
                // Validators run in a fixed order inside one try, so the first exception skips all
                // that follow.
                structureScore = structureValidator.validate(inputPath, outputPath);
            }
            
            // 视觉相似度 (45%)
            if (visualValidator != null) {
                visualScore = visualValidator.validate(inputPath, outputPath);
            }
            
            // 细节相似度 (15%)
            if (detailValidator != null) {
                detailScore = detailValidator.validate(inputPath, outputPath, intermediate);
            }

            // 样式相似度 (15%)：与目标文件解析结果对比
            if (styleValidator != null) {
                IntermediateDocument targetIntermediate = parseTargetIntermediate(outputPath);
                if (targetIntermediate != null) {
                    StyleValidator.StyleValidationResult sr = styleValidator.validate(
                            intermediate, targetIntermediate);
                    styleScore = sr.getSimilarity();
                }
            }
            
        } catch (Exception e) {
            log.warn("[PdfPipeline] Validation error: {}", e.getMessage());
        }
        
        // Example: structure 0.8, visual 0.9, detail 1.0 and style 1.0 give 0.2 + 0.405 + 0.15 +
        // 0.15 = 0.905.
        double overallScore = structureScore * 0.25 + visualScore * 0.45 + detailScore * 0.15 + styleScore * 0.15;
        
        return report
                .structureScore(structureScore)
                .visualScore(visualScore)
                .detailScore(detailScore)
                .styleScore(styleScore)
                .overallScore(overallScore)
                .build();
    }

    /**
     * 根据目标路径解析输出内容，生成中间表示用于样式校验
     */
    private IntermediateDocument parseTargetIntermediate(String outputPath) {
        try {
            // The extension comes from the output path, which can be "epub3" when
            // generateOutputPath built it from the format name, so both epub spellings are
            // accepted.
            String ext = getFileExtension(outputPath).toLowerCase();
            if (ext.equals("docx") && wordParser != null) {
                return wordParser.parse(outputPath, Collections.emptyMap());
            }
            if ((ext.equals("epub") || ext.equals("epub3")) && epubParser != null) {
                return epubParser.parse(outputPath, Collections.emptyMap());
            }
            if (ext.equals("pdf") && pdfParser != null) {
                return pdfParser.parse(outputPath, Collections.emptyMap());
            }
            // mobi, azw3 and any extension without a wired parser end here with null, keeping the
            // style score at 1.0.
            log.warn("[PdfPipeline] No parser available for target: {}", ext);
        } catch (Exception e) {
            log.warn("[PdfPipeline] Parse target for style validation failed: {}", e.getMessage());
        }
        return null;
    }

    private String getFileExtension(String path) {
        // A dot at index 0 or as the last character gives "": ".hidden" and "name." both return
        // "", and "/out/book.EPUB" returns "epub".
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < path.length() - 1) {
            return path.substring(dotIndex + 1).toLowerCase();
        }
        return "";
    }
    
    /**
     * 创建备用中间文档
     */
    private IntermediateDocument createFallbackDocument(String inputPath) {
        // The document has no pages, with A4 dimensions and fixed layout.
        return IntermediateDocument.builder()
                .documentId(UUID.randomUUID().toString())
                .sourcePath(inputPath)
                .sourceFormat("pdf")
                .dimension(IntermediateDocument.PageDimension.A4())
                .fixedLayout(true)
                .build();
    }
    
    /**
     * 生成输出路径
     */
    private String generateOutputPath(String inputPath, String targetFormat) {
        // Only the last extension is stripped and only when the dot is not first: "report.v2.pdf"
        // becomes "report.v2.docx", while ".pdf" becomes ".pdf.docx".
        File inputFile = new File(inputPath);
        String baseName = inputFile.getName();
        int dotIndex = baseName.lastIndexOf('.');
        if (dotIndex > 0) {
            baseName = baseName.substring(0, dotIndex);
        }
        return new File(inputFile.getParentFile(), baseName + "." + targetFormat).getAbsolutePath();
    }
    
    /**
     * 标准化格式名称
     */
    private String normalizeFormat(String format) {
        // Null becomes "", which is in neither supported set and matches no case in
        // selectRenderer.
        if (format == null) return "";
        return format.toLowerCase().trim();
    }
    
    /**
     * 发送进度通知
     */
    private void notifyProgress(Consumer<ProgressInfo> callback, int percent, String message) {
        // The callback runs synchronously on the converting thread; an exception it throws inside
        // convert ends the conversion through the outer catch.
        if (callback != null) {
            callback.accept(new ProgressInfo(percent, message));
        }
    }
}
