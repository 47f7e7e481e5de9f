/*
 * Reads an EPUB archive fully into memory, finds its package (OPF) document, and builds an
 * IntermediateDocument with one page per readable spine chapter. parse drives a fixed sequence:
 * unzip every entry into a path-to-bytes map, locate the OPF, parse its manifest and spine, then
 * fill in metadata, table of contents and pages from that result. Each chapter is parsed with
 * Jsoup into text blocks and image references. Font size, family and color come from inline style
 * regexes, with defaults otherwise. All positions and sizes are zero, fixedLayout is false, and a
 * complexity score is computed at the end.
 */
package com.norronex.converter.parsers;

import com.norronex.converter.core.IntermediateDocument;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.springframework.stereotype.Component;

/**
 * EPUB 解析器
 */
@Component
public class EpubParser extends BaseParser {

    private static final Logger log = LoggerFactory.getLogger(EpubParser.class);

    /**
     * Group 1 is the number and group 2 the optional unit; unitless, px and pt values are used as
     * written.
     */
    private static final Pattern FONT_SIZE_PATTERN = Pattern.compile("font-size:\\s*([\\d.]+)(px|pt|em|rem)?");
    /**
     * The lookbehind rejects a "color:" preceded by '-' or a word character, so "background-color:
     * blue" does not match. The value may be a 3 to 6 digit hex code, an rgb(...) call or a bare
     * word.
     */
    private static final Pattern COLOR_PATTERN = Pattern.compile("(?<![-\\w])color:\\s*(#[0-9a-fA-F]{3,6}|rgb\\([^)]+\\)|[a-zA-Z]+)");
    /**
     * Captures everything up to the next semicolon, keeping quotes and spaces as written.
     */
    private static final Pattern FONT_FAMILY_PATTERN = Pattern.compile("font-family:\\s*([^;]+)");
    /**
     * Matches the first full-path attribute in container.xml, in single or double quotes.
     */
    private static final Pattern ROOTFILE_PATTERN = Pattern.compile("full-path\\s*=\\s*[\"']([^\"']+)[\"']");

    @Override
    protected String[] getSupportedFormats() {
        return new String[]{"epub"};
    }

    @Override
    public IntermediateDocument parse(String inputPath, Map<String, Object> options) throws Exception {
        log.info("开始解析 EPUB 文件: {}", inputPath);

        // 提取 EPUB 内容
        Map<String, byte[]> epubContents = extractEpubContents(inputPath);

        // 查找 OPF 文件
        String contentOpfPath = findContentOpf(epubContents);
        if (contentOpfPath == null) {
            throw new IOException("无法找到 content.opf 文件");
        }

        // 解析 OPF 文件
        Map<String, Object> opfData = parseContentOpf(new String(epubContents.get(contentOpfPath), StandardCharsets.UTF_8));

        // 构建中间文档
        IntermediateDocument result = IntermediateDocument.builder()
                .documentId(UUID.randomUUID().toString())
                .sourcePath(inputPath)
                .sourceFormat("epub")
                .fixedLayout(false)
                .dimension(IntermediateDocument.PageDimension.A4())
                .build();

        // 提取元数据
        extractMetadata(opfData, result);

        // 提取目录
        String ncxPath = (String) opfData.get("ncxPath");
        if (ncxPath != null) {
            extractTableOfContents(epubContents, ncxPath, result);
        }

        // 解析内容文件
        List<String> spineItems = (List<String>) opfData.get("spineItems");
        if (spineItems != null) {
            // 章节路径相对于 OPF 所在目录
            String opfDir = contentOpfPath.substring(0, contentOpfPath.lastIndexOf('/') + 1);
            parseContentFiles(epubContents, spineItems.stream().map(href -> opfDir + href).toList(), result, options);
        }

        // 计算复杂度评分
        result.calculateComplexity();

        log.info("EPUB 解析完成: {} 页, 复杂度={}", result.getPageCount(), result.getComplexityScore());

        return result;
    }

