package com.selveria.lt.util;

/**
 * A request to the server failed or came back empty.
 */
public class HttpException extends Exception {

	/**
	 * Fixed so that serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public HttpException() {
		super();
	}

	/**
	 * Keeps the failure that stopped the request as the cause.
	 */
	public HttpException(Throwable cause) {
		super(cause);
	}
}
