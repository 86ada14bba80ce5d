/*
 * Robolectric tests that sign one user in through AppHost, seed the server directly with Jobs
 * calls under that user's token or another traveller's, then drive the Me tab, liked list and
 * profile screens. They check both what the lists show and what the server now holds. Each test
 * builds its data first, opens screens by clicks and taps, and reads rows back as Cursor columns
 * through column and find. Several tests sleep just over a second between server writes so that
 * the later item carries a later time and sorts first.
 */
package com.selveria.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.host.AppHost;
import com.selveria.lt.ui.CheckinDetailActivity;
import com.selveria.lt.ui.ImagePagerActivity;
import com.selveria.lt.ui.MyCheckinActivity;
import com.selveria.lt.ui.MyLikedCheckinActivity;
import com.selveria.lt.ui.MyRouteActivity;
import com.selveria.lt.ui.PlaceProfileActivity;
import com.selveria.lt.ui.RouteTimeLineActivity;
import com.selveria.lt.ui.UserCheckinActivity;
import com.selveria.lt.ui.UserProfileActivity;
import com.selveria.lt.ui.UserRouteActivity;
import com.selveria.lt.ui.UserVisitedPlaceActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Own check-ins, liked check-ins, and a traveller's profile, check-ins and routes. */
@RunWith(RobolectricTestRunner.class)
public class ListsJobsTest {

	/**
	 * Drives the app's screens; setUp builds a fresh one for each test.
	 */
	private AppHost m_host;
	/**
	 * Token of the signed-in user, passed to Jobs.api and Jobs.checkin to act as that user outside
	 * the UI.
	 */
	private String m_me;

	@Before
	public void setUp() {
		m_host = new AppHost();
		// Signing in through the host sets the account whose token is read back here, so UI steps
		// and direct API calls act as the same user.
		m_me = AccountUtils.getUserToken(Jobs.signIn(m_host, "小王去旅行"));
	}

	/**
	 * Reads a column from the Cursor the adapter returns at position; a header position yields no
	 * Cursor, so callers pass row positions, which start at 1 in these lists.
	 */
	private static String column(ListView list, int position, String column) {
		Cursor cursor = (Cursor) list.getItemAtPosition(position);
		return cursor.getString(cursor.getColumnIndex(column));
	}

