package com.zenlavo.pollingsdk.biz;

import com.zenlavo.pollingsdk.model.Survey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The SDK's state: the latest version of every survey the sync has delivered. */
public enum PollingSDKContext {
    INSTANCE;

    private final Map<String, Survey> surveys = new ConcurrentHashMap<String, Survey>();

    /** Keeps the survey as the current state of its id, replacing any earlier one. */
    public void stateChange(Survey survey) {
        surveys.put(survey.getId(), survey);
    }

    /** The latest state of the survey with that id, or null when none was delivered. */
    public Survey getSurvey(String id) {
        return surveys.get(id);
    }
}
