/*
 * Checks the verdict rules of the API types: the no-risk statement needs every condition to hold,
 * a ValidationReport counts only errors, issues and ReviewError print in a fixed form, and
 * severity, confidence bands and suppression status compare as expected.
 */
package io.lorlato.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class VerdictRulesTest {

    @Test
    void noRiskStatementNeedsEveryCondition() {
        assertTrue(completeReview().noRiskStatementAllowed());
        // Each entry breaks exactly one condition of an otherwise complete review, and any single
        // break must forbid the no-risk statement.
        List<Consumer<ReviewResult>> breaks = List.of(
                r -> r.status = ReviewStatus.PARTIAL,
                r -> r.errors.add(new ReviewError(ErrorCode.PARSE_FAILED, "bad", null, null)),
                r -> r.effectiveFindingCount = 1,
                r -> r.coverage = null,
                r -> r.coverage.allApplicableChecksCompleted = false);
        for (Consumer<ReviewResult> b : breaks) {
            ReviewResult r = completeReview();
            b.accept(r);
            assertFalse(r.noRiskStatementAllowed());
        }
    }

    /**
     * The baseline that allows the statement sets COMPLETED status and all checks done, and relies
     * on the constructor's defaults of no errors, zero findings and a non-null coverage.
     */
    private static ReviewResult completeReview() {
        ReviewResult r = new ReviewResult();
        r.status = ReviewStatus.COMPLETED;
        r.coverage.allApplicableChecksCompleted = true;
        return r;
    }

    @Test
    void validationReportCountsOnlyErrorsAndPrintsIssues() {
        // warning returns the report itself, so it chains off the constructor, and a warning alone
        // leaves hasErrors false.
        ValidationReport report = new ValidationReport().warning(ErrorCode.INVALID_RULE, null, null, "old");
        assertFalse(report.hasErrors());
        report.error(ErrorCode.SIGNATURE_INVALID, "rules.yaml", "/rules/0", "bad signature");
        assertTrue(report.hasErrors());
        // A null file and pointer print as nothing, which leaves "INVALID_RULE : old", while a
        // file and pointer print as file#pointer.
        assertEquals("WARNING INVALID_RULE : old", report.issues.get(0).toString());
        assertEquals("ERROR SIGNATURE_INVALID rules.yaml#/rules/0: bad signature", report.issues.get(1).toString());

        assertEquals("PARSE_FAILED [A.java]: bad token (line 3)",
                new ReviewError(ErrorCode.PARSE_FAILED, "bad token", "A.java", "line 3").toString());
        // With no file and no detail, the bracketed and parenthesised parts are left out.
        assertEquals("CANCELLED: stopped", new ReviewError(ErrorCode.CANCELLED, "stopped", null, null).toString());
    }

    @Test
    void severityConfidenceAndSuppressionOrdering() {
        assertTrue(Severity.ERROR.isAtLeast(Severity.WARNING));
        assertTrue(Severity.WARNING.isAtLeast(Severity.WARNING));
        assertFalse(Severity.INFO.isAtLeast(Severity.WARNING));
        assertEquals(ConfidenceBand.LOW, ConfidenceBand.min(ConfidenceBand.HIGH, ConfidenceBand.LOW));
        assertEquals(ConfidenceBand.HIGH, ConfidenceBand.max(ConfidenceBand.MEDIUM, ConfidenceBand.HIGH));

        SuppressionInfo suppression = new SuppressionInfo();
        // A new SuppressionInfo is inactive, and only ACTIVE status counts as active, not EXPIRED.
        assertFalse(suppression.isActive());
        suppression.status = SuppressionInfo.Status.EXPIRED;
        assertFalse(suppression.isActive());
        suppression.status = SuppressionInfo.Status.ACTIVE;
        assertTrue(suppression.isActive());
    }
}
