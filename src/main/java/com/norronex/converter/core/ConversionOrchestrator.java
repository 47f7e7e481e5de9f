/*
 * Runs a single-file conversion as a fixed pipeline: file checks and format detection, a support
 * check against FormatRegistry, parsing into an IntermediateDocument, complexity grading,
 * rendering, and optional fidelity scoring. At startup, injected parser and renderer beans are
 * indexed by normalized format, and convert looks them up per request. A missing parser gets a
 * minimal document, and a missing renderer gets a stub that reports failure. Each call works on
 * its own copy of the shared ConversionConfig, which the grading and target-format policy steps
 * then tune, while those same steps also write into the caller's request. Failures inside the
 * pipeline's try block come back as a ConversionResult with success false instead of propagating.
 */
package com.norronex.converter.core;

import com.norronex.converter.parsers.BaseParser;
import com.norronex.converter.renderers.BaseRenderer;
import com.norronex.converter.validators.DetailValidator;
import com.norronex.converter.validators.PreValidator;
import com.norronex.converter.validators.StructureValidator;
import com.norronex.converter.validators.VisualValidator;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 转换流程协调器
 * 统一管理从输入到输出的完整转换流程
 */
@Component
public class ConversionOrchestrator {
    
    private static final Logger log = LoggerFactory.getLogger(ConversionOrchestrator.class);
    
    /**
     * Supplies the supported source and target format lists, conversion support checks, path data
     * and format normalization. Every key stored in or looked up from the handler maps goes
     * through its normalizeFormat, so registrations and lookups agree on spelling.
     */
    @Autowired
    private FormatRegistry formatRegistry;
    
    /**
     * Each validator is optional. A null PreValidator leaves only the built-in file checks, and a
     * null post-validator leaves its level at the default score of 1.0.
     */
    @Autowired(required = false)
    private PreValidator preValidator;
    
    @Autowired(required = false)
    private StructureValidator structureValidator;
    
    @Autowired(required = false)
    private VisualValidator visualValidator;
    
    @Autowired(required = false)
    private DetailValidator detailValidator;
    
    /**
     * When no beans of this type exist, Spring leaves the field untouched, so the empty-list
     * initializer lets the registration loops run without a null check.
     */
    @Autowired(required = false)
    private List<BaseParser> parserBeans = Collections.emptyList();
    
    @Autowired(required = false)
    private List<BaseRenderer> rendererBeans = Collections.emptyList();
    
    /**
     * Normalized format to handler, filled by init and by the public register methods and read on
     * every conversion. A later registration for the same format silently replaces the earlier
     * one.
     */
    private final Map<String, BaseParser> parsers = new HashMap<>();
    private final Map<String, BaseRenderer> renderers = new HashMap<>();
    
    /**
     * This starts from the default settings, or is replaced by setConfig. Each conversion changes
     * its own copy of it, never this one.
     */
    private ConversionConfig config = ConversionConfig.defaultConfig();
    
    /**
     * Runs after field injection, so the bean lists and formatRegistry are already set when
     * registration walks them.
     */
    @PostConstruct
    public void init() {
        log.info("Initializing ConversionOrchestrator...");
        
        // 注册解析器
        registerDefaultParsers();
        
        // 注册渲染器
        registerDefaultRenderers();
        
        log.info("ConversionOrchestrator initialized with {} parsers and {} renderers", 
            parsers.size(), renderers.size());
    }
    
    /**
     * 注册默认解析器
     */
    private void registerDefaultParsers() {
        // Spring 注入的解析器按其支持的源格式注册
        for (BaseParser parser : parserBeans) {
            // One bean is registered once for every registry source format it accepts, so a single
            // parser can serve several formats. When two beans accept the same format, the one
            // later in the injected list wins.
            formatRegistry.getAllSourceFormats().stream().filter(parser::supports).forEach(f -> registerParser(f, parser));
        }
    }
    
