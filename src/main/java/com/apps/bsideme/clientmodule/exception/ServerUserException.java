package com.apps.bsideme.clientmodule.exception;

/**
 * The
 * 
 * <code>ServerUserException</code> is thrown when a user message is received from server.
 * 
 */
public class ServerUserException extends ServerException {

	/**
	 * Message meant for logging or diagnostics, kept apart from the message shown to the user.
	 */
	private String serverMessage;
	/**
	 * Text intended for display to the user.
	 */
	private String userMessage;

	/**
	 * Constructs a new <code>ServerUserException</code> without detail message.
	 */
	public ServerUserException() {
		super();
	}

	/**
	 * Constructs a new <code>ServerUserException</code> with the current stack trace and the specified detail message.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 */
	public ServerUserException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Constructs a new <code>ServerUserException</code> with the current stack trace, the specified cause and a detail message of
	 * <code>(cause == null ? null : cause.toString())</code> (which typically contains the class and detail message of cause).
	 * 
	 * @param throwable
	 *            the cause of this exception.
	 */
	public ServerUserException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Constructs a new <code>ServerUserException</code> with the current stack trace, the specified detail message and the
	 * specified cause.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 * @param throwable
	 *            the cause of this exception.
	 */
	public ServerUserException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * Leaves the detail message null; the status code goes through the parent's setter, and both
	 * message strings are stored as given, null included.
	 */
	public ServerUserException(int status, String serverMessage, String userMessage) {
		setStatusCode(status);
		this.serverMessage = serverMessage;
		this.userMessage = userMessage;
	}

	public String getServerMessage() {
		return serverMessage;
	}

	public void setServerMessage(String serverMessage) {
		this.serverMessage = serverMessage;
	}

	public String getUserMessage() {
		return userMessage;
	}

	public void setUserMessage(String userMessage) {
		this.userMessage = userMessage;
	}

}
