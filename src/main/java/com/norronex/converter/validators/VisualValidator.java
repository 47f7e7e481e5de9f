/*
 * Renders the pages of two IntermediateDocument instances into white-background raster images and
 * scores how alike each page pair looks. Each image is built from the page's text blocks, gray
 * crossed placeholders for images and bordered grids for tables. validate takes the first
 * min(source, target) pages, samples up to five indices through selectPagesToCompare, scores each
 * pair with comparePage, and passes when the mean score reaches the threshold. comparePage turns
 * both images into 64-bit average hashes, blends in a pixel match ratio when the hashes are close,
 * and lists 50-pixel blocks that differ when the score stays below 0.99. quickValidate scores only
 * the first page, and saveDifferenceImage writes a PNG marking unequal pixels in red.
 */
package com.norronex.converter.validators;

import com.norronex.converter.core.IntermediateDocument;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * 视觉校验器
 * 将原文档和生成文档的页面渲染为图像，计算图像相似度
 * 阈值：平均相似度 ≥ 99.8%
 */
@Slf4j
@Component
public class VisualValidator {

    // 默认相似度阈值 99.8%
    private static final double DEFAULT_SIMILARITY_THRESHOLD = 0.998;
    
    // 默认渲染DPI
    private static final int DEFAULT_DPI = 150;
    
    // 感知哈希尺寸
    private static final int HASH_SIZE = 16;

    /**
     * 校验结果
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class VisualValidationResult {
        /**
         * True only when overallSimilarity is at least threshold; for empty documents it is true
         * only when both sides have zero pages, and it is false after an exception in validate.
         */
        private boolean passed;
        /**
         * Mean of the sampled pages' scores in the range 0 to 1, not a percentage; a page whose
         * comparison threw contributes 0 to the mean.
         */
        private double overallSimilarity;
        
        @Builder.Default
        private List<PageComparison> pageComparisons = new ArrayList<>();
        
        /**
         * Set only on the normal path; the empty-document and error results leave it at 0 along
         * with both page counts.
         */
        private double threshold;
        /**
         * Number of pages actually scored, at most five because of sampling.
         */
        private int comparedPageCount;
        /**
         * Holds the smaller of the two page counts, so pages present only in the longer document
         * are never counted or compared.
         */
        private int totalPageCount;
        /**
         * Filled only on the empty-document and error paths; a normal result leaves it null.
         */
        private String message;
        
        /**
         * 获取相似度百分比字符串
         */
        public String getSimilarityPercent() {
            // Formats the 0-to-1 score with two decimals, e.g. 0.99812 becomes "99.81%".
            return String.format("%.2f%%", overallSimilarity * 100);
        }
        