    /**
     * 注册默认渲染器
     */
    private void registerDefaultRenderers() {
        // Spring 注入的渲染器按其支持的目标格式注册
        for (BaseRenderer renderer : rendererBeans) {
            // Same rule as for parsers, applied to target formats: each accepted format maps to
            // this renderer, and later beans override earlier ones.
            formatRegistry.getAllTargetFormats().stream().filter(renderer::supports).forEach(f -> registerRenderer(f, renderer));
        }
    }
    
    /**
     * 手动注册解析器
     */
    public void registerParser(String format, BaseParser parser) {
        // The map key is the normalized form, while the log shows the format exactly as passed in.
        parsers.put(formatRegistry.normalizeFormat(format), parser);
        log.info("Registered parser for format: {}", format);
    }
    
    /**
     * 手动注册渲染器
     */
    public void registerRenderer(String format, BaseRenderer renderer) {
        renderers.put(formatRegistry.normalizeFormat(format), renderer);
        log.info("Registered renderer for format: {}", format);
    }
    
    /**
     * 执行转换（完整流水线）
     */
    public ConversionResult convert(ConversionRequest request) {
        String inputPath = request.getInputPath();
        // Normalized once here, so the support check, renderer lookup, generated output extension
        // and target-format policy all see the same spelling.
        String targetFormat = formatRegistry.normalizeFormat(request.getTargetFormat());
        String outputPath = request.getOutputPath();
        
        log.info("Starting conversion: {} -> {}", inputPath, targetFormat);
        long startTime = System.currentTimeMillis();
        // 每次转换使用配置副本，并发请求互不影响
        ConversionConfig config = this.config.toBuilder().build();
        
        // The builder collects fields stage by stage. Early exits build from whatever is set so
        // far, so a failed pre-check result carries no sourceFormat, warnings or duration.
        ConversionResult.ConversionResultBuilder resultBuilder = ConversionResult.builder()
            .inputPath(inputPath)
            .targetFormat(targetFormat)
            .startTime(startTime);
        
        try {
            // 阶段0：输入验证
            notifyProgress(request.getProgressCallback(), 5, "正在验证输入文件...");
            PreCheckResult preCheck = performPreCheck(inputPath, targetFormat);
            if (!preCheck.isValid()) {
                return resultBuilder
                    .success(false)
                    .errorMessage(preCheck.getErrorMessage())
                    .build();
            }
            
            // Comes from the PreValidator when one is present and reports a format, otherwise from
            // the file extension.
            String sourceFormat = preCheck.getDetectedFormat();
            resultBuilder.sourceFormat(sourceFormat);
            
            // 阶段0.5：格式支持检查
            notifyProgress(request.getProgressCallback(), 10, "正在检查格式兼容性...");
            if (!formatRegistry.isConversionSupported(sourceFormat, targetFormat)) {
                return resultBuilder
                    .success(false)
                    .errorMessage(String.format(
                        "不支持从 %s 转换到 %s", sourceFormat, targetFormat))
                    .build();
            }
            
            // 阶段0.6：转换路径选择
            notifyProgress(request.getProgressCallback(), 15, "正在选择最优转换路径...");
            // The path is only logged. Parser and renderer choice below depends on the format
            // maps, not on this path's tool.
            FormatRegistry.ConversionPath conversionPath = formatRegistry.getRecommendedPath(sourceFormat, targetFormat);
            log.info("Selected conversion path: {} using tool: {}", 
                conversionPath.getSourceFormat() + " -> " + conversionPath.getTargetFormat(),
                conversionPath.getPrimaryTool());
            
            // 阶段1：解析源文件
            notifyProgress(request.getProgressCallback(), 20, "正在解析源文件...");
            IntermediateDocument intermediate = parseDocument(
                inputPath, sourceFormat, request);
            
            // A registered parser that throws or returns null gives null here. The minimal document
            // used when no parser exists has no pages, and rendering it would lose all content, so
            // it fails here as well.
            if (intermediate == null || intermediate.getPageCount() == 0) {
                return resultBuilder
                    .success(false)
                    .errorMessage("源文件解析失败")
                    .build();
            }
            
            // 计算复杂度得分用于策略调整
            double complexity = intermediate.calculateComplexity();
            // The stored score comes from calculateComplexity, while the grading below reads the
            // document's own complexity score field.
            resultBuilder.complexityScore(complexity);
            log.info("Document complexity score: {}", complexity);

            // 复杂度分级与策略调整（低复杂：关闭后期校验；高复杂：开启深度模式）
            String level = classifyComplexityLevel(inputPath, preCheck.getDetectedFormat(), intermediate);
            // 记录复杂度等级到警告信息中
            List<String> warnings = new ArrayList<>();
            // The list handed to the builder is the same object that later stages append to, so
            // the fidelity warning and parser warnings added further down still reach the built
            // result.
            warnings.add("复杂度分级: " + level);
            resultBuilder.warnings(warnings);
            // Mutates both the local config copy and the caller's request. A document graded
            // simple turns post-validation off, for example, so stage 3 is skipped for it.
            adjustStrategyByLevel(level, request, config);
            
            // 阶段2：渲染目标文件
            notifyProgress(request.getProgressCallback(), 60, "正在渲染目标格式...");
            if (outputPath == null || outputPath.isEmpty()) {
                // Used only when the caller gave no output path: the file is placed next to the
                // input, with its extension replaced by the target format.
                outputPath = generateOutputPath(inputPath, targetFormat);
            }
            // 策略自动决策：根据目标类型自动调整渲染参数
            applyFidelityPriorityPolicy(targetFormat, request, config);
            
            boolean renderSuccess = renderDocument(intermediate, outputPath, targetFormat, request);
            if (!renderSuccess) {
                String error = "目标格式渲染失败";
                // A renderer can leave a message under last_error in the render options. That
                // message replaces the generic one and must be a String, or the cast throws and
                // lands in the catch below.
                if (request.getRenderOptions() != null && request.getRenderOptions().containsKey("last_error")) {
                    error = (String) request.getRenderOptions().get("last_error");
                }
                return resultBuilder.success(false).errorMessage(error).build();
            }
            
            resultBuilder.outputPath(outputPath);
            
            // 阶段3：后期校验（结构/视觉/细节）
            if (config.isEnablePostValidation()) {
                // Reached only when grading left post-validation on, which happens for the medium
                // and complex levels.
                notifyProgress(request.getProgressCallback(), 85, "正在执行保真度校验...");
                FidelityReport fidelityReport = performPostValidation(
                    inputPath, outputPath, intermediate, request);
                resultBuilder.fidelityReport(fidelityReport);
                
                // 检查保真度是否达标
                if (fidelityReport.getOverallScore() < config.getMinFidelityThreshold()) {
                    // The threshold is the graded value: the request's override if given, else
                    // 0.95 for medium documents and 0.98 for complex ones.
                    log.warn("Fidelity score {} is below threshold {}", 
                        fidelityReport.getOverallScore(), config.getMinFidelityThreshold());
                    // For example, an overall score of 0.87 against a threshold of 0.95 adds a
                    // warning ending in 87.0%.
                    warnings.add(
                        "排版还原度低于预期阈值: " + String.format("%.1f%%", fidelityReport.getOverallScore() * 100));
                }
            }
            
            notifyProgress(request.getProgressCallback(), 100, "转换完成");
            long duration = System.currentTimeMillis() - startTime;
            
            File outputFile = new File(outputPath);
            if (intermediate.getWarnings() != null) {
                warnings.addAll(intermediate.getWarnings());
            }
            
            // fileSize falls back to 0 when the renderer reported success but left no file at the
            // output path.
            return resultBuilder
                .success(true)
                .outputPath(outputPath)
                .fileSize(outputFile.exists() ? outputFile.length() : 0)
                .durationMs(duration)
                .build();
                
        } catch (Exception e) {
            // Also catches a null input path and errors from the registry or the policy steps, and
            // records a duration, which the earlier failure returns leave at 0.
            log.error("Conversion failed: {}", e.getMessage(), e);
            return resultBuilder
                .success(false)
                .errorMessage("转换失败: " + e.getMessage())
                .durationMs(System.currentTimeMillis() - startTime)
                .build();
        }
    }
    
