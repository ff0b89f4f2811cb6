/*
 * Mutable counters and lists describing how much of a review actually ran: file counts by outcome,
 * rule counts, per-file status with per-rule results, and aggregated issues. All fields are public
 * and start at zero, false or empty lists, so producers fill them in place.
 * allApplicableChecksCompleted feeds ReviewResult.noRiskStatementAllowed, which refuses a no-risk
 * statement unless it is true.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** 审查覆盖率与完整性。 */
public final class Coverage {
    public int filesScanned;
    public int filesExcluded;
    public int filesFailed;
    public int filesSkipped;
    public int rulesExecuted;
    public int rulesSkipped;
    public boolean changedCodeOnly;
    public boolean allApplicableChecksCompleted;
    public List<CoverageIssue> issues = new ArrayList<>();

    /** 逐文件覆盖率。 */
    public List<FileCoverage> files = new ArrayList<>();

    /** 文件级覆盖率。 */
    public static final class FileCoverage {
        public String path;
        public Status status;
        public AnalysisQuality quality;
        public String reason;
        public String contentHash;
        public String encoding;
        public String origin;
        public String baseRevision;
        public String svnStatus;
        public List<RuleCoverage> rules;

        public enum Status { SCANNED, FAILED, SKIPPED, EXCLUDED }
    }

    /** 单条规则在单个文件上的结果。 */
    public static final class RuleCoverage {
        public String ruleId;
        /**
         * Rule status is a free string, unlike the file-level Status enum, so any value the
         * producer chooses is carried unchanged.
         */
        public String status;
        public String detail;
        public long durationNanos;

        public RuleCoverage() {
        }

        public RuleCoverage(String ruleId, String status, String detail, long durationNanos) {
            this.ruleId = ruleId;
            this.status = status;
            this.detail = detail;
            this.durationNanos = durationNanos;
        }
    }

    public static final class CoverageIssue {
        public String code;
        public String ruleId;
        public String path;
        public String detail;
        /**
         * A newly built issue counts as one occurrence; the five-argument constructor replaces
         * that with the given count.
         */
        public int count = 1;

        public CoverageIssue() {
        }

        public CoverageIssue(String code, String ruleId, String path,
                             String detail, int count) {
            this.code = code;
            this.ruleId = ruleId;
            this.path = path;
            this.detail = detail;
            this.count = count;
        }
    }
}
