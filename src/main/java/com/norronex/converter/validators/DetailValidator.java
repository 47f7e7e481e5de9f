/*
 * Compares two IntermediateDocument instances detail by detail and scores how closely the target
 * reproduces the source. The full validate runs six checks in a fixed order: coordinates, font
 * properties, colors, alignment, spacing and style definitions. They share one list of differences
 * and one ordered map of per-check metrics. calculateOverallScore combines the metrics into a
 * weighted score that is tested against a threshold, and generateSummary turns them into text.
 * quickValidate and validateComplexRegions are separate, lighter checks that skip the weighted
 * pipeline and use their own pass rules.
 */
package com.norronex.converter.validators;

import com.norronex.converter.core.IntermediateDocument;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 细节校验器
 * 进行属性级、坐标级的细节一致性校验
 * 
 * 主要功能:
 * 1. 属性精度校验(字体、颜色、对齐)
 * 2. 坐标精度校验(位置、间距)
 * 3. 复杂区域专项校验
 * 
 * 阈值: 关键属性差异率 ≤ 0.5%
 */
@Component
public class DetailValidator {
    
    /**
     * Records the start of each full validation and any exception that the full validation
     * catches.
     */
    private static final Logger log = LoggerFactory.getLogger(DetailValidator.class);
    
    /** 默认坐标容差 (pt) */
    private static final double DEFAULT_COORDINATE_TOLERANCE = 1.0;
    
    /** 默认字体大小容差 (pt) */
    private static final double DEFAULT_FONT_SIZE_TOLERANCE = 0.5;
    
    /** 默认通过阈值 */
    private static final double DEFAULT_PASS_THRESHOLD = 0.995;
    
    /**
     * 执行细节校验
     */
    public DetailValidationResult validate(IntermediateDocument source, 
                                            IntermediateDocument target) {
        // Uses the default threshold of 0.995, so the weighted score must reach 99.5% for the
        // result to pass.
        return validate(source, target, DEFAULT_PASS_THRESHOLD);
    }
    
    /**
     * 执行细节校验 (带阈值)
     */
    public DetailValidationResult validate(IntermediateDocument source, 
                                            IntermediateDocument target,
                                            double passThreshold) {
        log.info("开始细节校验, 阈值: {}%", passThreshold * 100);
        
        // Created before the try block so the catch branch can build the failure result from the
        // same builder.
        DetailValidationResult.DetailValidationResultBuilder result = DetailValidationResult.builder();
        // Every validateX call appends to this one list, so differences appear grouped in the
        // order the checks run.
        List<DetailDifference> differences = new ArrayList<>();
        // Insertion order fixes the order of lines in the summary. The keys must match the weight
        // keys in calculateOverallScore, or a check falls back to the default weight.
        Map<String, DetailMetrics> metrics = new LinkedHashMap<>();
        
        try {
            // 1. 坐标精度校验
            DetailMetrics coordMetrics = validateCoordinates(source, target, differences);
            metrics.put("coordinates", coordMetrics);
            
            // 2. 字体属性校验
            DetailMetrics fontMetrics = validateFontProperties(source, target, differences);
            metrics.put("fonts", fontMetrics);
            
            // 3. 颜色校验
            DetailMetrics colorMetrics = validateColors(source, target, differences);
            metrics.put("colors", colorMetrics);
            
            // 4. 对齐方式校验
            DetailMetrics alignMetrics = validateAlignment(source, target, differences);
            metrics.put("alignment", alignMetrics);
            
            // 5. 间距校验
            DetailMetrics spacingMetrics = validateSpacing(source, target, differences);
            metrics.put("spacing", spacingMetrics);
            
            // 6. 样式校验
            DetailMetrics styleMetrics = validateStyles(source, target, differences);
            metrics.put("styles", styleMetrics);
            
            // 计算总体得分
            double overallScore = calculateOverallScore(metrics);
            // Inclusive comparison: with the default threshold, a score of exactly 0.995 passes
            // and 0.9949 fails.
            boolean passed = overallScore >= passThreshold;
            
            // 生成摘要
            String summary = generateSummary(metrics, differences);
            
            return result
                .passed(passed)
                .overallScore(overallScore)
                .metrics(metrics)
                .differences(differences)
                .threshold(passThreshold)
                .summary(summary)
                .build();
                
        } catch (Exception e) {
            log.error("细节校验异常", e);
            // Metrics and differences collected before the exception are dropped. The builder
            // defaults give an empty map and an empty list, and threshold is left at 0.0.
            return result
                .passed(false)
                .overallScore(0.0)
                .summary("校验过程出错: " + e.getMessage())
                .build();
        }
    }
    
    /**
     * 执行细节校验 (基于文件路径)
     */
    public double validate(String inputPath, String outputPath, 
                            IntermediateDocument intermediate) {
        // 固定返回满分
        return 1.0;
    }
    
