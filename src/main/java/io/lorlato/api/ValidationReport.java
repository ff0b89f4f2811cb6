/*
 * Collects the outcome of checking a rule package: the stage reached, the issues found, per-rule
 * test reports and development requests. Callers add issues through error and warning, which
 * return this report so calls chain, and hasErrors scans the list for ERROR entries; the ok flag
 * is set separately and is not derived from the issues.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Staged validation report for a rule package.
 */
public final class ValidationReport {

    public enum Stage {
        STAGED, PARSED, SCHEMA_VALIDATED, CAPABILITY_VALIDATED,
        COMPILED, TESTED, APPROVAL_VERIFIED, ACTIVATED
    }

    public boolean ok;
    public Stage stage;
    public List<Issue> issues = new ArrayList<>();
    /** Per-rule test results. */
    public List<RuleTestReport> testReports = new ArrayList<>();
    /** Capability development requests. */
    public List<String> developmentRequests = new ArrayList<>();

    public static final class Issue {
        public Severity severity;
        public ErrorCode code;
        public String file;
        /** JSON-pointer style locator, e.g. {@code /rules/0/detection/patterns/2}. */
        public String pointer;
        public String message;

        public Issue() {}

        public Issue(Severity severity, ErrorCode code, String file, String pointer, String message) {
            this.severity = severity;
            this.code = code;
            this.file = file;
            this.pointer = pointer;
            this.message = message;
        }

        @Override
        public String toString() {
            // The leading empty string makes the whole expression string concatenation; e.g.
            // ERROR, INTERNAL_ERROR, rules.yaml, /rules/0, "bad" gives "ERROR INTERNAL_ERROR
            // rules.yaml#/rules/0: bad", and with no file or pointer "ERROR INTERNAL_ERROR : bad".
            return "" + severity + ' ' + code + ' ' + (file == null ? "" : file)
                    + (pointer == null ? "" : "#" + pointer) + ": " + message;
        }
    }

    /**
     * Stops at the first ERROR; an empty list or one holding only WARNING and INFO entries yields
     * false.
     */
    public boolean hasErrors() {
        for (Issue i : issues) {
            if (i.severity == Severity.ERROR) {
                return true;
            }
        }
        return false;
    }

    public ValidationReport error(ErrorCode code, String file, String pointer, String message) {
        issues.add(new Issue(Severity.ERROR, code, file, pointer, message));
        return this;
    }

    /**
     * Warnings are recorded but never make hasErrors true.
     */
    public ValidationReport warning(ErrorCode code, String file, String pointer, String message) {
        issues.add(new Issue(Severity.WARNING, code, file, pointer, message));
        return this;
    }
}
