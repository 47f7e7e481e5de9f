/*
 * Checks a file before conversion and reports whether the conversion can go ahead, along with
 * warnings, the detected format, a complexity estimate and advice. validate runs fixed stages in
 * order: file checks, format detection from the leading bytes, a conversion-path check against the
 * FormatRegistry, complexity scoring and recommendations. An ERROR from the file or path stage
 * returns at once, and any exception becomes a single VALIDATION_EXCEPTION error. Issues collect
 * in one list that is handed to the result. quickValidate is a lighter check that goes by the file
 * extension instead of the file contents.
 */
package com.norronex.converter.validators;

import com.norronex.converter.core.FormatRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 预检验证器
 * <p>
 * 在正式转换前进行预检验证，提前发现潜在问题。
 * 包括文件可读性、格式兼容性、大小限制、复杂度评估等检查。
 * </p>
 */
@Component
public class PreValidator {

    private static final Logger log = LoggerFactory.getLogger(PreValidator.class);

    /** 默认最大文件大小 (500MB) */
    private static final long DEFAULT_MAX_FILE_SIZE = 500L * 1024 * 1024;

    /**
     * Answers whether a source-to-target pair is supported and which path is recommended; both
     * validate and quickValidate rely on it.
     */
    private final FormatRegistry formatRegistry;

    /**
     * With two constructors and neither marked for injection, Spring builds the bean through this
     * no-argument one.
     */
    public PreValidator() {
        this.formatRegistry = new FormatRegistry();
    }

    public PreValidator(FormatRegistry formatRegistry) {
        this.formatRegistry = formatRegistry;
    }

    /**
     * 执行完整预检验证
     *
     * @param inputPath 输入文件路径
     * @param targetFormat 目标格式
     * @return 预检结果
     */
    public PreValidationResult validate(String inputPath, String targetFormat) {
        // Null options make the size limit fall back to the 500 MB default.
        return validate(inputPath, targetFormat, null);
    }

    /**
     * 执行完整预检验证
     *
     * @param inputPath 输入文件路径
     * @param targetFormat 目标格式
     * @param options 转换选项
     * @return 预检结果
     */
    public PreValidationResult validate(String inputPath, String targetFormat, Map<String, Object> options) {
        log.info("开始预检验证: {} -> {}", inputPath, targetFormat);
        
        // Fields are filled as stages finish, so an early return leaves detectedFormat and the
        // other later fields unset, with recommendations defaulting to an empty list.
        PreValidationResult.PreValidationResultBuilder result = PreValidationResult.builder();
        result.inputPath(inputPath);
        result.targetFormat(targetFormat);
        
        List<ValidationIssue> issues = new ArrayList<>();
        
        try {
            // 1. 文件存在性检查
            ValidationIssue fileIssue = validateInputFile(inputPath, options);
            // Only an ERROR stops here; a warning such as LARGE_FILE is kept and the checks go on.
            if (fileIssue != null) {
                issues.add(fileIssue);
                if (fileIssue.getSeverity() == Severity.ERROR) {
                    return buildResult(result, false, issues, null);
                }
            }
            
            // 2. 格式检测
            String detectedFormat = detectFileFormat(inputPath);
            result.detectedFormat(detectedFormat);
            
            // 检查格式是否与扩展名一致
            String declaredFormat = getFileExtension(inputPath);
            // Because detection falls back to the extension, a mismatch appears only when a
            // content signature names another format. For example, notes.txt beginning with %PDF
            // gives detected pdf and declared txt, so a FORMAT_MISMATCH warning is added. An
            // extensionless file that matches no signature yields "" on both sides and no warning.
            if (!detectedFormat.equalsIgnoreCase(declaredFormat)) {
                issues.add(ValidationIssue.warning("FORMAT_MISMATCH",
                    String.format("文件扩展名 (%s) 与实际格式 (%s) 不匹配", declaredFormat, detectedFormat)));
            }
            
            // 3. 转换路径验证
            ValidationIssue conversionIssue = validateConversionPath(detectedFormat, targetFormat);
            if (conversionIssue != null) {
                issues.add(conversionIssue);
                if (conversionIssue.getSeverity() == Severity.ERROR) {
                    return buildResult(result, false, issues, null);
                }
            }
            
            // 4. 复杂度评估
            FileComplexity complexity = assessComplexity(inputPath, detectedFormat);
            result.complexity(complexity);
            
            // 5. 性能建议
            List<String> recommendations = generateRecommendations(detectedFormat, targetFormat, complexity, issues);
            result.recommendations(recommendations);
            
            // 检查是否有错误级别的问题
            boolean passed = issues.stream().noneMatch(i -> i.getSeverity() == Severity.ERROR);
            
            return buildResult(result, passed, issues, complexity);
            
        } catch (Exception e) {
            // Runtime failures, such as a null or malformed path string, end in a failed result
            // instead of reaching the caller.
            log.error("预检验证异常", e);
            issues.add(ValidationIssue.error("VALIDATION_EXCEPTION", "预检验证过程出错: " + e.getMessage()));
            return buildResult(result, false, issues, null);
        }
    }

