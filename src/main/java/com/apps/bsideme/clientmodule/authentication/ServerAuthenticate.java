package com.apps.bsideme.clientmodule.authentication;

/**
 * Sign-in contract; implementations return the auth token or throw on failure.
 */
public interface ServerAuthenticate {

	/**
	 * User sign in with user login, password and authType
	 * 
	 * @param login
	 *            the user login or email
	 * @param password
	 * @param authType
	 * @return the user authentication token
	 * @throws Exception
	 */
	public String userSignIn(final String login, final String password, String authType) throws Exception;
}
