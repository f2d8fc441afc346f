/*
 * Represents an audio clip by id and URL, with JSON conversion for single clips and lists, and
 * value equality over both fields. The URL is stored under the JSON key "uri" by both fromJson and
 * toJson(Audio). Both fields are Strings, which Java serialization can handle through the
 * Serializable interface.
 */
package com.apps.bsideme.clientmodule.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Audio implements Serializable {
    public String id;
    public String url;

    public Audio() {

    }

    public static Audio fromJson(JSONObject jsonObject) {

        Audio audio = new Audio();

        audio.id = jsonObject.optString("id", "");
        audio.url = jsonObject.optString("uri", "");
        return audio;
    }

    public static ArrayList<Audio> fromJson(JSONArray jsonArray) {
        ArrayList<Audio> audios = new ArrayList<>();
        // A null array yields an empty list.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    Audio audio;
                    // Elements that are not JSON objects raise JSONException and are skipped.
                    if ((audio = Audio.fromJson(jsonArray.getJSONObject(i))) != null) {
                        audios.add(audio);
                    }
                } catch (JSONException e) {
                }
            }
        }
        return audios;
    }

    public static JSONArray toJson(ArrayList<Audio> audios) {
        JSONArray jsonArray = new JSONArray();

        // audios must not be null, because size() is called on it directly.
        for (int i = 0; i < audios.size(); i++) {
            JSONObject jsonObject = Audio.toJson(audios.get(i));
            if (jsonObject != null) {
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray;
    }

    public static JSONObject toJson(Audio audio) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", audio.id);
            jsonObject.put("uri", audio.url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Audio audio = (Audio) o;

        // Two clips are equal only when both id and url match, and null matches only null. For
        // example, two clips with a null id and the same url are equal.
        if (id != null ? !id.equals(audio.id) : audio.id != null) return false;
        return !(url != null ? !url.equals(audio.url) : audio.url != null);

    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal clips hash alike. With both fields null the
        // hash is 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }
}
