package io.lorlato.api;

/** 基线（存量）状态 Baseline of a finding. */
public enum BaselineState { NEW, EXISTING, UNKNOWN }
