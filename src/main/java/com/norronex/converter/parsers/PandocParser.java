/*
 * Turns markdown, LaTeX, reStructuredText, wiki, org and plain-text files into an
 * IntermediateDocument with one page of estimated text blocks, images and a table of contents.
 * parse runs the Pandoc executable found at construction to write standalone HTML into a temporary
 * directory made for that call, then walks that HTML with jsoup. When Pandoc times out, exits
 * non-zero or writes no output, small line- and regex-based readers for markdown, LaTeX and plain
 * text take over instead. Either path then re-reads the source for title, author and date, has the
 * document compute its complexity, and removes the temporary directory. Every reader lays blocks
 * top-down from the top margin through createTextBlock, whose size estimate drives the running y
 * position.
 */
package com.norronex.converter.parsers;

import com.norronex.converter.core.IntermediateDocument;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Pandoc 解析器 - 使用 Pandoc 处理多种格式
 */
@Component
public class PandocParser extends BaseParser {
    private static final Logger log = LoggerFactory.getLogger(PandocParser.class);

    /**
     * Absolute path of the Pandoc executable, or null when none was found; parse refuses to run
     * while it is null, whereas doValidate only logs a warning.
     */
    private String pandocPath;
    
    /**
     * 支持的格式映射
     */
    private static final Map<String, String> FORMAT_MAPPING = new HashMap<>();
    static {
        // Keys are file extensions and values are the Pandoc reader names passed after -f; the
        // short and long spellings of markdown and LaTeX map to the same reader, and txt maps to
        // Pandoc's plain reader.
        FORMAT_MAPPING.put("md", "markdown");
        FORMAT_MAPPING.put("markdown", "markdown");
        FORMAT_MAPPING.put("tex", "latex");
        FORMAT_MAPPING.put("latex", "latex");
        FORMAT_MAPPING.put("rst", "rst");
        FORMAT_MAPPING.put("textile", "textile");
        FORMAT_MAPPING.put("org", "org");
        FORMAT_MAPPING.put("mediawiki", "mediawiki");
        FORMAT_MAPPING.put("dokuwiki", "dokuwiki");
        FORMAT_MAPPING.put("txt", "plain");
    }

    /**
     * Resolves the executable once, at construction, so a Pandoc installed later is not seen by
     * this instance.
     */
    public PandocParser() {
        this.pandocPath = findPandocPath();
    }

    /**
     * Takes the path as given, without checking that the file exists; passing null makes the
     * parser behave as if Pandoc were absent.
     */
    public PandocParser(String pandocPath) {
        this.pandocPath = pandocPath;
    }

    @Override
    protected String[] getSupportedFormats() {
        // Reports the extension keys in the map's unspecified iteration order.
        return FORMAT_MAPPING.keySet().toArray(new String[0]);
    }

    @Override
    public IntermediateDocument parse(String inputPath, Map<String, Object> options) throws Exception {
        log.info("开始解析文件 (via Pandoc): {}", inputPath);

        // Checked before the temporary directory is created, so a missing Pandoc leaves nothing to
        // clean up.
        if (pandocPath == null) {
            throw new IllegalStateException("Pandoc 未安装或无法找到");
        }

        // 确定输入格式
        String extension = getFileExtension(inputPath);
        // An extension not in the map is still sent to Pandoc as markdown, which also makes the
        // front-matter lookup during metadata extraction treat the file as markdown.
        String pandocFormat = FORMAT_MAPPING.getOrDefault(extension, "markdown");

        // 创建中间文档
        IntermediateDocument result = IntermediateDocument.builder()
                .documentId(UUID.randomUUID().toString())
                .sourcePath(inputPath)
                .sourceFormat(extension)
                .fixedLayout(false)
                .dimension(IntermediateDocument.PageDimension.A4())
                .build();

        // 使用 Pandoc 转换为 HTML 再解析
        Path tempDir = Files.createTempDirectory("pandoc_convert_");
        // Pandoc's log is written beside this file as output.html.log, so it lies in the same
        // temporary directory and is deleted with it.
        Path htmlOutput = tempDir.resolve("output.html");
        
        // The finally block deletes the temporary directory even when conversion, parsing or
        // metadata extraction throws; an IOException from starting the Pandoc process propagates
        // out of parse instead of leading to the fallback.
        try {
            // 调用 Pandoc
            boolean success = convertWithPandoc(inputPath, htmlOutput.toString(), pandocFormat, options);
            
            // The fallback reads the source itself and chooses its reader by the raw extension,
            // not by the Pandoc format resolved above.
            if (!success) {
                log.warn("Pandoc 转换失败，尝试直接解析");
                // 降级：尝试直接解析文件内容
                parseDirectly(inputPath, result, options);
            } else {
                // 解析生成的 HTML
                String html = new String(Files.readAllBytes(htmlOutput), StandardCharsets.UTF_8);
                parseHtmlContent(html, result);
            }

            // 提取元数据
            extractMetadataFromSource(inputPath, pandocFormat, result);

            // Runs after the page and metadata are in place; the metadata step just before it
            // rebuilds the metadata from the source, keeping the title found while parsing only
            // when the source supplies none.
            result.calculateComplexity();
            log.info("文件解析完成: {} 页, 复杂度={}", result.getPageCount(), result.getComplexityScore());

        } finally {
            // 清理临时目录
            deleteDirectory(tempDir);
        }

        return result;
    }