    /**
     * 快速验证 - 只检查基本可行性
     *
     * @param inputPath 输入路径
     * @param targetFormat 目标格式
     * @return 是否可转换
     */
    public boolean quickValidate(String inputPath, String targetFormat) {
        // Unlike validate, this accepts directories, empty files and oversized files, and judges
        // the source format by extension only.
        try {
            // 文件是否存在
            Path path = Paths.get(inputPath);
            if (!Files.exists(path) || !Files.isReadable(path)) {
                return false;
            }
            
            // 是否支持转换
            String sourceFormat = getFileExtension(inputPath);
            return formatRegistry.isConversionSupported(sourceFormat, targetFormat);
            
        } catch (Exception e) {
            // An invalid path string or any registry failure counts as not convertible.
            return false;
        }
    }

    /**
     * 验证输入文件
     */
    private ValidationIssue validateInputFile(String inputPath, Map<String, Object> options) {
        // Returns at most one issue: the first failing check, taken in the order exists, regular
        // file, readable, size.
        Path path = Paths.get(inputPath);
        
        // 检查文件是否存在
        if (!Files.exists(path)) {
            return ValidationIssue.error("FILE_NOT_FOUND", "文件不存在: " + inputPath);
        }
        
        // 检查是否为普通文件
        if (!Files.isRegularFile(path)) {
            return ValidationIssue.error("NOT_A_FILE", "路径不是文件: " + inputPath);
        }
        
        // 检查可读性
        if (!Files.isReadable(path)) {
            return ValidationIssue.error("FILE_NOT_READABLE", "文件不可读: " + inputPath);
        }
        
        // 检查文件大小
        try {
            long fileSize = Files.size(path);
            long maxSize = getMaxFileSize(options);
            
            // Checked before the upper limit, so an empty file gets its own error code.
            if (fileSize == 0) {
                return ValidationIssue.error("EMPTY_FILE", "文件为空");
            }
            
            // With the 500 MB default, a 600 MB file fails here and a 300 MB file moves on to the
            // next check.
            if (fileSize > maxSize) {
                return ValidationIssue.error("FILE_TOO_LARGE", 
                    String.format("文件过大: %.2f MB (限制: %.2f MB)", 
                        fileSize / 1024.0 / 1024.0, maxSize / 1024.0 / 1024.0));
            }
            
            // Warns above half the limit. With the default, 300 MB exceeds 250 MB and gives
            // LARGE_FILE, while exactly 250 MB does not. A zero or negative maxFileSize option
            // makes every non-empty file fail the previous check.
            if (fileSize > maxSize * 0.5) {
                return ValidationIssue.warning("LARGE_FILE", 
                    String.format("文件较大 (%.2f MB), 转换可能耗时较长", 
                        fileSize / 1024.0 / 1024.0));
            }
            
        } catch (IOException e) {
            // A failed size read is only a warning, so validate continues into format detection.
            return ValidationIssue.warning("SIZE_CHECK_FAILED", "无法检查文件大小: " + e.getMessage());
        }
        
        return null;
    }

