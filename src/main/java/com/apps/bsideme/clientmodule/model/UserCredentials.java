/*
 * Holds the e-mail and password pair and builds the JSON body the sign-in sends.
 */
package com.apps.bsideme.clientmodule.model;

import com.apps.bsideme.clientmodule.server.UrlHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The e-mail and password that user/log_in takes.
 */
public class UserCredentials {
    public String user;
    public String pass;

    public UserCredentials(String user, String pass) {
        this.user = user;
        this.pass = pass;
    }

    /**
     * Keys come from UrlHolder; org.json drops a key whose value is null, so a null user or pass
     * leaves its key out.
     */
    public static JSONObject toJson(UserCredentials credentials) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(UrlHolder.PARAM_MAIL, credentials.user);
        json.put(UrlHolder.PARAM_PASSWORD, credentials.pass);
        return json;
    }
}
