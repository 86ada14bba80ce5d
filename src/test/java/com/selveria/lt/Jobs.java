package com.selveria.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.host.AppHost;
import com.selveria.lt.server.StubServer;
import com.selveria.lt.ui.MainActivity;
import com.selveria.lt.util.HttpManager;
import com.selveria.lt.util.HttpParameters;
import com.selveria.lt.widget.LoadMoreButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * What the job tests share: a fresh server and a user signed in through the app's own screens,
 * other users working through the server's endpoints, and the user's hands on lists and dialogs.
 */
public class Jobs {

	/** Starts the app on a fresh server and signs up the device's Weibo account under nickname. */
	public static Activity signIn(AppHost host, String nickname) {
		// Resets the server, so each call starts with a single user.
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

	// ---- the server, as other devices use it

	/**
	 * Posts to the server's API as the user with token (none if null) and checks it found no error;
	 * pairs are name, value; a File goes as a photo, one under "file", more under "file[]".
	 */
	public static JSONObject api(String token, String name, Object... pairs) throws Exception {
		HttpParameters params = new HttpParameters();
		if (token != null) {
			params.add("utoken", token);
		}
		// File paths are collected apart from the name/value pairs because they go up as uploads.
		List<String> files = new ArrayList<String>();
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i] instanceof File) {
				files.add(((File) pairs[i]).getPath());
			} else {
				// ++i takes the value that follows the name. A name that is not a String throws
				// ClassCastException, and a name without a value runs past the array.
				params.add((String) pairs[i], String.valueOf(pairs[++i]));
			}
		}
		String url = StubServer.baseUrl() + "api/" + name;
		// Exactly one file uses the single-file call. No files, or two and more, take the array
		// call under "file", with the array empty when there are none.
		JSONObject out = new JSONObject(files.size() == 1 ? HttpManager.openUrl(url, "POST", params, files.get(0))
				: HttpManager.openUrl(url, "POST", params, "file", files.toArray(new String[0])));
		// optString gives "" when there is no "error" key, so a missing key and an empty one both
		// pass.
		assertEquals(out.toString(), "", out.optString("error"));
		return out;
	}

	/** The token of the user signed in on the device. */
	public static String myToken() {
		return AccountUtils.getUserToken(RuntimeEnvironment.getApplication());
	}

	/** Posts to the server's API as the user signed in on the device (from that user's other device). */
	public static JSONObject apiAsMe(String name, Object... pairs) throws Exception {
		return api(myToken(), name, pairs);
	}

	/** Signs up another Weibo account through the server; returns its token. */
	public static String otherUser(long weiboUid, String nickname) throws Exception {
		// Gender 1 is sent for every user made this way.
		return api(null, "lt_signup.php", "weibo_uid", weiboUid, "nickname", nickname, "gender", 1).getString("utoken");
	}

	/** Posts a check-in as the user with token, pairs as for api(); returns its id. */
	public static int checkin(String token, Object... pairs) throws Exception {
		return api(token, "lt_add_checkin.php", pairs).getJSONObject("checkin").getInt("cid");
	}

	/** The check-in as the server shows it to the user with token. */
	public static JSONObject detail(String token, long cid) throws Exception {
		return api(token, "lt_query_checkin_detail.php", "cid", cid).getJSONObject("checkin");
	}

	/** The check-ins the server lists to the signed-in user for the query url with key = value. */
	public static JSONArray checkins(String url, String key, int value) throws Exception {
		HttpParameters params = new HttpParameters();
		params.add("utoken", myToken());
		params.add(key, value);
		// A GET request that sends no file.
		return new JSONObject(HttpManager.openUrl(url, "GET", params, null)).getJSONArray("checkins");
	}

	/** A small PNG photo file. */
	public static File photo() throws Exception {
		File file = File.createTempFile("photo", ".png");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	// ---- what the screens show

	/** The text of the view with this id under parent. */
	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The text of the view with this id on the activity. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The list with this id on the activity; of a pull-to-refresh list, the list inside it. */
	public static ListView list(Activity activity, int id) {
		return list(activity.findViewById(id));
	}

	private static ListView list(View view) {
		return view instanceof PullToRefreshListView ? ((PullToRefreshListView) view).getRefreshableView() : (ListView) view;
	}

	/** How many data rows the list has, without its headers and footers. */
	public static int count(ListView list) {
		// Example: 12 adapter items with 1 header and 1 footer give 10 data rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The data rows of a list or a pull-to-refresh list (no headers, no footers), as the adapter makes them. */
	public static List<View> rows(View list) {
		ListView view = list(list);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < count(view); i++) {
			rows.add(row(view, view.getHeaderViewsCount() + i));
		}
		return rows;
	}

	/** The view the adapter makes for the item at position (headers counted). */
	public static View row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row, so no list layout is needed.
		return list.getAdapter().getView(position, null, list);
	}

	/** The position (headers counted) of the row whose txt_content shows content. */
	public static int position(ListView list, String content) {
		// Starts after the headers and stops before the footers.
		for (int i = list.getHeaderViewsCount(); i < list.getHeaderViewsCount() + count(list); i++) {
			if (content.equals(text(row(list, i), R.id.txt_content))) {
				return i;
			}
		}
		throw new AssertionError("no row shows " + content);
	}

	/** The dialog fragment (tag "dialog") the screen on top shows, or null. */
	public static DialogFragment dialog(AppHost host) {
		return (DialogFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("dialog");
	}

	// ---- the user's hands

	/** The user taps the view. */
	public static void tap(AppHost host, View view) {
		view.performClick();
		host.settle();
	}

	/** The user taps the item at position (headers counted). */
	public static void tap(AppHost host, AdapterView<?> list, int position) {
		// The item's own view is passed, as a real tap on that row would pass it.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		host.settle();
	}

	/** The user taps data row row (0 = the first under the headers) of a list or a pull-to-refresh list. */
	public static void tapRow(AppHost host, View list, int row) {
		ListView view = list(list);
		tap(host, view, view.getHeaderViewsCount() + row);
	}

	/** The user scrolls to the item at position (headers counted), holds it until the long press fires and lets go. */
	public static void hold(AppHost host, ListView list, int position) {
		// Scrolls first so the row has a child view to touch.
		list.setSelection(position);
		host.settle();
		// Child indexes count from the first visible position, not from the adapter's start.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = child.getLeft() + child.getWidth() / 2, y = child.getTop() + child.getHeight() / 2;
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// Waits twice the long-press timeout so the long press has surely fired before the finger
		// is lifted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		list.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		Activity before = host.top();
		host.settle();
		// The lift after a long press must not also count as a tap that opens the row.
		assertTrue("the long press also opened the row: " + host.describe(), host.top() == before);
	}

	/** As hold(), on data row row (0 = the first under the headers). */
	public static void holdRow(AppHost host, ListView list, int row) {
		hold(host, list, list.getHeaderViewsCount() + row);
	}

	/** The user pulls the list down from its top past "release to refresh" and lets go. */
	public static void pull(AppHost host, PullToRefreshListView list) {
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Moves from 60 to 360 in 50 px steps after the press at 10, a 350 px drag, which is far
		// enough to reach RELEASE_TO_REFRESH.
		for (int y = 60; y <= 400; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		assertEquals(State.RELEASE_TO_REFRESH, list.getState());
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, 100, 400, 0));
		host.settle();
	}

	/** The user taps "more" in the footers of a list or a pull-to-refresh list; returns that button. */
	public static LoadMoreButton more(AppHost host, View list) {
		ListView view = list(list);
		View footer = null;
		// Walks back from the last adapter item until a row holds button_more, which skips any
		// footers placed after it.
		for (int i = view.getAdapter().getCount() - 1; footer == null; i--) {
			footer = row(view, i).findViewById(R.id.button_more);
		}
		assertEquals(View.VISIBLE, footer.getVisibility());
		tap(host, footer.findViewById(R.id.button_loadmore));
		return (LoadMoreButton) footer;
	}

	/** The user picks an item of the dialog shown last. */
	public static void choose(AppHost host, int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		host.settle();
	}

	/** The user presses the positive button of the dialog shown last. */
	public static void confirm(AppHost host) {
		// tap() also settles the looper, so whatever the button starts has run.
		tap(host, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/** The user writes text in the reply dialog and sends it. */
	public static void reply(AppHost host, String text) {
		View dialog = dialog(host).getView();
		((EditText) dialog.findViewById(R.id.edit_content)).setText(text);
		tap(host, dialog.findViewById(R.id.button_ok));
	}
}
