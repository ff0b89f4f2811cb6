package io.lorlato.api;

/** 审查状态。 */
public enum ReviewStatus { COMPLETED, PARTIAL, CANCELLED, FAILED }
