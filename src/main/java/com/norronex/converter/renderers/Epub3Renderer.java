/*
 * Renders an IntermediateDocument as a fixed-layout EPUB3 file in three phases. render validates
 * the input, builds the whole book as loose files in a temporary directory, zips that directory
 * into the output path, and deletes the directory at the end whether or not the render succeeded.
 * buildEpubStructure fixes the build order: images first, then styles, page XHTML, an optional
 * cover page, and finally content.opf and the two tables of contents. These steps share one
 * mutable map from image id to written file name, and the page, cover and manifest steps all read
 * it. Every page element is placed by absolute point coordinates taken from the document.
 */
package com.norronex.converter.renderers;

import com.norronex.converter.core.IntermediateDocument;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * EPUB3 渲染器
 * 
 * <p>将 IntermediateDocument 渲染为固定布局的 EPUB3 格式，
 * 采用绝对坐标定位。</p>
 */
@Component
public class Epub3Renderer extends BaseRenderer {
    
    private static final Logger log = LoggerFactory.getLogger(Epub3Renderer.class);
    /** EPUB MIME 类型，必须为第一个文件 */
    private static final String EPUB_MIMETYPE = "application/epub+zip";
    
    /** container.xml 内容 */
    private static final String CONTAINER_XML = 
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n" +
        "  <rootfiles>\n" +
        "    <rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>\n" +
        "  </rootfiles>\n" +
        "</container>";
    
    /**
     * Both format names lead to the same fixed-layout output; nothing in this class branches on
     * which one was requested.
     */
    @Override
    protected String[] getSupportedFormats() {
        return new String[]{"epub", "epub3"};
    }
    
    /**
     * Returns false only when validation fails. An exception from building or zipping propagates
     * to the caller after the temporary directory is removed, so callers must handle both a false
     * result and a thrown error.
     */
    @Override
    public boolean render(IntermediateDocument document, String outputPath, Map<String, Object> options) throws Exception {
        log.info("开始渲染 EPUB3: {}", outputPath);
        long startTime = System.currentTimeMillis();
        
        // 验证输入
        RenderValidation validation = validate(document, outputPath);
        // Validation runs before the temporary directory exists, so this early return leaves
        // nothing on disk to clean up.
        if (!validation.isValid()) {
            log.error("渲染验证失败: {}", validation.getErrorMessage());
            return false;
        }
        
        // 创建临时目录用于构建 EPUB 内容
        Path tempDir = Files.createTempDirectory("epub_render_");
        // The finally block deletes the temporary tree on success and on any exception from
        // buildEpubStructure or packEpub.
        try {
            // 构建 EPUB 目录结构
            buildEpubStructure(tempDir, document, options);
            
            // 打包为 EPUB 文件
            packEpub(tempDir, outputPath);
            
            long elapsed = System.currentTimeMillis() - startTime;
            log.info("EPUB3 渲染完成, 耗时 {} ms, 输出: {}", elapsed, outputPath);
            return true;
            
        } finally {
            // 清理临时目录
            deleteDirectory(tempDir);
        }
    }
    
    /**
     * 构建 EPUB 目录结构
     */
        private void buildEpubStructure(Path tempDir, IntermediateDocument document,
                                    Map<String, Object> options) throws Exception {
        // 创建目录
        Path metaInf = tempDir.resolve("META-INF");
        // This layout is relied on by relative links written elsewhere: pages use ../images/ and
        // ../styles/styles.css, the stylesheet uses ../fonts/, and the OPF, NCX and nav files sit
        // in OEBPS and refer to pages/, images/, styles/ and fonts/.
        Path oebps = tempDir.resolve("OEBPS");
        Path images = oebps.resolve("images");
        Path fonts = oebps.resolve("fonts");
        Path styles = oebps.resolve("styles");
        Path pages = oebps.resolve("pages");
        
        // All folders are created before any file is written, because Files.write does not create
        // missing parent directories.
        Files.createDirectories(metaInf);
        Files.createDirectories(oebps);
        Files.createDirectories(images);
        Files.createDirectories(fonts);
        Files.createDirectories(styles);
        Files.createDirectories(pages);
        
        // 创建 mimetype 文件（打包时以未压缩方式写入）
        Files.write(tempDir.resolve("mimetype"), EPUB_MIMETYPE.getBytes(StandardCharsets.US_ASCII));
        
        // 创建 container.xml
        Files.write(metaInf.resolve("container.xml"), CONTAINER_XML.getBytes(StandardCharsets.UTF_8));
        
            // 生成图片文件，返回原始 imageId -> 实际文件名 映射
            Map<String, String> imageFileMap = copyImages(images, document, options);
            List<String> imageFiles = new ArrayList<>(imageFileMap.values());
        
        // 复制字体文件
        List<String> fontFiles = copyFonts(fonts, document);
        
        // 生成样式表
        generateStylesheet(styles, document, options);
        
            // 生成页面 XHTML，附带图片映射
            List<String> pageFiles = generatePages(pages, document, options, imageFileMap, images);

            // 重新获取图片文件名（生成页面时可能补充了新的图片映射）
            imageFiles = new ArrayList<>(imageFileMap.values());

            // 生成 cover.xhtml（可选）
            String coverFile = generateCoverPage(pages, document, imageFileMap);
        
        // 生成 OPF 包文件
        generateContentOpf(oebps, document, imageFiles, fontFiles, pageFiles, coverFile);
        
        // 生成 TOC (NCX 和 NAV)
        generateTocNcx(oebps, document, pageFiles);
        // The NCX and nav documents are written last because both need the final page file list.
        // The two documents must agree on page order with the spine in content.opf.
        generateNavXhtml(oebps, document, pageFiles);
    }
    
