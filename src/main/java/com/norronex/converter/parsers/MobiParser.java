/*
 * Turns a MOBI-family e-book into an IntermediateDocument by first unpacking it into a temporary
 * directory and then reading what was unpacked. parse picks one unpacking route in extractMobi:
 * the KindleUnpack script, Calibre ebook-convert followed by an EPUB unzip, or a header check that
 * writes a single fixed HTML page. parseExtractedContent then walks the directory. The first OPF
 * file supplies metadata and table of contents, image files are registered under ids derived from
 * their file names, and each HTML file that parses becomes one page of estimated text and image
 * boxes. Deletion of the temporary directory is attempted in a finally block once parse ends.
 */
package com.norronex.converter.parsers;

import com.norronex.converter.core.IntermediateDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * MOBI 文件解析器
 * 
 * 解析策略：
 * - 使用外部工具 KindleUnpack 或 Calibre 的 ebook-convert 进行转换
 * - 转换后解析 EPUB 或 HTML 内容
 */
@Component
public class MobiParser extends BaseParser {
    
    private static final Logger log = LoggerFactory.getLogger(MobiParser.class);
    
    /**
     * Path to the KindleUnpack script run with python. It is null when the no-argument constructor
     * is used, and then that route is never tried.
     */
    private String kindleUnpackPath;
    /**
     * Resolved once at construction by findCalibrePath. Null means no ebook-convert was found, and
     * extraction falls to the header check.
     */
    private String calibrePath;
    
    public MobiParser() {
        this.calibrePath = findCalibrePath();
    }
    
    public MobiParser(String kindleUnpackPath) {
        this.kindleUnpackPath = kindleUnpackPath;
        this.calibrePath = findCalibrePath();
    }
    
    @Override
    protected String[] getSupportedFormats() {
        return new String[]{"mobi", "azw", "azw3", "kf8", "kfx"};
    }
    
    @Override
    public IntermediateDocument parse(String inputPath, Map<String, Object> options) throws Exception {
        log.info("开始解析 MOBI 文件: {}", inputPath);
        
        // The document id is a fresh random UUID, so parsing the same file twice gives two
        // different ids. Layout is marked flowing and pages are sized as A4, whose margins later
        // fix the text width.
        IntermediateDocument result = IntermediateDocument.builder()
                .documentId(UUID.randomUUID().toString())
                .sourcePath(inputPath)
                .sourceFormat(getFileExtension(inputPath))
                .fixedLayout(false) // MOBI 通常是流式布局
                .dimension(IntermediateDocument.PageDimension.A4())
                .build();
        
        // 创建临时目录用于解压
        Path tempDir = Files.createTempDirectory("mobi_extract_");
        
        // Any exception from unpacking or parsing propagates to the caller, but the finally block
        // still removes the temp directory and everything the tools wrote into it.
        try {
            // 尝试使用 KindleUnpack 或 Calibre 转换
            boolean extracted = extractMobi(inputPath, tempDir.toString());
            
            // extractMobi tries only one route, so a failing tool does not fall back to the next.
            // A false result here ends the parse with an exception.
            if (!extracted) {
                throw new IOException("无法解包 MOBI 文件");
            }
            
            // 解析解包后的内容
            parseExtractedContent(tempDir, result, options);
            
            // 计算复杂度
            result.calculateComplexity();
            
            log.info("MOBI 解析完成: {} 页, 复杂度={}", result.getPageCount(), result.getComplexityScore());
            return result;
            
        } finally {
            // 清理临时目录
            deleteDirectory(tempDir);
        }
    }
    
    /**
     * 解包 MOBI 文件
     */
    private boolean extractMobi(String inputPath, String outputDir) throws Exception {
        // 优先使用 KindleUnpack
        if (kindleUnpackPath != null && new File(kindleUnpackPath).exists()) {
            // The KindleUnpack route is used only when the configured script file exists, and its
            // result is returned as is even when false.
            return extractWithKindleUnpack(inputPath, outputDir);
        }
        
        // 其次使用 Calibre
        if (calibrePath != null) {
            // Calibre is chosen whenever a path was found at construction.
            return extractWithCalibre(inputPath, outputDir);
        }
        
        // 最后尝试直接解析（有限支持）
        return extractDirect(inputPath, outputDir);
    }
    
