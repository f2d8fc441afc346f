/*
 * Describes one offline content item by id, source, archive URI and integer timestamp, and
 * converts single items and lists to and from JSON. The JSON key uri maps to archiveUri; the other
 * keys match the field names. The list methods loop over the single-item methods.
 */
package com.apps.bsideme.clientmodule.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineContent {
    private String id;
    private String source;
    private String archiveUri;
    private Integer timestamp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getArchiveUri() {
        return archiveUri;
    }

    public void setArchiveUri(String archiveUri) {
        this.archiveUri = archiveUri;
    }

    public Integer getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Integer timestamp) {
        this.timestamp = timestamp;
    }

    public static OfflineContent fromJson(JSONObject jsonObject){
        OfflineContent offlineContent = new OfflineContent();
        // Missing keys default to empty strings and a timestamp of 0, so no field is null after
        // reading.
        offlineContent.setId(jsonObject.optString("id", ""));
        offlineContent.setSource(jsonObject.optString("source", ""));
        offlineContent.setArchiveUri(jsonObject.optString("uri", ""));
        offlineContent.setTimestamp(jsonObject.optInt("timestamp", 0));

        return offlineContent;
    }

    /**
     * A null array yields an empty list. An element that is not a JSON object makes getJSONObject
     * throw JSONException, which is swallowed, so that element is skipped and the rest are still
     * read. For example, an array of an object, the number 5 and another object gives two items.
     */
    public static ArrayList<OfflineContent> fromJson(JSONArray jsonArray){
        ArrayList<OfflineContent> offlineContents = new ArrayList<>();
        OfflineContent offlineContent;
        if(jsonArray != null){
            for(int index = 0; index < jsonArray.length(); index++){
                try {
                    offlineContent = OfflineContent.fromJson(jsonArray.getJSONObject(index));
                    if(offlineContent != null){
                        offlineContents.add(offlineContent);
                    }
                } catch (JSONException e) {

                }
            }
        }

        return offlineContents;
    }

    /**
     * A null list yields an empty array; items keep their list order.
     */
    public static JSONArray toJson(ArrayList<OfflineContent> offlineContents){
        JSONArray jsonArray = new JSONArray();
        JSONObject object;
        if(offlineContents != null){
            for(int index = 0; index < offlineContents.size(); index++){
                object = OfflineContent.toJson(offlineContents.get(index));
                if(object != null){
                    jsonArray.put(object);
                }
            }
        }

        return jsonArray;
    }

    /**
     * A null field is omitted, because org.json's put drops keys with null values. timestamp is
     * written as a number.
     */
    public static JSONObject toJson(OfflineContent offlineContent){
        JSONObject object = new JSONObject();

        try {
            object.put("id", offlineContent.getId());
            object.put("source", offlineContent.getSource());
            object.put("uri", offlineContent.getArchiveUri());
            object.put("timestamp", offlineContent.getTimestamp());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
