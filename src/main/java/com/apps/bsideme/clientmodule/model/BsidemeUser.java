/*
 * Holds the session id, session name and token, plus a profile name, mail and image URI. It maps
 * them to and from a JSON object in which the profile fields sit inside a nested user object.
 * Parsing keeps only the first picture's URI. toJson writes that URI back as a one-element
 * pictures array built through Picture.toJson.
 */
package com.apps.bsideme.clientmodule.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BsidemeUser {
    public String sessId;
    public String sessionName;
    public String token;
    private String imageUri;
    private String name;
    private String mail;

    public BsidemeUser() {
    }

    public static BsidemeUser fromJson(JSONObject jsonObject) {
        JSONObject user;
        BsidemeUser bsidemeUser = new BsidemeUser();
        bsidemeUser.sessId = jsonObject.optString("sessid", "");
        bsidemeUser.sessionName = jsonObject.optString("session_name", "");
        bsidemeUser.token = jsonObject.optString("token", "");

        // Without a user object, the image URI, name and mail all stay null rather than empty.
        user = jsonObject.optJSONObject("user");
        if (user != null) {
            // The length check keeps the get(0) below from running on an empty JSON array.
            if (user.optJSONArray("pictures") != null && user.optJSONArray("pictures").length() != 0) {
                bsidemeUser.setImageUri(Picture.fromJson(user.optJSONArray("pictures")).get(0).uri);
            }
            // No fallback is given here, unlike mail, so a missing name still becomes an empty
            // string through optString's default.
            bsidemeUser.setName(user.optString("name"));
            bsidemeUser.setMail(user.optString("mail", ""));
        }
        return bsidemeUser;
    }

    public static JSONObject toJson(BsidemeUser bsidemeUser) {


        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sessid", bsidemeUser.sessId);
            jsonObject.put("session_name", bsidemeUser.sessionName);
            jsonObject.put("token", bsidemeUser.token);

            JSONObject jsonUser = new JSONObject();
            // The pictures key is left out when no image URI is set. fromJson then leaves the URI
            // null, which matches.
            if (bsidemeUser.getImageUri() != null) {
                ArrayList<Picture> pictures = new ArrayList<>();
                Picture picture = new Picture();
                picture.uri = bsidemeUser.getImageUri();

                pictures.add(picture);
                JSONArray picturesArray = Picture.toJson(pictures);
                jsonUser.put("pictures", picturesArray);
            }
            // A null name or mail makes put drop that key, but the user object is still written
            // even if it is empty.
            jsonUser.put("name", bsidemeUser.getName());
            jsonUser.put("mail", bsidemeUser.getMail());
            jsonObject.put("user", jsonUser);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;


    }


    public String getImageUri() {
        return imageUri;
    }

    public String getName() {
        return name;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }
}
