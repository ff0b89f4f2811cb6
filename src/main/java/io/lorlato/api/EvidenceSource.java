/*
 * Provenance of one piece of a finding's evidence, naming the rule and detector behind one raw
 * result.
 */
package io.lorlato.api;

/** 一条证据的来源，对应一条原始检测结果。 */
public final class EvidenceSource {
    public String ruleId;
    public String ruleVersion;
    public String detectorId;
    public String detectorVersion;
    public String kind;
    public ConfidenceBand confidenceBand;
    public String summary;
    public String rawResultId;
}
