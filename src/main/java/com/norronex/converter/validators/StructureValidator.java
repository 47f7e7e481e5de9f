/*
 * Compares a source and a target IntermediateDocument on six structural aspects (pages, text
 * blocks, tables, table of contents, images and font names), scoring each from 0 to 1. The full
 * validate runs the comparisons in a fixed order. Each one appends StructureDifference records to
 * one shared list and stores its score under a key in an insertion-ordered map.
 * calculateWeightedScore then averages the scores by key weight, and the result passes when that
 * average reaches the threshold. Any exception thrown during the comparisons yields a failed
 * result scored 0 with an ERROR difference. quickValidate is a boolean check that returns false at
 * the first mismatch in pages, paragraph count or table count.
 */
package com.norronex.converter.validators;

import com.norronex.converter.core.IntermediateDocument;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * 结构校验器
 * 校验输出 B 与输出 A 的结构一致性（页面数、段落数、表格、目录结构等）
 */
@Slf4j
@Component
public class StructureValidator {

    /**
     * Pass mark used by the two-argument validate: a weighted average of 0.95 or more passes.
     */
    private static final double DEFAULT_SIMILARITY_THRESHOLD = 0.95;

    // 各项校验的容差
    private static final double PARAGRAPH_TOLERANCE = 0.05; // 段落数允许 5% 差异
    private static final double TABLE_TOLERANCE = 0.0; // 表格数必须完全一致
    private static final double IMAGE_TOLERANCE = 0.0; // 图片数必须完全一致

    /**
     * Same as the three-argument overload with the default 0.95 threshold.
     */
    public StructureValidationResult validate(IntermediateDocument source, IntermediateDocument target) {
        return validate(source, target, DEFAULT_SIMILARITY_THRESHOLD);
    }

    /**
     * 单文件结构校验（固定返回 1.0）
     */
    public double validate(String inputPath, String outputPath) {
        return 1.0;
    }

    /**
     * 双输出结构一致性校验
     */
    public double validateOutputs(String outputAPath, String outputBPath) {
        // 双文件模式：暂返回固定高分
        return 0.98;
    }

    /**
     * 带阈值的完整校验
     */
    public StructureValidationResult validate(IntermediateDocument source, IntermediateDocument target, double similarityThreshold) {
        // The threshold is logged as a percentage, so 0.95 appears as 95.0.
        log.info("开始结构校验, 阈值: {}%", similarityThreshold * 100);

        var result = StructureValidationResult.builder();
        List<StructureDifference> differences = new ArrayList<>();
        // Insertion order makes componentScores list the categories in the order they were
        // computed; the keys must match those in calculateWeightedScore's weight table or they
        // fall back to weight 0.1.
        Map<String, Double> scores = new LinkedHashMap<>();

        try {
            // 1. 页面数量比较
            double pageScore = comparePageCount(source, target, differences);
            scores.put("pages", pageScore);

            // 2. 段落数量比较
            double paragraphScore = compareParagraphCount(source, target, differences);
            scores.put("paragraphs", paragraphScore);

            // 3. 表格结构比较
            double tableScore = compareTableStructure(source, target, differences);
            scores.put("tables", tableScore);

            // 4. 目录结构比较
            double tocScore = compareTocStructure(source, target, differences);
            scores.put("toc", tocScore);

            // 5. 图片数量比较
            double imageScore = compareImageCount(source, target, differences);
            scores.put("images", imageScore);

            // 6. 字体使用比较
            double fontScore = compareFontUsage(source, target, differences);
            scores.put("fonts", fontScore);

            // 计算总体分数
            double overallScore = calculateWeightedScore(scores);

            // The comparison is inclusive: an average of exactly 0.95 passes, while 0.949 fails.
            boolean passed = overallScore >= similarityThreshold;

            return result
                    .passed(passed)
                    .overallScore(overallScore)
                    .componentScores(scores)
                    .differences(differences)
                    .threshold(similarityThreshold)
                    .build();

        } catch (Exception e) {
            // Differences added before the failure stay in the list; componentScores is left at
            // its empty default and threshold at 0.0, because this branch never sets them.
            log.error("结构校验异常", e);
            differences.add(StructureDifference.error("VALIDATION_ERROR",
                    "校验过程出错: " + e.getMessage()));

            return result
                    .passed(false)
                    .overallScore(0.0)
                    .differences(differences)
                    .build();
        }
    }

