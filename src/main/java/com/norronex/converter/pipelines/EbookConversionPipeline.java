/*
 * Converts an ebook file into another format in a fixed sequence: optional pre-validation,
 * unpacking of MOBI-family inputs into an EPUB inside a temporary directory, parsing into an
 * IntermediateDocument, rendering through an injected renderer, and optional fidelity scoring.
 * When no renderer fits or rendering fails, the external ebook-convert executable converts the
 * (possibly unpacked) input instead; MOBI unpacking likewise tries a Python script before that
 * executable. Every collaborator is optionally injected, and each use checks for null and degrades
 * instead of failing. The request's options map carries the last render error from renderToTarget
 * back to convert, and exceptions from the steps come back as a failed PipelineResult rather than
 * being thrown.
 */
package com.norronex.converter.pipelines;

import com.norronex.converter.core.IntermediateDocument;
import com.norronex.converter.parsers.EpubParser;
import com.norronex.converter.parsers.MobiParser;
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

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 电子书转换管线
 * 统一处理电子书格式转换（EPUB/MOBI -> PDF/EPUB3/DOCX等）
 * 
 * 主要功能：
 * 1. 格式识别和验证
 * 2. MOBI解包（使用KindleUnpack）
 * 3. 统一解析为IntermediateDocument
 * 4. 高保真渲染到目标格式
 * 5. 排版还原度验证
 */
@Slf4j
@Component
public class EbookConversionPipeline {

    // ==================== 解析器 ====================
    @Autowired(required = false)
    private EpubParser epubParser;

    /**
     * Injection is optional for every parser, renderer and validator here, so any of them may be
     * null at runtime; each use in this class checks for null and takes a fallback path instead.
     */
    @Autowired(required = false)
    private MobiParser mobiParser;

    // ==================== 渲染器 ====================
    @Autowired(required = false)
    private PdfRenderer pdfRenderer;

    /**
     * A null renderer makes selectRenderer return null, which renderToTarget reports as failure,
     * sending convert to the external-tool fallback.
     */
    @Autowired(required = false)
    private Epub3Renderer epub3Renderer;

    @Autowired(required = false)
    private MobiRenderer mobiRenderer;

    @Autowired(required = false)
    private DocxRenderer docxRenderer;

    // ==================== 验证器 ====================
    @Autowired(required = false)
    private PreValidator preValidator;

    @Autowired(required = false)
    private StructureValidator structureValidator;

    @Autowired(required = false)
    private VisualValidator visualValidator;

    @Autowired(required = false)
    private DetailValidator detailValidator;

    @Autowired(required = false)
    private StyleValidator styleValidator;

    /**
     * These two parsers are used only to re-read the rendered output (PDF or DOCX) for style
     * validation, never to parse the source.
     */
    @Autowired(required = false)
    private PdfParser pdfParser;

    @Autowired(required = false)
    private WordParser wordParser;

    // ==================== 常量 ====================
    private static final Set<String> SUPPORTED_SOURCE_FORMATS = new HashSet<>(Arrays.asList(
        "epub", "mobi", "azw", "azw3", "kf8", "prc"
    ));

    /**
     * Only some of these targets have a renderer in selectRenderer; "html" and "txt" always get
     * null there and go straight to the external-tool fallback.
     */
    private static final Set<String> SUPPORTED_TARGET_FORMATS = new HashSet<>(Arrays.asList(
        "pdf", "epub", "epub3", "mobi", "azw3", "docx", "html", "txt"
    ));

    private static final String SCRIPTS_DIR = "scripts";

    /**
     * 检查是否支持该格式转换
     */
    public boolean supports(String sourceFormat, String targetFormat) {
        // Both formats are lowercased and trimmed first, so "EPUB " matches "epub"; a null format
        // becomes the empty string and is rejected by both sets.
        String src = normalizeFormat(sourceFormat);
        String tgt = normalizeFormat(targetFormat);

        return SUPPORTED_SOURCE_FORMATS.contains(src) &&
               SUPPORTED_TARGET_FORMATS.contains(tgt);
    }

