/*
 * Holds fixed tables of document format names and answers lookups against them: which names are
 * accepted as input or output, which source-to-target pairs the compatibility matrix allows, each
 * name's category, which targets are fixed-layout, and a recommended conversion path per pair. A
 * static block fills the category, matrix and fidelity-path maps once at class load, and the
 * public methods only read them. Every public lookup first passes its argument through
 * normalizeFormat, so case, surrounding spaces and one leading dot do not matter.
 * getRecommendedPath builds a new default path when no stored entry exists for the pair.
 */
package com.norronex.converter.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 格式注册表
 * 
 * 维护支持的源格式、目标格式和转换兼容性矩阵
 */
@Component
public class FormatRegistry {
    
    private static final Logger log = LoggerFactory.getLogger(FormatRegistry.class);
    
    /**
     * Source formats supported (input)
     */
    private static final Set<String> SOURCE_FORMATS = new LinkedHashSet<>(Arrays.asList(
            "pdf", "doc", "docx", "epub", "mobi", "azw", "azw3",
            "txt", "html", "htm", "rtf", "odt", "md", "markdown",
            "tex", "latex", "fb2", "lit", "pdb", "snb", "tcr",
            "cbz", "cbr"
    ));
    
    /**
     * Target formats supported (output)
     */
    private static final Set<String> TARGET_FORMATS = new LinkedHashSet<>(Arrays.asList(
            "pdf", "docx", "epub", "mobi", "azw3",
            "txt", "html", "rtf", "png"
    ));
    
    /**
     * Fixed-layout target formats
     */
    private static final Set<String> FIXED_LAYOUT_TARGETS = new LinkedHashSet<>(Arrays.asList(
            "pdf", "epub", "mobi", "png"
    ));
    
    /**
     * Format categories
     */
    private static final Map<String, FormatCategory> FORMAT_CATEGORIES = new HashMap<>();
    
    /**
     * Conversion compatibility matrix
     * Key: source format, Value: set of compatible target formats
     */
    private static final Map<String, Set<String>> COMPATIBILITY_MATRIX = new HashMap<>();
    
    /**
     * Fidelity-optimal conversion paths
     */
    private static final Map<String, Map<String, ConversionPath>> FIDELITY_PATHS = new HashMap<>();
    
    static {
        // Runs once during class initialization, which the JVM finishes before any thread can call
        // the lookup methods; the three maps are plain HashMaps that no method of this class
        // writes to after this block. Each init method fills only its own map, so their order does
        // not matter.
        initFormatCategories();
        initCompatibilityMatrix();
        initFidelityPaths();
    }
    
    /**
     * Maps each format name to a category for getFormatCategory. Names absent here, such as 'snb',
     * 'tcr' or 'lrf', are reported as UNKNOWN. 'png' is categorized even though it appears only
     * among the target formats.
     */
    private static void initFormatCategories() {
        // Word processor formats
        FORMAT_CATEGORIES.put("doc", FormatCategory.WORD);
        FORMAT_CATEGORIES.put("docx", FormatCategory.WORD);
        FORMAT_CATEGORIES.put("rtf", FormatCategory.WORD);
        FORMAT_CATEGORIES.put("odt", FormatCategory.WORD);
        
        // PDF
        FORMAT_CATEGORIES.put("pdf", FormatCategory.PDF);
        
        // Ebook formats
        FORMAT_CATEGORIES.put("epub", FormatCategory.EBOOK);
        FORMAT_CATEGORIES.put("mobi", FormatCategory.EBOOK);
        FORMAT_CATEGORIES.put("azw", FormatCategory.EBOOK);
        FORMAT_CATEGORIES.put("azw3", FormatCategory.EBOOK);
        FORMAT_CATEGORIES.put("fb2", FormatCategory.EBOOK);
        FORMAT_CATEGORIES.put("lit", FormatCategory.EBOOK);
        FORMAT_CATEGORIES.put("pdb", FormatCategory.EBOOK);
        
        // Text formats
        FORMAT_CATEGORIES.put("txt", FormatCategory.TEXT);
        FORMAT_CATEGORIES.put("md", FormatCategory.TEXT);
        FORMAT_CATEGORIES.put("markdown", FormatCategory.TEXT);
        
        // HTML
        FORMAT_CATEGORIES.put("html", FormatCategory.HTML);
        FORMAT_CATEGORIES.put("htm", FormatCategory.HTML);
        
        // LaTeX
        FORMAT_CATEGORIES.put("tex", FormatCategory.LATEX);
        FORMAT_CATEGORIES.put("latex", FormatCategory.LATEX);
        
        // Comic formats
        FORMAT_CATEGORIES.put("cbz", FormatCategory.COMIC);
        FORMAT_CATEGORIES.put("cbr", FormatCategory.COMIC);
        
        // Image formats
        FORMAT_CATEGORIES.put("png", FormatCategory.IMAGE);
    }
    
