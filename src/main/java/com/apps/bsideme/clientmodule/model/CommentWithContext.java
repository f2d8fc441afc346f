/*
 * Pairs a list of comments with the context string from the same JSON object, stored under the
 * keys "context" and "data". The list conversion is done by Comment's list methods.
 */
package com.apps.bsideme.clientmodule.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentWithContext {

    public ArrayList<Comment> comments;
    public String commentContext;

    public CommentWithContext() {

    }

    public CommentWithContext(ArrayList<Comment> comments, String commentContext) {
        this.comments = comments;
        this.commentContext = commentContext;
    }

    public static CommentWithContext fromJson(JSONObject jsonObject) {
        CommentWithContext commentsWithContext = new CommentWithContext();
        // A missing context becomes an empty string, and a missing data array becomes an empty
        // list.
        commentsWithContext.commentContext = jsonObject.optString("context");
        commentsWithContext.comments = Comment.fromJson(jsonObject.optJSONArray("data"));
        return commentsWithContext;
    }

    public static JSONObject toJson(CommentWithContext commentsWithContext) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("context", commentsWithContext.commentContext);
            // comments must be non-null here, because Comment.toJson calls size() on it.
            jsonObject.put("data", Comment.toJson(commentsWithContext.comments));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
