package com.selveria.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.host.AppHost;
import com.selveria.lt.server.StubServer;
import com.selveria.lt.ui.CheckinDetailActivity;
import com.selveria.lt.ui.ImagePagerActivity;
import com.selveria.lt.ui.MainActivity;
import com.selveria.lt.ui.PlaceProfileActivity;
import com.selveria.lt.ui.ReportActivity;
import com.selveria.lt.ui.RouteTimeLineActivity;
import com.selveria.lt.ui.UserProfileActivity;
import com.selveria.lt.util.HttpManager;
import com.selveria.lt.util.HttpParameters;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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

		ListView list = pullLatest(main);
		assertEquals(10, rows(list));
		int position = position(list, "洱海边的日落");
		View row = row(list, position);
		assertEquals("山里的阿青", text(row, R.id.txt_user_name));
		assertEquals("2014年05月", text(row, R.id.txt_time));
		assertEquals("洱海边的日落", text(row, R.id.txt_content));
		assertEquals("洱海公园", text(row, R.id.txt_place_name));
		assertEquals(2, ((ViewGroup) row.findViewById(R.id.flowlayout)).getChildCount());

		more(list);
		assertEquals(11, rows(list));

		row.findViewById(R.id.button_checkin_like).performClick();
		m_host.settle();
		assertEquals(1, detail(qing, cid).getInt("likecount"));
		assertEquals("1", text(row(list, position), R.id.button_checkin_like));

		((ViewGroup) row.findViewById(R.id.flowlayout)).getChildAt(1).performClick();
		m_host.settle();
		assertTrue(m_host.top() instanceof ImagePagerActivity);
		assertEquals("2/2", ((TextView) m_host.top().findViewById(R.id.text)).getText().toString());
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

		list.performItemClick(row, position, 0);
		m_host.settle();
		assertTrue(m_host.top() instanceof CheckinDetailActivity);
		assertTrue(m_host.describe(), m_host.describe().contains("洱海边的日落"));
	}

	@Test
	public void checkinDetailPagesCommentsRepliesLikesAndOpensRoute() throws Exception {
		Activity main = Jobs.signIn(m_host, "小王去旅行");
		String qing = otherUser(2000000002L, "山里的阿青");
		String zhou = otherUser(2000000003L, "老周");
		String rid = api("lt_add_route.php", null, "utoken", qing, "title", "大理七日").getJSONObject("route").getString("rid");
		long cid = checkin(qing, null, "ctext", "洱海边的日落", "rid", rid);
		for (int i = 1; i <= 11; i++) {
			api("lt_add_checkin_comment.php", null, "utoken", zhou, "cid", String.valueOf(cid), "comment", "评论" + i);
		}
		ListView latest = pullLatest(main);
		latest.performItemClick(row(latest, 1), 1, 0);
		m_host.settle();
		assertTrue(m_host.describe(), m_host.top() instanceof CheckinDetailActivity);
		ListView list = (ListView) m_host.top().findViewById(android.R.id.list);
		View head = row(list, 0);
		assertEquals(10, rows(list));
		rowWith(list, "评论11");
		more(list);
		assertEquals(11, rows(list));

		head.findViewById(R.id.button_checkin_comment).performClick();
		m_host.settle();
		assertEquals("写给 山里的阿青", text(dialog().getView(), R.id.txt_title));
		reply("路过看看");
		rowWith(list, "路过看看");
		assertEquals("12", text(head, R.id.button_checkin_comment));

		int position = position(list, "评论11");
		list.performItemClick(row(list, position), position, 0);
		m_host.settle();
		assertEquals("写给 老周", text(dialog().getView(), R.id.txt_title));
		reply("谢谢老周");
		assertEquals("回复 老周", text(rowWith(list, "谢谢老周"), R.id.txt_source));
		JSONObject replied = api("lt_query_checkin_comment.php", null, "utoken", qing, "cid", String.valueOf(cid))
				.getJSONArray("comments").getJSONObject(0);
		assertEquals("谢谢老周", replied.getString("content"));
		assertEquals("老周", replied.getString("re_nickname"));

		head.findViewById(R.id.button_checkin_comment).performClick();
		m_host.settle();
		reply("   ");
		assertNull(dialog());
		assertEquals(13, detail(qing, cid).getInt("commentcount"));

		head.findViewById(R.id.button_checkin_like).performClick();
		m_host.settle();
		assertEquals("1", text(head, R.id.button_checkin_like));
		assertEquals(1, detail(qing, cid).getInt("likecount"));

		head.findViewById(R.id.txt_route_title).performClick();
		m_host.settle();
		assertTrue(m_host.describe(), m_host.top() instanceof RouteTimeLineActivity);
		assertTrue(m_host.describe(), m_host.describe().contains("大理七日"));
	}

	@Test
	public void reportFromDetailRefusesEmptyReasonAndReachesServer() throws Exception {
		Activity main = Jobs.signIn(m_host, "小王去旅行");
		long cid = checkin(otherUser(2000000002L, "山里的阿青"), null, "ctext", "广告：低价机票");
		ListView latest = pullLatest(main);
		latest.performItemClick(row(latest, 1), 1, 0);
		m_host.settle();

		m_host.click(R.id.button_action_report);
		assertTrue(m_host.describe(), m_host.top() instanceof ReportActivity);
		m_host.type(R.id.edit_content, "  ");
		m_host.click(R.id.button_ok);
		assertEquals("请输入你的举报理由", Jobs.alert());
		assertTrue(StubServer.reports().isEmpty());

		m_host.type(R.id.edit_content, "广告");
		m_host.click(R.id.button_ok);
		assertEquals(Arrays.asList(cid + " " + AccountUtils.getUserId(main) + " 广告"), StubServer.reports());
		assertTrue(m_host.describe(), m_host.top() instanceof CheckinDetailActivity);
	}

	@Test
	public void inboxShowsCommentAndReplyRepliesAndOpens() throws Exception {
		// the device's Weibo account already has an account with a check-in and a comment
		StubServer.reset();
		StubServer.addUser(1000000001L, "小王去旅行");
		String me = api("lt_login.php", null, "weibo_uid", "1000000001").getString("utoken");
		String mine = String.valueOf(checkin(me, null, "ctext", "我的第一篇游记"));
		String qing = otherUser(2000000002L, "山里的阿青");
		String hers = String.valueOf(checkin(qing, null, "ctext", "苍山徒步"));
		String myComment = comment(me, hers, "好美", null);
		comment(qing, mine, "拍得真好", null);
		comment(qing, hers, "谢谢", myComment);

		m_host.launch();
		m_host.click(R.id.button_weibo_login);
		Activity main = m_host.top();
		assertTrue(m_host.describe(), main instanceof MainActivity);
		TextView badge = (TextView) main.findViewById(R.id.txt_count_text);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());

		m_host.click(R.id.tab_inbox);
		assertEquals(View.GONE, badge.getVisibility());
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.list_inbox)).getRefreshableView();
		assertEquals(2, rows(list));
		int position = position(list, "谢谢");
		View reply = row(list, position);
		assertEquals("回复我的评论: 好美", text(reply, R.id.txt_source));
		assertEquals("评论我的游记: 我的第一篇游记", text(rowWith(list, "拍得真好"), R.id.txt_source));

		reply.findViewById(R.id.button_reply).performClick();
		m_host.settle();
		assertEquals("写给 山里的阿青", text(dialog().getView(), R.id.txt_title));
		reply("不客气");
		JSONObject sent = api("lt_query_checkin_comment.php", null, "utoken", qing, "cid", hers)
				.getJSONArray("comments").getJSONObject(0);
		assertEquals("不客气", sent.getString("content"));
		assertEquals("山里的阿青", sent.getString("re_nickname"));

		position = position(list, "拍得真好");
		list.performItemClick(row(list, position), position, 0);
		m_host.settle();
		assertTrue(m_host.describe(), m_host.top() instanceof CheckinDetailActivity);
		assertTrue(m_host.describe(), m_host.describe().contains("我的第一篇游记"));
		m_host.back();

		reply.findViewById(R.id.txt_user_name).performClick();
		m_host.settle();
		assertTrue(m_host.describe(), m_host.top() instanceof UserProfileActivity);
		assertTrue(m_host.describe(), m_host.describe().contains("山里的阿青"));
	}

	@Test
	public void latestPullAfterMoreStartsAgainAtFirstPage() throws Exception {
		Activity main = Jobs.signIn(m_host, "小王去旅行");
		String qing = otherUser(2000000002L, "山里的阿青");
		for (int i = 1; i <= 11; i++) {
			checkin(qing, null, "ctext", "第" + i + "站");
		}
		ListView list = pullLatest(main);
		more(list);
		assertEquals(11, rows(list));
		checkin(qing, null, "ctext", "第12站");

		pullLatest(main);
		assertEquals(10, rows(list));
		rowWith(list, "第12站");
		more(list);
		assertEquals(12, rows(list));
	}

	@Test
	public void detailRefusesLongReplyAndShowsServerRefusals() throws Exception {
		Activity main = Jobs.signIn(m_host, "小王去旅行");
		String qing = otherUser(2000000002L, "山里的阿青");
		String cid = String.valueOf(checkin(qing, null, "ctext", "苍山徒步"));
		ListView latest = pullLatest(main);
		latest.performItemClick(row(latest, 1), 1, 0);
		m_host.settle();
		View head = row((ListView) m_host.top().findViewById(android.R.id.list), 0);

		head.findViewById(R.id.button_checkin_comment).performClick();
		m_host.settle();
		reply(new String(new char[141]).replace('\0', '好'));
		assertEquals("你写的太多了", ShadowToast.getTextOfLatestToast());
		assertEquals(0, detail(qing, Long.parseLong(cid)).getInt("commentcount"));

		api("lt_delete_checkin.php", null, "utoken", qing, "cid", cid);
		reply("好");
		assertEquals("游记不存在或已被删除", ShadowToast.getTextOfLatestToast());
		assertEquals("0", text(head, R.id.button_checkin_comment));

		m_host.click(R.id.button_action_report);
		m_host.type(R.id.edit_content, "广告");
		m_host.click(R.id.button_ok);
		assertEquals("游记不存在或已被删除", Jobs.alert());
		assertTrue(m_host.top() instanceof ReportActivity);
		assertTrue(m_host.top().findViewById(R.id.button_ok).isEnabled());
	}

	@Test
	public void listsShowServerRefusals() throws Exception {
		StubServer.reset();
		int uid = StubServer.addUser(1000000001L, "小王去旅行");
		String me = api("lt_login.php", null, "weibo_uid", "1000000001").getString("utoken");
		String qing = otherUser(2000000002L, "山里的阿青");
		String hers = String.valueOf(checkin(qing, null, "ctext", "苍山徒步"));
		comment(qing, hers, "谢谢", comment(me, hers, "好美", null));
		m_host.launch();
		m_host.click(R.id.button_weibo_login);
		Activity main = m_host.top();

		m_host.click(R.id.tab_inbox);
		ListView inbox = ((PullToRefreshListView) main.findViewById(R.id.list_inbox)).getRefreshableView();
		api("lt_delete_checkin.php", null, "utoken", qing, "cid", hers);
		inbox.performItemClick(row(inbox, 1), 1, 0);
		m_host.settle();
		assertEquals("游记不存在或已被删除", ShadowToast.getTextOfLatestToast());
		assertTrue(m_host.top() instanceof MainActivity);
		View spinner = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("inbox").getView()
				.findViewById(R.id.loading);
		assertEquals(View.GONE, spinner.getVisibility());

		StubServer.block(uid);
		m_host.click(R.id.tab_latest);
		PullToRefreshListView latest = (PullToRefreshListView) main.findViewById(R.id.list_latest_checkin);
		pull(latest);
		assertEquals("此用户已经被管理员屏蔽", ShadowToast.getTextOfLatestToast());
		assertFalse(latest.isRefreshing());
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

	/** Posts a comment on a check-in, replying to comment re when not null; returns its id. */
	private static String comment(String token, String cid, String text, String re) throws Exception {
		return api("lt_add_checkin_comment.php", null, "utoken", token, "cid", cid, "comment", text, "re_ccid",
				re == null ? "0" : re).getJSONObject("comment").getString("ccid");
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

	private ListView pullLatest(Activity main) {
		PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.list_latest_checkin);
		pull(ptr);
		return ptr.getRefreshableView();
	}

	/** The user taps "more" under the list. */
	private void more(ListView list) {
		int count = list.getAdapter().getCount();
		for (int i = count - list.getFooterViewsCount(); i < count; i++) {
			View more = row(list, i).findViewById(R.id.button_loadmore);
			if (more != null) {
				more.performClick();
			}
		}
		m_host.settle();
	}

	private DialogFragment dialog() {
		return (DialogFragment) ((FragmentActivity) m_host.top()).getSupportFragmentManager().findFragmentByTag("dialog");
	}

	/** The user writes text in the reply dialog and sends it. */
	private void reply(String text) {
		View dialog = dialog().getView();
		((EditText) dialog.findViewById(R.id.edit_content)).setText(text);
		dialog.findViewById(R.id.button_ok).performClick();
		m_host.settle();
	}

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

	/** The list position of the row showing this text. */
	private static int position(ListView list, String content) {
		for (int i = list.getHeaderViewsCount(); i < list.getHeaderViewsCount() + rows(list); i++) {
			if (content.equals(text(row(list, i), R.id.txt_content))) {
				return i;
			}
		}
		throw new AssertionError("no row shows " + content);
	}

	private static View rowWith(ListView list, String content) {
		return row(list, position(list, content));
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
