/*
 * Produces Kindle books in two stages: the document is first rendered to a temporary EPUB by the
 * EPUB3 renderer, and an external KindleGen or Calibre process then converts that EPUB. render
 * runs validation, creates the temp file, calls convertToMobi (KindleGen first, Calibre as
 * fallback) and always deletes the temp file afterwards. The executable lookups search, in order,
 * the options map, environment variables, bundled runtime folders, fixed install locations and
 * then PATH. Failure text goes back to the caller by being written into the caller's options map
 * under "last_error". The public helpers call render with adjusted copies of the options, render
 * batches, or read the PalmDB header of a finished file.
 */
package com.norronex.converter.renderers;

import com.norronex.converter.core.IntermediateDocument;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * MOBI 渲染器
 * 
 * <p>生成 Mobi 电子书，主要用于 Kindle。使用 KindleGen 工具或 Calibre 进行转换。
 * 
 * <p>渲染选项：
 * <ul>
 *   <li>kindleGenPath - KindleGen 可执行文件路径（可选）</li>
 *   <li>calibrePath - Calibre ebook-convert 路径（可选）</li>
 *   <li>compress - KindleGen 是否压缩</li>
 *   <li>compressImages - 是否压缩图片</li>
 * </ul>
 * 
 * <p>KindleGen 命令格式：
 * <pre>
 * kindlegen input.epub -o output.mobi
 * kindlegen input.epub -c2 -o output.mobi  # 压缩
 * </pre>
 * 
 * <p>Calibre ebook-convert 命令格式：
 * <pre>
 * ebook-convert input.epub output.mobi
 * ebook-convert input.epub output.mobi --mobi-file-type=both
 * </pre>
 * 
 */
@Component
public class MobiRenderer extends BaseRenderer {
    
    /**
     * The executable names below are fixed once, when the class loads: if the os.name system
     * property contains "win", ".exe" is appended. Every later path built from them uses that
     * suffix.
     */
    private static final Logger log = LoggerFactory.getLogger(MobiRenderer.class);
    
    /** KindleGen 可执行文件名 */
    private static final String KINDLEGEN_EXECUTABLE = System.getProperty("os.name").toLowerCase().contains("win") 
        ? "kindlegen.exe" : "kindlegen";
    
    /** Calibre ebook-convert 可执行文件名 */
    private static final String CALIBRE_EXECUTABLE = System.getProperty("os.name").toLowerCase().contains("win")
        ? "ebook-convert.exe" : "ebook-convert";
    
    /** EPUB 渲染器（用于生成中间 EPUB 文件） */
    private final Epub3Renderer epubRenderer;
    
    /** 转换超时时间（秒） */
    private static final int CONVERSION_TIMEOUT = 300;
    
    /**
     * 创建 MOBI 渲染器
     */
    @Autowired(required = false)
    public MobiRenderer(Epub3Renderer epub3Renderer) {
        // 允许 Spring 注入，如果注入失败则创建默认实例
        this.epubRenderer = epub3Renderer != null ? epub3Renderer : new Epub3Renderer();
    }
    
    /**
     * Declares the three extensions this renderer accepts. Calibre distinguishes azw3 by the
     * output path's extension, not by this list.
     */
    @Override
    protected String[] getSupportedFormats() {
        return new String[]{"mobi", "azw", "azw3"};
    }
    
