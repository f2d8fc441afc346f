/*
 * Describes one picture by id, URI, pixel width and height, and its ImageStyle variants, and
 * compares pictures by value. It converts single pictures and lists to and from JSON. Reading
 * hands the image_styles object to ImageStyle.fromJson, and writing goes back through
 * ImageStyle.toJson. Both this class and its ImageStyle field are Serializable, so a whole picture
 * can be serialized.
 */
package com.apps.bsideme.clientmodule.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Picture implements Serializable {
    public String id;
    public String uri;
    public ImageStyle imageStyles;
    public int height;
    public int width;

    /**
     * A missing id or uri becomes an empty string, and missing dimensions become 0. imageStyles is
     * never null after this call: an absent image_styles object still yields an ImageStyle whose
     * fields are null.
     */
    public static Picture fromJson(JSONObject jsonObject){
        Picture picture = new Picture();
        picture.id = jsonObject.optString("id", "");
        picture.uri = jsonObject.optString("uri", "");
        picture.width = jsonObject.optInt("width", 0);
        picture.height = jsonObject.optInt("height", 0);
        picture.imageStyles = ImageStyle.fromJson(jsonObject.optJSONObject("image_styles"));

        return picture;
    }

    /**
     * A null array gives an empty list. An element that is not an object throws JSONException
     * inside the loop and is skipped; the remaining pictures keep their order.
     */
    public static ArrayList<Picture> fromJson(JSONArray jsonArray){
        ArrayList<Picture> pictures = new ArrayList<>();
        Picture picture;
        if(jsonArray != null){
            for(int index = 0; index < jsonArray.length(); index++){
                try {
                    picture = Picture.fromJson(jsonArray.getJSONObject(index));
                    if(picture != null){
                        pictures.add(picture);
                    }
                } catch (JSONException e) {

                }
            }
        }

        return pictures;
    }

    /**
     * Converts in list order; a null list produces an empty array.
     */
    public static JSONArray toJson(ArrayList<Picture> picturesList){
        JSONArray jsonArray = new JSONArray();
        JSONObject object;
        if(picturesList != null){
            for(int index = 0; index < picturesList.size(); index++){
                object = Picture.toJson(picturesList.get(index));
                if(object != null){
                    jsonArray.put(object);
                }
            }
        }

        return jsonArray;
    }

    /**
     * image_styles is written only when imageStyles is set. A null id or uri is dropped by
     * org.json's put.
     */
    public static JSONObject toJson(Picture picture){
        JSONObject pictureObject = new JSONObject();
        try {
            pictureObject.put("id", picture.id);
            pictureObject.put("uri", picture.uri);
            pictureObject.put("width", picture.width);
            pictureObject.put("height", picture.height);
            if(picture.imageStyles != null){
                pictureObject.put("image_styles", ImageStyle.toJson(picture.imageStyles));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return pictureObject;
    }

    /**
     * Compares the int dimensions first, then id, imageStyles through ImageStyle.equals, and uri.
     * Each comparison treats two nulls as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Picture picture = (Picture) o;

        if (height != picture.height) return false;
        if (width != picture.width) return false;
        if (id != null ? !id.equals(picture.id) : picture.id != null) return false;
        if (imageStyles != null ? !imageStyles.equals(picture.imageStyles) : picture.imageStyles != null)
            return false;
        return !(uri != null ? !uri.equals(picture.uri) : picture.uri != null);

    }

    /**
     * Folds id, uri, width, height and imageStyles into the hash with multiplier 31, using 0 for
     * null references. These are the same fields equals compares.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + (imageStyles != null ? imageStyles.hashCode() : 0);
        return result;
    }
}
