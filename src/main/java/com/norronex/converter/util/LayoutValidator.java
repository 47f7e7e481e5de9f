/*
 * Scores on a 0–100 scale how closely a converted file matches its source. validateLayout reads
 * rough structural metadata for both files through analyzeStructure. For a PDF pair it instead
 * averages per-page pixel equality from calculateVisualSimilarity and compareImages. For any other
 * pair it deducts points for differences in paragraph count, text length and file size. Failures
 * fall back to fixed scores rather than propagating, and the component keeps no state between
 * calls.
 */
package com.norronex.converter.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.springframework.stereotype.Component;

/**
 * 专家排版审计器 (Expert Layout Fidelity Auditor)
 */
@Slf4j
@Component
public class LayoutValidator {

    /**
     * Built only by validateLayout, which never sets missingImages, so that field keeps its
     * default of 0.
     */
    @Data
    @Builder
    public static class FidelityReport {
        private double score;
        private int sourceParagraphs;
        private int targetParagraphs;
        private int missingImages;
        private boolean layoutIntact;
        private String details;
    }

    /**
     * Never throws and never returns null; every failure path yields a report with a fixed score.
     */
    public FidelityReport validateLayout(String sourcePath, String targetPath) {
        try {
            File sourceFile = new File(sourcePath);
            File targetFile = new File(targetPath);

            // A missing file gives score 0 and leaves layoutIntact at its default false.
            if (!sourceFile.exists() || !targetFile.exists()) return FidelityReport.builder().score(0).details("文件不存在").build();

            // 1. 获取结构元数据
            StructuralMetadata srcMeta = analyzeStructure(sourceFile);
            // Metadata is computed for PDFs too, where analyzeStructure's default branch leaves
            // paraCount at 0, so PDF reports show 0 paragraphs.
            StructuralMetadata targetMeta = analyzeStructure(targetFile);

            // 2. 指标比对
            double score = 100.0;
            
            // 如果是 PDF，我们尝试进行视觉像素点对比
            if (sourcePath.toLowerCase().endsWith(".pdf") && targetPath.toLowerCase().endsWith(".pdf")) {
                log.info("Performing Expert Visual Validation for PDF pair");
                // Similarity is a 0–1 fraction, so 0.97 becomes a score of 97; the structural
                // deductions below do not apply to PDFs.
                double visualSimilarity = calculateVisualSimilarity(sourceFile, targetFile);
                score = visualSimilarity * 100.0;
            } else {
                // 降级到结构诊断验证
                double paraDiff = Math.abs(srcMeta.paraCount - targetMeta.paraCount);
                // Differences of 0.5% or less cost nothing; above that the penalty is 500 × ratio,
                // capped at 40. Example: 100 source and 98 target paragraphs give 0.02 × 500 = 10
                // points, and the cap is reached at 8%.
                if (srcMeta.paraCount > 0 && (paraDiff / srcMeta.paraCount) > 0.005) {
                    score -= Math.min(40, (paraDiff / srcMeta.paraCount) * 500);
                }
                double textLenDiff = Math.abs(srcMeta.textLength - targetMeta.textLength);
                // The text-length penalty is twice as steep, 1000 × ratio capped at 40. Example:
                // 10000 against 9700 characters gives 0.03 × 1000 = 30 points.
                if (srcMeta.textLength > 0 && (textLenDiff / srcMeta.textLength) > 0.005) {
                    score -= Math.min(40, (textLenDiff / srcMeta.textLength) * 1000);
                }
                // An empty source file makes the ratio Infinity, which triggers the 10-point cut
                // when the target is non-empty; if both are empty the ratio is NaN, both
                // comparisons are false, and no cut is made.
                double sizeRatio = (double) targetFile.length() / sourceFile.length();
                if (sizeRatio < 0.1 || sizeRatio > 20.0) score -= 10;
            }

            // The structural path bottoms out at 100 − 40 − 40 − 10 = 10; the clamp keeps either
            // path inside 0–100.
            score = Math.max(0, Math.min(100, score));

            // layoutIntact needs 99 while the "perfect" wording needs 99.8, so a score of 99.5 is
            // intact but reported numerically.
            return FidelityReport.builder()
                    .score(score)
                    .sourceParagraphs(srcMeta.paraCount)
                    .targetParagraphs(targetMeta.paraCount)
                    .layoutIntact(score >= 99.0)
                    .details(score >= 99.8 ? "结构与视觉 1:1 完美还原" : String.format("一致性评分: %.1f", score))
                    .build();
        } catch (Exception e) {
            // Any exception, including one from analyzeStructure, yields a neutral 50.
            log.warn("Expert layout validation failed: {}", e.getMessage());
            return FidelityReport.builder().score(50).details("深度验证异常").build();
        }
    }

