package io.lorlato.api;

/** Explanation of how a finding was suppressed. */
public final class SuppressionInfo {
    public enum Kind { INLINE, FILE, POLICY }

    public enum Status {
        /** Suppression is valid and applied. */
        ACTIVE,
        /** Suppression's expiry date has passed. */
        EXPIRED,
        /** Suppression annotation is invalid. */
        INVALID,
        /** The rule cannot be suppressed. */
        NOT_PERMITTED
    }

    public Kind kind;
    public Status status;
    /** Id of the suppression. */
    public String id;
    public String reason;
    public String owner;
    public String approvedBy;
    public String createdAt;
    public String expiresAt;
    /** Source of the suppression (e.g. file path). */
    public String source;

    /**
     * Only ACTIVE counts; EXPIRED, INVALID, NOT_PERMITTED and a null status all return false.
     */
    public boolean isActive() {
        return status == Status.ACTIVE;
    }
}
