/*
 * Pairs a list of audio questions with the context string from the same JSON object, stored under
 * the keys "context" and "data". The question list is handled by AudioQuestion's list methods.
 */
package com.apps.bsideme.clientmodule.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioQuestionsWithContext {

    public ArrayList<AudioQuestion> audioQuestions;
    public String audioContext;

    public AudioQuestionsWithContext() {

    }

    public AudioQuestionsWithContext(ArrayList<AudioQuestion> audioQuestions, String audioContext) {
        this.audioQuestions = audioQuestions;
        this.audioContext = audioContext;
    }

    public static AudioQuestionsWithContext fromJson(JSONObject jsonObject) {
        AudioQuestionsWithContext audioPostsWithContext = new AudioQuestionsWithContext();
        // optString without a fallback gives an empty string when context is missing.
        audioPostsWithContext.audioContext = jsonObject.optString("context");
        // A missing data array yields an empty list, not null.
        audioPostsWithContext.audioQuestions = AudioQuestion.fromJson(jsonObject.optJSONArray("data"));
        return audioPostsWithContext;
    }

    public static JSONObject toJson(AudioQuestionsWithContext audioPostsWithContext) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("context", audioPostsWithContext.audioContext);
            // audioQuestions must be non-null here, for example after the no-argument constructor,
            // because the list toJson calls size() on it.
            jsonObject.put("data", AudioQuestion.toJson(audioPostsWithContext.audioQuestions));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