    /**
     * 使用 Pandoc 转换
     */
    private boolean convertWithPandoc(String inputPath, String outputPath, String inputFormat, 
                                      Map<String, Object> options) throws Exception {
        // Builds the pandoc command line, runs it with output captured to a log file, and returns
        // true only when the process finished within the time limit with exit code zero and left
        // the output file; the options map is not consulted.
        log.info("调用 Pandoc 转换: {} -> HTML", inputFormat);

        List<String> command = new ArrayList<>();
        command.add(pandocPath);
        command.add("-f");
        command.add(inputFormat);
        command.add("-t");
        command.add("html5");
        command.add("--standalone");
        // --standalone yields a full HTML page with a title element, which parseHtmlContent reads
        // as the document title.
        command.add("--embed-resources");
        
        // 添加额外参数
        if ("latex".equals(inputFormat)) {
            command.add("--pdf-engine=xelatex");
        }
        
        // 数学公式支持
        if ("markdown".equals(inputFormat)) {
            // For markdown input this adds the emoji, tex_math_dollars and smart extensions to the
            // reader named with -f above.
            command.add("--from=markdown+emoji+tex_math_dollars+smart");
        }
        
        command.add("-o");
        command.add(outputPath);
        // The input path goes last, after all options, as Pandoc's positional argument.
        command.add(inputPath);

        ProcessBuilder pb = new ProcessBuilder(command);
        // Stderr is merged into stdout, and both go to a file beside the output, so Pandoc never
        // blocks on a full pipe, and the failure log below carries Pandoc's error text.
        pb.redirectErrorStream(true);
        Path outputLog = Paths.get(outputPath + ".log");
        pb.redirectOutput(outputLog.toFile());

        Process process = pb.start();

        // Waits at most 120 seconds, also when Pandoc stalls with its output still open. On timeout
        // the process is killed and the caller falls back to direct parsing.
        boolean finished = process.waitFor(120, TimeUnit.SECONDS);
        
        if (!finished) {
            process.destroyForcibly();
            log.error("Pandoc 转换超时");
            return false;
        }

        // 读取输出
        StringBuilder output = new StringBuilder();
        // The log is read only after the process has ended, so it holds the complete merged
        // output; it is used only in the failure message below.
        try (BufferedReader reader = Files.newBufferedReader(outputLog)) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
        }

        if (process.exitValue() != 0) {
            log.error("Pandoc 转换失败: {}", output);
            return false;
        }