    /**
     * Builds one row per source name, each a LinkedHashSet, so getSupportedTargets returns targets
     * in the order written here. A source with no row supports no conversion at all. Keys must be
     * the lowercase, dot-free form that normalizeFormat produces, or a new row will never be
     * matched.
     */
    private static void initCompatibilityMatrix() {
        // PDF compatibility
        COMPATIBILITY_MATRIX.put("pdf", new LinkedHashSet<>(Arrays.asList(
                "docx", "epub", "mobi", "azw3", "txt", "html", "fb2",
                "lit", "lrf", "pdb", "pmlz", "rb", "snb", "tcr", "txtz",
                "htmlz", "png"
        )));
        
        // DOC (legacy Word)
        COMPATIBILITY_MATRIX.put("doc", new LinkedHashSet<>(Arrays.asList(
                "pdf", "docx", "epub", "mobi", "azw3", "txt", "html", "rtf", "png"
        )));
        
        // DOCX (modern Word)
        COMPATIBILITY_MATRIX.put("docx", new LinkedHashSet<>(Arrays.asList(
                "pdf", "epub", "mobi", "azw3", "txt", "html", "rtf", "png"
        )));
        
        // RTF
        COMPATIBILITY_MATRIX.put("rtf", new LinkedHashSet<>(Arrays.asList(
                "pdf", "docx", "epub", "mobi", "txt", "html"
        )));
        
        // ODT
        COMPATIBILITY_MATRIX.put("odt", new LinkedHashSet<>(Arrays.asList(
                "pdf", "docx", "epub", "mobi", "txt", "html"
        )));
        
        // EPUB
        COMPATIBILITY_MATRIX.put("epub", new LinkedHashSet<>(Arrays.asList(
                "pdf", "docx", "mobi", "azw3", "txt", "html", "fb2",
                "lit", "lrf", "pdb", "pmlz", "snb", "tcr", "txtz", "htmlz", "png"
        )));
        
        // MOBI
        COMPATIBILITY_MATRIX.put("mobi", new LinkedHashSet<>(Arrays.asList(
                "pdf", "docx", "epub", "azw3", "txt", "html", "fb2",
                "lit", "lrf", "pdb", "pmlz", "snb", "tcr", "txtz", "htmlz", "png"
        )));
        
        // AZW
        COMPATIBILITY_MATRIX.put("azw", new LinkedHashSet<>(Arrays.asList(
                "pdf", "docx", "epub", "mobi", "azw3", "txt", "html", "fb2"
        )));
        
        // AZW3
        COMPATIBILITY_MATRIX.put("azw3", new LinkedHashSet<>(Arrays.asList(
                "pdf", "docx", "epub", "mobi", "txt", "html", "fb2",
                "lit", "lrf", "pdb", "pmlz", "snb", "tcr", "txtz", "htmlz"
        )));
        
        // FB2
        COMPATIBILITY_MATRIX.put("fb2", new LinkedHashSet<>(Arrays.asList(
                "pdf", "docx", "epub", "mobi", "azw3", "txt", "html",
                "lit", "lrf", "pdb", "pmlz", "snb", "tcr", "txtz", "htmlz"
        )));
        
        // LIT (Microsoft Reader)
        COMPATIBILITY_MATRIX.put("lit", new LinkedHashSet<>(Arrays.asList(
                "pdf", "epub", "mobi", "azw3", "fb2", "docx", "txt", "html"
        )));
        
        // SNB
        COMPATIBILITY_MATRIX.put("snb", new LinkedHashSet<>(Arrays.asList(
                "pdf", "epub", "mobi", "azw3", "fb2", "docx", "txt", "html"
        )));
        
        // TCR
        COMPATIBILITY_MATRIX.put("tcr", new LinkedHashSet<>(Arrays.asList(
                "pdf", "epub", "mobi", "azw3", "fb2", "docx", "txt", "html"
        )));
        
        // PDB
        COMPATIBILITY_MATRIX.put("pdb", new LinkedHashSet<>(Arrays.asList(
                "pdf", "epub", "mobi", "azw3", "fb2", "docx", "txt", "html"
        )));
        
        // LRF (BBeB)
        COMPATIBILITY_MATRIX.put("lrf", new LinkedHashSet<>(Arrays.asList(
                "pdf", "epub", "mobi", "azw3", "fb2", "docx", "txt", "html"
        )));
        
        // PMLZ
        COMPATIBILITY_MATRIX.put("pmlz", new LinkedHashSet<>(Arrays.asList(
                "pdf", "epub", "mobi", "azw3", "fb2", "docx", "txt", "html"
        )));
        
        // TXTZ (zipped TXT)
        COMPATIBILITY_MATRIX.put("txtz", new LinkedHashSet<>(Arrays.asList(
                "pdf", "epub", "mobi", "azw3", "fb2", "docx", "txt", "html"
        )));
        
        // HTMLZ (zipped HTML)
        COMPATIBILITY_MATRIX.put("htmlz", new LinkedHashSet<>(Arrays.asList(
                "pdf", "epub", "mobi", "azw3", "fb2", "docx", "txt", "html"
        )));
        
        // TXT
        COMPATIBILITY_MATRIX.put("txt", new LinkedHashSet<>(Arrays.asList(
                "pdf", "docx", "epub", "mobi", "html"
        )));
        
        // MD/Markdown
        COMPATIBILITY_MATRIX.put("md", new LinkedHashSet<>(Arrays.asList(
                "pdf", "docx", "epub", "mobi", "html", "txt"
        )));
        // Alias names get their own rows rather than sharing the 'md' set, so a change to one
        // alias's targets has to be repeated for the other.
        COMPATIBILITY_MATRIX.put("markdown", new LinkedHashSet<>(Arrays.asList(
                "pdf", "docx", "epub", "mobi", "html", "txt"
        )));
        
        // HTML
        COMPATIBILITY_MATRIX.put("html", new LinkedHashSet<>(Arrays.asList(
                "pdf", "docx", "epub", "mobi", "txt"
        )));
        COMPATIBILITY_MATRIX.put("htm", new LinkedHashSet<>(Arrays.asList(
                "pdf", "docx", "epub", "mobi", "txt"
        )));
        
        // LaTeX
        COMPATIBILITY_MATRIX.put("tex", new LinkedHashSet<>(Arrays.asList(
                "pdf", "docx", "html"
        )));
        COMPATIBILITY_MATRIX.put("latex", new LinkedHashSet<>(Arrays.asList(
                "pdf", "docx", "html"
        )));
        
        // Comic formats
        COMPATIBILITY_MATRIX.put("cbz", new LinkedHashSet<>(Arrays.asList(
                "pdf", "epub", "png"
        )));
        // Comic sources reach only three targets, and 'png' here matches its entry in
        // TARGET_FORMATS and FIXED_LAYOUT_TARGETS.
        COMPATIBILITY_MATRIX.put("cbr", new LinkedHashSet<>(Arrays.asList(
                "pdf", "epub", "png"
        )));
    }
    
