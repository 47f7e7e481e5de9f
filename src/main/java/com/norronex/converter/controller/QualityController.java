/*
 * Exposes file quality checks under /api/quality, each handler forwarding a file path to
 * QualityInspector and returning its answer. The full inspection takes a JSON body and yields a
 * QualityReport. The single-purpose checks take filePath as a required query parameter and wrap
 * their boolean or integer result in a one-entry JSON object keyed by the check's name.
 */
package com.norronex.converter.controller;

import com.norronex.converter.quality.QualityInspector;
import com.norronex.converter.quality.model.QualityReport;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 质量检查 REST API 控制器
 */
@RestController
@RequestMapping("/api/quality")
public class QualityController {
    
    /**
     * One inspector instance serves every endpoint below.
     */
    @Autowired
    private QualityInspector qualityInspector;
    
    /**
     * 检查文件质量
     */
    @PostMapping("/inspect")
    public ResponseEntity<QualityReport> inspectFile(@RequestBody Map<String, String> request) {
        String filePath = request.get("filePath");
        String targetFormat = request.get("targetFormat");
        
        // Only filePath is validated: an absent or empty value gives 400 with no body, while
        // targetFormat may be null and is passed through unchanged.
        if (filePath == null || filePath.isEmpty()) {
            return ResponseEntity.badRequest().build();
        }
        
        QualityReport report = qualityInspector.inspect(filePath, targetFormat);
        return ResponseEntity.ok(report);
    }
    
    /**
     * 检查文件完整性
     */
    @GetMapping("/check-integrity")
    public ResponseEntity<Map<String, Boolean>> checkIntegrity(@RequestParam String filePath) {
        // A missing filePath parameter is rejected by Spring with 400; the result comes back as
        // {"integrity": true} or {"integrity": false}.
        boolean result = qualityInspector.checkFileIntegrity(filePath);
        return ResponseEntity.ok(Map.of("integrity", result));
    }
    
    /**
     * PDF是否为扫描版检查
     */
    @GetMapping("/check-scanned")
    public ResponseEntity<Map<String, Boolean>> checkScanned(@RequestParam String filePath) {
        // Answers {"isScanned": ...}; how scanned pages are detected is decided by isScannedPdf.
        boolean result = qualityInspector.isScannedPdf(filePath);
        return ResponseEntity.ok(Map.of("isScanned", result));
    }
    
    /**
     * 是否有DRM加密检查
     */
    @GetMapping("/check-drm")
    public ResponseEntity<Map<String, Boolean>> checkDrm(@RequestParam String filePath) {
        boolean result = qualityInspector.hasDrm(filePath);
        return ResponseEntity.ok(Map.of("hasDrm", result));
    }
    
    /**
     * 检查字体嵌入
     */
    @GetMapping("/check-fonts")
    public ResponseEntity<Map<String, Boolean>> checkFonts(@RequestParam String filePath) {
        boolean result = qualityInspector.hasEmbeddedFonts(filePath);
        return ResponseEntity.ok(Map.of("hasEmbeddedFonts", result));
    }
    
    /**
     * 获取图片质量评分
     */
    @GetMapping("/image-quality")
    public ResponseEntity<Map<String, Integer>> getImageQuality(@RequestParam String filePath) {
        // Returned as {"quality": n}, where the range of n is set by estimateImageQuality.
        int quality = qualityInspector.estimateImageQuality(filePath);
        return ResponseEntity.ok(Map.of("quality", quality));
    }
}
