/*
 * Reports a project's rule packages, both active and historical, the outcome of the last update,
 * and the rules and digest of the current snapshot.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** 规则包状态响应。 */
public final class RulesStatus {
    public String projectId;
    public List<PackageInfo> active = new ArrayList<>();
    public List<PackageInfo> history = new ArrayList<>();
    public UpdateStatus lastUpdate;
    /** 规则快照中的规则。 */
    public List<RuleInfo> rules = new ArrayList<>();
    public String snapshotDigest;

    public static final class PackageInfo {
        public String packageId;
        public String packageVersion;
        public String manifestDigest;
        public String trust;
        public String installedAt;
        public String activatedAt;
        public String location;
        public int ruleCount;
        public boolean revoked;
    }

    /**
     * An update result may carry an error code and a validation report next to its free-form state
     * and message.
     */
    public static final class UpdateStatus {
        public String state;
        public String message;
        public String at;
        public ErrorCode code;
        public ValidationReport report;
    }
}
