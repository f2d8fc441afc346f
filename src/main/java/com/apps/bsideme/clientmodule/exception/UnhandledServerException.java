package com.apps.bsideme.clientmodule.exception;

/**
 * The
 * 
 * <code>UnhandledServerException</code> is thrown for server errors that are not otherwise handled.
 * 
 */
public class UnhandledServerException extends ServerException {

	/**
	 * Constructs a new <code>UnhandledServerException</code> without detail message.
	 */
	public UnhandledServerException() {
		super();
	}

	/**
	 * Constructs a new <code>UnhandledServerException</code> with the current stack trace and the specified detail message.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 */
	public UnhandledServerException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Constructs a new <code>UnhandledServerException</code> with the current stack trace, the specified cause and a detail message
	 * of <code>(cause == null ? null : cause.toString())</code> (which typically contains the class and detail message of cause).
	 * 
	 * @param throwable
	 *            the cause of this exception.
	 */
	public UnhandledServerException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Constructs a new <code>UnhandledServerException</code> with the current stack trace, the specified detail message and the
	 * specified cause.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 * @param throwable
	 *            the cause of this exception.
	 */
	public UnhandledServerException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
