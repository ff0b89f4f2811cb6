/*
 * Holds a finding's text at three levels of detail: a short summary, a longer explanation and a
 * suggestion.
 */
package io.lorlato.api;

/** 发现项的三层消息。 */
public final class FindingMessage {
    public String summary;
    public String explanation;
    public String suggestion;

    public FindingMessage() {
    }

    public FindingMessage(String summary, String explanation, String suggestion) {
        this.summary = summary;
        this.explanation = explanation;
        this.suggestion = suggestion;
    }
}