    /**
     * 使用 KindleUnpack 解包
     */
    private boolean extractWithKindleUnpack(String inputPath, String outputDir) throws Exception {
        log.info("使用 KindleUnpack 解包...");
        
        // The script runs with whatever 'python' resolves to on the PATH. The -s flag and the
        // input and output paths are passed as separate arguments, so no shell parses them.
        ProcessBuilder pb = new ProcessBuilder(
            "python", kindleUnpackPath, "-s", inputPath, outputDir
        );
        // 输出不读取，直接丢弃，免得管道写满后工具阻塞
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        
        Process process = pb.start();
        // Waits at most 120 seconds. On timeout the process is killed and an exception is thrown
        // rather than returning false, so parse aborts and its finally block cleans up.
        boolean finished = process.waitFor(120, TimeUnit.SECONDS);
        
        if (!finished) {
            process.destroyForcibly();
            throw new IOException("KindleUnpack 超时");
        }
        
        // Success is judged only by exit code 0; the contents of outputDir are not checked here.
        return process.exitValue() == 0;
    }
    
    /**
     * 使用 Calibre 转换为 EPUB
     */
    private boolean extractWithCalibre(String inputPath, String outputDir) throws Exception {
        log.info("使用 Calibre 转换为 EPUB...");
        
        // The EPUB is written into the same temp directory it is then unzipped into, so it is
        // deleted with the rest. Its .epub suffix keeps it out of the HTML, OPF and image scans.
        String epubPath = outputDir + File.separator + "converted.epub";
        
        // ebook-convert picks the target format from the .epub extension of the output path.
        ProcessBuilder pb = new ProcessBuilder(
            calibrePath, inputPath, epubPath
        );
        // 输出不读取，直接丢弃，免得管道写满后工具阻塞
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        
        Process process = pb.start();
        boolean finished = process.waitFor(120, TimeUnit.SECONDS);
        
        if (!finished) {
            process.destroyForcibly();
            throw new IOException("Calibre 转换超时");
        }
        
        // A non-zero exit returns false without unzipping.
        if (process.exitValue() != 0) {
            return false;
        }
        
        // 解压 EPUB
        return unzipEpub(epubPath, outputDir);
    }
    
    /**
     * 解压 EPUB 文件
     */
    private boolean unzipEpub(String epubPath, String outputDir) {
        // Any failure, including a missing or malformed EPUB, is caught below and turned into
        // false, so parse reports that unpacking failed.
        try (ZipFile zipFile = new ZipFile(epubPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            Path baseDir = Paths.get(outputDir).normalize();
            
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are resolved against outputDir and normalized before the check
                // below. An entry named '../x.html' normalizes to a sibling of outputDir, fails
                // startsWith(baseDir) and is skipped.
                Path filePath = Paths.get(outputDir, entry.getName()).normalize();
                
                // 跳过指向输出目录之外的条目
                if (!filePath.startsWith(baseDir)) {
                    continue;
                }
                
                if (entry.isDirectory()) {
                    Files.createDirectories(filePath);
                } else {
                    // Parent folders are created first because a ZIP archive need not list
                    // directory entries before the files inside them.
                    Files.createDirectories(filePath.getParent());
                    try (InputStream is = zipFile.getInputStream(entry);
                         OutputStream os = Files.newOutputStream(filePath)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        // Copies in 8 KB chunks until read returns -1 at the end of the entry.
                        while ((len = is.read(buffer)) > 0) {
                            os.write(buffer, 0, len);
                        }
                    }
                }
            }
            
            return true;
        } catch (Exception e) {
            log.warn("解压 EPUB 失败", e);
            return false;
        }
    }
    
    /**
     * 直接解析 MOBI（有限支持）
     */
    private boolean extractDirect(String inputPath, String outputDir) throws Exception {
        log.info("尝试直接解析 MOBI...");
        
        // 读取 MOBI 文件头
        try (FileInputStream fis = new FileInputStream(inputPath)) {
            // Reads the first 78 bytes in one call; a file giving fewer is treated as not a MOBI.
            byte[] header = new byte[78];
            int read = fis.read(header);
            
            if (read < 78) {
                return false;
            }
            
            // 验证 MOBI 文件头
            // 位置 60-67 应该是 "BOOKMOBI" 或 "TEXtREAd"
            String magic = new String(header, 60, 8, StandardCharsets.US_ASCII);
            if (!magic.equals("BOOKMOBI") && !magic.equals("TEXtREAd")) {
                log.warn("无效的 MOBI 文件头: {}", magic);
                return false;
            }
            
            // 写入占位 HTML 页面
            Path htmlFile = Paths.get(outputDir, "content.html");
            // On a recognised header no book text is extracted. Instead, one HTML page holding a
            // fixed message is written, so the later scan finds exactly one page.
            Files.write(htmlFile, "<html><body><p>MOBI 内容需要 Calibre 或 KindleUnpack 解析</p></body></html>".getBytes());
            
            return true;
        }
    }
    
