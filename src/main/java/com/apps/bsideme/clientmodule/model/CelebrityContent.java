/*
 * Represents one content item with ten fields: id, name, weight, creation time, plain text, HTML,
 * pictures, a count, an int context and a list of offline entries. It converts single items and
 * lists to and from JSON. The HTML is stored under the JSON key "body" in both directions, and
 * every other field uses its own name. Pictures and offline entries are converted by Picture and
 * OfflineContent, so their formats live there. fromJson(JSONObject) and toJson(CelebrityContent)
 * must list the same keys for a round trip to keep all ten fields.
 */
package com.apps.bsideme.clientmodule.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CelebrityContent {

    /**
     * These boxed fields can hold null, which toJson turns into an absent key. fromJson always
     * fills them, using 0 when a key is missing.
     */
    private Integer id;
    private String name;
    private Integer weight;
    private Long created;
    private String text;
    private String html;
    private List<Picture> pictures;
    private int count;
    /**
     * This context is an int, unlike the String context of CelebrityContentWithContext. optInt
     * turns a non-numeric value into 0.
     */
    private int context;
    private ArrayList<OfflineContent> offlineContentArrayList;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getWeight() {
        return weight;
    }

    public Long getCreated() {
        return created;
    }

    public String getText() {
        return text;
    }

    public String getHtml() {
        return html;
    }

    public List<Picture> getPictures() {
        return pictures;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setPictures(List<Picture> pictures) {
        this.pictures = pictures;
    }

    public void setHtml(String html) {
        this.html = html;
    }


    public int getCount() {
        return count;
    }

    public int getContext() {
        return context;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setContext(int context) {
        this.context = context;
    }

    public ArrayList<OfflineContent> getOfflineContentArrayList() {
        return offlineContentArrayList;
    }

    public void setOfflineContentArrayList(ArrayList<OfflineContent> offlineContentArrayList) {
        this.offlineContentArrayList = offlineContentArrayList;
    }


    public static JSONObject toJson(CelebrityContent celebrityContent) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", celebrityContent.getId());
            jsonObject.put("name", celebrityContent.getName());
            jsonObject.put("weight", celebrityContent.getWeight());
            jsonObject.put("created", celebrityContent.getCreated());
            // The html field is written under body, which is the key fromJson reads it from.
            jsonObject.put("body", celebrityContent.getHtml());
            jsonObject.put("text", celebrityContent.getText());
            jsonObject.put("count", celebrityContent.getCount());
            jsonObject.put("context", celebrityContent.getContext());
            // The pictures list must be an ArrayList at runtime for this cast. A mismatch throws
            // ClassCastException, which is not caught by the JSONException handler.
            jsonObject.put("pictures", Picture.toJson((ArrayList<Picture>) celebrityContent.getPictures()));
            jsonObject.put("offline", OfflineContent.toJson(celebrityContent.getOfflineContentArrayList()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static CelebrityContent fromJson(JSONObject jsonObject) {

        CelebrityContent celebrityContent = new CelebrityContent();
        // For example, {"id":7} parses to id 7, weight 0, created 0, count 0, context 0, and empty
        // name, body and text.
        celebrityContent.setId(jsonObject.optInt("id"));
        celebrityContent.setName(jsonObject.optString("name"));
        celebrityContent.setCreated(jsonObject.optLong("created"));
        celebrityContent.setHtml(jsonObject.optString("body"));
        celebrityContent.setText(jsonObject.optString("text"));
        celebrityContent.setWeight(jsonObject.optInt("weight"));
        celebrityContent.setCount(jsonObject.optInt("count"));
        celebrityContent.setContext(jsonObject.optInt("context"));
        celebrityContent.setPictures(Picture.fromJson(jsonObject.optJSONArray("pictures")));
        celebrityContent.setOfflineContentArrayList(OfflineContent.fromJson(jsonObject.optJSONArray("offline")));
        return celebrityContent;
    }

    /**
     * Returns a List rather than an ArrayList. A null array gives an empty list, and elements that
     * are not objects are skipped.
     */
    public static List<CelebrityContent> fromJson(JSONArray jsonArray) {
        List<CelebrityContent> celebrityContentList = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    CelebrityContent celebrityContent;
                    if ((celebrityContent = CelebrityContent.fromJson(jsonArray.getJSONObject(i))) != null) {
                        celebrityContentList.add(celebrityContent);
                    }
                } catch (JSONException e) {
                }
            }
        }
        return celebrityContentList;
    }


    public static JSONArray toJson(List<CelebrityContent> celebrityContentList) {
        JSONArray jsonArray = new JSONArray();

        // celebrityContentList must not be null, because the for-each loop dereferences it.
        for (CelebrityContent celebrityContent: celebrityContentList) {
            JSONObject jsonObject = CelebrityContent.toJson(celebrityContent);
            if (jsonObject != null) {
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray;
    }


}