    /**
     * Returns false on validation failure or conversion failure and true only after a tool has
     * produced the file at outputPath. Errors from creating the temp file or from the EPUB render
     * propagate as exceptions. The caller's options map is written to, so it must be mutable.
     */
    @Override
    public boolean render(IntermediateDocument document, String outputPath, 
                         Map<String, Object> options) throws Exception {
        log.info("开始渲染 MOBI: {}", outputPath);
        long startTime = System.currentTimeMillis();
        
        // 验证输入
        RenderValidation validation = validate(document, outputPath);
        if (!validation.isValid()) {
            log.error("渲染验证失败: {}", validation.getErrorMessage());
            return false;
        }
        
        // The temp EPUB sits in the system temp directory. KindleGen runs in that directory and
        // writes its .mobi output beside this file.
        Path tempEpub = Files.createTempFile("mobi_intermediate_", ".epub");
        
        try {
            // 第一步：生成中间 EPUB 文件
            log.info("生成中间 EPUB 文件: {}", tempEpub);
            // The caller's own options map is passed through, so any option it carries also
            // reaches the EPUB stage.
            boolean epubSuccess = epubRenderer.render(document, tempEpub.toString(), options);
            
            if (!epubSuccess) {
                String error = "生成中间 EPUB 文件失败";
                log.error(error);
                options.put("last_error", error);
                return false;
            }
            
            // 第二步：使用 KindleGen 或 Calibre 转换
            boolean mobiSuccess = convertToMobi(tempEpub.toString(), outputPath, options);
            
            if (!mobiSuccess) {
                // convertToMobi may already have stored a specific message, such as a tool's exit
                // code and output tail. That message is kept in preference to the generic one.
                String error = (String) options.get("last_error");
                if (error == null) {
                    error = "转换为 MOBI 失败";
                }
                log.error(error);
                options.put("last_error", error);
                return false;
            }
            
            long elapsed = System.currentTimeMillis() - startTime;
            log.info("MOBI 渲染完成, 耗时 {} ms, 输出: {}", elapsed, outputPath);
            return true;
            
        } finally {
            // 清理临时 EPUB 文件
            try {
                // The cleanup runs on every exit path, including exceptions. A failed delete is
                // only logged, so it never hides the method's result.
                Files.deleteIfExists(tempEpub);
            } catch (IOException e) {
                log.warn("删除临时 EPUB 文件失败: {}", tempEpub);
            }
        }
    }
    
    /**
     * 转换为 MOBI 格式
     */
    private boolean convertToMobi(String epubPath, String mobiPath, Map<String, Object> options) {
        // 优先尝试使用 KindleGen
        String kindleGenPath = findKindleGen(options);
        // KindleGen is tried first. Any failure, including a timeout or a missing output file,
        // falls through to Calibre when Calibre can be found. That means up to two 300-second
        // waits in a single call.
        if (kindleGenPath != null) {
            log.info("使用 KindleGen 转换: {}", kindleGenPath);
            if (convertWithKindleGen(kindleGenPath, epubPath, mobiPath, options)) {
                return true;
            }
            log.warn("KindleGen 转换失败, 尝试使用 Calibre");
        }
        
        // 尝试使用 Calibre
        String calibrePath = findCalibre(options);
        if (calibrePath != null) {
            log.info("使用 Calibre 转换: {}", calibrePath);
            return convertWithCalibre(calibrePath, epubPath, mobiPath, options);
        }
        
        log.error("未找到可用的 MOBI 转换工具 (KindleGen 或 Calibre)");
        options.put("last_error", "未找到可用的 MOBI 转换工具 (KindleGen 或 Calibre)");
        return false;
    }
    
    /**
     * 使用 KindleGen 转换
     */
    private boolean convertWithKindleGen(String kindleGenPath, String epubPath, 
                                         String mobiPath, Map<String, Object> options) {
        try {
            List<String> command = new ArrayList<>();
            command.add(kindleGenPath);
            command.add(epubPath);
            // The -o value is a bare file name, not a path. Because of the working directory set
            // below, the output lands in the temp EPUB's folder.
            command.add("-o");
            // KindleGen writes this file beside the input EPUB. It is named after the temp EPUB so
            // that the check below finds it and moves it onto mobiPath.
            command.add(new File(epubPath).getName().replaceAll("\\.epub$", ".mobi"));
            
            // 压缩选项
            boolean compress = getBooleanOption(options, "compress", true);
            if (!compress) {
                command.add("-c0"); // 不压缩
            } else {
                command.add("-c2"); // 最大压缩
            }
            
            // 其他选项
            command.add("-verbose");
            
            log.debug("执行 KindleGen 命令: {}", String.join(" ", command));
            
            // The working directory is the EPUB's parent folder, which is where the relative
            // output name from -o gets resolved.
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(new File(epubPath).getParentFile());
            // stderr is merged into stdout so the single reader below drains both. Without this, a
            // full, unread error pipe could stall the child process.
            pb.redirectErrorStream(true);
            
            Process process = pb.start();
            
            // 读取输出
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // This loop blocks until the tool closes its output stream. The timeout below
                // therefore starts counting only after the output has ended.
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                    log.debug("KindleGen: {}", line);
                }
            }
            
