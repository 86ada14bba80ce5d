package com.selveria.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.host.AppHost;
import com.selveria.lt.server.StubServer;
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
import com.selveria.lt.util.HttpManager;
import com.selveria.lt.util.HttpParameters;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Own check-ins, liked check-ins, and a traveller's profile, check-ins and routes. */
@RunWith(RobolectricTestRunner.class)
public class ListsJobsTest {

	private AppHost m_host;
	private String m_me;

	@Before
	public void setUp() {
		m_host = new AppHost();
		m_me = AccountUtils.getUserToken(Jobs.signIn(m_host, "小王去旅行"));
	}

	/** Calls the server's API as another device would; pairs are name, value; a File goes as the photo. */
	private static JSONObject api(String token, String name, Object... pairs) throws Exception {
		HttpParameters params = new HttpParameters();
		params.add("utoken", token);
		String file = null;
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i] instanceof File) {
				file = ((File) pairs[i]).getPath();
			} else {
				params.add((String) pairs[i], String.valueOf(pairs[++i]));
			}
		}
		return new JSONObject(HttpManager.openUrl(StubServer.baseUrl() + "api/" + name, "POST", params, file));
	}

	private static int checkin(String token, Object... pairs) throws Exception {
		return api(token, "lt_add_checkin.php", pairs).getJSONObject("checkin").getInt("cid");
	}

	private static JSONObject detail(String token, int cid) throws Exception {
		return api(token, "lt_query_checkin_detail.php", "cid", cid);
	}

	/** Signs a traveller up on the server from another device; returns the traveller's token. */
	private static String traveller(long weiboUid, String nickname) throws Exception {
		return api("", "lt_signup.php", "mode", 0, "weibo_uid", weiboUid, "nickname", nickname, "gender", 1)
				.getString("utoken");
	}

	private static File photo() throws Exception {
		File file = File.createTempFile("photo", ".png");
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		out.close();
		return file;
	}

	private static ListView list(Activity activity, int id) {
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	private static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	private static String column(ListView list, int position, String column) {
		Cursor cursor = (Cursor) list.getItemAtPosition(position);
		return cursor.getString(cursor.getColumnIndex(column));
	}

	/** The list position (headers counted) of the row whose column holds value. */
	private static int find(ListView list, String column, String value) {
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Cursor && value.equals(column(list, i, column))) {
				return i;
			}
		}
		throw new AssertionError(value + " not listed");
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		m_host.settle();
	}

	private void tap(View view) {
		view.performClick();
		m_host.settle();
	}

	/** The user taps "more" under the list. */
	private void more() {
		tap(m_host.top().findViewById(R.id.button_loadmore));
	}

	/** The user pulls the list down past its header and lets go. */
	private void pull(int id) {
		View view = m_host.top().findViewById(id);
		long t = SystemClock.uptimeMillis();
		int[] ys = { 20, 60, 62, 1000 };
		for (int i = 0; i < ys.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN
					: MotionEvent.ACTION_MOVE, 20, ys[i], 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, 1000, 0));
		m_host.settle();
	}

	/** The user scrolls to a row, holds a finger on it for a long press and lifts it. */
	private void hold(ListView list, int position) {
		list.setSelection(position);
		m_host.settle();
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = child.getLeft() + 5, y = child.getTop() + child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		m_host.settle();
	}

	/** Picks an item of the dialog shown last. */
	private void choose(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		m_host.settle();
	}

	/** Me tab, liked check-ins, then the avatar on the row of text: that traveller's profile. */
	private ListView likedThenProfile(String text) {
		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_checkin_like);
		ListView liked = list(m_host.top(), R.id.listMyLikedCheckin);
		tap(row(liked, find(liked, "checkin_text", text)).findViewById(R.id.image_user_avatar));
		assertTrue(m_host.describe(), m_host.top() instanceof UserProfileActivity);
		return liked;
	}

	@Test
	public void myCheckinsRefreshPageRetimeMoveDeleteAndOpen() throws Exception {
		api(m_me, "lt_add_route.php", "title", "江南之旅");
		for (int i = 1; i <= 10; i++) {
			checkin(m_me, "ctext", "游记" + i);
		}
		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_checkin);
		ListView list = list(m_host.top(), R.id.listMyCheckin);
		assertEquals(10, rows(list));

		int cid = checkin(m_me, "ctext", "西湖边", "pname", "西湖", "lat", 30.25, "lng", 120.15, photo());
		pull(R.id.listMyCheckin);
		assertEquals("西湖边", column(list, 1, "checkin_text"));
		more();
		assertEquals(11, rows(list));

		hold(list, 1);
		assertTrue(m_host.top() instanceof MyCheckinActivity);
		choose(0);
		Dialog picker = ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.DatePicker)).updateDate(2024, 4, 3);
		((TimePicker) picker.findViewById(R.id.TimePicker)).setCurrentHour(9);
		((TimePicker) picker.findViewById(R.id.TimePicker)).setCurrentMinute(30);
		tap(picker.findViewById(R.id.SetDateTime));
		assertTrue(detail(m_me, cid).getJSONObject("checkin").getString("ctime").startsWith("2024-05-03 09:30"));

		hold(list, find(list, "checkin_text", "西湖边"));
		choose(1);
		tap(list(m_host.top(), R.id.listMyRoute), 1);
		assertTrue(m_host.top() instanceof MyCheckinActivity);
		assertEquals("江南之旅", detail(m_me, cid).getJSONObject("checkin").getString("title"));
		int pos = find(list, "checkin_text", "西湖边");
		assertEquals("来自《江南之旅》", ((TextView) row(list, pos).findViewById(R.id.txt_route_title)).getText().toString());

		tap(list, pos);
		assertTrue(m_host.describe().contains("CheckinDetailActivity | 返回 | 游记 | 举报 | 小王去旅行"));
		m_host.back();
		tap(row(list, pos).findViewById(R.id.button_location));
		assertTrue(m_host.top() instanceof PlaceProfileActivity);
		assertEquals("西湖", text(m_host.top(), R.id.txt_title));
		m_host.back();
		tap(((ViewGroup) row(list, pos).findViewById(R.id.flowlayout)).getChildAt(0));
		assertTrue(m_host.top() instanceof ImagePagerActivity);
		m_host.back();

		hold(list, find(list, "checkin_text", "游记1"));
		choose(2);
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("游记删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(10, rows(list));
		assertEquals(10, api(m_me, "lt_query_user_checkin.php").getJSONArray("checkins").length());
	}

	@Test
	public void likedCheckinsNewestFirstUnlikeAndOpen() throws Exception {
		String ming = traveller(2000000002L, "阿明环游记");
		int likedLater = checkin(ming, "ctext", "灵隐寺");
		int likedEarlier = checkin(ming, "ctext", "断桥残雪");
		api(m_me, "lt_add_checkin_like.php", "cid", likedEarlier);
		Thread.sleep(1100);
		api(m_me, "lt_add_checkin_like.php", "cid", likedLater);

		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_checkin_like);
		ListView liked = list(m_host.top(), R.id.listMyLikedCheckin);
		assertEquals(2, rows(liked));
		assertEquals("灵隐寺", column(liked, 1, "checkin_text"));

		hold(liked, 1);
		assertTrue(m_host.top() instanceof MyLikedCheckinActivity);
		choose(0);
		assertEquals(1, rows(liked));
		assertEquals(0, detail(m_me, likedLater).getJSONObject("checkin").getInt("islike"));

		tap(liked, 1);
		assertTrue(m_host.top() instanceof CheckinDetailActivity);
		assertTrue(m_host.describe().contains("阿明环游记"));
		assertEquals(likedEarlier, m_host.top().getIntent().getLongExtra("com.selveria.lt.extra.cid", 0));
	}

	@Test
	public void travellerProfileShowsItselfAndLeadsOn() throws Exception {
		String ming = traveller(2000000002L, "阿明环游记");
		api(ming, "lt_edit_profile.php", "memo", "走遍千山万水", photo());
		int c1 = checkin(ming, "ctext", "灵隐寺", "pname", "灵隐寺", "lat", 30.24, "lng", 120.10, photo());
		int rid = api(ming, "lt_add_route.php", "title", "杭州三日").getJSONObject("route").getInt("rid");
		checkin(ming, "ctext", "断桥残雪", "rid", rid);
		api(m_me, "lt_add_checkin_like.php", "cid", c1);

		likedThenProfile("灵隐寺");
		Activity profile = m_host.top();
		assertEquals("等级: 小积跬步", text(profile, R.id.txt_user_level));
		assertEquals("走遍千山万水", text(profile, R.id.txt_user_memo));
		assertEquals("2 1 1", text(profile, R.id.txt_checkin_count) + " " + text(profile, R.id.txt_route_count) + " "
				+ text(profile, R.id.txt_place_count));
		String avatar = api(ming, "lt_query_my_profile.php").getJSONObject("user").getString("profileavatar");
		for (int i = 0; i < 100 && !ImageLoader.getInstance().getMemoryCache().keys().toString().contains(avatar); i++) {
			Thread.sleep(30);
		}
		assertTrue(ImageLoader.getInstance().getMemoryCache().keys().toString().contains(avatar));
		ListView acts = (ListView) profile.findViewById(android.R.id.list);
		assertEquals("断桥残雪 杭州三日 灵隐寺", column(acts, 1, "text") + " " + column(acts, 2, "text") + " "
				+ column(acts, 3, "text"));

		tap(acts, 1);
		assertTrue(m_host.top() instanceof CheckinDetailActivity);
		assertTrue(m_host.describe().contains("断桥残雪 | 来自 《杭州三日》"));
		m_host.back();
		tap(acts, 2);
		assertTrue(m_host.top() instanceof RouteTimeLineActivity);
		assertEquals("杭州三日", text(m_host.top(), R.id.txt_title));
		m_host.back();

		m_host.click(R.id.button_checkin);
		assertTrue(m_host.top() instanceof UserCheckinActivity);
		assertEquals(2, rows(list(m_host.top(), R.id.listUserCheckin)));
		m_host.back();
		m_host.click(R.id.button_route);
		assertTrue(m_host.top() instanceof UserRouteActivity);
		assertEquals("杭州三日", column(list(m_host.top(), R.id.listUserRoute), 1, "route_title"));
		m_host.back();
		m_host.click(R.id.button_place);
		assertTrue(m_host.top() instanceof UserVisitedPlaceActivity);
		assertEquals("阿明环游记去过", text(m_host.top(), R.id.txt_title));
		assertTrue(m_host.describe().contains("灵隐寺"));
	}

	@Test
	public void travellerCheckinsAndRoutesPageLikeAndOpen() throws Exception {
		String ming = traveller(2000000002L, "阿明环游记");
		int last = 0;
		for (int i = 1; i <= 12; i++) {
			last = checkin(ming, "ctext", "杂记" + i);
			if (i <= 11) {
				api(ming, "lt_add_route.php", "title", "路线" + i);
			}
		}
		api(m_me, "lt_add_checkin_like.php", "cid", last);
		likedThenProfile("杂记12");

		m_host.click(R.id.button_checkin);
		assertEquals("阿明环游记的游记", text(m_host.top(), R.id.txt_title));
		ListView checkins = list(m_host.top(), R.id.listUserCheckin);
		assertEquals(10, rows(checkins));
		more();
		assertEquals(12, rows(checkins));
		int pos = find(checkins, "checkin_text", "杂记5");
		tap(row(checkins, pos).findViewById(R.id.button_checkin_like));
		JSONArray likes = api(m_me, "lt_query_checkin_like.php").getJSONArray("checkins");
		assertEquals("杂记5", likes.getJSONObject(0).getString("ctext"));
		assertEquals("1", column(checkins, pos, "islike"));
		tap(checkins, pos);
		assertTrue(m_host.describe().contains("杂记5"));
		m_host.back();
		m_host.back();

		m_host.click(R.id.button_route);
		assertEquals("阿明环游记的路线", text(m_host.top(), R.id.txt_title));
		ListView routes = list(m_host.top(), R.id.listUserRoute);
		assertEquals(10, rows(routes));
		more();
		assertEquals(11, rows(routes));
		tap(routes, find(routes, "route_title", "路线1"));
		assertTrue(m_host.top() instanceof RouteTimeLineActivity);
		assertEquals("路线1", text(m_host.top(), R.id.txt_title));
	}

	@Test
	public void travellerCheckinRowRecycledFromUnlikedToLikedLikesNothing() throws Exception {
		String ming = traveller(2000000002L, "阿明环游记");
		int unliked = checkin(ming, "ctext", "杂记甲");
		int liked = checkin(ming, "ctext", "杂记乙");
		api(m_me, "lt_add_checkin_like.php", "cid", liked);
		likedThenProfile("杂记乙");
		m_host.click(R.id.button_checkin);
		ListView checkins = list(m_host.top(), R.id.listUserCheckin);

		View view = row(checkins, find(checkins, "checkin_text", "杂记甲"));
		int pos = find(checkins, "checkin_text", "杂记乙");
		checkins.getAdapter().getView(pos, view, checkins);
		tap(view.findViewById(R.id.button_checkin_like));
		assertEquals(0, detail(m_me, unliked).getJSONObject("checkin").getInt("likecount"));
	}

	@Test
	public void checkinGoneFromServerShowsItsMessage() throws Exception {
		String ming = traveller(2000000002L, "阿明环游记");
		int cid = checkin(ming, "ctext", "灵隐寺");
		api(m_me, "lt_add_checkin_like.php", "cid", cid);
		ListView liked = likedThenProfile("灵隐寺");
		api(ming, "lt_delete_checkin.php", "cid", cid);

		tap((ListView) m_host.top().findViewById(android.R.id.list), 1);
		assertTrue(m_host.top() instanceof UserProfileActivity);
		assertEquals("游记不存在或已被删除", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, m_host.top().findViewById(R.id.loading).getVisibility());

		m_host.back();
		ShadowToast.reset();
		hold(liked, 1);
		choose(0);
		assertEquals("游记不存在或已被删除", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownProfileLeadsToMyOwnLists() throws Exception {
		checkin(m_me, "ctext", "游记1");
		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_checkin);
		tap(list(m_host.top(), R.id.listMyCheckin), 1);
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
