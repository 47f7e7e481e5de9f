/*
 * Gathers one quality check's overall score, summary, individual items, risks and per-aspect
 * scores.
 */
package com.norronex.converter.quality.model;

import java.util.List;

import lombok.Data;

/**
 * 质量检测报告
 */
@Data
public class QualityReport {

    private int overallScore;

    private String summary;

    private List<InspectionItem> items;

    private List<QualityRisk> risks;

    private QualityScore scores;
}