    /**
     * 解析解包后的内容
     */
    private void parseExtractedContent(Path extractDir, IntermediateDocument result, 
                                       Map<String, Object> options) throws Exception {
        // 查找 HTML 文件
        List<Path> htmlFiles = new ArrayList<>();
        // Paths are sorted lexicographically, so page order follows path order. For example,
        // part02.html comes before part10.html, but part10.html comes before part2.html.
        Files.walk(extractDir)
             .filter(p -> {
                 String name = p.toString().toLowerCase();
                 // Matching is on the lower-cased full path, so extensions in any case count.
                 return name.endsWith(".html") || name.endsWith(".xhtml") || name.endsWith(".htm");
             })
             .sorted()
             .forEach(htmlFiles::add);
        
        // 查找 OPF 元数据文件（findFirst 提前结束遍历，流须关闭才释放目录句柄）
        try (Stream<Path> paths = Files.walk(extractDir)) {
            // Only the first .opf in walk order is parsed. Its metadata is set before
            // extractImages runs, and the cover lookup there depends on that order.
            paths.filter(p -> p.toString().toLowerCase().endsWith(".opf"))
                 .findFirst()
                 .ifPresent(opfPath -> parseOpf(opfPath, result));
        }
        
        // 查找图片
        extractImages(extractDir, result);
        
        // 解析 HTML 内容
        IntermediateDocument.PageDimension dim = result.getDimension();
        // Every block and image gets this width: the page width minus the left and right margins.
        float contentWidth = dim.getWidth() - dim.getMarginLeft() - dim.getMarginRight();
        
        int pageNumber = 1;
        // pageNumber advances only after a page is added, so a file that fails to read or parse is
        // logged and skipped without leaving a gap in the numbering.
        for (Path htmlFile : htmlFiles) {
            try {
                String html = new String(Files.readAllBytes(htmlFile), StandardCharsets.UTF_8);
                Document doc = Jsoup.parse(html);
                
                IntermediateDocument.PageContent pageContent = parseHtmlToPage(
                    doc, pageNumber, dim, contentWidth);
                result.addPage(pageContent);
                pageNumber++;
                
            } catch (Exception e) {
                log.warn("解析 HTML 失败: {}", htmlFile, e);
            }
        }
        
        // 如果没有解析到内容，创建空页面
        if (result.getPageCount() == 0) {
            // Guarantees at least one page: when every file failed or none existed, an empty page
            // 1 is added along with a warning.
            result.addPage(IntermediateDocument.PageContent.builder()
                    .pageNumber(1)
                    .build());
            result.addWarning("无法解析 MOBI 内容");
        }
    }
    
    /**
     * 解析 OPF 元数据
     */
    private void parseOpf(Path opfPath, IntermediateDocument result) {
        try {
            String opf = new String(Files.readAllBytes(opfPath), StandardCharsets.UTF_8);
            Document doc = Jsoup.parse(opf);
            
            IntermediateDocument.DocumentMetadata.DocumentMetadataBuilder metaBuilder = 
                    IntermediateDocument.DocumentMetadata.builder();
            
            // 提取元数据
            Element title = doc.selectFirst("dc\\:title, title");
            if (title != null) metaBuilder.title(title.text());
            
            Element creator = doc.selectFirst("dc\\:creator, creator");
            if (creator != null) metaBuilder.author(creator.text());
            
            Element desc = doc.selectFirst("dc\\:description, description");
            if (desc != null) metaBuilder.description(desc.text());
            
            Element publisher = doc.selectFirst("dc\\:publisher, publisher");
            if (publisher != null) metaBuilder.publisher(publisher.text());
            
            Element language = doc.selectFirst("dc\\:language, language");
            if (language != null) metaBuilder.language(language.text());
            
            // The new metadata object replaces any existing one and holds only the fields found.
            // Each field takes its first match in document order.
            result.setMetadata(metaBuilder.build());
            
            // 提取目录
            extractTocFromOpf(doc, result);
            
        } catch (Exception e) {
            // On failure metadata stays unset, so extractImages will not mark a cover.
            log.warn("解析 OPF 失败: {}", opfPath, e);
        }
    }
    
    /**
     * 从 OPF 提取目录
     */
    private void extractTocFromOpf(Document opf, IntermediateDocument result) {
        // 简化实现
        Elements navPoints = opf.select("navPoint");
        List<IntermediateDocument.TocEntry> toc = new ArrayList<>();
        
        // Every navPoint with a navLabel text becomes a flat level-1 entry pointing at page 1,
        // whatever its nesting or target. navPoints without a label are skipped, and a document
        // with none sets an empty list.
        for (Element navPoint : navPoints) {
            Element navLabel = navPoint.selectFirst("navLabel text");
            if (navLabel != null) {
                IntermediateDocument.TocEntry entry = IntermediateDocument.TocEntry.builder()
                        .title(navLabel.text())
                        .level(1)
                        .pageNumber(1)
                        .build();
                toc.add(entry);
            }
        }
        
        result.setTableOfContents(toc);
    }
    
