/*
 * Compares the styling of two IntermediateDocument instances and returns a weighted similarity in
 * the range 0 to 1, along with the score for each style dimension. Fonts, colors, alignments and
 * table border colors are reduced to string sets and compared with Jaccard overlap. Font size,
 * line height and indent become bucketed histograms compared by min/max overlap. Tables are also
 * compared by count ratio, and images by where the centre of their positions falls. Every
 * text-based dimension walks pages through eachText, and any exception during scoring gives a
 * result with similarity 0 and the exception message.
 */
package com.norronex.converter.validators;

import com.norronex.converter.core.IntermediateDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 样式校验器：
 * 维度：字体族集合、字号集合(分桶)、颜色集合、对齐分布、行高/缩进分布、表格样式、图片位置分布
 */
@Component
public class StyleValidator {
    private static final Logger log = LoggerFactory.getLogger(StyleValidator.class);

    /**
     * Bucket width in points: sizes 11.2 and 11.9 both floor to bucket 11, so small size
     * differences still count as a match.
     */
    private static final float FONT_SIZE_BUCKET = 1.0f;
    private static final int POSITION_BUCKETS = 8;

    /**
     * If either input is null, the result has only similarity 0 and a message; the builder leaves
     * every per-dimension score at 0.
     */
    public StyleValidationResult validate(IntermediateDocument source, IntermediateDocument target) {
        if (source == null || target == null) {
            return StyleValidationResult.builder().similarity(0).message("文档为空").build();
        }
        try {
            // 字体族
            double fontScore = jaccard(collectFonts(source), collectFonts(target));
            // 颜色
            double colorScore = jaccard(collectColors(source), collectColors(target));
            // 字号（分桶直方图交叉）
            double sizeScore = histogramMatch(buildFontSizeHist(source), buildFontSizeHist(target));
            // 对齐
            double alignScore = jaccard(collectAlignments(source), collectAlignments(target));
            // 行高 & 缩进
            double spacingScore = histogramMatch(buildLineHeightHist(source), buildLineHeightHist(target));
            double indentScore = histogramMatch(buildIndentHist(source), buildIndentHist(target));
            // 表格样式/边框
            double tableScore = tableStyleScore(source, target);
            // 图片位置分布
            double imageScore = imagePositionScore(source, target);


            // The weights add up to 1.0 and each sub-score lies in 0 to 1, so similarity stays in
            // 0 to 1. For example, all scores 1 except colorScore 0.5 gives 1 - 0.12 * 0.5 = 0.94.
            double similarity = fontScore * 0.18
                               + sizeScore * 0.18
                               + colorScore * 0.12
                               + alignScore * 0.12
                               + spacingScore * 0.12
                               + indentScore * 0.08
                               + tableScore * 0.10
                               + imageScore * 0.10;

            return StyleValidationResult.builder()
                .similarity(similarity)
                .fontScore(fontScore)
                .sizeScore(sizeScore)
                .colorScore(colorScore)
                .alignScore(alignScore)
                .spacingScore(spacingScore)
                .indentScore(indentScore)
                .tableScore(tableScore)
                .imageScore(imageScore)
                .message("OK")
                .build();
        } catch (Exception e) {
            // Only the exception message is logged and returned; the stack trace is dropped.
            log.warn("样式校验失败: {}", e.getMessage());
            return StyleValidationResult.builder().similarity(0).message(e.getMessage()).build();
        }
    }

    /**
     * Merges names used by text blocks with the keys of the document's font map, both normalized,
     * so a font referenced both ways counts once.
     */
    private Set<String> collectFonts(IntermediateDocument doc) {
        Set<String> s = new HashSet<>();
        eachText(doc, tb -> {
            if (tb.getFontName() != null) {
                s.add(normalizeFont(tb.getFontName()));
            }
        });

        if (doc.getFonts() != null) {
            s.addAll(doc.getFonts().keySet().stream().map(this::normalizeFont).collect(Collectors.toSet()));
        }
        return s;
    }

