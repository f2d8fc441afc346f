package com.apps.bsideme.clientmodule.exception;

/**
 * Base of the exceptions built from a server reply; carries the HTTP status code.
 */
public class ServerException extends Exception {

	/**
	 * 0 until setStatusCode is called; no constructor sets it.
	 */
	private int statusCode;

	public ServerException() {
		super();
	}

	public ServerException(String detailMessage) {
		super(detailMessage);
	}

	public ServerException(Throwable throwable) {
		super(throwable);
	}

	public ServerException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
