/*
 * Applies reading settings from a ReadingConfig as CSS to a book file and writes a new file into
 * the output directory. optimize picks the path by file extension: EPUB archives are copied entry
 * by entry, with a generated style block injected into each .html or .xhtml entry. Text, html and
 * htm files are read whole, wrapped in a new styled HTML page and saved as <name>_optimized.html.
 * Both paths build CSS from the same config fields and pass string values through cssText before
 * they reach a stylesheet. adjustLayout reuses optimize and returns only its output path.
 */
package com.norronex.converter.reading.impl;

import com.norronex.converter.reading.ReadingOptimizer;
import com.norronex.converter.reading.model.OptimizationResult;
import com.norronex.converter.reading.model.ReadingConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.springframework.stereotype.Service;

/**
 * 阅读优化器实现
 * 将阅读配置以样式形式应用到 EPUB 和文本文件
 */
@Service
public class ReadingOptimizerImpl implements ReadingOptimizer {

    private static final Map<String, int[]> PAGE_SIZES = Map.of(
            "A4", new int[]{595, 842},
            "A5", new int[]{420, 595},
            "Phone", new int[]{320, 480},
            "Tablet", new int[]{600, 900}
    );

    private static final Set<String> SUPPORTED_INPUT = Set.of("epub", "txt", "html", "htm");

