/*
 * Converts one survey JSON document into the Survey model in a single pass, walking the questions
 * and their choices in array order. parseImageRef reduces each optional image object to an
 * ImageRef or null. Only id and status are required, and a missing one throws JSONException.
 */
package com.zenlavo.pollingsdk.sync;

import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.model.ImageRef;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.model.Style;
import com.zenlavo.pollingsdk.model.Survey;
import com.zenlavo.pollingsdk.model.SurveyInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Maps the server's survey JSON to the SDK's model. */
public class JSONHelper {

    /** An unknown status throws IllegalArgumentException; style, images, questions and choices may be absent. */
    public static Survey parseSurvey(String json) throws JSONException {
        JSONObject survey = new JSONObject(json);
        JSONObject style = survey.optJSONObject("style");
        List<Question> questions = new ArrayList<Question>();
        JSONArray questionArray = survey.optJSONArray("questions");
        // The null check in the loop condition turns an absent questions array into an empty list
        // rather than null; choices below work the same way.
        for (int i = 0; questionArray != null && i < questionArray.length(); i++) {
            JSONObject question = questionArray.getJSONObject(i);
            List<Choice> choices = new ArrayList<Choice>();
            JSONArray choiceArray = question.optJSONArray("choices");
            for (int j = 0; choiceArray != null && j < choiceArray.length(); j++) {
                choices.add(new Choice(parseImageRef(choiceArray.getJSONObject(j), "image")));
            }
            questions.add(new Question(parseImageRef(question, "image"), choices));
        }
        // status must match a constant name exactly, so "ACTIVATED" parses while "activated"
        // throws.
        return new Survey(survey.getString("id"),
                SurveyInfo.statusEnum.valueOf(survey.getString("status")),
                style == null ? null : new Style(parseImageRef(style, "background_image")),
                questions);
    }

    private static ImageRef parseImageRef(JSONObject parent, String key) throws JSONException {
        JSONObject image = parent.optJSONObject(key);
        // Null when the key is absent or not an object, or when its url is missing or JSON null;
        // e.g. {"image":{"url":null}} gives null.
        return image == null || image.isNull("url") ? null : new ImageRef(image.getString("url"));
    }
}