    /**
     * 执行预验证
     */
    private PreCheckResult performPreCheck(String inputPath, String targetFormat) {
        // Checks run cheapest first and stop at the first failure: existence, readability,
        // non-zero length, then format support based on the extension.
        File inputFile = new File(inputPath);
        
        // 检查文件是否存在
        if (!inputFile.exists()) {
            return PreCheckResult.invalid("文件不存在: " + inputPath);
        }
        
        // 检查文件是否可读
        if (!inputFile.canRead()) {
            return PreCheckResult.invalid("文件无法读取: " + inputPath);
        }
        
        // 检查文件大小
        if (inputFile.length() == 0) {
            return PreCheckResult.invalid("文件为空");
        }
        
        // 检测文件类型
        String extension = getFileExtension(inputPath);
        // For example, docs/Report.PDF yields the extension pdf, which is then normalized before
        // the support check.
        String detectedFormat = formatRegistry.normalizeFormat(extension);
        
        // 验证是否支持源文件格式
        if (!formatRegistry.isSourceFormatSupported(detectedFormat)) {
            return PreCheckResult.invalid("不支持的源文件格式: " + detectedFormat);
        }
        
        // 如果有PreValidator，使用它进行更详细的检查
        if (preValidator != null) {
            // When a PreValidator is present, its verdict is final. Its detected format, after
            // normalization, replaces the extension-based guess, and a null detected format keeps
            // that guess.
            PreValidator.PreValidationResult preResult = preValidator.validate(inputPath, targetFormat);
            if (!preResult.isPassed()) {
                // 获取第一个错误的message，如果没有则使用默认消息
                String message = "预检失败";
                List<PreValidator.ValidationIssue> issues = preResult.getIssues();
                // With no listed issues, the generic message is kept and getErrorMessage is not
                // consulted.
                if (issues != null && !issues.isEmpty()) {
                    message = preResult.getErrorMessage();
                }
                return PreCheckResult.invalid(message);
            }
            // 使用preValidator检测到的格式（规范化后）
            String finalFormat = preResult.getDetectedFormat() != null ? 
                formatRegistry.normalizeFormat(preResult.getDetectedFormat()) : detectedFormat;
            return PreCheckResult.valid(finalFormat);
        }
        
        return PreCheckResult.valid(detectedFormat);
    }
    
