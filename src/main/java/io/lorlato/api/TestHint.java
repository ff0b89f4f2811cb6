package io.lorlato.api;

/** A hint pointing to a test related to a path or member. */
public final class TestHint {
    /**
     * NONE_FOUND marks a hint whose search found no related test.
     */
    public enum Basis { MAPPING, NAMING, REFERENCE, NONE_FOUND }

    public String forPath;
    public String forMember;
    public String testPath;
    public String testName;
    public Basis basis;
    public ConfidenceBand confidence;
    public String note;
}
