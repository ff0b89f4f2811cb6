/*
 * Result of running one rule's test suite: an overall pass flag, per-status counts, timing, input
 * digests and one CaseResult per case with its expected and actual values and their differences.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 规则测试报告。 */
public final class RuleTestReport {
    public enum CaseStatus { PASSED, FAILED, SKIPPED, ERROR, TIMEOUT }

    public String ruleId;
    public String ruleVersion;
    public String suitePath;
    /**
     * passed is stored as its own field rather than computed from the counts.
     */
    public boolean passed;
    public int passedCount;
    public int failedCount;
    public int skippedCount;
    public int errorCount;
    public List<CaseResult> cases = new ArrayList<>();
    /** 输入内容摘要。 */
    public Map<String, String> inputDigests = new LinkedHashMap<>();
    public long durationMs;

    /** 单个用例结果。 */
    public static final class CaseResult {
        public String id;
        public String kind;
        public CaseStatus status;
        public String message;
        /** 期望与实际结果。 */
        public Map<String, Object> expected = new LinkedHashMap<>();
        public Map<String, Object> actual = new LinkedHashMap<>();
        public List<String> differences = new ArrayList<>();
        public long durationMs;
    }
}