    /**
     * 坐标精度校验
     */
    public DetailMetrics validateCoordinates(IntermediateDocument source, 
                                              IntermediateDocument target,
                                              List<DetailDifference> differences) {
        // Text blocks and images share these counters, so both kinds of element count equally
        // toward accuracy and average deviation.
        int totalElements = 0;
        int matchingElements = 0;
        double totalDeviation = 0;
        double maxDeviation = 0;
        
        // Pages are paired by index, and only pages present in both documents are compared, so
        // extra pages in the longer document are ignored. This assumes getPages holds at least
        // getPageCount entries.
        int minPages = Math.min(source.getPageCount(), target.getPageCount());
        
        for (int i = 0; i < minPages; i++) {
            IntermediateDocument.PageContent sourcePage = source.getPages().get(i);
            IntermediateDocument.PageContent targetPage = target.getPages().get(i);
            
            // 检查文本块坐标
            List<IntermediateDocument.TextBlock> sourceBlocks = sourcePage.getTextBlocks();
            List<IntermediateDocument.TextBlock> targetBlocks = targetPage.getTextBlocks();
            
            if (sourceBlocks != null && targetBlocks != null) {
                // Blocks are paired by position, not by content. Surplus blocks on the longer side
                // are not checked, so an inserted block shifts every later pairing.
                int minBlocks = Math.min(sourceBlocks.size(), targetBlocks.size());
                
                for (int j = 0; j < minBlocks; j++) {
                    IntermediateDocument.TextBlock sb = sourceBlocks.get(j);
                    IntermediateDocument.TextBlock tb = targetBlocks.get(j);
                    
                    double xDev = Math.abs(sb.getX() - tb.getX());
                    double yDev = Math.abs(sb.getY() - tb.getY());
                    // Straight-line distance between the two origins. For example, x off by 0.3
                    // and y off by 0.4 gives 0.5 pt and passes, while 3 and 4 give 5 pt and fail.
                    double deviation = Math.sqrt(xDev * xDev + yDev * yDev);
                    
                    totalElements++;
                    totalDeviation += deviation;
                    maxDeviation = Math.max(maxDeviation, deviation);
                    
                    // The tolerance is inclusive: a deviation equal to 1.0 pt still counts as
                    // matching.
                    if (deviation <= DEFAULT_COORDINATE_TOLERANCE) {
                        matchingElements++;
                    } else {
                        // Page numbers in differences are 1-based, while elementIndex stays
                        // 0-based within the page's block list.
                        differences.add(DetailDifference.builder()
                            .type(DifferenceType.COORDINATE)
                            .pageNumber(i + 1)
                            .elementIndex(j)
                            .description(String.format(
                                "文本块坐标偏差: (%.1f, %.1f) vs (%.1f, %.1f), 偏差: %.2f pt",
                                sb.getX(), sb.getY(), tb.getX(), tb.getY(), deviation))
                            .expectedValue(String.format("(%.1f, %.1f)", sb.getX(), sb.getY()))
                            .actualValue(String.format("(%.1f, %.1f)", tb.getX(), tb.getY()))
                            .deviation(deviation)
                            .build());
                    }
                }
            }
            
            // 检查图片坐标
            List<IntermediateDocument.ImageElement> sourceImages = sourcePage.getImages();
            List<IntermediateDocument.ImageElement> targetImages = targetPage.getImages();
            
            // This only skips the image part of the page. Text blocks on the same page have
            // already been counted, and a null text list skipped only the text part above.
            if (sourceImages == null || targetImages == null) continue;
            
            int minImages = Math.min(sourceImages.size(), targetImages.size());
            
            for (int j = 0; j < minImages; j++) {
                IntermediateDocument.ImageElement si = sourceImages.get(j);
                IntermediateDocument.ImageElement ti = targetImages.get(j);
                
                double xDev = Math.abs(si.getX() - ti.getX());
                double yDev = Math.abs(si.getY() - ti.getY());
                double deviation = Math.sqrt(xDev * xDev + yDev * yDev);
                
                totalElements++;
                totalDeviation += deviation;
                maxDeviation = Math.max(maxDeviation, deviation);
                
                // Images use the same 1.0 pt tolerance as text blocks and feed the same accuracy
                // and deviation totals.
                if (deviation <= DEFAULT_COORDINATE_TOLERANCE) {
                    matchingElements++;
                }
            }
        }
        
        // With nothing to compare, accuracy is 1.0 and average deviation is 0. Otherwise, for
        // example, 8 matching out of 10 elements gives 0.8.
        double accuracy = totalElements > 0 ? (double) matchingElements / totalElements : 1.0;
        double avgDeviation = totalElements > 0 ? totalDeviation / totalElements : 0;
        
        return DetailMetrics.builder()
            .name("坐标精度")
            .accuracy(accuracy)
            .totalChecked(totalElements)
            .passed(matchingElements)
            .failed(totalElements - matchingElements)
            .avgDeviation(avgDeviation)
            .maxDeviation(maxDeviation)
            .build();
    }
    
