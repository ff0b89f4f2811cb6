/*
 * Outcome of one review: identity and timing, status and quality, the rule snapshot used, raw and
 * resolved findings, hints, coverage, errors and timings. Every list, map and the coverage object
 * start non-null, so a result can be filled in step by step. noRiskStatementAllowed combines
 * status, errors, the effective count and coverage to decide whether a no-problem statement may be
 * shown.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 审查结果。 */
public final class ReviewResult {
    public String requestId;
    public Long documentVersion;
    public String snapshotId;
    public String startedAt;
    public ReviewMode mode;
    public String svnClient;
    public ReviewStatus status;
    public AnalysisQuality analysisQuality;
    public String engineVersion;
    public RuleSetInfo rules;
    public List<Finding> findings = new ArrayList<>();
    public int rawFindingCount;
    /**
     * Kept as a separate count, so noRiskStatementAllowed reads it rather than counting the
     * findings list.
     */
    public int effectiveFindingCount;
    public int suppressedFindingCount;
    public List<Finding> resolvedFindings = new ArrayList<>();
    /** 每项为 resolvedFindings 的下标分组。 */
    public List<List<Integer>> resolvedGroups = new ArrayList<>();
    public List<TestHint> testHints = new ArrayList<>();
    public List<ImpactHint> impact = new ArrayList<>();
    public Coverage coverage = new Coverage();
    public List<ReviewError> errors = new ArrayList<>();
    public Map<String, Long> timingsMs = new LinkedHashMap<>();

    /**
     * 是否允许输出"未发现问题"：仅当审查已完成、无错误、无有效发现项且所有适用检查均已完成。
     */
    public boolean noRiskStatementAllowed() {
        // All five conditions must hold; e.g. COMPLETED with no errors and zero effective findings
        // still gives false when allApplicableChecksCompleted is false, and a null coverage gives
        // false rather than throwing, because the null check comes before the field read.
        return status == ReviewStatus.COMPLETED
                && errors.isEmpty()
                && effectiveFindingCount == 0
                && coverage != null
                && coverage.allApplicableChecksCompleted;
    }

    /** 本次实际使用的规则快照描述。 */
    public static final class RuleSetInfo {
        public List<PackageRef> packages = new ArrayList<>();
        public String snapshotDigest;
        public String configDigest;
        public List<RuleRef> rules = new ArrayList<>();
    }

    /** 规则包引用。 */
    public static final class PackageRef {
        public String packageId;
        public String packageVersion;
        public String manifestDigest;
        public String trust;

        public PackageRef() {
        }

        public PackageRef(String packageId, String packageVersion,
                          String manifestDigest, String trust) {
            this.packageId = packageId;
            this.packageVersion = packageVersion;
            this.manifestDigest = manifestDigest;
            this.trust = trust;
        }
    }

    /** 规则引用与本次生效配置。 */
    public static final class RuleRef {
        public String id;
        public String version;
        public String packageId;
        public Severity severity;
        public boolean enabled;
        /** 字段级变更来源。 */
        public Map<String, String> changedBy;

        public RuleRef() {
        }

        public RuleRef(String id, String version, String packageId,
                       Severity severity, boolean enabled) {
            this.id = id;
            this.version = version;
            this.packageId = packageId;
            this.severity = severity;
            this.enabled = enabled;
        }
    }
}
