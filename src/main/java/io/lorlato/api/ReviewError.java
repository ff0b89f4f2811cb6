/*
 * Structured error with a code, a message and an optional path and detail.
 */
package io.lorlato.api;

/** 结构化错误。 */
public final class ReviewError {
    public ErrorCode code;
    public String message;
    public String path;
    public String detail;

    public ReviewError() {
    }

    public ReviewError(ErrorCode code, String message, String path, String detail) {
        this.code = code;
        this.message = message;
        this.path = path;
        this.detail = detail;
    }

    @Override
    public String toString() {
        // Null path and detail are left out, so path A.java, message failed and no detail print as
        // the code followed by " [A.java]: failed".
        return code + (path == null ? "" : " [" + path + "]") + ": " + message
                + (detail == null ? "" : " (" + detail + ")");
    }
}
