/*
 * Converts Word-family files (doc, docx, rtf, odt) to other formats by running convert through a
 * fixed sequence: optional pre-validation, parsing into an IntermediateDocument, picking an output
 * path, rendering, and optional fidelity scoring. Every collaborator is injected as optional, and
 * each step checks for null. A missing parser fails the run, a missing renderer hands the work to
 * an external ebook-convert process, and a missing validator scores as perfect. Failures come back
 * in a PipelineResult rather than as exceptions. The request's options map is shared state:
 * renderToTarget writes a last_error entry into it, and convert reads that entry and then removes
 * it before the fallback runs.
 */
package com.norronex.converter.pipelines;

import com.norronex.converter.core.IntermediateDocument;
import com.norronex.converter.parsers.WordParser;
import com.norronex.converter.renderers.BaseRenderer;
import com.norronex.converter.renderers.DocxRenderer;
import com.norronex.converter.renderers.Epub3Renderer;
import com.norronex.converter.renderers.MobiRenderer;
import com.norronex.converter.renderers.PdfRenderer;
import com.norronex.converter.validators.DetailValidator;
import com.norronex.converter.validators.PreValidator;
import com.norronex.converter.validators.StructureValidator;
import com.norronex.converter.validators.VisualValidator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Word文档转换流水线
 * 整合 WordParser、各渲染器和校验系统
 */
@Component
public class WordConversionPipeline {
    
    private static final Logger log = LoggerFactory.getLogger(WordConversionPipeline.class);
    
    /**
     * May be null, in which case parseWord goes straight to the page-less fallback document and
     * convert reports a parse failure.
     */
    @Autowired(required = false)
    private WordParser wordParser;
    
    /**
     * Each renderer may be absent. selectRenderer returns the field as it is, so a null here sends
     * that format to the ebook-convert fallback.
     */
    @Autowired(required = false)
    private PdfRenderer pdfRenderer;
    
    @Autowired(required = false)
    private Epub3Renderer epub3Renderer;
    
    @Autowired(required = false)
    private MobiRenderer mobiRenderer;
    
    @Autowired(required = false)
    private DocxRenderer docxRenderer;
    
    /**
     * When absent, convert skips pre-validation and goes straight to parsing.
     */
    @Autowired(required = false)
    private PreValidator preValidator;
    
    /**
     * Absent validators score 1.0 in performValidation, so they contribute their full weight and
     * cannot lower the overall score.
     */
    @Autowired(required = false)
    private StructureValidator structureValidator;
    
    @Autowired(required = false)
    private VisualValidator visualValidator;
    
    @Autowired(required = false)
    private DetailValidator detailValidator;
    
    // 支持的输入格式
    private static final Set<String> SUPPORTED_SOURCE_FORMATS = new HashSet<>(Arrays.asList(
        "doc", "docx", "rtf", "odt"
    ));
    
    // 支持的输出格式
    private static final Set<String> SUPPORTED_TARGET_FORMATS = new HashSet<>(Arrays.asList(
        "pdf", "epub", "epub3", "mobi", "azw3", "html", "docx"
    ));
    
    /**
     * 检查是否支持该转换路径
     */
    public boolean supports(String sourceFormat, String targetFormat) {
        // Both sides are trimmed and lower-cased first, so " Docx " and "PDF" match, while null
        // becomes the empty string and is rejected. html passes this check, but selectRenderer has
        // no case for it, so such a conversion depends on the fallback.
        String src = normalizeFormat(sourceFormat);
        String tgt = normalizeFormat(targetFormat);
        return SUPPORTED_SOURCE_FORMATS.contains(src) && SUPPORTED_TARGET_FORMATS.contains(tgt);
    }
    
