/*
 * Mutable holder for one quality risk: a level string, a description and an optional list of
 * affected page numbers, set through the constructors or setters.
 */
package com.norronex.converter.quality.model;

import java.util.List;

/**
 * 质量风险
 */
public class QualityRisk {
    
    /**
     * 风险等级
     */
    private String level;
    
    /**
     * 风险描述
     */
    private String description;
    
    /**
     * 受影响的页码
     */
    private List<Integer> affectedPages;
    
    /**
     * All three fields start null.
     */
    public QualityRisk() {
    }
    
    /**
     * Leaves affectedPages null, so readers of getAffectedPages must allow for a missing list.
     */
    public QualityRisk(String level, String description) {
        this.level = level;
        this.description = description;
    }
    
    public QualityRisk(String level, String description, List<Integer> affectedPages) {
        this.level = level;
        this.description = description;
        // Stores the caller's list reference itself, so later changes to that list show through
        // this object.
        this.affectedPages = affectedPages;
    }
    
    public String getLevel() {
        return level;
    }
    
    public void setLevel(String level) {
        this.level = level;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public List<Integer> getAffectedPages() {
        return affectedPages;
    }
    
    public void setAffectedPages(List<Integer> affectedPages) {
        this.affectedPages = affectedPages;
    }
}