    /**
     * 执行转换
     *
     * @param request 转换请求
     * @return 转换结果
     */
    public PipelineResult convert(PipelineRequest request) {
        String inputPath = request.getInputPath();
        String targetFormat = normalizeFormat(request.getTargetFormat());
        String outputPath = request.getOutputPath();
        // The source format comes from the input path's extension, not from the request, e.g.
        // "Book.AZW3" gives "azw3"; a path without an extension gives "", which matches no parser
        // branch by format.
        String sourceFormat = normalizeFormat(getFileExtension(inputPath));
        
        log.info("[EbookPipeline] Starting conversion: {} ({}) -> {}",
            inputPath, sourceFormat, targetFormat);

        long startTime = System.currentTimeMillis();
        // The builder collects fields as steps complete, so an early failure return still carries
        // the input path, formats and pipeline type, and later returns also carry page count and
        // output path.
        PipelineResult.PipelineResultBuilder resultBuilder = PipelineResult.builder()
            .inputPath(inputPath)
            .targetFormat(targetFormat)
            .sourceFormat(sourceFormat)
            .pipelineType("EBOOK");
        Path tempDir = null;

        try {
            // Step 1: 预检
            notifyProgress(request.getProgressCallback(), 5, "正在验证电子书文件...");
            // Without an injected pre-validator the file goes to parsing unchecked.
            if (preValidator != null) {
                PreValidator.PreValidationResult preResult = preValidator.validate(inputPath, targetFormat);
                if (!preResult.isPassed()) {
                    String message = "预检失败";
                    // When the failed result has no issues, the generic message stays and
                    // getErrorMessage is not consulted.
                    List<PreValidator.ValidationIssue> issues = preResult.getIssues();
                    if (issues != null && !issues.isEmpty()) {
                        // Only one message is reported, the first error's, even when several
                        // issues were found.
                        message = preResult.getErrorMessage();
                    }
                    return resultBuilder
                        .success(false)
                        .errorMessage("预检失败: " + message)
                        .build();
                }
            }

            // Step 2: 如果是MOBI格式，先解包
            String effectiveInputPath = inputPath;
            
            if (isMobiFormat(sourceFormat)) {
                notifyProgress(request.getProgressCallback(), 10, "正在解包MOBI文件...");
                // Created only for MOBI-family sources. It is removed after rendering, or when a
                // step throws.
                tempDir = Files.createTempDirectory("mobi_unpack_");
                // unpackMobi returns null on any failure rather than throwing, so a failed unpack
                // still continues with the original file.
                String unpackedEpub = unpackMobi(inputPath, tempDir.toString());
                if (unpackedEpub != null) {
                    effectiveInputPath = unpackedEpub;
                    log.info("[EbookPipeline] MOBI unpacked to: {}", unpackedEpub);
                } else {
                    // sourceFormat stays the MOBI-family value either way; only the path changes,
                    // and parseEbook chooses the EPUB parser by the ".epub" suffix of the unpacked
                    // path.
                    log.warn("[EbookPipeline] MOBI unpack failed, using original file");
                }
            }

            // Step 3: 解析为统一中间表示
            notifyProgress(request.getProgressCallback(), 20, "正在解析电子书结构...");
            // Parsing uses the unpacked EPUB when one was produced; validation later uses the
            // original inputPath instead.
            IntermediateDocument intermediate = parseEbook(effectiveInputPath, sourceFormat, request);
            // The fallback document has no pages: rendering it would report an empty book as a success.
            if (intermediate == null || intermediate.getPageCount() == 0) {
                return resultBuilder
                    .success(false)
                    .errorMessage("电子书解析失败")
                    .build();
            }

            resultBuilder.pageCount(intermediate.getPageCount());
            resultBuilder.complexityScore(intermediate.calculateComplexity());
            log.info("[EbookPipeline] Parsed {} pages/chapters, complexity: {}", 
                intermediate.getPageCount(), intermediate.getComplexityScore());

            // Step 4: 渲染到目标格式
            if (outputPath == null || outputPath.isEmpty()) {
                // An empty or missing output path is derived next to the input file, e.g. input
                // "dir/novel.epub" with target "pdf" gives the absolute path of "dir/novel.pdf".
                outputPath = generateOutputPath(inputPath, targetFormat);
            }
            // Set before rendering so that even a failed render result reports where output was
            // expected.
            resultBuilder.outputPath(outputPath);

            // 确保输出目录存在
            Path outputDir = Paths.get(outputPath).getParent();
            // getParent is null for a bare file name, which then resolves against the working
            // directory and needs no creation.
            if (outputDir != null && !Files.exists(outputDir)) {
                Files.createDirectories(outputDir);
            }

            notifyProgress(request.getProgressCallback(), 45, "正在渲染目标格式...");
            // Returns false both when no renderer matches and when the renderer fails; only the
            // exception case leaves a "last_error" entry in the request options.
            boolean renderSuccess = renderToTarget(intermediate, outputPath, targetFormat, request);
            
            // 如果渲染失败，尝试使用Calibre兜底
            if (!renderSuccess) {
                // 保存主要渲染失败消息
                String lastError = request.getOptions() != null
                    ? (String) request.getOptions().get("last_error") : null;
                // A renderer that returns false without throwing leaves no last_error, so no
                // message is set here and the default text is used later.
                if (lastError != null) {
                    resultBuilder.errorMessage("渲染失败: " + lastError);
                }
                
                log.warn("[EbookPipeline] Primary rendering failed, trying fallback...");
                notifyProgress(request.getProgressCallback(), 65, "正在尝试兜底方案...");
                
                // 保存主要错误消息，如果兜底也失败则使用它
                String prevError = resultBuilder.build().getErrorMessage();
                // The fallback sets no last_error, so the primary one must not be read as its reason.
                if (request.getOptions() != null) {
                    request.getOptions().remove("last_error");
                }
                // The fallback converts from effectiveInputPath, i.e. the unpacked EPUB for MOBI
                // inputs, so it must run before the temp directory is deleted.
                renderSuccess = renderWithFallback(effectiveInputPath, outputPath, targetFormat, request);
                
                // 如果兜底也失败，更新错误消息
                if (!renderSuccess) {
                    String fallbackError = request.getOptions() != null
                        ? (String) request.getOptions().get("last_error") : null;
                    // Message precedence: a fallback-specific error first, then the primary render
                    // error, then the default text.
                    resultBuilder.errorMessage(fallbackError != null ? 
                        "兜底转换失败: " + fallbackError : 
                        (prevError != null ? prevError : "目标格式渲染失败"));
                }
            }

            // 清理临时目录
            if (tempDir != null) {
                // Deletion must stay after the fallback, because the fallback may read the
                // unpacked EPUB inside this directory; validation afterwards uses only the
                // original input and the output.
                cleanupTempDir(tempDir);
            }
            
            if (!renderSuccess) {
                // 获取错误消息，如果没有则使用默认值
                String finalError = resultBuilder.build().getErrorMessage();
                return resultBuilder
                    .success(false)
                    .errorMessage(finalError != null ? finalError : "目标格式渲染失败")
                    .build();
            }

            // Step 5: 验证排版还原度
            if (request.isEnableValidation()) {
                // Validation runs only after a successful render, whether by the injected renderer
                // or the fallback.
                notifyProgress(request.getProgressCallback(), 85, "正在执行保真度校验...");
                ValidationReport validation = performValidation(
                    inputPath, outputPath, intermediate);

                // Attached even when low: a score under the threshold only adds a warning and
                // never turns the result into a failure.
                resultBuilder.validationReport(validation);

                // Scores and threshold are fractions; e.g. overall 0.84 against the default 0.95
                // adds a warning reading 84.0% against 95.0%.
                if (validation != null &&
                    validation.getOverallScore() < request.getMinFidelityThreshold()) {
                    intermediate.addWarning(
                        String.format("排版还原度 %.1f%% 低于阈值 %.1f%%", 
                            validation.getOverallScore() * 100, 
                            request.getMinFidelityThreshold() * 100));
                }
            }

            notifyProgress(request.getProgressCallback(), 100, "转换完成");

            long duration = System.currentTimeMillis() - startTime;
            // fileSize is 0 when the output file does not exist, which can happen if a renderer
            // reported success without writing it.
            File outputFile = new File(outputPath);

            return resultBuilder
                .success(true)
                .fileSize(outputFile.exists() ? outputFile.length() : 0)
                .durationMs(duration)
                .warnings(intermediate.getWarnings())
                .build();

        } catch (Exception e) {
            // The whole exception, including its stack trace, is logged; the result only carries
            // the message text.
            log.error("[EbookPipeline] Conversion failed: {}", e.getMessage(), e);
            // Any exception in the steps above ends here with success=false, and the temp directory
            // is removed.
            cleanupTempDir(tempDir);
            return resultBuilder
                .success(false)
                .errorMessage("转换失败: " + e.getMessage())
                .durationMs(System.currentTimeMillis() - startTime)
                .build();
        }
    }