            boolean finished = process.waitFor(CONVERSION_TIMEOUT, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                log.error("KindleGen 转换超时");
                return false;
            }
            
            int exitCode = process.exitValue();
            // Both exit code 0 and exit code 1 count as success here. Any other code builds an
            // error message from the tool's output and records it in last_error.
            if (exitCode != 0 && exitCode != 1) { // 退出码 0 和 1 都视为成功
                String error = "KindleGen 失败 (代码 " + exitCode + ")";
                // 添加详细错误信息
                String detailedOutput = output.toString().trim();
                if (!detailedOutput.isEmpty()) {
                    // 只显示最后500个字符的详细错误
                    if (detailedOutput.length() > 500) {
                        // Keeps only the tail of the output. For example, 1200 characters of
                        // output become "..." followed by the last 500 characters.
                        detailedOutput = "..." + detailedOutput.substring(detailedOutput.length() - 500);
                    }
                    error += ": " + detailedOutput;
                }
                log.error(error);
                options.put("last_error", error);
                return false;
            }
            
            // KindleGen 输出文件可能与输入同名但扩展名不同
            String expectedOutput = epubPath.replaceAll("\\.epub$", ".mobi");
            // Example: a temp file named mobi_intermediate_123.epub should give
            // mobi_intermediate_123.mobi in the same folder, and that file is moved onto mobiPath,
            // replacing any existing file.
            Path generatedMobi = Paths.get(expectedOutput);
            if (Files.exists(generatedMobi)) {
                // 移动到目标路径
                Files.move(generatedMobi, Paths.get(mobiPath), StandardCopyOption.REPLACE_EXISTING);
                return true;
            }
            
