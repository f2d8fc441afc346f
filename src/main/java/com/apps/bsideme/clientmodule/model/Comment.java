/*
 * Models a comment with its ids, text, author name, timestamps, source, attached pictures and
 * author user, and converts it to and from JSON. The JSON keys equal the public field names.
 * Pictures and user go through the Picture and User conversions. smiledText is kept only in
 * memory: neither JSON method touches it, so it is null on every parsed comment.
 */
package com.apps.bsideme.clientmodule.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment {

    public String cid;
    public int pid;
    public int uid;
    public String text;
    public String name;
    /**
     * A missing created or changed key reads as 0.
     */
    public int created;
    public int changed;
    public String source;
    public User user;
    public ArrayList<Picture> pictures;
    private String smiledText;

    public Comment() {

    }

    public static Comment fromJson(JSONObject jsonObject) {
        Comment comment = new Comment();
        // cid is a String, while pid and uid are ints read with optInt, so a non-numeric pid or
        // uid parses as 0.
        comment.cid = jsonObject.optString("cid", "");
        comment.pid = jsonObject.optInt("pid", 0);
        comment.uid = jsonObject.optInt("uid", 0);
        comment.text = jsonObject.optString("text", "");
        comment.name = jsonObject.optString("name", "");
        comment.created = jsonObject.optInt("created", 0);
        comment.changed = jsonObject.optInt("changed", 0);
        comment.source = jsonObject.optString("source", "");
        comment.pictures = Picture.fromJson(jsonObject.optJSONArray("pictures"));
        // optJSONObject gives null for a missing or non-object user, and that null is passed on to
        // User.fromJson.
        comment.user = User.fromJson(jsonObject.optJSONObject("user"));
        return comment;
    }

    public static ArrayList<Comment> fromJson(JSONArray jsonArray) {
        ArrayList<Comment> comments = new ArrayList<>();
        // A null array yields an empty list.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    Comment comment;
                    // Elements that are not JSON objects are skipped.
                    if ((comment = Comment.fromJson(jsonArray.getJSONObject(i))) != null) {
                        comments.add(comment);
                    }
                } catch (JSONException e) {
                }
            }
        }
        return comments;
    }

    public static JSONArray toJson(ArrayList<Comment> comments) {
        JSONArray jsonArray = new JSONArray();

        // comments must not be null, because size() is called on it directly.
        for (int i = 0; i < comments.size(); i++) {
            JSONObject jsonObject = Comment.toJson(comments.get(i));
            if (jsonObject != null) {
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray;
    }

    public static JSONObject toJson(Comment comment) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cid", comment.cid);
            jsonObject.put("pid", comment.pid);
            jsonObject.put("uid", comment.uid);
            jsonObject.put("text", comment.text);
            jsonObject.put("name", comment.name);
            jsonObject.put("created", comment.created);
            jsonObject.put("changed", comment.changed);
            jsonObject.put("source", comment.source);
            // A Comment made with the no-argument constructor has null pictures and user until
            // they are assigned. What these calls do with null is decided by Picture and User.
            jsonObject.put("pictures", Picture.toJson(comment.pictures));
            jsonObject.put("user", User.toJson(comment.user));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getSmiledText() {
        return smiledText;
    }

    public void setSmiledText(String smiledText) {
        this.smiledText = smiledText;
    }
}
