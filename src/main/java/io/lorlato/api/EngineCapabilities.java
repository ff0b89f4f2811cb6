/*
 * Declarative description of what the engine offers: versions, supported rule formats, review
 * modes, AI providers and one DetectorInfo per detector with its parameters. Every list starts
 * empty, so a consumer can iterate without null checks.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** 引擎能力声明，包括各检测器声明的能力与参数。 */
public final class EngineCapabilities {
    public String engineVersion;
    public String protocolVersion;
    public List<String> ruleFormatVersions = new ArrayList<>();
    public List<String> capabilities = new ArrayList<>();
    public List<DetectorInfo> detectors = new ArrayList<>();
    public List<String> reviewModes = new ArrayList<>();
    public List<String> aiProviders = new ArrayList<>();

    public static final class DetectorInfo {
        public String id;
        public String version;
        public String description;
        public List<String> capabilities = new ArrayList<>();
        public List<ParameterInfo> parameters = new ArrayList<>();
        public List<String> produces = new ArrayList<>();
        public String sideEffects;
        public String factModel;
        public String source;
    }

    public static final class ParameterInfo {
        public String type;
        public String name;
        public String description;
        public List<String> allowedValues = new ArrayList<>();
        /**
         * Bounds are boxed Long so an absent bound is null rather than a misleading zero.
         */
        public Long min;
        public Long max;
        /**
         * Typed as Object so a default of any parameter type fits here.
         */
        public Object defaultValue;
        public boolean required;
    }
}
