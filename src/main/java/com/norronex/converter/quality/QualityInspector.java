package com.norronex.converter.quality;

import com.norronex.converter.quality.model.QualityReport;

/**
 * 输入质量检测服务接口
 */
public interface QualityInspector {

    /**
     * 检测输入文件质量
     * @param filePath 文件路径
     * @param targetFormat 目标格式
     * @return 质量检测报告
     */
    QualityReport inspect(String filePath, String targetFormat);

    /**
     * 检查文件完整性
     * @param filePath 文件路径
     * @return 是否完整
     */
    boolean checkFileIntegrity(String filePath);

    /**
     * 检测是否为扫描版PDF
     * @param filePath 文件路径
     * @return 是否为扫描版
     */
    boolean isScannedPdf(String filePath);

    /**
     * 检测是否有DRM保护
     * @param filePath 文件路径
     * @return 是否有DRM保护
     */
    boolean hasDrm(String filePath);

    /**
     * 检测是否有内嵌字体
     * @param filePath 文件路径
     * @return 是否有内嵌字体
     */
    boolean hasEmbeddedFonts(String filePath);

    /**
     * 评估图片质量
     * @param filePath 文件路径
     * @return 图片质量评分 (0-100)
     */
    int estimateImageQuality(String filePath);
}
