package com.zenlavo.pollingsdk.exception;

/** Thrown when the SDK cannot write a survey (or one of its files) to disk. */
public class FailedToSave extends Exception {

    public FailedToSave(String message, Throwable cause) {
        super(message, cause);
    }
}