    /**
     * Fills a two-level map, source name then target name, with the preferred ConversionPath for a
     * few pairs; getRecommendedPath consults it before falling back to a default. Builder fields
     * left unset stay null, so a null intermediateFormat means no intermediate step and a null
     * fallbackTool means none is recorded.
     */
    private static void initFidelityPaths() {
        // PDF paths
        Map<String, ConversionPath> pdfPaths = new HashMap<>();
        // The only entry given a fallbackTool, so it is the one stored path that offers a second
        // tool to try.
        pdfPaths.put("docx", ConversionPath.builder()
                .sourceFormat("pdf")
                .targetFormat("docx")
                .primaryTool("pdf2docx")
                .fallbackTool("poi")
                .intermediateFormat(null)
                .fidelityLevel(FidelityLevel.HIGH)
                .build());
        // Paths from the same source may name different intermediates: epub goes via 'svg' while
        // mobi below goes via 'png', so callers cannot assume one intermediate per source.
        pdfPaths.put("epub", ConversionPath.builder()
                .sourceFormat("pdf")
                .targetFormat("epub")
                .primaryTool("pdfbox")
                .intermediateFormat("svg")
                .fidelityLevel(FidelityLevel.HIGH)
                .build());
        pdfPaths.put("mobi", ConversionPath.builder()
                .sourceFormat("pdf")
                .targetFormat("mobi")
                .primaryTool("pdfbox")
                .intermediateFormat("png")
                .fidelityLevel(FidelityLevel.HIGH)
                .build());
        // The row is registered after all its entries are added; any target not listed in it falls
        // through to the default path.
        FIDELITY_PATHS.put("pdf", pdfPaths);
        
        // DOCX paths
        Map<String, ConversionPath> docxPaths = new HashMap<>();
        docxPaths.put("pdf", ConversionPath.builder()
                .sourceFormat("docx")
                .targetFormat("pdf")
                .primaryTool("poi+pdfbox")
                .intermediateFormat(null)
                .fidelityLevel(FidelityLevel.HIGH)
                .build());
        docxPaths.put("epub", ConversionPath.builder()
                .sourceFormat("docx")
                .targetFormat("epub")
                .primaryTool("poi")
                .intermediateFormat("pdf")
                .fidelityLevel(FidelityLevel.HIGH)
                .build());
        FIDELITY_PATHS.put("docx", docxPaths);
        
        // EPUB paths
        Map<String, ConversionPath> epubPaths = new HashMap<>();
        epubPaths.put("pdf", ConversionPath.builder()
                .sourceFormat("epub")
                .targetFormat("pdf")
                .primaryTool("epublib+pdfbox")
                .intermediateFormat(null)
                .fidelityLevel(FidelityLevel.MEDIUM)
                .build());
        epubPaths.put("docx", ConversionPath.builder()
                .sourceFormat("epub")
                .targetFormat("docx")
                .primaryTool("epublib+poi")
                .intermediateFormat("pdf")
                .fidelityLevel(FidelityLevel.MEDIUM)
                .build());
        FIDELITY_PATHS.put("epub", epubPaths);
        
        // MOBI paths
        Map<String, ConversionPath> mobiPaths = new HashMap<>();
        mobiPaths.put("pdf", ConversionPath.builder()
                .sourceFormat("mobi")
                .targetFormat("pdf")
                .primaryTool("kindleunpack+pdfbox")
                .intermediateFormat(null)
                .fidelityLevel(FidelityLevel.MEDIUM)
                .build());
        // Rated HIGH while mobi to pdf above is MEDIUM; the rating belongs to the pair, not to the
        // source.
        mobiPaths.put("epub", ConversionPath.builder()
                .sourceFormat("mobi")
                .targetFormat("epub")
                .primaryTool("kindleunpack+epublib")
                .intermediateFormat(null)
                .fidelityLevel(FidelityLevel.HIGH)
                .build());
        FIDELITY_PATHS.put("mobi", mobiPaths);
        
        // Markdown paths
        Map<String, ConversionPath> mdPaths = new HashMap<>();
        mdPaths.put("pdf", ConversionPath.builder()
                .sourceFormat("md")
                .targetFormat("pdf")
                .primaryTool("pandoc")
                .intermediateFormat(null)
                .fidelityLevel(FidelityLevel.HIGH)
                .build());
        // 'md' and 'markdown' point to the same map instance, so an entry added to mdPaths applies
        // to both aliases.
        FIDELITY_PATHS.put("md", mdPaths);
        FIDELITY_PATHS.put("markdown", mdPaths);
        
        // LaTeX paths
        Map<String, ConversionPath> texPaths = new HashMap<>();
        texPaths.put("pdf", ConversionPath.builder()
                .sourceFormat("tex")
                .targetFormat("pdf")
                .primaryTool("pandoc+xelatex")
                .intermediateFormat(null)
                .fidelityLevel(FidelityLevel.HIGH)
                .build());
        // As with Markdown, 'tex' and 'latex' resolve to one shared map.
        FIDELITY_PATHS.put("tex", texPaths);
        FIDELITY_PATHS.put("latex", texPaths);
    }
    