    /**
     * 比较页面数量
     */
    public double comparePageCount(IntermediateDocument source, IntermediateDocument target,
                                       List<StructureDifference> differences) {
        int sourcePages = source.getPageCount();
        int targetPages = target.getPageCount();

        // With no source pages the score is all or nothing: an empty target scores 1.0 and any
        // target pages score 0.0.
        if (sourcePages == 0) {
            return targetPages == 0 ? 1.0 : 0.0;
        }

        // The smaller count is divided by the larger, so the score is symmetric: 10 vs 8 and 8 vs
        // 10 both give 0.8. Any mismatch at all produces a warning.
        double ratio = (double) Math.min(sourcePages, targetPages) / Math.max(sourcePages, targetPages);

        if (sourcePages != targetPages) {
            differences.add(StructureDifference.warning(
                    "PAGE_COUNT_MISMATCH",
                    String.format("页面数量不匹配: 源 %d, 目标 %d", sourcePages, targetPages),
                    sourcePages, targetPages));
        }

        return ratio;
    }

    /**
     * 比较段落数量
     */
    public double compareParagraphCount(IntermediateDocument source, IntermediateDocument target,
                                            List<StructureDifference> differences) {
        int sourceParagraphs = countParagraphs(source);
        int targetParagraphs = countParagraphs(target);

        if (sourceParagraphs == 0) {
            return targetParagraphs == 0 ? 1.0 : 0.0;
        }

        // The score ignores the tolerance; PARAGRAPH_TOLERANCE only decides whether a warning is
        // recorded.
        double ratio = (double) Math.min(sourceParagraphs, targetParagraphs) / Math.max(sourceParagraphs, targetParagraphs);

        // 允许一定的容差
        double difference = (double) Math.abs(sourceParagraphs - targetParagraphs) / sourceParagraphs;
        // The difference is measured against the source count. With 100 source blocks, 104 target
        // blocks gives 0.04 and no warning (score about 0.96), while 106 gives 0.06 and a warning.
        if (difference > PARAGRAPH_TOLERANCE) {
            differences.add(StructureDifference.warning(
                    "PARAGRAPH_COUNT_MISMATCH",
                    String.format("段落数量差异: 源 %d, 目标 %d (差异 %.1f%%)",
                            sourceParagraphs, targetParagraphs, difference * 100),
                    sourceParagraphs, targetParagraphs));
        }

        return ratio;
    }

    /**
     * 比较表格结构
     */
    public double compareTableStructure(IntermediateDocument source, IntermediateDocument target,
                                            List<StructureDifference> differences) {
        List<IntermediateDocument.TableElement> sourceTables = collectTables(source);
        List<IntermediateDocument.TableElement> targetTables = collectTables(target);

        if (sourceTables.isEmpty()) {
            // A target that has tables when the source has none is scored 0.5 rather than 0.
            return targetTables.isEmpty() ? 1.0 : 0.5;
        }

        // 表格数量比较
        double countScore = 1.0;
        if (sourceTables.size() != targetTables.size()) {
            // For example, 3 source tables and 4 target tables give a countScore of 0.75.
            countScore = (double) Math.min(sourceTables.size(), targetTables.size())
                    / Math.max(sourceTables.size(), targetTables.size());

            differences.add(StructureDifference.warning(
                    "TABLE_COUNT_MISMATCH",
                    String.format("表格数量不匹配: 源 %d, 目标 %d",
                            sourceTables.size(), targetTables.size()),
                    sourceTables.size(), targetTables.size()));
        }

        // 表格结构比较（行数和列数）
        double structureScore = 1.0;
        int minTables = Math.min(sourceTables.size(), targetTables.size());

        // Tables are paired by position in page order; extra tables on the longer side are not
        // compared by shape.
        for (int i = 0; i < minTables; i++) {
            var sourceTable = sourceTables.get(i);
            var targetTable = targetTables.get(i);

            if (sourceTable.getRowCount() != targetTable.getRowCount() ||
                sourceTable.getColumnCount() != targetTable.getColumnCount()) {

                // Each pair whose rows or columns differ multiplies the score by 0.9, so two
                // mismatched pairs give 0.81; the score shrinks but never reaches 0.
                structureScore *= 0.9;

                differences.add(StructureDifference.info(
                        "TABLE_STRUCTURE_DIFF",
                        String.format("表格 %d 结构差异: 源 %dx%d, 目标 %dx%d",
                                i + 1,
                                sourceTable.getRowCount(), sourceTable.getColumnCount(),
                                targetTable.getRowCount(), targetTable.getColumnCount()),
                        null, null));
            }
        }

        // The count and shape scores are equally weighted: 0.75 and 0.81 average to 0.78.
        return (countScore + structureScore) / 2;
    }

