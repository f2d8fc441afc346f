/*
 * Models a social post that is parsed from, and written back to, org.json objects. fromJson reads
 * each scalar with a default when its key is missing, and hands the nested pictures, user, video
 * and audio values to the matching model classes. toJson writes the same keys back, so a post
 * round-trips under one set of key names. The list methods loop over an array and call the
 * single-object ones. equals and hashCode compare the JSON-backed fields and leave out the
 * separately stored smiled text.
 */
package com.apps.bsideme.clientmodule.model;

import com.apps.bsideme.clientmodule.helpers.CommonHelper;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post implements Serializable {
    public String id;

    public String type;

    public String source;

    public long created;

    public String text;

    public int numberOfComments;

    public int numberOfLikes;

    public int numberOfTweets;

    public int numberOfStars;

    public ArrayList<Picture> pictures;

    public User user;

    public ArrayList<Video> videos;

    public ArrayList<Audio> audio;

    /**
     * Kept apart from the parsed fields: fromJson never sets it, toJson never writes it, and
     * equals and hashCode ignore it, so two posts that differ only here compare equal.
     */
    private String smiledText;

    public static Post fromJson(JSONObject json) {
        Post post = new Post();
        post.id = json.optString("id", "");
        post.type = json.optString("type", "");
        post.source = json.optString("source", "");
        // A missing created value falls back to whatever CommonHelper.getTimestampSeconds()
        // returns, not to zero.
        post.created = json.optLong("created", CommonHelper.getTimestampSeconds());
        post.text = json.optString("text", "");
        post.numberOfComments = json.optInt("number_of_comments", 0);
        post.numberOfLikes = json.optInt("number_of_likes", 0);
        post.numberOfTweets = json.optInt("number_of_tweets", 0);
        post.numberOfStars = json.optInt("number_of_stars", 0);
        post.pictures = Picture.fromJson(json.optJSONArray("pictures"));
        post.user = User.fromJson(json.optJSONObject("user"));
        // The array is read from the key video, not videos; toJson writes the same key, so a
        // written post reads back with its videos.
        post.videos = Video.fromJson(json.optJSONArray("video"));
        post.audio = Audio.fromJson(json.optJSONArray("audio"));
        return post;
    }

    /**
     * Needs a non-null array, since length() is called on it directly. An element that is not a
     * JSON object makes getJSONObject throw, and that element is dropped: [{...}, 5, {...}] yields
     * two posts.
     */
    public static ArrayList<Post> fromJson(JSONArray jsonArr) {
        ArrayList<Post> arr = new ArrayList<>();
        for (int i = 0; i < jsonArr.length(); i++) {
            try {
                Post item = fromJson(jsonArr.getJSONObject(i));
                if (item != null) {
                    arr.add(item);
                }
            } catch (JSONException e) {
                // No problem here, just ignore parsing failure
            }
        }
        return arr;
    }

    public static JSONArray toJson(ArrayList<Post> posts) {
        JSONArray jsonArr = new JSONArray();
        for (int i = 0; i < posts.size(); i++) {
            JSONObject jsonObj = toJson(posts.get(i));
            if (jsonObj != null) {
                jsonArr.put(jsonObj);
            }
        }
        return jsonArr;
    }

    /**
     * Keys put before a JSONException stay in the returned object, so on failure the caller gets a
     * partial post rather than null.
     */
    public static JSONObject toJson(Post post) {
        JSONObject jsonPost = new JSONObject();
        try {
            jsonPost.put("id", post.id);
            jsonPost.put("type", post.type);
            jsonPost.put("source", post.source);
            jsonPost.put("created", post.created);
            jsonPost.put("text", post.text);
            jsonPost.put("number_of_comments", post.numberOfComments);
            jsonPost.put("number_of_likes", post.numberOfLikes);
            jsonPost.put("number_of_tweets", post.numberOfTweets);
            jsonPost.put("number_of_stars", post.numberOfStars);
            jsonPost.put("pictures", Picture.toJson(post.pictures));
            jsonPost.put("user", User.toJson(post.user));
            jsonPost.put("video", Video.toJson(post.videos));
            jsonPost.put("audio", Audio.toJson(post.audio));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonPost;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Post post = (Post) o;

        // Primitive fields are compared first; the object fields then use a null-safe check in
        // which two nulls count as equal.
        if (created != post.created) return false;
        if (numberOfComments != post.numberOfComments) return false;
        if (numberOfLikes != post.numberOfLikes) return false;
        if (numberOfStars != post.numberOfStars) return false;
        if (numberOfTweets != post.numberOfTweets) return false;
        if (audio != null ? !audio.equals(post.audio) : post.audio != null) return false;
        if (id != null ? !id.equals(post.id) : post.id != null) return false;
        if (pictures != null ? !pictures.equals(post.pictures) : post.pictures != null)
            return false;
        if (source != null ? !source.equals(post.source) : post.source != null) return false;
        if (text != null ? !text.equals(post.text) : post.text != null) return false;
        if (type != null ? !type.equals(post.type) : post.type != null) return false;
        if (user != null ? !user.equals(post.user) : post.user != null) return false;
        if (videos != null ? !videos.equals(post.videos) : post.videos != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, multiplying by 31 before adding each next field's hash;
        // a null reference adds 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        // Folds the 64-bit timestamp into an int by XOR-ing its high and low halves: created =
        // 4294967301 (high word 1, low word 5) contributes 1 ^ 5 = 4.
        result = 31 * result + (int) (created ^ (created >>> 32));
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + numberOfComments;
        result = 31 * result + numberOfLikes;
        result = 31 * result + numberOfTweets;
        result = 31 * result + numberOfStars;
        result = 31 * result + (pictures != null ? pictures.hashCode() : 0);
        result = 31 * result + (user != null ? user.hashCode() : 0);
        result = 31 * result + (videos != null ? videos.hashCode() : 0);
        result = 31 * result + (audio != null ? audio.hashCode() : 0);
        return result;
    }

    public String getSmiledText() {
        return smiledText;
    }

    public void setSmiledText(String smiledText) {
        this.smiledText = smiledText;
    }
}
