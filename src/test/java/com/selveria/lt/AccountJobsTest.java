/*
 * Drives the sign-up, sign-in and account screens end to end under Robolectric against StubServer,
 * checking results both on screen and through Jobs.apiAsMe, which posts to the server as the
 * signed-in user. Most tests reach their starting state through the app's own screens via
 * Jobs.signIn, then use hoursPass to age the stored profile refresh time and both token deadlines.
 * tearDown clears the two system properties that reconnectingWithAnotherAccountIsRefused sets, so
 * they cannot change what later tests authorize.
 */
package com.selveria.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.account.TQQToken;
import com.selveria.lt.account.TQQTokenKeeper;
import com.selveria.lt.account.WeiboToken;
import com.selveria.lt.account.WeiboTokenKeeper;
import com.selveria.lt.host.AppHost;
import com.selveria.lt.server.StubServer;
import com.selveria.lt.ui.AboutActivity;
import com.selveria.lt.ui.AddCheckinActivity;
import com.selveria.lt.ui.ConnectTQQActivity;
import com.selveria.lt.ui.ConnectWeiboActivity;
import com.selveria.lt.ui.CreditActivity;
import com.selveria.lt.ui.EditProfileActivity;
import com.selveria.lt.ui.FeedbackActivity;
import com.selveria.lt.ui.LoginActivity;
import com.selveria.lt.ui.MainActivity;
import com.selveria.lt.ui.SettingActivity;
import com.selveria.lt.ui.SignupWeiboActivity;
import com.selveria.lt.ui.fragment.InboxFragment;
import com.selveria.lt.ui.fragment.LatestCheckinListFragment;
import com.selveria.lt.ui.fragment.MeFragment;
import com.selveria.lt.ui.fragment.NearbyPlaceFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Every step acts through this host, and assertions read top() after each action to see which
	 * screen that action led to.
	 */
	private AppHost m_host;

	@Before
	public void setUp() {
		m_host = new AppHost();
		// Tests that don't begin with Jobs.signIn, such as the first-sign-in test, rely on this
		// reset instead.
		StubServer.reset();
	}

	@After
	public void tearDown() {
		// Cleared after every test, even a failing one, because a leftover value would change
		// which accounts later tests get back.
		System.clearProperty("weibo.uid");
		System.clearProperty("tqq.openid");
	}

	@Test
	public void firstSignInPrefillsFromWeiboAndSignsUp() throws Exception {
		// Gives Weibo account 1000000001 the name and gender "f" that the sign-up form should
		// prefill; the server check at the end expects gender 2 for it.
		StubServer.weiboUser(1000000001L, "旅行者小王", "f");
		assertTrue(m_host.launch() instanceof LoginActivity);

		m_host.click(R.id.button_weibo_login);

		// A Weibo account with no user on the server yet must land on the sign-up form, not
		// MainActivity; describe() supplies the failure message.
		assertTrue(m_host.describe(), m_host.top() instanceof SignupWeiboActivity);
		EditText nickname = (EditText) m_host.top().findViewById(R.id.edit_nickname);
		assertEquals("旅行者小王", nickname.getText().toString());
		assertEquals("性别: 女", Jobs.text(m_host.top(), R.id.button_edit_gender));
		assertNotNull(((ImageView) m_host.top().findViewById(R.id.image_user_avatar)).getDrawable());

		// with two crop apps the user is asked for one; cancelling leaves the gallery photo alone
		ComponentName crop = new ComponentName("com.example.crop", "com.example.crop.CropActivity");
		// Makes the CROP intent resolvable to one more activity, so the app offers a chooser of
		// crop apps instead of starting one directly.
		shadowOf(m_host.top().getPackageManager()).addActivityIfNotPresent(crop);
		shadowOf(m_host.top().getPackageManager()).addIntentFilterForActivity(crop,
				new IntentFilter("com.android.camera.action.CROP", "image/*"));
		m_host.click(R.id.image_user_avatar);
		// Item 1 of the avatar dialog starts the gallery; the reply answers it with a photo
		// inserted through the shadow content resolver.
		Jobs.choose(m_host, 1);
		ContentValues photo = new ContentValues();
		photo.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_0001.jpg");
		Uri picked = m_host.top().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
		m_host.reply(Activity.RESULT_OK, new Intent().setData(picked));
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		m_host.settle();
		// Each delete the resolver recorded is compared with the picked URI, so cancelling the
		// crop chooser must not have removed the user's photo.
		for (ShadowContentResolver.DeleteStatement delete : shadowOf(m_host.top().getContentResolver()).getDeleteStatements()) {
			assertFalse("the gallery photo was deleted", picked.equals(delete.getUri()));
		}

		// One character is below the 2 to 20 range that the alert names, so sign-up must stay on
		// the form.
		m_host.type(R.id.edit_nickname, "王");
		m_host.click(R.id.button_signup);
		assertTrue(m_host.top() instanceof SignupWeiboActivity);
		assertEquals("昵称须在2-20个字之间", Jobs.alert());

		m_host.type(R.id.edit_nickname, "小王去旅行");
		// the device turns: the screen is made again and keeps what the user typed
		m_host.top().recreate();
		m_host.settle();
		assertEquals("小王去旅行", Jobs.text(m_host.top(), R.id.edit_nickname));
		m_host.click(R.id.button_signup);
		assertTrue(m_host.describe(), m_host.top() instanceof MainActivity);
		// Unlike the level-up dialog in startWithOldProfileRefreshesItAndShowsLevelUp, no dialog
		// fragment should appear right after sign-up.
		assertNull(Jobs.dialog(m_host));
		m_host.click(R.id.tab_me);
		assertEquals("小王去旅行", Jobs.text(m_host.top(), R.id.txt_user_name));
		// Gender 2 comes from the Weibo "f", and the avatar is not the default avatar.png even
		// though the gallery pick was cancelled.
		JSONObject user = Jobs.apiAsMe("lt_query_my_profile.php").getJSONObject("user");
		assertEquals(2, user.getInt("gender"));
		assertFalse(user.getString("avatar").endsWith("avatar.png"));
	}

	@Test
	public void returningSignInGoesStraightToMainAndBlockedIsRefused() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		// The uid is read while the device is still signed in, because apiAsMe posts with the
		// device's user token.
		int uid = Jobs.apiAsMe("lt_query_my_profile.php").getJSONObject("user").getInt("uid");
		logout();

		m_host.click(R.id.button_weibo_login);
		// An account the server already knows skips the sign-up form entirely.
		assertTrue(m_host.describe(), m_host.top() instanceof MainActivity);
		m_host.click(R.id.tab_me);
		assertEquals("小王去旅行", Jobs.text(m_host.top(), R.id.txt_user_name));

		logout();
		// After the block, the same sign-in must stay on LoginActivity and show the
		// blocked-by-administrator alert.
		StubServer.block(uid);
		m_host.click(R.id.button_weibo_login);
		assertTrue(m_host.top() instanceof LoginActivity);
		assertEquals("此用户已经被管理员屏蔽", Jobs.alert());
	}

	@Test
	public void startWithOldProfileRefreshesItAndShowsLevelUp() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		// The check-in is made through the API, so the app's cached profile is behind; two hours
		// of age make the launch refresh it, showing level 1 and a count of 1.
		Jobs.apiAsMe("lt_add_checkin.php", "ctext", "到此一游");
		hoursPass(2);

		Activity main = m_host.launch();

		assertTrue(m_host.describe(), main instanceof MainActivity);
		View dialog = Jobs.dialog(m_host).getView();
		assertEquals("1级", ((TextView) dialog.findViewById(R.id.txt_content)).getText().toString());
		m_host.click(R.id.tab_me);
		assertEquals("1", Jobs.text(m_host.top(), R.id.txt_checkin_count));
	}

	@Test
	public void mainScreenTabsBadgeAndVersionCheck() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		// A comment from another user on this check-in gives one unread item, expected as the
		// badge "1" on launch.
		int cid = Jobs.apiAsMe("lt_add_checkin.php", "ctext", "到此一游").getJSONObject("checkin").getInt("cid");
		String other = Jobs.otherUser(2000000002L, "路人甲");
		Jobs.api(other, "lt_add_checkin_comment.php", "cid", String.valueOf(cid), "comment", "真好看");
		// The server then offers version 2; the launch is expected to log its download URL as the
		// first MainActivity log entry.
		StubServer.setVersion(2, "http://download.example/lt-2.apk");
		hoursPass(2);

		MainActivity main = (MainActivity) m_host.launch();

		assertTrue(ShadowLog.getLogsForTag("MainActivity").toString(),
				ShadowLog.getLogsForTag("MainActivity").get(0).msg.contains("http://download.example/lt-2.apk"));
		TextView badge = (TextView) main.findViewById(R.id.txt_count_text);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		int[] ids = { R.id.tab_latest, R.id.tab_nearby, R.id.tab_inbox, R.id.tab_me };
		Class<?>[] shown = { LatestCheckinListFragment.class, NearbyPlaceFragment.class, InboxFragment.class, MeFragment.class };
		// Each tab must show its own fragment class under the host's current tag and be marked
		// selected; visiting them clears the badge.
		for (int i = 0; i < ids.length; i++) {
			m_host.click(ids[i]);
			assertEquals(shown[i], main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag()).getClass());
			assertTrue(main.findViewById(ids[i]).isSelected());
		}
		assertEquals(View.GONE, badge.getVisibility());

		m_host.click(R.id.tab_write);
		assertTrue(m_host.top() instanceof AddCheckinActivity);
		m_host.click(R.id.button_goback);
		assertTrue(m_host.top() instanceof MainActivity);
	}

	@Test
	public void settingsShowBindingsConnectTencentReconnectAndLogOut() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		openSettings();
		// The Weibo binding shows the account name and no status line, while Tencent shows the
		// not-bound status.
		assertEquals("新浪微博 (微博用户1000000001)", Jobs.text(m_host.top(), R.id.button_setting_weibo_status));
		assertEquals(View.GONE, m_host.top().findViewById(R.id.txt_setting_weibo_status).getVisibility());
		assertEquals("腾讯微博", Jobs.text(m_host.top(), R.id.button_setting_tqq_status));
		assertEquals("未绑定", Jobs.text(m_host.top(), R.id.txt_setting_tqq_status));

		// Confirming the Tencent dialog binds the device's Tencent account; its nickname appears
		// on the button and its openid on the server.
		m_host.click(R.id.button_setting_tqq_status);
		m_host.click(R.id.button_ok);
		assertTrue(m_host.top() instanceof SettingActivity);
		assertEquals("腾讯微博 (device-tqq-nick)", Jobs.text(m_host.top(), R.id.button_setting_tqq_status));
		assertEquals(View.GONE, m_host.top().findViewById(R.id.txt_setting_tqq_status).getVisibility());
		assertEquals("device-tqq-openid", tencentOnServer().getString("openid"));

		// 31 days pushes both token deadlines into the past; returning from About shows the
		// Tencent expiry without reopening settings, and reopening shows the Weibo expiry too.
		hoursPass(31 * 24);
		m_host.click(R.id.button_setting_about);
		m_host.click(R.id.button_goback);
		assertEquals(View.VISIBLE, m_host.top().findViewById(R.id.txt_setting_tqq_status).getVisibility());
		assertEquals("授权已到期", Jobs.text(m_host.top(), R.id.txt_setting_tqq_status));
		m_host.click(R.id.button_goback);
		openSettings();
		assertEquals("授权过期", Jobs.text(m_host.top(), R.id.txt_setting_weibo_status));
		assertEquals("授权已到期", Jobs.text(m_host.top(), R.id.txt_setting_tqq_status));
		// Refreshing the Tencent token and reconnecting Weibo must each bring the user back to
		// SettingActivity with that expiry notice hidden.
		m_host.click(R.id.button_setting_tqq_status);
		m_host.click(R.id.button_refresh_token);
		assertTrue(m_host.describe(), m_host.top() instanceof SettingActivity);
		assertEquals(View.GONE, m_host.top().findViewById(R.id.txt_setting_tqq_status).getVisibility());
		m_host.click(R.id.button_setting_weibo_status);
		assertTrue(m_host.top() instanceof ConnectWeiboActivity);
		m_host.click(R.id.button_ok);
		assertTrue(m_host.describe(), m_host.top() instanceof SettingActivity);
		assertEquals(View.GONE, m_host.top().findViewById(R.id.txt_setting_weibo_status).getVisibility());

		// Cancel in the Tencent dialog unbinds: the status returns to not bound and the server
		// drops the tqq entry.
		m_host.click(R.id.button_setting_tqq_status);
		m_host.click(R.id.button_cancel);
		assertEquals("未绑定", Jobs.text(m_host.top(), R.id.txt_setting_tqq_status));
		assertNull(tencentOnServer());

		m_host.click(R.id.button_goback);
		m_host.click(R.id.tab_write);
		m_host.type(R.id.edit_checkin_text, "还没写完的游记");
		// A long press on the check-in button with item 1 keeps the text as a draft, so logout
		// first asks to discard it and then asks for confirmation.
		m_host.top().findViewById(R.id.button_ok).performLongClick();
		Jobs.choose(m_host, 1);
		openSettings();
		m_host.click(R.id.button_setting_logout);
		assertEquals("你草稿箱中还有未处理的游记，是否丢弃", Jobs.alert());
		Jobs.confirm(m_host);
		assertEquals("确认注销当前用户", Jobs.alert());
		Jobs.confirm(m_host);
		assertTrue(m_host.top() instanceof LoginActivity);
		// Logging out through both dialogs leaves no draft behind.
		assertEquals(0, AccountUtils.getDraftCount(m_host.top()));
	}

	@Test
	public void editProfileIsSavedOnServerAndShownOnMeTab() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_setting_profile);
		assertEquals("小王去旅行", Jobs.text(m_host.top(), R.id.edit_nickname));

		m_host.type(R.id.edit_nickname, "老王去旅行");
		m_host.type(R.id.edit_memo, "走遍千山万水");
		m_host.click(R.id.button_edit_gender);
		// Item 1 of the gender dialog gives gender 2 on the server, as the assertions below
		// expect.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		m_host.click(R.id.image_user_avatar);
		Jobs.choose(m_host, 1);
		ContentValues photo = new ContentValues();
		photo.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_0001.jpg");
		photo.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The first reply answers the gallery request (ACTION_GET_CONTENT), the second answers the
		// crop request with a 192×192 bitmap under "data".
		Intent gallery = m_host.reply(Activity.RESULT_OK, new Intent().setData(
				m_host.top().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo)));
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		Bitmap cropped = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xff3366cc);
		Intent crop = m_host.reply(Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		m_host.click(R.id.button_save);

		assertTrue(m_host.describe(), m_host.top() instanceof MainActivity);
		assertEquals("老王去旅行", Jobs.text(m_host.top(), R.id.txt_user_name));
		JSONObject user = Jobs.apiAsMe("lt_query_my_profile.php").getJSONObject("user");
		assertEquals("老王去旅行", user.getString("nickname"));
		assertEquals(2, user.getInt("gender"));
		assertEquals("走遍千山万水", user.getString("memo"));
		assertFalse(user.getString("avatar").endsWith("avatar.png"));
		// The avatar the app stores locally must match the profileavatar the server now returns.
		assertEquals(user.getString("profileavatar"), AccountUtils.getProfileAvatar(m_host.top()));
	}

	@Test
	public void feedbackIsPostedAsWeiboStatusAndAboutAndCreditsOpen() {
		Jobs.signIn(m_host, "小王去旅行");
		openSettings();
		m_host.click(R.id.button_setting_feedback);
		// Sending with empty text stays on FeedbackActivity with the prompt to enter feedback.
		m_host.click(R.id.button_ok);
		assertTrue(m_host.top() instanceof FeedbackActivity);
		assertEquals("请输入你的意见或建议", Jobs.alert());

		m_host.type(R.id.edit_content, "地图加载有点慢");
		m_host.click(R.id.button_ok);
		assertTrue(m_host.describe(), m_host.top() instanceof SettingActivity);
		// The feedback goes out as exactly one Weibo status: the text wrapped in a topic tag and
		// an @-mention.
		assertEquals("[#意见反馈#地图加载有点慢@示例应用]", StubServer.statuses().toString());

		m_host.click(R.id.button_setting_about);
		assertTrue(m_host.top() instanceof AboutActivity);
		m_host.click(R.id.button_goback);
		m_host.click(R.id.button_setting_credit);
		assertTrue(m_host.top() instanceof CreditActivity);
		m_host.click(R.id.button_goback);
		assertTrue(m_host.top() instanceof SettingActivity);
	}

	@Test
	public void reconnectingWithAnotherAccountIsRefused() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		openSettings();
		m_host.click(R.id.button_setting_tqq_status);
		m_host.click(R.id.button_ok);
		hoursPass(31 * 24);
		m_host.click(R.id.button_goback);
		openSettings();
		// With both tokens expired, these properties make the next authorizations return other
		// accounts; the app must refuse both and keep the original Tencent openid on the server.
		System.setProperty("weibo.uid", "1000000999");
		System.setProperty("tqq.openid", "another-tqq-openid");

		m_host.click(R.id.button_setting_weibo_status);
		m_host.click(R.id.button_ok);
		assertTrue(m_host.top() instanceof ConnectWeiboActivity);
		assertEquals("你刚刚授权的微博账号不是登录路探的账号", Jobs.alert());
		m_host.click(R.id.button_goback);
		assertEquals("授权过期", Jobs.text(m_host.top(), R.id.txt_setting_weibo_status));

		m_host.click(R.id.button_setting_tqq_status);
		m_host.click(R.id.button_refresh_token);
		assertTrue(m_host.top() instanceof ConnectTQQActivity);
		assertEquals("你刚刚授权的腾讯微博账号不是当前连接到路探的账号", Jobs.alert());
		assertEquals("device-tqq-openid", tencentOnServer().getString("openid"));
	}

	@Test
	public void editedNicknameTakenByAnotherUserIsRefusedByServer() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		// Another user already holds the nickname that the edit below tries to take.
		StubServer.addUser(2000000002L, "路人甲");
		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_setting_profile);

		m_host.type(R.id.edit_nickname, "路人甲");
		m_host.click(R.id.button_save);

		assertTrue(m_host.top() instanceof EditProfileActivity);
		assertEquals("该昵称已被使用", Jobs.alert());
		// After the refusal the save button is enabled again so the user can retry, and the server
		// keeps the old nickname.
		assertTrue(((Button) m_host.top().findViewById(R.id.button_save)).isEnabled());
		assertEquals("小王去旅行", Jobs.apiAsMe("lt_query_my_profile.php").getJSONObject("user").getString("nickname"));
	}

	@Test
	public void failedRefreshOrExpiredWeiboStillLetTheUserOn() throws Exception {
		Jobs.signIn(m_host, "小王去旅行");
		// Blocked plus 31 days: the launch still reaches MainActivity, and the failed refresh
		// shows only as a toast.
		StubServer.block(Jobs.apiAsMe("lt_query_my_profile.php").getJSONObject("user").getInt("uid"));
		hoursPass(31 * 24);

		assertTrue(m_host.launch() instanceof MainActivity);
		assertTrue(ShadowToast.showedToast("此用户已经被管理员屏蔽"));

		openSettings();
		m_host.click(R.id.button_setting_feedback);
		m_host.type(R.id.edit_content, "反馈");
		m_host.click(R.id.button_ok);
		// With the Weibo token expired, feedback is refused with the re-authorize alert and no
		// status is posted.
		assertEquals("微博账号授权已过期，请在设置中重新授权", Jobs.alert());
		assertTrue(StubServer.statuses().isEmpty());
	}

	/**
	 * The device's clock moves on (Robolectric does not move System.currentTimeMillis): the times
	 * the app stored, the last profile refresh and the Weibo and Tencent deadlines, move back.
	 */
	private void hoursPass(long hours) {
		Context context = m_host.top();
		// hours is long, so 31 × 24 = 744 hours gives 2,678,400,000 ms without the int overflow
		// that value would cause.
		long shift = hours * 3600 * 1000;
		SharedPreferences profile = context.getSharedPreferences("com_selveria_android_profile", Context.MODE_PRIVATE);
		// A missing value defaults to 0 and goes negative, which still reads as long ago; commit()
		// writes before the next launch reads it.
		profile.edit().putLong("my_profile_update", profile.getLong("my_profile_update", 0) - shift).commit();
		// Each token is read, its deadline moved back by the same shift, then written back, so
		// every stored deadline ages together.
		WeiboToken weibo = WeiboTokenKeeper.readToken(context);
		weibo.setDeadline(weibo.getDeadline() - shift);
		WeiboTokenKeeper.keepAccessToken(context, weibo);
		TQQToken tencent = TQQTokenKeeper.readToken(context);
		tencent.setDeadline(tencent.getDeadline() - shift);
		TQQTokenKeeper.keepAccessToken(context, tencent);
	}

	private void openSettings() {
		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_action_setting);
		assertTrue(m_host.describe(), m_host.top() instanceof SettingActivity);
	}

	/**
	 * Confirms only one dialog, so it fits only when no draft is waiting; a draft adds a discard
	 * question first.
	 */
	private void logout() {
		openSettings();
		m_host.click(R.id.button_setting_logout);
		Jobs.confirm(m_host);
		assertTrue(m_host.describe(), m_host.top() instanceof LoginActivity);
	}

	/** The Tencent binding the server holds for the signed-in user, or null. */
	private JSONObject tencentOnServer() throws Exception {
		// optJSONObject gives null when the server has no tqq entry, which is how an unbound
		// Tencent account shows.
		return Jobs.apiAsMe("lt_query_my_profile.php").getJSONObject("social").optJSONObject("tqq");
	}
}
