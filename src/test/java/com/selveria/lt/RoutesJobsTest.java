/*
 * Works the route screens end to end. It covers creating, renaming, choosing and deleting the
 * user's own routes, and a route's timeline with its day numbering, likes, comments, photos and
 * favourite button. It also covers the list of favourite routes and its paging. Tests set up data
 * with direct API calls to the stub server, drive the UI through AppHost and Jobs, and compare the
 * lists on screen with what the server returns. The helpers read one text per list row (null where
 * hidden), post check-ins with an optional photo, and pull route titles out of server JSON.
 */
package com.selveria.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.host.AppHost;
import com.selveria.lt.server.StubServer;
import com.selveria.lt.ui.AddCheckinActivity;
import com.selveria.lt.ui.CheckinDetailActivity;
import com.selveria.lt.ui.DraftActivity;
import com.selveria.lt.ui.ImagePagerActivity;
import com.selveria.lt.ui.MyRouteActivity;
import com.selveria.lt.ui.NewRouteActivity;
import com.selveria.lt.ui.RenameRouteActivity;
import com.selveria.lt.ui.RoutePhotoActivity;
import com.selveria.lt.ui.RouteTimeLineActivity;
import com.selveria.lt.ui.UserProfileActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoutesJobsTest {

	/**
	 * Built anew before each test, so every test starts from a fresh launch.
	 */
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
		// A newly signed-in account has no routes, so the list starts empty.
		assertEquals(Arrays.asList(), rows(R.id.listMyRoute, R.id.txt_title));

		m_host.click(R.id.button_add);
		// A two-character title is refused with an alert, and the new-route screen stays open.
		m_host.type(R.id.edit_content, "川西");
		m_host.click(R.id.button_save);
		assertTrue(m_host.top() instanceof NewRouteActivity);
		assertEquals("标题允许输入3-40个字", Jobs.alert());
		// A four-character title is accepted and the screen closes back to the list.
		m_host.type(R.id.edit_content, "稻城亚丁");
		m_host.click(R.id.button_save);
		m_host.click(R.id.button_add);
		m_host.type(R.id.edit_content, "川西环线");
		// The second route is saved while the drafts screen covers the new-route screen, so its
		// reply arrives while that screen is stopped.
		saveAndOpenDraftsBeforeTheReply();
		assertTrue(m_host.describe(), m_host.top() instanceof MyRouteActivity);
		// The server lists routes newest first. The screen is compared as a set, since its order
		// is not what this test checks.
		assertEquals(Arrays.asList("川西环线", "稻城亚丁"), serverTitles(myRoutes()));
		assertEquals(new HashSet<String>(serverTitles(myRoutes())), new HashSet<String>(rows(R.id.listMyRoute, R.id.txt_title)));

		// the new route is the current one, and renaming it renames the current route
		Jobs.holdRow(m_host, list(R.id.listMyRoute), rows(R.id.listMyRoute, R.id.txt_title).indexOf("川西环线"));
		// The row is found by title so the long-press does not depend on list order; menu item 0
		// opens the rename screen.
		Jobs.choose(m_host, 0);
		assertTrue(m_host.describe(), m_host.top() instanceof RenameRouteActivity);
		m_host.type(R.id.edit_content, "川西大环线");
		saveAndOpenDraftsBeforeTheReply();
		assertTrue(m_host.describe(), m_host.top() instanceof MyRouteActivity);
		assertTrue(rows(R.id.listMyRoute, R.id.txt_title).contains("川西大环线"));
		assertEquals(Arrays.asList("川西大环线", "稻城亚丁"), serverTitles(myRoutes()));
		m_host.back();
		// The write screen shows the renamed title on its route button, so the rename reached the
		// stored current route.
		m_host.click(R.id.tab_write);
		assertTrue(m_host.describe(), m_host.top() instanceof AddCheckinActivity);
		assertEquals("川西大环线", Jobs.text(m_host.top(), R.id.button_select_route));

		m_host.click(R.id.button_select_route);
		assertTrue(m_host.describe(), m_host.top() instanceof MyRouteActivity);
		// Choosing a row when opened from the write screen returns there and makes that route the
		// stored current route.
		Jobs.tapRow(m_host, list(R.id.listMyRoute), rows(R.id.listMyRoute, R.id.txt_title).indexOf("稻城亚丁"));
		assertTrue(m_host.describe(), m_host.top() instanceof AddCheckinActivity);
		assertEquals("稻城亚丁", Jobs.text(m_host.top(), R.id.button_select_route));
		assertEquals("稻城亚丁", AccountUtils.getCurrentRouteTitle(m_host.top()));

		m_host.back();
		m_host.click(R.id.button_route);
		Jobs.holdRow(m_host, list(R.id.listMyRoute), rows(R.id.listMyRoute, R.id.txt_title).indexOf("稻城亚丁"));
		// Menu item 1 deletes the route; the deletion shows on screen and on the server.
		Jobs.choose(m_host, 1);
		assertEquals("路线删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("川西大环线"), rows(R.id.listMyRoute, R.id.txt_title));
		assertEquals(Arrays.asList("川西大环线"), serverTitles(myRoutes()));
	}

	/** A route made on another device, across New Year: its days count on (D3, not D-362). */
	@Test
	public void routeTimelineAcrossNewYear() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		// County names are registered by code so the timeline header can list the counties the
		// places lie in.
		StubServer.county(513321, "康定");
		StubServer.county(513325, "雅江");
		StubServer.county(513334, "理塘");
		// Three check-ins follow: two on the same day before the year ends and one two calendar
		// days later in the new year. Only the first and third carry a photo.
		int rid = Jobs.apiAsMe("lt_add_route.php", "title", "川藏南线").getJSONObject("route").getInt("rid");
		checkin(Jobs.myToken(), rid, StubServer.addPlace("折多山", 30.07, 101.80, 2, 5, 513321), "2025-12-31 09:00:00", "翻过折多山", true);
		// The second check-in's id is kept to check the like and the comment made on it below.
		int second = checkin(Jobs.myToken(), rid, StubServer.addPlace("雅江县城", 30.03, 101.01, 2, 5, 513325), "2025-12-31 16:00:00", "到雅江", false);
		checkin(Jobs.myToken(), rid, StubServer.addPlace("理塘草原", 30.00, 100.27, 2, 5, 513334), "2026-01-02 10:00:00", "理塘的天空", true);

		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_route);
		Jobs.tapRow(m_host, list(R.id.listMyRoute), 0);
		assertTrue(m_host.describe(), m_host.top() instanceof RouteTimeLineActivity);
		assertEquals("川藏南线", Jobs.text(m_host.top(), R.id.txt_title));
		assertEquals("康定 雅江 理塘", Jobs.text(m_host.top(), R.id.txt_counties));
		List<String> days = rows(android.R.id.list, R.id.txt_checkin_date);
		// Day numbers count calendar days from the first check-in. Row one is D1, and row two
		// shares its day so its label is hidden (null). Row three, two days later across the year
		// end, is D3.
		assertTrue(days.toString(), days.get(0).startsWith("D1 ") && days.get(1) == null && days.get(2).startsWith("D3 "));
		// The day summary joins the counties of that day's check-ins with " - " and is hidden on
		// the same-day row.
		assertEquals(Arrays.asList("康定 - 雅江", null, "理塘"), rows(android.R.id.list, R.id.txt_checkin_date_summary));

		Jobs.tapRow(m_host, list(android.R.id.list), 0);
		assertTrue(m_host.describe(), m_host.top() instanceof CheckinDetailActivity);
		assertEquals("翻过折多山", Jobs.text(m_host.top(), R.id.txt_content));
		m_host.back();

		// Long-pressing a timeline row offers a menu: item 0 likes the check-in, item 1 opens the
		// comment dialog.
		Jobs.holdRow(m_host, list(android.R.id.list), 1);
		Jobs.choose(m_host, 0);
		assertEquals("1", rows(android.R.id.list, R.id.txt_checkin_like_count).get(1));
		// The user's liked check-ins now start with the second one.
		assertEquals(second, Jobs.apiAsMe("lt_query_checkin_like.php").getJSONArray("checkins").getJSONObject(0).getInt("cid"));
		Jobs.holdRow(m_host, list(android.R.id.list), 1);
		Jobs.choose(m_host, 1);
		Jobs.reply(m_host, "雅江的晚霞真美");
		assertEquals("1", rows(android.R.id.list, R.id.txt_checkin_comment_count).get(1));
		assertEquals("雅江的晚霞真美", Jobs.apiAsMe("lt_query_checkin_comment.php", "cid", String.valueOf(second))
				.getJSONArray("comments").getJSONObject(0).getString("content"));

		// the profile opened offline is fetched when the user comes back to it online
		ConnectivityManager network = (ConnectivityManager) m_host.top().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// With no active network the profile opens but its summary stays hidden.
		shadowOf(network).setActiveNetworkInfo(null);
		m_host.click(R.id.txt_user_name);
		assertTrue(m_host.describe(), m_host.top() instanceof UserProfileActivity);
		assertTrue(m_host.describe(), m_host.describe().contains("小王去旅行"));
		assertEquals(View.GONE, m_host.top().findViewById(R.id.user_profile_summary).getVisibility());
		// The network comes back, and opening drafts then going back stops and resumes the
		// profile. It then shows a check-in count of 3, the three posted above.
		shadowOf(network).setActiveNetworkInfo(online);
		m_host.launch(new Intent(m_host.top(), DraftActivity.class));
		m_host.back();
		assertEquals("3", Jobs.text(m_host.top(), R.id.txt_checkin_count));
		m_host.back();

		// Overflow item 0 opens the route's photo grid; two of the three check-ins were posted
		// with a photo.
		m_host.click(R.id.button_action_overflow);
		Jobs.choose(m_host, 0);
		assertTrue(m_host.describe(), m_host.top() instanceof RoutePhotoActivity);
		GridView grid = (GridView) m_host.top().findViewById(R.id.gridView1);
		assertEquals(2, grid.getAdapter().getCount());
		// settle lets the launch from the item click run before the top activity is checked.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		m_host.settle();
		assertTrue(m_host.describe(), m_host.top() instanceof ImagePagerActivity);
		assertEquals("2/2", Jobs.text(m_host.top(), R.id.text));
		m_host.back();
		// The first back leaves the pager and the second leaves the photo grid, returning to the
		// timeline.
		m_host.back();

		m_host.click(R.id.button_action_overflow);
		// Overflow item 1 opens the write screen with this route already chosen. Posting returns
		// to the timeline, now with a fourth row.
		Jobs.choose(m_host, 1);
		assertTrue(m_host.describe(), m_host.top() instanceof AddCheckinActivity);
		assertEquals("川藏南线", Jobs.text(m_host.top(), R.id.button_select_route));
		m_host.type(R.id.edit_checkin_text, "回到成都");
		m_host.click(R.id.button_ok);
		assertTrue(m_host.describe(), m_host.top() instanceof RouteTimeLineActivity);
		assertEquals("回到成都", rows(android.R.id.list, R.id.txt_checkin_text).get(3));
		assertEquals(4, Jobs.apiAsMe("lt_query_route_detail.php", "rid", String.valueOf(rid)).getJSONArray("checkins").length());

		// Favouriting shows the button's new label, a favourite count of 1, and the route in the
		// user's favourites on the server.
		m_host.click(R.id.button_fav_route);
		assertEquals("已收藏", Jobs.text(m_host.top(), R.id.button_fav_route));
		assertEquals("1", Jobs.text(m_host.top(), R.id.txt_fav_count));
		assertEquals(rid, Jobs.apiAsMe("lt_query_route_fav.php").getJSONArray("routes").getJSONObject(0).getInt("rid"));
	}

	@Test
	public void favouriteRoutesNewestFirstOpenAndUnfavourite() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		String lee = Jobs.otherUser(2000000002L, "老李");
		int south = Jobs.api(lee, "lt_add_route.php", "title", "川藏南线").getJSONObject("route").getInt("rid");
		checkin(lee, south, 0, "2025-05-01 09:00:00", "翻过折多山", false);
		int north = Jobs.api(lee, "lt_add_route.php", "title", "滇西北环线").getJSONObject("route").getInt("rid");
		checkin(lee, north, 0, "2025-06-01 09:00:00", "玉龙雪山", false);
		Jobs.apiAsMe("lt_add_route_fav.php", "rid", String.valueOf(north));
		// Sleeping over a second keeps the two favourites apart in time, so their order is clear.
		Thread.sleep(1100);
		Jobs.apiAsMe("lt_add_route_fav.php", "rid", String.valueOf(south));

		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_route_fav);
		// The route favourited last is listed first.
		assertEquals(Arrays.asList("川藏南线", "滇西北环线"), rows(R.id.listMyFavedRoute, R.id.txt_title));

		// Row 1 is the route favourited first; its timeline shows its owner, its one check-in and
		// the favourited state.
		Jobs.tapRow(m_host, list(R.id.listMyFavedRoute), 1);
		assertTrue(m_host.describe(), m_host.top() instanceof RouteTimeLineActivity);
		assertEquals("滇西北环线", Jobs.text(m_host.top(), R.id.txt_title));
		assertEquals("老李", Jobs.text(m_host.top(), R.id.txt_user_name));
		assertEquals("已收藏", Jobs.text(m_host.top(), R.id.button_fav_route));
		assertEquals(Arrays.asList("玉龙雪山"), rows(android.R.id.list, R.id.txt_checkin_text));
		m_host.back();

		// Long-press item 1 removes the favourite, on screen and on the server.
		Jobs.holdRow(m_host, list(R.id.listMyFavedRoute), 0);
		Jobs.choose(m_host, 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("滇西北环线"), rows(R.id.listMyFavedRoute, R.id.txt_title));
		assertEquals(Arrays.asList("滇西北环线"), serverTitles(Jobs.apiAsMe("lt_query_route_fav.php").getJSONArray("routes")));
	}

	/** The first automatic fetch asks page 1, so "more" then brings page 2. */
	@Test
	public void myRoutesMoreAfterTheFirstFetchBringsPageTwo() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		// Eleven routes: the first fetch shows ten and load-more shows all eleven.
		for (int i = 1; i <= 11; i++) {
			Jobs.apiAsMe("lt_add_route.php", "title", "路线" + i);
		}
		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_route);
		assertEquals(10, rows(R.id.listMyRoute, R.id.txt_title).size());
		m_host.click(R.id.button_loadmore);
		assertEquals(11, rows(R.id.listMyRoute, R.id.txt_title).size());
		// The oldest route appears only after load-more, so load-more fetched page two rather than
		// page one again.
		assertTrue(rows(R.id.listMyRoute, R.id.txt_title).contains("路线1"));
	}

	// ---- helpers

	/**
	 * The user taps save and, before the server answers, opens the drafts from the upload
	 * notification, which covers the screen; the reply comes while it is stopped, then the user
	 * comes back.
	 */
	private void saveAndOpenDraftsBeforeTheReply() {
		// Save is clicked on the view itself, and the drafts screen is launched straight after it.
		m_host.top().findViewById(R.id.button_save).performClick();
		assertTrue(m_host.launch(new Intent(m_host.top(), DraftActivity.class)) instanceof DraftActivity);
		// Back brings the covered screen to the front again, where it must handle the reply that
		// arrived while it was stopped.
		m_host.back();
	}

	private ListView list(int id) {
		return Jobs.list(m_host.top(), id);
	}

	/** The text of textId in each data row of the list, null where it is hidden. */
	private List<String> rows(int listId, int textId) {
		List<String> texts = new ArrayList<String>();
		// Only data rows are walked, as Jobs.rows returns them.
		for (View row : Jobs.rows(list(listId))) {
			View shown = row.findViewById(textId);
			// Climbs from the text view towards the row while each view is visible. It stops early
			// at the first hidden one, which leaves shown short of the row.
			while (shown != row && shown.getVisibility() == View.VISIBLE) {
				shown = (View) shown.getParent();
			}
			// A row reaches here with shown equal to row only when the text and every view above
			// it are visible; otherwise null is recorded. For example, the hidden day label of a
			// same-day timeline row gives null.
			texts.add(shown == row ? Jobs.text(row, textId) : null);
		}
		return texts;
	}

	/** Adds a check-in at a place, with one photo if asked; returns its id. */
	private static int checkin(String token, int rid, int pid, String time, String text, boolean photo) throws Exception {
		// Field names alternate with their values in one flat list, the form Jobs.checkin takes.
		List<Object> pairs = new ArrayList<Object>(Arrays.asList("rid", rid, "pid", pid, "ctime", time, "ctext", text));
		if (photo) {
			// The photo file is appended after the pairs, as Jobs.checkin takes photos.
			pairs.add(Jobs.photo());
		}
		return Jobs.checkin(token, pairs.toArray());
	}

	private static JSONArray myRoutes() throws Exception {
		// The signed-in user's routes, in the order the server returns them.
		return Jobs.apiAsMe("lt_query_user_route.php").getJSONArray("routes");
	}

	private static List<String> serverTitles(JSONArray routes) throws Exception {
		List<String> titles = new ArrayList<String>();
		// Titles are kept in server order, so callers can assert that order.
		for (int i = 0; i < routes.length(); i++) {
			titles.add(routes.getJSONObject(i).getString("title"));
		}
		return titles;
	}
}
