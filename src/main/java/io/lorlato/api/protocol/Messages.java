/*
 * Defines data holders for the params and results of the JSON-RPC methods and notifications
 * carried by the connection. Each holder exposes public fields, and the ProtocolJson mapper reads
 * and writes only public fields, drops null values on output and ignores unknown input properties.
 * Field initializers act as defaults when a property is absent from incoming JSON, and collection
 * fields start empty so a freshly built instance writes them as empty arrays or maps rather than
 * omitting them.
 */
package io.lorlato.api.protocol;

import io.lorlato.api.EngineCapabilities;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.RulesStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON-RPC method param/result records.
 */
public final class Messages {

    /**
     * Private so the outer class serves only as a namespace for the nested types.
     */
    private Messages() {}

    // ---- Session --------------------------------------------------------

    public static final class InitializeParams {
        public String protocolVersion;
        public String clientName;
        public String clientVersion;
        public String locale;
    }

    public static final class InitializeResult {
        public String protocolVersion;
        public String engineVersion;
        public EngineCapabilities capabilities;
    }

    // ---- Projects -------------------------------------------------------

    public static final class ProjectOpenParams {
        public String projectId;
        public String root;
        public ReviewRequest.ProjectDescriptor project;
        /**
         * Defaults to true when the client omits it, while trusted defaults to false.
         */
        public boolean watchRules = true;
        public boolean trusted;
    }

    public static final class ProjectOpenResult {
        public String projectId;
        public RulesStatus rules;
        /**
         * Starts empty so a result with no warnings still writes an empty array.
         */
        public List<String> warnings = new ArrayList<>();
    }

    public static final class ProjectRef {
        public String projectId;

        /**
         * The no-arg constructor lets Jackson create instances when reading, since another
         * constructor exists.
         */
        public ProjectRef() {}

        public ProjectRef(String projectId) {
            this.projectId = projectId;
        }
    }

    // ---- Rules ----------------------------------------------------------

    public static final class RulePackageParams {
        public String projectId;
        public String path;
        /**
         * Primitive flags read as false when absent and are always written, because only null
         * values are dropped.
         */
        public boolean activate;
        public boolean localDraft;
    }

    public static final class ActivateParams {
        public String projectId;
        public String packageId;
        public String packageVersion;
        public String reason;
    }

    public static final class Bug2RuleStepParams {
        public String projectId;
        public String caseId;
        public String actor;
        public boolean activate;
    }

    // ---- Suppression ----------------------------------------------------

    public static final class InlineSuppressionParams {
        public String ruleId;
        public String reason;
        public String until;
    }

    // ---- Notifications --------------------------------------------------

    public static final class RulesChanged {
        public String projectId;
        public String snapshotDigest;
        /** Snapshot digest before the change. */
        public String previousSnapshotDigest;
        /**
         * Starts empty so a change without listed rules writes an empty array.
         */
        public List<String> affectedRuleIds = new ArrayList<>();
        public String reason;
    }

    public static final class Progress {
        public String requestId;
        public String phase;
        /**
         * done and total are primitive ints, so they are always written, as 0 when unset, unlike
         * the string fields that are dropped when null.
         */
        public int done;
        public int total;
        public String message;
    }

    // ---- Reporting -------------------------------------------------------

    /** Parameters for rendering the HTML report of a stored review. */
    public static final class ReportRenderParams {
        public String projectId;
        public String requestId;
        public String projectName;
        public String locale;
    }

    public static final class ReportRenderResult {
        public String html;
        public String digest;
        public String verdict;
        public String fileName;
    }

    // ---- Feedback --------------------------------------------------------

    public static final class FeedbackParams {
        public String projectId;
        public String fingerprint;
        public String ruleId;
        public String ruleVersion;
        public String path;
        public String classification;
        public String comment;
        public String author;
    }

    // ---- Generic --------------------------------------------------------

    public static final class GenericResult {
        /**
         * Primitive, so ok is always present in the output, as false when unset.
         */
        public boolean ok;
        public String message;
        /** Optional structured payload. */
        public Map<String, Object> data = new LinkedHashMap<>();

        /**
         * Required for deserialization alongside the convenience constructor.
         */
        public GenericResult() {}

        /**
         * Leaves data as an empty map for the caller to fill afterwards.
         */
        public GenericResult(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }
}
