/*
 * Shared base for output renderers: a subclass lists its formats and implements render, while this
 * class supplies the format check, pre-render validation and typed lookups in a loosely typed
 * options map. validate runs its checks in a fixed order and stops at the first failure: document,
 * output path, parent directory, output extension, then the doValidate hook. Outcomes are reported
 * through the immutable RenderValidation and RenderResult holders, which only their static
 * factories build.
 */
package com.norronex.converter.renderers;

import com.norronex.converter.core.IntermediateDocument;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 渲染器基类
 * 提供渲染器的通用功能和默认实现
 */
public abstract class BaseRenderer {

    private static final Logger log = LoggerFactory.getLogger(BaseRenderer.class);

    /**
     * 返回此渲染器支持的输出格式列表
     *
     * @return 支持的格式数组
     */
    protected abstract String[] getSupportedFormats();

    /**
     * 检查是否支持给定格式
     *
     * @param format 格式名称（不区分大小写）
     * @return 如果支持则返回true
     */
    public boolean supports(String format) {
        // Null means unsupported rather than an error. The input is trimmed and compared ignoring
        // case, so " PDF " matches a declared "pdf".
        if (format == null) {
            return false;
        }
        String normalized = format.toLowerCase().trim();
        for (String supported : getSupportedFormats()) {
            if (supported.equalsIgnoreCase(normalized)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 执行渲染操作
     *
     * @param document  中间文档
     * @param outputPath 输出文件路径
     * @param options    渲染选项
     * @return 渲染是否成功
     * @throws Exception 渲染过程中的错误
     */
    public abstract boolean render(IntermediateDocument document, String outputPath, 
                                   Map<String, Object> options) throws Exception;

    /**
     * 不带选项的渲染便捷方法
     *
     * @param document  中间文档
     * @param outputPath 输出文件路径
     * @return 渲染是否成功
     * @throws Exception 渲染过程中的错误
     */
    public boolean render(IntermediateDocument document, String outputPath) throws Exception {
        // Passes a null options map; the option helpers below return their defaults for a null
        // map.
        return render(document, outputPath, null);
    }

    /**
     * 在渲染前验证文档和输出路径
     *
     * @param document  中间文档
     * @param outputPath 输出文件路径
     * @return 验证结果
     */
    public RenderValidation validate(IntermediateDocument document, String outputPath) {
        if (document == null) {
            return RenderValidation.invalid("中间文档为空");
        }

        if (outputPath == null || outputPath.isEmpty()) {
            return RenderValidation.invalid("输出路径为空");
        }

        // 检查输出父目录是否存在或可创建
        File outputFile = new File(outputPath);
        File parentDir = outputFile.getParentFile();
        // Creating missing parent directories is a side effect of validation and happens before
        // the format check, so the directories remain even when a later check fails. A bare file
        // name has no parent and skips this step.
        if (parentDir != null && !parentDir.exists()) {
            if (!parentDir.mkdirs()) {
                return RenderValidation.invalid("无法创建输出目录: " + parentDir);
            }
        }

        // 检查输出格式支持
        String extension = getFileExtension(outputPath);
        if (!supports(extension)) {
            return RenderValidation.invalid("不支持的输出格式: " + extension);
        }

        // 子类特定验证
        return doValidate(document, outputPath);
    }

    /**
     * 子类特定验证
     * 覆写此方法以添加自定义验证逻辑
     *
     * @param document  中间文档
     * @param outputPath 输出文件路径
     * @return 验证结果
     */
    protected RenderValidation doValidate(IntermediateDocument document, String outputPath) {
        // The default accepts; it runs only after every base check has passed.
        return RenderValidation.valid();
    }

    /**
     * 获取路径的文件扩展名
     *
     * @param path 文件路径
     * @return 小写扩展名，如果未找到则返回空字符串
     */
    protected String getFileExtension(String path) {
        // The dot must be neither first nor last: "book.pdf" gives "pdf", while ".pdf" and "book."
        // both give "".
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < path.length() - 1) {
            return path.substring(dotIndex + 1).toLowerCase();
        }
        return "";
    }

    /**
     * 安全地从选项中获取值
     *
     * @param options      选项映射
     * @param key          选项键
     * @param defaultValue 默认值
     * @param <T>          值的类型
     * @return 选项值或默认值
     */
    @SuppressWarnings("unchecked")
    protected <T> T getOption(Map<String, Object> options, String key, T defaultValue) {
        // A key present with a null value returns null rather than the default, because cast
        // accepts null. For example, a default of Integer 5 with a stored Long 5L fails the cast
        // and returns 5.
        if (options != null && options.containsKey(key)) {
            try {
                // Class.cast checks the value against the default's type, so a value of another
                // type gives the default. With a null default the value is returned unchecked.
                Object value = options.get(key);
                return defaultValue != null ? (T) defaultValue.getClass().cast(value) : (T) value;
            } catch (ClassCastException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * 从选项中获取布尔值
     *
     * @param options      选项映射
     * @param key          选项键
     * @param defaultValue 默认值
     * @return 布尔值或默认值
     */
    protected boolean getBooleanOption(Map<String, Object> options, String key, boolean defaultValue) {
        // Only Boolean and String values count. Strings use parseBoolean, so "TRUE" gives true,
        // while "yes" or "1" gives false, not the default. Any other type, or a null value, gives
        // the default.
        if (options != null && options.containsKey(key)) {
            Object value = options.get(key);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            if (value instanceof String) {
                return Boolean.parseBoolean((String) value);
            }
        }
        return defaultValue;
    }

    /**
     * 从选项中获取整数值
     *
     * @param options      选项映射
     * @param key          选项键
     * @param defaultValue 默认值
     * @return 整数值或默认值
     */
    protected int getIntOption(Map<String, Object> options, String key, int defaultValue) {
        if (options != null && options.containsKey(key)) {
            Object value = options.get(key);
            // Numbers are narrowed with intValue, so 3.9 gives 3 and a Long outside int range
            // wraps around.
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            if (value instanceof String) {
                try {
                    // parseInt does not trim, so " 42" falls back to the default.
                    return Integer.parseInt((String) value);
                } catch (NumberFormatException e) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    /**
     * 从选项中获取浮点值
     *
     * @param options      选项映射
     * @param key          选项键
     * @param defaultValue 默认值
     * @return 浮点值或默认值
     */
    protected float getFloatOption(Map<String, Object> options, String key, float defaultValue) {
        if (options != null && options.containsKey(key)) {
            Object value = options.get(key);
            if (value instanceof Number) {
                return ((Number) value).floatValue();
            }
            if (value instanceof String) {
                try {
                    // parseFloat ignores surrounding whitespace, so " 1.5 " gives 1.5; text it
                    // cannot parse gives the default.
                    return Float.parseFloat((String) value);
                } catch (NumberFormatException e) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    /**
     * 验证结果
     */
    public static class RenderValidation {
        /**
         * valid is true only when built by valid(); the two flags mark which kind of failure the
         * other factories produced.
         */
        private final boolean valid;
        private final String errorMessage;
        private final boolean missingFonts;
        private final boolean insufficientSpace;

        private RenderValidation(boolean valid, String errorMessage, boolean missingFonts, boolean insufficientSpace) {
            this.valid = valid;
            this.errorMessage = errorMessage;
            this.missingFonts = missingFonts;
            this.insufficientSpace = insufficientSpace;
        }

        public static RenderValidation valid() {
            return new RenderValidation(true, null, false, false);
        }

        /**
         * A generic failure, with both flags false.
         */
        public static RenderValidation invalid(String error) {
            return new RenderValidation(false, error, false, false);
        }

        public static RenderValidation missingFonts(String fontList) {
            return new RenderValidation(false, "缺少字体: " + fontList, true, false);
        }

        public static RenderValidation insufficientSpace(long required, long available) {
            // Byte counts are shown in whole MB using integer division, so 1572864 bytes shows as
            // 1 MB.
            return new RenderValidation(false, 
                    String.format("磁盘空间不足: 需要 %d MB, 可用 %d MB", required / 1024 / 1024, available / 1024 / 1024),
                    false, 
                    true);
        }

        public boolean isValid() {
            return valid;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public boolean isMissingFonts() {
            return missingFonts;
        }

        public boolean isInsufficientSpace() {
            return insufficientSpace;
        }
    }

    /**
     * 渲染结果
     */
    public static class RenderResult {
        /**
         * Only success() sets path, size and time; failure() leaves a null path and zero size and
         * time.
         */
        private final boolean success;
        private final String outputPath;
        private final long fileSize;
        private final long renderTimeMs;
        private final String errorMessage;

        private RenderResult(boolean success, String outputPath, long fileSize, long renderTimeMs, String errorMessage) {
            this.success = success;
            this.outputPath = outputPath;
            this.fileSize = fileSize;
            this.renderTimeMs = renderTimeMs;
            this.errorMessage = errorMessage;
        }

        public static RenderResult success(String outputPath, long fileSize, long renderTimeMs) {
            return new RenderResult(true, outputPath, fileSize, renderTimeMs, null);
        }

        public static RenderResult failure(String error) {
            return new RenderResult(false, null, 0, 0, error);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getOutputPath() {
            return outputPath;
        }

        public long getFileSize() {
            return fileSize;
        }

        public long getRenderTimeMs() {
            return renderTimeMs;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