    /**
     * Check if a format is a supported source format
     */
    public boolean isSourceFormatSupported(String format) {
        // normalizeFormat runs first, so '.PDF' and ' pdf ' both match the 'pdf' entry.
        return SOURCE_FORMATS.contains(normalizeFormat(format));
    }
    
    /**
     * Check if a format is a supported target format
     */
    public boolean isTargetFormatSupported(String format) {
        // Checks only TARGET_FORMATS; whether a particular source can reach this target is
        // answered by isConversionSupported.
        return TARGET_FORMATS.contains(normalizeFormat(format));
    }
    
    /**
     * Check if conversion from source to target is possible
     */
    public boolean isConversionSupported(String sourceFormat, String targetFormat) {
        String src = normalizeFormat(sourceFormat);
        String tgt = normalizeFormat(targetFormat);
        
        // Compared after normalization, so 'PDF' and '.pdf' count as the same format and give
        // false; two null arguments also land here, since both become empty strings.
        if (src.equals(tgt)) {
            return false; // Same format
        }
        
        // The answer comes from the matrix alone, not from SOURCE_FORMATS or TARGET_FORMATS; a
        // source with no row yields null here, which is reported as unsupported. Example: ('DOCX',
        // 'rtf') normalizes to 'docx' and 'rtf', finds the docx row, and returns true.
        Set<String> supported = COMPATIBILITY_MATRIX.get(src);
        return supported != null && supported.contains(tgt);
    }
    
