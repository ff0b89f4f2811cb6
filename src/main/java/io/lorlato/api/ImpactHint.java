/*
 * Lists the known callers of one member in one file, each with its location and basis, plus
 * unknowns that could not be resolved.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/**
 * 影响提示：某成员的调用者，以及无法确定的未知项。
 */
public final class ImpactHint {
    public String path;
    public String member;
    public List<Caller> callers = new ArrayList<>();
    /** 无法确定的未知项。 */
    public List<String> unknowns = new ArrayList<>();

    public static final class Caller {
        public String path;
        public String member;
        public int line;
        public String basis;
    }
}
