/*
 * Stand-in for the Weibo Android SDK, which is not served: a failed Weibo request. An error
 * answer from the server carries its body as the message; a network failure carries its
 * IOException as the cause.
 */
package com.weibo.sdk.android;

public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}

	public WeiboException(Throwable cause) {
		super(cause);
	}
}
