/*
 * Models a post author with an id, a source, a name and pictures, converted to and from JSON
 * objects under the same key names, so what toJson writes reads back through fromJson. The array
 * methods loop over the single-object ones, and equals and hashCode cover all four fields.
 */
package com.apps.bsideme.clientmodule.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
    public String uid;

    public String source;

    public String name;

    public ArrayList<Picture> pictures;

    /**
     * Each missing string key becomes an empty string rather than null. The pictures array, which
     * may be absent, goes to Picture.fromJson.
     */
    public static User fromJson(JSONObject json) {
        User user = new User();
        user.uid = json.optString("uid", "");
        user.source = json.optString("source", "");
        user.name = json.optString("name", "");
        user.pictures = Picture.fromJson(json.optJSONArray("pictures"));
        return user;
    }

    /**
     * The array must be non-null. Entries that are not JSON objects throw from getJSONObject and
     * are skipped, so the result can be shorter than the input.
     */
    public static ArrayList<User> fromJson(JSONArray jsonArr) {
        ArrayList<User> arr = new ArrayList<>();
        for (int i = 0; i < jsonArr.length(); i++) {
            try {
                User item = fromJson(jsonArr.getJSONObject(i));
                if (item != null) {
                    arr.add(item);
                }
            } catch (JSONException e) {
                // No problem here, just ignore parsing failure
            }
        }
        return arr;
    }

    public static JSONArray toJson(ArrayList<User> users) {
        JSONArray jsonArr = new JSONArray();
        for (int i = 0; i < users.size(); i++) {
            JSONObject jsonObj = toJson(users.get(i));
            if (jsonObj != null) {
                jsonArr.put(jsonObj);
            }
        }
        return jsonArr;
    }

    /**
     * On a JSONException the keys already put remain, and that partial object is returned.
     */
    public static JSONObject toJson(User user) {
        JSONObject jsonUser = new JSONObject();
        try {
            jsonUser.put("uid", user.uid);
            jsonUser.put("source", user.source);
            jsonUser.put("name", user.name);
            jsonUser.put("pictures", Picture.toJson(user.pictures));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonUser;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        User user = (User) o;

        if (name != null ? !name.equals(user.name) : user.name != null) return false;
        if (pictures != null ? !pictures.equals(user.pictures) : user.pictures != null)
            return false;
        if (source != null ? !source.equals(user.source) : user.source != null) return false;
        if (uid != null ? !uid.equals(user.uid) : user.uid != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the fields in a fixed order, multiplying by 31 between them; a null field adds 0.
        int result = uid != null ? uid.hashCode() : 0;
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (pictures != null ? pictures.hashCode() : 0);
        return result;
    }
}