    /**
     * 执行转换（完整流水线）
     */
    public PipelineResult convert(PipelineRequest request) {
        // The request must be non-null. The normalized target drives renderer choice, render
        // options, the fallback command and the output extension, so "EPUB" yields a ".epub" file.
        String inputPath = request.getInputPath();
        String targetFormat = normalizeFormat(request.getTargetFormat());
        String outputPath = request.getOutputPath();
        
        log.info("[WordPipeline] Starting conversion: {} -> {}", inputPath, targetFormat);
        long startTime = System.currentTimeMillis();
        
        // The builder collects fields step by step and is built more than once below just to read
        // back errorMessage. Each return path then sets success and the final message.
        PipelineResult.PipelineResultBuilder resultBuilder = PipelineResult.builder()
            .inputPath(inputPath)
            .targetFormat(targetFormat)
            .pipelineType("WORD");
        
        try {
            // 1. 预检验证
            notifyProgress(request.getProgressCallback(), 5, "正在验证Word文件...");
            
            if (preValidator != null) {
                PreValidator.PreValidationResult preResult = preValidator.validate(inputPath, targetFormat);
                // A failed pre-check returns before parsing, leaving pageCount, durationMs and
                // fileSize at their zero defaults.
                if (!preResult.isPassed()) {
                    return resultBuilder
                        .success(false)
                        .errorMessage("预检失败: " + preResult.getErrorMessage())
                        .build();
                }
            }
            
            // 2. 解析Word文档
            notifyProgress(request.getProgressCallback(), 15, "正在解析Word文档结构...");
            
            IntermediateDocument intermediate = parseWord(inputPath, request);
            // parseWord substitutes a fallback document without pages on exception or a missing
            // parser. This check fails it like a parser that returns null.
            if (intermediate == null || intermediate.getPageCount() == 0) {
                return resultBuilder
                    .success(false)
                    .errorMessage("Word文档解析失败")
                    .build();
            }
            
            // Page count and complexity are recorded only after parsing succeeds, so earlier
            // failure results carry zeros.
            resultBuilder.pageCount(intermediate.getPageCount());
            resultBuilder.complexityScore(intermediate.calculateComplexity());
            
            log.info("[WordPipeline] Parsed {} pages, complexity: {}", 
                intermediate.getPageCount(), intermediate.getComplexityScore());
            
            // 3. 确定输出路径
            if (outputPath == null || outputPath.isEmpty()) {
                // Example: input "/data/report.docx" with target "pdf" gives "/data/report.pdf",
                // and with target "docx" gives "/data/report_converted.docx".
                outputPath = generateOutputPath(inputPath, targetFormat);
            }
            resultBuilder.outputPath(outputPath);
            
            // 确保输出目录存在
            Path outputDir = Paths.get(outputPath).getParent();
            // Only the parent directory is created. A bare file name supplied by the caller has no
            // parent and is written relative to the working directory.
            if (outputDir != null && !Files.exists(outputDir)) {
                Files.createDirectories(outputDir);
            }
            
            // 4. 渲染到目标格式（带兜底策略）
            notifyProgress(request.getProgressCallback(), 40, "正在渲染目标格式...");
            
            // false covers three cases: no renderer for the format, a renderer returning false, or
            // an exception. Only the exception case leaves last_error in the options.
            boolean renderSuccess = renderToTarget(intermediate, outputPath, targetFormat, request);
            
            if (!renderSuccess) {
                // 获取渲染失败的具体错误信息
                String lastError = request.getOptions() != null
                    ? (String) request.getOptions().get("last_error") : null;
                // lastError is the entry that renderToTarget's catch block put into the shared
                // options map. It prefixes the message so that it survives even if the fallback
                // also fails.
                if (lastError != null) {
                    resultBuilder.errorMessage("渲染失败: " + lastError);
                }
                
                log.warn("[WordPipeline] Primary rendering failed, trying fallback...");
                notifyProgress(request.getProgressCallback(), 60, "正在尝试兜底方案...");
                
                // 记录当前错误
                String prevError = resultBuilder.build().getErrorMessage();
                // The fallback sets no last_error, so the primary one must not be read as its reason.
                if (request.getOptions() != null) {
                    request.getOptions().remove("last_error");
                }
                
                // 兜底：使用Calibre
                renderSuccess = renderWithFallback(inputPath, outputPath, targetFormat, request);
                
                if (!renderSuccess) {
                    // 获取兜底失败的具体错误信息
                    String fallbackError = request.getOptions() != null
                        ? (String) request.getOptions().get("last_error") : null;
                    // Message precedence is the fallback's own last_error, then the primary error,
                    // then generic text. Example: the primary renderer throws "font missing" and
                    // ebook-convert then exits non-zero, so the message stays "渲染失败: font
                    // missing".
                    resultBuilder.errorMessage(fallbackError != null 
                        ? "兜底转换失败: " + fallbackError 
                        : (prevError != null ? prevError : "目标格式渲染失败"));
                }
            }
            
            // Returns without fidelity scoring, file size or duration when neither the renderer
            // nor the fallback produced output.
            if (!renderSuccess) {
                // 确保有错误信息
                String finalError = resultBuilder.build().getErrorMessage();
                return resultBuilder
                    .success(false)
                    .errorMessage(finalError != null ? finalError : "目标格式渲染失败")
                    .build();
            }
            
            // 5. 保真校验
            if (request.isEnableValidation()) {
                notifyProgress(request.getProgressCallback(), 85, "正在执行保真度校验...");
                
                // Scoring never fails the conversion. A score under the threshold only adds a
                // warning to the intermediate document, which is copied into the result below.
                ValidationReport validation = performValidation(inputPath, outputPath, intermediate);
                resultBuilder.validationReport(validation);
                
                // Example: scores of 0.9, 0.8 and 1.0 give an overall of 0.27 + 0.4 + 0.2 = 0.87,
                // which is below the default 0.95, so the warning reads 87.0% against 95.0%. The
                // threshold is a fraction and is multiplied by 100 only for display.
                if (validation != null && validation.getOverallScore() < request.getMinFidelityThreshold()) {
                    intermediate.addWarning(
                        String.format("排版还原度 %.1f%% 低于阈值 %.1f%%", 
                            validation.getOverallScore() * 100,
                            request.getMinFidelityThreshold() * 100));
                }
            }
            
            // 6. 完成
            notifyProgress(request.getProgressCallback(), 100, "转换完成");
            
            long duration = System.currentTimeMillis() - startTime;
            // fileSize falls back to 0 if no file exists at the output path. This covers the
            // fallback path as well, whose file was already checked for existence.
            File outputFile = new File(outputPath);
            
            return resultBuilder
                .success(true)
                .fileSize(outputFile.exists() ? outputFile.length() : 0)
                .durationMs(duration)
                .warnings(intermediate.getWarnings())
                .build();
                
        } catch (Exception e) {
            // Catches anything thrown by the steps, such as createDirectories failing. This is the
            // only failure path that records durationMs.
            log.error("[WordPipeline] Conversion failed: {}", e.getMessage(), e);
            return resultBuilder
                .success(false)
                .errorMessage("转换失败: " + e.getMessage())
                .durationMs(System.currentTimeMillis() - startTime)
                .build();
        }
    }
    
