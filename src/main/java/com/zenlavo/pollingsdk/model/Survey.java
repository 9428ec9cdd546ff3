/*
 * Adds to the id and status held by SurveyInfo the style and question list parsed from the
 * server's JSON; PollingSDKContext keys surveys by the inherited id.
 */
package com.zenlavo.pollingsdk.model;

import java.util.List;

/** A downloaded survey with its style and questions. */
public class Survey extends SurveyInfo {

    private final Style style;
    private final List<Question> questions;

    public Survey(String id, statusEnum status, Style style, List<Question> questions) {
        super(id, status);
        this.style = style;
        this.questions = questions;
    }

    public Style getStyle() {
        return style;
    }

    public List<Question> getQuestions() {
        return questions;
    }
}