    // ==================== MOBI解包 ====================

    /**
     * 检查是否是MOBI格式
     */
    private boolean isMobiFormat(String format) {
        // Matches the source set minus "epub", so every supported non-EPUB source is unpacked
        // before parsing.
        return Arrays.asList("mobi", "azw", "azw3", "kf8", "prc").contains(format);
    }

    /**
     * 解包MOBI文件
     */
    private String unpackMobi(String mobiPath, String outputDir) {
        // Tries the Python unpack script first and the external converter second; both helpers
        // return null on failure, so null here means neither produced an EPUB.
        try {
            // 首先尝试使用KindleUnpack脚本
            String unpackedPath = unpackWithKindleUnpack(mobiPath, outputDir);
            if (unpackedPath != null) {
                return unpackedPath;
            }

            // 如果KindleUnpack失败，尝试使用Calibre
            return unpackWithCalibre(mobiPath, outputDir);

        } catch (Exception e) {
            log.error("[EbookPipeline] MOBI unpack failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 使用KindleUnpack解包
     */
    private String unpackWithKindleUnpack(String mobiPath, String outputDir) {
        try {
            // 查找KindleUnpack脚本
            String scriptPath = findPythonScript("kindleunpack_wrapper.py");
            if (scriptPath == null) {
                log.warn("[EbookPipeline] KindleUnpack script not found");
                return null;
            }

            // 构建命令
            List<String> command = new ArrayList<>();
            // "python" is resolved through the PATH of the running process; if it cannot be found,
            // start throws and the catch below returns null.
            command.add("python");
            command.add(scriptPath);
            command.add(mobiPath);
            command.add(outputDir);

            log.info("[EbookPipeline] Running KindleUnpack: {}", String.join(" ", command));

            ProcessBuilder pb = new ProcessBuilder(command);
            // stderr is merged into stdout and both are discarded, so the child cannot block on a
            // full pipe.
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            // Sets the child Python interpreter's standard stream encoding to UTF-8 regardless of
            // the platform default.
            pb.environment().put("PYTHONIOENCODING", "utf-8");

            Process process = pb.start();
            // waitFor with a timeout returns false while the process is still running; the process
            // is then killed so it does not outlive the conversion.
            if (!process.waitFor(300, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                log.error("[EbookPipeline] KindleUnpack timeout");
                return null;
            }
            int exitCode = process.exitValue();

            // A non-zero exit returns null without looking for output, so a partially written EPUB
            // from a failed run is never used.
            if (exitCode != 0) {
                return null;
            }

            // 查找解包后的EPUB
            return findUnpackedEpub(outputDir);

        } catch (Exception e) {
            log.error("[EbookPipeline] KindleUnpack failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 使用Calibre解包
     */
    private String unpackWithCalibre(String mobiPath, String outputDir) {
        try {
            String calibrePath = findCalibrePath();
            if (calibrePath == null) {
                return null;
            }

            // 目标EPUB路径
            String outputEpub = Paths.get(outputDir, "converted.epub").toString();

            // The executable takes input and output paths positionally; the EPUB version flag asks
            // for EPUB 3 output into the temp directory.
            List<String> command = new ArrayList<>();
            command.add(calibrePath);
            command.add(mobiPath);
            command.add(outputEpub);
            command.add("--epub-version=3");

            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);

            Process process = pb.start();
            if (!process.waitFor(300, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                log.error("[EbookPipeline] Calibre unpack timeout");
                return null;
            }
            int exitCode = process.exitValue();

            // Both a zero exit and the file's presence are required; either alone yields null.
            if (exitCode == 0 && new File(outputEpub).exists()) {
                return outputEpub;
            }

            return null;

        } catch (Exception e) {
            log.error("[EbookPipeline] Calibre unpack failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 查找解包后的EPUB
     */
    private String findUnpackedEpub(String outputDir) throws IOException {
        // 先查找输出目录顶层
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(
                Paths.get(outputDir), "*.epub")) {
            // Returns the first top-level match; directory stream order is not specified, so with
            // several EPUBs any one of them may be chosen.
            for (Path entry : stream) {
                return entry.toString();
            }
        }

        // 也检查子目录
        try (Stream<Path> walk = Files.walk(Paths.get(outputDir))) {
            // Files.walk includes the top level as well, so this pass finds nested EPUBs at any
            // depth; the suffix check is case-sensitive.
            Optional<Path> epub = walk
                .filter(Files::isRegularFile)
                .filter(p -> p.toString().endsWith(".epub"))
                .findFirst();
            return epub.map(Path::toString).orElse(null);
        }
    }

    // ==================== 电子书解析 ====================

    /**
     * 解析电子书
     */
    private IntermediateDocument parseEbook(String inputPath, 
            String sourceFormat, PipelineRequest request) {

        // 根据格式选择解析器
        if ((sourceFormat.equals("epub") || inputPath.toLowerCase().endsWith(".epub")) && epubParser != null) {
            // An unpacked MOBI reaches this branch through the ".epub" path check even though
            // sourceFormat is still a MOBI value; a null return from the parser is passed straight
            // back to convert as a parse failure.
            try {
                return epubParser.parse(inputPath, request.getOptions());
            } catch (Exception e) {
                log.error("[EbookPipeline] EpubParser failed: {}", e.getMessage());
            }
        }

        // Reached for MOBI inputs whose unpack failed, or when the EPUB parser threw; the MOBI
        // parser then gets the original file path.
        if (isMobiFormat(sourceFormat) && mobiParser != null) {
            try {
                return mobiParser.parse(inputPath, request.getOptions());
            } catch (Exception e) {
                log.error("[EbookPipeline] MobiParser failed: {}", e.getMessage());
            }
        }

        // 如果专用解析器失败，尝试创建基本文档
        log.warn("[EbookPipeline] Using fallback intermediate document");
        // The fallback document carries only id, source path, format and an A4 dimension, and no
        // pages, so the caller reports the parse as failed.
        return createFallbackDocument(inputPath, sourceFormat);
    }

    // ==================== 渲染 ====================

    /**
     * 渲染到目标格式
     */
    private boolean renderToTarget(IntermediateDocument document, 
            String outputPath, String targetFormat, PipelineRequest request) {

        // Any exception from renderer selection, option building or rendering is caught here and
        // stored under "last_error" in the request options for convert to read.
        try {
            // 选择渲染器
            BaseRenderer renderer = selectRenderer(targetFormat);
            if (renderer == null) {
                log.warn("[EbookPipeline] No renderer available for format: {}", targetFormat);
                return false;
            }

            // 构建渲染选项
            Map<String, Object> options = buildRenderOptions(targetFormat, request);

            // 执行渲染
            return renderer.render(document, outputPath, options);

        } catch (Exception e) {
            log.error("[EbookPipeline] Render failed: {}", e.getMessage(), e);
            // 保存错误消息以便上层获取，但此方法不直接访问ResultBuilder
            // 将错误信息存储到options中
            if (request.getOptions() != null) {
                // This write requires the request options map to be mutable.
                request.getOptions().put("last_error", e.getMessage());
            }
            return false;
        }
    }

    /**
     * 选择渲染器
     */
    private BaseRenderer selectRenderer(String targetFormat) {
        // targetFormat is already normalized and never null, so the switch cannot throw;
        // "epub"/"epub3" and "mobi"/"azw3" share a renderer, and other formats return null.
        switch (targetFormat) {
            case "pdf": return pdfRenderer;
            case "epub":
            case "epub3": return epub3Renderer;
            case "mobi":
            case "azw3": return mobiRenderer;
            case "docx": return docxRenderer;
            default: return null;
        }
    }

    /**
     * 构建渲染选项
     */
    private Map<String, Object> buildRenderOptions(String targetFormat, PipelineRequest request) {
        // Built fresh on each call, so defaults are always set first and then overridden by
        // request options.
        Map<String, Object> options = new HashMap<>();
        
        // 基础选项
        options.put("embedFonts", request.isEmbedFonts());
        options.put("preserveStyles", true);
        
        // PDF特定选项
        if ("pdf".equals(targetFormat)) {
            options.put("pdfVersion", "1.7");
            options.put("compress", true);
            options.put("embedAllFonts", true);
            options.put("pageSize", "auto");
        }
        
        // EPUB特定选项
        if (targetFormat.startsWith("epub")) {
            options.put("epubVersion", "3.0");
            options.put("preserveCss", true);
            options.put("preserveImages", true);
        }
        
        // MOBI特定选项
        if ("mobi".equals(targetFormat) || "azw3".equals(targetFormat)) {
            options.put("generateKf8", true);
            options.put("imageQuality", 90);
            options.put("compressImages", true);
        }
        
        // DOCX特定选项
        if ("docx".equals(targetFormat)) {
            options.put("preserveStyles", true);
            options.put("preserveImages", true);
        }

        // 用户自定义选项
        if (request.getOptions() != null) {
            // Request options go in last, so any key the caller sets (e.g. "compress" = false)
            // overrides the format default above.
            options.putAll(request.getOptions());
        }

        return options;
    }

    // ==================== 兜底方案 ====================

    /**
     * 使用兜底方案渲染
     */
    private boolean renderWithFallback(String inputPath, String outputPath, 
            String targetFormat, PipelineRequest request) {
        
        try {
            log.info("[EbookPipeline] Attempting Calibre fallback conversion");

            // findCalibrePath always yields at least the bare executable name, so a missing tool
            // shows up as an IOException from start, caught below.
            String calibrePath = findCalibrePath();
            if (calibrePath == null) {
                log.error("[EbookPipeline] Calibre not found");
                return false;
            }

            // The output path's extension is passed unchanged; targetFormat only selects which
            // extra flags are appended.
            List<String> command = buildCalibreCommand(calibrePath, inputPath, outputPath, targetFormat);
            
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);

            Process process = pb.start();
            // After 300 s the process is killed and the step counts as failed.
            boolean finished = process.waitFor(300, TimeUnit.SECONDS); // 5分钟超时

            if (!finished) {
                process.destroyForcibly();
                log.error("[EbookPipeline] Calibre conversion timeout");
                return false;
            }

            int exitCode = process.exitValue();
            // Success needs a zero exit and an existing output file; a non-zero exit is logged
            // with its code.
            if (exitCode == 0 && new File(outputPath).exists()) {
                log.info("[EbookPipeline] Calibre fallback succeeded");
                return true;
            }

            log.error("[EbookPipeline] Calibre fallback failed with exit code: {}", exitCode);
            return false;

        } catch (Exception e) {
            log.error("[EbookPipeline] Fallback conversion failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 查找Python脚本路径
     * 使用绝对路径和多种备选路径确保能正确找到脚本
     */
    private String findPythonScript(String scriptName) {
        // 获取当前工作目录用于调试
        String userDir = System.getProperty("user.dir");
        // Relative candidates resolve against this working directory, so the search result depends
        // on where the process was started.
        log.debug("[EbookPipeline] Current working directory: {}", userDir);

        // 可能的脚本路径（按优先级排序）
        String[] possiblePaths = {
            // 项目绝对路径（最优先）
            "d:/demo/backend/scripts/" + scriptName,
            "D:/demo/backend/scripts/" + scriptName,
            "D:\\demo\\backend\\scripts\\" + scriptName,
            // 相对于 user.dir 的路径
            "scripts/" + scriptName,
            "backend/scripts/" + scriptName,
            "../scripts/" + scriptName,
            // 绝对路径（基于当前工作目录）
            userDir + "/scripts/" + scriptName,
            userDir + "/backend/scripts/" + scriptName,
            userDir + "/../backend/scripts/" + scriptName,
            userDir + "/../../backend/scripts/" + scriptName,
            userDir + "/../../../demo/backend/scripts/" + scriptName
        };

        // Candidates are tried in array order and the first existing regular file wins; its
        // absolute path is returned so the child process gets a location independent of its own
        // working directory.
        for (String path : possiblePaths) {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                log.info("[EbookPipeline] Found Python script at: {}", file.getAbsolutePath());
                return file.getAbsolutePath();
            }
        }
        
        log.warn("[EbookPipeline] Python script {} not found. Searched paths: {}",
            scriptName, String.join(", ", possiblePaths));
        return null;
    }

    /**
     * 查找Calibre路径
     */
    private String findCalibrePath() {
        // 判断操作系统，确定可执行文件名
        String exeName = System.getProperty("os.name").toLowerCase().contains("win") 
                ? "ebook-convert.exe" 
                : "ebook-convert";

        // 首先检查系统属性（用户显式配置，最高优先级）
        String prop = System.getProperty("calibre.path");
        // The property may name either the executable itself or a directory containing it; both
        // forms are tried.
        if (prop != null && !prop.isEmpty()) {
            File f = new File(prop);
            if (f.isFile() && f.exists()) {
                return f.getAbsolutePath();
            }
            f = new File(prop, exeName);
            if (f.isFile() && f.exists()) {
                return f.getAbsolutePath();
            }
        }

        // 检查环境变量
        String env = System.getenv("CALIBRE_PATH");
        // Same two forms as the system property, checked only when the property did not resolve.
        if (env != null && !env.isEmpty()) {
            File f = new File(env);
            if (f.isFile() && f.exists()) {
                return f.getAbsolutePath();
            }
            f = new File(env, exeName);
            if (f.isFile() && f.exists()) {
                return f.getAbsolutePath();
            }
        }

        // 检查 calibre.bundled.path 系统属性
        String resourcePath = System.getProperty("calibre.bundled.path");
        // Only existence is checked here, not that it is a file, and the value is returned as
        // given.
        if (resourcePath != null && new File(resourcePath).exists()) {
            return resourcePath;
        }

        // 检查工作目录下的 runtime 目录
        String userDir = System.getProperty("user.dir");
        // Relative entries resolve against the working directory; the first existing path wins.
        String[] runtimePaths = {
            userDir + "/runtime/calibre/Calibre2/" + exeName,
            userDir + "/runtime/calibre/" + exeName,
            userDir + "/../runtime/calibre/Calibre2/" + exeName,
            "runtime/calibre/Calibre2/" + exeName,
            "runtime/calibre/" + exeName
        };
        
        for (String path : runtimePaths) {
            if (path != null && new File(path).exists()) {
                log.info("[EbookPipeline] Found bundled Calibre: {}", path);
                return path;
            }
        }

        // 检查常见安装位置
        String[] possiblePaths = {
            "C:\\Program Files\\Calibre2\\ebook-convert.exe",
            "C:\\Program Files (x86)\\Calibre2\\ebook-convert.exe",
            "/usr/bin/ebook-convert",
            "/usr/local/bin/ebook-convert",
            "/Applications/calibre.app/Contents/MacOS/ebook-convert",
            "ebook-convert" // 在PATH中
        };

        // The bare "ebook-convert" entry always matches, so when nothing else exists the command
        // relies on the operating system finding it on PATH.
        for (String path : possiblePaths) {
            if (new File(path).exists() || path.equals("ebook-convert")) {
                return path;
            }
        }

        return null;
    }

    /**
     * 构建Calibre命令
     */
    private List<String> buildCalibreCommand(String calibrePath, 
            String inputPath, String outputPath, String targetFormat) {
        
        // Argument order is executable, input, output, then options; the common flags apply to
        // every target.
        List<String> command = new ArrayList<>();
        command.add(calibrePath);
        command.add(inputPath);
        command.add(outputPath);

        // 通用选项
        command.add("--embed-all-fonts");
        command.add("--preserve-cover-aspect-ratio");

        // 格式特定选项
        if ("pdf".equals(targetFormat)) {
            // Exactly one format branch applies; targets such as "html" or "txt" get only the
            // common and trailing flags.
            command.add("--pdf-page-numbers");
            command.add("--pdf-add-toc");
            command.add("--pdf-default-font-size=12");
        } else if (targetFormat.startsWith("epub")) {
            command.add("--epub-version=3");
            command.add("--no-default-epub-cover");
        } else if ("mobi".equals(targetFormat) || "azw3".equals(targetFormat)) {
            command.add("--mobi-file-type=both");
        } else if ("docx".equals(targetFormat)) {
            command.add("--docx-page-size=letter");
        }

        // 保留格式
        command.add("--chapter-mark=none");
        // These two flags are appended for every target after the format-specific ones.
        command.add("--page-breaks-before=/..");

        return command;
    }

    // ==================== 验证 ====================

    /**
     * 执行验证
     */
    private ValidationReport performValidation(String inputPath, String outputPath, 
            IntermediateDocument intermediate) {
        
        // The report's issues list is never filled here, so it stays null in reports built by this
        // method.
        ValidationReport.ValidationReportBuilder report = ValidationReport.builder();

        // Scores start at 1.0 so a missing validator never pulls the overall score down. A present
        // validator that throws, or is not reached after one threw, leaves its score at 0.
        double structureScore = structureValidator != null ? 0.0 : 1.0;
        double visualScore = visualValidator != null ? 0.0 : 1.0;
        double detailScore = detailValidator != null ? 0.0 : 1.0;
        // Style starts at 1.0 even when a style validator is present; it keeps that value when the
        // output cannot be re-parsed.
        double styleScore = 1.0;

        try {
            // 结构校验
            if (structureValidator != null) {
                structureScore = structureValidator.validate(inputPath, outputPath);
            }

            // 视觉校验
            if (visualValidator != null) {
                visualScore = visualValidator.validate(inputPath, outputPath);
            }

            // 细节校验
            if (detailValidator != null) {
                detailScore = detailValidator.validate(inputPath, outputPath, intermediate);
            }

            // 样式校验
            if (styleValidator != null) {
                // The rendered output is parsed back into an IntermediateDocument so styles can be
                // compared document to document; formats without a parser give null and skip the
                // comparison.
                IntermediateDocument targetIntermediate = parseTargetIntermediate(outputPath);
                if (targetIntermediate != null) {
                    StyleValidator.StyleValidationResult sr = styleValidator.validate(
                            intermediate, targetIntermediate);
                    styleScore = sr.getSimilarity();
                }
            }

        } catch (Exception e) {
            log.warn("[EbookPipeline] Validation error: {}", e.getMessage());
        }

        // 计算综合分数（视觉权重最高）
        double overallScore = structureScore * 0.25 + visualScore * 0.45 + detailScore * 0.15 + styleScore * 0.15;

        // Weights sum to 1.0: e.g. structure 0.9, visual 0.8, detail 1.0, style 0.7 give 0.225 +
        // 0.36 + 0.15 + 0.105 = 0.84.
        return report
            .structureScore(structureScore)
            .visualScore(visualScore)
            .detailScore(detailScore)
            .styleScore(styleScore)
            .overallScore(overallScore)
            .build();
    }

    /**
     * 解析目标文件为统一中间表示（用于样式校验）
     */
    private IntermediateDocument parseTargetIntermediate(String outputPath) {
        try {
            // getFileExtension already lowercases; MOBI-family outputs match no branch and fall
            // through to the warning.
            String ext = getFileExtension(outputPath).toLowerCase();
            if (ext.equals("epub") || ext.equals("epub3")) {
                if (epubParser != null) {
                    return epubParser.parse(outputPath, Collections.emptyMap());
                }
            } else if (ext.equals("pdf")) {
                if (pdfParser != null) {
                    return pdfParser.parse(outputPath, Collections.emptyMap());
                }
            } else if (ext.equals("docx")) {
                if (wordParser != null) {
                    return wordParser.parse(outputPath, Collections.emptyMap());
                }
            }
            // 其他格式或解析器不可用时无法解析
            log.warn("[EbookPipeline] No parser available for target: {}", ext);
        } catch (Exception e) {
            log.warn("[EbookPipeline] Parse target for style validation failed: {}", e.getMessage());
        }
        return null;
    }

    // ==================== 工具方法 ====================

    /**
     * 创建降级文档
     */
    private IntermediateDocument createFallbackDocument(String inputPath, String sourceFormat) {
        // A random UUID keeps each fallback document's id distinct; no pages are added, so
        // convert's page-count check rejects it.
        return IntermediateDocument.builder()
            .documentId(UUID.randomUUID().toString())
            .sourcePath(inputPath)
            .sourceFormat(sourceFormat)
            .dimension(IntermediateDocument.PageDimension.A4())
            .fixedLayout(false)
            .build();
    }

    /**
     * 清理临时目录
     */
    private void cleanupTempDir(Path tempDir) {
        try {
            // Accepts null, which lets convert's catch call this whether or not a temp directory
            // was created.
            if (tempDir != null && Files.exists(tempDir)) {
                try (Stream<Path> walk = Files.walk(tempDir)) {
                    // Reverse path order puts children before their parent directories, so each
                    // directory is empty when its delete runs; individual delete failures are
                    // ignored silently.
                    walk.sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
                }
            }
        } catch (Exception e) {
            log.warn("[EbookPipeline] Failed to cleanup temp dir: {}", e.getMessage());
        }
    }

    /**
     * 生成输出路径
     */
    private String generateOutputPath(String inputPath, String targetFormat) {
        // A bare file name has no parent; File then resolves the result against the working
        // directory when taking the absolute path.
        File inputFile = new File(inputPath);
        String baseName = inputFile.getName();
        
        // 移除原扩展名
        int dotIndex = baseName.lastIndexOf('.');
        // dotIndex > 0 keeps a leading-dot name such as ".epub" whole, giving ".epub.pdf" for a
        // PDF target.
        if (dotIndex > 0) {
            baseName = baseName.substring(0, dotIndex);
        }
        // A target in the source's own format gets a "_converted" suffix, so the source is not
        // overwritten.
        if (inputFile.getName().equalsIgnoreCase(baseName + "." + targetFormat)) {
            // e.g. "novel.epub" to "epub" becomes "novel_converted.epub"; the comparison ignores
            // case, so "Novel.EPUB" is also caught.
            baseName += "_converted";
        }

        return new File(inputFile.getParentFile(), baseName + "." + targetFormat).getAbsolutePath();
    }

    private String getFileExtension(String path) {
        // Only the last dot counts, e.g. "a.tar.gz" gives "gz"; a trailing or leading dot gives
        // "".
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < path.length() - 1) {
            return path.substring(dotIndex + 1).toLowerCase();
        }
        return "";
    }

    /**
     * Never returns null, so callers may call string methods or switch on the result directly.
     */
    private String normalizeFormat(String format) {
        if (format == null) {
            return "";
        }
        return format.toLowerCase().trim();
    }

    /**
     * The callback runs on the converting thread inside convert's try block, so a callback that
     * throws ends the conversion as a failure.
     */
    private void notifyProgress(Consumer<ProgressInfo> callback, int percent, String message) {
        if (callback != null) {
            callback.accept(new ProgressInfo(percent, message));
        }
    }

    // ==================== 数据类 ====================

    /**
     * 转换请求
     */
    @Data
    @lombok.Builder
    public static class PipelineRequest {
        private String inputPath;
        private String targetFormat;
        private String outputPath;
        /**
         * The pipeline writes "last_error" into this map and removes it again, and copies it into
         * renderer options, so it must be mutable when set.
         */
        private Map<String, Object> options;
        private Consumer<ProgressInfo> progressCallback;

        /**
         * Builder.Default keeps these defaults when the builder omits them: validation on,
         * threshold 0.95, fonts embedded.
         */
        @lombok.Builder.Default
        private boolean enableValidation = true;

        /**
         * A fraction from 0 to 1 compared against the weighted overall score; falling below it
         * only adds a warning.
         */
        @lombok.Builder.Default
        private double minFidelityThreshold = 0.95;

        @lombok.Builder.Default
        private boolean embedFonts = true;
    }

    /**
     * 转换结果
     */
    @Data
    @lombok.Builder
    public static class PipelineResult {
        /**
         * false for any early return or caught exception; errorMessage then explains which step
         * failed.
         */
        private boolean success;
        private String inputPath;
        private String outputPath;
        private String sourceFormat;
        private String targetFormat;
        private String pipelineType;
        private String errorMessage;
        /**
         * 0 when the output file is missing at completion; durationMs is left unset on the
         * pre-check, parse and render failure returns.
         */
        private long fileSize;
        private long durationMs;
        private int pageCount;
        private double complexityScore;
        /**
         * Null when validation was disabled or the conversion failed before step 5.
         */
        private ValidationReport validationReport;
        private List<String> warnings;
    }

    /**
     * 验证报告
     */
    @Data
    @lombok.Builder
    public static class ValidationReport {
        /**
         * Weighted sum of the four scores, each a fraction from 0 to 1.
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
        /**
         * Percent values used by convert rise from 5 to 100, with 65 only reached on the fallback
         * path.
         */
        private int percent;
        private String message;

        public ProgressInfo(int percent, String message) {
            this.percent = percent;
            this.message = message;
        }
    }
}
