package io.lorlato.api;

/** 发现项的业务结论。 */
public enum BusinessVerdict { UNDETERMINED, CONFIRMED_DEFECT, NOT_A_DEFECT }