            log.error("KindleGen 未生成输出文件: {}", expectedOutput);
            return false;
            
        } catch (Exception e) {
            log.error("KindleGen 转换异常", e);
            return false;
        }
    }
    
    /**
     * 使用 Calibre 转换
     */
    private boolean convertWithCalibre(String calibrePath, String epubPath, 
                                       String mobiPath, Map<String, Object> options) {
        try {
            List<String> command = new ArrayList<>();
            command.add(calibrePath);
            command.add(epubPath);
            // Unlike KindleGen, Calibre writes straight to mobiPath, so no move step is needed
            // afterwards.
            command.add(mobiPath);
            
            // MOBI 格式选项
            String outputFormat = getFileExtension(mobiPath);
            // The file type comes from the output extension. "x.azw3" gets "both" and every other
            // extension gets "old", so calling renderKf8 leads here to "both".
            if ("azw3".equalsIgnoreCase(outputFormat)) {
                command.add("--mobi-file-type=both");
            } else {
                command.add("--mobi-file-type=old");
            }
            
            // 封面选项
            Path coverPath = extractCover(epubPath, options);
            // The cover argument is added only when a cover path is returned.
            if (coverPath != null) {
                command.add("--cover");
                command.add(coverPath.toString());
            }
            
            // 不包含内联目录
            command.add("--no-inline-toc");
            
            // 图片质量
            boolean compressImages = getBooleanOption(options, "compressImages", true);
            if (!compressImages) {
                command.add("--mobi-ignore-margins");
            }
            
            // 嵌入字体
            command.add("--embed-all-fonts");
            
            log.debug("执行 Calibre 命令: {}", String.join(" ", command));
            
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(true);
            
            // 设置工作目录为 Calibre bin 目录
            File calibreExeFile = new File(calibrePath);
            // If calibrePath has no parent, as with a bare name, the child process keeps the JVM's
            // working directory.
            File calibreBinDir = calibreExeFile.getParentFile();
            if (calibreBinDir != null) {
                pb.directory(calibreBinDir);
                log.debug("设置 Calibre 工作目录: {}", calibreBinDir.getAbsolutePath());
            }
            
            Process process = pb.start();
            
            // 读取输出
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                    log.debug("Calibre: {}", line);
                }
            }
            
            // As with KindleGen, the 300-second wait begins only after the output stream has
            // closed. On timeout, the process is killed and no last_error is set.
            boolean finished = process.waitFor(CONVERSION_TIMEOUT, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                log.error("Calibre 转换超时");
                return false;
            }
            
            int exitCode = process.exitValue();
            if (exitCode != 0) {
                String error = "Calibre 失败 (代码 " + exitCode + ")";
                // 添加详细错误信息
                String detailedOutput = output.toString().trim();
                if (!detailedOutput.isEmpty()) {
                    // 查找错误行
                    if (detailedOutput.contains("Error:")) {
                        // The last "Error:" in the output is used, cut at the first following
                        // newline. For example, "...\nValueError: bad image\nmore" yields "Error:
                        // bad image".
                        int start = detailedOutput.lastIndexOf("Error:");
                        error += ": " + detailedOutput.substring(start).split("\n")[0];
                    } else if (detailedOutput.length() > 500) {
                        error += ": " + detailedOutput.substring(detailedOutput.length() - 500);
                    } else {
                        error += ": " + detailedOutput;
                    }
                }
                log.error(error);
                options.put("last_error", error);
                return false;
            }
            
            // A zero exit code alone is not enough: success also requires that the output file now
            // exists at mobiPath.
            return Files.exists(Paths.get(mobiPath));
            
        } catch (Exception e) {
            log.error("Calibre 转换异常", e);
            return false;
        }
    }
    
    /**
     * 查找 KindleGen 可执行文件
     */
    private String findKindleGen(Map<String, Object> options) {
        // 1. 从选项中获取
        String path = getOption(options, "kindleGenPath", (String) null);
        // The first candidate that passes isExecutable wins. Candidates are checked in order: the
        // option, then KINDLEGEN_PATH, then the fixed list, then PATH.
        if (path != null && isExecutable(path)) {
            return path;
        }
        
        // 2. 从环境变量获取
        String envPath = System.getenv("KINDLEGEN_PATH");
        if (envPath != null && isExecutable(envPath)) {
            return envPath;
        }
        
        // 3. 尝试常见位置
        String[] searchPaths = {
            "C:\\KindleGen\\" + KINDLEGEN_EXECUTABLE,
            System.getenv("LOCALAPPDATA") + "\\Amazon\\KindleGen\\" + KINDLEGEN_EXECUTABLE,
            System.getenv("ProgramFiles") + "\\KindleGen\\" + KINDLEGEN_EXECUTABLE,
            "/usr/local/bin/" + KINDLEGEN_EXECUTABLE,
            "/opt/kindlegen/" + KINDLEGEN_EXECUTABLE,
            System.getProperty("user.home") + "/kindlegen/" + KINDLEGEN_EXECUTABLE,
        };
        
        // Entries built from an unset environment variable still form a non-empty string. They
        // simply fail the existence test in isExecutable.
        for (String searchPath : searchPaths) {
            if (searchPath != null && isExecutable(searchPath)) {
                return searchPath;
            }
        }
        
        // 4. 尝试从 PATH 中查找
        return findInPath(KINDLEGEN_EXECUTABLE);
    }
    
    /**
     * 查找 Calibre 可执行文件
     */
    private String findCalibre(Map<String, Object> options) {
        // 1. 从选项中获取
        String path = getOption(options, "calibrePath", (String) null);
        if (path != null && isExecutable(path)) {
            return path;
        }
        
        // 2. 从环境变量获取
        String envPath = System.getenv("CALIBRE_PATH");
        // CALIBRE_PATH is first treated as a folder, with the executable name appended. Only if
        // that fails is it treated as the executable itself.
        if (envPath != null) {
            // 可能是目录或完整路径
            String fullPath = envPath + File.separator + CALIBRE_EXECUTABLE;
            if (isExecutable(fullPath)) {
                return fullPath;
            }
            if (isExecutable(envPath)) {
                return envPath;
            }
        }
        
        // 3. 优先查找打包目录中的 Calibre（相对于 Java 工作目录）
        String userDir = System.getProperty("user.dir");
        // Bundled copies are checked before system installs, so a runtime folder next to the
        // working directory, or up to two levels above it, takes priority.
        String[] runtimePaths = {
            // 相对于工作目录
            userDir + "/runtime/calibre/Calibre2/" + CALIBRE_EXECUTABLE,
            userDir + "/runtime/calibre/" + CALIBRE_EXECUTABLE,
            // 相对于上级目录
            userDir + "/../runtime/calibre/Calibre2/" + CALIBRE_EXECUTABLE,
            userDir + "/../../runtime/calibre/Calibre2/" + CALIBRE_EXECUTABLE,
            // 相对路径
            "runtime/calibre/Calibre2/" + CALIBRE_EXECUTABLE,
            "runtime/calibre/" + CALIBRE_EXECUTABLE,
        };
        
        for (String searchPath : runtimePaths) {
            if (searchPath != null && isExecutable(searchPath)) {
                log.info("找到打包的 Calibre: {}", searchPath);
                return searchPath;
            }
        }
        
        // 4. 尝试常见的系统安装位置
        String[] searchPaths = {
            "C:\\Program Files\\Calibre2\\" + CALIBRE_EXECUTABLE,
            "C:\\Program Files (x86)\\Calibre2\\" + CALIBRE_EXECUTABLE,
            System.getenv("LOCALAPPDATA") + "\\Calibre2\\" + CALIBRE_EXECUTABLE,
            "/Applications/calibre.app/Contents/MacOS/" + CALIBRE_EXECUTABLE,
            "/usr/bin/" + CALIBRE_EXECUTABLE,
            "/usr/local/bin/" + CALIBRE_EXECUTABLE,
        };
        
        for (String searchPath : searchPaths) {
            if (searchPath != null && isExecutable(searchPath)) {
                return searchPath;
            }
        }
        
        // 5. 尝试从 PATH 中查找
        return findInPath(CALIBRE_EXECUTABLE);
    }
    
    /**
     * 从 PATH 中查找可执行文件
     */
    private String findInPath(String executable) {
        String pathEnv = System.getenv("PATH");
        if (pathEnv == null) {
            return null;
        }
        
        String pathSeparator = File.pathSeparator;
        // The PATH entries are walked in order and the first directory holding an executable with
        // this exact name is returned. On Windows, the name already carries ".exe".
        for (String dir : pathEnv.split(pathSeparator)) {
            String fullPath = dir + File.separator + executable;
            if (isExecutable(fullPath)) {
                return fullPath;
            }
        }
        
        return null;
    }
    
    /**
     * 检查文件是否可执行
     */
    private boolean isExecutable(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // All three tests are required: the path must exist, be a regular file (not a directory),
        // and be executable for this JVM.
        return file.exists() && file.isFile() && file.canExecute();
    }
    
    /**
     * 提取封面图片
     */
    private Path extractCover(String epubPath, Map<String, Object> options) {
        // 当前未实现，始终返回 null
        return null;
    }
    
    /**
     * Passes when at least one tool can be located. The message lists both tools when neither is
     * found.
     */
    @Override
    protected RenderValidation doValidate(IntermediateDocument document, String outputPath) {
        // 检查是否有可用的 MOBI 转换工具
        String kindleGen = findKindleGen(null);
        String calibre = findCalibre(null);
        
        if (kindleGen == null && calibre == null) {
            return RenderValidation.invalid(
                "未找到 MOBI 转换工具。请安装 KindleGen 或 Calibre。\n" +
                "KindleGen 下载: https://www.amazon.com/gp/feature.html?docId=1000765211\n" +
                "Calibre 下载: https://calibre-ebook.com/download"
            );
        }
        
        return RenderValidation.valid();
    }
    
    // ==================== 辅助方法 ====================
    
    /**
     * 以高 DPI 选项渲染
     * 
     * <p>设置 imageDpi 为 300 并关闭图片压缩
     */
    public boolean renderHighDpi(IntermediateDocument document, String outputPath, 
                                 Map<String, Object> options) throws Exception {
        // Works on a copy of the options, so the two keys set here do not leak into the caller's
        // map. A null options argument becomes an empty copy.
        Map<String, Object> highDpiOptions = new HashMap<>(options != null ? options : new HashMap<>());
        highDpiOptions.put("imageDpi", 300);
        highDpiOptions.put("compressImages", false);
        
        return render(document, outputPath, highDpiOptions);
    }
    
    /**
     * 批量渲染为 MOBI
     */
    public Map<String, Boolean> renderBatch(List<IntermediateDocument> documents, 
                                            String outputDir, 
                                            Map<String, Object> options) throws Exception {
        // The result map is keyed by output path and keeps the input order. Titles that sanitize
        // to the same name share one path, so the later result replaces the earlier entry.
        Map<String, Boolean> results = new LinkedHashMap<>();
        Path outDir = Paths.get(outputDir);
        
        if (!Files.exists(outDir)) {
            Files.createDirectories(outDir);
        }
        
        for (IntermediateDocument doc : documents) {
            // The title is used when present. Otherwise the name becomes "document_" followed by
            // the document id.
            String fileName = sanitizeFileName(
                doc.getMetadata() != null && doc.getMetadata().getTitle() != null 
                    ? doc.getMetadata().getTitle() 
                    : "document_" + doc.getDocumentId()
            ) + ".mobi";
            
            String outputPath = outDir.resolve(fileName).toString();
            
            // An exception from one document is logged and recorded as false, so the rest of the
            // batch still runs. All documents share the same options map.
            try {
                boolean success = render(doc, outputPath, options);
                results.put(outputPath, success);
            } catch (Exception e) {
                log.error("渲染 MOBI 失败: {}", outputPath, e);
                results.put(outputPath, false);
            }
        }
        
        return results;
    }
    
    /**
     * 清理文件名
     */
    private String sanitizeFileName(String name) {
        if (name == null) return "unnamed";
        // Every character other than ASCII letters, digits, underscore, hyphen and CJK ideographs
        // becomes "_", and runs of "_" are then collapsed. For example, "My Book: Vol 1" becomes
        // "My_Book__Vol_1" and then "My_Book_Vol_1".
        String sanitized = name.replaceAll("[^a-zA-Z0-9_\\-\\u4e00-\\u9fa5]", "_")
                   .replaceAll("_+", "_");
        // The name is capped at 100 characters before ".mobi" is added.
        return sanitized.substring(0, Math.min(sanitized.length(), 100));
    }
    
    // ==================== 高级功能 ====================
    
    /**
     * 支持 KF8 (Kindle Format 8) 格式
     * 
     * <p>KF8 是 Kindle Paperwhite 等新设备使用的格式
     */
    public boolean renderKf8(IntermediateDocument document, String outputPath, 
                             Map<String, Object> options) throws Exception {
        // 确保输出扩展名为 .azw3（KF8 格式）
        String normalizedPath = outputPath;
        // Only the last extension is replaced. For example, "book.mobi" becomes "book.azw3", while
        // a path that already ends in ".azw3", in any case, is left as it is.
        if (!outputPath.toLowerCase().endsWith(".azw3")) {
            normalizedPath = outputPath.replaceAll("\\.[^.]+$", ".azw3");
        }
        
        // 设置 KF8 特定选项
        Map<String, Object> kf8Options = new HashMap<>(options != null ? options : new HashMap<>());
        kf8Options.put("outputFormat", "azw3");
        kf8Options.put("enableKf8", true);
        
        return render(document, normalizedPath, kf8Options);
    }
    
    /**
     * 带 Amazon 元数据的 MOBI
     * 
     * <p>添加 ASIN (Amazon Standard Identification Number) 等元数据
     */
    public boolean renderWithAmazonMetadata(IntermediateDocument document, String outputPath,
                                            String asin, String publisherName,
                                            Map<String, Object> options) throws Exception {
        // 设置元数据
        if (document.getMetadata() == null) {
            // This changes the caller's document object: a new metadata object and the publisher
            // stay set on it after the call returns.
            document.setMetadata(new IntermediateDocument.DocumentMetadata());
        }
        
        IntermediateDocument.DocumentMetadata meta = document.getMetadata();
        if (publisherName != null) {
            meta.setPublisher(publisherName);
        }
        
        // 在 options 中存储 ASIN
        Map<String, Object> extendedOptions = new HashMap<>(options != null ? options : new HashMap<>());
        if (asin != null) {
            extendedOptions.put("asin", asin);
        }
        
        return render(document, outputPath, extendedOptions);
    }
    
    /**
     * 验证 MOBI 文件有效性（检查 PalmDB 头）
     */
    public boolean validateMobiFile(String mobiPath) {
        try {
            Path path = Paths.get(mobiPath);
            if (!Files.exists(path)) {
                return false;
            }
            
            // 检查文件大小
            if (Files.size(path) < 100) {
                return false;
            }
            
            // 读取 PalmDB 头（前 68 字节）
            byte[] header = new byte[68];
            try (InputStream is = Files.newInputStream(path)) {
                // A single read call must fill all 68 bytes. A short read is treated as an invalid
                // file.
                if (is.read(header) < 68) {
                    return false;
                }
            }
            
            // 检查 MOBI 格式标识（在 PalmDB 头的第 60 字节开始）
            // PalmDB: 32字节名称 + 2字节属性 + 2字节版本 + 4字节创建时间 + 
            //         4字节修改时间 + 4字节备份时间 + 4字节修改号 + 4字节 appInfo +
            //         4字节 sortInfo + 4字节 type + 4字节 creator + 4字节 uniqueIdSeed +
            //         4字节 nextRecordList + 2字节 numRecords
            // 在 60 字节处是 MOBI 标识 "BOOKMOBI" 或 "TEXtREAd"
            
            String magic = new String(header, 60, 8, StandardCharsets.US_ASCII);
            // Offset 60 holds the 4-byte type field and the 4-byte creator field, read together as
            // eight ASCII characters. Any failure while reading is logged and returns false.
            return magic.startsWith("BOOKMOBI") || magic.contains("MOBI");
            
        } catch (Exception e) {
            log.error("验证 MOBI 文件失败: {}", mobiPath, e);
            return false;
        }
    }
    
    /**
     * 获取 MOBI 文件信息
     */
    public Map<String, Object> getMobiInfo(String mobiPath) {
        Map<String, Object> info = new LinkedHashMap<>();
        
        try {
            Path path = Paths.get(mobiPath);
            // "exists" is stored before the size lookup. For a missing file, Files.size throws, so
            // the map ends up holding exists=false and an "error" entry, with no size.
            info.put("exists", Files.exists(path));
            info.put("size", Files.size(path));
            info.put("valid", validateMobiFile(mobiPath));
            
            // 读取 PalmDB 头信息
            byte[] header = new byte[78];
            try (InputStream is = Files.newInputStream(path)) {
                // The result of this read is not checked. For a file shorter than 78 bytes, the
                // unread part of the buffer stays zero.
                is.read(header);
            }
            
            // 提取信息（从 PalmDB 头）
            String title = new String(header, 0, 32, StandardCharsets.US_ASCII).trim().replace("\0", "");
            info.put("title", title);
            
        } catch (Exception e) {
            info.put("error", e.getMessage());
        }
        
        return info;
    }
}