    /**
     * 提取 EPUB 内容
     */
    private Map<String, byte[]> extractEpubContents(String inputPath) throws IOException {
        Map<String, byte[]> contents = new HashMap<>();

        // Every file entry is held in memory at once. If two entries share a name, the later one
        // overwrites the earlier in the map.
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(inputPath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    byte[] content = zis.readAllBytes();
                    contents.put(entry.getName(), content);
                }
                zis.closeEntry();
            }
        }

        return contents;
    }

    /**
     * 查找 content.opf 文件
     */
    private String findContentOpf(Map<String, byte[]> epubContents) {
        // 以 container.xml 指定的包文件为准
        byte[] container = epubContents.get("META-INF/container.xml");
        if (container != null) {
            Matcher matcher = ROOTFILE_PATTERN.matcher(new String(container, StandardCharsets.UTF_8));
            // The container path is used only if that exact, case-sensitive entry exists;
            // otherwise the name scan below runs.
            if (matcher.find() && epubContents.containsKey(matcher.group(1))) {
                return matcher.group(1);
            }
        }
        // Takes the first entry whose lowercased name contains "content.opf". HashMap iteration
        // order is unspecified, so with several matches the choice is not fixed.
        for (String path : epubContents.keySet()) {
            if (path.toLowerCase().endsWith("content.opf") ||
                path.toLowerCase().contains("content.opf")) {
                return path;
            }
        }
        return null;
    }

    /**
     * 解析 content.opf 文件
     */
    private Map<String, Object> parseContentOpf(String opfContent) throws Exception {
        Map<String, Object> result = new HashMap<>();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // External general and parameter entities are turned off, so entity references in the OPF
        // do not pull in outside content.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = factory.newDocumentBuilder();

        Document doc = builder.parse(new ByteArrayInputStream(opfContent.getBytes(StandardCharsets.UTF_8)));
        doc.getDocumentElement().normalize();

        // 解析 manifest
        NodeList manifestNodes = doc.getElementsByTagName("manifest").item(0).getChildNodes();
        Map<String, String> manifest = new HashMap<>();
        for (int i = 0; i < manifestNodes.getLength(); i++) {
            Node item = manifestNodes.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) item;
                String id = element.getAttribute("id");
                String href = element.getAttribute("href");
                String mediaType = element.getAttribute("media-type");
                if (id != null && href != null) {
                    // Items sharing an id overwrite earlier ones. When several items have an "ncx"
                    // media type, the last one sets ncxPath.
                    manifest.put(id, href);
                    // 查找 NCX 文件
                    if (mediaType != null && mediaType.contains("ncx")) {
                        result.put("ncxPath", href);
                    }
                }
            }
        }

        // 解析 spine
        NodeList spineNodes = doc.getElementsByTagName("spine").item(0).getChildNodes();
        List<String> spineItems = new ArrayList<>();
        for (int i = 0; i < spineNodes.getLength(); i++) {
            Node item = spineNodes.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) item;
                String idref = element.getAttribute("idref");
                if (idref != null && !idref.isEmpty()) {
                    // Spine order is kept as reading order. An idref missing from the manifest
                    // adds null, which the rest of the pipeline skips.
                    spineItems.add(manifest.get(idref));
                }
            }
        }

        result.put("spineItems", spineItems);
        result.put("manifest", manifest);

        return result;
    }

    /**
     * 提取元数据
     */
    private void extractMetadata(Map<String, Object> opfData, IntermediateDocument result) {
        // 简化处理，使用固定的标题和作者
        IntermediateDocument.DocumentMetadata metadata = IntermediateDocument.DocumentMetadata.builder()
                .title("EPUB Document")
                .author("Unknown")
                .build();
        result.setMetadata(metadata);
    }

    /**
     * 提取目录
     */
    private void extractTableOfContents(Map<String, byte[]> epubContents, String ncxPath,
                                         IntermediateDocument result) {
        // 简化处理
        result.setTableOfContents(new ArrayList<>());
    }

    /**
     * 解析内容文件
     */
    private void parseContentFiles(Map<String, byte[]> epubContents, List<String> spineItems,
                                    IntermediateDocument result, Map<String, Object> options) throws Exception {
        List<IntermediateDocument.PageContent> pages = new ArrayList<>();

        for (String itemPath : spineItems) {
            // Only names ending in ".html" or ".xhtml" (case-sensitive) are parsed. Other spine
            // items, and chapters missing from the archive, add no page.
            if (itemPath != null && (itemPath.endsWith(".html") || itemPath.endsWith(".xhtml"))) {
                byte[] content = epubContents.get(itemPath);
                if (content != null) {
                    String htmlContent = new String(content, StandardCharsets.UTF_8);
                    IntermediateDocument.PageContent page = parseHtmlContent(htmlContent, itemPath);
                    if (page != null) {
                        pages.add(page);
                    }
                }
            }
        }

        result.setPages(pages);
    }

    /**
     * 解析 HTML 内容
     */
    private IntermediateDocument.PageContent parseHtmlContent(String html, String fileName) {
        org.jsoup.nodes.Document doc = Jsoup.parse(html);

        List<IntermediateDocument.TextBlock> textBlocks = new ArrayList<>();
        List<IntermediateDocument.ImageElement> images = new ArrayList<>();

        // 提取文本
        String blockTags = "p, div, h1, h2, h3, h4, h5, h6, li, td, th";
        // select returns matches in document order, including nested ones, so every block element
        // is visited once.
        Elements paragraphs = doc.select(blockTags);
        for (org.jsoup.nodes.Element p : paragraphs) {
            // 嵌套的块元素各自成块，外层只取其余文本
            org.jsoup.nodes.Element own = p.clone();
            own.children().select(blockTags).remove();
            String text = own.text();
            if (text != null && !text.trim().isEmpty()) {
                IntermediateDocument.TextBlock block = IntermediateDocument.TextBlock.builder()
                        .text(text)
                        .x(0.0f)
                        .y(0.0f)
                        .width(0.0f)
                        .height(0.0f)
                        .fontSize(extractFontSize(p))
                        .fontName(extractFontFamily(p))
                        .fontColor(extractColor(p))
                        .build();
                textBlocks.add(block);
            }
        }

        // 提取图片
        Elements imgs = doc.select("img");
        for (org.jsoup.nodes.Element img : imgs) {
            // The src value is stored unchanged as the image id, without resolving it against the
            // chapter path.
            String src = img.attr("src");
            if (src != null && !src.isEmpty()) {
                IntermediateDocument.ImageElement image = IntermediateDocument.ImageElement.builder()
                        .imageId(src)
                        .x(0.0f)
                        .y(0.0f)
                        .width(0.0f)
                        .height(0.0f)
                        .build();
                images.add(image);
            }
        }

        // The page gets no size of its own; the document-level dimension is A4.
        return IntermediateDocument.PageContent.builder()
                .textBlocks(textBlocks)
                .images(images)
                .build();
    }

    /**
     * 提取字体大小
     */
    private float extractFontSize(org.jsoup.nodes.Element element) {
        String style = element.attr("style");
        if (style != null) {
            Matcher matcher = FONT_SIZE_PATTERN.matcher(style);
            if (matcher.find()) {
                try {
                    float size = Float.parseFloat(matcher.group(1));
                    // em/rem 相对于默认字号 12
                    return "em".equals(matcher.group(2)) || "rem".equals(matcher.group(2)) ? size * 12.0f : size;
                } catch (NumberFormatException e) {
                    return 12.0f;
                }
            }
        }
        return 12.0f;
    }

    /**
     * 提取字体族
     */
    private String extractFontFamily(org.jsoup.nodes.Element element) {
        String style = element.attr("style");
        if (style != null) {
            Matcher matcher = FONT_FAMILY_PATTERN.matcher(style);
            if (matcher.find()) {
                // Returns the raw declaration, for example "'Times New Roman', serif" with its
                // quotes kept.
                return matcher.group(1);
            }
        }
        return "Arial";
    }

    /**
     * 提取颜色
     */
    private String extractColor(org.jsoup.nodes.Element element) {
        String style = element.attr("style");
        if (style != null) {
            Matcher matcher = COLOR_PATTERN.matcher(style);
            if (matcher.find()) {
                // Only the first match is used: "color: red; color: blue" gives "red".
                return matcher.group(1);
            }
        }
        return "#000000";
    }
}
