package com.apps.bsideme.clientmodule.exception;

/**
 * The
 * 
 * <code>ServerOnlyLogException</code> is thrown when an error only needs to be logged.
 * 
 */
public class ServerOnlyLogException extends Exception {

	/**
	 * Constructs a new <code>ServerOnlyLogException</code> without detail message.
	 */
	public ServerOnlyLogException() {
		super();
	}

	/**
	 * Constructs a new <code>ServerOnlyLogException</code> with the current stack trace and the specified detail message.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 */
	public ServerOnlyLogException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Constructs a new <code>ServerOnlyLogException</code> with the current stack trace, the specified cause and a detail message
	 * of <code>(cause == null ? null : cause.toString())</code> (which typically contains the class and detail message of cause).
	 * 
	 * @param throwable
	 *            the cause of this exception.
	 */
	public ServerOnlyLogException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Constructs a new <code>ServerOnlyLogException</code> with the current stack trace, the specified detail message and the
	 * specified cause.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 * @param throwable
	 *            the cause of this exception.
	 */
	public ServerOnlyLogException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
