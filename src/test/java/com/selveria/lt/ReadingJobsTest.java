/*
 * Drives the reading side of the app end to end under Robolectric. Each test first builds its data
 * by calling the stub server's API directly: users, check-ins, comments, routes and deletions. It
 * then works the screens through an AppHost and checks both what the views show and what the
 * server holds afterwards. The feed, a check-in's detail page, the report screen and the inbox are
 * covered, including paging with a load-more step, likes, replies and the refusal messages the
 * server sends back. pullLatest and rowWith wrap the two steps most tests repeat: refreshing the
 * latest list, and finding a row by its text.
 */
package com.selveria.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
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

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {

	/**
	 * Built anew before every test, so no activity stack or screen state carries from one test
	 * into the next.
	 */
	private AppHost m_host;

	@Before
	public void setUp() {
		m_host = new AppHost();
	}

	@Test
	public void latestTabRefreshesPagesLikesAndOpens() throws Exception {
		Activity main = Jobs.signIn(m_host, "小王去旅行");
		String qing = Jobs.otherUser(2000000002L, "山里的阿青");
		// Ten check-ins plus the one posted below make eleven, one more than the first page holds.
		// The eleventh row only appears after the load-more step.
		for (int i = 1; i <= 10; i++) {
			Jobs.checkin(qing, "ctext", "第" + i + "站");
		}
		File photo = Jobs.photo();
		// The same photo file is passed twice, so the check-in carries two images. That is why the
		// row's flow layout has two children and the pager later reads 2/2.
		long cid = Jobs.checkin(qing, "ctext", "洱海边的日落", "pname", "洱海公园", "ctime", "2014-05-01 18:30:00",
				"lat", "25.6", "lng", "100.2", photo, photo);

		ListView list = pullLatest(main);
		// Eleven check-ins exist and page one shows ten, leaving one for the next page.
		assertEquals(10, Jobs.count(list));
		int position = Jobs.position(list, "洱海边的日落");
		View row = Jobs.row(list, position);
		assertEquals("山里的阿青", Jobs.text(row, R.id.txt_user_name));
		// The row shows the check-in time only down to year and month.
		assertEquals("2014年05月", Jobs.text(row, R.id.txt_time));
		assertEquals("洱海边的日落", Jobs.text(row, R.id.txt_content));
		assertEquals("洱海公园", Jobs.text(row, R.id.txt_place_name));
		assertEquals(2, ((ViewGroup) row.findViewById(R.id.flowlayout)).getChildCount());

		Jobs.more(m_host, list);
		assertEquals(11, Jobs.count(list));

		// The like is checked on the server's like count and on the label of the row at the same
		// position.
		Jobs.tap(m_host, row.findViewById(R.id.button_checkin_like));
		assertEquals(1, Jobs.detail(qing, cid).getInt("likecount"));
		assertEquals("1", Jobs.text(Jobs.row(list, position), R.id.button_checkin_like));

		// Tapping the second image opens the pager on that image, so its counter reads 2 of 2.
		Jobs.tap(m_host, ((ViewGroup) row.findViewById(R.id.flowlayout)).getChildAt(1));
		assertTrue(m_host.top() instanceof ImagePagerActivity);
		assertEquals("2/2", ((TextView) m_host.top().findViewById(R.id.text)).getText().toString());
		// Each back returns to the main screen, so the next tap can reuse the same row view.
		m_host.back();

		Jobs.tap(m_host, row.findViewById(R.id.txt_user_name));
		assertTrue(m_host.top() instanceof UserProfileActivity);
		assertTrue(m_host.describe(), m_host.describe().contains("山里的阿青"));
		m_host.back();

		Jobs.tap(m_host, row.findViewById(R.id.button_location));
		assertTrue(m_host.top() instanceof PlaceProfileActivity);
		assertTrue(m_host.describe(), m_host.describe().contains("洱海公园"));
		m_host.back();

		// A tap on the row itself, not on one of its buttons, opens the detail page.
		Jobs.tap(m_host, list, position);
		assertTrue(m_host.top() instanceof CheckinDetailActivity);
		assertTrue(m_host.describe(), m_host.describe().contains("洱海边的日落"));
	}

	@Test
	public void checkinDetailPagesCommentsRepliesLikesAndOpensRoute() throws Exception {
		Activity main = Jobs.signIn(m_host, "小王去旅行");
		String qing = Jobs.otherUser(2000000002L, "山里的阿青");
		String zhou = Jobs.otherUser(2000000003L, "老周");
		// The route belongs to the check-in's author; its title on the detail page is tapped at
		// the end to reach the route timeline.
		String rid = Jobs.api(qing, "lt_add_route.php", "title", "大理七日").getJSONObject("route").getString("rid");
		long cid = Jobs.checkin(qing, "ctext", "洱海边的日落", "rid", rid);
		// Eleven comments from a third user: the detail list counts ten rows before load-more and
		// eleven after.
		for (int i = 1; i <= 11; i++) {
			Jobs.api(zhou, "lt_add_checkin_comment.php", "cid", String.valueOf(cid), "comment", "评论" + i);
		}
		ListView latest = pullLatest(main);
		Jobs.tap(m_host, latest, 1);
		assertTrue(m_host.describe(), m_host.top() instanceof CheckinDetailActivity);
		ListView list = (ListView) m_host.top().findViewById(android.R.id.list);
		View head = Jobs.row(list, 0);
		assertEquals(10, Jobs.count(list));
		// The newest comment is already on page one, so comments are listed newest first.
		rowWith(list, "评论11");
		Jobs.more(m_host, list);
		assertEquals(11, Jobs.count(list));

		// Commenting from the head row writes to the check-in's author, as the dialog title shows.
		Jobs.tap(m_host, head.findViewById(R.id.button_checkin_comment));
		assertEquals("写给 山里的阿青", Jobs.text(Jobs.dialog(m_host).getView(), R.id.txt_title));
		Jobs.reply(m_host, "路过看看");
		rowWith(list, "路过看看");
		// The count goes from the 11 seeded comments to 12 with this one.
		assertEquals("12", Jobs.text(head, R.id.button_checkin_comment));

		int position = Jobs.position(list, "评论11");
		// Tapping a comment row replies to that comment's author, and the server stores that
		// author as re_nickname.
		Jobs.tap(m_host, list, position);
		assertEquals("写给 老周", Jobs.text(Jobs.dialog(m_host).getView(), R.id.txt_title));
		Jobs.reply(m_host, "谢谢老周");
		assertEquals("回复 老周", Jobs.text(rowWith(list, "谢谢老周"), R.id.txt_source));
		// The server also lists comments newest first, so index 0 is the reply just sent.
		JSONObject replied = Jobs.api(qing, "lt_query_checkin_comment.php", "cid", String.valueOf(cid))
				.getJSONArray("comments").getJSONObject(0);
		assertEquals("谢谢老周", replied.getString("content"));
		assertEquals("老周", replied.getString("re_nickname"));

		Jobs.tap(m_host, head.findViewById(R.id.button_checkin_comment));
		// A reply of only spaces closes the dialog without posting. The count stays at 13: 11
		// seeded comments plus the two replies.
		Jobs.reply(m_host, "   ");
		assertNull(Jobs.dialog(m_host));
		assertEquals(13, Jobs.detail(qing, cid).getInt("commentcount"));

		Jobs.tap(m_host, head.findViewById(R.id.button_checkin_like));
		assertEquals("1", Jobs.text(head, R.id.button_checkin_like));
		assertEquals(1, Jobs.detail(qing, cid).getInt("likecount"));

		// The route title in the head row opens the route timeline for that route.
		Jobs.tap(m_host, head.findViewById(R.id.txt_route_title));
		assertTrue(m_host.describe(), m_host.top() instanceof RouteTimeLineActivity);
		assertTrue(m_host.describe(), m_host.describe().contains("大理七日"));
	}

	@Test
	public void reportFromDetailRefusesEmptyReasonAndReachesServer() throws Exception {
		Activity main = Jobs.signIn(m_host, "小王去旅行");
		long cid = Jobs.checkin(Jobs.otherUser(2000000002L, "山里的阿青"), "ctext", "广告：低价机票");
		ListView latest = pullLatest(main);
		Jobs.tap(m_host, latest, 1);

		m_host.click(R.id.button_action_report);
		assertTrue(m_host.describe(), m_host.top() instanceof ReportActivity);
		// A reason of only spaces is refused with an alert, and no report reaches the server.
		m_host.type(R.id.edit_content, "  ");
		m_host.click(R.id.button_ok);
		assertEquals("请输入你的举报理由", Jobs.alert());
		assertTrue(StubServer.reports().isEmpty());

		m_host.type(R.id.edit_content, "广告");
		m_host.click(R.id.button_ok);
		// The server records one report: check-in id, reporter's user id and reason, joined by
		// spaces. The app then goes back to the detail page.
		assertEquals(Arrays.asList(cid + " " + AccountUtils.getUserId(main) + " 广告"), StubServer.reports());
		assertTrue(m_host.describe(), m_host.top() instanceof CheckinDetailActivity);
	}

	@Test
	public void inboxShowsCommentAndReplyRepliesAndOpens() throws Exception {
		// the device's Weibo account already has an account with a check-in and a comment
		StubServer.reset();
		// The server is set up directly instead of through signIn, so the account already has data
		// before the app logs in.
		StubServer.addUser(1000000001L, "小王去旅行");
		// Logging in through the API with no token yields the token used for this user's own
		// posts.
		String me = Jobs.api(null, "lt_login.php", "weibo_uid", "1000000001").getString("utoken");
		String mine = String.valueOf(Jobs.checkin(me, "ctext", "我的第一篇游记"));
		String qing = Jobs.otherUser(2000000002L, "山里的阿青");
		String hers = String.valueOf(Jobs.checkin(qing, "ctext", "苍山徒步"));
		// The id of this comment is passed below as re_ccid, making the other user's post a reply
		// to it.
		String myComment = comment(me, hers, "好美", null);
		// A comment on the user's own check-in and the reply below are the two items the inbox
		// badge counts.
		comment(qing, mine, "拍得真好", null);
		comment(qing, hers, "谢谢", myComment);

		m_host.launch();
		m_host.click(R.id.button_weibo_login);
		Activity main = m_host.top();
		assertTrue(m_host.describe(), main instanceof MainActivity);
		TextView badge = (TextView) main.findViewById(R.id.txt_count_text);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// The badge reads 2: the comment on the user's check-in and the reply to the user's
		// comment. The user's own comment is not counted.
		assertEquals("2", badge.getText().toString());

		m_host.click(R.id.tab_inbox);
		// Opening the inbox tab hides the badge.
		assertEquals(View.GONE, badge.getVisibility());
		ListView list = Jobs.list(main, R.id.list_inbox);
		assertEquals(2, Jobs.count(list));
		int position = Jobs.position(list, "谢谢");
		View reply = Jobs.row(list, position);
		// The source line tells a reply to the user's comment apart from a comment on the user's
		// check-in, quoting the text each refers to.
		assertEquals("回复我的评论: 好美", Jobs.text(reply, R.id.txt_source));
		assertEquals("评论我的游记: 我的第一篇游记", Jobs.text(rowWith(list, "拍得真好"), R.id.txt_source));

		// Replying from an inbox row writes back to that row's author, and the server stores the
		// reply on her check-in.
		Jobs.tap(m_host, reply.findViewById(R.id.button_reply));
		assertEquals("写给 山里的阿青", Jobs.text(Jobs.dialog(m_host).getView(), R.id.txt_title));
		Jobs.reply(m_host, "不客气");
		JSONObject sent = Jobs.api(qing, "lt_query_checkin_comment.php", "cid", hers)
				.getJSONArray("comments").getJSONObject(0);
		assertEquals("不客气", sent.getString("content"));
		assertEquals("山里的阿青", sent.getString("re_nickname"));

		position = Jobs.position(list, "拍得真好");
		// Tapping the comment row opens the user's own check-in, the one the comment was left on.
		Jobs.tap(m_host, list, position);
		assertTrue(m_host.describe(), m_host.top() instanceof CheckinDetailActivity);
		assertTrue(m_host.describe(), m_host.describe().contains("我的第一篇游记"));
		m_host.back();

		// The reply row view captured before is reused after going back.
		Jobs.tap(m_host, reply.findViewById(R.id.txt_user_name));
		assertTrue(m_host.describe(), m_host.top() instanceof UserProfileActivity);
		assertTrue(m_host.describe(), m_host.describe().contains("山里的阿青"));
	}

	@Test
	public void latestPullAfterMoreStartsAgainAtFirstPage() throws Exception {
		Activity main = Jobs.signIn(m_host, "小王去旅行");
		String qing = Jobs.otherUser(2000000002L, "山里的阿青");
		// Eleven check-ins: page one holds ten, and one load-more makes eleven.
		for (int i = 1; i <= 11; i++) {
			Jobs.checkin(qing, "ctext", "第" + i + "站");
		}
		ListView list = pullLatest(main);
		Jobs.more(m_host, list);
		assertEquals(11, Jobs.count(list));
		Jobs.checkin(qing, "ctext", "第12站");

		// A pull after load-more starts again at page one: ten rows, with the twelfth check-in
		// among them. One more load-more then reaches all twelve.
		pullLatest(main);
		assertEquals(10, Jobs.count(list));
		rowWith(list, "第12站");
		Jobs.more(m_host, list);
		assertEquals(12, Jobs.count(list));
	}

	@Test
	public void detailRefusesLongReplyAndShowsServerRefusals() throws Exception {
		Activity main = Jobs.signIn(m_host, "小王去旅行");
		String qing = Jobs.otherUser(2000000002L, "山里的阿青");
		String cid = String.valueOf(Jobs.checkin(qing, "ctext", "苍山徒步"));
		ListView latest = pullLatest(main);
		Jobs.tap(m_host, latest, 1);
		View head = Jobs.row((ListView) m_host.top().findViewById(android.R.id.list), 0);

		Jobs.tap(m_host, head.findViewById(R.id.button_checkin_comment));
		// new char[141] holds NUL characters, each replaced to give 141 copies of one character.
		// The app refuses this with a toast before anything is posted.
		Jobs.reply(m_host, new String(new char[141]).replace('\0', '好'));
		assertEquals("你写的太多了", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Jobs.detail(qing, Long.parseLong(cid)).getInt("commentcount"));

		// No new tap follows: the dialog stays open after the length refusal, so this reply goes
		// through the same dialog.
		Jobs.api(qing, "lt_delete_checkin.php", "cid", cid);
		Jobs.reply(m_host, "好");
		assertEquals("游记不存在或已被删除", ShadowToast.getTextOfLatestToast());
		// After the server refuses, the comment count on the head row is left at 0.
		assertEquals("0", Jobs.text(head, R.id.button_checkin_comment));

		m_host.click(R.id.button_action_report);
		m_host.type(R.id.edit_content, "广告");
		m_host.click(R.id.button_ok);
		// On a deleted check-in the report shows the server's message. The report screen stays
		// open with its OK button enabled again.
		assertEquals("游记不存在或已被删除", Jobs.alert());
		assertTrue(m_host.top() instanceof ReportActivity);
		assertTrue(m_host.top().findViewById(R.id.button_ok).isEnabled());
	}

	@Test
	public void listsShowServerRefusals() throws Exception {
		StubServer.reset();
		// The user id is kept to block this account later in the test.
		int uid = StubServer.addUser(1000000001L, "小王去旅行");
		String me = Jobs.api(null, "lt_login.php", "weibo_uid", "1000000001").getString("utoken");
		String qing = Jobs.otherUser(2000000002L, "山里的阿青");
		String hers = String.valueOf(Jobs.checkin(qing, "ctext", "苍山徒步"));
		// The inner call posts the user's comment and returns its id, which makes the outer post a
		// reply to it.
		comment(qing, hers, "谢谢", comment(me, hers, "好美", null));
		m_host.launch();
		m_host.click(R.id.button_weibo_login);
		Activity main = m_host.top();

		m_host.click(R.id.tab_inbox);
		ListView inbox = Jobs.list(main, R.id.list_inbox);
		// The check-in is deleted after the inbox has loaded, so tapping its row gets the server's
		// refusal.
		Jobs.api(qing, "lt_delete_checkin.php", "cid", hers);
		Jobs.tap(m_host, inbox, 1);
		assertEquals("游记不存在或已被删除", ShadowToast.getTextOfLatestToast());
		assertTrue(m_host.top() instanceof MainActivity);
		// After the refusal the inbox fragment's loading view must be hidden again.
		View spinner = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("inbox").getView()
				.findViewById(R.id.loading);
		assertEquals(View.GONE, spinner.getVisibility());

		// Once the account is blocked, refreshing the latest list shows the server's message and
		// the list stops refreshing.
		StubServer.block(uid);
		m_host.click(R.id.tab_latest);
		PullToRefreshListView latest = (PullToRefreshListView) main.findViewById(R.id.list_latest_checkin);
		Jobs.pull(m_host, latest);
		assertEquals("此用户已经被管理员屏蔽", ShadowToast.getTextOfLatestToast());
		assertFalse(latest.isRefreshing());
	}

	/** Posts a comment on a check-in, replying to comment re when not null; returns its id. */
	private static String comment(String token, String cid, String text, String re) throws Exception {
		// A null re is sent as re_ccid 0, which these tests use for a comment that replies to no
		// other comment.
		return Jobs.api(token, "lt_add_checkin_comment.php", "cid", cid, "comment", text, "re_ccid",
				re == null ? "0" : re).getJSONObject("comment").getString("ccid");
	}

	// ---- screens

	private ListView pullLatest(Activity main) {
		PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.list_latest_checkin);
		Jobs.pull(m_host, ptr);
		// Returns the inner ListView of the pull-to-refresh list, the same view on every call, so
		// callers can keep it across pulls.
		return ptr.getRefreshableView();
	}

	private static View rowWith(ListView list, String content) {
		// Looks up the row by its content text, then returns the view at that position.
		return Jobs.row(list, Jobs.position(list, content));
	}
}
