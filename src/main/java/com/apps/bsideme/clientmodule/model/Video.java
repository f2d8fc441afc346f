/*
 * Models a video with an id, a uri and its pictures, read from and written to JSON objects under
 * the keys id, uri and pictures. Post uses the array methods for its video key, and equals and
 * hashCode cover all three fields.
 */
package com.apps.bsideme.clientmodule.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Video implements Serializable {

    public String id;

    public String uri;

    public ArrayList<Picture> pictures;

    public String getId() {
        return id;
    }

    public String getUri() {
        return uri;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * A missing id or uri becomes an empty string. Pictures go straight into the public field
     * because there is no setter for them.
     */
    public static Video fromJson(JSONObject json) {
        Video video = new Video();
        video.setId(json.optString("id",""));
        video.setUri(json.optString("uri", ""));
        video.pictures = Picture.fromJson(json.optJSONArray("pictures"));

        return video;
    }

    /**
     * Unlike the other list parsers here, this one accepts a null array and returns an empty list,
     * so a post without a video key still gets a non-null list. Non-object entries throw from
     * getJSONObject and are skipped.
     */
    public static ArrayList<Video> fromJson(JSONArray jsonVideos){

        ArrayList<Video> videos = new ArrayList<>();

        if(jsonVideos != null) {
            for (int i = 0; i < jsonVideos.length(); i++) {
                try {
                    Video video = fromJson(jsonVideos.getJSONObject(i));
                    if (video != null) {
                        videos.add(video);
                    }
                } catch (JSONException ex) {
                    // Just ignore
                }
            }
        }

        return videos;
    }

    /**
     * The list must be non-null; each element goes through the single-video serializer.
     */
    public static JSONArray toJson(ArrayList<Video> videos){
        JSONArray jsonVideos = new JSONArray();

        for (int i = 0; i < videos.size(); i++) {
            JSONObject jsonVideo = toJson(videos.get(i));
            if(jsonVideo != null){
                jsonVideos.put(jsonVideo);
            }
        }
        return jsonVideos;
    }

    /**
     * A JSONException leaves the keys written so far in place, and that partial object is
     * returned.
     */
    public static JSONObject toJson(Video video){
        JSONObject jsonVideo = new JSONObject();
        try {
            jsonVideo.put("id", video.getId());
            jsonVideo.put("uri", video.getUri());
            jsonVideo.put("pictures", Picture.toJson(video.pictures));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonVideo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Video video = (Video) o;

        if (id != null ? !id.equals(video.id) : video.id != null) return false;
        if (pictures != null ? !pictures.equals(video.pictures) : video.pictures != null)
            return false;
        if (uri != null ? !uri.equals(video.uri) : video.uri != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        result = 31 * result + (pictures != null ? pictures.hashCode() : 0);
        return result;
    }
}
