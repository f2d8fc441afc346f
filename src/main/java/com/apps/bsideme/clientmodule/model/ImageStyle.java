/*
 * Holds three sized variants of an image as strings (thumbnail, medium, large), reads and writes
 * them as a JSON object with matching keys, and compares instances by value. Being Serializable,
 * it can travel inside a Serializable Picture.
 */
package com.apps.bsideme.clientmodule.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageStyle implements Serializable {
    public String thumbnail;
    public String medium;
    public String large;

    /**
     * A null object yields an instance whose three fields are null. A present object with a
     * missing key yields an empty string for that key.
     */
    public static ImageStyle fromJson(JSONObject jsonObject){
        ImageStyle imageStyle = new ImageStyle();
        if(jsonObject != null){
            imageStyle.thumbnail = jsonObject.optString("thumbnail", "");
            imageStyle.medium = jsonObject.optString("medium", "");
            imageStyle.large = jsonObject.optString("large", "");
        }

        return imageStyle;
    }

    /**
     * A null field is left out of the output, because org.json's put removes the key for a null
     * value.
     */
    public static JSONObject toJson(ImageStyle imageStyle){
        JSONObject imageStyleObject = new JSONObject();
        try {
            imageStyleObject.put("thumbnail", imageStyle.thumbnail);
            imageStyleObject.put("medium", imageStyle.medium);
            imageStyleObject.put("large", imageStyle.large);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return imageStyleObject;
    }

    /**
     * Equal only for the same class with all three strings equal, where null matches null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageStyle that = (ImageStyle) o;

        if (large != null ? !large.equals(that.large) : that.large != null) return false;
        if (medium != null ? !medium.equals(that.medium) : that.medium != null) return false;
        return !(thumbnail != null ? !thumbnail.equals(that.thumbnail) : that.thumbnail != null);

    }

    /**
     * Combines the three string hashes with multiplier 31, using 0 for null, so equal instances
     * get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = thumbnail != null ? thumbnail.hashCode() : 0;
        result = 31 * result + (medium != null ? medium.hashCode() : 0);
        result = 31 * result + (large != null ? large.hashCode() : 0);
        return result;
    }
}