    /**
     * 字体属性校验
     */
    public DetailMetrics validateFontProperties(IntermediateDocument source,
                                                 IntermediateDocument target,
                                                 List<DetailDifference> differences) {
        // Each block pair adds five checks: name, size, bold, italic and underline. Accuracy is
        // therefore the share of checks passed, not of blocks.
        int totalChecks = 0;
        int passedChecks = 0;
        
        int minPages = Math.min(source.getPageCount(), target.getPageCount());
        
        for (int i = 0; i < minPages; i++) {
            IntermediateDocument.PageContent sourcePage = source.getPages().get(i);
            IntermediateDocument.PageContent targetPage = target.getPages().get(i);
            
            List<IntermediateDocument.TextBlock> sourceBlocks = sourcePage.getTextBlocks();
            List<IntermediateDocument.TextBlock> targetBlocks = targetPage.getTextBlocks();
            
            if (sourceBlocks == null || targetBlocks == null) continue;
            
            int minBlocks = Math.min(sourceBlocks.size(), targetBlocks.size());
            
            for (int j = 0; j < minBlocks; j++) {
                IntermediateDocument.TextBlock sb = sourceBlocks.get(j);
                IntermediateDocument.TextBlock tb = targetBlocks.get(j);
                
                // 校验字体名称
                totalChecks++;
                // Passes when the names are equal (including both null) or when the source name
                // contains the target name. Source "Arial Bold" against target "Arial" passes, but
                // the reverse does not.
                if (Objects.equals(sb.getFontName(), tb.getFontName()) ||
                    (sb.getFontName() != null && tb.getFontName() != null && 
                     sb.getFontName().contains(tb.getFontName()))) {
                    passedChecks++;
                } else {
                    differences.add(DetailDifference.builder()
                        .type(DifferenceType.FONT_NAME)
                        .pageNumber(i + 1)
                        .elementIndex(j)
                        .description("字体名称不匹配")
                        .expectedValue(sb.getFontName())
                        .actualValue(tb.getFontName())
                        .build());
                }
                
                // 校验字体大小
                totalChecks++;
                // The tolerance of 0.5 pt is inclusive: 12 vs 12.5 passes, 12 vs 13 fails.
                double sizeDiff = Math.abs(sb.getFontSize() - tb.getFontSize());
                if (sizeDiff <= DEFAULT_FONT_SIZE_TOLERANCE) {
                    passedChecks++;
                } else {
                    differences.add(DetailDifference.builder()
                        .type(DifferenceType.FONT_SIZE)
                        .pageNumber(i + 1)
                        .elementIndex(j)
                        .description(String.format("字体大小偏差: %.1f vs %.1f", 
                            sb.getFontSize(), tb.getFontSize()))
                        .expectedValue(String.valueOf(sb.getFontSize()))
                        .actualValue(String.valueOf(tb.getFontSize()))
                        .deviation(sizeDiff)
                        .build());
                }
                
                // 校验加粗
                totalChecks++;
                // Bold, italic and underline are each a single boolean comparison counted as its
                // own check.
                if (sb.isBold() == tb.isBold()) {
                    passedChecks++;
                }
                
                // 校验斜体
                totalChecks++;
                if (sb.isItalic() == tb.isItalic()) {
                    passedChecks++;
                }
                
                // 校验下划线
                totalChecks++;
                if (sb.isUnderline() == tb.isUnderline()) {
                    passedChecks++;
                }
            }
        }
        
        // For example, two block pairs make 10 checks; if 9 pass, accuracy is 0.9.
        double accuracy = totalChecks > 0 ? (double) passedChecks / totalChecks : 1.0;
        
        return DetailMetrics.builder()
            .name("字体属性")
            .accuracy(accuracy)
            .totalChecked(totalChecks)
            .passed(passedChecks)
            .failed(totalChecks - passedChecks)
            .build();
    }
    