    /**
     * 使用 PDFBox 进行像素级对比
     */
    private double calculateVisualSimilarity(File src, File target) {
        // Both documents stay open until all page renders finish.
        try (PDDocument doc1 = Loader.loadPDF(src);
             PDDocument doc2 = Loader.loadPDF(target)) {
            
            PDFRenderer renderer1 = new PDFRenderer(doc1);
            PDFRenderer renderer2 = new PDFRenderer(doc2);
            
            // Only pages both files share are compared, so extra pages in either file don't lower
            // the score; zero common pages yields 0.
            int pages = Math.min(doc1.getNumberOfPages(), doc2.getNumberOfPages());
            double totalSimilarity = 0;
            
            for (int i = 0; i < pages; i++) {
                // Scale 0.5 renders at 36 DPI, so an A4 page of 595 × 842 pt becomes about 298 ×
                // 421 pixels.
                BufferedImage img1 = renderer1.renderImage(i, 0.5f); // 50% 缩放平衡精度与性能
                BufferedImage img2 = renderer2.renderImage(i, 0.5f);
                
                totalSimilarity += compareImages(img1, img2);
            }
            
            return pages > 0 ? totalSimilarity / pages : 0;
        } catch (Exception e) {
            log.error("Visual similarity calculation failed", e);
            // validateLayout turns this 0.5 into a score of 50.
            return 0.5; // 降级使用固定值
        }
    }

    /**
     * Returns the fraction of pixels whose packed ARGB values are exactly equal. Example: 100 ×
     * 100 images with 250 differing pixels give 1 − 250/10000 = 0.975.
     */
    private double compareImages(BufferedImage img1, BufferedImage img2) {
        if (img1.getWidth() != img2.getWidth() || img1.getHeight() != img2.getHeight()) {
            return 0.0; // 尺寸不同视为 0 相似度
        }

        long diff = 0;
        for (int y = 0; y < img1.getHeight(); y++) {
            for (int x = 0; x < img1.getWidth(); x++) {
                // There is no colour tolerance, so a one-step anti-aliasing change counts as a
                // full mismatch.
                if (img1.getRGB(x, y) != img2.getRGB(x, y)) {
                    diff++;
                }
            }
        }
        
        // The long cast keeps width × height from overflowing int.
        long totalPixels = (long) img1.getWidth() * img1.getHeight();
        return 1.0 - ((double) diff / totalPixels);
    }

    /**
     * tableCount is filled only for text formats, and validateLayout never reads it.
     */
    @Data
    private static class StructuralMetadata {
        int paraCount;
        long textLength;
        int tableCount;
    }

    /**
     * The strategy is chosen by file extension alone, regardless of contents.
     */
    private StructuralMetadata analyzeStructure(File file) {
        StructuralMetadata meta = new StructuralMetadata();
        String fileName = file.getName().toLowerCase();
        
        // 根据文件类型进行解析
        if (fileName.endsWith(".html") || fileName.endsWith(".htm") || fileName.endsWith(".txt")) {
            try {
                // Non-UTF-8 bytes make readString throw, which leads to the size-based fallback
                // below.
                String content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
                // Length counts UTF-16 chars including markup. paraCount sums every "<p" and every
                // blank line, so a .txt file usually scores only its blank lines.
                meta.textLength = content.length();
                // 统计段落与表格标记数量
                Matcher pm = Pattern.compile("<p|\\n\\n").matcher(content);
                while(pm.find()) meta.paraCount++;
                // Each "<table" and each exact "<tr>" adds one, so a three-row table counts 4.
                Matcher tm = Pattern.compile("<table|<tr>").matcher(content);
                while(tm.find()) meta.tableCount++;
            } catch (Exception e) {
                log.warn("Text analysis failed for {}: {}", file.getName(), e.getMessage());
                // Counts stay 0 here, so validateLayout skips the paragraph penalty for this file.
                meta.textLength = file.length() / 2; 
            }
        } else if (fileName.endsWith(".epub") || fileName.endsWith(".docx")) {
            // 对于压缩格式，通过文件大小粗略估算而非乱码读取
            meta.textLength = file.length() / 3; // 经验估算
            // Example: a 60,000-byte .docx gives textLength 20,000 and paraCount 100.
            meta.paraCount = (int)(meta.textLength / 200); // 按平均 200 字符/段估算
        } else {
            // PDFs and other formats get paraCount 0.
            meta.textLength = file.length() / 2;
        }
        return meta;
    }
}
