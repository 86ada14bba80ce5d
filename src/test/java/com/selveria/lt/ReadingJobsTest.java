package com.selveria.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selveria.lt.host.AppHost;
import com.selveria.lt.server.StubServer;
import com.selveria.lt.ui.CheckinDetailActivity;
import com.selveria.lt.ui.ImagePagerActivity;
import com.selveria.lt.ui.PlaceProfileActivity;
import com.selveria.lt.ui.UserProfileActivity;
import com.selveria.lt.util.HttpManager;
import com.selveria.lt.util.HttpParameters;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {

	private AppHost m_host;

	@Before
	public void setUp() {
		m_host = new AppHost();
	}

	@Test
	public void latestTabRefreshesPagesLikesAndOpens() throws Exception {
		Activity main = Jobs.signIn(m_host, "小王去旅行");
		String qing = otherUser(2000000002L, "山里的阿青");
		for (int i = 1; i <= 10; i++) {
			checkin(qing, null, "ctext", "第" + i + "站");
		}
		File photo = photo();
		long cid = checkin(qing, new String[] { photo.getPath(), photo.getPath() }, "ctext", "洱海边的日落",
				"pname", "洱海公园", "ctime", "2014-05-01 18:30:00", "lat", "25.6", "lng", "100.2");

		PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.list_latest_checkin);
		pull(ptr);
		ListView list = ptr.getRefreshableView();
		assertEquals(10, rows(list));
		View row = row(list, 1);
		assertEquals("山里的阿青", text(row, R.id.txt_user_name));
		assertEquals("2014年05月", text(row, R.id.txt_time));
		assertEquals("洱海边的日落", text(row, R.id.txt_content));
		assertEquals("洱海公园", text(row, R.id.txt_place_name));
		assertEquals(2, ((ViewGroup) row.findViewById(R.id.flowlayout)).getChildCount());

		main.findViewById(R.id.button_loadmore).performClick();
		m_host.settle();
		assertEquals(11, rows(list));

		row.findViewById(R.id.button_checkin_like).performClick();
		m_host.settle();
		assertEquals(1, detail(qing, cid).getInt("likecount"));
		assertEquals("1", text(row(list, 1), R.id.button_checkin_like));

		((ViewGroup) row.findViewById(R.id.flowlayout)).getChildAt(1).performClick();
		m_host.settle();
		assertTrue(m_host.top() instanceof ImagePagerActivity);
		assertEquals("2/2", text(m_host.top().getWindow().getDecorView(), R.id.text));
		m_host.back();

		row.findViewById(R.id.txt_user_name).performClick();
		m_host.settle();
		assertTrue(m_host.top() instanceof UserProfileActivity);
		assertTrue(m_host.describe(), m_host.describe().contains("山里的阿青"));
		m_host.back();

		row.findViewById(R.id.button_location).performClick();
		m_host.settle();
		assertTrue(m_host.top() instanceof PlaceProfileActivity);
		assertTrue(m_host.describe(), m_host.describe().contains("洱海公园"));
		m_host.back();

		list.performItemClick(row, 1, list.getAdapter().getItemId(1));
		m_host.settle();
		assertTrue(m_host.top() instanceof CheckinDetailActivity);
		assertTrue(m_host.describe(), m_host.describe().contains("洱海边的日落"));
	}

	// ---- other users, through the server's own endpoints

	private static JSONObject api(String name, String[] files, String... pairs) throws Exception {
		HttpParameters params = new HttpParameters();
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(pairs[i], pairs[i + 1]);
		}
		JSONObject out = new JSONObject(HttpManager.openUrl(StubServer.baseUrl() + "api/" + name, "POST", params, "file", files));
		assertEquals(out.toString(), "", out.optString("error"));
		return out;
	}

	private static String otherUser(long weiboUid, String nickname) throws Exception {
		return api("lt_signup.php", null, "weibo_uid", String.valueOf(weiboUid), "nickname", nickname, "gender", "2")
				.getString("utoken");
	}

	private static long checkin(String token, String[] photos, String... pairs) throws Exception {
		String[] all = new String[pairs.length + 2];
		all[0] = "utoken";
		all[1] = token;
		System.arraycopy(pairs, 0, all, 2, pairs.length);
		return api("lt_add_checkin.php", photos, all).getJSONObject("checkin").getLong("cid");
	}

	private static JSONObject detail(String token, long cid) throws Exception {
		return api("lt_query_checkin_detail.php", null, "utoken", token, "cid", String.valueOf(cid)).getJSONObject("checkin");
	}

	private static File photo() throws Exception {
		File file = File.createTempFile("photo", ".png");
		try (InputStream in = new URL(StubServer.baseUrl() + "pic/large/avatar.png").openStream()) {
			Files.write(file.toPath(), in.readAllBytes());
		}
		return file;
	}

	// ---- screens

	/** The user drags the list down from its top and lets go. */
	private void pull(View list) {
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 640; y += 40) {
			list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 640, 0));
		m_host.settle();
	}

	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
