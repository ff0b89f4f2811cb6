/*
 * Plain mutable holder for a span's start and end line and column.
 */
package io.lorlato.api;

/** 源文件中的一段范围（起止行列）。 */
public final class SourceRange {
    public int startLine;
    public int startColumn;
    public int endLine;
    public int endColumn;
}
