/*
 * Describes a celebrity by uid, source, name, celebrity id and a list of pictures, and converts
 * single celebrities and lists to and from JSON. All five keys are read in fromJson(JSONObject)
 * and written in toJson(Celebrity), and the pictures go through Picture's list conversions. The
 * list overloads iterate over the single-object methods. When parsing a list, array elements that
 * are not JSON objects are skipped.
 */
package com.apps.bsideme.clientmodule.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Celebrity {

    private String uid;
    private String source;
    private String name;
    private List<Picture> pictures;
    private String celebrityId;

    public String getUid() {
        return uid;
    }

    public String getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public List<Picture> getPictures() {
        return pictures;
    }

    public String getCelebrityId() {
        return celebrityId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPictures(List<Picture> pictures) {
        this.pictures = pictures;
    }
    public void setCelebrityId(String celebrityId) {
        this.celebrityId = celebrityId;
    }

    public static Celebrity fromJson(JSONObject jsonObject) {

        Celebrity celebrity = new Celebrity();
        // Each string key is read without a fallback, so a missing key becomes an empty string and
        // the string fields are never null after parsing.
        celebrity.setCelebrityId(jsonObject.optString("celebrity_id"));
        celebrity.setName(jsonObject.optString("name"));
        celebrity.setSource(jsonObject.optString("source"));
        celebrity.setUid(jsonObject.optString("uid"));
        celebrity.setPictures(Picture.fromJson(jsonObject.optJSONArray("pictures")));
        return celebrity;
    }

    public static JSONObject toJson(Celebrity celebrity) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("celebrity_id", celebrity.getCelebrityId() );
            jsonObject.put("name", celebrity.getName());
            jsonObject.put("source", celebrity.getSource());
            jsonObject.put("uid", celebrity.getUid());
            // The cast needs the stored pictures list to be an ArrayList at runtime. Any other
            // List passed to setPictures throws ClassCastException here, which the JSONException
            // catch does not handle.
            jsonObject.put("pictures", Picture.toJson((ArrayList<Picture>) celebrity.getPictures()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static ArrayList<Celebrity> fromJson(JSONArray jsonArray) {
        ArrayList<Celebrity> celebrities = new ArrayList<>();
        // A null array gives an empty list.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    Celebrity celebrity;
                    if ((celebrity = Celebrity.fromJson(jsonArray.getJSONObject(i))) != null) {
                        celebrities.add(celebrity);
                    }
                } catch (JSONException e) {
                }
            }
        }
        return celebrities;
    }


    public static JSONArray toJson(ArrayList<Celebrity> celebrities) {
        JSONArray jsonArray = new JSONArray();

        // celebrities must not be null, because the for-each loop dereferences it.
        for (Celebrity celebrity: celebrities) {
            JSONObject jsonObject = Celebrity.toJson(celebrity);
            if (jsonObject != null) {
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray;
    }



}