    /**
     * 解析Word文档
     */
    private IntermediateDocument parseWord(String inputPath, PipelineRequest request) {
        if (wordParser != null) {
            try {
                // Exceptions are logged and swallowed, so the caller gets the same page-less
                // fallback document as when no parser is injected.
                return wordParser.parse(inputPath, request.getOptions());
            } catch (Exception e) {
                log.error("[WordPipeline] WordParser failed: {}", e.getMessage());
            }
        }
        
        // 降级：创建兜底中间文档
        log.warn("[WordPipeline] Using fallback intermediate document");
        // The fallback document has only an A4 page size and no pages, so the caller reports the
        // parse as failed.
        return createFallbackDocument(inputPath);
    }
    
    /**
     * 渲染到目标格式
     */
    private boolean renderToTarget(IntermediateDocument document, String outputPath, 
                                   String targetFormat, PipelineRequest request) {
        try {
            BaseRenderer renderer = selectRenderer(targetFormat);
            
            if (renderer == null) {
                log.warn("[WordPipeline] No renderer available for format: {}", targetFormat);
                return false;
            }
            
            // 准备渲染选项
            Map<String, Object> options = buildRenderOptions(targetFormat, request);
            
            // A plain false from render leaves the options untouched. Only the catch below records
            // last_error.
            return renderer.render(document, outputPath, options);
            
        } catch (Exception e) {
            log.error("[WordPipeline] Render failed: {}", e.getMessage(), e);
            // 记录错误信息供调用方读取
            if (request.getOptions() != null) {
                // The caller's options map must accept writes here. A null map simply skips the
                // recording.
                request.getOptions().put("last_error", e.getMessage());
            }
            return false;
        }
    }
    
