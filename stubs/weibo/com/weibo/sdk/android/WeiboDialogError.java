/*
 * Stand-in for the Weibo Android SDK, which is not served: a failure of the sign-in page.
 */
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public WeiboDialogError(String message) {
		super(message);
	}
}
