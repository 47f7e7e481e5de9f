/*
 * Scores an input file's fitness for format conversion by reading raw bytes and zip entry names,
 * without parsing documents. inspect runs three scorers in order: integrity, content, then
 * compatibility. Each starts at 100, subtracts points per finding, and appends findings to item
 * and risk lists it shares with the other two. The three scores are then averaged into a
 * QualityReport. The public probe methods are heuristics keyed on the lowercased file extension
 * and on substrings found in fixed-size windows at the head or tail of the file, and each turns an
 * exception into a fixed default answer.
 */
package com.norronex.converter.quality.impl;

import com.norronex.converter.quality.QualityInspector;
import com.norronex.converter.quality.model.InspectionItem;
import com.norronex.converter.quality.model.QualityReport;
import com.norronex.converter.quality.model.QualityRisk;
import com.norronex.converter.quality.model.QualityScore;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.springframework.stereotype.Service;

/**
 * 质量检测服务实现类
 */
@Service
public class QualityInspectorImpl implements QualityInspector {

    // 支持的格式
    private static final Set<String> SUPPORTED_FORMATS = Set.of(
            "epub", "pdf", "mobi", "azw3", "fb2", "txt", "docx", "rtf", "html"
    );

    // MIME类型映射
    private static final Map<String, String> FORMAT_MIME_TYPES = Map.of(
            "epub", "application/epub+zip",
            "pdf", "application/pdf",
            "mobi", "application/x-mobipocket-ebook",
            "azw3", "application/vnd.amazon.ebook",
            "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    );

    /**
     * A missing file returns at once with score 0 and empty lists. If any check throws, only the
     * score (0) and the summary are set, so items, risks and scores are not filled in by this
     * method on that path.
     */
    @Override
    public QualityReport inspect(String filePath, String targetFormat) {
        QualityReport report = new QualityReport();

        try {
            List<InspectionItem> items = new ArrayList<>();
            List<QualityRisk> risks = new ArrayList<>();
            QualityScore scores = new QualityScore();

            File file = new File(filePath);
            if (!file.exists()) {
                report.setOverallScore(0);
                report.setSummary("文件不存在");
                report.setItems(items);
                report.setRisks(risks);
                report.setScores(scores);
                return report;
            }

            // The format comes only from the file name. For example, "Book.PDF" gives "pdf". A
            // name with no dot, or whose only dot is its first character, gives "", which matches
            // no format-specific branch later.
            String sourceFormat = getFileExtension(file.getName()).toLowerCase();

            // 1. 完整性检测
            int integrityScore = inspectIntegrity(file, items);

            // 2. 内容检测
            int contentScore = inspectContent(file, items, risks);

            // 3. 兼容性检测
            int compatibilityScore = inspectCompatibility(sourceFormat, targetFormat, items, risks);

            // 计算总分（三项平均）
            scores.setIntegrity(integrityScore);
            scores.setContent(contentScore);
            scores.setCompatibility(compatibilityScore);
            // Integer division truncates. Scores 100, 100 and 95 give 295 / 3 = 98, and 100, 80
            // and 90 give exactly 90.
            int overall = (integrityScore + contentScore + compatibilityScore) / 3;
            scores.setOverall(overall);

            report.setOverallScore(overall);
            report.setItems(items);
            report.setRisks(risks);
            report.setScores(scores);

            // 生成总结
            report.setSummary(generateSummary(overall, items, risks));

        } catch (Exception e) {
            // 检测失败时返回零分
            report.setOverallScore(0);
            // If the exception has no message, getMessage() returns null and the summary reads
            // "检测失败: null".
            report.setSummary("检测失败: " + e.getMessage());
        }

        return report;
    }

    /**
     * Integrity starts at 100. A failed generic check costs 30, each failed PDF header or trailer
     * check costs 10, and a failed EPUB structure check costs 15. For a PDF, checkFileIntegrity
     * already runs the header and trailer checks. A bad trailer therefore costs 30 + 10 = 40, and
     * the lowest PDF score is 100 - 30 - 10 - 10 = 50.
     */
    private int inspectIntegrity(File file, List<InspectionItem> items) {
        int score = 100;
        String fileName = file.getName().toLowerCase();

        // 检查文件完整性
        if (checkFileIntegrity(file.getAbsolutePath())) {
            items.add(new InspectionItem("完整性", "pass", "文件结构完整"));
        } else {
            items.add(new InspectionItem("完整性", "error", "文件结构可能损坏"));
            score -= 30;
        }

        // PDF特定检测
        if (fileName.endsWith(".pdf")) {
            if (checkPdfHeader(file)) {
                items.add(new InspectionItem("完整性", "pass", "PDF文件头校验通过"));
            } else {
                items.add(new InspectionItem("完整性", "warning", "PDF文件头可能异常"));
                score -= 10;
            }

            if (checkPdfTrailer(file)) {
                items.add(new InspectionItem("完整性", "pass", "PDF文件尾校验通过"));
            } else {
                items.add(new InspectionItem("完整性", "warning", "PDF文件尾可能异常"));
                score -= 10;
            }
        }

        // EPUB特定检测
        if (fileName.endsWith(".epub")) {
            if (checkEpubStructure(file)) {
                items.add(new InspectionItem("完整性", "pass", "EPUB结构校验通过"));
            } else {
                items.add(new InspectionItem("完整性", "warning", "EPUB结构可能有问题"));
                score -= 15;
            }
        }

        return Math.max(0, score);
    }

    /**
     * DRM costs 50 and adds a high risk, a scanned PDF costs 20 and adds a medium risk, and low
     * image quality costs 10. Missing fonts only add an info item. The lowest score is 100 - 50 -
     * 20 - 10 = 20. Files that are neither PDF nor EPUB always get the font info item, because
     * hasEmbeddedFonts returns false for them.
     */
    private int inspectContent(File file, List<InspectionItem> items, List<QualityRisk> risks) {
        int score = 100;
        String fileName = file.getName().toLowerCase();

        // DRM检测
        if (hasDrm(file.getAbsolutePath())) {
            items.add(new InspectionItem("内容", "error", "文件包含DRM保护，无法转换", "请先移除DRM保护后再进行转换"));
            risks.add(new QualityRisk("high", "DRM保护阻止转换"));
            score -= 50;
        } else {
            items.add(new InspectionItem("内容", "pass", "文件无DRM保护"));
        }

        // 扫描版检测
        if (fileName.endsWith(".pdf")) {
            if (isScannedPdf(file.getAbsolutePath())) {
                items.add(new InspectionItem("内容", "warning", "检测到扫描图片，建议先进行OCR处理", "可使用AI-OCR纠错功能提升转换质量"));
                risks.add(new QualityRisk("medium", "扫描版PDF转换后可能无法编辑文字"));
                score -= 20;
            } else {
                items.add(new InspectionItem("内容", "pass", "PDF包含可提取文本"));
            }
        }

        // 字体检测
        if (hasEmbeddedFonts(file.getAbsolutePath())) {
            items.add(new InspectionItem("内容", "pass", "文件包含嵌入字体"));
        } else {
            items.add(new InspectionItem("内容", "info", "文件未嵌入字体，转换后可能使用系统字体"));
        }

        // 图片质量检测
        int imageQuality = estimateImageQuality(file.getAbsolutePath());
        // The bands are: below 50 is a warning with a deduction, 50 to 79 is info, and 80 and
        // above is a pass. For example, a JPEG-compressed PDF (85) or any non-PDF (80) passes, and
        // a Flate-compressed one (70) is info.
        if (imageQuality < 50) {
            items.add(new InspectionItem("内容", "warning", "图片质量较低 (" + imageQuality + "/100)"));
            score -= 10;
        } else if (imageQuality >= 80) {
            items.add(new InspectionItem("内容", "pass", "图片质量良好 (" + imageQuality + "/100)"));
        } else {
            items.add(new InspectionItem("内容", "info", "图片质量一般 (" + imageQuality + "/100)"));
        }

        return Math.max(0, score);
    }

    /**
     * A null or empty target returns 100 with an info item. An unsupported target returns 0. The
     * support check runs before the same-format check, so an unknown format compared with itself
     * still scores 0. Otherwise the score drops by 10 for a PDF to EPUB or MOBI pair and by 5 for
     * a Kindle source to a target other than EPUB or PDF. For example, pdf to mobi gives 90 and
     * azw3 to docx gives 95.
     */
    private int inspectCompatibility(String sourceFormat, String targetFormat,
                                     List<InspectionItem> items, List<QualityRisk> risks) {
        int score = 100;

        if (targetFormat == null || targetFormat.isEmpty()) {
            items.add(new InspectionItem("兼容性", "info", "未指定目标格式"));
            return score;
        }

        // Only the target is lowercased here, but inspect already lowercases the source, so "PDF"
        // compared with "pdf" counts as the same format.
        targetFormat = targetFormat.toLowerCase();

        // 检查目标格式是否支持
        if (!SUPPORTED_FORMATS.contains(targetFormat)) {
            items.add(new InspectionItem("兼容性", "error", "不支持的目标格式: " + targetFormat));
            return 0;
        }

        // 同格式不需要转换
        if (sourceFormat.equals(targetFormat)) {
            items.add(new InspectionItem("兼容性", "info", "源格式与目标格式相同，无需转换"));
            return 100;
        }

        items.add(new InspectionItem("兼容性", "pass", "目标格式支持良好"));

        // 检查特定转换的风险
        if (sourceFormat.equals("pdf") && (targetFormat.equals("epub") || targetFormat.equals("mobi"))) {
            risks.add(new QualityRisk("medium", "PDF转电子书格式可能丢失部分排版"));
            score -= 10;
        }

        // EPUB to PDF records a low risk without changing the score.
        if (sourceFormat.equals("epub") && targetFormat.equals("pdf")) {
            risks.add(new QualityRisk("low", "电子书转PDF后无法自适应屏幕大小"));
        }

        if (sourceFormat.equals("mobi") || sourceFormat.equals("azw3")) {
            if (!targetFormat.equals("epub") && !targetFormat.equals("pdf")) {
                risks.add(new QualityRisk("medium", "Kindle格式转换可能丢失部分格式信息"));
                score -= 5;
            }
        }

        return Math.max(0, score);
    }

    /**
     * The text depends only on the score; items and risks are not consulted. The bands are 90 and
     * above, 70 to 89, 50 to 69, and below 50. For example, 98 is excellent and 69 falls in the
     * third band.
     */
    private String generateSummary(int score, List<InspectionItem> items, List<QualityRisk> risks) {
        if (score >= 90) {
            return "文件质量优秀，预计转换成功率很高";
        } else if (score >= 70) {
            return "文件质量良好，预计转换成功率较高";
        } else if (score >= 50) {
            return "文件质量一般，转换可能遇到部分问题";
        } else {
            return "文件质量较差，建议先处理存在的问题";
        }
    }

    /**
     * A missing or zero-length file fails. A PDF needs both header and trailer markers, and an
     * EPUB needs its two required zip entries. MOBI and AZW3 only need to be longer than 100
     * bytes, and any other extension only needs to be readable.
     */
    @Override
    public boolean checkFileIntegrity(String filePath) {
        File file = new File(filePath);
        if (!file.exists() || file.length() == 0) {
            return false;
        }

        String ext = getFileExtension(file.getName()).toLowerCase();

        try {
            switch (ext) {
                case "pdf":
                    return checkPdfHeader(file) && checkPdfTrailer(file);
                case "epub":
                    return checkEpubStructure(file);
                case "mobi":
                case "azw3":
                    return file.length() > 100; // 基本大小检查
                default:
                    return file.canRead();
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isScannedPdf(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.getName().toLowerCase().endsWith(".pdf")) {
                return false;
            }

            // Only the first 8 bytes are read. The bytes are decoded with the platform default
            // charset, and only the ASCII prefix "%PDF" matters.
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                byte[] header = new byte[8];
                raf.read(header);
                String headerStr = new String(header);

                // 检查是否以%PDF开头
                if (!headerStr.startsWith("%PDF")) {
                    return false;
                }

                long fileSize = file.length();

                // 简单启发式：检查文件尾部是否有图像标记
                raf.seek(Math.max(0, fileSize - 1024));
                byte[] trailer = new byte[1024];
                int bytesRead = raf.read(trailer);
                String trailerStr = new String(trailer, 0, bytesRead);

                // 图像标记多而字体标记少时视为扫描版
                int imageCount = countOccurrences(trailerStr, "/Image");
                int fontCount = countOccurrences(trailerStr, "/Font");

                return imageCount > 5 && fontCount < 2;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For MOBI and AZW3, the first 100 bytes must contain "EXTH" plus "DRM" or "PID". For PDF, the
     * first 1024 bytes must contain "/Encrypt", "/CF" or "/StdCF". For EPUB, any entry name
     * containing "encryption" or "rights", ignoring case, counts; for example,
     * META-INF/encryption.xml gives true. Other extensions return false.
     */
    @Override
    public boolean hasDrm(String filePath) {
        String fileName = new File(filePath).getName().toLowerCase();

        // Kindle格式检查
        if (fileName.endsWith(".mobi") || fileName.endsWith(".azw3")) {
            try {
                // 检查文件头中的DRM标记
                try (RandomAccessFile raf = new RandomAccessFile(filePath, "r")) {
                    byte[] header = new byte[100];
                    raf.read(header);
                    String headerStr = new String(header);

                    return headerStr.contains("EXTH") && (headerStr.contains("DRM") || headerStr.contains("PID"));
                }
            } catch (Exception e) {
                return false;
            }
        }

        // PDF检查加密
        if (fileName.endsWith(".pdf")) {
            try {
                try (RandomAccessFile raf = new RandomAccessFile(filePath, "r")) {
                    byte[] header = new byte[1024];
                    raf.read(header);
                    String headerStr = new String(header);

                    return headerStr.contains("/Encrypt") || headerStr.contains("/CF") || headerStr.contains("/StdCF");
                }
            } catch (Exception e) {
                return false;
            }
        }

        // EPUB检查
        if (fileName.endsWith(".epub")) {
            try {
                ZipFile zip = new ZipFile(filePath);
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName().toLowerCase();
                    // The first matching entry ends the scan, so the zip is closed on this path
                    // and again after the loop.
                    if (name.contains("encryption") || name.contains("rights")) {
                        zip.close();
                        return true;
                    }
                }
                zip.close();
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * For a PDF, only the last 4096 bytes are searched. "/FontFile" also matches the longer names
     * "/FontFile2" and "/FontFile3". For an EPUB, any entry ending in a TrueType, OpenType or WOFF
     * extension counts. All other formats return false.
     */
    @Override
    public boolean hasEmbeddedFonts(String filePath) {
        String fileName = new File(filePath).getName().toLowerCase();

        // PDF检查字体
        if (fileName.endsWith(".pdf")) {
            try {
                try (RandomAccessFile raf = new RandomAccessFile(filePath, "r")) {
                    raf.seek(Math.max(0, new File(filePath).length() - 4096));
                    byte[] buffer = new byte[4096];
                    int bytesRead = raf.read(buffer);
                    // On an empty file, read returns -1. The String constructor then throws, and
                    // the catch returns false.
                    String content = new String(buffer, 0, bytesRead);

                    return content.contains("/FontFile") || content.contains("/FontDescriptor");
                }
            } catch (Exception e) {
                return false;
            }
        }

        // EPUB检查字体文件
        if (fileName.endsWith(".epub")) {
            try {
                ZipFile zip = new ZipFile(filePath);
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName().toLowerCase();
                    if (name.endsWith(".ttf") || name.endsWith(".otf") ||
                        name.endsWith(".woff") || name.endsWith(".woff2")) {
                        zip.close();
                        return true;
                    }
                }
                zip.close();
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Non-PDF files get a fixed 80 and read errors get 50. A PDF is scored from its last 8192
     * bytes. With no "/Image" or "/XObject" marker it scores 100. With markers, the DCT or JPX
     * filters give 85, else Flate gives 70, else 60. DCT is tested first, so a tail naming both
     * DCT and Flate scores 85.
     */
    @Override
    public int estimateImageQuality(String filePath) {
        String fileName = new File(filePath).getName().toLowerCase();

        // 非PDF格式返回默认评分
        if (!fileName.endsWith(".pdf")) {
            return 80;
        }

        try {
            // PDF图片质量评估 - 简化实现，只检查文件尾部
            try (RandomAccessFile raf = new RandomAccessFile(filePath, "r")) {
                raf.seek(Math.max(0, new File(filePath).length() - 8192));
                byte[] buffer = new byte[8192];
                int bytesRead = raf.read(buffer);
                String content = new String(buffer, 0, bytesRead);

                // 统计图像标记
                int imageCount = countOccurrences(content, "/Image");
                int xObjectCount = countOccurrences(content, "/XObject");

                if (imageCount > 0 || xObjectCount > 0) {
                    // 检查压缩方式
                    if (content.contains("/DCTDecode") || content.contains("/JPXDecode")) {
                        // JPEG / JPEG2000压缩
                        return 85;
                    } else if (content.contains("/FlateDecode")) {
                        // 无损压缩
                        return 70;
                    }
                    return 60;
                }

                return 100; // 无图片
            }
        } catch (Exception e) {
            return 50;
        }
    }

    // ===== 辅助方法 =====

    private boolean checkPdfHeader(File file) {
        try {
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                byte[] header = new byte[8];
                raf.read(header);
                String headerStr = new String(header);
                return headerStr.startsWith("%PDF");
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The check passes only if "%%EOF" appears within the last 1024 bytes. A file with more than
     * 1024 bytes after its last "%%EOF" fails.
     */
    private boolean checkPdfTrailer(File file) {
        try {
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                long length = file.length();
                raf.seek(Math.max(0, length - 1024));
                byte[] buffer = new byte[1024];
                int bytesRead = raf.read(buffer);
                String content = new String(buffer, 0, bytesRead);
                return content.contains("%%EOF");
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Both entry names must match exactly and case-sensitively, at any position in the archive. A
     * file that is not a valid zip makes ZipFile throw, which returns false.
     */
    private boolean checkEpubStructure(File file) {
        try {
            ZipFile zip = new ZipFile(file);
            boolean hasMimeType = false;
            boolean hasContainer = false;

            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.equals("mimetype")) {
                    hasMimeType = true;
                }
                if (name.equals("META-INF/container.xml")) {
                    hasContainer = true;
                }
            }
            zip.close();

            return hasMimeType && hasContainer;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The extension is the text after the last dot. The condition dotIndex > 0 means ".epub" gives
     * "". As further examples, "a.tar.gz" gives "gz" and "name." gives "".
     */
    private String getFileExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        return dotIndex > 0 ? fileName.substring(dotIndex + 1) : "";
    }

    /**
     * Matches are counted without overlap, because the search resumes after each match. For
     * example, "/Image/Image" counts 2. Callers always pass non-empty marker strings.
     */
    private int countOccurrences(String str, String sub) {
        int count = 0;
        int idx = 0;
        while ((idx = str.indexOf(sub, idx)) != -1) {
            count++;
            idx += sub.length();
        }
        return count;
    }
}
