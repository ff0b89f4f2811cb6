/*
 * One rule as listed in a rule snapshot, pairing its declared settings with the values in force
 * after all settings are applied.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 规则快照中的一条规则。 */
public final class RuleInfo {
    public String id;
    public String ruleVersion;
    public String title;
    public String status;
    public boolean enabled;
    /** 应用所有设置后是否实际启用。 */
    public boolean effectiveEnabled;
    public Severity severity;
    /** 应用所有设置后的实际严重级。 */
    public Severity effectiveSeverity;
    public ConfidenceBand confidenceBand;
    public String detectorId;
    public String detectorVersion;
    public String packageId;
    public String packageVersion;
    /** 规则源文件路径。 */
    public String sourceFile;
    /** 是否为受保护规则。 */
    public boolean protectedRule;
    /**
     * Scope patterns start as empty lists, like every collection here.
     */
    public List<String> scopeInclude = new ArrayList<>();
    public List<String> scopeExclude = new ArrayList<>();
    /** 各取值的来源。 */
    public Map<String, String> valueSources = new LinkedHashMap<>();
    /** 生效的参数值。 */
    public Map<String, Object> parameters = new LinkedHashMap<>();
    /** 规则包自带的参数值。 */
    public Map<String, Object> packageParameters = new LinkedHashMap<>();
    /** 参数元数据（类型/描述/枚举项/边界/默认/必填）。 */
    public List<EngineCapabilities.ParameterInfo> parameterSpecs = new ArrayList<>();
}