        // A zero exit alone does not count as success: the output file must also exist, otherwise
        // the caller falls back.
        return Files.exists(Paths.get(outputPath));
    }

    /**
     * 直接解析文件（降级方案）
     */
    private void parseDirectly(String inputPath, IntermediateDocument result, 
                               Map<String, Object> options) throws Exception {
        // Reads the whole source as UTF-8 and dispatches on the extension: md and markdown go to
        // the markdown reader, tex and latex to the LaTeX reader, and everything else, including
        // rst, org and the wiki formats, becomes plain paragraphs.
        String content = new String(Files.readAllBytes(Paths.get(inputPath)), StandardCharsets.UTF_8);
        String extension = getFileExtension(inputPath);

        if ("md".equals(extension) || "markdown".equals(extension)) {
            parseMarkdown(content, result);
        } else if ("tex".equals(extension) || "latex".equals(extension)) {
            parseLaTeX(content, result);
        } else {
            // 纯文本
            parsePlainText(content, result);
        }
    }

    /**
     * 解析 Markdown
     */
    private void parseMarkdown(String content, IntermediateDocument result) {
        // Each fallback reader derives the usable width as page width minus both side margins and
        // starts at the top margin; every block sits at the left margin, and all output goes onto
        // page 1 however far y grows.
        IntermediateDocument.PageDimension dim = result.getDimension();
        float contentWidth = dim.getWidth() - dim.getMarginLeft() - dim.getMarginRight();
        float currentY = dim.getMarginTop();
        
        List<IntermediateDocument.TextBlock> textBlocks = new ArrayList<>();
        List<IntermediateDocument.TocEntry> toc = new ArrayList<>();
        
        String[] lines = content.split("\n");
        StringBuilder currentPara = new StringBuilder();
        
        for (String line : lines) {
            // Trimming drops indentation and removes a trailing carriage return left by CRLF input
            // before the checks below.
            line = line.trim();
            
            // 检测标题
            if (line.startsWith("#")) {
                // 输出当前段落
                if (currentPara.length() > 0) {
                    // A heading closes any paragraph in progress; that paragraph is followed by 5
                    // units of space, whereas a blank line leaves 10.
                    IntermediateDocument.TextBlock block = createTextBlock(
                            currentPara.toString(), dim.getMarginLeft(), currentY, contentWidth, 12, false, 0);
                    textBlocks.add(block);
                    currentY += block.getHeight() + 5;
                    currentPara = new StringBuilder();
                }
                
                // level counts the leading hash characters: '### Intro' gives level 3 and title
                // 'Intro'. Any line starting with '#' is taken as a heading, even without a
                // following space.
                int level = 0;
                while (level < line.length() && line.charAt(level) == '#') level++;
                String title = line.substring(level).trim();
                
                // Heading size is 14 + (6 - level) * 2: level 1 gives 24, level 3 gives 20, level
                // 6 gives 14, and seven hashes give 12, the body size.
                IntermediateDocument.TextBlock headingBlock = createTextBlock(
                        title, dim.getMarginLeft(), currentY, contentWidth, 14 + (6 - level) * 2, true, level);
                textBlocks.add(headingBlock);
                currentY += headingBlock.getHeight() + 10;
                
                // Every heading enters the table of contents with page 1, matching the single page
                // built below.
                toc.add(IntermediateDocument.TocEntry.builder()
                        .title(title)
                        .level(level)
                        .pageNumber(1)
                        .build());
            } else if (line.isEmpty()) {
                // 空行，结束当前段落
                if (currentPara.length() > 0) {
                    IntermediateDocument.TextBlock block = createTextBlock(
                            currentPara.toString(), dim.getMarginLeft(), currentY, contentWidth, 12, false, 0);
                    textBlocks.add(block);
                    currentY += block.getHeight() + 10;
                    currentPara = new StringBuilder();
                }
            } else {
                // 普通文本（移除简单的 Markdown 标记）
                if (currentPara.length() > 0) currentPara.append(" ");
                // Consecutive non-blank lines join with one space into a paragraph. The
                // double-marker patterns run before the single-marker ones so bold markers are
                // consumed as pairs; '**Note** see [docs](x)' becomes 'Note see docs'. Each
                // pattern needs at least one character between its markers.
                line = line.replaceAll("\\*\\*(.+?)\\*\\*", "$1")  // bold
                        .replaceAll("\\*(.+?)\\*", "$1")          // italic
                        .replaceAll("__(.+?)__", "$1")             // bold
                        .replaceAll("_(.+?)_", "$1")               // italic
                        .replaceAll("~~(.+?)~~", "$1")             // strikethrough
                        .replaceAll("`(.+?)`", "$1")               // code
                        .replaceAll("\\[(.+?)\\]\\(.+?\\)", "$1"); // links
                currentPara.append(line);
            }
        }
        
        // 处理剩余内容
        if (currentPara.length() > 0) {
            // Flushes the last paragraph when the text does not end with a blank line; y is not
            // advanced because no block follows.
            IntermediateDocument.TextBlock block = createTextBlock(
                    currentPara.toString(), dim.getMarginLeft(), currentY, contentWidth, 12, false, 0);
            textBlocks.add(block);
        }
        
        IntermediateDocument.PageContent page = IntermediateDocument.PageContent.builder()
                .pageNumber(1)
                .textBlocks(textBlocks)
                .columnCount(1)
                .build();
        // Adds the page, then sets the table of contents, even when the list is empty.
        result.addPage(page);
        
        result.setTableOfContents(toc);
    }

    /**
     * 解析 LaTeX
     */
    private void parseLaTeX(String content, IntermediateDocument result) {
        // 简化的 LaTeX 解析
        IntermediateDocument.PageDimension dim = result.getDimension();
        float contentWidth = dim.getWidth() - dim.getMarginLeft() - dim.getMarginRight();
        float currentY = dim.getMarginTop();
        
        List<IntermediateDocument.TextBlock> textBlocks = new ArrayList<>();
        List<IntermediateDocument.TocEntry> toc = new ArrayList<>();
        
        // 提取标题
        Pattern titlePattern = Pattern.compile("\\\\title\\{(.+?)\\}");
        // The title comes from the first \title{...}, captured up to its first closing brace, and
        // is set only while no metadata exists.
        Matcher titleMatcher = titlePattern.matcher(content);
        if (titleMatcher.find() && result.getMetadata() == null) {
            result.setMetadata(IntermediateDocument.DocumentMetadata.builder()
                    .title(titleMatcher.group(1))
                    .build());
        }
        
        // 简化的文本提取
        Pattern sectionPattern = Pattern.compile("\\\\(chapter|section|subsection|subsubsection)\\{(.+?)\\}");
        Matcher sectionMatcher = sectionPattern.matcher(content);
        
        // All sectioning commands are emitted first, in source order, before any paragraph text,
        // so headings and body are not interleaved on the page.
        while (sectionMatcher.find()) {
            String sectionType = sectionMatcher.group(1);
            String sectionTitle = sectionMatcher.group(2);
            int level = 1;
            // Levels run from chapter 1 to subsubsection 4, and size is 12 + (5 - level) * 2,
            // giving 20, 18, 16 and 14.
            switch (sectionType) {
                case "chapter": level = 1; break;
                case "section": level = 2; break;
                case "subsection": level = 3; break;
                case "subsubsection": level = 4; break;
            }
            
            IntermediateDocument.TextBlock headingBlock = createTextBlock(
                    sectionTitle, dim.getMarginLeft(), currentY, contentWidth, 12 + (5 - level) * 2, true, level);
            textBlocks.add(headingBlock);
            currentY += headingBlock.getHeight() + 10;
            
            toc.add(IntermediateDocument.TocEntry.builder()
                    .title(sectionTitle)
                    .level(level)
                    .pageNumber(1)
                    .build());
        }
        
        // 提取段落文本（简化）
        String[] paragraphs = content.split("\\n\\n+");
        // Paragraphs are runs separated by one or more blank lines; a paragraph starting with a
        // backslash is skipped whole, which drops preamble and environment lines as well as text
        // that opens with a command.
        for (String para : paragraphs) {
            para = para.trim();
            // Stripping runs in order: commands with one braced argument are removed together with
            // it, then bare command names, then inline $...$ math becomes a formula placeholder,
            // then any remaining double backslash becomes a newline.
            if (!para.isEmpty() && !para.startsWith("\\")) {
                // 移除简单命令标记
                para = para.replaceAll("\\\\[a-zA-Z]+\\{[^}]*\\}", "")
                           .replaceAll("\\\\[a-zA-Z]+", "")
                           .replaceAll("\\$[^$]+\\$", "[公式]")  // 数学公式占位符
                           .replaceAll("\\\\\\\\", "\n")  // 换行
                           .trim();
                
                // A paragraph made only of commands is empty after stripping and produces no
                // block.
                if (!para.isEmpty()) {
                    IntermediateDocument.TextBlock block = createTextBlock(
                            para, dim.getMarginLeft(), currentY, contentWidth, 12, false, 0);
                    textBlocks.add(block);
                    currentY += block.getHeight() + 5;
                }
            }
        }
        
        IntermediateDocument.PageContent page = IntermediateDocument.PageContent.builder()
                .pageNumber(1)
                .textBlocks(textBlocks)
                .columnCount(1)
                .build();
        result.addPage(page);
        
        result.setTableOfContents(toc);
    }

    /**
     * 解析纯文本
     */
    private void parsePlainText(String content, IntermediateDocument result) {
        // Splits on runs of blank lines, trims each chunk and makes one 12-point block per
        // non-empty chunk, spaced 10 apart; this reader sets no table of contents.
        IntermediateDocument.PageDimension dim = result.getDimension();
        float contentWidth = dim.getWidth() - dim.getMarginLeft() - dim.getMarginRight();
        float currentY = dim.getMarginTop();
        
        List<IntermediateDocument.TextBlock> textBlocks = new ArrayList<>();
        
        // 按段落分割
        String[] paragraphs = content.split("\\n\\n+");
        for (String para : paragraphs) {
            para = para.trim();
            if (!para.isEmpty()) {
                IntermediateDocument.TextBlock block = createTextBlock(
                        para, dim.getMarginLeft(), currentY, contentWidth, 12, false, 0);
                textBlocks.add(block);
                currentY += block.getHeight() + 10;
            }
        }
        
        IntermediateDocument.PageContent page = IntermediateDocument.PageContent.builder()
                .pageNumber(1)
                .textBlocks(textBlocks)
                .columnCount(1)
                .build();
        result.addPage(page);
    }

    /**
     * 解析 HTML 内容
     */
    private void parseHtmlContent(String html, IntermediateDocument result) {
        // Walks Pandoc's HTML in document order, turning headings, paragraphs, preformatted
        // blocks, quotes and list items into text blocks and img elements into image placeholders,
        // all on page 1.
        Document doc = Jsoup.parse(html);
        
        IntermediateDocument.PageDimension dim = result.getDimension();
        float contentWidth = dim.getWidth() - dim.getMarginLeft() - dim.getMarginRight();
        float currentY = dim.getMarginTop();
        
        List<IntermediateDocument.TextBlock> textBlocks = new ArrayList<>();
        List<IntermediateDocument.ImageElement> images = new ArrayList<>();
        List<IntermediateDocument.TocEntry> toc = new ArrayList<>();
        
        // 提取标题
        Element title = doc.selectFirst("title");
        // The title element becomes the metadata title only while no metadata exists.
        if (title != null && result.getMetadata() == null) {
            result.setMetadata(IntermediateDocument.DocumentMetadata.builder()
                    .title(title.text())
                    .build());
        }
        
        // 提取正文元素
        String blockTags = "p, h1, h2, h3, h4, h5, h6, pre, blockquote, li, img";
        // select returns matches in document order, so an outer element such as li comes before
        // the paragraphs nested inside it.
        Elements elements = doc.body().select(blockTags);
        
        for (Element elem : elements) {
            String tagName = elem.tagName().toLowerCase();
            
            if (tagName.equals("img")) {
                // 图片
                String src = elem.attr("src");
                if (!src.isEmpty()) {
                    // The id is built from the src hash, so repeated references to the same image
                    // share an id; the box is fixed at the content width by 200 with a 10-unit gap
                    // after it, and the format is always recorded as png.
                    IntermediateDocument.ImageElement imageElement = IntermediateDocument.ImageElement.builder()
                            .imageId("img_" + src.hashCode())
                            .x(dim.getMarginLeft())
                            .y(currentY)
                            .width(contentWidth)
                            .height(200)
                            .format("png")
                            .build();
                    images.add(imageElement);
                    currentY += 210;
                }
                // An img without src is skipped without moving y.
                continue;
            }
            
            // 嵌套的块元素各自成块（如引用和松散列表中的段落），外层只取其余文本
            Element own = elem.clone();
            // children().select matches the children and all their descendants, so every nested
            // block tag is removed from the copy; for <li><p>A</p>B</li> the li yields 'B' and the
            // p later yields 'A'.
            own.children().select(blockTags).remove();
            String text = own.text();
            // An element whose text lies entirely in nested blocks, such as a list item holding
            // only paragraphs, produces nothing.
            if (text == null || text.trim().isEmpty()) {
                continue;
            }
            
            // Among the selected tags only h1 to h6 start with 'h', so the level parse below finds
            // a digit; the fallback level is 1.
            boolean isHeading = tagName.startsWith("h");
            int level = 0;
            
            if (isHeading) {
                try {
                    level = Integer.parseInt(tagName.substring(1));
                } catch (NumberFormatException e) {
                    level = 1;
                }
                
                toc.add(IntermediateDocument.TocEntry.builder()
                        .title(text)
                        .level(level)
                        .pageNumber(1)
                        .build());
            }
            
            // Same scale as the markdown reader: h1 is 24, h2 22, down to h6 at 14; body text is
            // 12.
            float fontSize = isHeading ? 14 + (6 - level) * 2 : 12;
            
            IntermediateDocument.TextBlock block = createTextBlock(
                    text, dim.getMarginLeft(), currentY, contentWidth, fontSize, isHeading, level);
            textBlocks.add(block);
            
            // Headings get 15 units of space after them, other blocks 5.
            currentY += block.getHeight() + (isHeading ? 15 : 5);
        }
        
        // This is the only reader that attaches images to the page.
        IntermediateDocument.PageContent page = IntermediateDocument.PageContent.builder()
                .pageNumber(1)
                .textBlocks(textBlocks)
                .images(images)
                .columnCount(1)
                .build();
        result.addPage(page);
        
        result.setTableOfContents(toc);
    }

    /**
     * 从源文件提取元数据
     */
    private void extractMetadataFromSource(String inputPath, String format, 
                                           IntermediateDocument result) throws Exception {
        // Re-reads the source and builds fresh metadata that replaces whatever parsing set,
        // carrying over the parsed title as a default that a source title overrides. format is the
        // Pandoc reader name, so md files count as markdown; other formats keep only the
        // carried-over title.
        String content = new String(Files.readAllBytes(Paths.get(inputPath)), StandardCharsets.UTF_8);
        
        IntermediateDocument.DocumentMetadata.DocumentMetadataBuilder metaBuilder = 
                IntermediateDocument.DocumentMetadata.builder();
        
        if (result.getMetadata() != null) {
            metaBuilder.title(result.getMetadata().getTitle());
        }
        
        if ("markdown".equals(format)) {
            // YAML front matter
            if (content.startsWith("---")) {
                // Front matter counts only when the file starts with ---; it ends at the next ---
                // found from index 3, and the text between is searched line by line. For example,
                // title: 'My Doc' gives My Doc, with the optional surrounding quotes dropped.
                int endIndex = content.indexOf("---", 3);
                if (endIndex > 0) {
                    String yaml = content.substring(3, endIndex);
                    
                    Pattern titlePattern = Pattern.compile("title:\\s*[\"']?(.+?)[\"']?\\s*$", Pattern.MULTILINE);
                    Matcher titleMatcher = titlePattern.matcher(yaml);
                    if (titleMatcher.find()) {
                        metaBuilder.title(titleMatcher.group(1));
                    }
                    
                    Pattern authorPattern = Pattern.compile("author:\\s*[\"']?(.+?)[\"']?\\s*$", Pattern.MULTILINE);
                    Matcher authorMatcher = authorPattern.matcher(yaml);
                    if (authorMatcher.find()) {
                        metaBuilder.author(authorMatcher.group(1));
                    }
                    
                    Pattern datePattern = Pattern.compile("date:\\s*[\"']?(.+?)[\"']?\\s*$", Pattern.MULTILINE);
                    Matcher dateMatcher = datePattern.matcher(yaml);
                    if (dateMatcher.find()) {
                        // The date goes into the description with a 'Date: ' prefix; the LaTeX
                        // branch below does the same.
                        metaBuilder.description("Date: " + dateMatcher.group(1));
                    }
                }
            }
        } else if ("latex".equals(format)) {
            // LaTeX 命令
            Pattern titlePattern = Pattern.compile("\\\\title\\{(.+?)\\}");
            // Only the first occurrence of each of title, author and date counts, each captured up
            // to its first closing brace.
            Matcher titleMatcher = titlePattern.matcher(content);
            if (titleMatcher.find()) {
                metaBuilder.title(titleMatcher.group(1));
            }
            
            Pattern authorPattern = Pattern.compile("\\\\author\\{(.+?)\\}");
            Matcher authorMatcher = authorPattern.matcher(content);
            if (authorMatcher.find()) {
                metaBuilder.author(authorMatcher.group(1));
            }
            
            Pattern datePattern = Pattern.compile("\\\\date\\{(.+?)\\}");
            Matcher dateMatcher = datePattern.matcher(content);
            if (dateMatcher.find()) {
                metaBuilder.description("Date: " + dateMatcher.group(1));
            }
        }
        
        // Always replaces the metadata, even when nothing was found, in which case the title is
        // null unless parsing supplied one.
        result.setMetadata(metaBuilder.build());
    }

    /**
     * 创建文本块（估算）
     */
    private IntermediateDocument.TextBlock createTextBlock(String text, float x, float y, float width, 
                                                            float fontSize, boolean isHeading, int headingLevel) {
        // Estimates wrapping by taking each character as two thirds of the font size wide, giving
        // a fractional line count of at least 1, and a line height of 1.2 times the font size. At
        // size 12 in width 500, 100 characters give 100*12/500/1.5 = 1.6 lines and height
        // 1.6*12*1.2 = 23.04; empty text still gets one line, 14.4.
        float estimatedLines = Math.max(1, text.length() * fontSize / width / 1.5f);
        float height = estimatedLines * fontSize * 1.2f;
        
        return IntermediateDocument.TextBlock.builder()
                .text(text)
                .x(x)
                .y(y)
                .width(width)
                .height(height)
                .fontSize(fontSize)
                .heading(isHeading)
                .headingLevel(headingLevel)
                .build();
    }

    /**
     * 查找 Pandoc 路径
     */
    private String findPandocPath() {
        // Checks fixed Windows and Unix install locations first, then each PATH entry, and returns
        // the first path where a file exists, or null.
        String[] possiblePaths = {
            "C:\\Program Files\\Pandoc\\pandoc.exe",
            "C:\\Program Files (x86)\\Pandoc\\pandoc.exe",
            "/usr/bin/pandoc",
            "/usr/local/bin/pandoc",
            "/opt/homebrew/bin/pandoc"
        };
        
        for (String path : possiblePaths) {
            if (new File(path).exists()) {
                return path;
            }
        }
        
        String pathEnv = System.getenv("PATH");
        if (pathEnv != null) {
            for (String dir : pathEnv.split(File.pathSeparator)) {
                // The .exe suffix is added when the os.name property contains 'win'; only
                // existence is checked, not whether the file can be executed.
                String candidate = dir + File.separator + "pandoc" +
                        (System.getProperty("os.name").toLowerCase().contains("win") ? ".exe" : "");
                if (new File(candidate).exists()) {
                    return candidate;
                }
            }
        }
        
        return null;
    }

    /**
     * 删除目录
     */
    private void deleteDirectory(Path dir) {
        try {
            // Reverse path order puts each entry before the directory holding it, so directories
            // are empty by the time they are deleted; single failures are logged at debug level
            // while the rest continue, and no error reaches the caller.
            Files.walk(dir)
                    .sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch (IOException e) {
                            log.debug("删除失败: {}", path);
                        }
                    });
        } catch (IOException e) {
            log.warn("清理临时目录失败: {}", dir, e);
        }
    }

    @Override
    protected ParseValidation doValidate(String inputPath) {
        // Reads the whole file to prove it is readable, and a read failure is reported as invalid.
        // LaTeX is marked corrupted only when the text has neither a backslash nor an opening
        // brace. A missing Pandoc still yields valid, although parse then throws
        // IllegalStateException.
        String extension = getFileExtension(inputPath);
        
        try {
            String content = new String(Files.readAllBytes(Paths.get(inputPath)), StandardCharsets.UTF_8);
            
            if ("tex".equals(extension) || "latex".equals(extension)) {
                // LaTeX 基本验证
                if (!content.contains("\\") && !content.contains("{")) {
                    return ParseValidation.corrupted("无效的 LaTeX 文件");
                }
            }
        } catch (IOException e) {
            return ParseValidation.invalid("无法读取文件: " + e.getMessage());
        }

        if (pandocPath == null) {
            log.warn("Pandoc 未安装，将使用简化解析器");
        }

        return ParseValidation.valid();
    }

    /**
     * 检查 Pandoc 是否可用
     */
    public boolean isPandocAvailable() {
        // Reflects the path resolved at construction; it does not run the executable.
        return pandocPath != null;
    }

    /**
     * 获取 Pandoc 版本
     */
    public String getPandocVersion() {
        // Runs pandoc --version and returns the first line of its standard output, or null when
        // Pandoc is absent, prints nothing or fails to start.
        if (pandocPath == null) {
            return null;
        }
        
        try {
            ProcessBuilder pb = new ProcessBuilder(pandocPath, "--version");
            Process process = pb.start();
            
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String firstLine = reader.readLine();
                if (firstLine != null) {
                    return firstLine;
                }
            }
            
            process.waitFor(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.debug("获取 Pandoc 版本失败", e);
        }
        
        return null;
    }
}
