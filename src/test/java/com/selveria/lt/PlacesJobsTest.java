/*
 * Robolectric tests for the nearby place lists, a place's page, its maps and the visited-place
 * lists, run against StubServer with places added directly and the device's network location set
 * by locate. setUp fixes the position before building the host, and places sit at whole steps of
 * latitude north of it so listed distances are predictable. Tests act through AppHost clicks and
 * Jobs taps, then check rows by their text views and, through placeCheckins, what the server
 * stored. The helpers at the end read lists from whichever screen is on top.
 */
package com.selveria.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.host.AppHost;
import com.selveria.lt.server.StubServer;
import com.selveria.lt.ui.AddCheckinActivity;
import com.selveria.lt.ui.CheckinDetailActivity;
import com.selveria.lt.ui.ImagePagerActivity;
import com.selveria.lt.ui.MainActivity;
import com.selveria.lt.ui.PlaceLocationActivity;
import com.selveria.lt.ui.PlaceProfileActivity;
import com.selveria.lt.ui.UserProfileActivity;
import com.selveria.lt.ui.UserVisitedPlaceActivity;
import com.selveria.lt.util.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlacesJobsTest {

	/** The device stands at 30.25N 120.15E; 0.01 degree of latitude north is 1112 m. */
	private static final double LAT = 30.25, LNG = 120.15;

	/**
	 * Fresh host per test, built after the location is in place.
	 */
	private AppHost m_host;

	@Before
	public void setUp() {
		// This county code matches the last argument of most addPlace calls and the code that
		// StubServer.county names below.
		locate(LAT, LNG, "330106");
		m_host = new AppHost();
	}

	@Test
	public void nearbyTabListsEachTypeByDistanceAndWritesAtAPlace() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		// A check-in made at a place returns the place's type and subtype as ctype and csubtype,
		// as shown for 如家酒店 below.
		StubServer.addPlace("杭州东站", LAT + 0.05, LNG, 1, 1, 330104);
		// Added farthest first, so the order can only come from distance: 景点1 at 0.01 degree is
		// 1.11km and first, 景点10 closes the first page of 10.
		for (int i = 11; i >= 1; i--) {
			StubServer.addPlace("景点" + i, LAT + 0.01 * i, LNG, 2, 17, 330106);
		}
		StubServer.addPlace("楼外楼", LAT + 0.02, LNG, 3, 10, 330106);
		int inn = StubServer.addPlace("如家酒店", LAT + 0.03, LNG, 4, 6, 330106);

		m_host.click(R.id.tab_nearby);
		PullToRefreshListView list = list(R.id.list_place);
		assertEquals(10, Jobs.rows(list).size());
		assertEquals("景点1", Jobs.text(Jobs.rows(list).get(0), R.id.txt_place_name));
		assertEquals("1.11km", Jobs.text(Jobs.rows(list).get(0), R.id.txt_place_distance));
		assertEquals("自然风光", Jobs.text(Jobs.rows(list).get(0), R.id.txt_place_category));
		assertEquals("景点10", Jobs.text(Jobs.rows(list).get(9), R.id.txt_place_name));

		// Page two holds only 景点11; the pull then goes back to the first page of 10.
		Jobs.more(m_host, list);
		assertEquals(11, Jobs.rows(list).size());
		assertEquals("景点11", Jobs.text(Jobs.rows(list).get(10), R.id.txt_place_name));

		Jobs.pull(m_host, list);
		assertEquals(10, Jobs.rows(list).size());

		// Each tab lists only its own type, at 1112 m per 0.01 degree: 0.05 gives 5.56km, 0.02
		// gives 2.22km and 0.03 gives 3.336 km, shown as 3.34km.
		int[] tabs = { R.id.tab_transport, R.id.tab_food, R.id.tab_sleep };
		String[][] shown = { { "杭州东站", "5.56km" }, { "楼外楼", "2.22km" }, { "如家酒店", "3.34km" } };
		for (int i = 0; i < tabs.length; i++) {
			m_host.click(tabs[i]);
			list = list(R.id.list_place);
			assertEquals(Arrays.asList(shown[i][0]), names(list));
			assertEquals(shown[i][1], Jobs.text(Jobs.rows(list).get(0), R.id.txt_place_distance));
		}

		// The row is from the last tab, the 如家酒店 list; writing from its button preselects that
		// place.
		View row = Jobs.rows(list).get(0);
		assertEquals("写游记", Jobs.text(row, R.id.button_add_checkin));
		Jobs.tap(m_host, row.findViewById(R.id.button_add_checkin));
		assertTrue(m_host.describe(), m_host.top() instanceof AddCheckinActivity);
		assertEquals("如家酒店", Jobs.text(m_host.top(), R.id.button_select_place));
		m_host.type(R.id.edit_checkin_text, "住得不错");
		m_host.click(R.id.button_ok);

		// The newest check-in heads the place's server list; it carries the place's 4 and 6, and
		// the row's button then reads 我去过.
		JSONObject checkin = placeCheckins(inn).getJSONObject(0);
		assertEquals("住得不错", checkin.getString("ctext"));
		assertEquals(4, checkin.getInt("ctype"));
		assertEquals(6, checkin.getInt("csubtype"));
		assertEquals("我去过", Jobs.text(Jobs.rows(list(R.id.list_place)).get(0), R.id.button_add_checkin));

		// the write screen's place picker: the same lists, where a tap picks the place
		m_host.click(R.id.tab_write);
		m_host.click(R.id.button_select_place);
		m_host.click(R.id.tab_food);
		Jobs.tapRow(m_host, list(R.id.list_place), 0);
		assertEquals("楼外楼", Jobs.text(m_host.top(), R.id.button_select_place));
	}

	@Test
	public void placePageListsItsCheckinsAndWritesThere() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		// The only place, so it is row 0 of the nearby list.
		int pid = StubServer.addPlace("西湖", LAT + 0.01, LNG, 2, 17, 330106);
		String ming = Jobs.otherUser(1000000002L, "阿明");
		for (int i = 1; i <= 11; i++) {
			Jobs.checkin(ming, "pid", pid, "ctext", "西湖第" + i + "篇");
		}
		// The sleep stamps the 12th check-in strictly later, so it heads the place's list.
		Thread.sleep(1100);
		// Two photos, so the second thumbnail can be tapped later.
		int newest = Jobs.checkin(ming, "pid", pid, "ctext", "西湖第12篇", Jobs.photo(), Jobs.photo());

		m_host.click(R.id.tab_nearby);
		Jobs.tapRow(m_host, list(R.id.list_place), 0);
		assertTrue(m_host.describe(), m_host.top() instanceof PlaceProfileActivity);
		assertEquals("西湖", Jobs.text(m_host.top(), R.id.txt_title));
		PullToRefreshListView list = list(R.id.listPlaceCheckin);
		assertEquals(10, Jobs.rows(list).size());
		assertEquals("西湖第12篇", Jobs.text(Jobs.rows(list).get(0), R.id.txt_content));
		assertEquals("阿明", Jobs.text(Jobs.rows(list).get(0), R.id.txt_user_name));
		// 12 check-ins make one page of 10 plus 2; the pull resets to 10.
		Jobs.more(m_host, list);
		assertEquals(12, Jobs.rows(list).size());
		Jobs.pull(m_host, list);
		assertEquals(10, Jobs.rows(list).size());

		// the header shows the static map of the size asked for: the screen's width by 0.4 of it
		ImageView map = (ImageView) m_host.top().findViewById(R.id.image_map);
		// Polls up to 100 times 50 ms, settling the host each time, until a bitmap 128 high has
		// loaded: the 320 screen width times 0.4.
		for (int i = 0; i < 100 && !(map.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) map.getDrawable()).getBitmap().getHeight() == 128); i++) {
			Thread.sleep(50);
			m_host.settle();
		}
		assertEquals(320, ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth());

		// Liking updates both the server's like count and the button text on the same row.
		Jobs.tap(m_host, Jobs.rows(list).get(0).findViewById(R.id.button_checkin_like));
		assertEquals(1, placeCheckins(pid).getJSONObject(0).getInt("likecount"));
		assertEquals("1", Jobs.text(Jobs.rows(list).get(0), R.id.button_checkin_like));

		Jobs.tapRow(m_host, list, 0);
		assertTrue(m_host.describe(), m_host.top() instanceof CheckinDetailActivity);
		assertEquals(newest, m_host.top().getIntent().getLongExtra("com.selveria.lt.extra.cid", 0));
		m_host.back();
		Jobs.tap(m_host, Jobs.rows(list).get(0).findViewById(R.id.txt_user_name));
		assertTrue(m_host.describe(), m_host.top() instanceof UserProfileActivity);
		assertTrue(m_host.describe(), m_host.describe().contains("阿明"));
		m_host.back();
		// Child 1 is the second photo; the pager opens at index 1 with large-image URLs.
		Jobs.tap(m_host, ((ViewGroup) Jobs.rows(list).get(0).findViewById(R.id.flowlayout)).getChildAt(1));
		assertTrue(m_host.describe(), m_host.top() instanceof ImagePagerActivity);
		assertEquals(1, m_host.top().getIntent().getIntExtra("position", -1));
		assertTrue(m_host.top().getIntent().getStringArrayExtra("imageurls")[1].contains("/pic/large/"));
		m_host.back();

		// A check-in written from the place page takes the place's position, LAT + 0.01, rather
		// than the device's LAT.
		m_host.click(R.id.button_add_checkin);
		assertTrue(m_host.describe(), m_host.top() instanceof AddCheckinActivity);
		assertEquals("西湖", Jobs.text(m_host.top(), R.id.button_select_place));
		m_host.type(R.id.edit_checkin_text, "我也来了西湖");
		m_host.click(R.id.button_ok);
		assertTrue(m_host.top() instanceof PlaceProfileActivity);
		JSONObject mine = placeCheckins(pid).getJSONObject(0);
		assertEquals("我也来了西湖", mine.getString("ctext"));
		assertEquals(LAT + 0.01, mine.getDouble("lat"), 0.0001);
		assertEquals(LNG, mine.getDouble("lng"), 0.0001);
		assertEquals("我也来了西湖", Jobs.text(Jobs.rows(list).get(0), R.id.txt_content));
	}

	@Test
	public void mapsShowThePlaceAndTheStaticMapOfACheckinWithoutPlace() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		StubServer.addPlace("西湖", LAT + 0.01, LNG, 2, 17, 330106);
		m_host.click(R.id.tab_nearby);
		Jobs.tapRow(m_host, list(R.id.list_place), 0);
		// The header map opens a map screen with one marker titled with the place and the camera
		// centred on it at zoom 14.
		m_host.click(R.id.image_map);
		assertTrue(m_host.describe(), m_host.top() instanceof PlaceLocationActivity);
		assertEquals("西湖", Jobs.text(m_host.top(), R.id.txt_title));
		AMap map = ((SupportMapFragment) ((FragmentActivity) m_host.top()).getSupportFragmentManager()
				.findFragmentById(R.id.map_place_location)).getMap();
		Marker marker = map.getMapScreenMarkers().get(0);
		assertEquals("西湖", marker.getTitle());
		assertEquals(LAT + 0.01, marker.getPosition().latitude, 0.0001);
		assertEquals(LNG, marker.getPosition().longitude, 0.0001);
		assertEquals(LAT + 0.01, map.getCameraPosition().target.latitude, 0.0001);
		assertEquals(14, map.getCameraPosition().zoom, 0);
		// Two backs: map screen to place page, then place page to the nearby tab.
		m_host.back();
		m_host.back();

		openDraftMap("断桥边", "先存着");

		DialogFragment dialog = Jobs.dialog(m_host);
		View image = dialog.getDialog().findViewById(R.id.image_static_map);
		assertEquals(View.VISIBLE, image.getVisibility());
		// A plain tap on the image closes the dialog.
		Jobs.tap(m_host, image);
		assertTrue(Jobs.dialog(m_host) == null);

		Jobs.tap(m_host, Jobs.rows(m_host.top().findViewById(android.R.id.list)).get(0).findViewById(R.id.button_location));
		image = Jobs.dialog(m_host).getDialog().findViewById(R.id.image_static_map);
		// A down event, one second of looper time, then an up event at the same spot make a long
		// press, which keeps the dialog open and shows the 地图操作 action list.
		long time = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		image.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
		m_host.settle();
		assertTrue(Jobs.dialog(m_host) != null);
		AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("地图操作", shadowOf(actions).getTitle().toString());
		// Item 0 saves the map; the toast carries the saved file's path after its prefix, and that
		// file must hold bytes.
		shadowOf(actions).clickOnItem(0);
		m_host.settle();
		String saved = ShadowToast.getTextOfLatestToast();
		assertTrue(saved, saved.startsWith("地图已保存到") && saved.contains("断桥边") && saved.endsWith(".jpg"));
		assertTrue(new File(saved.substring("地图已保存到".length())).length() > 0);

		// saved once more, and the map closed at once, before the save has ended
		ShadowToast.reset();
		// This save ends after the dialog has already closed, yet its toast still reports the same
		// path as the first save.
		image.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		image.performClick();
		m_host.settle();
		assertTrue(Jobs.dialog(m_host) == null);
		assertEquals(saved, ShadowToast.getTextOfLatestToast());

		// a place whose name holds a slash names no file that can be written: the map is not saved
		m_host.back();
		// A second draft, at a place whose name holds a slash.
		openDraftMap("断桥/白堤", "也存着");
		Jobs.dialog(m_host).getDialog().findViewById(R.id.image_static_map).performLongClick();
		Jobs.choose(m_host, 0);
		assertEquals("地图保存失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void visitedPlacesNewestFirstFromATravellerAndFromMe() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		// Names county 330106, so rows coded with it show 西湖区.
		StubServer.county(330106, "西湖区");
		// Index 0 stays unused so pids[i] is the place named 地点i.
		int[] pids = new int[13];
		for (int i = 1; i <= 12; i++) {
			pids[i] = StubServer.addPlace("地点" + i, LAT + 0.001 * i, LNG, 2, 7, 330106);
		}
		String ming = Jobs.otherUser(1000000002L, "阿明");
		// Visits to 2 through 11 fall close together; after each sleep 12 and then 1 are newer, so
		// the list starts 地点1, 地点12 and the rest's order is not asserted.
		for (int i = 2; i <= 11; i++) {
			Jobs.checkin(ming, "pid", pids[i], "ctext", "到此一游");
		}
		Thread.sleep(1100);
		Jobs.checkin(ming, "pid", pids[12], "ctext", "到此一游");
		Thread.sleep(1100);
		Jobs.checkin(ming, "pid", pids[1], "ctext", "又来了");

		// 地点1 is nearest at 0.001 degree, so row 0 opens it, and its only check-in leads to 阿明's
		// profile.
		m_host.click(R.id.tab_nearby);
		Jobs.tapRow(m_host, list(R.id.list_place), 0);
		Jobs.tap(m_host, Jobs.rows(list(R.id.listPlaceCheckin)).get(0).findViewById(R.id.txt_user_name));
		m_host.click(R.id.button_place);
		assertTrue(m_host.describe(), m_host.top() instanceof UserVisitedPlaceActivity);
		assertEquals("阿明去过", Jobs.text(m_host.top(), R.id.txt_title));
		PullToRefreshListView list = list(R.id.listUserVisitedPlace);
		assertEquals(10, Jobs.rows(list).size());
		assertEquals("地点1", Jobs.text(Jobs.rows(list).get(0), R.id.txt_place_name));
		assertEquals("地点12", Jobs.text(Jobs.rows(list).get(1), R.id.txt_place_name));
		assertEquals("西湖区", Jobs.text(Jobs.rows(list).get(1), R.id.txt_county));
		assertEquals("文化古迹", Jobs.text(Jobs.rows(list).get(1), R.id.txt_place_category));
		Jobs.more(m_host, list);
		// A set is used because the ten close-together visits have no fixed order; 12 distinct
		// names after paging means no place repeats or goes missing.
		assertEquals(12, new HashSet<String>(names(list)).size());

		Jobs.tapRow(m_host, list, 1);
		assertTrue(m_host.describe(), m_host.top() instanceof PlaceProfileActivity);
		assertEquals("地点12", Jobs.text(m_host.top(), R.id.txt_title));
		m_host.back();
		// Writing from a visited row preselects that place and returns to the visited list.
		Jobs.tap(m_host, Jobs.rows(list).get(1).findViewById(R.id.button_add_checkin));
		assertEquals("地点12", Jobs.text(m_host.top(), R.id.button_select_place));
		m_host.type(R.id.edit_checkin_text, "跟着阿明来的");
		m_host.click(R.id.button_ok);
		assertTrue(m_host.top() instanceof UserVisitedPlaceActivity);
		assertEquals("跟着阿明来的", placeCheckins(pids[12]).getJSONObject(0).getString("ctext"));

		// Backs out of the profile and place screens until the main tabs are on top.
		while (!(m_host.top() instanceof MainActivity)) {
			m_host.back();
		}
		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_place_visited);
		assertEquals("小王去旅行去过", Jobs.text(m_host.top(), R.id.txt_title));
		// the Me tab passes the visited count of the profile read at sign-in (0), so the list
		// waits for a pull
		list = list(R.id.listUserVisitedPlace);
		Jobs.pull(m_host, list);
		assertEquals(1, Jobs.rows(list).size());
		assertEquals("地点12", Jobs.text(Jobs.rows(list).get(0), R.id.txt_place_name));
		Jobs.tapRow(m_host, list, 0);
		assertEquals("地点12", Jobs.text(m_host.top(), R.id.txt_title));
	}

	@Test
	public void eachTypeKeepsItsOwnNearbyListUntilRefreshed() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		StubServer.addPlace("西湖", LAT + 0.01, LNG, 2, 17, 330106);
		StubServer.addPlace("楼外楼", LAT + 0.02, LNG, 3, 10, 330106);
		m_host.click(R.id.tab_nearby);
		m_host.click(R.id.tab_food);
		// 知味观 is added after the food tab has loaded, so only a pull can show it.
		StubServer.addPlace("知味观", LAT + 0.01, LNG, 3, 9, 330106);

		// Switching away and back reuses the food list as first loaded.
		m_host.click(R.id.tab_play);
		m_host.click(R.id.tab_food);
		assertEquals(Arrays.asList("楼外楼"), names(list(R.id.list_place)));
		Jobs.pull(m_host, list(R.id.list_place));
		// After the pull 知味观 comes first, since 0.01 degree is nearer than 楼外楼's 0.02.
		assertEquals(Arrays.asList("知味观", "楼外楼"), names(list(R.id.list_place)));
		m_host.click(R.id.tab_play);
		assertEquals(Arrays.asList("西湖"), names(list(R.id.list_place)));
	}

	@Test
	public void aRefusedRequestShowsTheServersMessageAndKeepsTheList() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		int pid = StubServer.addPlace("西湖", LAT + 0.01, LNG, 2, 17, 330106);
		Jobs.checkin(Jobs.otherUser(1000000002L, "阿明"), "pid", pid, "ctext", "西湖真美");
		m_host.click(R.id.tab_nearby);
		PullToRefreshListView nearby = list(R.id.list_place);
		Jobs.tapRow(m_host, nearby, 0);
		// Blocks the signed-in user once the pages have loaded, so every later request is refused
		// while the rows stay.
		StubServer.block(AccountUtils.getUserId(RuntimeEnvironment.getApplication()));

		PullToRefreshListView checkins = list(R.id.listPlaceCheckin);
		Jobs.pull(m_host, checkins);
		assertRefused(checkins, 1);
		assertEquals(1, Jobs.more(m_host, checkins).getDisplayedChild());
		assertRefused(checkins, 1);
		m_host.back();
		Jobs.pull(m_host, nearby);
		assertRefused(nearby, 1);
		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_place_visited);
		Jobs.pull(m_host, list(R.id.listUserVisitedPlace));
		// The Me tab's visited list had no rows before the refusal, so it keeps 0.
		assertRefused(list(R.id.listUserVisitedPlace), 0);
	}

	@Test
	public void offlineTheNearbyListStaysAndThePlacePageShowsNoNetwork() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		StubServer.addPlace("西湖", LAT + 0.01, LNG, 2, 17, 330106);
		m_host.click(R.id.tab_nearby);
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network from here on.
		shadowOf(network).setActiveNetworkInfo(null);
		// A nearer place added while offline must not appear.
		StubServer.addPlace("断桥", LAT + 0.005, LNG, 2, 17, 330106);

		// The pull ends without a spinning refresh and leaves 西湖 as the only row.
		Jobs.pull(m_host, list(R.id.list_place));
		assertFalse(list(R.id.list_place).isRefreshing());
		assertEquals(Arrays.asList("西湖"), names(list(R.id.list_place)));
		Jobs.tapRow(m_host, list(R.id.list_place), 0);
		assertEquals(View.GONE, m_host.top().findViewById(R.id.headerview).getVisibility());
		ListView checkins = list(R.id.listPlaceCheckin).getRefreshableView();
		assertEquals(0, Jobs.rows(checkins).size());
		// With no rows, the adapter builds position 2 to reach the empty-state footer and the
		// message in its first child.
		ViewGroup footer = (ViewGroup) checkins.getAdapter().getView(2, null, checkins).findViewById(R.id.container_foot_empty);
		assertEquals(View.VISIBLE, footer.getVisibility());
		assertEquals("网络不可用，请检查网络连接", ((TextView) footer.getChildAt(0)).getText().toString());
	}

	// ---- the device, the screens and the server

	/** Writes text at a new place named place, keeps it as a draft and opens its map from the draft box. */
	private void openDraftMap(String place, String text) throws Exception {
		m_host.click(R.id.tab_write);
		m_host.click(R.id.button_select_place);
		// Creates the place from the picker's add button instead of choosing a listed one.
		m_host.click(R.id.button_add_place);
		m_host.type(R.id.edit_place_name, place);
		m_host.click(R.id.button_ok);
		assertEquals(place, Jobs.text(m_host.top(), R.id.button_select_place));
		m_host.type(R.id.edit_checkin_text, text);
		// A long press on OK offers choices instead of posting; item 1 keeps the text as a draft.
		m_host.top().findViewById(R.id.button_ok).performLongClick();
		Jobs.choose(m_host, 1);
		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_draft);
		ListView drafts = (ListView) m_host.top().findViewById(android.R.id.list);
		// Finds the draft by its text, since other drafts may exist, and taps its location button.
		Jobs.tap(m_host, Jobs.row(drafts, Jobs.position(drafts, text)).findViewById(R.id.button_location));
	}

	/**
	 * Sets the network provider's last known location, stamped with the current time and carrying
	 * the county code as the adcode extra, and enables that provider so it can be read.
	 */
	private static void locate(double lat, double lng, String adCode) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		Bundle extras = new Bundle();
		extras.putString("adcode", adCode);
		location.setExtras(extras);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
	}

	/**
	 * Checks the server's block message, a stopped refresh and the kept row count, then clears
	 * toasts so the next call needs a fresh toast.
	 */
	private static void assertRefused(PullToRefreshListView list, int rows) {
		assertEquals("此用户已经被管理员屏蔽", ShadowToast.getTextOfLatestToast());
		assertFalse(list.isRefreshing());
		assertEquals(rows, Jobs.rows(list).size());
		ShadowToast.reset();
	}

	/**
	 * Looks the list up on the current top screen each time, since the screen changes between
	 * calls.
	 */
	private PullToRefreshListView list(int id) {
		return (PullToRefreshListView) m_host.top().findViewById(id);
	}

	/**
	 * Place names of the shown rows, in list order.
	 */
	private static List<String> names(PullToRefreshListView list) {
		List<String> names = new ArrayList<String>();
		for (View row : Jobs.rows(list)) {
			names.add(Jobs.text(row, R.id.txt_place_name));
		}
		return names;
	}

	/**
	 * The server's view of a place's check-ins, read without the UI; index 0 is the newest in
	 * these tests.
	 */
	private static JSONArray placeCheckins(int pid) throws Exception {
		return Jobs.checkins(Constants.URL.QUERY_PLACE_CHECKIN, "pid", pid);
	}
}