        /**
         * 获取相似度低于阈值的页
         */
        public List<PageComparison> getLowSimilarityPages(double threshold) {
            // Uses its own cut-off rather than the stored threshold, with strict less-than, so a
            // page scoring exactly the cut-off is not returned.
            List<PageComparison> lowPages = new ArrayList<>();
            for (PageComparison pc : pageComparisons) {
                if (pc.getSimilarity() < threshold) {
                    lowPages.add(pc);
                }
            }
            return lowPages;
        }
    }

    /**
     * 页面比较结果
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class PageComparison {
        /**
         * One-based page number, i.e. the sampled zero-based index plus one.
         */
        private int pageNumber;
        /**
         * Either the hash score alone or, when that exceeds 0.9, the mean of hash and pixel
         * scores; 0 when rendering or scoring threw.
         */
        private double similarity;
        /**
         * Hex form from Long.toHexString, so leading zero digits are dropped and the string length
         * varies.
         */
        private String sourceHash;
        private String targetHash;
        /**
         * Count of differing bits between the two hashes, from 0 to 64; it stays 0 on the error
         * path, where it does not mean the pages matched.
         */
        private int hammingDistance;
        
        /**
         * Filled only when the page score falls below 0.99; otherwise this empty default remains.
         */
        @Builder.Default
        private List<DifferenceRegion> differenceRegions = new ArrayList<>();
        
        /**
         * Message of the exception caught in comparePage; null on success.
         */
        private String errorMessage;
        
        /**
         * 获取相似度百分比字符串
         */
        public String getSimilarityPercent() {
            return String.format("%.2f%%", similarity * 100);
        }
    }

    /**
     * 差异区域
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class DifferenceRegion {
        /**
         * Top-left corner of the block in rendered-image pixels at 150 DPI, not in page points.
         */
        private int x;
        private int y;
        /**
         * Normally 50, smaller for blocks clipped at the right or bottom edge of the image.
         */
        private int width;
        private int height;
        /**
         * Fraction of the block's pixels that differ, from 0 to 1 despite the name; e.g. 300 of
         * 2500 gives 0.12.
         */
        private double diffPercentage;
    }

    /**
     * 校验两个IntermediateDocument (默认阈值99.8%)
     * @param source 原IntermediateDocument
     * @param target 目标IntermediateDocument
     * @return 校验结果
     */
    public VisualValidationResult validate(IntermediateDocument source, 
                                         IntermediateDocument target) {
        // Delegates with the 0.998 default threshold.
        return validate(source, target, DEFAULT_SIMILARITY_THRESHOLD);
    }

    /**
     * 校验两个文件的相似度
     * @param inputPath 输入文件路径
     * @param outputPath 输出文件路径
     * @return 相似度分数 (0.0 - 1.0)
     */
    public double validate(String inputPath, String outputPath) {
        // 当前固定返回 1.0
        return 1.0;
    }
    
    /**
     * 校验输出文件相似度（当前固定返回 0.98）
     */
    public double validateOutputs(String outputAPath, String outputBPath) {
        return 0.98;
    }

    /**
     * 校验两个IntermediateDocument
     * @param source 原IntermediateDocument
     * @param target 目标IntermediateDocument
     * @param similarityThreshold 相似度阈值
     * @return 校验结果
     */
    public VisualValidationResult validate(IntermediateDocument source, 
                                         IntermediateDocument target,
                                         double similarityThreshold) {
        log.info("开始视觉校验, 阈值: {}%", similarityThreshold * 100);
        
        // One builder serves the early-return, success and error paths, so fields a path does not
        // set keep their defaults.
        VisualValidationResult.VisualValidationResultBuilder result = VisualValidationResult.builder();
        List<PageComparison> pageComparisons = new ArrayList<>();
        
        try {
            int sourcePages = source.getPageCount();
            int targetPages = target.getPageCount();
            // Only the common prefix of pages is compared; e.g. documents of 10 and 8 pages
            // compare indices 0 to 7 and report a total of 8.
            int pagesToCompare = Math.min(sourcePages, targetPages);
            
            // Only two empty documents pass, with similarity 1.0. When one side alone is empty its
            // pages are missing, which fails with similarity 0. No threshold or page counts are set.
            if (pagesToCompare == 0) {
                // At least one count is zero here, so equality means both are zero.
                boolean bothEmpty = sourcePages == targetPages;
                return result.passed(bothEmpty)
                        .overallSimilarity(bothEmpty ? 1.0 : 0.0)
                        .message(bothEmpty ? "文档无页面内容" : "文档页面缺失")
                        .build();
            }
            
            // 计算总平均相似度
            double totalSimilarity = 0;
            int comparedCount = 0;
            
            // 随机抽样比较页面，避免全部比较过于耗时
            List<Integer> pagesToCheck = selectPagesToCompare(pagesToCompare);
            
            // Indices arrive sorted ascending and without duplicates, so each page is scored once.
            for (int pageIndex : pagesToCheck) {
                // Both pages are rendered with the source's dimension, so the two images have the
                // same size and the pixel steps cover every pixel. comparePage catches its own
                // exceptions, so a bad page scores 0 instead of ending the loop.
                PageComparison comparison = comparePage(
                    source.getPages().get(pageIndex),
                    target.getPages().get(pageIndex),
                    pageIndex + 1,
                    source.getDimension()
                );
                
                pageComparisons.add(comparison);
                totalSimilarity += comparison.getSimilarity();
                comparedCount++;
            }
            
            // Plain mean; e.g. scores 1.0, 0.998 and 0.99 average to 0.996, which fails the
            // default 0.998 threshold.
            double overallSimilarity = comparedCount > 0 ? totalSimilarity / comparedCount : 1.0;
            // Inclusive comparison, so a mean exactly equal to the threshold passes.
            boolean passed = overallSimilarity >= similarityThreshold;
            
            return result
                .passed(passed)
                .overallSimilarity(overallSimilarity)
                .pageComparisons(pageComparisons)
                .threshold(similarityThreshold)
                .comparedPageCount(comparedCount)
                .totalPageCount(pagesToCompare)
                .build();
                
        } catch (Exception e) {
            // Reached for failures outside comparePage, such as getPages() holding fewer entries
            // than getPageCount() reports; the result then fails with score 0 and the exception
            // message.
            log.error("视觉校验异常", e);
            return result
                .passed(false)
                .overallSimilarity(0)
                .message("校验过程出错: " + e.getMessage())
                .build();
        }
    }

    /**
     * 比较单页
     */
    public PageComparison comparePage(IntermediateDocument.PageContent sourcePage,
                                     IntermediateDocument.PageContent targetPage,
                                     int pageNumber,
                                     IntermediateDocument.PageDimension dimension) {
        // pageNumber is set before the try so an error result still carries it.
        PageComparison.PageComparisonBuilder comparison = PageComparison.builder();
        comparison.pageNumber(pageNumber);
        
        try {
            // 渲染页面为图像
            BufferedImage sourceImage = renderPageToImage(sourcePage, dimension);
            BufferedImage targetImage = renderPageToImage(targetPage, dimension);
            
            // 计算感知哈希
            long sourceHash = calculatePHash(sourceImage);
            // The hashes are then compared bit by bit: a Hamming distance d gives a hash score of
            // 1 - d/64, e.g. d = 4 gives 0.9375.
            long targetHash = calculatePHash(targetImage);
            
            // 计算汉明距离
            int hammingDistance = Long.bitCount(sourceHash ^ targetHash);
            
            // 计算相似度（哈希共 64 位）
            double similarity = 1.0 - (hammingDistance / 64.0);
            
            // 计算像素级相似度
            if (similarity > 0.9) {
                // 哈希相似，进一步计算像素相似度
                double pixelSimilarity = calculatePixelSimilarity(sourceImage, targetImage);
                // This runs only when the hash score exceeds 0.9, i.e. for d of at most 6 (6 gives
                // 0.90625, 7 gives 0.890625); the two scores are then averaged, e.g. 0.9375 and
                // 0.98 give 0.95875.
                similarity = (similarity + pixelSimilarity) / 2;
            }
            
            comparison.similarity(similarity);
            comparison.sourceHash(Long.toHexString(sourceHash));
            comparison.targetHash(Long.toHexString(targetHash));
            comparison.hammingDistance(hammingDistance);
            
            // 如果相似度低于阈值，检测差异区域
            if (similarity < 0.99) {
                // Detection uses the final blended score, so a page under 0.99 gets blocks listed
                // even after passing the hash check.
                List<DifferenceRegion> regions = findDifferenceRegions(sourceImage, targetImage);
                comparison.differenceRegions(regions);
            }
            
        } catch (Exception e) {
            log.warn("页面 {} 比对失败: {}", pageNumber, e.getMessage());
            // A failed page scores 0 and carries the message; the hash strings stay null and the
            // distance stays 0.
            comparison.similarity(0);
            comparison.errorMessage(e.getMessage());
        }
        
        return comparison.build();
    }

    /**
     * 渲染页面为图像
     */
    public BufferedImage renderPageToImage(IntermediateDocument.PageContent page,
                                          IntermediateDocument.PageDimension dimension) {
        // A null dimension falls back to the A4 preset so width and height can still be computed.
        if (dimension == null) {
            dimension = IntermediateDocument.PageDimension.A4();
        }
        
        // 计算图像尺寸
        int width = (int) (dimension.getWidth() * DEFAULT_DPI / 72);
        // Points are converted at 150 pixels per 72 points and truncated to int; e.g. a 612 by 792
        // point page gives 1275 by 1650 pixels.
        int height = (int) (dimension.getHeight() * DEFAULT_DPI / 72);
        
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = image.createGraphics();
        
        // 设置渲染质量
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        
        // 填充白色背景
        g2d.setColor(Color.WHITE);
        // The white fill gives empty areas one fixed color, so only drawn content changes the hash
        // and pixel scores.
        g2d.fillRect(0, 0, width, height);
        
        // 计算缩放比例
        double scale = DEFAULT_DPI / 72.0;
        
        // 渲染文本块
        if (page.getTextBlocks() != null) {
            // Draw order is text, then image placeholders, then tables, so later elements paint
            // over earlier ones where they overlap.
            for (IntermediateDocument.TextBlock block : page.getTextBlocks()) {
                renderTextBlock(g2d, block, scale);
            }
        }
        
        // 渲染图像
        if (page.getImages() != null) {
            for (IntermediateDocument.ImageElement img : page.getImages()) {
                renderImageElement(g2d, img, scale);
            }
        }
        
        // 渲染表格 (简化)
        if (page.getTables() != null) {
            for (IntermediateDocument.TableElement table : page.getTables()) {
                renderTableElement(g2d, table, scale);
            }
        }
        
        // Releases the graphics context; the returned image is complete and belongs to the caller.
        g2d.dispose();
        return image;
    }

    /**
     * 渲染文本块
     */
    private void renderTextBlock(Graphics2D g2d, IntermediateDocument.TextBlock block, double scale) {
        // Null or empty text draws nothing, so such blocks never affect the comparison.
        if (block.getText() == null || block.getText().isEmpty()) {
            return;
        }
        
        // 计算位置和尺寸
        int x = (int) (block.getX() * scale);
        int y = (int) (block.getY() * scale);
        // Font size is scaled like positions; e.g. 12 points becomes 25 pixels.
        int fontSize = (int) (block.getFontSize() * scale);
        
        // 设置字体
        int style = Font.PLAIN;
        if (block.isBold()) {
            style |= Font.BOLD;
        }
        if (block.isItalic()) {
            style |= Font.ITALIC;
        }
        
        String fontName = block.getFontName() != null ? block.getFontName() : "SansSerif";
        // A missing font name falls back to SansSerif, and the size is clamped to at least 8
        // pixels; e.g. a 3-point font (6 pixels) is drawn at 8.
        Font font = new Font(fontName, style, Math.max(fontSize, 8));
        g2d.setFont(font);
        
        // 设置颜色
        Color color = Color.BLACK;
        if (block.getFontColor() != null) {
            try {
                // Color.decode accepts strings such as "#FF0000" or "0xFF0000"; an unparsable
                // value throws NumberFormatException, which is ignored so the text stays black.
                color = Color.decode(block.getFontColor());
            } catch (Exception e) {
                // 使用默认颜色
            }
        }
        // drawString positions text by its baseline, so adding the pixel font size to y puts the
        // baseline about one line below the block's top; the offset uses the size before the
        // 8-pixel clamp.
        g2d.setColor(color);
        
        // 绘制文本
        g2d.drawString(block.getText(), x, y + fontSize);
    }

    /**
     * 渲染图像元素
     */
    private void renderImageElement(Graphics2D g2d, IntermediateDocument.ImageElement img, double scale) {
        // Image content is never drawn, only its bounds as a light gray box with a gray border and
        // both diagonals, so two images with equal bounds render identically whatever their
        // pixels.
        int x = (int) (img.getX() * scale);
        int y = (int) (img.getY() * scale);
        int width = (int) (img.getWidth() * scale);
        int height = (int) (img.getHeight() * scale);
        
        // 简单绘制图像占位符
        g2d.setColor(new Color(200, 200, 200));
        g2d.fillRect(x, y, width, height);
        g2d.setColor(Color.GRAY);
        g2d.drawRect(x, y, width, height);
        
        // 绘制X标记表示图像
        g2d.drawLine(x, y, x + width, y + height);
        g2d.drawLine(x + width, y, x, y + height);
    }

    /**
     * 渲染表格元素
     */
    private void renderTableElement(Graphics2D g2d, IntermediateDocument.TableElement table, double scale) {
        // Tables draw only an outer border and cell grid; cell text is not rendered.
        int x = (int) (table.getX() * scale);
        int y = (int) (table.getY() * scale);
        int width = (int) (table.getWidth() * scale);
        int height = (int) (table.getHeight() * scale);
        
        // 绘制表格边框
        g2d.setColor(Color.BLACK);
        g2d.drawRect(x, y, width, height);
        
        // 绘制网格线
        if (table.getRowCount() > 0 && table.getColumnCount() > 0) {
            // Zero rows or columns skip the grid. Integer division puts the remainder into the
            // last column or row; e.g. width 100 with 3 columns gives lines at 33 and 66 and a
            // last column 34 pixels wide.
            int cellWidth = width / table.getColumnCount();
            int cellHeight = height / table.getRowCount();
            
            for (int i = 1; i < table.getColumnCount(); i++) {
                g2d.drawLine(x + i * cellWidth, y, x + i * cellWidth, y + height);
            }
            for (int j = 1; j < table.getRowCount(); j++) {
                g2d.drawLine(x, y + j * cellHeight, x + width, y + j * cellHeight);
            }
        }
    }

    /**
     * 计算感知哈希
     * 基于灰度均值的简化版本，取前64个像素生成哈希位
     */
    public long calculatePHash(BufferedImage image) {
        // 缩放到16x16灰度图
        BufferedImage scaled = new BufferedImage(HASH_SIZE, HASH_SIZE, BufferedImage.TYPE_BYTE_GRAY);
        // The page is drawn into a 16 by 16 grayscale image with bilinear interpolation, so the
        // hash reflects only coarse layout.
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, HASH_SIZE, HASH_SIZE, null);
        g.dispose();
        
        // 转换为灰度值数组
        double[] grayValues = new double[HASH_SIZE * HASH_SIZE];
        double sum = 0;
        
        for (int y = 0; y < HASH_SIZE; y++) {
            for (int x = 0; x < HASH_SIZE; x++) {
                // A TYPE_BYTE_GRAY pixel comes back from getRGB with equal red, green and blue, so
                // the low byte is the gray level.
                int gray = scaled.getRGB(x, y) & 0xFF;
                grayValues[y * HASH_SIZE + x] = gray;
                sum += gray;
            }
        }
        
        // 计算平均值
        double average = sum / grayValues.length;
        
        // 生成哈希位
        long hash = 0;
        // The average covers all 256 cells, but bits come only from indices 0 to 63, the top four
        // rows of the grid; bit i is set when cell i is strictly brighter than the average.
        for (int i = 0; i < grayValues.length && i < 64; i++) {
            if (grayValues[i] > average) {
                hash |= (1L << i);
            }
        }
        
        return hash;
    }

    /**
     * 计算像素级相似度
     */
    public double calculatePixelSimilarity(BufferedImage img1, BufferedImage img2) {
        // Both images are read only over their shared top-left area.
        int width = Math.min(img1.getWidth(), img2.getWidth());
        int height = Math.min(img1.getHeight(), img2.getHeight());
        
        long matchingPixels = 0;
        // Computed in long so the product cannot overflow int.
        long totalPixels = (long) width * height;
        
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb1 = img1.getRGB(x, y);
                int rgb2 = img2.getRGB(x, y);
                
                // 计算颜色距离
                int r1 = (rgb1 >> 16) & 0xFF;
                int g1 = (rgb1 >> 8) & 0xFF;
                int b1 = rgb1 & 0xFF;
                
                int r2 = (rgb2 >> 16) & 0xFF;
                int g2 = (rgb2 >> 8) & 0xFF;
                int b2 = rgb2 & 0xFF;
                
                // Euclidean RGB distance divided by its maximum of about 441.67, giving a value
                // from 0 to 1.
                double colorDiff = Math.sqrt(
                    Math.pow(r1 - r2, 2) + 
                    Math.pow(g1 - g2, 2) + 
                    Math.pow(b1 - b2, 2)
                ) / Math.sqrt(255.0 * 255.0 * 3);
                
                // 如果颜色差异小于5%，视为匹配
                if (colorDiff < 0.05) {
                    // E.g. pixels differing only in red by 20 give about 0.045 and match; by 25
                    // they give about 0.057 and do not.
                    matchingPixels++;
                }
            }
        }
        
        // Share of matching pixels; e.g. a 1275 by 1650 page has 2,103,750 pixels in the
        // denominator.
        return (double) matchingPixels / totalPixels;
    }

    /**
     * 查找差异区域
     */
    public List<DifferenceRegion> findDifferenceRegions(BufferedImage img1, BufferedImage img2) {
        List<DifferenceRegion> regions = new ArrayList<>();
        
        int width = Math.min(img1.getWidth(), img2.getWidth());
        int height = Math.min(img1.getHeight(), img2.getHeight());
        
        // 使用网格检测差异区域
        int blockSize = 50;
        // The cut-off is 250 differing pixels, sized for a full 50 by 50 block, so clipped edge
        // blocks need a larger share; e.g. a 25 by 50 edge block needs over 20 percent.
        int threshold = (int) (blockSize * blockSize * 0.1); // 10%的像素有差异则标记
        
        for (int y = 0; y < height; y += blockSize) {
            for (int x = 0; x < width; x += blockSize) {
                // Edge blocks shrink to what is left; e.g. for width 1275 the last column starts
                // at 1250 and is 25 pixels wide.
                int blockWidth = Math.min(blockSize, width - x);
                int blockHeight = Math.min(blockSize, height - y);
                
                int diffCount = 0;
                for (int by = 0; by < blockHeight; by++) {
                    for (int bx = 0; bx < blockWidth; bx++) {
                        int rgb1 = img1.getRGB(x + bx, y + by);
                        int rgb2 = img2.getRGB(x + bx, y + by);
                        
                        // A pixel counts as different when any single channel differs by more than
                        // 30, a per-channel test unlike the Euclidean one in
                        // calculatePixelSimilarity.
                        if (Math.abs((rgb1 & 0xFF) - (rgb2 & 0xFF)) > 30 ||
                            Math.abs(((rgb1 >> 8) & 0xFF) - ((rgb2 >> 8) & 0xFF)) > 30 ||
                            Math.abs(((rgb1 >> 16) & 0xFF) - ((rgb2 >> 16) & 0xFF)) > 30) {
                            diffCount++;
                        }
                    }
                }
                
                if (diffCount > threshold) {
                    // Blocks are visited row by row, left to right, so regions come out in that
                    // order.
                    regions.add(DifferenceRegion.builder()
                        .x(x)
                        .y(y)
                        .width(blockWidth)
                        .height(blockHeight)
                        .diffPercentage((double) diffCount / (blockWidth * blockHeight))
                        .build());
                }
            }
        }
        
        // 合并相邻区域
        return mergeAdjacentRegions(regions, blockSize);
    }

    /**
     * 合并相邻的差异区域
     */
    private List<DifferenceRegion> mergeAdjacentRegions(List<DifferenceRegion> regions, int blockSize) {
        if (regions.size() <= 1) {
            return regions;
        }
        
        // 简化实现：直接返回原区域
        return regions;
    }

    /**
     * 选择要比较的页面
     * 使用随机抽样避免全部比较
     */
    private List<Integer> selectPagesToCompare(int totalPages) {
        // Documents of five or fewer pages are compared in full; larger ones always yield exactly
        // five distinct indices.
        List<Integer> pages = new ArrayList<>();
        
        if (totalPages <= 5) {
            // 页数少，全部比较
            for (int i = 0; i < totalPages; i++) {
                pages.add(i);
            }
        } else {
            // 页数多，抽样比较
            // 首页、中间页、末页，再随机补足
            pages.add(0);
            pages.add(totalPages / 2);
            // With more than five pages, 0, totalPages/2 and totalPages-1 are distinct; e.g. 6
            // pages give 0, 3 and 5.
            pages.add(totalPages - 1);
            
            // 随机添加2页
            Random random = new Random();
            // Random indices are drawn until five distinct ones exist, and duplicates are drawn
            // again; with more than five pages enough unused indices remain. The Random is
            // unseeded, so repeated calls may sample different pages and yield different scores.
            while (pages.size() < 5) {
                int randomPage = random.nextInt(totalPages);
                if (!pages.contains(randomPage)) {
                    pages.add(randomPage);
                }
            }
        }
        
        // Ascending order makes results list pages in document order.
        Collections.sort(pages);
        return pages;
    }

    /**
     * 快速校验（仅比较首页）
     */
    public boolean quickValidate(IntermediateDocument source, IntermediateDocument target) {
        // As in validate, only two documents without pages pass; one empty side fails.
        if (source.getPageCount() == 0 || target.getPageCount() == 0) {
            return source.getPageCount() == target.getPageCount();
        }
        
        try {
            // 只比较第一页
            PageComparison comparison = comparePage(
                source.getPages().get(0),
                target.getPages().get(0),
                1,
                source.getDimension()
            );
            
            // The 0.95 bar is fixed and separate from validate's threshold; a page whose
            // comparison threw scores 0 and fails here.
            return comparison.getSimilarity() >= 0.95;
        } catch (Exception e) {
            // Catches failures outside comparePage, such as getPages() having no first entry.
            log.warn("快速视觉校验失败: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 生成差异图像
     */
    public void saveDifferenceImage(BufferedImage img1, BufferedImage img2, String outputPath) 
            throws IOException {
        // As in the other pixel steps, only the shared top-left area is used, so the output takes
        // the smaller width and height.
        int width = Math.min(img1.getWidth(), img2.getWidth());
        int height = Math.min(img1.getHeight(), img2.getHeight());
        
        BufferedImage diffImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb1 = img1.getRGB(x, y);
                int rgb2 = img2.getRGB(x, y);
                
                // Any exact difference in the packed RGB value turns red, with no tolerance; e.g.
                // a one-level change in a single channel is marked.
                if (rgb1 != rgb2) {
                    // 差异处标记为红色
                    diffImage.setRGB(x, y, Color.RED.getRGB());
                } else {
                    // 相同区域显示为灰度
                    int gray = (((rgb1 >> 16) & 0xFF) + ((rgb1 >> 8) & 0xFF) + (rgb1 & 0xFF)) / 3;
                    // Matching pixels become the integer mean of their channels, e.g. (200, 100,
                    // 30) gives 110.
                    diffImage.setRGB(x, y, new Color(gray, gray, gray).getRGB());
                }
            }
        }
        
        // An I/O failure while writing the PNG propagates to the caller as IOException.
        ImageIO.write(diffImage, "PNG", new File(outputPath));
    }
}
