/*
 * Pairs a post with a starred flag, both kept in one flat JSON object that holds the post's keys
 * plus user_stars. fromJson parses the whole object as a Post and reads the flag beside it. toJson
 * reverses this by taking Post.toJson's output and adding the flag. The array methods loop over
 * these and feed VoteCostumeWithContext and ResultVote.
 */
package com.apps.bsideme.clientmodule.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoteCostume implements Serializable {

    private boolean isStarred;
    private Post post;

    public boolean isStarred() {
        return isStarred;
    }

    public void setStarred(boolean isStarred) {
        this.isStarred = isStarred;
    }

    public static VoteCostume fromJson(JSONObject json) {
        VoteCostume voteCostume = new VoteCostume();
        // optBoolean with no default gives false when user_stars is missing or cannot be read as a
        // boolean.
        voteCostume.setStarred(json.optBoolean("user_stars"));
        voteCostume.setPost(Post.fromJson(json));
        return voteCostume;
    }

    public static JSONObject toJson(VoteCostume voteCostume) {
        JSONObject jsonVoteCostume = new JSONObject();
        try {
            // The empty object made above is replaced by the post's JSON, so user_stars goes into
            // the same map as the post keys.
            jsonVoteCostume = Post.toJson(voteCostume.getPost());
            jsonVoteCostume.put("user_stars", voteCostume.isStarred);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonVoteCostume;
    }

    /**
     * Needs a non-null array. Entries that are not JSON objects throw and are skipped, so [{...},
     * "x"] yields one costume.
     */
    public static ArrayList<VoteCostume> fromJsonVoteCostume(JSONArray jsonArray) {
        ArrayList<VoteCostume> voteCostumeList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                VoteCostume voteCostume = fromJson(jsonArray.getJSONObject(i));
                if (voteCostume != null) {
                    voteCostumeList.add(voteCostume);
                }
            } catch (JSONException ex) {
                // Just ignore
            }
        }

        return voteCostumeList;
    }

    public static JSONArray toJsonVoteCostume(ArrayList<VoteCostume> voteCostumeList) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < voteCostumeList.size(); i++) {
            JSONObject jsonVoteCostume = toJson(voteCostumeList.get(i));
            if (jsonVoteCostume != null) {
                jsonArray.put(jsonVoteCostume);
            }
        }
        return jsonArray;
    }

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VoteCostume that = (VoteCostume) o;

        if (isStarred != that.isStarred) return false;
        if (post != null ? !post.equals(that.post) : that.post != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The flag seeds the hash as 1 or 0 before the post's hash is mixed in with the factor 31.
        int result = isStarred ? 1 : 0;
        result = 31 * result + (post != null ? post.hashCode() : 0);
        return result;
    }
}