    /**
     * Get all supported target formats for a given source format
     */
    public Set<String> getSupportedTargets(String sourceFormat) {
        String src = normalizeFormat(sourceFormat);
        // Unknown sources get an empty immutable set rather than null, so callers can iterate
        // without a check; known sources get the matrix row itself, ordered as listed in
        // initCompatibilityMatrix.
        return COMPATIBILITY_MATRIX.getOrDefault(src, Collections.emptySet());
    }
    
    /**
     * Get the format category
     */
    public FormatCategory getFormatCategory(String format) {
        // Falls back to UNKNOWN instead of null, so callers branch on UNKNOWN rather than checking
        // for null.
        return FORMAT_CATEGORIES.getOrDefault(normalizeFormat(format), FormatCategory.UNKNOWN);
    }
    
    /**
     * Check if format supports fixed layout
     */
    public boolean supportsFixedLayout(String targetFormat) {
        // Every name in FIXED_LAYOUT_TARGETS is also in TARGET_FORMATS, so true here implies the
        // format is an accepted target.
        return FIXED_LAYOUT_TARGETS.contains(normalizeFormat(targetFormat));
    }
    
    /**
     * Get recommended conversion path
     */
    public ConversionPath getRecommendedPath(String sourceFormat, String targetFormat) {
        // Does not consult the compatibility matrix, so a path is returned for any pair, including
        // ones isConversionSupported rejects.
        String src = normalizeFormat(sourceFormat);
        String tgt = normalizeFormat(targetFormat);
        
        // Two lookups: first the source's row, then the target within it; containsKey guards the
        // second so a row lacking the target falls through instead of returning null.
        Map<String, ConversionPath> paths = FIDELITY_PATHS.get(src);
        if (paths != null && paths.containsKey(tgt)) {
            // A stored path is returned as kept in the table. Otherwise the code below builds a
            // new default with MEDIUM fidelity and null fallback and intermediate: ('txt', 'pdf')
            // has no 'txt' row and ('pdf', 'txt') has a row without 'txt', so both get the
            // default.
            return paths.get(tgt);
        }
        
        // Return default path
        return ConversionPath.builder()
                .sourceFormat(src)
                .targetFormat(tgt)
                .primaryTool("calibre")
                .fidelityLevel(FidelityLevel.MEDIUM)
                .build();
    }
    