    /**
     * 解析文档
     */
    private IntermediateDocument parseDocument(String inputPath, String sourceFormat, 
                                               ConversionRequest request) {
        // 尝试使用注册的解析器
        BaseParser parser = parsers.get(sourceFormat);
        // A thrown parser error is logged and turned into null, which convert reports as a parse
        // failure. Only a format with no registered parser reaches the fallback document.
        if (parser != null) {
            try {
                return parser.parse(inputPath, request.getParseOptions());
            } catch (Exception e) {
                log.error("Parser failed for format {}: {}", sourceFormat, e.getMessage());
                return null;
            }
        }
        
        // 回退策略：创建最小中间文档
        log.warn("No specific parser found for {}, using fallback", sourceFormat);
        return createFallbackIntermediateDocument(inputPath, sourceFormat);
    }
    
    /**
     * 渲染文档
     */
    private boolean renderDocument(IntermediateDocument document, String outputPath, 
                                   String targetFormat, ConversionRequest request) {
        // 尝试使用注册的渲染器
        BaseRenderer renderer = renderers.get(targetFormat);
        // A renderer's false return goes straight back to convert. Only a thrown exception, or a
        // format with no registered renderer, falls through to the stub below, which also returns
        // false.
        if (renderer != null) {
            try {
                return renderer.render(document, outputPath, request.getRenderOptions());
            } catch (Exception e) {
                log.error("Renderer failed for format {}: {}", targetFormat, e.getMessage());
            }
        }
        
        // 回退策略：Calibre 回退渲染
        log.warn("No specific renderer found for {}, using Calibre fallback", targetFormat);
        return renderWithCalibreFallback(document, outputPath, targetFormat);
    }
    
