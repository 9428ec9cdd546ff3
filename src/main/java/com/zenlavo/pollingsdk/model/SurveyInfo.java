/*
 * Holds a survey's id and status; JSONHelper fills status through statusEnum.valueOf on the
 * server's text, so only these three names parse.
 */
package com.zenlavo.pollingsdk.model;

/** A survey's identity and state. */
public class SurveyInfo {

    public enum statusEnum { ACTIVATED, DEACTIVATED, CLOSED }

    private final String id;
    private final statusEnum status;

    public SurveyInfo(String id, statusEnum status) {
        this.id = id;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public statusEnum getStatusEnum() {
        return status;
    }
}