    /**
     * 复制图片文件
     */
    private Map<String, String> copyImages(Path imagesDir, IntermediateDocument document, Map<String, Object> options)
            throws IOException {
        // A LinkedHashMap keeps the order in which the document's images are iterated, and the
        // manifest later lists image items in this same order.
        Map<String, String> files = new LinkedHashMap<>();

        // A document with no image map yields an empty map here. Images referenced by pages are
        // then handled one by one in ensurePageImages.
        if (document.getImages() != null) {
            for (Map.Entry<String, byte[]> entry : document.getImages().entrySet()) {
                String imageId = entry.getKey();
                byte[] data = entry.getValue();
                // The extension comes from the leading bytes of the data, not from the id. "bin"
                // means no known signature matched.
                String ext = detectImageFormat(data); // returns: png/jpg/gif/webp/bin

                String fileName;
                // Unrecognised bytes are still given to ImageIO, which may decode formats that
                // detectImageFormat does not name. Whatever it decodes is re-encoded as PNG, or as
                // JPEG when force_jpeg is set.
                if ("bin".equals(ext)) {
                    // 无法识别格式：尝试使用 ImageIO 读取并另存为 PNG 或 JPEG（可配置）
                    try {
                        // ImageIO.read returns null, rather than throwing, when no installed
                        // reader accepts the stream. That case goes to the 1x1 placeholder branch
                        // below.
                        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                        if (img != null) {
                            // Only a Boolean TRUE value enables forcing. A string such as "true"
                            // is ignored.
                            boolean forceJpeg = options != null && Boolean.TRUE.equals(options.get("force_jpeg"));
                            // Any Number is accepted as the quality, and writeJpeg later clamps it
                            // into 0.1 to 1.0. For example, 95 becomes 1.0. Without the option
                            // this branch uses 0.9.
                            float jpegQuality = options != null && options.get("jpeg_quality") instanceof Number
                                    ? ((Number) options.get("jpeg_quality")).floatValue() : 0.9f;
                            if (forceJpeg) {
                                fileName = sanitizeFileName(imageId) + ".jpg";
                                writeJpeg(img, imagesDir.resolve(fileName), jpegQuality);
                            } else {
                                fileName = sanitizeFileName(imageId) + ".png";
                                ImageIO.write(img, "png", imagesDir.resolve(fileName).toFile());
                            }
                        } else {
                            // A 1x1 transparent PNG is written so that the file name recorded for
                            // this id always points at an existing file. The manifest and the page
                            // img tags then resolve.
                            fileName = sanitizeFileName(imageId) + ".png";
                            writeTransparentPlaceholder(imagesDir.resolve(fileName), 1, 1);
                        }
                    } catch (Exception e) {
                        // 生成小占位图，避免文件缺失导致阅读器错误
                        fileName = sanitizeFileName(imageId) + ".png";
                        writeTransparentPlaceholder(imagesDir.resolve(fileName), 1, 1);
                        log.warn("无法识别图片格式，已生成占位图: {}", imageId);
                    }
                } else {
                    // 已知格式：可选择转换为 JPEG（若 options 指定且原格式为 png/webp）
                    Path out = imagesDir.resolve(sanitizeFileName(imageId) + "." + ext);
                    // 仅在强制 JPEG 时转换 png/webp 图片
                    boolean forceJpeg = options != null && Boolean.TRUE.equals(options.get("force_jpeg")) && ("png".equals(ext) || "webp".equals(ext));
                    // Only png and webp data are re-encoded under force_jpeg. jpg and gif data,
                    // and png or webp without the option, are written byte for byte under their
                    // detected extension.
                    if (forceJpeg) {
                        try {
                            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                            if (img != null) {
                                fileName = sanitizeFileName(imageId) + ".jpg";
                                // The default quality in this branch is 0.85, not the 0.9 used for
                                // unrecognised data above.
                                writeJpeg(img, imagesDir.resolve(fileName), options.get("jpeg_quality") instanceof Number ? ((Number) options.get("jpeg_quality")).floatValue() : 0.85f);
                            } else {
                                // 直接写回原始数据（避免损失）
                                fileName = out.getFileName().toString();
                                // When the data cannot be decoded, the original bytes are kept
                                // under the detected extension instead of a converted .jpg. The
                                // recorded name then ends in .png or .webp.
                                Files.write(out, data);
                            }
                        } catch (Exception ex) {
                            // 回退为直接写入
                            fileName = out.getFileName().toString();
                            Files.write(out, data);
                        }
                    } else {
                        // This is the common path: the original bytes are stored as <sanitized
                        // id>.<detected ext>.
                        fileName = out.getFileName().toString();
                        Files.write(out, data);
                    }
                }

                // The key stays the original, unsanitized image id, because page elements and the
                // cover id are looked up by that raw id.
                files.put(imageId, fileName);
            }
        }

        return files;
    }
    
    /**
     * 复制字体文件
     */
    private List<String> copyFonts(Path fontsDir, IntermediateDocument document) throws IOException {
        // Returns only the file names actually written, and these become the font items in the
        // manifest.
        List<String> files = new ArrayList<>();
        
        if (document.getFonts() != null) {
            for (Map.Entry<String, IntermediateDocument.EmbeddedFont> entry : document.getFonts().entrySet()) {
                IntermediateDocument.EmbeddedFont font = entry.getValue();
                // Fonts without data, or flagged as not embeddable, are skipped here and get no
                // @font-face rule in generateStylesheet, which uses the same test.
                if (font.getFontData() != null && font.isEmbeddable()) {
                    // The format string is used as the extension after sanitizing, and a missing
                    // format falls back to ttf. getFontMediaType later maps the extension to a
                    // media type; unknown extensions become application/octet-stream.
                    String ext = font.getFormat() != null ? sanitizeFileName(font.getFormat()) : "ttf";
                    // This name expression is repeated in generateStylesheet. Both must stay
                    // identical, or the @font-face url will point at a file that was never
                    // written.
                    String fileName = sanitizeFileName(font.getFontName()) + "." + ext;
                    Files.write(fontsDir.resolve(fileName), font.getFontData());
                    files.add(fileName);
                }
            }
        }
        
        return files;
    }
    