    /**
     * 检测文件格式
     *
     * @param filePath 文件路径
     * @return 检测到的格式
     */
    public String detectFileFormat(String filePath) {
        try {
            // The buffer starts zero-filled, and only its first five bytes are examined. Positions
            // that were not read stay zero, so a four-byte file cannot match the five-byte RTF
            // test.
            byte[] header = new byte[16];
            try (InputStream is = Files.newInputStream(Paths.get(filePath))) {
                // Java bytes are signed, so the comparisons below mask bytes of 0x80 and above
                // with 0xFF, while smaller values compare directly.
                int read = is.read(header);
                // A single read returning fewer than four bytes, or -1 for an empty file, is too
                // little to match any signature, so the extension decides.
                if (read < 4) {
                    return getFileExtension(filePath);
                }
            }
            
            // 检测各种格式的魔数
            // PDF: 25 50 44 46 = %PDF
            if (header[0] == 0x25 && header[1] == 0x50 && header[2] == 0x44 && header[3] == 0x46) {
                return "pdf";
            }
            
            // EPUB/DOCX/ZIP: PK
            if (header[0] == 0x50 && header[1] == 0x4B) {
                // 需要进一步检查 ZIP 内容来区分 EPUB/DOCX
                if (isEpub(filePath)) {
                    return "epub";
                }
                // EPUB is tested before DOCX. A ZIP that is neither falls through to the remaining
                // checks and usually ends at the extension.
                if (isDocx(filePath)) {
                    return "docx";
                }
            }
            
            // DOC (OLE2): D0 CF 11 E0
            if ((header[0] & 0xFF) == 0xD0 && (header[1] & 0xFF) == 0xCF && 
                (header[2] & 0xFF) == 0x11 && (header[3] & 0xFF) == 0xE0) {
                return "doc";
            }
            
            // MOBI/PRC: "BOOKMOBI" 或 "TEXtREAd" at offset 60
            if (isMobi(filePath, header)) {
                // isMobi reads its own eight bytes at offset 60 from the file, since the header
                // buffer holds only sixteen.
                return "mobi";
            }
            
            // RTF: {\rtf
            if (header[0] == 0x7B && header[1] == 0x5C && header[2] == 0x72 && header[3] == 0x74 && header[4] == 0x66) {
                return "rtf";
            }
            
            // PNG: 89 50 4E 47
            if ((header[0] & 0xFF) == 0x89 && header[1] == 0x50 && header[2] == 0x4E && header[3] == 0x47) {
                return "png";
            }
            
            // JPEG: FF D8 FF
            if ((header[0] & 0xFF) == 0xFF && (header[1] & 0xFF) == 0xD8 && (header[2] & 0xFF) == 0xFF) {
                return "jpg";
            }
            
            // HTML
            if (isHtml(filePath)) {
                // Reached only when no binary signature matched.
                return "html";
            }
            
        } catch (Exception e) {
            // Detection failures are logged and the extension below is used instead.
            log.warn("格式检测失败: {}", e.getMessage());
        }
        
        return getFileExtension(filePath);
    }

    /**
     * 检查是否为 EPUB
     */
    private boolean isEpub(String filePath) {
        // Opening a non-ZIP or damaged archive throws, which is swallowed and gives false.
        try (ZipFile zip = new ZipFile(filePath)) {
            ZipEntry mimetype = zip.getEntry("mimetype");
            if (mimetype != null) {
                try (InputStream is = zip.getInputStream(mimetype)) {
                    byte[] content = is.readAllBytes();
                    // Decoded with the platform default charset and trimmed, so a trailing newline
                    // after the media type still matches.
                    String mimeStr = new String(content).trim();
                    return "application/epub+zip".equals(mimeStr);
                }
            }
        } catch (Exception e) {
            // 忽略
        }
        return false;
    }