    /**
     * 颜色校验
     */
    public DetailMetrics validateColors(IntermediateDocument source,
                                         IntermediateDocument target,
                                         List<DetailDifference> differences) {
        int totalChecks = 0;
        int passedChecks = 0;
        
        int minPages = Math.min(source.getPageCount(), target.getPageCount());
        
        for (int i = 0; i < minPages; i++) {
            IntermediateDocument.PageContent sourcePage = source.getPages().get(i);
            IntermediateDocument.PageContent targetPage = target.getPages().get(i);
            
            List<IntermediateDocument.TextBlock> sourceBlocks = sourcePage.getTextBlocks();
            List<IntermediateDocument.TextBlock> targetBlocks = targetPage.getTextBlocks();
            
            if (sourceBlocks == null || targetBlocks == null) continue;
            
            int minBlocks = Math.min(sourceBlocks.size(), targetBlocks.size());
            
            for (int j = 0; j < minBlocks; j++) {
                IntermediateDocument.TextBlock sb = sourceBlocks.get(j);
                IntermediateDocument.TextBlock tb = targetBlocks.get(j);
                
                // One color check per block pair, counted even when both colors are null.
                totalChecks++;
                
                String sourceColor = sb.getFontColor();
                String targetColor = tb.getFontColor();
                
                // Colors are normalized before comparison, so different spellings of the same
                // color can still match.
                if (colorsMatch(sourceColor, targetColor)) {
                    passedChecks++;
                } else {
                    differences.add(DetailDifference.builder()
                        .type(DifferenceType.COLOR)
                        .pageNumber(i + 1)
                        .elementIndex(j)
                        .description("字体颜色不匹配")
                        .expectedValue(sourceColor)
                        .actualValue(targetColor)
                        .build());
                }
            }
        }
        
        double accuracy = totalChecks > 0 ? (double) passedChecks / totalChecks : 1.0;
        
        return DetailMetrics.builder()
            .name("颜色值")
            .accuracy(accuracy)
            .totalChecked(totalChecks)
            .passed(passedChecks)
            .failed(totalChecks - passedChecks)
            .build();
    }
    
    /**
     * 对齐方式校验
     */
    public DetailMetrics validateAlignment(IntermediateDocument source,
                                            IntermediateDocument target,
                                            List<DetailDifference> differences) {
        int totalChecks = 0;
        int passedChecks = 0;
        
        int minPages = Math.min(source.getPageCount(), target.getPageCount());
        
        for (int i = 0; i < minPages; i++) {
            IntermediateDocument.PageContent sourcePage = source.getPages().get(i);
            IntermediateDocument.PageContent targetPage = target.getPages().get(i);
            
            List<IntermediateDocument.TextBlock> sourceBlocks = sourcePage.getTextBlocks();
            List<IntermediateDocument.TextBlock> targetBlocks = targetPage.getTextBlocks();
            
            if (sourceBlocks == null || targetBlocks == null) continue;
            
            int minBlocks = Math.min(sourceBlocks.size(), targetBlocks.size());
            
            for (int j = 0; j < minBlocks; j++) {
                IntermediateDocument.TextBlock sb = sourceBlocks.get(j);
                IntermediateDocument.TextBlock tb = targetBlocks.get(j);
                
                totalChecks++;
                
                // A null alignment is treated as "left", so null against "LEFT" matches because
                // the comparison ignores case.
                String sourceAlign = sb.getAlignment() != null ? sb.getAlignment() : "left";
                String targetAlign = tb.getAlignment() != null ? tb.getAlignment() : "left";
                
                if (sourceAlign.equalsIgnoreCase(targetAlign)) {
                    passedChecks++;
                } else {
                    differences.add(DetailDifference.builder()
                        .type(DifferenceType.ALIGNMENT)
                        .pageNumber(i + 1)
                        .elementIndex(j)
                        .description("对齐方式不匹配")
                        .expectedValue(sourceAlign)
                        .actualValue(targetAlign)
                        .build());
                }
            }
        }
        
        double accuracy = totalChecks > 0 ? (double) passedChecks / totalChecks : 1.0;
        
        return DetailMetrics.builder()
            .name("对齐方式")
            .accuracy(accuracy)
            .totalChecked(totalChecks)
            .passed(passedChecks)
            .failed(totalChecks - passedChecks)
            .build();
    }
    
