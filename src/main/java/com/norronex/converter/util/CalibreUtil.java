/*
 * Finds the ebook-convert executable and runs it as a child process to convert one file into
 * another, logging its merged output. getToolPath searches locations in a fixed order and falls
 * back to the bare tool name. convert builds a fresh command on each call, drops certain options,
 * reports percentages from each output line through a callback, and keeps the tail of the output
 * in lastErrorOutput when the process fails. getCalibrePath caches its lookup, but convert calls
 * getToolPath directly, so each conversion repeats the search.
 */
package com.norronex.converter.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Calibre工具类
 * 封装ebook-convert命令调用
 */
@Slf4j
@Component
public class CalibreUtil {

    /**
     * The default "ebook-convert" counts as "not configured": getToolPath skips its
     * configured-path step only when the value is exactly that string.
     */
    @Value("${calibre.path:ebook-convert}")
    private String calibrePath;

    /**
     * Null until getCalibrePath first runs; from then on the cached result is returned without
     * searching again, even when it is only the bare fallback name.
     */
    private String resolvedCalibrePath = null;

    // 匹配进度输出的正则表达式
    private static final Pattern PROGRESS_PATTERN = Pattern.compile("(\\d+)%");

    /**
     * ebook-convert 的实际路径，首次调用时解析并缓存
     */
    public String getCalibrePath() {
        if (resolvedCalibrePath == null) {
            resolvedCalibrePath = getToolPath("ebook-convert");
        }
        return resolvedCalibrePath;
    }

    /**
     * 获取 Calibre 工具路径
     * 尝试常见路径：配置路径 -> 系统PATH -> 打包资源 -> 常见安装目录 -> 默认命令
     */
    public String getToolPath(String toolName) {
        // 1. 检查用户配置
        // On Windows the file name gets ".exe". The file checks below use exeName, while the PATH
        // lookup uses the bare toolName.
        String exeName = toolName + (System.getProperty("os.name").toLowerCase().contains("win") ? ".exe" : "");
        
        // A configured file whose name equals exeName is used as is; for any other existing path,
        // a file or a directory, exeName is looked for in that path's parent directory. A
        // configured path that does not exist falls through to the PATH lookup.
        if (calibrePath != null && !calibrePath.equals("ebook-convert")) {
            File configFile = new File(calibrePath);
            if (configFile.exists()) {
                if (configFile.isFile() && configFile.getName().equals(exeName)) {
                    log.info("Found {} at configured path: {}", toolName, configFile.getAbsolutePath());
                    return configFile.getAbsolutePath();
                } else {
                    File toolFile = new File(configFile.getParent(), exeName);
                    if (toolFile.exists()) {
                        log.info("Found {} at configured path: {}", toolName, toolFile.getAbsolutePath());
                        return toolFile.getAbsolutePath();
                    }
                }
            }
        }

        // 2. 检查系统 PATH
        try {
            // Only the first line printed by where/which is taken, and only if it names an
            // existing file; any failure to run the lookup is swallowed and the search moves on.
            String whereCmd = System.getProperty("os.name").toLowerCase().contains("win") ? "where" : "which";
            ProcessBuilder pb = new ProcessBuilder(whereCmd, toolName);
            Process p = pb.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = reader.readLine();
                if (line != null && new File(line).exists()) {
                    log.info("Found {} in PATH: {}", toolName, line);
                    return line;
                }
            }
        } catch (Exception e) {
            // ignore
        }

        // 3. 检查前端应用打包内的资源 (免安装式部署)
        String resourcesPath = System.getProperty("electron.resourcesPath");
        // The electron.resourcesPath system property wins; the ELECTRON_RESOURCES_PATH environment
        // variable is read only when the property is absent or empty.
        if (resourcesPath == null || resourcesPath.isEmpty()) {
            resourcesPath = System.getenv("ELECTRON_RESOURCES_PATH");
        }
        String userDir = System.getProperty("user.dir");
        
        // Tried in array order, and the first existing file wins; each base is checked first
        // directly under runtime/calibre and then under its app/bin subfolder.
        String[] bundledPaths = {
            // 1. Electron 传递的绝对路径（优先）
            resourcesPath != null ? (resourcesPath + "/runtime/calibre/" + exeName) : null,
            resourcesPath != null ? (resourcesPath + "/runtime/calibre/app/bin/" + exeName) : null,
            // 2. 相对路径（上级目录的 resources/）
            userDir + "/../resources/runtime/calibre/" + exeName,
            userDir + "/../resources/runtime/calibre/app/bin/" + exeName,
            // 3. 相对路径（当前目录的 runtime/）
            userDir + "/runtime/calibre/" + exeName,
            userDir + "/runtime/calibre/app/bin/" + exeName,
            // 4. 相对路径（frontend/...）
            userDir + "/frontend/dist_release_v1/win-unpacked/resources/runtime/calibre/" + exeName,
            userDir + "/frontend/dist_release_v1/win-unpacked/resources/runtime/calibre/app/bin/" + exeName,
            // 5. 相对路径（dist_release_v1/...）
            userDir + "/dist_release_v1/win-unpacked/resources/runtime/calibre/" + exeName,
            userDir + "/dist_release_v1/win-unpacked/resources/runtime/calibre/app/bin/" + exeName
        };
        for (String bundledPath : bundledPaths) {
            File toolFile = new File(bundledPath);
            if (toolFile.exists()) {
                log.info("Found bundled {} at: {}", toolName, toolFile.getAbsolutePath());
                return toolFile.getAbsolutePath();
            }
        }