    private String normalizeFont(String name) {
        String n = name;

        // Strip a subset prefix such as "ABCDEF+"
        if (n.contains("+")) {
            // Keeps everything after the first '+', then trims and lowercases, so "XYZ+Times New
            // Roman " becomes "times new roman".
            n = n.substring(n.indexOf('+') + 1);
        }
        return n.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Colors match only as case-insensitive strings, so "#FF0000" equals "#ff0000" but a different
     * notation of the same color does not.
     */
    private Set<String> collectColors(IntermediateDocument doc) {
        Set<String> s = new HashSet<>();
        eachText(doc, tb -> {
            if (tb.getFontColor() != null) s.add(tb.getFontColor().toLowerCase(Locale.ROOT));
        });
        return s;
    }

    private Set<String> collectAlignments(IntermediateDocument doc) {
        Set<String> s = new HashSet<>();
        eachText(doc, tb -> {
            if (tb.getAlignment() != null) s.add(tb.getAlignment().toLowerCase(Locale.ROOT));
        });
        return s;
    }

    /**
     * Blocks with a font size of zero or less are skipped, so unknown sizes never land in bucket
     * 0.
     */
    private Map<Integer, Integer> buildFontSizeHist(IntermediateDocument doc) {
        Map<Integer, Integer> hist = new HashMap<>();
        eachText(doc, tb -> {
            float fs = tb.getFontSize();
            if (fs > 0) {
                int bucket = (int) Math.floor(fs / FONT_SIZE_BUCKET);
                hist.merge(bucket, 1, Integer::sum);
            }
        });
        return hist;
    }

    private Map<Integer, Integer> buildLineHeightHist(IntermediateDocument doc) {
        Map<Integer, Integer> hist = new HashMap<>();
        eachText(doc, tb -> {
            float lh = tb.getLineHeight();
            if (lh > 0) {
                // Line height uses one-unit buckets: 14.0 and 14.9 share bucket 14.
                int bucket = (int) Math.floor(lh / 1.0f);
                hist.merge(bucket, 1, Integer::sum);
            }
        });
        return hist;
    }

    private Map<Integer, Integer> buildIndentHist(IntermediateDocument doc) {
        Map<Integer, Integer> hist = new HashMap<>();
        eachText(doc, tb -> {
            float ind = tb.getTextIndent();
            if (ind > 0) {
                // Indent buckets are two units wide, so 5.0 falls in bucket 2. Unindented text is
                // excluded, which means two documents with no indentation both give empty
                // histograms and score 1.0.
                int bucket = (int) Math.floor(ind / 2.0f);
                hist.merge(bucket, 1, Integer::sum);
            }
        });
        return hist;
    }

    /**
     * Weighted Jaccard is the sum of per-bucket minimums over the sum of per-bucket maximums. For
     * a={11:3,12:1} and b={11:2,14:2}, that is (2+0+0)/(3+1+2) ≈ 0.33. Two empty histograms give
     * 1.0, and one empty histogram gives 0.
     */
    private double histogramMatch(Map<Integer, Integer> a, Map<Integer, Integer> b) {
        if (a.isEmpty() && b.isEmpty()) return 1.0;
        Set<Integer> keys = new HashSet<>();
        keys.addAll(a.keySet());
        keys.addAll(b.keySet());
        double num = 0;
        double den = 0;
        for (Integer k : keys) {
            int av = a.getOrDefault(k, 0);
            int bv = b.getOrDefault(k, 0);
            num += Math.min(av, bv);
            den += Math.max(av, bv);
        }
        return den > 0 ? num / den : 0.0;
    }

    /**
     * Two empty sets count as identical (1.0); if only one is empty, the intersection is empty and
     * the score is 0. For {arial, simsun} against {arial}, the score is 1/2.
     */
    private double jaccard(Set<String> a, Set<String> b) {
        if (a.isEmpty() && b.isEmpty()) return 1.0;
        Set<String> inter = new HashSet<>(a);
        inter.retainAll(b);
        Set<String> union = new HashSet<>(a);
        union.addAll(b);
        return union.isEmpty() ? 0.0 : (double) inter.size() / union.size();
    }

    /**
     * Two documents with no tables score 1.0: the count ratio is 1.0, and the empty border-color
     * sets give a Jaccard of 1.0.
     */
    private double tableStyleScore(IntermediateDocument src, IntermediateDocument tgt) {
        // Compare count and border color distribution
        int srcTables = countTables(src);
        int tgtTables = countTables(tgt);
        double countScore = ratioScore(srcTables, tgtTables);


        Set<String> srcColors = tableBorderColors(src);
        Set<String> tgtColors = tableBorderColors(tgt);
        double borderScore = jaccard(srcColors, tgtColors);
        return countScore * 0.6 + borderScore * 0.4;
    }

    private int countTables(IntermediateDocument doc) {
        if (doc.getPages() == null) return 0;
        int c = 0;
        for (IntermediateDocument.PageContent p : doc.getPages()) {
            if (p.getTables() != null) c += p.getTables().size();
        }
        return c;
    }

    /**
     * Border colors are collected as given, without lowercasing, so a case difference counts as a
     * different color.
     */
    private Set<String> tableBorderColors(IntermediateDocument doc) {
        Set<String> s = new HashSet<>();
        if (doc.getPages() == null) return s;
        for (IntermediateDocument.PageContent p : doc.getPages()) {
            if (p.getTables() != null) {
                for (IntermediateDocument.TableElement t : p.getTables()) {
                    if (t.getBorderColor() != null) s.add(t.getBorderColor());
                }
            }
        }
        return s;
    }

    /**
     * Each axis scores 1 minus the gap between the two documents' normalized centres. For sx = 0.2
     * and tx = 0.5, dx is 0.7. Documents with no images both return 0.5 on each axis and score
     * 1.0.
     */
    private double imagePositionScore(IntermediateDocument src, IntermediateDocument tgt) {
        double sx = positionDistribution(src, true);
        double sy = positionDistribution(src, false);
        double tx = positionDistribution(tgt, true);
        double ty = positionDistribution(tgt, false);

        double dx = 1.0 - Math.min(1.0, Math.abs(sx - tx));
        double dy = 1.0 - Math.min(1.0, Math.abs(sy - ty));
        return (dx + dy) / 2.0;
    }

    /**
     * Returns where the midpoint of the first and third quartiles sits within the min-max range of
     * all image coordinates on one axis. For x values [0, 10, 20, 100], q1 is 10, q3 is 100, the
     * centre is 55, and the result is 0.55.
     */
    private double positionDistribution(IntermediateDocument doc, boolean xAxis) {
        List<Float> values = new ArrayList<>();
        if (doc.getPages() != null) {
            for (IntermediateDocument.PageContent p : doc.getPages()) {
                if (p.getImages() != null) {
                    for (IntermediateDocument.ImageElement i : p.getImages()) {
                        values.add(xAxis ? i.getX() : i.getY());
                    }
                }
            }
        }
        // With no images there is no position to locate, so the axis gets the middle value.
        if (values.isEmpty()) return 0.5; // neutral
        // Normalize roughly: map to [0,1] by min-max
        Collections.sort(values);
        float min = values.get(0);
        float max = values.get(values.size() - 1);
        // When all images share one coordinate, the range is near zero; returning 0.5 here avoids
        // dividing by it.
        if (Math.abs(max - min) < 1e-3) return 0.5;
        // Center of the middle 50%: midpoint of the first and third quartiles
        float q1 = quantile(values, 0.25f);
        float q3 = quantile(values, 0.75f);
        double center = (q1 + q3) / 2.0;
        return (center - min) / (max - min);
    }

    private float quantile(List<Float> values, float q) {
        // Takes the element at index floor(q·n), clamped to the list bounds, with no
        // interpolation. The list must already be sorted, which positionDistribution does first.
        // With n = 4 and q = 0.75, the index is 3.
        int idx = Math.max(0, Math.min(values.size() - 1, (int) Math.floor(q * values.size())));
        return values.get(idx);
    }

    /**
     * Smaller count over larger count, so 3 tables against 4 gives 0.75, and 0 against 5 gives 0.
     */
    private double ratioScore(int a, int b) {
        if (a == 0 && b == 0) return 1.0;
        int min = Math.min(a, b);
        int max = Math.max(a, b);
        return max > 0 ? (double) min / max : 0.0;
    }

    /**
     * Visits text blocks in page order and skips a null page list or null block lists. Blocks
     * themselves are passed on unchecked, so consumers must handle null fields.
     */
    private void eachText(IntermediateDocument doc, Consumer<IntermediateDocument.TextBlock> consumer) {
        if (doc.getPages() == null) return;
        for (IntermediateDocument.PageContent p : doc.getPages()) {
            if (p.getTextBlocks() == null) continue;
            for (IntermediateDocument.TextBlock tb : p.getTextBlocks()) {
                consumer.accept(tb);
            }
        }
    }


    /**
     * Carries the overall similarity, each dimension's score and a status message. On the
     * early-return paths, every score except the set similarity stays 0.
     */
    @Data
    @Builder
    public static class StyleValidationResult {
        private double similarity;
        private double fontScore;
        private double sizeScore;
        private double colorScore;
        private double alignScore;
        private double spacingScore;
        private double indentScore;
        private double tableScore;
        private double imageScore;
        private String message;
    }
}