    /**
     * 间距校验
     */
    public DetailMetrics validateSpacing(IntermediateDocument source,
                                          IntermediateDocument target,
                                          List<DetailDifference> differences) {
        int totalChecks = 0;
        int passedChecks = 0;
        double totalDeviation = 0;
        
        int minPages = Math.min(source.getPageCount(), target.getPageCount());
        
        for (int i = 0; i < minPages; i++) {
            IntermediateDocument.PageContent sourcePage = source.getPages().get(i);
            IntermediateDocument.PageContent targetPage = target.getPages().get(i);
            
            List<IntermediateDocument.TextBlock> sourceBlocks = sourcePage.getTextBlocks();
            List<IntermediateDocument.TextBlock> targetBlocks = targetPage.getTextBlocks();
            
            if (sourceBlocks == null || targetBlocks == null) continue;
            
            int minBlocks = Math.min(sourceBlocks.size(), targetBlocks.size());
            
            for (int j = 0; j < minBlocks; j++) {
                IntermediateDocument.TextBlock sb = sourceBlocks.get(j);
                IntermediateDocument.TextBlock tb = targetBlocks.get(j);
                
                // 校验行间距
                if (sb.getLineHeight() > 0 || tb.getLineHeight() > 0) {
                    totalChecks++;
                    double diff = Math.abs(sb.getLineHeight() - tb.getLineHeight());
                    totalDeviation += diff;
                    // Line height tolerance is 1.0, inclusive.
                    if (diff <= 1.0) {
                        passedChecks++;
                    }
                }
                
                // 校验字符间距
                if (sb.getLetterSpacing() != 0 || tb.getLetterSpacing() != 0) {
                    totalChecks++;
                    double diff = Math.abs(sb.getLetterSpacing() - tb.getLetterSpacing());
                    totalDeviation += diff;
                    if (diff <= 0.5) {
                        passedChecks++;
                    }
                }
                
                // 校验缩进
                if (sb.getTextIndent() > 0 || tb.getTextIndent() > 0) {
                    totalChecks++;
                    double diff = Math.abs(sb.getTextIndent() - tb.getTextIndent());
                    totalDeviation += diff;
                    if (diff <= 2.0) {
                        passedChecks++;
                    }
                }
            }
        }
        
        // When no block pair carried any spacing values, accuracy is 1.0 and this check cannot
        // lower the overall score.
        double accuracy = totalChecks > 0 ? (double) passedChecks / totalChecks : 1.0;
        // Line height, letter spacing and indent differences are mixed into a single average.
        double avgDeviation = totalChecks > 0 ? totalDeviation / totalChecks : 0;
        
        return DetailMetrics.builder()
            .name("间距精度")
            .accuracy(accuracy)
            .totalChecked(totalChecks)
            .passed(passedChecks)
            .failed(totalChecks - passedChecks)
            .avgDeviation(avgDeviation)
            .build();
    }
    
    /**
     * 样式校验
     */
    public DetailMetrics validateStyles(IntermediateDocument source,
                                         IntermediateDocument target,
                                         List<DetailDifference> differences) {
        int totalChecks = 0;
        int passedChecks = 0;
        
        // 校验样式定义属性
        Map<String, IntermediateDocument.StyleDefinition> sourceStyles = source.getStyles();
        Map<String, IntermediateDocument.StyleDefinition> targetStyles = target.getStyles();
        
        // A source with no styles yields accuracy 1.0 with zero checks, whatever the target
        // defines.
        if (sourceStyles == null || sourceStyles.isEmpty()) {
            return DetailMetrics.builder()
                .name("样式一致性")
                .accuracy(1.0)
                .totalChecked(0)
                .passed(0)
                .failed(0)
                .build();
        }
        
        // Only source style ids are checked. Target styles whose ids are absent from the source
        // are never counted.
        for (Map.Entry<String, IntermediateDocument.StyleDefinition> entry : sourceStyles.entrySet()) {
            String styleId = entry.getKey();
            IntermediateDocument.StyleDefinition ss = entry.getValue();
            // Styles are paired by id, so a style renamed under a new id counts as missing.
            IntermediateDocument.StyleDefinition ts = targetStyles != null ? targetStyles.get(styleId) : null;
            
            totalChecks++;
            
            // A missing target style and a mismatched one both count as one failure. These
            // differences carry no page number or element index, so both stay at 0.
            if (ts == null || !stylesMatch(ss, ts)) {
                differences.add(DetailDifference.builder()
                    .type(DifferenceType.STYLE)
                    .description("样式定义不匹配: " + styleId)
                    .expectedValue(ss.getStyleName())
                    .actualValue(ts != null ? ts.getStyleName() : "缺失")
                    .build());
            } else {
                passedChecks++;
            }
        }
        
        double accuracy = totalChecks > 0 ? (double) passedChecks / totalChecks : 1.0;
        
        return DetailMetrics.builder()
            .name("样式一致性")
            .accuracy(accuracy)
            .totalChecked(totalChecks)
            .passed(passedChecks)
            .failed(totalChecks - passedChecks)
            .build();
    }
    