    @Override
    public OptimizationResult optimize(String filePath, ReadingConfig config, String outputDir) {
        // Timing starts before the existence check, but processingTime is set only on the success
        // path; early returns and exceptions do not set it.
        long startTime = System.currentTimeMillis();
        OptimizationResult result = new OptimizationResult();
        
        File inputFile = new File(filePath);
        if (!inputFile.exists()) {
            result.setSuccess(false);
            result.setMessage("输入文件不存在");
            return result;
        }

        // The extension is matched case-insensitively, so "Book.EPUB" gives "epub". Names with no
        // dot, or whose only dot is the first character such as ".txt", give "" and fall to the
        // unsupported branch. As a result, every name that reaches the helpers below has a dot
        // after position 0.
        String extension = getFileExtension(inputFile.getName()).toLowerCase();
        
        try {
            String outputPath;
            switch (extension) {
                case "epub":
                    outputPath = optimizeEpub(filePath, config, outputDir);
                    break;
                case "txt":
                case "html":
                case "htm":
                    outputPath = optimizeTextFile(filePath, config, outputDir);
                    break;
                default:
                    result.setSuccess(false);
                    result.setMessage("不支持的文件格式: " + extension);
                    return result;
            }
            
            result.setSuccess(true);
            result.setOutputPath(outputPath);
            result.setMessage("优化完成");
            result.setPagesProcessed(1);
            result.setProcessingTime(System.currentTimeMillis() - startTime);
            
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage("优化失败: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 优化 EPUB 文件
     * 注入 CSS 样式到 EPUB 的 HTML/XHTML 文件中
     */
    private String optimizeEpub(String filePath, ReadingConfig config, String outputDir) throws Exception {
        // The output is <base>_optimized.epub in outputDir. lastIndexOf('.') is positive here
        // because optimize only routes names with such an extension, so the substring cannot fail.
        // An existing file at that path is overwritten.
        File inputFile = new File(filePath);
        String baseName = inputFile.getName().substring(0, inputFile.getName().lastIndexOf('.'));
        String outputPath = Paths.get(outputDir, baseName + "_optimized.epub").toString();
        
        // The CSS is built once and reused for every HTML entry in the archive.
        String customCss = generateCustomCss(config);
        
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(inputFile));
             ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outputPath))) {
            
            ZipEntry entry;
            byte[] buffer = new byte[4096];
            
            // Entries are written in the order they are read, so the output keeps the input
            // archive's entry order, including wherever mimetype sits.
            while ((entry = zis.getNextEntry()) != null) {
                String entryName = entry.getName();
                
                // 处理 HTML/XHTML 文件
                if (entryName.endsWith(".html") || entryName.endsWith(".xhtml")) {
                    // Only .html and .xhtml entries are rewritten, and entries ending in .htm go
                    // to the plain copy branch. The whole entry is buffered in memory because
                    // injection needs the full text, which is decoded and re-encoded as UTF-8.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        baos.write(buffer, 0, len);
                    }
                    String htmlContent = baos.toString("UTF-8");
                    
                    // 注入自定义 CSS
                    htmlContent = injectStyleIntoHtml(htmlContent, customCss);
                    
                    // A fresh ZipEntry carries only the name, so the rewritten entry uses the
                    // stream's default compression, and its size and CRC are computed as it is
                    // written.
                    ZipEntry newEntry = new ZipEntry(entryName);
                    zos.putNextEntry(newEntry);
                    zos.write(htmlContent.getBytes("UTF-8"));
                    zos.closeEntry();
                } else if ("mimetype".equals(entryName)) {
                    // The EPUB container requires the mimetype entry stored uncompressed.
                    byte[] mimetype = zis.readAllBytes();
                    CRC32 crc = new CRC32();
                    crc.update(mimetype);
                    ZipEntry newEntry = new ZipEntry(entryName);
                    // STORED entries need size and CRC set before putNextEntry, otherwise
                    // ZipOutputStream rejects the entry; that is why the CRC is computed over the
                    // whole content first.
                    newEntry.setMethod(ZipEntry.STORED);
                    newEntry.setSize(mimetype.length);
                    newEntry.setCrc(crc.getValue());
                    zos.putNextEntry(newEntry);
                    zos.write(mimetype);
                    zos.closeEntry();
                } else {
                    // 其他文件直接复制
                    ZipEntry newEntry = new ZipEntry(entryName);
                    // All other entries are streamed through the 4096-byte buffer without being
                    // held whole in memory.
                    zos.putNextEntry(newEntry);
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                    zos.closeEntry();
                }
                // closeEntry skips any unread remainder of the current input entry before the next
                // getNextEntry call.
                zis.closeEntry();
            }
        }
        
        return outputPath;
    }
    
    /**
     * 将自定义 CSS 注入到 HTML 中
     */
    private String injectStyleIntoHtml(String htmlContent, String customCss) {
        // 尝试在 </head> 前注入样式
        String styleTag = "<style type=\"text/css\">\n" + customCss + "\n</style>\n</head>";
        
        // Both branches use String.replace, which replaces every occurrence, not just the first.
        // Matching is case-sensitive, so "</HEAD>" is not found. A document with neither "</head>"
        // nor "<body" is returned unchanged, and that entry gets no custom styles.
        if (htmlContent.contains("</head>")) {
            htmlContent = htmlContent.replace("</head>", styleTag);
        } else if (htmlContent.contains("<body")) {
            // 如果没有 </head>，在 <body> 前注入
            String injectedStyle = "<head><style type=\"text/css\">\n" + customCss + "\n</style></head>\n<body";
            // A whole new head element is inserted before the body tag, e.g. "<html><body>"
            // becomes "<html><head><style ...>...</style></head>\n<body>".
            htmlContent = htmlContent.replace("<body", injectedStyle);
        }
        
        return htmlContent;
    }
    
    /**
     * 根据阅读配置生成自定义 CSS
     */
    private String generateCustomCss(ReadingConfig config) {
        // Each declaration carries !important so it outranks the book's own normal-priority
        // declarations. A null config field emits nothing, so an empty config still yields three
        // selector blocks with no declarations.
        StringBuilder css = new StringBuilder();
        
        css.append("/* 阅读优化自定义样式 */\n");
        
        // 全局字体设置
        css.append("body, p, div, span, h1, h2, h3, h4, h5, h6 {\n");
        if (config.getFontFamily() != null) {
            // String values go through cssText, while numeric values are appended as their
            // toString. The family is quoted and given a sans-serif fallback, e.g. Georgia gives
            // font-family: "Georgia", sans-serif !important;.
            css.append("  font-family: \"").append(cssText(config.getFontFamily())).append("\", sans-serif !important;\n");
        }
        if (config.getFontSize() != null) {
            // A fontSize of 18 gives font-size: 18px !important;. lineHeight is written without a
            // unit, so 1.5 acts as a multiplier of the font size.
            css.append("  font-size: ").append(config.getFontSize()).append("px !important;\n");
        }
        if (config.getLineHeight() != null) {
            css.append("  line-height: ").append(config.getLineHeight()).append(" !important;\n");
        }
        if (config.getTextColor() != null) {
            css.append("  color: ").append(cssText(config.getTextColor())).append(" !important;\n");
        }
        css.append("}\n\n");
        
        // 背景和边距
        css.append("body {\n");
        if (config.getBackgroundColor() != null) {
            css.append("  background-color: ").append(cssText(config.getBackgroundColor())).append(" !important;\n");
        }
        // Margin is written only when a Margins object is present, and each missing side falls
        // back to 20px. For example, top 10 with the rest null gives margin: 10px 20px 20px 20px.
        // intValue drops any fraction, so 12.7 becomes 12.
        if (config.getMargins() != null) {
            ReadingConfig.Margins margins = config.getMargins();
            css.append("  margin: ");
            css.append(margins.getTop() != null ? margins.getTop().intValue() : 20).append("px ");
            css.append(margins.getRight() != null ? margins.getRight().intValue() : 20).append("px ");
            css.append(margins.getBottom() != null ? margins.getBottom().intValue() : 20).append("px ");
            css.append(margins.getLeft() != null ? margins.getLeft().intValue() : 20).append("px !important;\n");
        }
        css.append("}\n\n");
        
        // 段落样式
        css.append("p {\n");
        // A null Boolean and false are treated alike: no justify rule is written.
        if (config.getJustify() != null && config.getJustify()) {
            css.append("  text-align: justify !important;\n");
        }
        // Only positive indents are written; zero or a negative value emits nothing.
        if (config.getIndent() != null && config.getIndent().intValue() > 0) {
            css.append("  text-indent: ").append(config.getIndent()).append("px !important;\n");
        }
        css.append("}\n");
        
        return css.toString();
    }

    /**
     * 优化文本文件（转换为带样式的 HTML）
     */
    private String optimizeTextFile(String filePath, ReadingConfig config, String outputDir) throws Exception {
        // The input is read as UTF-8 line by line, so \r\n and \r endings become \n, and a
        // trailing \n follows the last line.
        File inputFile = new File(filePath);
        String baseName = inputFile.getName().substring(0, inputFile.getName().lastIndexOf('.'));
        
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(inputFile), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
        }
        
        String text = content.toString();
        // Only plain text is escaped; html and htm content keeps its markup and is placed inside
        // the generated paragraphs as it is.
        if ("txt".equalsIgnoreCase(getFileExtension(inputFile.getName()))) {
            text = escapeHtml(text);
        }
        String styledContent = applyTextStyles(text, config);
        
        // Output is always HTML, named <base>_optimized.html, whatever the input extension.
        String outputPath = Paths.get(outputDir, baseName + "_optimized.html").toString();
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(outputPath), "UTF-8"))) {
            writer.write(styledContent);
        }
        
        return outputPath;
    }

    /**
     * 应用文本样式
     */
    private String applyTextStyles(String text, ReadingConfig config) {
        // Unlike generateCustomCss, every rule here targets body without !important, since the
        // page is generated whole. Margin defaults to 20px on all sides when no Margins object is
        // set. Indent and justification reach the p elements through CSS inheritance.
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n");
        html.append("<style>\n");
        
        // 基础样式
        html.append("body {\n");
        if (config.getFontFamily() != null) {
            html.append("  font-family: ").append(cssText(config.getFontFamily())).append(";\n");
        }
        if (config.getFontSize() != null) {
            html.append("  font-size: ").append(config.getFontSize()).append("px;\n");
        }
        if (config.getLineHeight() != null) {
            html.append("  line-height: ").append(config.getLineHeight()).append(";\n");
        }
        if (config.getTextColor() != null) {
            html.append("  color: ").append(cssText(config.getTextColor())).append(";\n");
        }
        if (config.getBackgroundColor() != null) {
            html.append("  background-color: ").append(cssText(config.getBackgroundColor())).append(";\n");
        }
        if (config.getMargins() != null) {
            ReadingConfig.Margins margins = config.getMargins();
            html.append("  margin: ");
            html.append(margins.getTop() != null ? margins.getTop().intValue() : 20).append("px ");
            html.append(margins.getRight() != null ? margins.getRight().intValue() : 20).append("px ");
            html.append(margins.getBottom() != null ? margins.getBottom().intValue() : 20).append("px ");
            html.append(margins.getLeft() != null ? margins.getLeft().intValue() : 20).append("px;\n");
        } else {
            html.append("  margin: 20px;\n");
        }
        if (config.getJustify() != null && config.getJustify()) {
            html.append("  text-align: justify;\n");
        }
        if (config.getIndent() != null && config.getIndent().intValue() > 0) {
            html.append("  text-indent: ").append(config.getIndent()).append("px;\n");
        }
        html.append("}\n");
        html.append("</style>\n</head>\n<body>\n");
        
        // Paragraphs are split at blank lines, including lines holding only whitespace. For
        // example, "a\nb\n\n  \nc\n" splits into "a\nb" and "c\n", which are trimmed to "a\nb" and
        // "c". Single newlines stay inside one paragraph.
        String[] paragraphs = text.split("\n\\s*\n");
        for (String para : paragraphs) {
            if (!para.trim().isEmpty()) {
                html.append("<p>").append(para.trim()).append("</p>\n");
            }
        }
        
        html.append("</body>\n</html>");
        
        return html.toString();
    }

    @Override
    public String embedFont(String ebookPath, String fontFamily, String outputPath) {
        return null;
    }

    @Override
    public String adjustLayout(String ebookPath, ReadingConfig config, String outputPath) {
        // Only the path is passed back, so the caller cannot see optimize's failure message, and
        // failure paths never set an output path on the result.
        return optimize(ebookPath, config, outputPath).getOutputPath();
    }

    @Override
    public byte[] generatePreview(String ebookPath, ReadingConfig config) {
        return new byte[0];
    }
    
    /**
     * Returns the text after the last dot with its case kept, e.g. "a.b.txt" gives "txt". A dot at
     * index 0, as in ".txt", or no dot at all gives "".
     */
    private String getFileExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        return dotIndex > 0 ? fileName.substring(dotIndex + 1) : "";
    }

    private String escapeHtml(String text) {
        // Five characters become entities, e.g. Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;.
        // Each ampersand is replaced one character at a time, so existing entities are escaped
        // again.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private String cssText(Object value) {
        // Replaces characters that could end a declaration, rule, quoted string or style element
        // with CSS hex escapes, each followed by a space that ends the escape. Backslash is
        // replaced first so the backslashes added by later replacements are not escaped again. For
        // example, Serif"} becomes Serif\22 \7d .
        return String.valueOf(value)
                .replace("\\", "\\5c ")
                .replace("<", "\\3c ")
                .replace(">", "\\3e ")
                .replace("\"", "\\22 ")
                .replace(";", "\\3b ")
                .replace("{", "\\7b ")
                .replace("}", "\\7d ");
    }
}
