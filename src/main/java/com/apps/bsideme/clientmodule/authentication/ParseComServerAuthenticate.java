package com.apps.bsideme.clientmodule.authentication;

import com.apps.bsideme.clientmodule.model.BsidemeUser;
import com.apps.bsideme.clientmodule.model.UserCredentials;
import com.apps.bsideme.clientmodule.server.HTTP;
import com.apps.bsideme.clientmodule.server.UrlHolder;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Authenticates a user against the server login endpoint
 * Implements clientmodule authentication functions
 */
public class ParseComServerAuthenticate implements ServerAuthenticate {

	@Override
	public String userSignIn(String user, String pass, String authType) throws Exception {
		String authtoken = null;
		JSONObject json = new JSONObject();
		json.put("credential", UserCredentials.toJson(new UserCredentials(user, pass)));
		JSONObject response;
		try {
			// An IOException is logged and thrown on, like JSON and other errors.
			response = HTTP.POST(UrlHolder.getLoginUrl(), json);
			// The parsed user is discarded; this call only checks that the response can be parsed
			// as a user before the whole response text is returned as the token.
			BsidemeUser.fromJson(response);
			authtoken = response.toString();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		return authtoken;
	}
}
