/*
 * Pairs a list of posts with a context string and maps them to and from an object with the keys
 * context and data; Post's array methods convert the post list itself.
 */
package com.apps.bsideme.clientmodule.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PostsWithContext {

    public ArrayList<Post> posts;
    public String postContext;

    public PostsWithContext(ArrayList<Post> posts, String postContext) {
        this.posts = posts;
        this.postContext = postContext;
    }

    public PostsWithContext() {
    }

    public static PostsWithContext fromJson(JSONObject json) {
        PostsWithContext postWithContext = new PostsWithContext();

        // optString without a default yields an empty string when context is absent.
        postWithContext.postContext = json.optString("context");
        postWithContext.posts = Post.fromJson(json.optJSONArray("data"));

        return postWithContext;
    }

    public static JSONObject toJson(PostsWithContext postWithContext) {

        JSONObject jsonPostWithContext = new JSONObject();

        try {

            jsonPostWithContext.put("context", postWithContext.postContext);
            // Each post in the list goes through the single-post serializer.
            jsonPostWithContext.put("data", Post.toJson(postWithContext.posts));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonPostWithContext;
    }

}
