package com.zenlavo.pollingsdk.sync.model;

/** A survey the host app registered for sync, with the RAT that grants access to it. */
public class SyncSurvey {

    private final String surveyId;
    private final String activeRat;

    public SyncSurvey(String surveyId, String activeRat) {
        this.surveyId = surveyId;
        this.activeRat = activeRat;
    }

    public String getSurveyId() {
        return surveyId;
    }

    public String getActiveRat() {
        return activeRat;
    }
}
