package io.lorlato.api.protocol;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * The engine's shared Jackson instance: public fields only, null values
 * omitted, unknown properties ignored, input size limits applied.
 */
public final class ProtocolJson {

    /** Wire protocol version understood by this engine build. */
    public static final String PROTOCOL_VERSION = "1.0";

    /**
     * One shared instance; ObjectMapper is thread-safe once configured, so it must not be
     * reconfigured after use begins.
     */
    private static final ObjectMapper MAPPER = create();

    private ProtocolJson() {}

    public static ObjectMapper mapper() {
        return MAPPER;
    }

    /**
     * Returns a new mapper with the same settings, so callers can adjust it without touching the
     * shared one.
     */
    public static ObjectMapper create() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Visibility: public fields only.
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PUBLIC_ONLY);
        // Forward compatibility: ignore unknown properties and empty beans.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // Hard limits against hostile/oversized input.
        mapper.getFactory().setStreamReadConstraints(
                StreamReadConstraints.builder()
                        .maxNestingDepth(64)
                        .maxStringLength(64 * 1024 * 1024)
                        .build());
        return mapper;
    }

    /**
     * Checks a client protocol version for compatibility with this engine.
     * Same major version is compatible; the check is intentionally strict on
     * the major component.
     */
    public static boolean isCompatible(String clientVersion) {
        if (clientVersion == null) {
            return false;
        }
        // Takes the text before the first dot: "1.3" gives "1" and matches "1.0"; "1" alone also
        // matches; "10.0" gives "10" and does not.
        String major = clientVersion.contains(".")
                ? clientVersion.substring(0, clientVersion.indexOf('.'))
                : clientVersion;
        return PROTOCOL_VERSION.startsWith(major + ".");
    }
}