    /**
     * 生成样式表
     */
    private void generateStylesheet(Path stylesDir, IntermediateDocument document, 
                                    Map<String, Object> options) throws IOException {
        // Builds a single stylesheet in three parts: fixed layout classes, one @font-face per
        // embedded font, and one .style-<id> class per named style that text blocks refer to.
        StringBuilder css = new StringBuilder();
        
        // 基础样式
        css.append("/* 固定布局 EPUB3 样式表 */\n");
        // The page body is given an explicit point size in each page file, and overflow is hidden
        // so content placed past that size does not cause scrolling.
        css.append("html, body {\n");
        css.append("  margin: 0;\n");
        css.append("  padding: 0;\n");
        css.append("  overflow: hidden;\n");
        css.append("}\n\n");
        
        css.append(".page-container {\n");
        css.append("  position: relative;\n");
        css.append("  width: 100%;\n");
        css.append("  height: 100%;\n");
        css.append("}\n\n");
        
        // pre-wrap keeps the spaces and line breaks of the source text, which plain HTML
        // whitespace collapsing would otherwise merge.
        css.append(".text-block {\n");
        css.append("  position: absolute;\n");
        css.append("  white-space: pre-wrap;\n");
        css.append("  word-wrap: break-word;\n");
        css.append("}\n\n");
        
        css.append(".image-element {\n");
        css.append("  position: absolute;\n");
        css.append("}\n\n");
        
        css.append(".table-element {\n");
        css.append("  position: absolute;\n");
        css.append("  border-collapse: collapse;\n");
        css.append("}\n\n");
        
        css.append(".table-cell {\n");
        css.append("  border: 1px solid #000;\n");
        css.append("  padding: 4px;\n");
        css.append("}\n\n");
        
        // 字体嵌入样式
        if (document.getFonts() != null) {
            for (Map.Entry<String, IntermediateDocument.EmbeddedFont> entry : document.getFonts().entrySet()) {
                IntermediateDocument.EmbeddedFont font = entry.getValue();
                // This condition matches copyFonts, so a rule is emitted exactly for the fonts
                // that were written to OEBPS/fonts.
                if (font.isEmbeddable() && font.getFontData() != null) {
                    String ext = font.getFormat() != null ? sanitizeFileName(font.getFormat()) : "ttf";
                    // The file name must be derived exactly as in copyFonts so that the url below
                    // finds the written file.
                    String fileName = sanitizeFileName(font.getFontName()) + "." + ext;
                    
                    css.append("@font-face {\n");
                    css.append("  font-family: '").append(escapeCSS(font.getFontFamily())).append("';\n");
                    // The path is relative to OEBPS/styles, where this stylesheet is written.
                    css.append("  src: url('../fonts/").append(fileName).append("');\n");
                    if (font.isBold()) css.append("  font-weight: bold;\n");
                    if (font.isItalic()) css.append("  font-style: italic;\n");
                    css.append("}\n\n");
                }
            }
        }
        
        // 段落/字符样式
        if (document.getStyles() != null) {
            for (Map.Entry<String, IntermediateDocument.StyleDefinition> entry : document.getStyles().entrySet()) {
                IntermediateDocument.StyleDefinition style = entry.getValue();
                // The class suffix comes from sanitizeClassName, which is the same function text
                // blocks use when they emit their class attribute, so the two names match.
                css.append(".style-").append(sanitizeClassName(style.getStyleId())).append(" {\n");
                if (style.getFontName() != null) {
                    css.append("  font-family: '").append(escapeCSS(style.getFontName())).append("';\n");
                }
                if (style.getFontSize() != null) {
                    // Sizes and line heights are written as points, the same unit used for all
                    // page coordinates.
                    css.append("  font-size: ").append(style.getFontSize()).append("pt;\n");
                }
                if (style.getFontColor() != null) {
                    // Colour and alignment strings pass through cssValue, which removes characters
                    // that could close the declaration, the rule or a quoted attribute. The
                    // remaining text is written as given.
                    css.append("  color: ").append(cssValue(style.getFontColor())).append(";\n");
                }
                if (Boolean.TRUE.equals(style.getBold())) css.append("  font-weight: bold;\n");
                if (Boolean.TRUE.equals(style.getItalic())) css.append("  font-style: italic;\n");
                if (style.getLineHeight() != null) {
                    css.append("  line-height: ").append(style.getLineHeight()).append("pt;\n");
                }
                if (style.getAlignment() != null) {
                    css.append("  text-align: ").append(cssValue(style.getAlignment())).append(";\n");
                }
                css.append("}\n\n");
            }
        }
        
        Files.write(stylesDir.resolve("styles.css"), css.toString().getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * 生成各页面 XHTML
     */
        private List<String> generatePages(Path pagesDir, IntermediateDocument document,
                                          Map<String, Object> options, Map<String, String> imageFileMap, Path imagesDir) throws IOException {
        // Produces one XHTML file per page and returns their names in page order. The spine, NCX
        // and nav all index into this list.
        List<String> pageFiles = new ArrayList<>();
        
        // Pages without their own size use the document size, or A4 when the document has none.
        IntermediateDocument.PageDimension dim = document.getDimension();
        if (dim == null) {
            dim = IntermediateDocument.PageDimension.A4();
        }
        
        List<IntermediateDocument.PageContent> pages = document.getPages();
        // With no pages the list stays empty, so the manifest and spine list no pages and the
        // tables of contents have no entries.
        if (pages == null || pages.isEmpty()) {
            return pageFiles;
        }
        
        for (int i = 0; i < pages.size(); i++) {
            IntermediateDocument.PageContent page = pages.get(i);
            // Names are 1-based and zero-padded, so index 0 gives page0001.xhtml and index 11
            // gives page0012.xhtml. Alphabetical order of the files then matches page order up to
            // 9999 pages.
            String fileName = String.format("page%04d.xhtml", i + 1);
            
            // 使用页面自定义尺寸或默认尺寸
            IntermediateDocument.PageDimension pageDim = page.getDimensionOverride() != null 
                ? page.getDimensionOverride() : dim;
            
            // 在生成 XHTML 之前确保图片已写入 imagesDir
            ensurePageImages(page, document, imageFileMap, imagesDir, options);

            // ensurePageImages has already run for this page, so every image id it references has
            // an entry in imageFileMap when the markup is built.
            String xhtml = generatePageXhtml(page, pageDim, document, i + 1, imageFileMap);
            Files.write(pagesDir.resolve(fileName), xhtml.getBytes(StandardCharsets.UTF_8));
            
            // The name is added only after the file is written, so an IOException leaves no entry
            // for a page that does not exist.
            pageFiles.add(fileName);
        }
        
        return pageFiles;
    }

    /**
     * 确保页面引用的所有图片在 imagesDir 中已存在（如有 document.images 则写出，否则生成占位图），并将映射写入 imageFileMap
     */
    private void ensurePageImages(IntermediateDocument.PageContent page, IntermediateDocument document,
                                  Map<String, String> imageFileMap, Path imagesDir, Map<String, Object> options) {
        // Fills gaps in imageFileMap for image ids that a page references but copyImages did not
        // write. Its additions are why buildEpubStructure reads the map again after generatePages.
        if (page.getImages() == null) return;
        for (IntermediateDocument.ImageElement img : page.getImages()) {
            String id = img.getImageId();
            if (id == null) continue;
            // Ids already written by copyImages or by an earlier page are skipped, so each id is
            // written at most once and the first file name recorded for it is kept.
            if (imageFileMap.get(id) != null) continue; // 已处理
            byte[] data = document.getImages() != null ? document.getImages().get(id) : null;
            // A page can refer to an id that has no bytes in the document. A transparent PNG the
            // size of the element is written instead, so the img tag still resolves.
            if (data == null) {
                // 没有真实图片数据，生成占位图
                String fileName = sanitizeFileName(id) + ".png";
                try {
                    // Width and height are truncated to whole pixels and raised to at least 1. For
                    // example, a 0.6 by 40.9 element gives a 1 by 40 placeholder.
                    writeTransparentPlaceholder(imagesDir.resolve(fileName), Math.max((int)img.getWidth(), 1), Math.max((int)img.getHeight(), 1));
                } catch (IOException e) {
                    log.warn("生成占位图失败: {}", id);
                }
                // The mapping is recorded even when writing the placeholder failed, so the
                // manifest can then list a file that is not on disk.
                imageFileMap.put(id, fileName);
                continue;
            }
            String ext = detectImageFormat(data);
            try {
                String fileName;
                // Same decoding rules as the unrecognised branch in copyImages, except that an
                // undecodable image gets a placeholder sized to the element instead of 1x1.
                if ("bin".equals(ext)) {
                    BufferedImage bi = ImageIO.read(new ByteArrayInputStream(data));
                    if (bi != null) {
                        boolean forceJpeg = options != null && Boolean.TRUE.equals(options.get("force_jpeg"));
                        if (forceJpeg) {
                            fileName = sanitizeFileName(id) + ".jpg";
                            writeJpeg(bi, imagesDir.resolve(fileName), options.get("jpeg_quality") instanceof Number ? ((Number) options.get("jpeg_quality")).floatValue() : 0.9f);
                        } else {
                            fileName = sanitizeFileName(id) + ".png";
                            ImageIO.write(bi, "png", imagesDir.resolve(fileName).toFile());
                        }
                    } else {
                        fileName = sanitizeFileName(id) + ".png";
                        writeTransparentPlaceholder(imagesDir.resolve(fileName), Math.max((int)img.getWidth(), 1), Math.max((int)img.getHeight(), 1));
                    }
                } else {
                    // Unlike copyImages, recognised formats are never converted here; force_jpeg
                    // only affects data that needs decoding.
                    fileName = sanitizeFileName(id) + "." + ext;
                    Files.write(imagesDir.resolve(fileName), data);
                }
                imageFileMap.put(id, fileName);
            } catch (Exception ex) {
                // Any failure while decoding or writing falls back to a transparent PNG, so the
                // page still has a file to point at.
                log.error("写入页面图片失败: {}", id, ex);
                // 退回占位图
                String fallback = sanitizeFileName(id) + ".png";
                try {
                    writeTransparentPlaceholder(imagesDir.resolve(fallback), Math.max((int)img.getWidth(), 1), Math.max((int)img.getHeight(), 1));
                } catch (IOException e) {}
                imageFileMap.put(id, fallback);
            }
        }
    }
    
    /**
     * 生成单页 XHTML。
     * imageFileMap: 原始 imageId -> 实际文件名（可能经过格式转换）
     */
    private String generatePageXhtml(IntermediateDocument.PageContent page,
                                    IntermediateDocument.PageDimension dim,
                                    IntermediateDocument document,
                                    int pageNumber,
                                    Map<String, String> imageFileMap) {
        // Builds one page as XHTML. Elements are emitted in a fixed order: background, images,
        // text blocks, tables, then a single SVG layer. Images and text blocks carry their own
        // z-index, so their stacking order among themselves does not depend on this emit order.
        StringBuilder xhtml = new StringBuilder();
        
        xhtml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xhtml.append("<!DOCTYPE html>\n");
        xhtml.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">\n");
        xhtml.append("<head>\n");
        xhtml.append("  <meta charset=\"UTF-8\"/>\n");
        // The viewport uses whole numbers. For example, a 595.3 by 841.9 page gives width=595,
        // height=841, while the body style keeps the exact point values.
        xhtml.append("  <meta name=\"viewport\" content=\"width=").append((int)dim.getWidth())
             .append(", height=").append((int)dim.getHeight()).append("\"/>\n");
        xhtml.append("  <title>Page ").append(pageNumber).append("</title>\n");
        xhtml.append("  <link rel=\"stylesheet\" type=\"text/css\" href=\"../styles/styles.css\"/>\n");
        xhtml.append("</head>\n");
        // Sizing the body in points matches the pt units used for all element coordinates below.
        xhtml.append("<body style=\"width:").append(dim.getWidth()).append("pt;height:")
             .append(dim.getHeight()).append("pt;\">\n");
        xhtml.append("  <div class=\"page-container\">\n");
        
        // 渲染背景色
        if (page.getBackgroundColor() != null) {
            // The background is emitted first and has no z-index, so later positioned siblings
            // paint over it.
            xhtml.append("    <div style=\"position:absolute;left:0;top:0;width:100%;height:100%;")
                 .append("background-color:").append(cssValue(page.getBackgroundColor())).append(";\"></div>\n");
        }
        
        // 渲染图片元素
        if (page.getImages() != null) {
            for (IntermediateDocument.ImageElement img : page.getImages()) {
                xhtml.append("    <img class=\"image-element\" ");
                // 使用 imageFileMap 中的实际文件名（ensurePageImages 已保证存在）
                String fileName = imageFileMap != null ? imageFileMap.get(img.getImageId()) : null;
                if (fileName == null) {
                    // 回退逻辑
                    String ext = "png";
                    // This fallback rebuilds the name the way copyImages would for unconverted
                    // data. Unrecognised bytes are assumed to have been saved as PNG.
                    byte[] imgData = document.getImages().get(img.getImageId());
                    if (imgData != null) {
                        String detectedExt = detectImageFormat(imgData);
                        ext = "bin".equals(detectedExt) ? "png" : detectedExt;
                    }
                    fileName = sanitizeFileName(img.getImageId()) + "." + ext;
                }
                xhtml.append("src=\"../images/").append(fileName).append("\" ");
                // Coordinates are absolute from the page's top-left corner, in points, because
                // .image-element is position:absolute inside the relative page container.
                xhtml.append("style=\"left:").append(img.getX()).append("pt;");
                xhtml.append("top:").append(img.getY()).append("pt;");
                xhtml.append("width:").append(img.getWidth()).append("pt;");
                xhtml.append("height:").append(img.getHeight()).append("pt;");
                // Rotation is written only when nonzero, and opacity only below 1, so default
                // elements keep short style attributes.
                if (img.getRotation() != 0) {
                    xhtml.append("transform:rotate(").append(img.getRotation()).append("deg);");
                }
                if (img.getOpacity() < 1.0f) {
                    xhtml.append("opacity:").append(img.getOpacity()).append(";");
                }
                // z-index is always written, including 0, so stacking among images and text blocks
                // follows the document values rather than emit order.
                xhtml.append("z-index:").append(img.getZIndex()).append(";");
                xhtml.append("\"");
                if (img.getAltText() != null) {
                    xhtml.append(" alt=\"").append(escapeXml(img.getAltText())).append("\"");
                }
                xhtml.append("/>\n");
            }
        }
        
        // 渲染文本块
        if (page.getTextBlocks() != null) {
            // Each text block becomes one absolutely positioned div. Its inline style overrides
            // any properties it shares with the referenced .style- class.
            for (IntermediateDocument.TextBlock block : page.getTextBlocks()) {
                xhtml.append("    <div class=\"text-block");
                // The class suffix is built with sanitizeClassName, which is also used when the
                // stylesheet class is written, so both ends produce the same name.
                if (block.getStyleId() != null) {
                    xhtml.append(" style-").append(sanitizeClassName(block.getStyleId()));
                }
                xhtml.append("\" ");
                // The paragraph id is XML-escaped but not sanitized, so it appears in the id
                // attribute exactly as given.
                if (block.getParagraphId() != null) {
                    xhtml.append("id=\"").append(escapeXml(block.getParagraphId())).append("\" ");
                }
                xhtml.append("style=\"");
                xhtml.append("left:").append(block.getX()).append("pt;");
                xhtml.append("top:").append(block.getY()).append("pt;");
                xhtml.append("width:").append(block.getWidth()).append("pt;");
                // A height of zero or less is left out so the div grows with its text. Width is
                // always written, so wrapping stays within the block.
                if (block.getHeight() > 0) {
                    xhtml.append("height:").append(block.getHeight()).append("pt;");
                }
                if (block.getFontName() != null) {
                    xhtml.append("font-family:'").append(escapeCSS(block.getFontName())).append("';");
                }
                if (block.getFontSize() > 0) {
                    xhtml.append("font-size:").append(block.getFontSize()).append("pt;");
                }
                if (block.getFontColor() != null) {
                    xhtml.append("color:").append(cssValue(block.getFontColor())).append(";");
                }
                if (block.isBold()) xhtml.append("font-weight:bold;");
                if (block.isItalic()) xhtml.append("font-style:italic;");
                if (block.isUnderline()) xhtml.append("text-decoration:underline;");
                if (block.getLineHeight() > 0) {
                    xhtml.append("line-height:").append(block.getLineHeight()).append("pt;");
                }
                // Letter spacing is emitted for any nonzero value, including negative values that
                // tighten text. Text indent is emitted only when positive.
                if (block.getLetterSpacing() != 0) {
                    xhtml.append("letter-spacing:").append(block.getLetterSpacing()).append("pt;");
                }
                if (block.getTextIndent() > 0) {
                    xhtml.append("text-indent:").append(block.getTextIndent()).append("pt;");
                }
                if (block.getAlignment() != null) {
                    xhtml.append("text-align:").append(cssValue(block.getAlignment())).append(";");
                }
                if (block.getRotation() != 0) {
                    xhtml.append("transform:rotate(").append(block.getRotation()).append("deg);");
                }
                xhtml.append("z-index:").append(block.getZIndex()).append(";");
                xhtml.append("\">");
                
                // Only levels 1 to 6 exist as HTML heading tags. A heading flag with any other
                // level falls back to plain escaped text inside the div.
                if (block.isHeading() && block.getHeadingLevel() >= 1 && block.getHeadingLevel() <= 6) {
                    xhtml.append("<h").append(block.getHeadingLevel()).append(">");
                    xhtml.append(escapeXml(block.getText()));
                    xhtml.append("</h").append(block.getHeadingLevel()).append(">");
                } else {
                    xhtml.append(escapeXml(block.getText()));
                }
                
                xhtml.append("</div>\n");
            }
        }
        
        // 渲染表格
        if (page.getTables() != null) {
            // Each table is an absolutely positioned table element. Its rows are rebuilt from the
            // flat cell list using each cell's row and column numbers.
            for (IntermediateDocument.TableElement table : page.getTables()) {
                xhtml.append("    <table class=\"table-element\" style=\"");
                xhtml.append("left:").append(table.getX()).append("pt;");
                xhtml.append("top:").append(table.getY()).append("pt;");
                xhtml.append("width:").append(table.getWidth()).append("pt;");
                if (table.getBorderWidth() > 0) {
                    // The table border width is written in px, while its position and width are in
                    // pt.
                    xhtml.append("border:").append(table.getBorderWidth()).append("px solid ");
                    xhtml.append(table.getBorderColor() != null ? cssValue(table.getBorderColor()) : "#000").append(";");
                }
                xhtml.append("\">\n");
                
                // 组织单元格
                Map<Integer, List<IntermediateDocument.TableCell>> rowMap = new TreeMap<>();
                if (table.getCells() != null) {
                    for (IntermediateDocument.TableCell cell : table.getCells()) {
                        // Cells are grouped by row number in a TreeMap, so rows come out in
                        // ascending order whatever order the cells arrive in. For example, cells
                        // with rows 2, 0 and 1 produce tr elements for rows 0, 1 and 2.
                        rowMap.computeIfAbsent(cell.getRow(), k -> new ArrayList<>()).add(cell);
                    }
                }
                
                for (Map.Entry<Integer, List<IntermediateDocument.TableCell>> rowEntry : rowMap.entrySet()) {
                    xhtml.append("      <tr>\n");
                    
                    List<IntermediateDocument.TableCell> cells = rowEntry.getValue();
                    // Within a row, cells are ordered by column. Gaps in column numbers are not
                    // padded, so a row holding only columns 0 and 3 renders as two adjacent td
                    // elements.
                    cells.sort(Comparator.comparingInt(IntermediateDocument.TableCell::getColumn));
                    
                    for (IntermediateDocument.TableCell cell : cells) {
                        xhtml.append("        <td class=\"table-cell\"");
                        // Span attributes are written only above 1, which is also the HTML
                        // default.
                        if (cell.getRowSpan() > 1) {
                            xhtml.append(" rowspan=\"").append(cell.getRowSpan()).append("\"");
                        }
                        if (cell.getColSpan() > 1) {
                            xhtml.append(" colspan=\"").append(cell.getColSpan()).append("\"");
                        }
                        
                        StringBuilder cellStyle = new StringBuilder();
                        if (cell.getWidth() > 0) {
                            cellStyle.append("width:").append(cell.getWidth()).append("pt;");
                        }
                        if (cell.getHeight() > 0) {
                            cellStyle.append("height:").append(cell.getHeight()).append("pt;");
                        }
                        if (cell.getBackgroundColor() != null) {
                            cellStyle.append("background-color:").append(cssValue(cell.getBackgroundColor())).append(";");
                        }
                        if (cell.getVerticalAlign() != null) {
                            cellStyle.append("vertical-align:").append(cssValue(cell.getVerticalAlign())).append(";");
                        }
                        // The style attribute is added only when at least one cell property was
                        // set.
                        if (cellStyle.length() > 0) {
                            xhtml.append(" style=\"").append(cellStyle).append("\"");
                        }
                        
                        xhtml.append(">");
                        // The text of a cell's blocks is concatenated with no separator, so blocks
                        // "A" and "B" render as "AB". Their positions and styles are not used
                        // here.
                        if (cell.getContent() != null) {
                            for (IntermediateDocument.TextBlock tb : cell.getContent()) {
                                xhtml.append(escapeXml(tb.getText()));
                            }
                        }
                        xhtml.append("</td>\n");
                    }
                    
                    xhtml.append("      </tr>\n");
                }
                
                xhtml.append("    </table>\n");
            }
        }
        
        // 渲染矢量图形（SVG 嵌入）
        if (page.getVectors() != null && !page.getVectors().isEmpty()) {
            // All vector paths of a page share one SVG layer that covers the whole page. Path
            // coordinates therefore use that layer's default user units, measured from the page's
            // top-left corner.
            xhtml.append("    <svg style=\"position:absolute;left:0;top:0;width:100%;height:100%;\" ");
            xhtml.append("xmlns=\"http://www.w3.org/2000/svg\">\n");
            
            for (IntermediateDocument.VectorPath vector : page.getVectors()) {
                // Path data and colours are XML-escaped for the attribute but otherwise passed to
                // SVG unchanged.
                xhtml.append("      <path d=\"").append(escapeXml(vector.getPathData())).append("\" ");
                if (vector.getFillColor() != null) {
                    xhtml.append("fill=\"").append(escapeXml(vector.getFillColor())).append("\" ");
                } else {
                    // A missing fill becomes fill="none", so a path with no fill colour is drawn
                    // as an outline and not as a black area.
                    xhtml.append("fill=\"none\" ");
                }
                if (vector.getStrokeColor() != null) {
                    xhtml.append("stroke=\"").append(escapeXml(vector.getStrokeColor())).append("\" ");
                }
                if (vector.getStrokeWidth() > 0) {
                    xhtml.append("stroke-width=\"").append(vector.getStrokeWidth()).append("\" ");
                }
                xhtml.append("/>\n");
            }
            
            xhtml.append("    </svg>\n");
        }
        
        xhtml.append("  </div>\n");
        xhtml.append("</body>\n");
        xhtml.append("</html>");
        
        return xhtml.toString();
    }
    
    /**
     * 生成封面页
     */
    private String generateCoverPage(Path pagesDir, IntermediateDocument document, Map<String, String> imageFileMap) throws IOException {
        // Returns the cover page file name, or null when there is no cover. content.opf uses that
        // result to decide whether to add a cover item and a first spine entry.
        IntermediateDocument.DocumentMetadata meta = document.getMetadata();
        if (meta == null || meta.getCoverImageId() == null) {
            return null;
        }

        IntermediateDocument.PageDimension dim = document.getDimension();
        if (dim == null) dim = IntermediateDocument.PageDimension.A4();

        String coverId = meta.getCoverImageId();
        // 优先使用 imageFileMap 中的实际文件名
        String imgFile = imageFileMap != null ? imageFileMap.get(coverId) : null;
        // An id not found in the map is looked up directly in the document's images. The file name
        // is then rebuilt in the same way as the page fallback.
        if (imgFile == null) {
            byte[] coverData = document.getImages().get(coverId);
            // A cover id with no image bytes produces no cover page and a null result, so the book
            // starts at page one.
            if (coverData == null) return null;
            String imgExt = detectImageFormat(coverData);
            imgFile = sanitizeFileName(coverId) + "." + ("bin".equals(imgExt) ? "png" : imgExt);
        }

        StringBuilder xhtml = new StringBuilder();
        xhtml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xhtml.append("<!DOCTYPE html>\n");
        xhtml.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");
        xhtml.append("<head>\n");
        xhtml.append("  <meta charset=\"UTF-8\"/>\n");
        xhtml.append("  <title>Cover</title>\n");
        xhtml.append("</head>\n");
        xhtml.append("<body style=\"margin:0;padding:0;\">\n");
        xhtml.append("  <img src=\"../images/").append(imgFile).append("\" ");
        xhtml.append("style=\"width:100%;height:100%;\" alt=\"Cover\"/>\n");
        xhtml.append("</body>\n");
        xhtml.append("</html>");

        // The cover is written into the pages folder next to the regular pages, so its ../images/
        // link resolves the same way theirs does.
        String fileName = "cover.xhtml";
        Files.write(pagesDir.resolve(fileName), xhtml.toString().getBytes(StandardCharsets.UTF_8));
        return fileName;
    }
    
    /**
     * 生成 content.opf 包文件
     */
    private void generateContentOpf(Path oebps, IntermediateDocument document,
                                    List<String> imageFiles, List<String> fontFiles,
                                    List<String> pageFiles, String coverFile) throws IOException {
        // Writes the package document. The metadata declares the book pre-paginated, the manifest
        // lists every written file, and the spine sets reading order to the optional cover
        // followed by the pages in list order.
        StringBuilder opf = new StringBuilder();
        IntermediateDocument.DocumentMetadata meta = document.getMetadata();
        IntermediateDocument.PageDimension dim = document.getDimension();
        if (dim == null) dim = IntermediateDocument.PageDimension.A4();
        
        // A new identifier is created on each render, so rendering the same document twice gives
        // two books with different identifiers.
        String uuid = UUID.randomUUID().toString();
        
        opf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        opf.append("<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">\n");
        
        // 元数据
        opf.append("  <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" ");
        opf.append("xmlns:dcterms=\"http://purl.org/dc/terms/\">\n");
        opf.append("    <dc:identifier id=\"uid\">urn:uuid:").append(uuid).append("</dc:identifier>\n");
        opf.append("    <dc:title>").append(meta != null && meta.getTitle() != null 
            ? escapeXml(meta.getTitle()) : "Untitled").append("</dc:title>\n");
        opf.append("    <dc:language>").append(meta != null && meta.getLanguage() != null 
            ? escapeXml(meta.getLanguage()) : "en").append("</dc:language>\n");
        if (meta != null) {
            if (meta.getAuthor() != null) {
                opf.append("    <dc:creator>").append(escapeXml(meta.getAuthor())).append("</dc:creator>\n");
            }
            if (meta.getPublisher() != null) {
                opf.append("    <dc:publisher>").append(escapeXml(meta.getPublisher())).append("</dc:publisher>\n");
            }
            if (meta.getDescription() != null) {
                opf.append("    <dc:description>").append(escapeXml(meta.getDescription())).append("</dc:description>\n");
            }
        }
        // The ISO instant string is cut after the seconds, which drops any fraction and the
        // trailing Z, and then Z is added back. The value therefore always has whole-second
        // precision.
        opf.append("    <meta property=\"dcterms:modified\">").append(Instant.now().toString().substring(0, 19)).append("Z</meta>\n");
        // pre-paginated layout makes reading systems show each page at its fixed size instead of
        // reflowing text.
        opf.append("    <meta property=\"rendition:layout\">pre-paginated</meta>\n");
        opf.append("    <meta property=\"rendition:spread\">auto</meta>\n");
        opf.append("    <meta name=\"fixed-layout\" content=\"true\"/>\n");
        // The width and height are truncated the same way as in each page's viewport meta, so the
        // two values agree.
        opf.append("    <meta name=\"original-resolution\" content=\"")
           .append((int)dim.getWidth()).append("x").append((int)dim.getHeight()).append("\"/>\n");
        opf.append("  </metadata>\n");
        
        // 清单
        opf.append("  <manifest>\n");
        // The nav item must carry properties="nav" so EPUB3 readers can find the navigation
        // document. The ncx item id must match the spine's toc attribute.
        opf.append("    <item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>\n");
        opf.append("    <item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n");
        opf.append("    <item id=\"css\" href=\"styles/styles.css\" media-type=\"text/css\"/>\n");
        
        // 封面
        if (coverFile != null) {
            opf.append("    <item id=\"cover\" href=\"pages/").append(coverFile)
               .append("\" media-type=\"application/xhtml+xml\"/>\n");
        }
        
        // 页面
        for (int i = 0; i < pageFiles.size(); i++) {
            // Item ids are page1, page2 and so on, matching the itemref idrefs emitted in the
            // spine below.
            opf.append("    <item id=\"page").append(i + 1).append("\" href=\"pages/")
               .append(pageFiles.get(i)).append("\" media-type=\"application/xhtml+xml\"/>\n");
        }
        
        // 图片
        for (String img : imageFiles) {
            String mediaType = getImageMediaType(img);
            // Image ids are derived from the file name, so "cover.png" becomes img-cover-png, and
            // a name starting with a digit gets a prefix, as in "1.png" to img-id-1-png.
            opf.append("    <item id=\"img-").append(sanitizeId(img)).append("\" href=\"images/")
               .append(img).append("\" media-type=\"").append(mediaType).append("\"/>\n");
        }
        
        // 字体
        for (String font : fontFiles) {
            String mediaType = getFontMediaType(font);
            // Font items follow the same id scheme with a font- prefix. Their media type comes
            // from the file extension.
            opf.append("    <item id=\"font-").append(sanitizeId(font)).append("\" href=\"fonts/")
               .append(font).append("\" media-type=\"").append(mediaType).append("\"/>\n");
        }
        
        opf.append("  </manifest>\n");
        
        // 阅读顺序
        opf.append("  <spine toc=\"ncx\">\n");
        // The cover, when present, is placed first in reading order, before page1.
        if (coverFile != null) {
            opf.append("    <itemref idref=\"cover\"/>\n");
        }
        for (int i = 0; i < pageFiles.size(); i++) {
            opf.append("    <itemref idref=\"page").append(i + 1).append("\"/>\n");
        }
        opf.append("  </spine>\n");
        
        opf.append("</package>");
        
        Files.write(oebps.resolve("content.opf"), opf.toString().getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * 生成 toc.ncx
     */
    private void generateTocNcx(Path oebps, IntermediateDocument document, List<String> pageFiles) throws IOException {
        // Writes the NCX table of contents. It follows the document's TOC tree when one exists,
        // and otherwise lists one entry per page.
        StringBuilder ncx = new StringBuilder();
        IntermediateDocument.DocumentMetadata meta = document.getMetadata();
        
        ncx.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        ncx.append("<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n");
        ncx.append("  <head>\n");
        // This identifier is generated separately from the one in content.opf.
        ncx.append("    <meta name=\"dtb:uid\" content=\"").append(UUID.randomUUID()).append("\"/>\n");
        ncx.append("    <meta name=\"dtb:depth\" content=\"1\"/>\n");
        // Both page counts are the number of page files, excluding the cover.
        ncx.append("    <meta name=\"dtb:totalPageCount\" content=\"").append(pageFiles.size()).append("\"/>\n");
        ncx.append("    <meta name=\"dtb:maxPageNumber\" content=\"").append(pageFiles.size()).append("\"/>\n");
        ncx.append("  </head>\n");
        ncx.append("  <docTitle>\n");
        ncx.append("    <text>").append(meta != null && meta.getTitle() != null 
            ? escapeXml(meta.getTitle()) : "Untitled").append("</text>\n");
        ncx.append("  </docTitle>\n");
        ncx.append("  <navMap>\n");
        
        // 如果有目录结构则使用，否则按页创建
        List<IntermediateDocument.TocEntry> toc = document.getTableOfContents();
        // A non-empty TOC replaces the per-page list completely, so pages that no TOC entry points
        // to get no navPoint.
        if (toc != null && !toc.isEmpty()) {
            // A one-element array lets recursive calls share and advance one counter. For example,
            // entry A with children B and C, followed by D, gets playOrder 1, 2, 3, 4 in
            // depth-first order.
            int[] playOrder = {1};
            for (IntermediateDocument.TocEntry entry : toc) {
                generateNcxNavPoint(ncx, entry, playOrder, pageFiles, 2);
            }
        } else {
            // Without a TOC, navPoint ids and playOrder are both the 1-based page index.
            for (int i = 0; i < pageFiles.size(); i++) {
                ncx.append("    <navPoint id=\"nav").append(i + 1)
                   .append("\" playOrder=\"").append(i + 1).append("\">\n");
                ncx.append("      <navLabel><text>Page ").append(i + 1).append("</text></navLabel>\n");
                ncx.append("      <content src=\"pages/").append(pageFiles.get(i)).append("\"/>\n");
                ncx.append("    </navPoint>\n");
            }
        }
        
        ncx.append("  </navMap>\n");
        ncx.append("</ncx>");
        
        Files.write(oebps.resolve("toc.ncx"), ncx.toString().getBytes(StandardCharsets.UTF_8));
    }
    
    private void generateNcxNavPoint(StringBuilder ncx, IntermediateDocument.TocEntry entry, 
                                    int[] playOrder, List<String> pageFiles, int indent) {
        String spaces = " ".repeat(indent);
        // The 1-based page number is clamped into the valid range. With 5 pages, page 0 maps to
        // index 0 (page0001) and page 9 maps to index 4 (page0005). The list must be non-empty for
        // pageFiles.get to succeed.
        int pageIndex = Math.max(0, Math.min(entry.getPageNumber() - 1, pageFiles.size() - 1));
        
        ncx.append(spaces).append("<navPoint id=\"nav").append(playOrder[0])
           .append("\" playOrder=\"").append(playOrder[0]++).append("\">\n");
        ncx.append(spaces).append("  <navLabel><text>").append(escapeXml(entry.getTitle())).append("</text></navLabel>\n");
        ncx.append(spaces).append("  <content src=\"pages/").append(pageFiles.get(pageIndex)).append("\"/>\n");
        
        if (entry.getChildren() != null) {
            for (IntermediateDocument.TocEntry child : entry.getChildren()) {
                generateNcxNavPoint(ncx, child, playOrder, pageFiles, indent + 2);
            }
        }
        
        ncx.append(spaces).append("</navPoint>\n");
    }
    
    /**
     * 生成 nav.xhtml (EPUB3 导航文档)
     */
    private void generateNavXhtml(Path oebps, IntermediateDocument document, List<String> pageFiles) throws IOException {
        // Writes the EPUB3 navigation document as an ordered list. Its per-page fallback and TOC
        // rules match generateTocNcx.
        StringBuilder nav = new StringBuilder();
        
        nav.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        nav.append("<!DOCTYPE html>\n");
        nav.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">\n");
        nav.append("<head>\n");
        nav.append("  <meta charset=\"UTF-8\"/>\n");
        nav.append("  <title>Navigation</title>\n");
        nav.append("</head>\n");
        nav.append("<body>\n");
        nav.append("  <nav epub:type=\"toc\" id=\"toc\">\n");
        nav.append("    <h1>Table of Contents</h1>\n");
        nav.append("    <ol>\n");
        
        List<IntermediateDocument.TocEntry> toc = document.getTableOfContents();
        // As in the NCX, a non-empty TOC is used instead of the per-page list.
        if (toc != null && !toc.isEmpty()) {
            for (IntermediateDocument.TocEntry entry : toc) {
                generateNavEntry(nav, entry, pageFiles, 3);
            }
        } else {
            for (int i = 0; i < pageFiles.size(); i++) {
                nav.append("      <li><a href=\"pages/").append(pageFiles.get(i))
                   .append("\">Page ").append(i + 1).append("</a></li>\n");
            }
        }
        
        nav.append("    </ol>\n");
        nav.append("  </nav>\n");
        nav.append("</body>\n");
        nav.append("</html>");
        
        Files.write(oebps.resolve("nav.xhtml"), nav.toString().getBytes(StandardCharsets.UTF_8));
    }
    
    private void generateNavEntry(StringBuilder nav, IntermediateDocument.TocEntry entry, 
                                 List<String> pageFiles, int indent) {
        // The level argument is doubled into spaces, so top-level entries (level 3) get 6 spaces
        // and their children (level 5) get 10. This affects only layout, not structure.
        String spaces = " ".repeat(indent * 2);
        int pageIndex = Math.max(0, Math.min(entry.getPageNumber() - 1, pageFiles.size() - 1));
        
        // Page numbers are clamped in the same way as in generateNcxNavPoint, so both tables of
        // contents link to the same page for each entry.
        nav.append(spaces).append("<li><a href=\"pages/").append(pageFiles.get(pageIndex))
           .append("\">").append(escapeXml(entry.getTitle())).append("</a>");
        
        if (entry.getChildren() != null && !entry.getChildren().isEmpty()) {
            // Children are written as an ol nested inside the parent's li, which is the nesting
            // the EPUB3 nav format expects.
            nav.append("\n").append(spaces).append("  <ol>\n");
            for (IntermediateDocument.TocEntry child : entry.getChildren()) {
                generateNavEntry(nav, child, pageFiles, indent + 2);
            }
            // The trailing spaces indent the parent's closing li to line up with its opening tag.
            nav.append(spaces).append("  </ol>\n").append(spaces);
        }
        
        nav.append("</li>\n");
    }
    
    /**
     * 将目录打包为 EPUB 文件
     */
    private void packEpub(Path tempDir, String outputPath) throws IOException {
        // The output file is created or overwritten directly. Closing the try-with-resources
        // stream writes the zip's central directory, even when an entry fails.
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputPath)))) {
            // mimetype 必须第一个且未压缩
            ZipEntry mimetypeEntry = new ZipEntry("mimetype");
            // A STORED entry needs its size, compressed size and CRC set before putNextEntry, or
            // ZipOutputStream rejects it. Writing it first and uncompressed lets readers identify
            // the file type from a fixed position at the start.
            mimetypeEntry.setMethod(ZipEntry.STORED);
            byte[] mimetypeData = EPUB_MIMETYPE.getBytes(StandardCharsets.US_ASCII);
            mimetypeEntry.setSize(mimetypeData.length);
            mimetypeEntry.setCompressedSize(mimetypeData.length);
            // The CRC is computed from the same bytes that are written next, so the header and the
            // data match.
            mimetypeEntry.setCrc(getCrc32(mimetypeData));
            zos.putNextEntry(mimetypeEntry);
            zos.write(mimetypeData);
            zos.closeEntry();
            
            // 添加其他文件
            Files.walk(tempDir)
                .filter(Files::isRegularFile)
                .filter(p -> !p.getFileName().toString().equals("mimetype"))
                .forEach(path -> {
                    try {
                        // Entry names are relative to the temporary root and use forward slashes.
                        // On Windows, OEBPS\pages\page0001.xhtml becomes
                        // OEBPS/pages/page0001.xhtml.
                        String entryName = tempDir.relativize(path).toString().replace("\\", "/");
                        ZipEntry entry = new ZipEntry(entryName);
                        // All other files are compressed, in the order Files.walk visits them. Zip
                        // readers locate entries by name, so that order does not matter.
                        entry.setMethod(ZipEntry.DEFLATED);
                        zos.putNextEntry(entry);
                        Files.copy(path, zos);
                        zos.closeEntry();
                    } catch (IOException e) {
                        log.error("添加文件到 EPUB 失败: {}", path, e);
                        // A missing or cut entry leaves a broken EPUB, so the render fails.
                        throw new java.io.UncheckedIOException(e);
                    }
                });
        }
    }
    
