/*
 * A path and source range tagged with a role and a side, optionally tied to an element index.
 */
package io.lorlato.api;

/** 带语义角色的位置。 */
public final class Location {
    /** {@link #role} 的取值。 */
    public static final String ROLE_PRIMARY = "PRIMARY";
    public static final String ROLE_RELATED = "RELATED";

    /** {@link #side} 的取值。 */
    public static final String SIDE_CURRENT = "CURRENT";
    public static final String SIDE_BASE = "BASE";

    public String path;
    public SourceRange range;
    /**
     * Boxed so a location without an element index holds null.
     */
    public Integer elementIndex;
    /**
     * role and side are plain strings; the constants above are the expected values, but nothing
     * here rejects others.
     */
    public String role; // ROLE_PRIMARY / ROLE_RELATED
    public String side; // SIDE_CURRENT / SIDE_BASE
    public String label;

    public Location() {
    }

    public Location(String path, SourceRange range, Integer elementIndex,
                    String role, String side, String label) {
        this.path = path;
        this.range = range;
        this.elementIndex = elementIndex;
        this.role = role;
        this.side = side;
        this.label = label;
    }
}
