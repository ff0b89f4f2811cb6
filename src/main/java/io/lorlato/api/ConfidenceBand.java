/*
 * Confidence levels ordered LOW, MEDIUM, HIGH by declaration; min and max compare ordinals and
 * return the first argument on a tie.
 */
package io.lorlato.api;

/** 置信等级。 */
public enum ConfidenceBand {
    LOW, MEDIUM, HIGH;

    /** 取两者中较低的等级。 */
    public static ConfidenceBand min(ConfidenceBand a, ConfidenceBand b) {
        return a.ordinal() <= b.ordinal() ? a : b;
    }

    public static ConfidenceBand max(ConfidenceBand a, ConfidenceBand b) {
        return a.ordinal() >= b.ordinal() ? a : b;
    }
}
