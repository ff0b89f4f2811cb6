package io.lorlato.api;

/** Finding / issue severity, ordered from least to most serious. */
public enum Severity {
    INFO,
    WARNING,
    ERROR;

    /** True if this severity is at least as serious as {@code other}. */
    public boolean isAtLeast(Severity other) {
        // Relies on declaration order, so inserting a constant between existing ones changes every
        // comparison.
        return this.ordinal() >= other.ordinal();
    }
}
