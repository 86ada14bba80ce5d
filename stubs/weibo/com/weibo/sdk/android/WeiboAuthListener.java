/*
 * Stand-in for the Weibo Android SDK, which is not served: the answer of a sign-in.
 */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {

	/**
	 * values holds uid, access_token and expires_in (seconds).
	 */
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onError(WeiboDialogError e);

	void onCancel();
}