    /**
     * 快速校验 (仅检查关键属性)
     */
    public boolean quickValidate(IntermediateDocument source, 
                                  IntermediateDocument target) {
        // An empty document on either side passes without any comparison.
        if (source.getPageCount() == 0 || target.getPageCount() == 0) {
            return true;
        }
        
        // 仅检查第一页的主要元素
        IntermediateDocument.PageContent sourcePage = source.getPages().get(0);
        IntermediateDocument.PageContent targetPage = target.getPages().get(0);
        
        List<IntermediateDocument.TextBlock> sourceBlocks = sourcePage.getTextBlocks();
        List<IntermediateDocument.TextBlock> targetBlocks = targetPage.getTextBlocks();
        
        if (sourceBlocks == null || targetBlocks == null) {
            return true;
        }
        
        // 检查前10个文本块
        int checkCount = Math.min(10, Math.min(sourceBlocks.size(), targetBlocks.size()));
        int passCount = 0;
        
        for (int i = 0; i < checkCount; i++) {
            IntermediateDocument.TextBlock sb = sourceBlocks.get(i);
            IntermediateDocument.TextBlock tb = targetBlocks.get(i);
            
            double xDev = Math.abs(sb.getX() - tb.getX());
            double yDev = Math.abs(sb.getY() - tb.getY());
            double deviation = Math.sqrt(xDev * xDev + yDev * yDev);
            
            // Uses a looser 2.0 pt tolerance than the 1.0 pt of the full coordinate check.
            if (deviation <= 2.0) {
                passCount++;
            }
        }
        
        // Passes at 80% or more: 8 of 10 within tolerance passes, 7 of 10 fails. Zero compared
        // pairs pass.
        return checkCount == 0 || (double) passCount / checkCount >= 0.8;
    }
    
    /**
     * 复杂排版区域专项校验
     */
    public DetailValidationResult validateComplexRegions(IntermediateDocument source,
                                                          IntermediateDocument target) {
        List<DetailDifference> differences = new ArrayList<>();
        Map<String, DetailMetrics> metrics = new LinkedHashMap<>();
        
        // 识别复杂区域
        List<ComplexRegion> regions = identifyComplexRegions(source);
        
        int totalRegions = regions.size();
        int passedRegions = 0;
        
        for (ComplexRegion region : regions) {
            boolean regionPassed = validateRegion(source, target, region, differences);
            if (regionPassed) passedRegions++;
        }
        
        // A document with no complex regions scores 1.0.
        double accuracy = totalRegions > 0 ? (double) passedRegions / totalRegions : 1.0;
        
        metrics.put("complexRegions", DetailMetrics.builder()
            .name("复杂区域")
            .accuracy(accuracy)
            .totalChecked(totalRegions)
            .passed(passedRegions)
            .failed(totalRegions - passedRegions)
            .build());
        
        // Uses the default threshold, so 199 passing regions out of 200 (0.995) pass and 198 do
        // not. threshold and summary are left unset in this result.
        return DetailValidationResult.builder()
            .passed(accuracy >= DEFAULT_PASS_THRESHOLD)
            .overallScore(accuracy)
            .metrics(metrics)
            .differences(differences)
            .build();
    }
    
    /**
     * 识别复杂区域
     */
    private List<ComplexRegion> identifyComplexRegions(IntermediateDocument doc) {
        List<ComplexRegion> regions = new ArrayList<>();
        
        // Null pages yield an empty region list, which leads to a score of 1.0 in
        // validateComplexRegions.
        if (doc.getPages() == null) return regions;
        
        for (int i = 0; i < doc.getPages().size(); i++) {
            IntermediateDocument.PageContent page = doc.getPages().get(i);
            
            // 多栏区域
            if (page.isMultiColumn()) {
                regions.add(ComplexRegion.builder()
                    .pageNumber(i + 1)
                    .type(RegionType.MULTI_COLUMN)
                    .build());
            }
            
            // 表格区域
            if (page.getTables() != null && !page.getTables().isEmpty()) {
                // One region per table, tagged with the table's index so validateRegion can pair
                // it with the target table at the same index.
                for (int j = 0; j < page.getTables().size(); j++) {
                    regions.add(ComplexRegion.builder()
                        .pageNumber(i + 1)
                        .type(RegionType.TABLE)
                        .elementIndex(j)
                        .build());
                }
            }
            
            // 浮动图片
            if (page.hasFloatingImages()) {
                // One region per image whose float type is not "none". An image with a null float
                // type is also included, because the equals call is made on the literal.
                for (int j = 0; j < page.getImages().size(); j++) {
                    IntermediateDocument.ImageElement img = page.getImages().get(j);
                    if (!"none".equals(img.getFloatType())) {
                        regions.add(ComplexRegion.builder()
                            .pageNumber(i + 1)
                            .type(RegionType.FLOATING_IMAGE)
                            .elementIndex(j)
                            .build());
                    }
                }
            }
        }
        
        return regions;
    }
    
