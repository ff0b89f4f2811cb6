/*
 * The three review modes; SINGLE is the default in ReviewRequest.
 */
package io.lorlato.api;

/** 审查模式。 */
public enum ReviewMode {
    SINGLE,
    SVN_BASE_TO_SNAPSHOT,
    SVN_REVISIONS
}