    private long getCrc32(byte[] data) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(data);
        return crc.getValue();
    }
    
    /**
     * Identifies the format only from the first bytes: a four-byte PNG signature, a three-byte
     * JPEG signature, a four-byte GIF prefix, or a four-byte container prefix that is reported as
     * webp. Anything else, and any input shorter than four bytes, including null, returns "bin".
     */
    private String detectImageFormat(byte[] data) {
        if (data == null || data.length < 4) {
            return "bin";
        }
        if (data[0] == (byte) 0x89 && data[1] == 0x50 && data[2] == 0x4E && data[3] == 0x47) {
            return "png";
        }
        if (data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 && data[2] == (byte) 0xFF) {
            return "jpg";
        }
        if (data[0] == 0x47 && data[1] == 0x49 && data[2] == 0x46 && data[3] == 0x38) {
            return "gif";
        }
        // Only the four-byte container prefix is checked here, so any data with that prefix is
        // named webp.
        if (data[0] == 0x52 && data[1] == 0x49 && data[2] == 0x46 && data[3] == 0x46) {
            return "webp";
        }
        return "bin";
    }
    
    private String getImageMediaType(String fileName) {
        // The text after the last dot is taken in lowercase. A name with no dot, such as
        // "unnamed", is used whole and falls to the default type.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "svg": return "image/svg+xml";
            case "webp": return "image/webp";
            default: return "application/octet-stream";
        }
    }
    
    private String getFontMediaType(String fileName) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "ttf": return "font/ttf";
            case "otf": return "font/otf";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            default: return "application/octet-stream";
        }
    }

    /**
     * Writes a PNG of at least 1 by 1 pixels. For example, a size of 0 by -3 is raised to 1 by 1.
     */
    private void writeTransparentPlaceholder(Path out, int w, int h) throws IOException {
        int width = Math.max(w, 1);
        int height = Math.max(h, 1);
        // A new ARGB image has all pixels zero, which includes alpha zero, so the placeholder is
        // fully transparent.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        ImageIO.write(img, "png", out.toFile());
    }

    private void writeJpeg(java.awt.image.BufferedImage img, Path out, float quality) throws IOException {
        // The first registered JPEG writer is used. The output file is created or truncated by
        // createImageOutputStream before anything is encoded.
        javax.imageio.ImageWriter writer = javax.imageio.ImageIO.getImageWritersByFormatName("jpeg").next();
        javax.imageio.stream.ImageOutputStream ios = javax.imageio.ImageIO.createImageOutputStream(out.toFile());
        writer.setOutput(ios);
        javax.imageio.plugins.jpeg.JPEGImageWriteParam param = new javax.imageio.plugins.jpeg.JPEGImageWriteParam(java.util.Locale.getDefault());
        // Compression quality can be set only after switching to explicit mode; otherwise
        // setCompressionQuality throws IllegalStateException.
        param.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
        // Quality is clamped to 0.1 to 1.0. For example, 1.5 becomes 1.0 and 0.05 becomes 0.1.
        float q = Math.max(0.1f, Math.min(quality, 1.0f));
        param.setCompressionQuality(q);
        try {
            // No stream metadata and no thumbnails or image metadata are written.
            writer.write(null, new javax.imageio.IIOImage(img, null, null), param);
        } finally {
            // The stream is closed and the writer disposed even when encoding throws.
            ios.close();
            writer.dispose();
        }
    }
    
    /**
     * Shared by the three sanitizers. Null returns the given default, and each character outside
     * ASCII letters, digits, underscore and hyphen is replaced by one copy of replaceChar.
     */
    private String sanitize(String name, String defaultValue, String replaceChar, boolean addPrefix) {
        if (name == null) return defaultValue;
        // For example, "fig 1.png" becomes fig_1_png as a file name and fig-1-png as a class name
        // or id. Each non-ASCII code point is also replaced, so an all-CJK name becomes a run of
        // replacement characters.
        String sanitized = name.replaceAll("[^a-zA-Z0-9_\\-]", replaceChar);
        // XML ids may not start with a digit, so ids get an "id-" prefix in that case. For
        // example, "3-png" becomes id-3-png.
        if (addPrefix && sanitized.matches("^[0-9].*")) {
            sanitized = "id-" + sanitized;
        }
        return sanitized;
    }

    private String sanitizeFileName(String name) {
        // The result is used as the base of every image and font file name. Any extension is added
        // by the caller after sanitizing.
        return sanitize(name, "unnamed", "_", false);
    }

    private String sanitizeClassName(String name) {
        return sanitize(name, "unknown", "-", false);
    }

    private String sanitizeId(String name) {
        return sanitize(name, "unknown", "-", true);
    }
    
    private String escapeXml(String text) {
        if (text == null) return "";
        // '&' must be replaced first. Doing it later would turn the "&lt;" produced for '<' into
        // "&amp;lt;". The result can sit in element text and in single- or double-quoted
        // attributes.
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;")
                   .replace("'", "&#39;");
    }
    
    private String escapeCSS(String text) {
        if (text == null) return "";
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again.
        // For example, O'Neil becomes O\'Neil inside the single-quoted font-family value.
        return text.replace("\\", "\\\\")
                   .replace("'", "\\'")
                   .replace("\"", "\\\"");
    }

    private String cssValue(String value) {
        if (value == null) return "";
        // Characters that could end a CSS declaration or rule, or a quoted attribute, are removed
        // instead of escaped. For example, "red;x" becomes "redx".
        return value.replaceAll("[;{}<>\"'\\\\&]", "");
    }
    
    /**
     * Deletes the temporary build tree and logs failures instead of throwing, so cleanup problems
     * never replace render's own result or exception.
     */
    private void deleteDirectory(Path dir) {
        try {
            // Sorting paths in reverse order puts each file or subfolder before the folder that
            // contains it, so every directory is empty by the time it is deleted.
            Files.walk(dir)
                .sorted(Comparator.reverseOrder())
                .forEach(path -> {
                    try {
                        Files.delete(path);
                    } catch (IOException e) {
                        // A failure on one path is logged and the remaining paths are still
                        // attempted.
                        log.warn("删除临时文件失败: {}", path);
                    }
                });
        } catch (IOException e) {
            log.warn("清理临时目录失败: {}", dir);
        }
    }
}
