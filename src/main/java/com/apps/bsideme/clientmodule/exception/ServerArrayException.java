package com.apps.bsideme.clientmodule.exception;

/**
 * The
 * 
 * <code>ServerArrayException</code> is thrown when error detail is listed in error array.
 * 
 */
public class ServerArrayException extends ServerException {

	/**
	 * Extra error text taken from the server's error array, separate from the exception's detail
	 * message.
	 */
	private String errorMessage;

	/**
	 * Constructs a new <code>ServerArrayException</code> without detail message.
	 */
	public ServerArrayException() {
		super();
	}

	/**
	 * Constructs a new <code>ServerArrayException</code> with the current stack trace and the specified detail message.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 */
	public ServerArrayException(String detailMessage, String errorMessage) {
		super(detailMessage);
		this.errorMessage = errorMessage;
	}

	/**
	 * Constructs a new <code>ServerArrayException</code> with the current stack trace, the specified cause and a detail message of
	 * <code>(cause == null ? null : cause.toString())</code> (which typically contains the class and detail message of cause).
	 * 
	 * @param throwable
	 *            the cause of this exception.
	 */
	public ServerArrayException(Throwable throwable, String errorMessage) {
		super(throwable);
		this.errorMessage = errorMessage;
	}

	/**
	 * Constructs a new <code>ServerArrayException</code> with the current stack trace, the specified detail message and the specified
	 * cause.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 * @param throwable
	 *            the cause of this exception.
	 */
	public ServerArrayException(String detailMessage, Throwable throwable, String errorMessage) {
		super(detailMessage, throwable);
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

}
