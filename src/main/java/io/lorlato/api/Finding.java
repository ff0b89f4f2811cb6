/*
 * A fully described review finding: rule and detector identity, severity, confidence and priority,
 * locations, a three-part message, evidence with its sources, and suppression, baseline and merge
 * state. Collections start empty, and the verdict and baseline start as UNDETERMINED and UNKNOWN,
 * so a freshly built finding can be serialized before every field is set.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 发现项。
 */
public final class Finding {
    public String resultId;
    public String ruleId;
    public String ruleVersion;
    public String detectorId;
    public String detectorVersion;
    public String title;
    public Severity severity;
    public ConfidenceBand confidenceBand;
    /** 三档审查优先级。 */
    public ConfidenceBand reviewPriority;
    /** 产生 reviewPriority 的策略标识。 */
    public String priorityPolicy;
    /** 业务结论。 */
    public BusinessVerdict businessVerdict = BusinessVerdict.UNDETERMINED;
    public String path;
    public String containerSignature;
    /**
     * Boxed so a finding without an element index holds null.
     */
    public Integer primaryElementIndex;
    public List<Integer> relatedElementIndices = new ArrayList<>();
    public Location primaryLocation;
    /** 主位置以外的相关位置。 */
    public List<Location> relatedLocations = new ArrayList<>();
    /** 主位置所在容器的范围。 */
    public SourceRange containerRange;
    public FindingMessage message;
    public Map<String, Object> evidence = new LinkedHashMap<>();
    public List<EvidenceSource> evidenceSources = new ArrayList<>();
    public AnalysisQuality analysisQuality;
    public String snapshotContentHash;
    public String fingerprint;
    public SuppressionInfo suppression;
    public BaselineState baselineState = BaselineState.UNKNOWN;
    /**
     * Starts true, so a finding counts as effective unless a later step clears it.
     */
    public boolean effective = true;
    public String mergedInto;
    public String packageId;
    public String packageVersion;
    public String suggestedAction;
}
