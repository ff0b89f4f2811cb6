/*
 * Gathers the RPC method-name strings in one place as compile-time constants, grouped by area:
 * lifecycle, project, review, rules, suppression, feedback, report and rule generation. The
 * lifecycle names match those of the Language Server Protocol, and the $/ prefix follows that
 * protocol's convention for protocol-level messages.
 */
package io.lorlato.api.protocol;

public final class ProtocolMethods {

    public static final String INITIALIZE = "initialize";
    public static final String SHUTDOWN = "shutdown";
    public static final String EXIT = "exit";
    public static final String CANCEL_REQUEST = "$/cancelRequest";
    public static final String PROGRESS = "$/progress";

    public static final String PROJECT_OPEN = "project/open";
    public static final String PROJECT_CLOSE = "project/close";

    public static final String REVIEW_RUN = "review/run";
    public static final String RULES_STATUS = "rules/status";
    public static final String RULES_VALIDATE = "rules/validate";
    public static final String RULES_TEST = "rules/test";
    public static final String RULES_IMPORT = "rules/import";
    public static final String RULES_ACTIVATE = "rules/activate";
    public static final String RULES_ROLLBACK = "rules/rollback";
    public static final String RULES_SYNC = "rules/sync";
    public static final String RULES_CHANGED = "rules/changed";

    /**
     * The constant's name and its value differ; the string that goes on the wire is
     * suppression/inlineText.
     */
    public static final String SUPPRESSION_INSERT_TEXT = "suppression/inlineText";
    public static final String FEEDBACK_RECORD = "feedback/record";
    public static final String REPORT_RENDER = "report/render";

    public static final String BUG2RULE_TEMPLATES = "bug2rule/templates";
    public static final String BUG2RULE_GENERATE = "bug2rule/generate";
    public static final String BUG2RULE_RECOMMEND = "bug2rule/recommend";
    public static final String BUG2RULE_CONTEXT = "bug2rule/context";
    public static final String BUG2RULE_HISTORY = "bug2rule/history";
    public static final String BUG2RULE_REVISION = "bug2rule/revision";
    public static final String BUG2RULE_VALIDATE = "bug2rule/validate";
    public static final String BUG2RULE_SAVE = "bug2rule/save";

    /**
     * The private constructor stops instantiation, since the class only carries constants.
     */
    private ProtocolMethods() {
    }
}
