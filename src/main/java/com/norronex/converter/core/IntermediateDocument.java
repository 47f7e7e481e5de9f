/*
 * Holds one document in a format-neutral form that a parser fills and a renderer reads. Each page
 * carries its own text blocks, images, tables and vector paths. The bytes of images and fonts are
 * stored once, at document level, in maps keyed by id or font name, and ImageElement.imageId
 * points into that map. The add and register methods create a missing collection before writing,
 * so they still work after a setter or the all-args constructor has left it null.
 * calculateComplexity reads pages and fonts and caches its result in complexityScore, so it has to
 * be called again whenever the content changes.
 */
package com.norronex.converter.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 中间文档模型
 * 解析器输出、渲染器输入的统一文档表示（坐标与尺寸单位为点）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IntermediateDocument {

    private String documentId;
    private String sourcePath;
    private String sourceFormat;
    private boolean fixedLayout;
    private PageDimension dimension;
    private DocumentMetadata metadata;

    /**
     * Builder.Default makes a built document start with an empty list. Without it the builder
     * would leave this field null, because builder fields default to null.
     */
    @Builder.Default
    private List<PageContent> pages = new ArrayList<>();

    /** 图片数据（按 imageId 索引，保持插入顺序） */
    @Builder.Default
    private Map<String, byte[]> images = new LinkedHashMap<>();

    /** 嵌入字体（按字体名索引） */
    @Builder.Default
    private Map<String, EmbeddedFont> fonts = new LinkedHashMap<>();

    /**
     * styles and tableOfContents have no default, so they stay null unless set, and readers must
     * allow for that.
     */
    private Map<String, StyleDefinition> styles;
    private List<TocEntry> tableOfContents;

    @Builder.Default
    private List<String> warnings = new ArrayList<>();

    /** 复杂度得分 (0-1)，由 calculateComplexity() 写入 */
    private double complexityScore;

    /**
     * 页数
     */
    public int getPageCount() {
        // A null list counts as zero pages instead of throwing.
        return pages == null ? 0 : pages.size();
    }

    public void addPage(PageContent page) {
        // Creating the collection lazily is needed because the @Data setter and the all-args
        // constructor can store null here.
        if (pages == null) {
            pages = new ArrayList<>();
        }
        pages.add(page);
    }

    public void addWarning(String warning) {
        if (warnings == null) {
            warnings = new ArrayList<>();
        }
        warnings.add(warning);
    }

    public void registerImage(String imageId, byte[] data) {
        if (images == null) {
            images = new LinkedHashMap<>();
        }
        // A repeated imageId replaces the stored bytes, and LinkedHashMap keeps that id at the
        // position of its first insertion.
        images.put(imageId, data);
    }

    public void registerFont(String fontName, EmbeddedFont font) {
        if (fonts == null) {
            fonts = new LinkedHashMap<>();
        }
        // A repeated font name overwrites the earlier font in the same way.
        fonts.put(fontName, font);
    }

    /**
     * 计算复杂度得分 (0-1) 并保存到 complexityScore
     * 按页平均的图片、表格、多栏页比例与文本块密度，加上字体数量，各自加权封顶后求和
     */
    public double calculateComplexity() {
        // getPageCount also counts null entries in pages, although the loop skips them, so null
        // pages lower every per-page ratio.
        int pageCount = getPageCount();
        int textBlockCount = 0;
        int imageCount = 0;
        int tableCount = 0;
        int multiColumnPages = 0;
        if (pageCount > 0) {
            for (PageContent page : pages) {
                if (page == null) {
                    continue;
                }
                // Any of a page's lists may be null, and a null list adds nothing.
                textBlockCount += page.getTextBlocks() == null ? 0 : page.getTextBlocks().size();
                imageCount += page.getImages() == null ? 0 : page.getImages().size();
                tableCount += page.getTables() == null ? 0 : page.getTables().size();
                if (page.isMultiColumn()) {
                    multiColumnPages++;
                }
            }
        }
        // With no pages the divisor is 1, not 0, so every page-based term is 0 and only the font
        // term can score.
        double pagesDivisor = Math.max(pageCount, 1);
        // Each term is capped at 1 before it is weighted, and the weights add up to 1.0. Example:
        // 4 pages, 6 images, 2 tables, 1 multi-column page, 100 text blocks and 3 fonts give
        // 0.75*0.30 + 0.5*0.25 + 0.25*0.25 + 0.5*0.10 + 0.3*0.10 = 0.225 + 0.125 + 0.0625 + 0.05 +
        // 0.03 = 0.4925.
        double score = Math.min(imageCount / pagesDivisor / 2.0, 1.0) * 0.30      // 每页 2 张图封顶
                + Math.min(tableCount / pagesDivisor, 1.0) * 0.25                  // 每页 1 个表格封顶
                + Math.min(multiColumnPages / pagesDivisor, 1.0) * 0.25            // 多栏页比例
                + Math.min(textBlockCount / pagesDivisor / 50.0, 1.0) * 0.10       // 每页 50 个文本块封顶
                + Math.min((fonts == null ? 0 : fonts.size()) / 10.0, 1.0) * 0.10; // 10 种字体封顶
        // No term is negative and the capped terms sum to at most 1, so the clamp only guards the
        // stored range.
        complexityScore = Math.max(0.0, Math.min(1.0, score));
        return complexityScore;
    }

    /**
     * 页面尺寸与页边距
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PageDimension {
        private float width;
        private float height;
        private float marginLeft;
        private float marginRight;
        private float marginTop;
        private float marginBottom;

        /** A4（595.28 x 841.89 点，边距 72 点） */
        public static PageDimension A4() {
            // The builder makes a new instance on each call, so a caller may change the result
            // without affecting any other page.
            return PageDimension.builder()
                .width(595.28f)
                .height(841.89f)
                .marginLeft(72f)
                .marginRight(72f)
                .marginTop(72f)
                .marginBottom(72f)
                .build();
        }
    }

    /**
     * 文档元数据
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DocumentMetadata {
        private String title;
        private String author;
        private String creator;
        private String subject;
        private String keywords;
        private String description;
        private String publisher;
        private String language;
        private Date creationDate;
        private Date modificationDate;
        private String coverImageId;
    }

    /**
     * 页面内容
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PageContent {
        /** 页码（从 1 开始） */
        private int pageNumber;
        /**
         * isMultiColumn is true only above 1, so 0 (the unset default) and 1 both count as a
         * single column.
         */
        private int columnCount;
        private PageDimension dimensionOverride;
        private String backgroundColor;
        private List<TextBlock> textBlocks;
        private List<ImageElement> images;
        private List<TableElement> tables;
        private List<VectorPath> vectors;

        public boolean isMultiColumn() {
            return columnCount > 1;
        }

        /** 是否含浮动图片（floatType 不是 "none"，null 也算浮动） */
        public boolean hasFloatingImages() {
            if (images == null) {
                return false;
            }
            for (ImageElement image : images) {
                // Writing "none".equals(...) avoids a null check on floatType, and the first
                // floating image ends the scan.
                if (!"none".equals(image.getFloatType())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 文本块
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TextBlock {
        private String text;
        private float x;
        private float y;
        private float width;
        private float height;
        private String fontName;
        private float fontSize;
        private String fontColor;
        private boolean bold;
        private boolean italic;
        private boolean underline;
        private boolean strikethrough;
        private boolean heading;
        private int headingLevel;
        /** left | center | right | justify */
        private String alignment;
        private float textIndent;
        private float lineHeight;
        private float letterSpacing;
        private float rotation;
        private int zIndex;
        private String styleId;
        private String paragraphId;
    }

    /**
     * 图片元素（图片数据在文档的 images 中按 imageId 查找）
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ImageElement {
        private String imageId;
        private float x;
        private float y;
        private float width;
        private float height;
        private String format;
        private int originalWidth;
        private int originalHeight;
        private int zIndex;
        /**
         * Builder.Default gives built elements an opacity of 1.0 instead of the float default of
         * 0.
         */
        @Builder.Default
        private float opacity = 1.0f;
        private float rotation;
        private String altText;
        private String floatType;
    }

    /**
     * 表格元素
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TableElement {
        private float x;
        private float y;
        private float width;
        private float height;
        private int rowCount;
        private int columnCount;
        /**
         * A flat list in which each TableCell carries its own row and column.
         */
        @Builder.Default
        private List<TableCell> cells = new ArrayList<>();
        /**
         * These are arrays, so the equals and hashCode that Lombok generates compare them by
         * content with Arrays.equals.
         */
        private float[] rowHeights;
        private float[] columnWidths;
        private float borderWidth;
        private String borderColor;
    }

    /**
     * 表格单元格
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TableCell {
        private int row;
        private int column;
        private int rowSpan;
        private int colSpan;
        private List<TextBlock> content;
        private float width;
        private float height;
        private float padding;
        private String backgroundColor;
        /** top | middle | bottom */
        private String verticalAlign;
    }

    /**
     * 目录项
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TocEntry {
        private String title;
        private int level;
        /** 目标页码（从 1 开始） */
        private int pageNumber;
        private String targetId;
        /**
         * Nested entries form a tree, and children may be null because no default is given.
         */
        private List<TocEntry> children;
    }

    /**
     * 嵌入字体
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class EmbeddedFont {
        private String fontName;
        private String fontFamily;
        private byte[] fontData;
        /** ttf | type1 | cff */
        private String format;
        private boolean embeddable;
        private boolean bold;
        private boolean italic;
        private int fontWeight;
    }

    /**
     * 命名样式定义
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class StyleDefinition {
        private String styleId;
        private String styleName;
        private String fontName;
        /**
         * These are boxed types, unlike the primitives in TextBlock, so each property can be null.
         */
        private Float fontSize;
        private String fontColor;
        private Boolean bold;
        private Boolean italic;
        private Float lineHeight;
        private String alignment;
    }

    /**
     * 矢量路径
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class VectorPath {
        private String pathData;
        private float x;
        private float y;
        private float width;
        private float height;
        private String fillColor;
        private String strokeColor;
        private float strokeWidth;
    }
}