        // 4. 检查常见安装路径
        String[] commonDirs = {
            "C:\\Program Files\\Calibre2",
            "C:\\Program Files (x86)\\Calibre2",
            System.getProperty("user.home") + "\\AppData\\Local\\calibre-ebook.com\\calibre",
            "C:\\Soft\\Calibre2"
        };
        
        // Checked only after the PATH and bundled locations, each directory joined with exeName,
        // so on Windows ebook-convert.exe is the file looked for.
        for (String dir : commonDirs) {
            File toolFile = new File(dir, exeName);
            if (toolFile.exists()) {
                log.info("Found {} in common dir: {}", toolName, toolFile.getAbsolutePath());
                return toolFile.getAbsolutePath();
            }
        }

        log.warn("{} not found in common paths, falling back to default command", toolName);
        // The bare name leaves lookup to the operating system when the process starts; if it is
        // not found there, pb.start throws and convert returns false.
        return toolName;
    }

    /**
     * After a failed conversion this holds up to the last 15 output lines, or the exception
     * message if the process could not be run; after a success it is empty.
     */
    private String lastErrorOutput = "";

    public String getLastErrorOutput() {
        return lastErrorOutput;
    }

    /**
     * 执行转换
     * @param inputPath  输入文件路径
     * @param outputPath 输出文件路径
     * @param options    转换参数（如 --mobi-file-version 8）
     * @param progressConsumer 进度回调 (0-100)
     * @return 是否成功
     */
    public boolean convert(String inputPath, String outputPath, List<String> options, Consumer<Integer> progressConsumer) {
        // Cleared first so that a successful call does not report an earlier failure.
        lastErrorOutput = "";
        List<String> command = new ArrayList<>();
        // Each element becomes one process argument with no shell parsing, e.g. [ebook-convert,
        // a.epub, b.mobi, --mobi-file-version, 8], so paths with spaces need no quoting.
        command.add(getToolPath("ebook-convert"));
        command.add(inputPath);
        command.add(outputPath);

        if (options != null) {
            // 清理选项（跳过 null 并去除首尾空格）
            List<String> safeOptions = new ArrayList<>();
            for (String opt : options) {
                if (opt == null) continue;
                // Options are trimmed before the case-insensitive match, so " --No-Autosize " is
                // also dropped; every other non-null option passes through trimmed and in its
                // original order.
                String trimmed = opt.trim();
                // Filter out unsupported or problematic options
                if ("--no-autosize".equalsIgnoreCase(trimmed) || 
                    "--no-unwrap-lines".equalsIgnoreCase(trimmed) || 
                    "--epub-flatten-toc".equalsIgnoreCase(trimmed) || 
                    "--pdf-no-reflow".equalsIgnoreCase(trimmed)) {
                    log.warn("Removing unsupported or problematic Calibre option: {}", trimmed);
                    continue;
                }
                safeOptions.add(trimmed);
            }
            command.addAll(safeOptions);
        }

        log.info("Executing conversion command: {}", String.join(" ", command));

        // 保存最近的输出行，用于记录错误输出
        List<String> outputLines = new ArrayList<>();

        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            // Merging stderr into stdout lets one reader drain both streams, so the child is not
            // left blocked writing errors, and error text reaches outputLines for the failure
            // summary.
            pb.redirectErrorStream(true);
            Process process = pb.start();
            
            // 确定编码 (Windows 下使用 GBK)
            java.nio.charset.Charset processCharset = System.getProperty("os.name").toLowerCase().contains("win") ? 
                Charset.forName("GBK") : StandardCharsets.UTF_8;

            // The loop reads until the child closes its output, so it blocks for the whole
            // conversion before waitFor is reached.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), processCharset))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.info("Calibre: {}", line);
                    outputLines.add(line);
                    // 最多保存最后 50 行输出
                    if (outputLines.size() > 50) {
                        // Dropping index 0 keeps a sliding window of the latest 50 lines, which
                        // bounds memory for long conversions.
                        outputLines.remove(0);
                    }
                    
                    // 解析进度
                    parseProgress(line, progressConsumer);
                }
            }

            // Success is decided by the exit code alone; the output is never checked for error
            // text.
            int exitCode = process.waitFor();

            if (exitCode != 0) {
                log.error("Calibre process exited with non-zero code: {}", exitCode);
                // Only the last 15 of the up to 50 kept lines are reported: with 50 lines start is
                // 35, and with 8 lines start is 0 and all 8 are used.
                int start = Math.max(0, outputLines.size() - 15);
                lastErrorOutput = String.join("\n", outputLines.subList(start, outputLines.size()));
                log.error("Calibre error detail: {}", lastErrorOutput);
                
                // 检测 zlib 解压错误
                if (lastErrorOutput.contains("zlib.error") || lastErrorOutput.contains("invalid block type")) {
                    // This match only adds a warning to the log; the call still returns false.
                    log.warn("Detected zlib decompression error, suggesting source file corruption or incompatible format");
                }
            }

            return exitCode == 0;
        } catch (Exception e) {
            // Any exception while starting, reading or waiting, an interrupt included, ends the
            // call here with false.
            log.error("Failed to start Calibre process: {}", e.getMessage(), e);
            lastErrorOutput = e.getMessage();
            return false;
        }
    }

    private void parseProgress(String line, Consumer<Integer> progressConsumer) {
        // Without a callback no line is matched at all.
        if (progressConsumer == null) return;
        
        Matcher matcher = PROGRESS_PATTERN.matcher(line);
        if (matcher.find()) {
            try {
                // A long run of digits can overflow int; the resulting NumberFormatException is
                // ignored and that line reports no progress.
                int progress = Integer.parseInt(matcher.group(1));
                progressConsumer.accept(progress);
            } catch (NumberFormatException ignored) {
            }
        }
    }
}
