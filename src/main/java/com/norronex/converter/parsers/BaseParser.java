/*
 * Defines the shared contract for format parsers that turn an input file into an
 * IntermediateDocument, plus common checks that run before parsing. validate runs cheap
 * file-system checks in a fixed order: existence, readability, non-zero length, then extension
 * support. Only after all of them pass does it call the subclass hook doValidate. supports and
 * getFileExtension together match a path's extension against the subclass's getSupportedFormats
 * list. getOption gives subclasses typed reads from the loosely typed options map, and
 * ParseValidation carries the outcome as an immutable value.
 */
package com.norronex.converter.parsers;

import com.norronex.converter.core.IntermediateDocument;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 格式解析器基类
 */
public abstract class BaseParser {

    private static final Logger log = LoggerFactory.getLogger(BaseParser.class);

    /**
     * 解析文档
     *
     * @param inputPath 输入文件路径
     * @param options 解析选项
     * @return 中间文档表示
     * @throws Exception 解析异常
     */
    public abstract IntermediateDocument parse(String inputPath, Map<String, Object> options) throws Exception;

    /**
     * 解析文档（使用默认选项）
     *
     * @param inputPath 输入文件路径
     * @return 中间文档表示
     * @throws Exception 解析异常
     */
    public IntermediateDocument parse(String inputPath) throws Exception {
        // Passes null options, so implementations must treat a null map as "all defaults";
        // getOption already does this.
        return parse(inputPath, null);
    }

    /**
     * 验证输入文件
     *
     * @param inputPath 输入文件路径
     * @return 验证结果
     */
    public ParseValidation validate(String inputPath) {
        File file = new File(inputPath);

        // The first failing check returns. A missing file reports only "文件不存在", even though the
        // read and length checks would also fail.
        if (!file.exists()) {
            return ParseValidation.invalid("文件不存在: " + inputPath);
        }

        if (!file.canRead()) {
            return ParseValidation.invalid("文件无法读取: " + inputPath);
        }

        // A zero-byte file is rejected before its extension is checked, so an empty "a.epub" gets
        // "文件为空" and never reaches doValidate.
        if (file.length() == 0) {
            return ParseValidation.invalid("文件为空");
        }

        // 检查支持的格式
        String extension = getFileExtension(inputPath);
        if (!supports(extension)) {
            return ParseValidation.invalid("不支持的格式: " + extension);
        }

        // 子类特定的验证
        return doValidate(inputPath);
    }

    /**
     * 子类特定的验证逻辑
     *
     * @param inputPath 输入文件路径
     * @return 验证结果
     */
    protected ParseValidation doValidate(String inputPath) {
        // The default accepts every file that got this far; subclasses override it to add their
        // own checks, for example returning encrypted() or corrupted().
        return ParseValidation.valid();
    }

    /**
     * 获取解析器支持的格式
     *
     * @return 支持的格式列表
     */
    protected abstract String[] getSupportedFormats();

    /**
     * 检查是否支持指定格式
     *
     * @param format 格式标识
     * @return 是否支持
     */
    public boolean supports(String format) {
        if (format == null) {
            return false;
        }
        // The input is lowercased and trimmed, then compared case-insensitively, so " EPUB "
        // matches a listed "epub".
        String normalized = format.toLowerCase().trim();
        for (String supported : getSupportedFormats()) {
            if (supported.equalsIgnoreCase(normalized)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取文件扩展名
     *
     * @param path 文件路径
     * @return 扩展名
     */
    protected String getFileExtension(String path) {
        int dotIndex = path.lastIndexOf('.');
        // The dot must be neither the first nor the last character: "book.EPUB" gives "epub",
        // while ".epub" and "book." give "".
        if (dotIndex > 0 && dotIndex < path.length() - 1) {
            return path.substring(dotIndex + 1).toLowerCase();
        }
        return "";
    }

    /**
     * 获取解析选项值
     *
     * @param options 选项 Map
     * @param key 键
     * @param defaultValue 默认值
     * @param <T> 值类型
     * @return 选项值或默认值
     */
    @SuppressWarnings("unchecked")
    protected <T> T getOption(Map<String, Object> options, String key, T defaultValue) {
        // A key that is present with a null value returns null, not the default, because
        // Class.cast(null) succeeds.
        if (options != null && options.containsKey(key)) {
            try {
                // 泛型转换会被擦除，按默认值的类型检查，类型不符时用默认值
                return defaultValue == null ? (T) options.get(key) : (T) defaultValue.getClass().cast(options.get(key));
            } catch (ClassCastException e) {
                // Example: options {"dpi": "300"} with default 150 makes Integer.cast throw, so
                // 150 is returned.
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * 解析验证结果
     */
    public static class ParseValidation {

        private final boolean valid;

        private final String errorMessage;

        private final boolean encrypted;

        private final boolean corrupted;

        /**
         * Private, so only the factories below build instances. encrypted() and corrupted() always
         * set valid to false, and only valid() leaves the message null.
         */
        private ParseValidation(boolean valid, String errorMessage, boolean encrypted, boolean corrupted) {
            this.valid = valid;
            this.errorMessage = errorMessage;
            this.encrypted = encrypted;
            this.corrupted = corrupted;
        }

        public static ParseValidation valid() {
            return new ParseValidation(true, null, false, false);
        }

        public static ParseValidation invalid(String error) {
            return new ParseValidation(false, error, false, false);
        }

        public static ParseValidation encrypted() {
            return new ParseValidation(false, "文件已加密", true, false);
        }

        public static ParseValidation corrupted(String detail) {
            return new ParseValidation(false, "文件已损坏: " + detail, false, true);
        }

        public boolean isValid() {
            return valid;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public boolean isEncrypted() {
            return encrypted;
        }

        public boolean isCorrupted() {
            return corrupted;
        }
    }
}
