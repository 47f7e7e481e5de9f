/*
 * Mutable holder for four integer scores (integrity, content, compatibility and overall); no range
 * is enforced and nothing here derives overall from the other three.
 */
package com.norronex.converter.quality.model;

/**
 * 质量评分
 */
public class QualityScore {
    
    /**
     * 完整性评分
     */
    private int integrity;
    
    /**
     * 内容评分
     */
    private int content;
    
    /**
     * 兼容性评分
     */
    private int compatibility;
    
    /**
     * 综合评分
     */
    private int overall;
    
    /**
     * A score that was never set reads as 0, since int fields default to zero.
     */
    public int getIntegrity() {
        return integrity;
    }
    
    public void setIntegrity(int integrity) {
        this.integrity = integrity;
    }
    
    public int getContent() {
        return content;
    }
    
    public void setContent(int content) {
        this.content = content;
    }
    
    public int getCompatibility() {
        return compatibility;
    }
    
    public void setCompatibility(int compatibility) {
        this.compatibility = compatibility;
    }
    
    public int getOverall() {
        return overall;
    }
    
    public void setOverall(int overall) {
        this.overall = overall;
    }
}