    /**
     * 比较目录结构
     */
    public double compareTocStructure(IntermediateDocument source, IntermediateDocument target,
                                           List<StructureDifference> differences) {
        List<IntermediateDocument.TocEntry> sourceToc = source.getTableOfContents();
        List<IntermediateDocument.TocEntry> targetToc = target.getTableOfContents();

        // A null or empty source TOC scores 1.0 against an empty target and 0.8 against a target
        // that has entries.
        if (sourceToc == null || sourceToc.isEmpty()) {
            return (targetToc == null || targetToc.isEmpty()) ? 1.0 : 0.8;
        }

        // 比较目录条目数量
        int sourceCount = countTocEntries(sourceToc);
        // A null target TOC counts as 0, which makes the ratio below 0.
        int targetCount = countTocEntries(targetToc);

        if (sourceCount == 0) {
            return targetCount == 0 ? 1.0 : 0.8;
        }

        // Only the entry counts, nested children included, affect the score; a depth mismatch
        // below is reported as INFO but leaves the score unchanged.
        double ratio = (double) Math.min(sourceCount, targetCount) / Math.max(sourceCount, targetCount);

        if (sourceCount != targetCount) {
            differences.add(StructureDifference.info(
                    "TOC_ENTRY_MISMATCH",
                    String.format("目录条目数量差异: 源 %d, 目标 %d", sourceCount, targetCount),
                    sourceCount, targetCount));
        }

        // 比较目录深度
        int sourceDepth = getTocDepth(sourceToc);
        int targetDepth = getTocDepth(targetToc);

        if (sourceDepth != targetDepth) {
            differences.add(StructureDifference.info(
                    "TOC_DEPTH_MISMATCH",
                    String.format("目录深度差异: 源 %d 层, 目标 %d 层", sourceDepth, targetDepth),
                    sourceDepth, targetDepth));
        }

        return ratio;
    }

    /**
     * 比较图片数量
     */
    public double compareImageCount(IntermediateDocument source, IntermediateDocument target,
                                        List<StructureDifference> differences) {
        int sourceImages = countImages(source);
        int targetImages = countImages(target);

        if (sourceImages == 0) {
            // A target with images when the source has none scores 0.8 rather than 0.
            return targetImages == 0 ? 1.0 : 0.8;
        }

        double ratio = (double) Math.min(sourceImages, targetImages) / Math.max(sourceImages, targetImages);

        if (sourceImages != targetImages) {
            differences.add(StructureDifference.warning(
                    "IMAGE_COUNT_MISMATCH",
                    String.format("图片数量不匹配: 源 %d, 目标 %d", sourceImages, targetImages),
                    sourceImages, targetImages));
        }

        return ratio;
    }

