/*
 * Holds one attached media item and converts it to and from org.json objects, either singly or as
 * lists. The static fromJson(JSONObject) and toJson(AttachedFile) define the key mapping. The list
 * overloads only loop over those two methods, so a key change belongs in those two alone. Only the
 * file path, the two selection flags, media type, audio id and media id cross the JSON boundary.
 * The thumbnail bitmap, thumbnail URL and id live only in memory and are lost after a round trip.
 */
package com.apps.bsideme.clientmodule.model;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachedFile {

    public String filePath;
    /**
     * These initial values match the fallbacks fromJson uses for missing keys: not selected and
     * selectable.
     */
    public boolean isSelected = false;
    public boolean isSelectable = true;
    public int mediaType;
    public String audioId;
    public Bitmap videoThumbnail;
    private String mediaId;
    private String videoThumbnailUrl;
    private String id;

    public AttachedFile() {

    }

    /**
     * Returns the other item's media type minus this one's, so a sort that uses it puts higher
     * media types first. For example, this=1 and other=3 gives 2, which places this item after the
     * other.
     */
    public int compareTo(AttachedFile other) {
        return other.mediaType - this.mediaType;
    }

    public static AttachedFile fromJson(JSONObject jsonObject) {

        AttachedFile attachedFile = new AttachedFile();
        attachedFile.filePath = jsonObject.optString("file_path", "");
        attachedFile.isSelected = jsonObject.optBoolean("is_selected", false);
        attachedFile.isSelectable = jsonObject.optBoolean("is_selectable", true);
        attachedFile.mediaType = jsonObject.optInt("media_type", 1);
        attachedFile.audioId = jsonObject.optString("audio_id", "");
        // Reads the camel-case key mediaId, unlike the snake_case keys above. toJson writes the
        // same key, so the two must change together.
        attachedFile.setMediaId(jsonObject.optString("mediaId", ""));
        return attachedFile;
    }

    public static ArrayList<AttachedFile> fromJson(JSONArray jsonArray) {
        ArrayList<AttachedFile> attachedFiles = new ArrayList<>();
        // A null array gives an empty list.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    AttachedFile attachedFile;
                    // getJSONObject throws when element i is not an object, and the catch drops
                    // that element and keeps parsing. The result can therefore be shorter than the
                    // array.
                    if ((attachedFile = AttachedFile.fromJson(jsonArray.getJSONObject(i))) != null) {
                        attachedFiles.add(attachedFile);
                    }
                } catch (JSONException e) {
                }
            }
        }
        return attachedFiles;
    }

    public static JSONArray toJson(ArrayList<AttachedFile> attachedFiles) {
        JSONArray jsonArray = new JSONArray();

        // attachedFiles must not be null, because size() is called on it without a check.
        for (int i = 0; i < attachedFiles.size(); i++) {
            JSONObject jsonObject = AttachedFile.toJson(attachedFiles.get(i));
            if (jsonObject != null) {
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray;
    }

    public static JSONObject toJson(AttachedFile attachedFile) {
        JSONObject jsonObject = new JSONObject();
        try {
            // For a null String field, put removes the key instead of writing JSON null. fromJson
            // then restores that field as its fallback, an empty string.
            jsonObject.put("file_path", attachedFile.filePath);
            jsonObject.put("is_selected", attachedFile.isSelected);
            jsonObject.put("is_selectable", attachedFile.isSelectable);
            jsonObject.put("media_type", attachedFile.mediaType);
            jsonObject.put("audio_id", attachedFile.audioId);
            jsonObject.put("mediaId", attachedFile.getMediaId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getVideoThumbnailUrl() {
        return videoThumbnailUrl;
    }

    public void setVideoThumbnailUrl(String videoThumbnailUrl) {
        this.videoThumbnailUrl = videoThumbnailUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }
}
