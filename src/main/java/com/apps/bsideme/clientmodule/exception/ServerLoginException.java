package com.apps.bsideme.clientmodule.exception;

/**
 * Thrown when the server says the session is missing or expired (error code 3001).
 */
public class ServerLoginException extends ServerUserException {

	/**
	 * Kept as given, with no null check, and can be changed later through setUserName.
	 */
	private String userName;

	public ServerLoginException(int status, String serverMessage, String userMessage, String userName) {
		super(status, serverMessage, userMessage);
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