    /**
     * 选择渲染器
     */
    private BaseRenderer selectRenderer(String targetFormat) {
        // targetFormat arrives normalized, so it is never null and case does not matter.
        // epub/epub3 share a renderer and mobi/azw3 share a renderer, while html and any other
        // value return null, which routes the run to the fallback.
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
     * 构建渲染选项（强制高保真参数）
     */
    private Map<String, Object> buildRenderOptions(String targetFormat, PipelineRequest request) {
        // The forced defaults are built first and the request's options are merged last, so any
        // caller key overrides them. For example, options {"fixedLayout": false} with target epub
        // end with fixedLayout false.
        Map<String, Object> options = new HashMap<>();
        // These two take the request flags, but for epub targets the block below replaces
        // fixedLayout with true.
        options.put("embedFonts", request.isEmbedFonts());
        options.put("fixedLayout", request.isFixedLayout());
        options.put("preserveStyles", true);
        
        // 强制高保真：PDF 使用嵌入字体
        if ("pdf".equals(targetFormat)) {
            options.put("pdfVersion", "1.7");
            options.put("compress", true);
            options.put("embedAllFonts", true);
        }
        
        // 强制 EPUB Fixed-Layout
        if (targetFormat.startsWith("epub")) {
            // startsWith covers both epub and epub3.
            options.put("epubVersion", "3.0");
            options.put("fixedLayout", true);
            options.put("pageToSvg", true);
            options.put("preservePageSize", true);
            options.put("coverPage", true);
            options.put("generateToc", true);
        }
        
        // 强制 MOBI 双格式
        if ("mobi".equals(targetFormat) || "azw3".equals(targetFormat)) {
            options.put("generateKf8", true);
            options.put("imageQuality", 90);
            options.put("renderDpi", 300);
        }
        
        // 合并用户自定义选项
        if (request.getOptions() != null) {
            options.putAll(request.getOptions());
        }
        
        return options;
    }
    
    /**
     * 兜底转换（使用 Calibre）
     */
    private boolean renderWithFallback(String inputPath, String outputPath, 
                                       String targetFormat, PipelineRequest request) {
        try {
            log.info("[WordPipeline] Attempting Calibre fallback conversion");
            
            // 查找 Calibre 路径
            String calibrePath = findCalibrePath();
            if (calibrePath == null) {
                log.error("[WordPipeline] Calibre not found");
                return false;
            }
            
            // 构建 Calibre 命令
            List<String> command = buildCalibreCommand(calibrePath, inputPath, outputPath, targetFormat);
            
            ProcessBuilder pb = new ProcessBuilder(command);
            // Stderr is merged into stdout and that single stream is discarded. Nothing is read
            // from the process, so success depends only on the exit code and the output file.
            pb.redirectErrorStream(true);
            // 丢弃进程输出，避免管道缓冲区写满导致进程阻塞
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            
            // 设置工作目录为 Calibre 的 bin 目录
            File calibreExeFile = new File(calibrePath);
            // A bare command name has no parent directory, so in that case the child runs in this
            // process's working directory.
            File calibreBinDir = calibreExeFile.getParentFile();
            if (calibreBinDir != null) {
                pb.directory(calibreBinDir);
                log.info("[WordPipeline] Setting Calibre working directory to: {}", calibreBinDir.getAbsolutePath());
            }
            
            // 设置环境变量
            String scriptDir = System.getenv("SCRIPT_DIR");
            // Each of these two variables is passed to the child only when it is set and
            // non-empty.
            if (scriptDir != null && !scriptDir.isEmpty()) {
                pb.environment().put("SCRIPT_DIR", scriptDir);
            }
            String envCalibre = System.getenv("CALIBRE_PATH");
            if (envCalibre != null && !envCalibre.isEmpty()) {
                pb.environment().put("CALIBRE_PATH", envCalibre);
            }
            
            Process process = pb.start();
            // After 300 s the process is killed and the fallback counts as failed.
            if (!process.waitFor(300, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                log.error("[WordPipeline] Calibre conversion timeout");
                return false;
            }
            int exitCode = process.exitValue();
            
            // Exit code 0 alone is not enough; a file must also exist at outputPath.
            if (exitCode == 0 && new File(outputPath).exists()) {
                log.info("[WordPipeline] Calibre fallback succeeded");
                return true;
            } else {
                log.error("[WordPipeline] Calibre fallback failed with exit code: {}", exitCode);
                return false;
            }
            
        } catch (Exception e) {
            // Covers start failures, for example a bare ebook-convert that is not on PATH, as well
            // as interruption while waiting.
            log.error("[WordPipeline] Fallback conversion failed: {}", e.getMessage());
            return false;
        }
    }
    
    /**
     * 查找 Calibre 工具路径
     * 优先使用系统属性指定的打包路径，其次使用系统安装版
     */
    private String findCalibrePath() {
        // Order: the calibre.bundled.path system property if it names an existing file, then the
        // fixed install paths, each checked for existence.
        String[] possiblePaths = {
            // Windows
            "C:\\Program Files\\Calibre2\\ebook-convert.exe",
            "C:\\Program Files (x86)\\Calibre2\\ebook-convert.exe",
            // Linux/Mac
            "/usr/bin/ebook-convert",
            "/usr/local/bin/ebook-convert",
            "ebook-convert" // PATH 中查找
        };
        
        // 检查系统属性中是否指定了打包路径
        String resourcePath = System.getProperty("calibre.bundled.path");
        if (resourcePath != null && new File(resourcePath).exists()) {
            return resourcePath;
        }
        
        // 检查常见路径
        for (String path : possiblePaths) {
            // The bare name is accepted without a file check and is left for process start to
            // resolve through PATH.
            if (new File(path).exists() || path.equals("ebook-convert")) {
                return path;
            }
        }
        
        return null;
    }
    
    /**
     * 构建 Calibre 命令
     */
    private List<String> buildCalibreCommand(String calibrePath, String inputPath, String outputPath, String targetFormat) {
        List<String> command = new ArrayList<>();
        // Arguments go in the order tool, input, output, then options. Each option is its own list
        // element, and ProcessBuilder runs no shell, so no quoting is needed.
        command.add(calibrePath);
        command.add(inputPath);
        command.add(outputPath);
        
        // 通用高保真参数
        command.add("--embed-all-fonts");
        command.add("--preserve-cover-aspect-ratio");
        
        // PDF 参数
        if ("pdf".equals(targetFormat)) {
            // At most one format block applies. html and docx targets get only the shared options
            // before and after it.
            command.add("--pdf-page-numbers");
            command.add("--pdf-add-toc");
            command.add("--pdf-default-font-size=12");
        }
        // EPUB 参数
        else if (targetFormat.startsWith("epub")) {
            command.add("--epub-version=3");
            command.add("--no-default-epub-cover");
        }
        // MOBI 参数
        else if ("mobi".equals(targetFormat) || "azw3".equals(targetFormat)) {
            command.add("--mobi-file-type=both");
        }
        
        // 章节标记与分页
        command.add("--chapter-mark=none");
        // These two options are appended for every target after the format-specific block.
        command.add("--page-breaks-before=/..");
        
        return command;
    }
    
    /**
     * 执行校验
     */
    private ValidationReport performValidation(String inputPath, String outputPath, IntermediateDocument intermediate) {
        ValidationReport.ValidationReportBuilder report = ValidationReport.builder();
        
        // A validator that is absent leaves its score at 1.0. A present one that throws, or is not
        // reached because an earlier one threw, leaves its score at 0.
        double structureScore = structureValidator != null ? 0.0 : 1.0;
        double visualScore = visualValidator != null ? 0.0 : 1.0;
        double detailScore = detailValidator != null ? 0.0 : 1.0;
        
        try {
            if (structureValidator != null) {
                // Validators run in the fixed order structure, visual, detail, inside one try
                // block.
                structureScore = structureValidator.validate(inputPath, outputPath);
            }
            
            if (visualValidator != null) {
                visualScore = visualValidator.validate(inputPath, outputPath);
            }
            
            if (detailValidator != null) {
                detailScore = detailValidator.validate(inputPath, outputPath, intermediate);
            }
            
        } catch (Exception e) {
            log.warn("[WordPipeline] Validation error: {}", e.getMessage());
        }
        
        // 计算综合分数
        double overallScore = (structureScore * 0.3) + (visualScore * 0.5) + (detailScore * 0.2);
        
        // The weights 0.3, 0.5 and 0.2 sum to 1, so scores within 0–1 keep the overall within 0–1.
        // If all three validators are present and the structure validator throws, every score
        // stays 0 and the overall is 0. issues is left unset.
        return report
            .structureScore(structureScore)
            .visualScore(visualScore)
            .detailScore(detailScore)
            .overallScore(overallScore)
            .build();
    }
    
    /**
     * 创建降级文档
     */
    private IntermediateDocument createFallbackDocument(String inputPath) {
        // Each call gets a fresh random documentId. sourceFormat is the lower-cased extension, so
        // "/in/Report.DOCX" gives "docx".
        return IntermediateDocument.builder()
            .documentId(UUID.randomUUID().toString())
            .sourcePath(inputPath)
            .sourceFormat(getFileExtension(inputPath))
            .dimension(IntermediateDocument.PageDimension.A4())
            .fixedLayout(false)
            .build();
    }
    
    /**
     * 生成输出路径
     */
    private String generateOutputPath(String inputPath, String targetFormat) {
        File inputFile = new File(inputPath);
        String baseName = inputFile.getName();
        
        // 移除扩展名
        int dotIndex = baseName.lastIndexOf('.');
        // dotIndex > 0 keeps a leading-dot name such as ".docx" whole, which gives ".docx.pdf".
        if (dotIndex > 0) {
            baseName = baseName.substring(0, dotIndex);
        }
        // A target in the source's own format gets a "_converted" suffix, so the source is not
        // overwritten.
        if (inputFile.getName().equalsIgnoreCase(baseName + "." + targetFormat)) {
            baseName += "_converted";
        }
        
        // A path without a directory has a null parent, so the result resolves against the working
        // directory.
        return new File(inputFile.getParentFile(), baseName + "." + targetFormat).getAbsolutePath();
    }
    
    private String getFileExtension(String path) {
        // Returns the lower-cased text after the last dot, or an empty string when that dot is the
        // first or last character: "a.b.ODT" gives "odt" and "notes." gives "".
        int dotIndex = path.lastIndexOf('.');
        return dotIndex > 0 && dotIndex < path.length() - 1 
            ? path.substring(dotIndex + 1).toLowerCase()
            : "";
    }
    
    private String normalizeFormat(String format) {
        // Turning null into an empty string keeps the switch in selectRenderer and the startsWith
        // checks free of nulls.
        if (format == null) return "";
        return format.toLowerCase().trim();
    }
    
    private void notifyProgress(Consumer<ProgressInfo> callback, int percent, String message) {
        // The callback is optional and runs on the converting thread. convert reports 5, 15, 40,
        // 60, 85 and 100 in that order, skipping the steps it does not reach.
        if (callback != null) {
            callback.accept(new ProgressInfo(percent, message));
        }
    }
    
    // ========== 内部类 ==========
    
    @Data
    @Builder
    public static class PipelineRequest {
        private String inputPath;
        private String targetFormat;
        private String outputPath;
        /**
         * Serves as caller input merged into the render options and as scratch space for
         * last_error, so it must be mutable when set.
         */
        private Map<String, Object> options;
        private Consumer<ProgressInfo> progressCallback;
        
        /**
         * Builder.Default keeps these values when the builder leaves them unset. The threshold is
         * a fraction, so 0.95 means 95 percent.
         */
        @lombok.Builder.Default
        private boolean enableValidation = true;
        
        @lombok.Builder.Default
        private double minFidelityThreshold = 0.95;
        
        @lombok.Builder.Default
        private boolean embedFonts = true;
        
        @lombok.Builder.Default
        private boolean fixedLayout = true;
    }
    
    @Data
    @Builder
    public static class PipelineResult {
        /**
         * On failure, durationMs, fileSize, pageCount and the validation report may be unset,
         * depending on which step stopped the run.
         */
        private boolean success;
        private String inputPath;
        private String outputPath;
        private String targetFormat;
        private String pipelineType;
        private String errorMessage;
        private long fileSize;
        private long durationMs;
        private int pageCount;
        private double complexityScore;
        private ValidationReport validationReport;
        private List<String> warnings;
    }
    
    @Data
    @Builder
    public static class ValidationReport {
        /**
         * The weighted sum of the three scores below, as computed in performValidation.
         */
        private double overallScore;
        private double structureScore;
        private double visualScore;
        private double detailScore;
        private List<String> issues;
    }
    
    @Data
    @AllArgsConstructor
    public static class ProgressInfo {
        /**
         * Ranges from 0 to 100, as sent by convert.
         */
        private int percent;
        private String message;
    }
}
