/*
 * Input for one review: which paths and unsaved buffers to check, in which mode, against which
 * project, SVN selection and pre-collected svn status, with an optional budget, locale, rule
 * filter and tracing flags. The defaults make a bare request a single-mode review of changed files
 * only, with impact hints and rule traces off. Nested types carry project layout, per-rule
 * settings, buffer contents and SVN data.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 审查请求。
 */
public final class ReviewRequest {
    public String protocolVersion;
    public String requestId;
    public String projectId;
    public Long documentVersion;
    public ReviewMode mode = ReviewMode.SINGLE;
    public List<String> paths = new ArrayList<>();
    /** 未保存缓冲区快照。 */
    public List<BufferSnapshot> buffers = new ArrayList<>();
    public boolean includeUnsavedBuffers;
    public boolean changedFilesOnly = true;
    public SvnSelection svn;
    /** 调用方提供的 svn status 预检结果。 */
    public SvnStatus svnStatus;
    public String rulesLockId;
    /** 本次审查总预算（毫秒）。 */
    public Long budgetMs;
    public String locale;
    public ProjectDescriptor project;
    /** 是否随结果携带 ImpactHint。默认 false。 */
    public boolean includeImpact;
    /** 仅运行这些规则。 */
    public List<String> onlyRules;
    /** 是否随结果返回每条规则的执行轨迹；默认 false。 */
    public boolean traceRules;

    /** 单条规则的设置。 */
    public static final class RuleSetting {
        /**
         * Boxed fields let a setting leave its enable state and severity as null.
         */
        public Boolean enabled;
        public Severity severity;
        /** 规则参数值。 */
        public Map<String, Object> parameters;
    }

    /** Java 项目描述。 */
    public static final class ProjectDescriptor {
        public String profile;
        public String root;
        public List<String> sourceRoots = new ArrayList<>();
        public List<String> testSourceRoots = new ArrayList<>();
        public List<String> classpath = new ArrayList<>();
        public String sourceLevel;
        public String encoding;
        /** 按路径指定的文件编码。 */
        public Map<String, String> encodingsByPath;
        public String jdkHome;
        public Boolean resolveBindings;
        /** root 的来源。 */
        public String origin;
        /** 排除模式。 */
        public List<String> exclude;
        /** 项目级规则设置。 */
        public Map<String, RuleSetting> ruleSettings;
        /** 禁用的规则组 id。 */
        public List<String> disabledRuleGroups;
    }

    /** 未保存缓冲区快照。 */
    public static final class BufferSnapshot {
        public String path;
        public String content;
        /**
         * Boxed so a buffer may carry no document version.
         */
        public Long documentVersion;

        public BufferSnapshot() {
        }

        public BufferSnapshot(String path, String content, Long documentVersion) {
            this.path = path;
            this.content = content;
            this.documentVersion = documentVersion;
        }
    }

    /** SVN 模式选择。 */
    public static final class SvnSelection {
        public String target;
        public String oldRevision;
        public String newRevision;
        public String pegRevision;
    }

    /** 预先采集的 svn status 数据。 */
    public static final class SvnStatus {
        public String client;
        public String depth;
        public List<SvnStatusEntry> entries = new ArrayList<>();
    }

    /** svn status 条目及其基线内容。 */
    public static final class SvnStatusEntry {
        public String path;
        public String item;
        public String props;
        public String revision;
        public boolean switched;
        public boolean treeConflicted;
        public boolean copied;
        /** 基线内容。 */
        public byte[] base;
        public String baseError;
    }
}