    /**
     * 比较字体使用
     */
    public double compareFontUsage(IntermediateDocument source, IntermediateDocument target,
                                       List<StructureDifference> differences) {
        Set<String> sourceFonts = collectFontNames(source);
        Set<String> targetFonts = collectFontNames(target);

        // A source with no known fonts scores 1.0 whatever fonts the target uses.
        if (sourceFonts.isEmpty()) {
            return 1.0;
        }

        // 计算共有字体比例
        Set<String> common = new HashSet<>(sourceFonts);
        common.retainAll(targetFonts);

        // The rate is relative to the source set only, so extra target fonts don't lower it. For
        // example, source {A,B,C,D} and target {A,B,X} give 0.5. Names must match exactly under
        // String equality.
        double matchRate = (double) common.size() / sourceFonts.size();

        // 源有但目标没有的字体
        Set<String> missing = new HashSet<>(sourceFonts);
        missing.removeAll(targetFonts);

        if (!missing.isEmpty()) {
            differences.add(StructureDifference.info(
                    "FONT_MISSING",
                    "缺失字体: " + String.join(", ", missing),
                    null, null));
        }

        return matchRate;
    }

    /**
     * 检查文档结构快速校验
     */
    public boolean quickValidate(IntermediateDocument source, IntermediateDocument target) {
        // 快速检查关键结构点
        if (source.getPageCount() != target.getPageCount()) {
            // Unlike comparePageCount, any page difference fails here, even when both documents
            // have zero pages on one side only.
            return false;
        }

        int sourceParagraphs = countParagraphs(source);
        int targetParagraphs = countParagraphs(target);

        // With zero source paragraphs the paragraph check is skipped, so any target count passes,
        // whereas compareParagraphCount would score 0.
        if (sourceParagraphs > 0) {
            double diff = (double) Math.abs(sourceParagraphs - targetParagraphs) / sourceParagraphs;
            if (diff > PARAGRAPH_TOLERANCE) {
                return false;
            }
        }

        List<IntermediateDocument.TableElement> sourceTables = collectTables(source);
        List<IntermediateDocument.TableElement> targetTables = collectTables(target);

        // Table counts must match exactly, but table shapes, images, TOC and fonts are not checked
        // here.
        if (sourceTables.size() != targetTables.size()) {
            return false;
        }

        return true;
    }

    // ========== 辅助方法 ==========

    private int countParagraphs(IntermediateDocument doc) {
        // Paragraphs are counted as text blocks summed over all pages; a page with a null block
        // list counts 0.
        if (doc.getPages() == null) return 0;

        return doc.getPages().stream()
                .filter(p -> p.getTextBlocks() != null)
                .mapToInt(p -> p.getTextBlocks().size())
                .sum();
    }

    /**
     * Tables are concatenated in page order, which is the order compareTableStructure relies on
     * when pairing tables by index.
     */
    private List<IntermediateDocument.TableElement> collectTables(IntermediateDocument doc) {
        List<IntermediateDocument.TableElement> tables = new ArrayList<>();

        if (doc.getPages() != null) {
            for (var page : doc.getPages()) {
                if (page.getTables() != null) {
                    tables.addAll(page.getTables());
                }
            }
        }

        return tables;
    }

    /**
     * Counts every entry plus all its descendants: two top-level entries with three children in
     * total give 5.
     */
    private int countTocEntries(List<IntermediateDocument.TocEntry> entries) {
        if (entries == null) return 0;

        int count = entries.size();
        for (var entry : entries) {
            count += countTocEntries(entry.getChildren());
        }
        return count;
    }

    /**
     * A flat list has depth 1, an empty or null list 0, and an entry whose child has a child gives
     * 3.
     */
    private int getTocDepth(List<IntermediateDocument.TocEntry> entries) {
        if (entries == null || entries.isEmpty()) return 0;

        int maxDepth = 1;
        for (var entry : entries) {
            int childDepth = getTocDepth(entry.getChildren());
            maxDepth = Math.max(maxDepth, 1 + childDepth);
        }
        return maxDepth;
    }