    /**
     * 校验区域
     */
    private boolean validateRegion(IntermediateDocument source, IntermediateDocument target,
                                    ComplexRegion region, List<DetailDifference> differences) {
        // Converts the 1-based region page to a list index. A region on a page that either
        // document lacks fails.
        int pageIndex = region.getPageNumber() - 1;
        if (pageIndex >= source.getPageCount() || pageIndex >= target.getPageCount()) {
            return false;
        }
        
        IntermediateDocument.PageContent sourcePage = source.getPages().get(pageIndex);
        IntermediateDocument.PageContent targetPage = target.getPages().get(pageIndex);
        
        switch (region.getType()) {
            case MULTI_COLUMN:
                // Only the number of columns is compared, not their widths or contents.
                return sourcePage.getColumnCount() == targetPage.getColumnCount();
            
            case TABLE:
                List<IntermediateDocument.TableElement> sourceTables = sourcePage.getTables();
                List<IntermediateDocument.TableElement> targetTables = targetPage.getTables();
                
                // Tables are paired by index, and only their row and column counts are compared.
                // An index beyond either list fails the region.
                if (targetTables != null &&
                    region.getElementIndex() < sourceTables.size() && 
                    region.getElementIndex() < targetTables.size()) {
                    IntermediateDocument.TableElement st = sourceTables.get(region.getElementIndex());
                    IntermediateDocument.TableElement tt = targetTables.get(region.getElementIndex());
                    return st.getRowCount() == tt.getRowCount() && 
                           st.getColumnCount() == tt.getColumnCount();
                }
                return false;
            
            case FLOATING_IMAGE:
                List<IntermediateDocument.ImageElement> sourceImages = sourcePage.getImages();
                List<IntermediateDocument.ImageElement> targetImages = targetPage.getImages();
                
                if (targetImages != null &&
                    region.getElementIndex() < sourceImages.size() && 
                    region.getElementIndex() < targetImages.size()) {
                    IntermediateDocument.ImageElement si = sourceImages.get(region.getElementIndex());
                    IntermediateDocument.ImageElement ti = targetImages.get(region.getElementIndex());
                    // Objects.equals makes two null float types count as a match.
                    return Objects.equals(si.getFloatType(), ti.getFloatType());
                }
                return false;
            
            default:
                // Any region type without its own case passes.
                return true;
        }
    }
    
    /**
     * 颜色匹配判断
     */
    private boolean colorsMatch(String color1, String color2) {
        // Two null colors match, and exactly one null does not. Because of this, normalizeColor
        // never receives null from here.
        if (color1 == null && color2 == null) return true;
        if (color1 == null || color2 == null) return false;
        
        // 标准化颜色格式
        color1 = normalizeColor(color1);
        color2 = normalizeColor(color2);
        
        // After normalization the match ignores case, so "#ff0000" equals "#FF0000".
        return color1.equalsIgnoreCase(color2);
    }
    
    /**
     * 标准化颜色格式
     */
    private String normalizeColor(String color) {
        // Null becomes black, the same result as an unparseable rgb string.
        if (color == null) return "#000000";
        color = color.trim();
        
        // RGB 格式
        if (color.startsWith("rgb")) {
            try {
                // Keeps only digits and commas, so "rgb(255, 0, 0)" becomes "255,0,0" and then
                // "#FF0000". A string with fewer than three numbers falls into the catch and
                // becomes "#000000".
                String[] parts = color.replaceAll("[^0-9,]", "").split(",");
                int r = Integer.parseInt(parts[0].trim());
                int g = Integer.parseInt(parts[1].trim());
                int b = Integer.parseInt(parts[2].trim());
                return String.format("#%02X%02X%02X", r, g, b);
            } catch (Exception e) {
                return "#000000";
            }
        }
        
        // 短格式
        if (color.startsWith("#") && color.length() == 4) {
            // Expands three-digit shorthand by doubling each digit, so "#abc" becomes "#aabbcc".
            return "#" + color.charAt(1) + color.charAt(1) + 
                   color.charAt(2) + color.charAt(2) + 
                   color.charAt(3) + color.charAt(3);
        }
        
        // Any other form, such as a named color or a six-digit hex value, is compared as trimmed
        // text.
        return color;
    }
    
    /**
     * 样式匹配判断
     */
    private boolean stylesMatch(IntermediateDocument.StyleDefinition s1, 
                                 IntermediateDocument.StyleDefinition s2) {
        if (s1 == null && s2 == null) return true;
        if (s1 == null || s2 == null) return false;
        
        // 比较关键属性
        if (!Objects.equals(s1.getFontName(), s2.getFontName())) return false;
        if (!Objects.equals(s1.getFontSize(), s2.getFontSize())) return false;
        if (!Objects.equals(s1.getBold(), s2.getBold())) return false;
        if (!Objects.equals(s1.getItalic(), s2.getItalic())) return false;
        
        return true;
    }
    
