/*
 * Converts interaction records to and from org.json objects, one at a time, as lists, and wrapped
 * with a context string under "context" and "data". Each writer fills a JSONObject key by key,
 * delegating nested parts to each model type's own toJson. Each reader mirrors a writer with opt
 * getters, so missing keys fall back to defaults instead of failing. The shared instance is
 * created on first use and holds no state.
 */
package com.apps.bsideme.clientmodule.helpers;

import com.apps.bsideme.clientmodule.enumeration.InteractType;
import com.apps.bsideme.clientmodule.model.Audio;
import com.apps.bsideme.clientmodule.model.Interact;
import com.apps.bsideme.clientmodule.model.InteractWithContext;
import com.apps.bsideme.clientmodule.model.Picture;
import com.apps.bsideme.clientmodule.model.User;
import com.apps.bsideme.clientmodule.model.Video;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    private static JsonUtil instance = null;

    private JsonUtil() {

    }

    public static JsonUtil getInstance() {
        if (instance == null)
            instance = new JsonUtil();
        return instance;
    }

    /**
     * A JSONException stops filling at the failing key and is only printed, so the caller gets a
     * partly filled object. Keys differ from field names: audios go under "audio", videos under
     * "video" and the starred flag under "user_stars".
     */
    public JSONObject interactToJson(Interact interact) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", interact.id);
            json.put("created", interact.created);
            json.put("audio", Audio.toJson(interact.audios));
            json.put("user", User.toJson(interact.user));
            json.put("listened", interact.isListened());
            json.put("pictures", Picture.toJson(interact.getPictures()));
            json.put("text", interact.getText());
            json.put("numberOfStars", interact.getNumberOfStars());
            json.put("user_stars", interact.isStarred());
            json.put("type", InteractType.getStringType(interact.getType()));
            json.put("video", Video.toJson(interact.getVideos()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Missing keys get defaults: id and text become empty strings, created becomes the value of
     * CommonHelper.getTimestampSeconds, numberOfStars becomes 0 and the booleans false.
     */
    public Interact interactFromJson(JSONObject json) {
        Interact interact = new Interact();
        interact.id = json.optString("id", "");
        interact.created = json.optLong("created", CommonHelper.getTimestampSeconds());
        interact.audios = Audio.fromJson(json.optJSONArray("audio"));
        interact.user = User.fromJson(json.optJSONObject("user"));
        interact.setListened(json.optBoolean("listened"));
        interact.setPictures(Picture.fromJson(json.optJSONArray("pictures")));
        interact.setText(json.optString("text"));
        interact.setNumberOfStars(json.optInt("numberOfStars", 0));
        interact.setStarred(json.optBoolean("user_stars"));
        interact.setType(InteractType.getType(json.optString("type")));
        interact.setVideos(Video.fromJson(json.optJSONArray("video")));
        return interact;
    }

    /**
     * A null array gives an empty list. An element that isn't a JSON object makes getJSONObject
     * throw and is silently skipped, so the result can be shorter than the input.
     */
    public ArrayList<Interact> interactFromJson(JSONArray json) {
        ArrayList<Interact> interactList = new ArrayList<>();
        if (json != null) {
            for (int index = 0; index < json.length(); index++) {
                try {
                    Interact interact = interactFromJson(json.getJSONObject(index));
                    if (interact != null) {
                        interactList.add(interact);
                    }
                } catch (JSONException e) {
                }
            }
        }
        return interactList;
    }

    /**
     * Expects a non-null list; the output keeps the list's order.
     */
    public JSONArray interactToJson(ArrayList<Interact> interactArrayList) {
        JSONArray jsonArray = new JSONArray();
        for (int index = 0; index < interactArrayList.size(); index++) {
            JSONObject json = interactToJson(interactArrayList.get(index));
            if (json != null) {
                jsonArray.put(json);
            }
        }
        return jsonArray;
    }

    /**
     * Reads the list from "data" through the array reader, so a missing "data" key yields an empty
     * list.
     */
    public InteractWithContext interactWithContextFromJson(JSONObject json) {
        InteractWithContext interactWithContext = new InteractWithContext();
        interactWithContext.setInteractContext(json.optString("context"));
        interactWithContext.setInteractList(JsonUtil.getInstance().interactFromJson(json.optJSONArray("data")));
        return interactWithContext;
    }

    public JSONObject interactWithContextToJson(InteractWithContext interactWithContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("context", interactWithContext.getInteractContext());
            jsonObject.put("data", JsonUtil.getInstance().interactToJson(interactWithContext.getInteractList()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