    /**
     * 执行后期校验
     */
    private FidelityReport performPostValidation(String inputPath, String outputPath, 
                                                  IntermediateDocument intermediate,
                                                  ConversionRequest request) {
        FidelityReport.FidelityReportBuilder reportBuilder = FidelityReport.builder();
        
        // Each level starts at 1.0 and keeps that value when its validator is absent or throws, so
        // a skipped level counts as perfect in the overall score.
        double structureScore = 1.0;
        double visualScore = 1.0;
        double detailScore = 1.0;
        Double benchmarkStructure = null;
        Double benchmarkVisual = null;
        Double benchmarkDetail = null;
        // Benchmark comparison runs only when the request names a non-empty benchmark output path.
        String benchmarkPath = request != null ? request.getBenchmarkOutputPath() : null;
        
        // Level 1: 结构校验
        if (structureValidator != null) {
            try {
                structureScore = structureValidator.validate(inputPath, outputPath);
                reportBuilder.structureScore(structureScore);
                if (benchmarkPath != null && !benchmarkPath.isEmpty()) {
                    // If this throws after validate succeeded, the structure score already stored
                    // is kept and only the benchmark value stays null. The visual and detail
                    // levels behave the same way.
                    benchmarkStructure = structureValidator.validateOutputs(outputPath, benchmarkPath);
                }
            } catch (Exception e) {
                log.warn("Structure validation failed: {}", e.getMessage());
            }
        }
        
        // Level 2: 视觉校验
        if (visualValidator != null) {
            try {
                visualScore = visualValidator.validate(inputPath, outputPath);
                reportBuilder.visualScore(visualScore);
                if (benchmarkPath != null && !benchmarkPath.isEmpty()) {
                    benchmarkVisual = visualValidator.validateOutputs(outputPath, benchmarkPath);
                }
            } catch (Exception e) {
                log.warn("Visual validation failed: {}", e.getMessage());
            }
        }
        
        // Level 3: 细节校验
        if (detailValidator != null) {
            try {
                detailScore = detailValidator.validate(inputPath, outputPath, intermediate);
                reportBuilder.detailScore(detailScore);
                if (benchmarkPath != null && !benchmarkPath.isEmpty()) {
                    // Here the benchmark file takes the place of the input path in the same
                    // three-argument validate call used just above.
                    benchmarkDetail = detailValidator.validate(benchmarkPath, outputPath, intermediate);
                }
            } catch (Exception e) {
                log.warn("Detail validation failed: {}", e.getMessage());
            }
        }
        
        // 计算综合得分（加权平均）
        double overallScore = structureScore * 0.3 + visualScore * 0.5 + detailScore * 0.2;
        // The weights 0.3, 0.5 and 0.2 sum to 1, so scores in 0 to 1 give a result in 0 to 1. For
        // example, structure 0.9, visual 0.8 and detail 1.0 give 0.27 + 0.40 + 0.20 = 0.87.
        reportBuilder.overallScore(overallScore);
        // 注入基准分析信息
        if (benchmarkStructure != null || benchmarkVisual != null || benchmarkDetail != null) {
            // Details are built only when at least one benchmark score exists. LinkedHashMap keeps
            // benchmark scores ahead of the tolerance values, which are copied from render options
            // that applyFidelityPriorityPolicy filled earlier in convert.
            Map<String, Object> details = new LinkedHashMap<>();
            if (benchmarkStructure != null) details.put("benchmarkStructure", benchmarkStructure);
            if (benchmarkVisual != null) details.put("benchmarkVisual", benchmarkVisual);
            if (benchmarkDetail != null) details.put("benchmarkDetail", benchmarkDetail);
            Object posTol = (request != null && request.getRenderOptions() != null) ? request.getRenderOptions().get("positionTolerancePx") : null;
            Object colorTol = (request != null && request.getRenderOptions() != null) ? request.getRenderOptions().get("colorTolerance") : null;
            Object lineTol = (request != null && request.getRenderOptions() != null) ? request.getRenderOptions().get("lineSpacingTolerancePt") : null;
            if (posTol != null) details.put("positionTolerancePx", posTol);
            if (colorTol != null) details.put("colorTolerance", colorTol);
            if (lineTol != null) details.put("lineSpacingTolerancePt", lineTol);
            reportBuilder.details(details);
        }
        
        return reportBuilder.build();
    }
    