    /**
     * 检查是否为 DOCX
     */
    private boolean isDocx(String filePath) {
        try (ZipFile zip = new ZipFile(filePath)) {
            // Both the content-types part and the main document part must be present.
            return zip.getEntry("[Content_Types].xml") != null && 
                   zip.getEntry("word/document.xml") != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 检查是否为 MOBI
     */
    private boolean isMobi(String filePath, byte[] header) {
        try (RandomAccessFile raf = new RandomAccessFile(filePath, "r")) {
            // The identifier occupies bytes 60 to 67, so a shorter file cannot hold it.
            if (raf.length() < 68) return false;
            
            // 检查 PDB 头
            raf.seek(60);
            byte[] identifier = new byte[8];
            raf.read(identifier);
            String idStr = new String(identifier);
            return idStr.startsWith("BOOKMOBI") || idStr.startsWith("TEXtREAd");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 检查是否为 HTML
     */
    private boolean isHtml(String filePath) {
        try {
            // Files.readString decodes as UTF-8 and throws on malformed input, so most binary
            // files land in the catch and return false. Text files are loaded whole into memory.
            String content = Files.readString(Paths.get(filePath));
            String lower = content.toLowerCase().trim();
            // A doctype or html tag must open the text, but a bare <head> or <body> tag anywhere
            // also qualifies. A tag with attributes, such as <body class=x>, does not satisfy the
            // contains checks.
            return lower.startsWith("<!doctype html") || 
                   lower.startsWith("<html") ||
                   lower.contains("<head>") ||
                   lower.contains("<body>");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 验证转换路径
     */
    private ValidationIssue validateConversionPath(String sourceFormat, String targetFormat) {
        // Same-format requests return this warning before the registry is consulted, so they are
        // never rejected as unsupported.
        if (sourceFormat.equalsIgnoreCase(targetFormat)) {
            return ValidationIssue.warning("SAME_FORMAT", "源格式和目标格式相同，将进行格式优化");
        }
        
        if (!formatRegistry.isConversionSupported(sourceFormat, targetFormat)) {
            return ValidationIssue.error("CONVERSION_NOT_SUPPORTED", 
                String.format("不支持的转换: %s -> %s", sourceFormat, targetFormat));
        }
        
        // 检查转换质量
        FormatRegistry.FidelityLevel quality = formatRegistry.getRecommendedPath(sourceFormat, targetFormat).getFidelityLevel();
        if (quality == FormatRegistry.FidelityLevel.LOW) {
            return ValidationIssue.warning("LOW_FIDELITY", 
                String.format("转换 %s -> %s 可能导致排版损失", sourceFormat, targetFormat));
        }
        
        return null;
    }

    /**
     * 评估文件复杂度
     */
    public FileComplexity assessComplexity(String filePath, String format) {
        FileComplexity.FileComplexityBuilder builder = FileComplexity.builder();
        
        try {
            Path path = Paths.get(filePath);
            long fileSize = Files.size(path);
            builder.fileSize(fileSize);
            
            // 基础复杂度评分
            double score = 0;
            
            // 根据文件大小评估
            if (fileSize > 100 * 1024 * 1024) { // >100MB
                // The size bands exclude each other, so only the highest band exceeded adds to the
                // score.
                score += 0.5;
            } else if (fileSize > 50 * 1024 * 1024) { // >50MB
                score += 0.3;
            } else if (fileSize > 10 * 1024 * 1024) { // >10MB
                score += 0.1;
            }
            
            // 根据格式评估
            switch (format.toLowerCase()) {
                // A null format throws at toLowerCase and lands in the defaults below. Formats
                // without a case add nothing beyond the size score.
                case "pdf":
                    // PDF 需要更多分析
                    builder.hasMultiColumn(checkPdfMultiColumn(filePath));
                    builder.hasTables(checkPdfTables(filePath));
                    builder.hasImages(checkPdfImages(filePath));
                    // build is called only to read back the flags set above; each call makes a new
                    // object and leaves the builder as it was. Example: a 60 MB PDF scores 0.3 for
                    // size, and being over 5 MB adds 0.2 for multi-column, giving 0.5.
                    if (builder.build().isHasMultiColumn()) score += 0.2;
                    if (builder.build().isHasTables()) score += 0.15;
                    break;
                    
                case "doc":
                case "docx":
                    builder.hasComplexStyles(true); // Word 文档通常有复杂样式
                    score += 0.1;
                    break;
                    
                case "epub":
                    builder.hasImages(true); // EPUB 通常有图片
                    break;
            }
            
            // The cap applies to the stored score, while estimateConversionTime receives the
            // uncapped value.
            builder.complexityScore(Math.min(score, 1.0));
            builder.estimatedTime(estimateConversionTime(fileSize, score));
            
        } catch (Exception e) {
            log.warn("复杂度评估失败: {}", e.getMessage());
            // 使用默认值
            builder.complexityScore(0.5);
            builder.estimatedTime(60);
        }
        
        return builder.build();
    }

    /**
     * 检查 PDF 是否多栏
     */
    private boolean checkPdfMultiColumn(String filePath) {
        // 简化实现 - 实际需要解析 PDF
        try {
            // Counts as multi-column when larger than 5 MB; a failed size read gives false.
            return Files.size(Paths.get(filePath)) > 5 * 1024 * 1024; // 假设大文件可能是多栏
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 检查 PDF 是否有表格
     */
    private boolean checkPdfTables(String filePath) {
        // 简化实现
        return false;
    }

    /**
     * 检查 PDF 是否有图片
     */
    private boolean checkPdfImages(String filePath) {
        try {
            // Any PDF above 1 MB is flagged as having images.
            return Files.size(Paths.get(filePath)) > 1 * 1024 * 1024; // 假设大文件可能有图片
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 估算转换时间
     */
    private int estimateConversionTime(long fileSize, double complexity) {
        // 基础时间: 每 MB 约 1 秒
        double baseTime = fileSize / 1024.0 / 1024.0;
        
        // 根据复杂度调整
        double complexityFactor = 1.0 + complexity * 2;
        
        // Truncates to whole seconds with a five-second floor. The 60 MB PDF with score 0.5 gives
        // 60 × 2.0 = 120. A 2 MB file with score 0 gives 2, raised to 5.
        return Math.max(5, (int) (baseTime * complexityFactor));
    }

    /**
     * 生成建议
     */
    private List<String> generateRecommendations(String sourceFormat, String targetFormat, 
            FileComplexity complexity, List<ValidationIssue> issues) {
        List<String> recommendations = new ArrayList<>();
        
        // The test is strictly above 0.5, so the 60 MB PDF at exactly 0.5 gets no advice here.
        if (complexity != null && complexity.getComplexityScore() > 0.5) {
            recommendations.add("文件复杂度较高，建议使用高保真模式转换");
        }
        
        // Comparisons are case-sensitive. The source comes from detection and is lowercase, but
        // targetFormat is compared exactly as the caller passed it, so DOCX or EPUB will not
        // match.
        if ("pdf".equals(sourceFormat) && "docx".equals(targetFormat)) {
            recommendations.add("PDF 转 DOCX 可能导致布局变化，建议转换后检查");
        }
        
        if ("epub".equals(targetFormat) || "mobi".equals(targetFormat)) {
            recommendations.add("电子书格式建议添加目录结构以提升阅读体验");
        }
        
        // LARGE_FILE comes only from validateInputFile, which yields at most one issue, so this
        // advice appears at most once.
        for (ValidationIssue issue : issues) {
            if ("LARGE_FILE".equals(issue.getCode())) {
                recommendations.add("大文件转换建议在后台进行，避免阻塞其他操作");
            }
        }
        
        return recommendations;
    }

    /**
     * 获取最大文件大小
     */
    private long getMaxFileSize(Map<String, Object> options) {
        // Only a Number is honored, converted with longValue. A string such as "1000" or a missing
        // key gives the 500 MB default.
        if (options != null && options.containsKey("maxFileSize")) {
            Object value = options.get("maxFileSize");
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
        }
        return DEFAULT_MAX_FILE_SIZE;
    }

    /**
     * 获取文件扩展名
     */
    private String getFileExtension(String path) {
        // dotIndex > 0 keeps a leading-dot name such as .rtf from counting as an extension, and a
        // trailing dot also gives "".
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < path.length() - 1) {
            return path.substring(dotIndex + 1).toLowerCase();
        }
        return "";
    }

    /**
     * 构建结果
     */
    private PreValidationResult buildResult(PreValidationResult.PreValidationResultBuilder builder, 
            boolean passed, List<ValidationIssue> issues, FileComplexity complexity) {
        // The complexity argument overwrites any value set earlier, so early returns report null
        // complexity. issues is the same list that validate filled.
        return builder
            .passed(passed)
            .issues(issues)
            .complexity(complexity)
            .build();
    }

    // ==================== 内部类 ====================

    /**
     * 预检验证结果
     */
    @lombok.Builder
    @lombok.Data
    @lombok.AllArgsConstructor
    @lombok.NoArgsConstructor
    public static class PreValidationResult {
        /** 是否通过 */
        private boolean passed;
        
        /** 输入文件路径 */
        private String inputPath;
        
        /** 目标格式 */
        private String targetFormat;
        
        /** 检测到的源格式 */
        private String detectedFormat;
        
        /** 验证问题列表 */
        @lombok.Builder.Default
        private List<ValidationIssue> issues = new ArrayList<>();
        
        /** 复杂度评估 */
        private FileComplexity complexity;
        
        /** 建议信息 */
        @lombok.Builder.Default
        private List<String> recommendations = new ArrayList<>();
        
        /**
         * 获取错误信息
         */
        public String getErrorMessage() {
            // Null or empty issues give a fixed fallback text.
            if (issues == null || issues.isEmpty()) {
                return "Unknown validation error";
            }
            // The first error wins over warnings listed before it, such as FORMAT_MISMATCH. Without
            // an error, the first issue of any severity is used.
            return issues.stream().filter(i -> i.getSeverity() == Severity.ERROR)
                .findFirst().orElse(issues.get(0)).getMessage();
        }
        
        /**
         * 获取错误数量
         */
        public long getErrorCount() {
            return issues.stream().filter(i -> i.getSeverity() == Severity.ERROR).count();
        }
        
        /**
         * 获取警告数量
         */
        public long getWarningCount() {
            return issues.stream().filter(i -> i.getSeverity() == Severity.WARNING).count();
        }
    }

    /**
     * 验证问题
     */
    @lombok.Data
    @lombok.AllArgsConstructor
    @lombok.NoArgsConstructor
    @lombok.Builder
    public static class ValidationIssue {
        /** 问题代码 */
        private String code;
        
        /** 问题描述 */
        private String message;
        
        /** 严重程度 */
        private Severity severity;
        
        /**
         * 创建错误级别的问题
         */
        public static ValidationIssue error(String code, String message) {
            // Each factory fixes the severity. validate decides pass or fail only from ERROR
            // entries.
            return new ValidationIssue(code, message, Severity.ERROR);
        }
        
        /**
         * 创建警告级别的问题
         */
        public static ValidationIssue warning(String code, String message) {
            return new ValidationIssue(code, message, Severity.WARNING);
        }
        
        /**
         * 创建信息级别的问题
         */
        public static ValidationIssue info(String code, String message) {
            return new ValidationIssue(code, message, Severity.INFO);
        }
    }

    /**
     * 严重程度
     */
    public enum Severity {
        /** 错误 - 阻止转换 */
        ERROR,
        /** 警告 - 转换可继续但可能有问题 */
        WARNING,
        /** 信息 - 仅供参考 */
        INFO
    }

    /**
     * 文件复杂度评估
     */
    @lombok.Data
    @lombok.AllArgsConstructor
    @lombok.NoArgsConstructor
    @lombok.Builder
    public static class FileComplexity {
        /** 文件大小 */
        private long fileSize;
        
        /** 复杂度评分 (0-1) */
        private double complexityScore;
        
        /** 预计转换时间 (秒) */
        private int estimatedTime;
        
        /** 是否有多栏布局 */
        private boolean hasMultiColumn;
        
        /** 是否有表格 */
        private boolean hasTables;
        
        /** 是否有图片 */
        private boolean hasImages;
        
        /** 是否有复杂样式 */
        private boolean hasComplexStyles;
    }
}
