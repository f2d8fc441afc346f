/*
 * Models a question made of audio clips, plus its creation time, its author and a listened flag,
 * and converts it to and from JSON. Parsing hands the audio array to Audio.fromJson and the user
 * object to User.fromJson. Writing uses the matching toJson methods, so the nested formats are
 * defined in those classes. The list overloads loop over the single-object methods and skip array
 * elements that are not objects.
 */
package com.apps.bsideme.clientmodule.model;

import com.apps.bsideme.clientmodule.helpers.CommonHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioQuestion {
    public String id;
    public long created;
    public ArrayList<Audio> audios;
    public User user;
    private boolean listened;

    public AudioQuestion() {

    }

    public static AudioQuestion fromJson(JSONObject jsonObject) {

        AudioQuestion question = new AudioQuestion();

        question.id = jsonObject.optString("id", "");
        // When created is absent, the value CommonHelper.getTimestampSeconds() returns at the
        // moment of parsing is used instead.
        question.created = jsonObject.optLong("created", CommonHelper.getTimestampSeconds());
        // A missing or non-array audio key makes optJSONArray return null, which Audio.fromJson
        // turns into an empty list. audios is therefore never null after parsing.
        question.audios = Audio.fromJson(jsonObject.optJSONArray("audio"));
        question.user = User.fromJson(jsonObject.optJSONObject("user"));
        // A missing listened key reads as false.
        question.setListened( jsonObject.optBoolean("listened"));
        return question;
    }

    public static ArrayList<AudioQuestion> fromJson(JSONArray jsonArray) {
        ArrayList<AudioQuestion> audioQuestions = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    AudioQuestion audioQuestion;
                    if ((audioQuestion = AudioQuestion.fromJson(jsonArray.getJSONObject(i))) != null) {
                        audioQuestions.add(audioQuestion);
                    }
                } catch (JSONException e) {
                }

            }
        }
        return audioQuestions;
    }

    public static JSONArray toJson(ArrayList<AudioQuestion> audioQuestions) {
        JSONArray jsonArray = new JSONArray();

        // audioQuestions must not be null. Each element's audios list must also be non-null,
        // because Audio.toJson calls size() on it.
        for (int i = 0; i < audioQuestions.size(); i++) {
            JSONObject jsonObject = AudioQuestion.toJson(audioQuestions.get(i));
            if (jsonObject != null) {
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray;
    }

    /**
     * Keys match fromJson, so a parse of this output restores every field.
     */
    public static JSONObject toJson(AudioQuestion audioQuestion) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", audioQuestion.id);
            jsonObject.put("created", audioQuestion.created);
            jsonObject.put("audio", Audio.toJson(audioQuestion.audios));
            jsonObject.put("user", User.toJson(audioQuestion.user));
            jsonObject.put("listened", audioQuestion.isListened());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Both JSON methods read and write listened through these accessors rather than the field.
     */
    public boolean isListened() {
        return listened;
    }

    public void setListened(boolean listened) {
        this.listened = listened;
    }
}