    /**
     * Get all supported source formats
     */
    public Set<String> getAllSourceFormats() {
        // Wrapped read-only, so callers cannot add or remove names; iteration follows the
        // insertion order of the LinkedHashSet.
        return Collections.unmodifiableSet(SOURCE_FORMATS);
    }
    
    /**
     * Get all supported target formats
     */
    public Set<String> getAllTargetFormats() {
        return Collections.unmodifiableSet(TARGET_FORMATS);
    }
    
    /**
     * Normalize format string (lowercase, trim)
     */
    public String normalizeFormat(String format) {
        // Null becomes an empty string instead of causing a NullPointerException, so every public
        // lookup accepts null and simply finds no entry.
        if (format == null) {
            return "";
        }
        // Lowercasing happens before trimming and the dot is stripped after trimming, so ' .EPUB '
        // becomes '.epub' and then 'epub'.
        String normalized = format.toLowerCase().trim();
        // Remove leading dot if present
        if (normalized.startsWith(".")) {
            // Only one leading dot is removed: '..pdf' becomes '.pdf', which matches no table
            // entry.
            normalized = normalized.substring(1);
        }
        return normalized;
    }
    
    // ==================== Inner Classes ====================
    
    /**
     * Format category
     */
    public enum FormatCategory {
        WORD,    // doc, docx, rtf, odt
        PDF,     // pdf
        EBOOK,   // epub, mobi, azw, azw3, fb2, lit, pdb
        TEXT,    // txt, md, markdown
        HTML,    // html, htm
        LATEX,   // tex, latex
        COMIC,   // cbz, cbr
        IMAGE,   // png
        /**
         * Returned by getFormatCategory for any name not in the category map; no name is mapped to
         * it directly.
         */
        UNKNOWN
    }
    
    /**
     * Fidelity level for conversion
     */
    public enum FidelityLevel {
        /**
         * Recorded on each ConversionPath; the default path built by getRecommendedPath is always
         * MEDIUM.
         */
        HIGH,
        MEDIUM,
        LOW
    }
    
    /**
     * Conversion path configuration
     */
    @Data
    @Builder
    public static class ConversionPath {
        private String sourceFormat;
        private String targetFormat;
        /**
         * May hold two tool names joined by '+', as in the fidelity table; nothing in this class
         * splits it.
         */
        private String primaryTool;
        private String fallbackTool;
        /**
         * Null when the path goes directly from source to target without an intermediate step.
         */
        private String intermediateFormat;
        private FidelityLevel fidelityLevel;
    }
}
