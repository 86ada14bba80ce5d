package com.selveria.lt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.selveria.lt.host.AppHost;
import com.selveria.lt.server.StubServer;
import com.selveria.lt.ui.MainActivity;

import org.robolectric.shadows.ShadowAlertDialog;

/** What the job tests share: a fresh server and a user signed in through the app's own screens. */
public class Jobs {

	/** Starts the app on a fresh server and signs up the device's Weibo account under nickname. */
	public static Activity signIn(AppHost host, String nickname) {
		StubServer.reset();
		host.launch();
		host.click(R.id.button_weibo_login);
		host.type(R.id.edit_nickname, nickname);
		host.click(R.id.button_signup);
		assertTrue(host.describe(), host.top() instanceof MainActivity);
		return host.top();
	}

	/** The message of the dialog shown last. */
	public static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
