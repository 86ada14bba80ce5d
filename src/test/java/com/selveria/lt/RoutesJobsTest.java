package com.selveria.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.host.AppHost;
import com.selveria.lt.server.StubServer;
import com.selveria.lt.ui.AddCheckinActivity;
import com.selveria.lt.ui.CheckinDetailActivity;
import com.selveria.lt.ui.ImagePagerActivity;
import com.selveria.lt.ui.MyRouteActivity;
import com.selveria.lt.ui.NewRouteActivity;
import com.selveria.lt.ui.RenameRouteActivity;
import com.selveria.lt.ui.RoutePhotoActivity;
import com.selveria.lt.ui.RouteTimeLineActivity;
import com.selveria.lt.ui.UserProfileActivity;
import com.selveria.lt.util.HttpManager;
import com.selveria.lt.util.HttpParameters;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class RoutesJobsTest {

	private AppHost m_host;

	@Before
	public void setUp() {
		m_host = new AppHost();
	}

	@Test
	public void myRoutesNewRenamePickAndDelete() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_route);
		assertTrue(m_host.describe(), m_host.top() instanceof MyRouteActivity);
		assertEquals(Arrays.asList(), rows(R.id.listMyRoute, R.id.txt_title));

		m_host.click(R.id.button_add);
		m_host.type(R.id.edit_content, "川西");
		m_host.click(R.id.button_save);
		assertTrue(m_host.top() instanceof NewRouteActivity);
		assertEquals("标题允许输入3-40个字", Jobs.alert());
		m_host.type(R.id.edit_content, "稻城亚丁");
		m_host.click(R.id.button_save);
		m_host.click(R.id.button_add);
		m_host.type(R.id.edit_content, "川西环线");
		m_host.click(R.id.button_save);
		assertTrue(m_host.describe(), m_host.top() instanceof MyRouteActivity);
		assertEquals(Arrays.asList("川西环线", "稻城亚丁"), serverTitles(myRoutes()));
		assertEquals(new HashSet<String>(serverTitles(myRoutes())), new HashSet<String>(rows(R.id.listMyRoute, R.id.txt_title)));

		// the new route is the current one, and renaming it renames the current route
		longPressRow(R.id.listMyRoute, rows(R.id.listMyRoute, R.id.txt_title).indexOf("川西环线"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		m_host.settle();
		assertTrue(m_host.describe(), m_host.top() instanceof RenameRouteActivity);
		m_host.type(R.id.edit_content, "川西大环线");
		m_host.click(R.id.button_save);
		assertTrue(m_host.describe(), m_host.top() instanceof MyRouteActivity);
		assertTrue(rows(R.id.listMyRoute, R.id.txt_title).contains("川西大环线"));
		assertEquals(Arrays.asList("川西大环线", "稻城亚丁"), serverTitles(myRoutes()));
		m_host.back();
		m_host.click(R.id.tab_write);
		assertTrue(m_host.describe(), m_host.top() instanceof AddCheckinActivity);
		assertEquals("川西大环线", text(R.id.button_select_route));

		m_host.click(R.id.button_select_route);
		assertTrue(m_host.describe(), m_host.top() instanceof MyRouteActivity);
		clickRow(R.id.listMyRoute, rows(R.id.listMyRoute, R.id.txt_title).indexOf("稻城亚丁"));
		assertTrue(m_host.describe(), m_host.top() instanceof AddCheckinActivity);
		assertEquals("稻城亚丁", text(R.id.button_select_route));
		assertEquals("稻城亚丁", AccountUtils.getCurrentRouteTitle(m_host.top()));

		m_host.back();
		m_host.click(R.id.button_route);
		longPressRow(R.id.listMyRoute, rows(R.id.listMyRoute, R.id.txt_title).indexOf("稻城亚丁"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		m_host.settle();
		assertEquals("路线删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("川西大环线"), rows(R.id.listMyRoute, R.id.txt_title));
		assertEquals(Arrays.asList("川西大环线"), serverTitles(myRoutes()));
	}

	/** A route made on another device, across New Year: its days count on (D3, not D-362). */
	@Test
	public void routeTimelineAcrossNewYear() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		StubServer.county(513321, "康定");
		StubServer.county(513325, "雅江");
		StubServer.county(513334, "理塘");
		int rid = api(myToken(), "lt_add_route.php", "title", "川藏南线").getJSONObject("route").getInt("rid");
		checkin(myToken(), rid, StubServer.addPlace("折多山", 30.07, 101.80, 2, 5, 513321), "2025-12-31 09:00:00", "翻过折多山", true);
		int second = checkin(myToken(), rid, StubServer.addPlace("雅江县城", 30.03, 101.01, 2, 5, 513325), "2025-12-31 16:00:00", "到雅江", false);
		checkin(myToken(), rid, StubServer.addPlace("理塘草原", 30.00, 100.27, 2, 5, 513334), "2026-01-02 10:00:00", "理塘的天空", true);

		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_route);
		clickRow(R.id.listMyRoute, 0);
		assertTrue(m_host.describe(), m_host.top() instanceof RouteTimeLineActivity);
		assertEquals("川藏南线", text(R.id.txt_title));
		assertEquals("康定 雅江 理塘", text(R.id.txt_counties));
		List<String> days = rows(android.R.id.list, R.id.txt_checkin_date);
		assertTrue(days.toString(), days.get(0).startsWith("D1 ") && days.get(1) == null && days.get(2).startsWith("D3 "));
		assertEquals(Arrays.asList("康定 - 雅江", null, "理塘"), rows(android.R.id.list, R.id.txt_checkin_date_summary));

		clickRow(android.R.id.list, 0);
		assertTrue(m_host.describe(), m_host.top() instanceof CheckinDetailActivity);
		assertEquals("翻过折多山", text(R.id.txt_content));
		m_host.back();

		longPressRow(android.R.id.list, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		m_host.settle();
		assertEquals("1", rows(android.R.id.list, R.id.txt_checkin_like_count).get(1));
		assertEquals(second, api(myToken(), "lt_query_checkin_like.php").getJSONArray("checkins").getJSONObject(0).getInt("cid"));
		longPressRow(android.R.id.list, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		m_host.settle();
		View reply = ((FragmentActivity) m_host.top()).getSupportFragmentManager().findFragmentByTag("dialog").getView();
		((EditText) reply.findViewById(R.id.edit_content)).setText("雅江的晚霞真美");
		reply.findViewById(R.id.button_ok).performClick();
		m_host.settle();
		assertEquals("1", rows(android.R.id.list, R.id.txt_checkin_comment_count).get(1));
		assertEquals("雅江的晚霞真美", api(myToken(), "lt_query_checkin_comment.php", "cid", String.valueOf(second))
				.getJSONArray("comments").getJSONObject(0).getString("content"));

		m_host.click(R.id.txt_user_name);
		assertTrue(m_host.describe(), m_host.top() instanceof UserProfileActivity);
		assertTrue(m_host.describe(), m_host.describe().contains("小王去旅行"));
		m_host.back();

		m_host.click(R.id.button_action_overflow);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		m_host.settle();
		assertTrue(m_host.describe(), m_host.top() instanceof RoutePhotoActivity);
		GridView grid = (GridView) m_host.top().findViewById(R.id.gridView1);
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		m_host.settle();
		assertTrue(m_host.describe(), m_host.top() instanceof ImagePagerActivity);
		assertEquals("2/2", text(R.id.text));
		m_host.back();
		m_host.back();

		m_host.click(R.id.button_action_overflow);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		m_host.settle();
		assertTrue(m_host.describe(), m_host.top() instanceof AddCheckinActivity);
		assertEquals("川藏南线", text(R.id.button_select_route));
		m_host.type(R.id.edit_checkin_text, "回到成都");
		m_host.click(R.id.button_ok);
		assertTrue(m_host.describe(), m_host.top() instanceof RouteTimeLineActivity);
		assertEquals("回到成都", rows(android.R.id.list, R.id.txt_checkin_text).get(3));
		assertEquals(4, api(myToken(), "lt_query_route_detail.php", "rid", String.valueOf(rid)).getJSONArray("checkins").length());

		m_host.click(R.id.button_fav_route);
		assertEquals("已收藏", text(R.id.button_fav_route));
		assertEquals("1", text(R.id.txt_fav_count));
		assertEquals(rid, api(myToken(), "lt_query_route_fav.php").getJSONArray("routes").getJSONObject(0).getInt("rid"));
	}

	@Test
	public void favouriteRoutesNewestFirstOpenAndUnfavourite() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		String lee = traveller(2000000002L, "老李");
		int south = api(lee, "lt_add_route.php", "title", "川藏南线").getJSONObject("route").getInt("rid");
		checkin(lee, south, 0, "2025-05-01 09:00:00", "翻过折多山", false);
		int north = api(lee, "lt_add_route.php", "title", "滇西北环线").getJSONObject("route").getInt("rid");
		checkin(lee, north, 0, "2025-06-01 09:00:00", "玉龙雪山", false);
		api(myToken(), "lt_add_route_fav.php", "rid", String.valueOf(north));
		Thread.sleep(1100);
		api(myToken(), "lt_add_route_fav.php", "rid", String.valueOf(south));

		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_route_fav);
		assertEquals(Arrays.asList("川藏南线", "滇西北环线"), rows(R.id.listMyFavedRoute, R.id.txt_title));

		clickRow(R.id.listMyFavedRoute, 1);
		assertTrue(m_host.describe(), m_host.top() instanceof RouteTimeLineActivity);
		assertEquals("滇西北环线", text(R.id.txt_title));
		assertEquals("老李", text(R.id.txt_user_name));
		assertEquals("已收藏", text(R.id.button_fav_route));
		assertEquals(Arrays.asList("玉龙雪山"), rows(android.R.id.list, R.id.txt_checkin_text));
		m_host.back();

		longPressRow(R.id.listMyFavedRoute, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		m_host.settle();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("滇西北环线"), rows(R.id.listMyFavedRoute, R.id.txt_title));
		assertEquals(Arrays.asList("滇西北环线"), serverTitles(api(myToken(), "lt_query_route_fav.php").getJSONArray("routes")));
	}

	/** The first automatic fetch asks page 1, so "more" then brings page 2. */
	@Test
	public void myRoutesMoreAfterTheFirstFetchBringsPageTwo() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		for (int i = 1; i <= 11; i++) {
			api(myToken(), "lt_add_route.php", "title", "路线" + i);
		}
		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_route);
		assertEquals(10, rows(R.id.listMyRoute, R.id.txt_title).size());
		m_host.click(R.id.button_loadmore);
		assertEquals(11, rows(R.id.listMyRoute, R.id.txt_title).size());
		assertTrue(rows(R.id.listMyRoute, R.id.txt_title).contains("路线1"));
	}

	// ---- helpers

	private String text(int id) {
		return ((TextView) m_host.top().findViewById(id)).getText().toString();
	}

	private ListView list(int id) {
		View view = m_host.top().findViewById(id);
		return view instanceof PullToRefreshListView ? ((PullToRefreshListView) view).getRefreshableView() : (ListView) view;
	}

	/** The text of textId in each data row of the list, null where it is hidden. */
	private List<String> rows(int listId, int textId) {
		ListView list = list(listId);
		ListAdapter adapter = list.getAdapter();
		HeaderViewListAdapter wrapper = (HeaderViewListAdapter) adapter;
		List<String> texts = new ArrayList<String>();
		for (int i = wrapper.getHeadersCount(); i < adapter.getCount() - wrapper.getFootersCount(); i++) {
			View row = adapter.getView(i, null, list);
			View shown = row.findViewById(textId);
			while (shown != row && shown.getVisibility() == View.VISIBLE) {
				shown = (View) shown.getParent();
			}
			texts.add(shown == row ? ((TextView) row.findViewById(textId)).getText().toString() : null);
		}
		return texts;
	}

	private void clickRow(int listId, int row) {
		ListView list = list(listId);
		int position = ((HeaderViewListAdapter) list.getAdapter()).getHeadersCount() + row;
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		m_host.settle();
	}

	/** The user presses a row until the long press fires, then lets go. */
	private void longPressRow(int listId, int row) {
		ListView list = list(listId);
		int position = ((HeaderViewListAdapter) list.getAdapter()).getHeadersCount() + row;
		list.setSelection(position);
		m_host.settle();
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = child.getLeft() + child.getWidth() / 2, y = child.getTop() + child.getHeight() / 2;
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
		Activity before = m_host.top();
		m_host.settle();
		assertTrue("the long press also opened the row: " + m_host.describe(), m_host.top() == before);
	}

	/** Calls the server as another device or user would; params are name, value pairs. */
	private static JSONObject api(String token, String name, String... params) throws Exception {
		return post(token, name, null, params);
	}

	private static JSONObject post(String token, String name, String[] files, String... params) throws Exception {
		HttpParameters http = new HttpParameters();
		http.add("utoken", token);
		for (int i = 0; i < params.length; i += 2) {
			http.add(params[i], params[i + 1]);
		}
		return new JSONObject(HttpManager.openUrl(StubServer.baseUrl() + "api/" + name, "POST", http, "file", files));
	}

	/** Signs up another traveller through the server; returns the traveller's token. */
	private static String traveller(long weiboUid, String nickname) throws Exception {
		return api("", "lt_signup.php", "weibo_uid", String.valueOf(weiboUid), "nickname", nickname, "gender", "1")
				.getString("utoken");
	}

	/** Adds a check-in at a place, with one photo if asked; returns its id. */
	private static int checkin(String token, int rid, int pid, String time, String text, boolean photo) throws Exception {
		String[] files = null;
		if (photo) {
			File file = File.createTempFile("photo", ".png");
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
			files = new String[] { file.getPath() };
		}
		return post(token, "lt_add_checkin.php", files, "rid", String.valueOf(rid), "pid", String.valueOf(pid), "ctime", time,
				"ctext", text).getJSONObject("checkin").getInt("cid");
	}

	private static String myToken() {
		return AccountUtils.getUserToken(RuntimeEnvironment.getApplication());
	}

	private static JSONArray myRoutes() throws Exception {
		return api(myToken(), "lt_query_user_route.php").getJSONArray("routes");
	}

	private static List<String> serverTitles(JSONArray routes) throws Exception {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < routes.length(); i++) {
			titles.add(routes.getJSONObject(i).getString("title"));
		}
		return titles;
	}
}