    /**
     * 提取图片
     */
    private void extractImages(Path extractDir, IntermediateDocument result) throws Exception {
        Files.walk(extractDir)
             .filter(p -> {
                 String name = p.toString().toLowerCase();
                 return name.endsWith(".jpg") || name.endsWith(".jpeg") || 
                        name.endsWith(".png") || name.endsWith(".gif");
             })
             .forEach(imagePath -> {
                 try {
                     // The id is a hash of the bare file name, as is the id built from the file
                     // name of an img src: "cover.jpg" and "images/cover.jpg" both match. Files
                     // with equal names in different folders get the same id.
                     String imageId = "img_" + imagePath.getFileName().toString().hashCode();
                     byte[] imageData = Files.readAllBytes(imagePath);
                     result.registerImage(imageId, imageData);
                     
                     // 尝试提取封面
                     String fileName = imagePath.getFileName().toString().toLowerCase();
                     // Any image whose lower-cased name contains 'cover' sets the cover id, so
                     // with several matches the last one walked wins. Nothing is set when parseOpf
                     // left no metadata.
                     if (fileName.contains("cover") && result.getMetadata() != null) {
                         result.getMetadata().setCoverImageId(imageId);
                     }
                 } catch (Exception e) {
                     // Unreadable images are skipped with a debug log and do not stop the walk.
                     log.debug("提取图片失败: {}", imagePath);
                 }
             });
    }
    
    /**
     * 解析 HTML 为页面
     */
    private IntermediateDocument.PageContent parseHtmlToPage(Document doc, int pageNumber,
            IntermediateDocument.PageDimension dim, float contentWidth) {
        IntermediateDocument.PageContent.PageContentBuilder pageBuilder = 
                IntermediateDocument.PageContent.builder()
                .pageNumber(pageNumber)
                .columnCount(1);
        
        List<IntermediateDocument.TextBlock> textBlocks = new ArrayList<>();
        List<IntermediateDocument.ImageElement> images = new ArrayList<>();
        
        // currentY starts at the top margin and grows downward as blocks are stacked. Nothing
        // wraps onto a new page, so one HTML file always yields one page however long it is.
        float currentY = dim.getMarginTop();
        
        // 提取段落
        String blockTags = "p, h1, h2, h3, h4, h5, h6, div";
        Elements paragraphs = doc.select(blockTags);
        for (Element elem : paragraphs) {
            // 嵌套的块元素各自成块，外层只取其余文本
            Element own = elem.clone();
            // Example: <div>Intro<p>Body</p></div> yields 'Intro' for the div and 'Body' for the
            // p, where the div's own text() would have repeated Body. The clone leaves the
            // document unchanged for later iterations.
            own.children().select(blockTags).remove();
            String text = own.text();
            // Blocks with only whitespace left, such as a div that just wraps paragraphs, are
            // dropped and do not move currentY.
            if (text == null || text.trim().isEmpty()) continue;
            
            IntermediateDocument.TextBlock.TextBlockBuilder textBuilder = 
                    IntermediateDocument.TextBlock.builder()
                    .text(text)
                    .x(dim.getMarginLeft())
                    .y(currentY)
                    .width(contentWidth)
                    .fontSize(12);
            
            // 检测标题
            String tagName = elem.tagName().toLowerCase();
            // From the selector, only h1 to h6 reach this branch, and the level comes from the
            // digit. A non-digit second character would fall back to level 1.
            if (tagName.startsWith("h") && tagName.length() == 2) {
                textBuilder.heading(true);
                try {
                    textBuilder.headingLevel(Integer.parseInt(tagName.substring(1)));
                } catch (NumberFormatException e) {
                    textBuilder.headingLevel(1);
                }
            }
            
            // 估算高度
            float fontSize = 12;
            // The line count is characters times font size over width, divided by 1.5, floored at
            // one but not rounded. Example with contentWidth 500 and 100 characters:
            // 100*12/500/1.5 = 1.6 lines, height 1.6*12*1.2 = 23.04, and the next block starts
            // 28.04 lower after the 5-unit gap.
            float estimatedLines = Math.max(1, text.length() * fontSize / contentWidth / 1.5f);
            textBuilder.height(estimatedLines * fontSize * 1.2f);
            
            IntermediateDocument.TextBlock block = textBuilder.build();
            textBlocks.add(block);
            currentY += block.getHeight() + 5;
        }
        
        // 提取图片
        Elements imgs = doc.select("img");
        for (Element img : imgs) {
            String src = img.attr("src");
            // img tags with an empty or missing src are skipped. A src without '/' uses its whole
            // value as the file name, since lastIndexOf gives -1.
            if (src != null && !src.isEmpty()) {
                // This uses the same "img_" + hashCode scheme as extractImages, applied to the file
                // name at the end of the src, so "../images/cover.jpg" finds "cover.jpg".
                String imageId = "img_" + src.substring(src.lastIndexOf('/') + 1).hashCode();
                
                // Images come after all text on the page. Each is a fixed 200-unit box at full
                // content width, labelled png whatever the file type, with 10 units of space after
                // it.
                IntermediateDocument.ImageElement imageElement = IntermediateDocument.ImageElement.builder()
                        .imageId(imageId)
                        .x(dim.getMarginLeft())
                        .y(currentY)
                        .width(contentWidth)
                        .height(200)
                        .format("png")
                        .build();
                
                images.add(imageElement);
                currentY += 210;
            }
        }
        
        pageBuilder.textBlocks(textBlocks);
        pageBuilder.images(images);
        
        return pageBuilder.build();
    }
    