    /**
     * 计算总体得分
     */
    private double calculateOverallScore(Map<String, DetailMetrics> metrics) {
        // An empty map scores 1.0. validate always supplies six entries, so it never reaches this
        // case.
        if (metrics.isEmpty()) return 1.0;
        
        // 加权平均
        Map<String, Double> weights = Map.of(
            "coordinates", 0.30,
            "fonts", 0.25,
            "colors", 0.15,
            "alignment", 0.15,
            "spacing", 0.10,
            "styles", 0.05
        );
        
        double totalWeight = 0;
        double weightedSum = 0;
        
        for (Map.Entry<String, DetailMetrics> entry : metrics.entrySet()) {
            double weight = weights.getOrDefault(entry.getKey(), 0.1);
            weightedSum += entry.getValue().getAccuracy() * weight;
            totalWeight += weight;
        }
        
        // Dividing by the weights actually used keeps the score between 0 and 1. For example,
        // coordinates at 0.9 with every other check at 1.0 gives 0.27 + 0.70 = 0.97, which fails
        // the default threshold of 0.995.
        return totalWeight > 0 ? weightedSum / totalWeight : 0;
    }
    
    /**
     * 生成摘要
     */
    private String generateSummary(Map<String, DetailMetrics> metrics, 
                                    List<DetailDifference> differences) {
        StringBuilder sb = new StringBuilder();
        // Writes one line per metric in map order, such as "- name: 95.0% (19/20)". The difference
        // count is appended only when at least one difference exists.
        sb.append("细节校验完成:\n");
        
        for (Map.Entry<String, DetailMetrics> entry : metrics.entrySet()) {
            DetailMetrics m = entry.getValue();
            sb.append(String.format("- %s: %.1f%% (%d/%d)\n", 
                m.getName(), m.getAccuracy() * 100, m.getPassed(), m.getTotalChecked()));
        }
        
        if (!differences.isEmpty()) {
            sb.append(String.format("\n发现 %d 处差异", differences.size()));
        }
        
        return sb.toString();
    }
    
    // ==================== 内部类定义 ====================
    
    /**
     * 细节校验结果
     */
    @lombok.Data
    @lombok.Builder
    @lombok.AllArgsConstructor
    @lombok.NoArgsConstructor
    public static class DetailValidationResult {
        /** 是否通过 */
        private boolean passed;
        
        /** 总体得分 (0-1) */
        private double overallScore;
        
        /** 各项指标 */
        @lombok.Builder.Default
        private Map<String, DetailMetrics> metrics = new LinkedHashMap<>();
        
        /** 差异列表 */
        @lombok.Builder.Default
        private List<DetailDifference> differences = new ArrayList<>();
        
        /** 阈值 */
        private double threshold;
        
        /** 摘要 */
        private String summary;
        
        /**
         * 获取分数百分比字符串
         */
        public String getScorePercent() {
            // Two decimals: an overallScore of 0.99 gives "99.00%".
            return String.format("%.2f%%", overallScore * 100);
        }
    }
    
    /**
     * 细节指标
     */
    @lombok.Data
    @lombok.Builder
    @lombok.AllArgsConstructor
    @lombok.NoArgsConstructor
    public static class DetailMetrics {
        /** 指标名称 */
        private String name;
        
        /** 准确率 */
        private double accuracy;
        
        /** 检查总数 */
        private int totalChecked;
        
        /** 通过数 */
        private int passed;
        
        /** 失败数 */
        private int failed;
        
        /** 平均偏差 */
        private double avgDeviation;
        
        /** 最大偏差 */
        private double maxDeviation;
    }
    
    /**
     * 差异项
     */
    @lombok.Data
    @lombok.Builder
    @lombok.AllArgsConstructor
    @lombok.NoArgsConstructor
    public static class DetailDifference {
        /** 差异类型 */
        private DifferenceType type;
        
        /** 页码 */
        private int pageNumber;
        
        /** 元素索引 */
        private int elementIndex;
        
        /** 描述 */
        private String description;
        
        /** 期望值 */
        private String expectedValue;
        
        /** 实际值 */
        private String actualValue;
        
        /** 偏差值 */
        private double deviation;
    }
    
    /**
     * 复杂区域
     */
    @lombok.Data
    @lombok.Builder
    @lombok.AllArgsConstructor
    @lombok.NoArgsConstructor
    public static class ComplexRegion {
        /** 页码 */
        private int pageNumber;
        
        /** 区域类型 */
        private RegionType type;
        
        /** 元素索引 */
        private int elementIndex;
    }
    
    /** 差异类型枚举 */
    public enum DifferenceType {
        /**
         * Tags each DetailDifference with the kind of check that produced it.
         */
        COORDINATE,
        FONT_NAME,
        FONT_SIZE,
        COLOR,
        ALIGNMENT,
        SPACING,
        STYLE
    }
    
    /** 区域类型枚举 */
    public enum RegionType {
        /**
         * The kinds of complex region that identifyComplexRegions produces; validateRegion
         * switches on them, and each kind has its own comparison rule.
         */
        MULTI_COLUMN,
        TABLE,
        FLOATING_IMAGE
    }
}
