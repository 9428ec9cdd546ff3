/*
 * Immutable pairing of a question's header image reference with its choices; JSONHelper builds it
 * and passes null when the question has no image url.
 */
package com.zenlavo.pollingsdk.model;

import java.util.List;

/** A survey question with its header image and choices. */
public class Question {

    private final ImageRef imageRef;
    private final List<Choice> choices;

    public Question(ImageRef imageRef, List<Choice> choices) {
        this.imageRef = imageRef;
        this.choices = choices;
    }

    public ImageRef getImageRef() {
        return imageRef;
    }

    public List<Choice> getChoices() {
        return choices;
    }
}
