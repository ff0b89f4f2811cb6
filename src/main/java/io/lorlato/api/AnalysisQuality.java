package io.lorlato.api;

/** 分析深度：带绑定解析、仅语法，或已降级。 */
public enum AnalysisQuality { FULL, SYNTAX_ONLY, DEGRADED }