    /**
     * 查找 Calibre 路径
     */
    private String findCalibrePath() {
        String[] possiblePaths = {
            "C:\\Program Files\\Calibre2\\ebook-convert.exe",
            "C:\\Program Files (x86)\\Calibre2\\ebook-convert.exe",
            "/usr/bin/ebook-convert",
            "/usr/local/bin/ebook-convert",
            "/Applications/calibre.app/Contents/MacOS/ebook-convert"
        };
        
        // 检查资源目录
        String resourcePath = System.getProperty("calibre.bundled.path");
        // Lookup order is the calibre.bundled.path system property, then the fixed install
        // locations in array order, then ebook-convert under CALIBRE_HOME. The first existing file
        // wins; otherwise the result is null.
        if (resourcePath != null && new File(resourcePath).exists()) {
            return resourcePath;
        }
        
        for (String path : possiblePaths) {
            if (new File(path).exists()) {
                return path;
            }
        }
        
        // 尝试从环境变量获取
        String calibreHome = System.getenv("CALIBRE_HOME");
        if (calibreHome != null) {
            // The .exe suffix is added only when os.name contains 'win'.
            String path = calibreHome + File.separator + "ebook-convert" + 
                    (System.getProperty("os.name").toLowerCase().contains("win") ? ".exe" : "");
            if (new File(path).exists()) {
                return path;
            }
        }
        
        return null;
    }
    
    /**
     * 递归删除目录
     */
    private void deleteDirectory(Path dir) {
        try {
            // Reverse lexicographic order puts each directory's contents before the directory
            // itself, so each folder is emptied before Files.delete reaches it.
            Files.walk(dir)
                 .sorted(Comparator.reverseOrder())
                 .forEach(path -> {
                     try {
                         Files.delete(path);
                     } catch (IOException e) {
                         // A file that cannot be deleted is logged and left in place while the
                         // walk continues; its parent directories then also fail to delete.
                         log.debug("删除失败: {}", path);
                     }
                 });
        } catch (IOException e) {
            log.warn("清理临时目录失败: {}", dir, e);
        }
    }
    
    @Override
    protected ParseValidation doValidate(String inputPath) {
        // 检查文件头
        try (FileInputStream fis = new FileInputStream(inputPath)) {
            // Same 78-byte header read as extractDirect, but the check below is looser.
            byte[] header = new byte[78];
            int read = fis.read(header);
            
            if (read < 78) {
                return ParseValidation.corrupted("文件太小");
            }
            
            String magic = new String(header, 60, 8, StandardCharsets.US_ASCII);
            // Accepts any eight bytes beginning with 'BOOK' or 'TEXt', so the prefix tests already
            // cover the exact comparisons. A header such as 'BOOKxxxx' passes here but is rejected
            // by extractDirect.
            if (!magic.equals("BOOKMOBI") && !magic.equals("TEXtREAd") && 
                !magic.startsWith("BOOK") && !magic.startsWith("TEXt")) {
                return ParseValidation.corrupted("无效的 MOBI 文件头: " + magic);
            }
            
        } catch (IOException e) {
            // Read errors count as invalid input, while a short or wrong header counts as
            // corrupted.
            return ParseValidation.invalid("无法读取文件: " + e.getMessage());
        }
        
        return ParseValidation.valid();
    }
}