	/** The list position (headers counted) of the row whose column holds value. */
	private static int find(ListView list, String column, String value) {
		// Scans every position and skips items that are not Cursors, such as headers; the first
		// match wins, so duplicate values give the lowest position, and a missing value fails the
		// test instead of returning a position.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Cursor && value.equals(column(list, i, column))) {
				return i;
			}
		}
		throw new AssertionError(value + " not listed");
	}

	/** Me tab, liked check-ins, then the avatar on the row of text: that traveller's profile. */
	private ListView likedThenProfile(String text) {
		// The steps depend on each other: the liked list exists only once the Me tab has opened
		// it, and the avatar tap needs a row of that list.
		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_checkin_like);
		ListView liked = Jobs.list(m_host.top(), R.id.listMyLikedCheckin);
		Jobs.tap(m_host, Jobs.row(liked, find(liked, "checkin_text", text)).findViewById(R.id.image_user_avatar));
		// describe() supplies the on-screen summary as the failure message if the avatar tap did
		// not reach a profile.
		assertTrue(m_host.describe(), m_host.top() instanceof UserProfileActivity);
		return liked;
	}

	@Test
	public void myCheckinsRefreshPageRetimeMoveDeleteAndOpen() throws Exception {
		// One route exists so the move step later has a target at position 1 of the route list.
		Jobs.api(m_me, "lt_add_route.php", "title", "江南之旅");
		// Ten check-ins fill exactly one page, so the first load shows 10 and paging later adds
		// only what comes after.
		for (int i = 1; i <= 10; i++) {
			Jobs.checkin(m_me, "ctext", "游记" + i);
		}
		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_checkin);
		ListView list = Jobs.list(m_host.top(), R.id.listMyCheckin);
		assertEquals(10, Jobs.count(list));

		// Waits past one second so the next check-in is stamped later than the ten above and sorts
		// first after the pull.
		Thread.sleep(1100);
		int cid = Jobs.checkin(m_me, "ctext", "西湖边", "pname", "西湖", "lat", 30.25, "lng", 120.15, Jobs.photo());
		// The pull reloads the first page, putting 西湖边 at row position 1; that page again holds
		// 10, so more is needed to reach all 11.
		Jobs.pull(m_host, (PullToRefreshListView) m_host.top().findViewById(R.id.listMyCheckin));
		assertEquals("西湖边", column(list, 1, "checkin_text"));
		Jobs.more(m_host, list);
		assertEquals(11, Jobs.count(list));

		// In the long-press menu, item 0 opens the date and time picker, item 1 moves the check-in
		// to a route and item 2 deletes it.
		Jobs.hold(m_host, list, 1);
		assertTrue(m_host.top() instanceof MyCheckinActivity);
		Jobs.choose(m_host, 0);
		Dialog picker = ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.DatePicker)).updateDate(2024, 4, 3);
		((TimePicker) picker.findViewById(R.id.TimePicker)).setCurrentHour(9);
		((TimePicker) picker.findViewById(R.id.TimePicker)).setCurrentMinute(30);
		Jobs.tap(m_host, picker.findViewById(R.id.SetDateTime));
		// DatePicker months start at 0, so the month 4 set above is stored as 05; only the prefix
		// down to the minute is compared.
		assertTrue(Jobs.detail(m_me, cid).getString("ctime").startsWith("2024-05-03 09:30"));

		// Rows may reorder after the time change, so the position is searched again rather than
		// reused.
		Jobs.hold(m_host, list, find(list, "checkin_text", "西湖边"));
		Jobs.choose(m_host, 1);
		// Row position 1 of the route list is 江南之旅, the only route; picking it returns to the
		// check-in list.
		Jobs.tap(m_host, Jobs.list(m_host.top(), R.id.listMyRoute), 1);
		assertTrue(m_host.top() instanceof MyCheckinActivity);
		assertEquals("江南之旅", Jobs.detail(m_me, cid).getString("title"));
		int pos = find(list, "checkin_text", "西湖边");
		assertEquals("来自《江南之旅》", Jobs.text(Jobs.row(list, pos), R.id.txt_route_title));

		// The row body, its location button and its first photo each open a different screen; each
		// back returns to the same list, so pos stays valid for every tap.
		Jobs.tap(m_host, list, pos);
		assertTrue(m_host.describe().contains("CheckinDetailActivity | 返回 | 游记 | 举报 | 小王去旅行"));
		m_host.back();
		Jobs.tap(m_host, Jobs.row(list, pos).findViewById(R.id.button_location));
		assertTrue(m_host.top() instanceof PlaceProfileActivity);
		assertEquals("西湖", Jobs.text(m_host.top(), R.id.txt_title));
		m_host.back();
		Jobs.tap(m_host, ((ViewGroup) Jobs.row(list, pos).findViewById(R.id.flowlayout)).getChildAt(0));
		assertTrue(m_host.top() instanceof ImagePagerActivity);
		m_host.back();

		// 游记1 is the oldest check-in; after deleting it, both the list and the server's count fall
		// from 11 to 10.
		Jobs.hold(m_host, list, find(list, "checkin_text", "游记1"));
		Jobs.choose(m_host, 2);
		Jobs.confirm(m_host);
		assertEquals("游记删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(10, Jobs.count(list));
		assertEquals(10, Jobs.api(m_me, "lt_query_user_checkin.php").getJSONArray("checkins").length());
	}

	@Test
	public void likedCheckinsNewestFirstUnlikeAndOpen() throws Exception {
		// A second user whose token lets the test write check-ins as them.
		String ming = Jobs.otherUser(2000000002L, "阿明环游记");
		int likedLater = Jobs.checkin(ming, "ctext", "灵隐寺");
		int likedEarlier = Jobs.checkin(ming, "ctext", "断桥残雪");
		// The earlier-created check-in is liked later, after the sleep, so 灵隐寺 heading the list
		// shows the order follows like time, not check-in time.
		Jobs.api(m_me, "lt_add_checkin_like.php", "cid", likedEarlier);
		Thread.sleep(1100);
		Jobs.api(m_me, "lt_add_checkin_like.php", "cid", likedLater);

		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_checkin_like);
		ListView liked = Jobs.list(m_host.top(), R.id.listMyLikedCheckin);
		assertEquals(2, Jobs.count(liked));
		assertEquals("灵隐寺", column(liked, 1, "checkin_text"));

		// Menu item 0 here unlikes: the row leaves the list and the server reports islike 0 for
		// it.
		Jobs.hold(m_host, liked, 1);
		assertTrue(m_host.top() instanceof MyLikedCheckinActivity);
		Jobs.choose(m_host, 0);
		assertEquals(1, Jobs.count(liked));
		assertEquals(0, Jobs.detail(m_me, likedLater).getInt("islike"));

		// The remaining row at position 1 is 断桥残雪, whose id travels in the intent as a long extra.
		Jobs.tap(m_host, liked, 1);
		assertTrue(m_host.top() instanceof CheckinDetailActivity);
		assertTrue(m_host.describe().contains("阿明环游记"));
		assertEquals(likedEarlier, m_host.top().getIntent().getLongExtra("com.selveria.lt.extra.cid", 0));
	}

	@Test
	public void travellerProfileShowsItselfAndLeadsOn() throws Exception {
		String ming = Jobs.otherUser(2000000002L, "阿明环游记");
		Jobs.api(ming, "lt_edit_profile.php", "memo", "走遍千山万水", Jobs.photo());
		// Only c1 has a place name and only the next check-in has a route, which gives the profile
		// counts of 2 check-ins, 1 route and 1 place checked below.
		int c1 = Jobs.checkin(ming, "ctext", "灵隐寺", "pname", "灵隐寺", "lat", 30.24, "lng", 120.10, Jobs.photo());
		int rid = Jobs.api(ming, "lt_add_route.php", "title", "杭州三日").getJSONObject("route").getInt("rid");
		Jobs.checkin(ming, "ctext", "断桥残雪", "rid", rid);
		Jobs.api(m_me, "lt_add_checkin_like.php", "cid", c1);

		// Reached through the like on c1, so the profile shown is its author's.
		likedThenProfile("灵隐寺");
		Activity profile = m_host.top();
		assertEquals("等级: 小积跬步", Jobs.text(profile, R.id.txt_user_level));
		assertEquals("走遍千山万水", Jobs.text(profile, R.id.txt_user_memo));
		assertEquals("2 1 1", Jobs.text(profile, R.id.txt_checkin_count) + " " + Jobs.text(profile, R.id.txt_route_count) + " "
				+ Jobs.text(profile, R.id.txt_place_count));
		String avatar = Jobs.api(ming, "lt_query_my_profile.php").getJSONObject("user").getString("profileavatar");
		// Polls up to 100 times 30 ms, about 3 s, for the avatar URL to appear among the image
		// loader's memory cache keys, since the image loads away from the test thread.
		for (int i = 0; i < 100 && !ImageLoader.getInstance().getMemoryCache().keys().toString().contains(avatar); i++) {
			Thread.sleep(30);
		}
		assertTrue(ImageLoader.getInstance().getMemoryCache().keys().toString().contains(avatar));
		ListView acts = (ListView) profile.findViewById(android.R.id.list);
		// The activity list runs newest first: the route's check-in, then the route, then c1, at
		// positions 1 to 3.
		assertEquals("断桥残雪 杭州三日 灵隐寺", column(acts, 1, "text") + " " + column(acts, 2, "text") + " "
				+ column(acts, 3, "text"));

		// A check-in row opens its detail showing its route title; a route row opens the route
		// timeline.
		Jobs.tap(m_host, acts, 1);
		assertTrue(m_host.top() instanceof CheckinDetailActivity);
		assertTrue(m_host.describe().contains("断桥残雪 | 来自 《杭州三日》"));
		m_host.back();
		Jobs.tap(m_host, acts, 2);
		assertTrue(m_host.top() instanceof RouteTimeLineActivity);
		assertEquals("杭州三日", Jobs.text(m_host.top(), R.id.txt_title));
		m_host.back();

		// The three counter buttons open the traveller's own lists, each checked by screen type
		// and content.
		m_host.click(R.id.button_checkin);
		assertTrue(m_host.top() instanceof UserCheckinActivity);
		assertEquals(2, Jobs.count(Jobs.list(m_host.top(), R.id.listUserCheckin)));
		m_host.back();
		m_host.click(R.id.button_route);
		assertTrue(m_host.top() instanceof UserRouteActivity);
		assertEquals("杭州三日", column(Jobs.list(m_host.top(), R.id.listUserRoute), 1, "route_title"));
		m_host.back();
		m_host.click(R.id.button_place);
		assertTrue(m_host.top() instanceof UserVisitedPlaceActivity);
		assertEquals("阿明环游记去过", Jobs.text(m_host.top(), R.id.txt_title));
		assertTrue(m_host.describe().contains("灵隐寺"));
	}

	@Test
	public void travellerCheckinsAndRoutesPageLikeAndOpen() throws Exception {
		String ming = Jobs.otherUser(2000000002L, "阿明环游记");
		// Twelve check-ins and eleven routes: a full first page of 10 and a second page of 2 or 1.
		int last = 0;
		for (int i = 1; i <= 12; i++) {
			last = Jobs.checkin(ming, "ctext", "杂记" + i);
			if (i <= 11) {
				Jobs.api(ming, "lt_add_route.php", "title", "路线" + i);
			}
		}
		// Liking the newest check-in gives a liked-list row whose avatar leads to this traveller.
		Jobs.api(m_me, "lt_add_checkin_like.php", "cid", last);
		likedThenProfile("杂记12");

		m_host.click(R.id.button_checkin);
		assertEquals("阿明环游记的游记", Jobs.text(m_host.top(), R.id.txt_title));
		ListView checkins = Jobs.list(m_host.top(), R.id.listUserCheckin);
		assertEquals(10, Jobs.count(checkins));
		Jobs.more(m_host, checkins);
		assertEquals(12, Jobs.count(checkins));
		int pos = find(checkins, "checkin_text", "杂记5");
		// Liking 杂记5 makes it the newest like, so it heads the server's liked list ahead of 杂记12,
		// and the row's cursor then reads islike 1.
		Jobs.tap(m_host, Jobs.row(checkins, pos).findViewById(R.id.button_checkin_like));
		JSONArray likes = Jobs.api(m_me, "lt_query_checkin_like.php").getJSONArray("checkins");
		assertEquals("杂记5", likes.getJSONObject(0).getString("ctext"));
		assertEquals("1", column(checkins, pos, "islike"));
		Jobs.tap(m_host, checkins, pos);
		assertTrue(m_host.describe().contains("杂记5"));
		// Two backs: detail to check-in list, then list to profile, where button_route lives.
		m_host.back();
		m_host.back();

		m_host.click(R.id.button_route);
		assertEquals("阿明环游记的路线", Jobs.text(m_host.top(), R.id.txt_title));
		ListView routes = Jobs.list(m_host.top(), R.id.listUserRoute);
		assertEquals(10, Jobs.count(routes));
		Jobs.more(m_host, routes);
		assertEquals(11, Jobs.count(routes));
		Jobs.tap(m_host, routes, find(routes, "route_title", "路线1"));
		assertTrue(m_host.top() instanceof RouteTimeLineActivity);
		assertEquals("路线1", Jobs.text(m_host.top(), R.id.txt_title));
	}

	@Test
	public void travellerCheckinRowRecycledFromUnlikedToLikedLikesNothing() throws Exception {
		String ming = Jobs.otherUser(2000000002L, "阿明环游记");
		int unliked = Jobs.checkin(ming, "ctext", "杂记甲");
		int liked = Jobs.checkin(ming, "ctext", "杂记乙");
		Jobs.api(m_me, "lt_add_checkin_like.php", "cid", liked);
		likedThenProfile("杂记乙");
		m_host.click(R.id.button_checkin);
		ListView checkins = Jobs.list(m_host.top(), R.id.listUserCheckin);

		// Binds the view of the 杂记甲 row to 杂记乙's position, as list recycling would; the like
		// button on that view then belongs to 杂记乙, already liked, so the tap must leave 杂记甲
		// without a like.
		View view = Jobs.row(checkins, find(checkins, "checkin_text", "杂记甲"));
		int pos = find(checkins, "checkin_text", "杂记乙");
		checkins.getAdapter().getView(pos, view, checkins);
		Jobs.tap(m_host, view.findViewById(R.id.button_checkin_like));
		assertEquals(0, Jobs.detail(m_me, unliked).getInt("likecount"));
	}

	@Test
	public void checkinGoneFromServerShowsItsMessage() throws Exception {
		String ming = Jobs.otherUser(2000000002L, "阿明环游记");
		int cid = Jobs.checkin(ming, "ctext", "灵隐寺");
		Jobs.api(m_me, "lt_add_checkin_like.php", "cid", cid);
		ListView liked = likedThenProfile("灵隐寺");
		// Deleted after the profile has loaded, so the profile still lists it while the server no
		// longer has it.
		Jobs.api(ming, "lt_delete_checkin.php", "cid", cid);

		// Position 1 is the deleted check-in; opening it stays on the profile, shows the server's
		// message and hides the loading view.
		Jobs.tap(m_host, (ListView) m_host.top().findViewById(android.R.id.list), 1);
		assertTrue(m_host.top() instanceof UserProfileActivity);
		assertEquals("游记不存在或已被删除", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, m_host.top().findViewById(R.id.loading).getVisibility());

		m_host.back();
		// Cleared so the next assertion sees a toast from the unlike, not the one above.
		ShadowToast.reset();
		// The liked list was built before the delete; unliking its row gets the same message.
		Jobs.hold(m_host, liked, 1);
		Jobs.choose(m_host, 0);
		assertEquals("游记不存在或已被删除", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownProfileLeadsToMyOwnLists() throws Exception {
		// The avatar in the detail of one's own check-in leads to a profile whose buttons open the
		// My lists rather than the User lists.
		Jobs.checkin(m_me, "ctext", "游记1");
		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_checkin);
		Jobs.tap(m_host, Jobs.list(m_host.top(), R.id.listMyCheckin), 1);
		m_host.click(R.id.image_user_avatar);
		assertTrue(m_host.top() instanceof UserProfileActivity);

		m_host.click(R.id.button_checkin);
		assertTrue(m_host.describe(), m_host.top() instanceof MyCheckinActivity);
		m_host.back();
		assertTrue(m_host.top() instanceof UserProfileActivity);
		m_host.click(R.id.button_route);
		assertTrue(m_host.describe(), m_host.top() instanceof MyRouteActivity);
	}
}