    /**
     * 创建回退中间文档
     */
    private IntermediateDocument createFallbackIntermediateDocument(String inputPath, String sourceFormat) {
        // Carries only an id, the source path and format, and an A4 page size with flow layout.
        // The random UUID keeps ids distinct across fallbacks.
        return IntermediateDocument.builder()
            .documentId(UUID.randomUUID().toString())
            .sourcePath(inputPath)
            .sourceFormat(sourceFormat)
            .dimension(IntermediateDocument.PageDimension.A4())
            .fixedLayout(false)
            .build();
    }
    
    /**
     * 使用 Calibre 回退渲染
     */
    private boolean renderWithCalibreFallback(IntermediateDocument document, String outputPath, String targetFormat) {
        // 外部转换引擎尚未集成，始终返回 false
        log.info("Using Calibre fallback for rendering to {}", targetFormat);
        // Because this returns false, any conversion that reaches it ends with the render-failure
        // message, or with last_error if a renderer left one.
        return false;
    }
    
    /**
     * 生成输出路径
     */
    private String generateOutputPath(String inputPath, String targetFormat) {
        // Only the last extension is stripped, so /data/book.v2.pdf to epub gives
        // /data/book.v2.epub. A name starting with a dot, such as .notes, keeps its full name. A
        // bare relative name has no parent, so the result resolves against the working directory.
        File inputFile = new File(inputPath);
        String baseName = inputFile.getName();
        int dotIndex = baseName.lastIndexOf('.');
        if (dotIndex > 0) {
            baseName = baseName.substring(0, dotIndex);
        }
        return new File(inputFile.getParentFile(), baseName + "." + targetFormat).getAbsolutePath();
    }
    