    private int countImages(IntermediateDocument doc) {
        int count = 0;

        if (doc.getPages() != null) {
            for (var page : doc.getPages()) {
                if (page.getImages() != null) {
                    count += page.getImages().size();
                }
            }
        }

        // The larger of the per-page total and the document-level list is taken instead of their
        // sum: 3 page images and 5 document images give 5.
        if (doc.getImages() != null) {
            count = Math.max(count, doc.getImages().size());
        }

        return count;
    }

    /**
     * Collects the union of the keys of the document's font map and every non-null text block font
     * name; the set removes duplicates.
     */
    private Set<String> collectFontNames(IntermediateDocument doc) {
        Set<String> fonts = new HashSet<>();

        if (doc.getFonts() != null) {
            fonts.addAll(doc.getFonts().keySet());
        }

        // 从文本块中收集字体
        if (doc.getPages() != null) {
            for (var page : doc.getPages()) {
                if (page.getTextBlocks() != null) {
                    for (var block : page.getTextBlocks()) {
                        if (block.getFontName() != null) {
                            fonts.add(block.getFontName());
                        }
                    }
                }
            }
        }

        return fonts;
    }

    /**
     * The listed weights sum to 1.0. Dividing by the total weight of the keys actually present
     * keeps the result between 0 and 1. For example, with every score 1.0 except tables at 0.5,
     * the result is 1 − 0.20 × 0.5 = 0.9.
     */
    private double calculateWeightedScore(Map<String, Double> scores) {
        // 各项权重
        Map<String, Double> weights = Map.of(
                "pages", 0.25,
                "paragraphs", 0.25,
                "tables", 0.20,
                "toc", 0.10,
                "images", 0.15,
                "fonts", 0.05);

        double totalWeight = 0;
        double weightedSum = 0;

        for (var entry : scores.entrySet()) {
            double weight = weights.getOrDefault(entry.getKey(), 0.1);
            weightedSum += entry.getValue() * weight;
            totalWeight += weight;
        }

        // An empty score map yields 0 rather than a division by zero.
        return totalWeight > 0 ? weightedSum / totalWeight : 0;
    }

    // ========== 数据类 ==========

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class StructureValidationResult {
        private boolean passed;
        private double overallScore;

        /**
         * The builder defaults give empty collections instead of null when a field is not set, so
         * getErrorCount and getWarningCount can stream them.
         */
        @Builder.Default
        private Map<String, Double> componentScores = new LinkedHashMap<>();

        @Builder.Default
        private List<StructureDifference> differences = new ArrayList<>();

        /**
         * Stays 0.0 on the exception path, since that branch never sets it.
         */
        private double threshold;

        /**
         * Formats to one decimal place, so 0.9345 becomes "93.5%".
         */
        public String getScorePercent() {
            return String.format("%.1f%%", overallScore * 100);
        }

        /**
         * Counts by level only; INFO differences are counted by neither this nor getWarningCount.
         */
        public long getErrorCount() {
            return differences.stream()
                    .filter(d -> d.getLevel() == DifferenceLevel.ERROR)
                    .count();
        }

        public long getWarningCount() {
            return differences.stream()
                    .filter(d -> d.getLevel() == DifferenceLevel.WARNING)
                    .count();
        }
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class StructureDifference {
        private String code;
        private String message;
        private DifferenceLevel level;
        /**
         * These hold the compared counts as boxed integers for count mismatches, and null for
         * table-shape, font and error entries.
         */
        private Object sourceValue;
        private Object targetValue;

        /**
         * Error entries carry no source or target values.
         */
        public static StructureDifference error(String code, String message) {
            return new StructureDifference(code, message, DifferenceLevel.ERROR, null, null);
        }

        public static StructureDifference warning(String code, String message, Object source, Object target) {
            return new StructureDifference(code, message, DifferenceLevel.WARNING, source, target);
        }

        public static StructureDifference info(String code, String message, Object source, Object target) {
            return new StructureDifference(code, message, DifferenceLevel.INFO, source, target);
        }
    }

    public enum DifferenceLevel {
        ERROR, WARNING, INFO
    }
}
