/*
 * Works the writing side end to end. It covers filling in the write screen (gallery photos, a new
 * place on the map, a route, a time and sharing switches), posting it, saving drafts, and editing,
 * deleting and batch-uploading drafts. It also checks how rotated photos are scaled and the
 * nine-photo limit of the gallery. Helpers write real JPEG files and register them in the media
 * store so the gallery lists them. Tests then check the posted data on the stub server, the
 * notification text and the lists. The class runs in Robolectric's native graphics mode, so images
 * are really decoded and scaled.
 */
package com.selveria.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TimePicker;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.host.AppHost;
import com.selveria.lt.server.StubServer;
import com.selveria.lt.service.CheckinService;
import com.selveria.lt.ui.AddCheckinActivity;
import com.selveria.lt.ui.DraftActivity;
import com.selveria.lt.ui.ImageSelectActivity;
import com.selveria.lt.ui.MainActivity;
import com.selveria.lt.ui.fragment.ImagePreviewFragment;
import com.selveria.lt.util.BitmapUtils;
import com.selveria.lt.util.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Writing: write and post a check-in, save it as a draft, and work through the drafts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WritingJobsTest {

	/**
	 * Built anew before each test, so each one starts at launch.
	 */
	private AppHost m_host;

	@Before
	public void setUp() {
		m_host = new AppHost();
	}

	@Test
	public void writeAndPostWithPhotoNewPlaceRouteTimeAndShares() throws Exception {
		// A 1600 by 1200 photo with no rotation; the server later serves it at 800 by 600.
		photo("lake.jpg", 1600, 1200, 0);
		Jobs.signIn(m_host, "小王去旅行");
		m_host.click(R.id.tab_write);
		// Posting with no text and no photo is refused with a toast, and the write screen stays.
		m_host.click(R.id.button_ok);
		assertTrue(m_host.top() instanceof AddCheckinActivity);
		assertEquals("写些文字，或是上传几幅照片吧。", ShadowToast.getTextOfLatestToast());

		openGallery();
		AdapterView<?> grid = (AdapterView<?>) m_host.top().findViewById(R.id.gridView1);
		// A long click on a gallery photo is handled and, once settled, shows the preview dialog.
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0));
		m_host.settle();
		assertTrue(Jobs.dialog(m_host) instanceof ImagePreviewFragment);
		// A plain tap selects the photo, and OK takes the selection back to the write screen.
		Jobs.tap(m_host, grid, 0);
		m_host.click(R.id.button_ok);
		m_host.type(R.id.edit_checkin_text, "西湖边上");

		m_host.click(R.id.button_select_place);
		m_host.click(R.id.button_add_place);
		SupportMapFragment map = (SupportMapFragment) ((FragmentActivity) m_host.top()).getSupportFragmentManager()
				.findFragmentById(R.id.map_add_place);
		// The map camera is moved before naming the place, and the new place is saved at that
		// point.
		map.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
				.target(new LatLng(30.26, 120.15)).zoom(18).build()));
		m_host.type(R.id.edit_place_name, "断桥");
		m_host.click(R.id.button_ok);

		m_host.click(R.id.button_select_route);
		m_host.click(R.id.button_add);
		m_host.type(R.id.edit_content, "江南之旅");
		m_host.click(R.id.button_save);
		// Picks the route just created, which then shows on the write screen's route button.
		Jobs.tap(m_host, Jobs.list(m_host.top(), R.id.listMyRoute), 1);

		m_host.click(R.id.button_select_time);
		// DatePicker months count from zero, so month index 4 is the fifth month, shown as 05.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.DatePicker)).updateDate(2013, 4, 1);
		((TimePicker) dialog.findViewById(R.id.TimePicker)).setHour(9);
		((TimePicker) dialog.findViewById(R.id.TimePicker)).setMinute(30);
		dialog.findViewById(R.id.SetDateTime).performClick();

		m_host.click(R.id.button_share_weibo);
		m_host.click(R.id.button_share_tqq);
		// Turning on the second share target without a connected account shows this alert.
		assertEquals("你还没有连接腾讯微博", Jobs.alert());
		Jobs.confirm(m_host);
		m_host.click(R.id.button_ok);
		// After the alert is confirmed and OK is clicked, a second tap shows the button's text in
		// white.
		m_host.click(R.id.button_share_tqq);
		int white = m_host.top().getResources().getColor(R.color.white);
		assertEquals(white, ((Button) m_host.top().findViewById(R.id.button_share_tqq)).getCurrentTextColor());
		// describe gives the visible texts of the top screen joined by " | ", so the whole
		// filled-in form is checked at once.
		assertEquals("AddCheckinActivity | 返回 | 写游记 | 发布 | 西湖边上 | 断桥 | 江南之旅 | 2013-05-01 09:30 | 分享到 | 新浪微博 | 腾讯微博",
				m_host.describe());
		m_host.click(R.id.button_ok);

		assertTrue(m_host.top() instanceof MainActivity);
		// notice also asserts that exactly one notification is shown.
		assertEquals("你的游记已发送成功", notice());
		View row = Jobs.rows(m_host.top().findViewById(R.id.list_latest_checkin)).get(0);
		assertEquals("西湖边上", Jobs.text(row, R.id.txt_content));
		assertEquals("断桥", Jobs.text(row, R.id.txt_place_name));
		assertEquals("来自《江南之旅》", Jobs.text(row, R.id.txt_route_title));
		assertEquals("2013年05月", Jobs.text(row, R.id.txt_time));
		// The photo URLs are read from the tag of the first image view in the row.
		String[] photos = (String[]) ((ViewGroup) row.findViewById(R.id.flowlayout)).getChildAt(0).getTag(R.id.tag_image_urls);
		BufferedImage served = ImageIO.read(new URL(photos[0]));
		// 1600 by 1200 scaled to 800 across keeps the ratio: 1200 / 2 = 600.
		assertEquals(800, served.getWidth());
		assertEquals(600, served.getHeight());
		// The place id from the location button's tag is used to ask the server for check-ins at
		// that place.
		int pid = (Integer) row.findViewById(R.id.button_location).getTag(R.id.tag_place_id);
		JSONObject atPlace = Jobs.checkins(Constants.URL.QUERY_PLACE_CHECKIN, "pid", pid).getJSONObject(0);
		assertEquals("断桥", atPlace.getString("pname"));
		assertEquals(30.26, atPlace.getDouble("lat"), 0.001);
		// Only the minute is fixed by the picker, so the seconds are not checked.
		assertTrue(atPlace.getString("ctime").startsWith("2013-05-01 09:30:"));
		// One share post was recorded, carrying the check-in text.
		assertEquals(List.of("西湖边上"), StubServer.statuses());

		m_host.click(R.id.tab_me);
		m_host.click(R.id.button_checkin);
		row = Jobs.rows(m_host.top().findViewById(R.id.listMyCheckin)).get(0);
		assertEquals("西湖边上", Jobs.text(row, R.id.txt_content));
		// The same check-in is in the user's own list with its one photo.
		assertEquals(1, ((ViewGroup) row.findViewById(R.id.flowlayout)).getChildCount());
	}

	@Test
	public void longPressSavesDraftAndFailedUploadIsKeptAsDraft() throws Exception {
		// a photo whose copy to the device was cut off: the file is there, but empty
		new FileOutputStream(photo("cut.jpg", 40, 30, 0)).close();
		Jobs.signIn(m_host, "小王去旅行");
		m_host.click(R.id.tab_write);
		m_host.type(R.id.edit_checkin_text, "塔下");
		// A long press on OK opens a menu; item 1 saves a draft and returns to the main screen.
		assertTrue(m_host.top().findViewById(R.id.button_ok).performLongClick());
		Jobs.choose(m_host, 1);
		assertTrue(m_host.top() instanceof MainActivity);

		m_host.click(R.id.tab_write);
		openGallery();
		// The first gallery photo is the emptied file, and its media-store size is the one
		// recorded before it was emptied. Posting it returns to the main screen, and it ends up
		// among the drafts.
		Jobs.tap(m_host, (AdapterView<?>) m_host.top().findViewById(R.id.gridView1), 0);
		m_host.click(R.id.button_ok);
		m_host.type(R.id.edit_checkin_text, "照片坏了");
		m_host.click(R.id.button_ok);
		assertTrue(m_host.top() instanceof MainActivity);

		m_host.click(R.id.tab_write);
		m_host.type(R.id.edit_checkin_text, "封号前写的");
		// The account is blocked just before OK, so the server refuses this post.
		StubServer.block(AccountUtils.getUserId(m_host.top()));
		m_host.click(R.id.button_ok);
		// the service given no photo list at all keeps the check-in as a draft just the same
		startCheckinService("com.selveria.lt.action.ACTION_UP_CHECKIN", "封号后发的");
		// The draft action stores the check-in without uploading it.
		startCheckinService("com.selveria.lt.action.ACTION_DRAFT_CHECKIN", "只存草稿");
		ConnectivityManager network = (ConnectivityManager) m_host.top().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// With no active network the upload is not sent and the check-in is kept as a draft.
		shadowOf(network).setActiveNetworkInfo(null);
		startCheckinService("com.selveria.lt.action.ACTION_UP_CHECKIN", "离线发的");
		shadowOf(network).setActiveNetworkInfo(online);

		m_host.click(R.id.tab_me);
		// Six drafts: the one saved by long press, the broken photo, the post before the block,
		// the service upload after it, the draft action and the offline post.
		assertEquals("6", Jobs.text(m_host.top(), R.id.txt_draft_count));
		m_host.click(R.id.button_draft);
		List<String> texts = new ArrayList<String>();
		for (View row : Jobs.rows(m_host.top().findViewById(android.R.id.list))) {
			texts.add(Jobs.text(row, R.id.txt_content));
		}
		// Sorting in natural order makes the check independent of the order the drafts are listed
		// in.
		texts.sort(null);
		assertEquals(List.of("只存草稿", "塔下", "封号前写的", "封号后发的", "照片坏了", "离线发的"), texts);
	}

	@Test
	public void draftsAreEditedPostedDeletedAndUploadedTogether() throws Exception {
		// A portrait 1200 by 1600 photo for the third draft.
		photo("tower.jpg", 1200, 1600, 0);
		Jobs.signIn(m_host, "小王去旅行");
		saveDraft("第一条", false);
		saveDraft("第二条", false);
		saveDraft("第三条", true);
		m_host.click(R.id.tab_me);
		// Three drafts saved, and the profile counts them.
		assertEquals("3", Jobs.text(m_host.top(), R.id.txt_draft_count));

		m_host.click(R.id.button_draft);
		ListView list = (ListView) m_host.top().findViewById(android.R.id.list);
		// Tapping a draft opens it in the write screen with its text filled in.
		Jobs.tap(m_host, list, Jobs.position(list, "第一条"));
		assertEquals("第一条", Jobs.text(m_host.top(), R.id.edit_checkin_text));
		m_host.type(R.id.edit_checkin_text, "第一条改过");
		// Posting the edited draft returns to the drafts list with one row fewer.
		m_host.click(R.id.button_ok);
		assertTrue(m_host.top() instanceof DraftActivity);
		assertEquals(2, Jobs.rows(list).size());

		int second = Jobs.position(list, "第二条");
		// The long-click listener is called directly; item 0 of its menu deletes, after a
		// confirmation.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, second, second));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Jobs.confirm(m_host);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Jobs.rows(list).size());

		// Batch upload shows its progress view with the number of drafts still left, one here.
		m_host.top().findViewById(R.id.button_batch_upload).performClick();
		assertEquals(View.VISIBLE, m_host.top().findViewById(R.id.loading_batch).getVisibility());
		assertEquals("剩余1条...", Jobs.text(m_host.top(), R.id.loading_tips));
		// settle lets the upload finish; the progress view is then hidden and the list is empty.
		m_host.settle();
		assertEquals(View.GONE, m_host.top().findViewById(R.id.loading_batch).getVisibility());
		assertEquals(0, Jobs.rows(list).size());

		// The server lists the user's check-ins newest first: the batch-uploaded draft, then the
		// edited one.
		JSONArray posted = Jobs.checkins(Constants.URL.QUERY_USER_CHECKIN, "uid", AccountUtils.getUserId(m_host.top()));
		assertEquals(2, posted.length());
		assertEquals("第三条", posted.getJSONObject(0).getString("ctext"));
		// cphoto is a JSON array held as a string; the uploaded draft has one photo.
		assertEquals(1, new JSONArray(posted.getJSONObject(0).getString("cphoto")).length());
		assertEquals("第一条改过", posted.getJSONObject(1).getString("ctext"));
		// The test goes back and switches tabs away and back before reading the draft count, which
		// then reads 0.
		m_host.back();
		m_host.click(R.id.tab_latest);
		m_host.click(R.id.tab_me);
		assertEquals("0", Jobs.text(m_host.top(), R.id.txt_draft_count));
	}

	@Test
	public void photoTurnedAnyQuarterIsScaledToEightHundredAcross() throws Exception {
		for (int turn : new int[] { 90, 270, -90 }) {
			// A 600 by 1600 photo marked with a quarter turn is 1600 by 600 once rotated. Scaled
			// to 800 across it becomes 300 high (600 / 2).
			String scaled = BitmapUtils.createScaledAndRotatedBitmap(photo("turned" + turn + ".jpg", 600, 1600, turn), turn);
			BufferedImage image = ImageIO.read(new File(scaled));
			assertEquals(turn + "°", 800, image.getWidth());
			assertEquals(turn + "°", 300, image.getHeight());
		}
	}

	@Test
	public void galleryTakesAtMostNinePhotos() throws Exception {
		// Ten photos are offered so that one tap goes beyond the limit.
		for (int i = 0; i < 10; i++) {
			photo("p" + i + ".jpg", 40, 30, 0);
		}
		Jobs.signIn(m_host, "小王去旅行");
		m_host.click(R.id.tab_write);
		openGallery();
		AdapterView<?> grid = (AdapterView<?>) m_host.top().findViewById(R.id.gridView1);
		for (int i = 0; i < 10; i++) {
			Jobs.tap(m_host, grid, i);
		}
		// After nine picks the title says none are left, so the tenth tap adds nothing.
		assertEquals("还可以选择0张", Jobs.text(m_host.top(), R.id.txt_title));
		m_host.click(R.id.button_ok);

		ViewGroup chosen = (ViewGroup) m_host.top().findViewById(R.id.flowlayout);
		assertEquals(9, chosen.getChildCount());
		// With nine photos chosen, the last child is a photo and not the add button.
		assertFalse(chosen.getChildAt(8) instanceof ImageButton);
		// each photo is measured to the cell it is laid out in
		View last = chosen.getChildAt(8);
		// The last cell's laid-out size must equal its measured size.
		assertEquals(last.getWidth() + "x" + last.getHeight(), last.getMeasuredWidth() + "x" + last.getMeasuredHeight());
	}

	/** The text of the notification the app shows last. */
	private String notice() {
		NotificationManager manager = (NotificationManager) m_host.top().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		// Exactly one notification may be showing when it is read.
		assertEquals(1, shown.size());
		// The text shown is read from the notification's EXTRA_TEXT extra.
		return shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Starts the check-in service for action as the write screen does, with text but no photo list. */
	private void startCheckinService(String action, String text) {
		// The intent carries an id of -1, the text and a time, but no photo list.
		m_host.top().startService(new Intent(action).setClass(m_host.top(), CheckinService.class)
				.putExtra("com.selveria.lt.extra.cid", -1L)
				.putExtra("com.selveria.lt.extra.checkin_text", text)
				.putExtra("com.selveria.lt.extra.checkin_time", "2013-05-01 09:30:00"));
		// settle runs the service's work before the caller goes on.
		m_host.settle();
	}

	/** A real JPEG file on the device, listed by the media store in the bucket "Camera". */
	private static String photo(String name, int width, int height, int orientation) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
		// Creates the camera folder first so ImageIO can write the file there.
		file.getParentFile().mkdirs();
		// An all-black RGB image of the given size, written as a real JPEG.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		ContentValues row = new ContentValues();
		// The media store row points at the file's path, so the gallery can list and load it.
		row.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
		// The size is taken when the file is written; emptying the file later does not change this
		// row.
		row.put(MediaStore.Images.ImageColumns.SIZE, file.length());
		row.put(MediaStore.Images.ImageColumns.BUCKET_ID, "1");
		row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "Camera");
		// lastModified is in milliseconds and the column holds seconds, so it is divided by 1000.
		row.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, file.lastModified() / 1000);
		// The orientation is stored for the scaler to rotate by.
		row.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
		// Inserting through the content resolver makes the photo appear in gallery queries.
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		return file.getPath();
	}

	/** From the write screen: the add-photo button, then the gallery's first bucket. */
	private void openGallery() {
		ViewGroup chosen = (ViewGroup) m_host.top().findViewById(R.id.flowlayout);
		// The last child of the photo flow layout is tapped; in this use it is the add-photo
		// button.
		chosen.getChildAt(chosen.getChildCount() - 1).performClick();
		// settle lets the album list screen open before its first row is tapped.
		m_host.settle();
		Jobs.tap(m_host, (ListView) m_host.top().findViewById(android.R.id.list), 0);
		assertTrue(m_host.describe(), m_host.top() instanceof ImageSelectActivity);
	}

	/** Writes a check-in, with the gallery's first photo if asked, and saves it as a draft. */
	private void saveDraft(String text, boolean withPhoto) {
		m_host.click(R.id.tab_write);
		if (withPhoto) {
			openGallery();
			Jobs.tap(m_host, (AdapterView<?>) m_host.top().findViewById(R.id.gridView1), 0);
			m_host.click(R.id.button_ok);
		}
		m_host.type(R.id.edit_checkin_text, text);
		// A long press on OK opens the save menu, and item 1 saves the draft, as in the long-press
		// test.
		m_host.top().findViewById(R.id.button_ok).performLongClick();
		Jobs.choose(m_host, 1);
	}
}
