package com.norronex.converter.reading;

import com.norronex.converter.reading.model.OptimizationResult;
import com.norronex.converter.reading.model.ReadingConfig;

/**
 * 阅读优化器接口
 */
public interface ReadingOptimizer {
    
    /**
     * 优化电子书阅读体验
     * 
     * @param filePath 电子书文件路径
     * @param config 阅读配置
     * @param outputPath 输出路径
     * @return 优化结果
     */
    OptimizationResult optimize(String filePath, ReadingConfig config, String outputPath);

    /**
     * 嵌入字体
     * 
     * @param ebookPath 电子书文件路径
     * @param fontFamily 字体族
     * @param outputPath 输出路径
     * @return 优化后的文件路径
     */
    String embedFont(String ebookPath, String fontFamily, String outputPath);

    /**
     * 调整布局
     * 
     * @param ebookPath 电子书文件路径
     * @param config 阅读配置
     * @param outputPath 输出路径
     * @return 优化后的文件路径
     */
    String adjustLayout(String ebookPath, ReadingConfig config, String outputPath);

    /**
     * 生成预览
     * 
     * @param ebookPath 电子书文件路径
     * @param config 阅读配置
     * @return 预览数据字节数组
     */
    byte[] generatePreview(String ebookPath, ReadingConfig config);
}