    /**
     * 获取文件扩展名
     */
    private String getFileExtension(String path) {
        // Scans the whole path, not just the file name, and lowercases the result. No dot, a dot
        // at index 0, or a trailing dot gives an empty string.
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < path.length() - 1) {
            return path.substring(dotIndex + 1).toLowerCase();
        }
        return "";
    }
    
    /**
     * 通知进度
     */
    private void notifyProgress(Consumer<ProgressInfo> callback, int percent, String message) {
        // The callback is optional, and each stage reports a fixed percent: 5, 10, 15, 20, 60,
        // then 85 only when post-validation runs, and 100.
        if (callback != null) {
            callback.accept(new ProgressInfo(percent, message));
        }
    }
    
    /**
     * 设置配置
     */
    public void setConfig(ConversionConfig config) {
        // Replaces the template used by later conversions. Calls already running keep the copy
        // they took at their start.
        this.config = config;
    }
    
    // 内部数据类
    @Data
    @Builder
    public static class ConversionRequest {
        /**
         * Set by the caller, but convert also writes to this object. It replaces a null
         * renderOptions with a new map, adds policy keys and overwrites strategyMode, so reusing
         * one request across calls carries those changes over.
         */
        private String inputPath;
        private String targetFormat;
        private String outputPath;
        private Map<String, Object> parseOptions;
        private Map<String, Object> renderOptions;
        private Consumer<ProgressInfo> progressCallback;
        private boolean enableFallback;
        // 策略模式（可选字段）
        private String strategyMode; // balanced | fast | ultimate_fidelity
        // 基准对比输出路径（如 PDF）
        private String benchmarkOutputPath;
        // 保真阈值覆盖（0-1）
        private Double minFidelityThresholdOverride;
    }
    
    @Data
    @Builder
    public static class ConversionResult {
        /**
         * success false comes with errorMessage set, and success true comes with outputPath,
         * fileSize and durationMs set.
         */
        private boolean success;
        private String inputPath;
        private String outputPath;
        private String sourceFormat;
        private String targetFormat;
        private String errorMessage;
        private long fileSize;
        private long durationMs;
        private long startTime;
        private double complexityScore;
        private FidelityReport fidelityReport;
        private List<String> warnings;
    }
    
    @Data
    @Builder
    public static class PreCheckResult {
        /**
         * The factories below pair valid true with a detected format and valid false with a
         * message, and set none of the other fields.
         */
        private boolean valid;
        private String detectedFormat;
        private String errorMessage;
        private boolean encrypted;
        private boolean corrupted;
        private List<String> missingResources;
        
        public static PreCheckResult valid(String format) {
            return PreCheckResult.builder()
                .valid(true)
                .detectedFormat(format)
                .build();
        }
        
        public static PreCheckResult invalid(String error) {
            return PreCheckResult.builder()
                .valid(false)
                .errorMessage(error)
                .build();
        }
    }
    
    @Data
    @Builder
    public static class FidelityReport {
        /**
         * The level fields stay 0.0 when their validator is absent or throws, even though
         * overallScore counted that level as 1.0.
         */
        private double overallScore;
        private double structureScore;
        private double visualScore;
        private double detailScore;
        private List<String> issues;
        private Map<String, Object> details;
    }
    
    @Data
    @AllArgsConstructor
    public static class ProgressInfo {
        /**
         * Percent runs from 0 to 100, and message is the user-facing stage text.
         */
        private int percent;
        private String message;
    }
    
    @Data
    @Builder(toBuilder = true)
    public static class ConversionConfig {
        /**
         * All fields are primitives, so the toBuilder().build() call in convert yields a copy
         * whose changes never reach the shared template.
         */
        private boolean enablePostValidation;
        private double minFidelityThreshold;
        private boolean forceEmbedFonts;
        private boolean disableStyleSimplification;
        private boolean enableFixedLayout;
        /**
         * The default of 300_000 ms is five minutes.
         */
        private long timeoutMs;
        
        public static ConversionConfig defaultConfig() {
            return ConversionConfig.builder()
                .enablePostValidation(true)
                .minFidelityThreshold(0.95)
                .forceEmbedFonts(true)
                .disableStyleSimplification(true)
                .enableFixedLayout(true)
                .timeoutMs(300_000)
                .build();
        }
    }

    // 复杂度分级（轻量评分，避免重负载）
    private String classifyComplexityLevel(String inputPath, String sourceFormat, IntermediateDocument intermediate) {
        // For example, a score of 0.3, a 25 MB file and 50 pages give 0.18 + 0.5×0.2 + 0.25×0.2 =
        // 0.33, which is graded medium.
        double score = (intermediate != null) ? intermediate.getComplexityScore() : 0.0;
        long size = 0L;
        try {
            // length returns 0 for a missing file. The catch covers a failure building the File,
            // leaving size at 0 so its factor drops out.
            size = new File(inputPath).length();
        } catch (Exception ignored) {}
        double sizeFactor = size > 0 ? Math.min(size / (50.0 * 1024 * 1024), 1.0) : 0.0; // 50MB cap
        int pages = intermediate != null ? intermediate.getPageCount() : 0;
        double pageFactor = pages > 0 ? Math.min(pages / 200.0, 1.0) : 0.0; // 200 pages cap
        // Each factor is capped at 1.0 before weighting, and the sum is capped again, so composite
        // stays in 0 to 1 when the complexity score does.
        double composite = Math.min(1.0, score * 0.6 + sizeFactor * 0.2 + pageFactor * 0.2);
        // 固定阈值：低于 0.2 为简单，低于 0.5 为中等，其余为复杂
        double tSimple = 0.2;
        double tMedium = 0.5;
        if (composite < tSimple) return "simple";
        if (composite < tMedium) return "medium";
        return "complex";
    }

    // 按复杂度分级调整策略（后期校验/字体/压缩/保真阈值等）
    private void adjustStrategyByLevel(String level, ConversionRequest request, ConversionConfig config) {
        // A new map is created and stored on the request, so the options written below stay
        // visible to the renderer and the fidelity report.
        if (request.getRenderOptions() == null) {
            request.setRenderOptions(new HashMap<>());
        }
        // The threshold override is read only in the medium and complex branches, since simple
        // documents skip validation entirely.
        if ("simple".equals(level)) {
            // 简单文档：关闭后期校验；不嵌入字体；启用压缩
            config.setEnablePostValidation(false);
            request.getRenderOptions().put("embedFonts", false);
            request.getRenderOptions().put("compress", true);
            request.setStrategyMode("fast");
        } else if ("medium".equals(level)) {
            // 中等：开启后期校验；嵌入字体；平衡模式
            config.setEnablePostValidation(true);
            config.setMinFidelityThreshold(request.getMinFidelityThresholdOverride() != null ? request.getMinFidelityThresholdOverride() : 0.95);
            request.getRenderOptions().put("embedFonts", true);
            request.setStrategyMode("balanced");
        } else {
            // 复杂：开启后期校验、固定版式、强制嵌入字体与深度模式
            config.setEnablePostValidation(true);
            config.setMinFidelityThreshold(request.getMinFidelityThresholdOverride() != null ? request.getMinFidelityThresholdOverride() : 0.98);
            // Fixed layout and forced fonts are turned on only for complex documents. The other
            // levels keep whatever values were copied from the template.
            config.setEnableFixedLayout(true);
            config.setForceEmbedFonts(true);
            request.getRenderOptions().put("deepMode", true);
            request.setStrategyMode("ultimate_fidelity");
        }
    }

    // 参数配置（强制规则）：按目标格式类型映射容差与排版参数

    private void applyFidelityPriorityPolicy(String targetFormat, ConversionRequest request, ConversionConfig config) {
        if (request.getRenderOptions() == null) {
            request.setRenderOptions(new HashMap<>());
        }
        String fmt = formatRegistry.normalizeFormat(targetFormat);
        // Matching uses exact lowercase names, so a format joins a group only if normalizeFormat
        // yields one of these spellings. Formats outside all three groups get no keys at all.
        boolean isFixed = Arrays.asList("pdf", "epub3", "mobi", "azw3").contains(fmt);
        boolean isFlow = Arrays.asList("epub", "docx").contains(fmt);
        boolean isText = Arrays.asList("txt").contains(fmt);
        // Because this runs after grading, its embedFonts true overrides the false that a simple
        // document got, for fixed and flow formats. For txt, the grading value stays.
        if (isFixed) {
            request.getRenderOptions().put("positionTolerancePx", 1);
            request.getRenderOptions().put("colorTolerance", 5);
            request.getRenderOptions().put("lineSpacingTolerancePt", 0.0);
            request.getRenderOptions().put("enforceStructure", false);
            request.getRenderOptions().put("preferAbsolutePositioning", true);
            request.getRenderOptions().put("strictFonts", true);
            request.getRenderOptions().put("embedFonts", true);
            config.setDisableStyleSimplification(true);
        } else if (isFlow) {
            request.getRenderOptions().put("positionTolerancePx", 3);
            request.getRenderOptions().put("colorTolerance", 5);
            request.getRenderOptions().put("lineSpacingTolerancePt", 0.5);
            request.getRenderOptions().put("enforceStructure", true);
            request.getRenderOptions().put("preferAbsolutePositioning", false);
            request.getRenderOptions().put("strictFonts", true);
            request.getRenderOptions().put("embedFonts", true);
        } else if (isText) {
            // Plain text gets very wide tolerances, and no font or positioning keys are set for
            // it.
            request.getRenderOptions().put("enforceStructure", true);
            request.getRenderOptions().put("positionTolerancePx", 100);
            request.getRenderOptions().put("colorTolerance", 255);
            request.getRenderOptions().put("lineSpacingTolerancePt", 10.0);
        }
    }

}
