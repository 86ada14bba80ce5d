/*
 * Shows another user's check-ins as a pull-to-refresh list, backed by a CursorLoader over the
 * local user check-in table, filtered by that user's id and ordered newest first. Fetches from the
 * network are started through CheckinService with a page number. The service reports back through
 * local broadcasts, which stop the spinners and record the last page loaded; the rows themselves
 * reach the list only through the loader. Row views send their clicks to this activity's onClick,
 * which picks the profile, place, image pager or like action from a type tag stored on the view.
 * The receiver lives from onStart to onStop, and the intent must be read before the views are
 * built.
 */
package com.selveria.lt.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selveria.lt.R;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.provider.SelveriaContract;
import com.selveria.lt.service.CheckinService;
import com.selveria.lt.ui.fragment.PlaceStaticMapDialogFragment;
import com.selveria.lt.util.CheckinPhotoEntity;
import com.selveria.lt.util.Constants;
import com.selveria.lt.util.TimeUtils;
import com.selveria.lt.util.Utils;
import com.selveria.lt.widget.FlowLayout;
import com.selveria.lt.widget.LoadMoreButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Implements both the click listener shared by the header button and every row view, and the
 * loader callbacks that feed the list adapter.
 */
public class UserCheckinActivity extends FragmentActivity implements
		View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "UserCheckinActivity";

	private ImageLoader imageLoader = ImageLoader.getInstance();

	private PullToRefreshListView m_list;
	private LoadMoreButton m_footMore;
	private View m_footEmpty;
	private MyCheckinAdapter m_adapter;
	private View m_loading;

	private DisplayImageOptions m_optionsAvatar;
	private DisplayImageOptions m_optionsPhoto;

	/**
	 * Values stored under R.id.tag_button_type on clickable row views; handleListItemClick
	 * switches on them to decide what a tap means.
	 */
	private static final int TAG_PLACE = 1;
	private static final int TAG_IMAGE = 2;
	private static final int TAG_LIKE = 3;

	public static final int TAG_USER = 4;

	private int m_userId;
	private String m_userNickname;

	private int m_likeNumberColor;
	private int m_likedNumberColor;

	/**
	 * Both the adapter and the item click handler look up columns by name, so column order here
	 * does not matter. A column missing from this list makes getColumnIndex return -1 for it.
	 */
	private static final String[] MY_CHECKIN_PROJECTION = { "_id",
			"checkin_id", "route_id",
			"route_title", "user_id",
			"user_nickname",
			"user_avatar", "checkin_type",
			"checkin_subtype", "checkin_text",
			"checkin_photo", "add_time",
			"checkin_time",
			"checkin_comment_count",
			"checkin_like_count", "checkin_pid",
			"checkin_place_name", "checkin_county_code",
			"checkin_county_alias", "checkin_lng", "checkin_lat",
			"islike", };

	/**
	 * Taken from the intent, with -1 meaning unknown. Only a value of 0 stops the automatic fetch
	 * in updateUserCheckin.
	 */
	private int m_checkinCount = -1;
	/**
	 * Last page reported by a done broadcast. Load-more asks for m_page + 1, so before any
	 * broadcast arrives (m_page is 0) it asks for page 1.
	 */
	private int m_page;
	/**
	 * Becomes true after a successful fetch, or when the fetch is skipped, so later onStart calls
	 * in the same instance do not fetch again.
	 */
	private Boolean m_hasSync = false;

	private LocalBroadcastManager m_LocalBroadcastManager;
	private BroadcastReceiver m_Receiver;
	private LayoutInflater m_inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent has to be read first, because initView puts the nickname in the title and the
		// loader filters by m_userId. finish() does not end onCreate, so the views and loader are
		// still set up on the redirect path.
		getUserData(getIntent());
		initView();
		initListView();
	}

	@Override
	public void onStart() {
		super.onStart();
		registerBroadcast();
		updateUserCheckin();
	}

	/**
	 * Fetches page 1 only when the device is online, no sync has happened yet, and the check-in
	 * count is not known to be zero. Example: a count of -1 while online starts a fetch. A count
	 * of 0, or being offline, just marks the screen as synced, so only pull-to-refresh fetches
	 * later.
	 */
	private void updateUserCheckin() {
		if (Utils.NetworkUtils.isOnline(this) && !this.m_hasSync && m_checkinCount!=0) {
			// Shows the header spinner; the done or error broadcast clears it.
			m_list.setRefreshing();
			doFetchMyCheckins(1);
		} else {
			m_hasSync = true;
		}

	}

	@Override
	public void onStop() {
		// Stops the refresh and load-more indicators so they are not left spinning. Results that
		// arrive after unregistering are not received.
		m_list.onRefreshComplete();
		m_footMore.finishLoading();
		unregisterBroadcast();
		super.onStop();
	}

	private void getUserData(Intent data) {

		// Defaults to 0 when the extra is absent, and the value is then compared with the
		// signed-in account's id below.
		this.m_userId = data.getIntExtra("com.selveria.lt.extra.uid", 0);
		this.m_checkinCount = data.getIntExtra(
				"com.selveria.lt.extra.checkin_count", -1);
		this.m_userNickname = data
				.getStringExtra("com.selveria.lt.extra.user_nickname");

		
		// Viewing your own check-ins goes to MyCheckinActivity instead, and this screen closes.
		if (this.m_userId == AccountUtils.getUserId(this)) {
			startActivity(new Intent(this,MyCheckinActivity.class));
			finish();
		}
		
	}

	private void initView() {

		setContentView(R.layout.activity_user_checkin);

		m_inflater = LayoutInflater.from(this);

		TextView txtTitle = (TextView) findViewById(R.id.txt_title);

		// A null nickname is formatted as the text "null" by String.format.
		txtTitle.setText(String.format("%s的游记", this.m_userNickname));

		findViewById(R.id.button_goback).setOnClickListener(this);

		this.m_loading = (View) findViewById(R.id.loading);
		m_list = (PullToRefreshListView) findViewById(R.id.listUserCheckin);

		// Avatars use the user drawable as the loading, empty-URL and failure image. RGB_565
		// stores no alpha and uses two bytes per pixel.
		m_optionsAvatar = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.user)
				.showImageForEmptyUri(R.drawable.user)
				.showImageOnFail(R.drawable.user).cacheInMemory(true)
				.cacheOnDisc(true).resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Photos have no loading image, so a reset view stays blank until the thumbnail arrives.
		// Empty or failed URLs show photo_error.
		m_optionsPhoto = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.photo_error)
				.showImageOnFail(R.drawable.photo_error).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.NONE).build();

		// Text color of the like count for check-ins not yet liked; the liked color below pairs
		// with the selected button background.
		m_likeNumberColor = getResources().getColor(
				R.color.text_link);
		m_likedNumberColor = getResources().getColor(
				R.color.white);
	}

	private void initListView() {

		// Item clicks and footers go on the inner ListView, not on the pull-to-refresh wrapper.
		ListView actualListView = m_list.getRefreshableView();

		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Position 0 is the refresh header, so adapter rows start at position 1 and are
				// read with position - 1. Both footers are added as non-selectable.
				if (position == 0)
					return;

				Cursor cursor = (Cursor) m_adapter.getItem(position - 1);

				// Each column is read by name and passed by position, so the argument order must
				// match navigateToCheckin's parameter list exactly.
				navigateToCheckin(
						cursor.getLong(cursor
								.getColumnIndex("checkin_id")),
						cursor.getInt(cursor
								.getColumnIndex("route_id")),
						cursor.getString(cursor
								.getColumnIndex("route_title")),
						cursor.getInt(cursor
								.getColumnIndex("user_id")),
						cursor.getString(cursor
								.getColumnIndex("user_nickname")),
						cursor.getString(cursor
								.getColumnIndex("user_avatar")),
						cursor.getInt(cursor
								.getColumnIndex("checkin_type")),
						cursor.getInt(cursor
								.getColumnIndex("checkin_subtype")),
						cursor.getString(cursor
								.getColumnIndex("checkin_text")),
						cursor.getString(cursor
								.getColumnIndex("checkin_photo")),
						cursor.getString(cursor
								.getColumnIndex("add_time")),
						cursor.getString(cursor
								.getColumnIndex("checkin_time")),
						cursor.getInt(cursor
								.getColumnIndex("checkin_comment_count")),
						cursor.getInt(cursor
								.getColumnIndex("checkin_like_count")),
						cursor.getInt(cursor
								.getColumnIndex("checkin_pid")),
						cursor.getString(cursor
								.getColumnIndex("checkin_place_name")),
						cursor.getInt(cursor
								.getColumnIndex("checkin_county_code")),
						cursor.getString(cursor
								.getColumnIndex("checkin_county_alias")),
						cursor.getFloat(cursor.getColumnIndex("checkin_lng")),
						cursor.getFloat(cursor.getColumnIndex("checkin_lat")),
						cursor.getInt(cursor
								.getColumnIndex("islike")));

			}
		});

		m_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				// A pull always restarts from page 1.
				doFetchMyCheckins(1);

			}
		});

		// The empty footer and the load-more footer both stay in the list; onLoadFinished shows
		// one and hides the other.
		View footEmptyView = m_inflater.inflate(
				R.layout.listfoot_user_checkin_empty, null);
		this.m_footEmpty = footEmptyView
				.findViewById(R.id.container_foot_empty);
		actualListView.addFooterView(footEmptyView, null, false);

		View footMoreView = m_inflater.inflate(R.layout.listfoot_widget_more,
				null);

		footMoreView.setBackgroundResource(R.color.app_background_color);
		
		this.m_footMore = (LoadMoreButton) footMoreView
				.findViewById(R.id.button_more);
		m_footMore
				.setLoadmoreHandler(new LoadMoreButton.LoadMoreHandler() {

					@Override
					public void loadMore() {

						// Asks for the page after the last one the service reported.
						doFetchMyCheckins(m_page + 1);
					}
				});

		// Stays hidden until the loader delivers a non-empty cursor.
		m_footMore.setVisibility(View.GONE);

		actualListView.addFooterView(footMoreView, null, false);

		m_adapter = new MyCheckinAdapter(this);
		m_list.setAdapter(m_adapter);
		// Loader id 0; onCreateLoader reads m_userId, which getUserData has already set.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	

	/**
	 * Only starts the service and returns. Success or failure arrives later as one of the
	 * broadcasts filtered in registerBroadcast.
	 */
	private void doFetchMyCheckins(int page) {

		Intent intent = new Intent(this, CheckinService.class);
		intent.setAction("com.selveria.lt.action.ACTION_DOWN_USER_CHECKIN");
		intent.putExtra("com.selveria.lt.extra.uid", m_userId);
		intent.putExtra("com.selveria.lt.extra.page", page);
		startService(intent);

	}

	/**
	 * Copies every field of the tapped row into extras for CheckinDetailActivity. The photo string
	 * goes under the checkin_image key, and the coordinates go in as floats.
	 */
	void navigateToCheckin(long checkinId, int routeId, String routeTitle,
			int userId, String userNickname, String userAvatar, int checkinType,
			int checkinSubtype, String checkinText, String checkinPhoto,
			String addtime, String checkinTime, int commentCount,
			int likeCount, int placeId, String placeName, int countyCode,
			String CountyAlias, float lng, float lat, int is_like) {

		Intent navChekinIntent = new Intent(this, CheckinDetailActivity.class);
		navChekinIntent.putExtra("com.selveria.lt.extra.cid", checkinId);

		navChekinIntent.putExtra("com.selveria.lt.extra.rid", routeId);
		navChekinIntent.putExtra("com.selveria.lt.extra.route_title", routeTitle);

		navChekinIntent.putExtra("com.selveria.lt.extra.uid", userId);
		navChekinIntent.putExtra("com.selveria.lt.extra.user_nickname",
				userNickname);
		navChekinIntent.putExtra("com.selveria.lt.extra.user_avatar", userAvatar);
		navChekinIntent.putExtra("com.selveria.lt.extra.checkin_type", checkinType);
		navChekinIntent.putExtra("com.selveria.lt.extra.checkin_subtype",
				checkinSubtype);
		navChekinIntent.putExtra("com.selveria.lt.extra.checkin_text",
				checkinText);
		navChekinIntent.putExtra("com.selveria.lt.extra.checkin_image",
				checkinPhoto);
		navChekinIntent.putExtra("com.selveria.lt.extra.add_time", addtime);

		navChekinIntent.putExtra("com.selveria.lt.extra.checkin_time", checkinTime);

		navChekinIntent.putExtra("com.selveria.lt.extra.comment_count",
				commentCount);
		navChekinIntent.putExtra("com.selveria.lt.extra.like_count", likeCount);

		navChekinIntent.putExtra("com.selveria.lt.extra.pid", placeId);
		navChekinIntent.putExtra("com.selveria.lt.extra.place_name", placeName);
		navChekinIntent.putExtra("com.selveria.lt.extra.county_code", countyCode);
		navChekinIntent.putExtra("com.selveria.lt.extra.county_alias", CountyAlias);

		navChekinIntent.putExtra("com.selveria.lt.extra.lng", lng);
		navChekinIntent.putExtra("com.selveria.lt.extra.lat", lat);

		navChekinIntent.putExtra("com.selveria.lt.extra.is_like", is_like);

		startActivity(navChekinIntent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The selection is built by appending the integer id, for example "user_id=42", with no
		// selection arguments.
		Uri baseUri = SelveriaContract.UserCheckins.CONTENT_URI;
		return new CursorLoader(this, baseUri, MY_CHECKIN_PROJECTION,
				"user_id=" + m_userId, null,
				"add_time DESC");
	}

	/**
	 * changeCursor goes through the adapter override, which also recomputes the cached column
	 * indexes. The loading view is hidden on the first result and stays hidden.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
		m_adapter.changeCursor(cursor);

		m_loading.setVisibility(View.GONE);
		m_list.setVisibility(View.VISIBLE);
		// An empty result shows the empty footer and hides load-more, since there is no page to
		// continue from.
		if (cursor.getCount() == 0) {
			m_footEmpty.setVisibility(View.VISIBLE);

			m_footMore.setVisibility(View.GONE);
		} else {
			m_footEmpty.setVisibility(View.GONE);
			m_footMore.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// A null cursor clears the list; findColumnIndexes skips null and keeps the old indexes.
		m_adapter.changeCursor(null);
	}

	/**
	 * Every view not matched by id, which means every row view bound in bindView, falls through to
	 * the tag-based dispatch.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.button_goback:
			finish();
			break;
		case R.id.button_add_checkin:
			addcheckin();
			break;
		default:
			handleListItemClick(v);
		}

	}

	/**
	 * Reads the type tag and the per-type tags set in bindView. Any exception is swallowed, so the
	 * tap does nothing, including the NullPointerException from unboxing a missing type tag or a
	 * failed cast.
	 */
	private void handleListItemClick(View v) {

		try {
			switch ((Integer) v.getTag(R.id.tag_button_type)) {

			case TAG_USER:

				startActivity(new Intent(this, UserProfileActivity.class)
						.putExtra("com.selveria.lt.extra.uid",
								(Integer) v.getTag(R.id.tag_user_id))
						.putExtra("com.selveria.lt.extra.user_nickname",
								(String) v.getTag(R.id.tag_user_nickname))
						.putExtra("com.selveria.lt.extra.user_avatar",
								(String) v.getTag(R.id.tag_user_avatar)));

				break;

			case TAG_PLACE:

				viewPlace((Integer) v.getTag(R.id.tag_place_id),
						(String) v.getTag(R.id.tag_place_name),
						(Float) v.getTag(R.id.tag_lat),
						(Float) v.getTag(R.id.tag_lng));

				break;

			case TAG_IMAGE:

				viewImage((String[]) v.getTag(R.id.tag_image_urls),
						(Integer) v.getTag(R.id.tag_position));
				break;

			case TAG_LIKE:

				doLike(v, (Long) v.getTag(R.id.tag_checkin_id),
						(Integer) v.getTag(R.id.tag_is_like));

				break;
			default:

			}

		} catch (Exception e) {

		}
	}

	private void viewPlace(int placeId, String placeName, float lat, float lng) {

		// A place id of 0 has no profile page, so the static map dialog is shown at the
		// coordinates instead.
		if (placeId != 0) {
			Intent intent = new Intent(this, PlaceProfileActivity.class);
			intent.putExtra("com.selveria.lt.extra.pid", placeId);
			intent.putExtra("com.selveria.lt.extra.place_name", placeName);
			intent.putExtra("com.selveria.lt.extra.lat", lat);
			intent.putExtra("com.selveria.lt.extra.lng", lng);
			startActivity(intent);

		} else {
			DialogFragment mapDialog = PlaceStaticMapDialogFragment
					.newInstance(lat, lng, placeId, (placeName+System.currentTimeMillis()));
			mapDialog.show(getSupportFragmentManager().beginTransaction(),
					"dialog");

		}
	}

	/**
	 * The URLs are the large versions from getImageUrls, and position is the tapped thumbnail's
	 * index into them.
	 */
	private void viewImage(String[] imageurls, Integer position) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("imageurls", imageurls);
		intent.putExtra("position", position);
		startActivity(intent);
	}

	/**
	 * Acts only on a row not yet liked, and only while online; offline taps are ignored without a
	 * message. The button switches to the liked style before the request is sent. Setting
	 * tag_is_like to 1 makes a second tap on the same view send nothing. The count text is not
	 * changed here.
	 */
	private void doLike(View v, Long checkinId, Integer islike) {

		if (islike != 1 && Utils.NetworkUtils.isOnline(this)) {

			Button b = (Button) v;
			b.setBackgroundResource(R.drawable.button_inlist_selected_background);
			b.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_button_liked, 0, 0, 0);
			b.setTextColor(m_likedNumberColor);
			b.setTag(R.id.tag_is_like, 1);

			likeit(checkinId);
		}

	}

	/**
	 * Fire-and-forget: this activity registers no receiver for the like result.
	 */
	private void likeit(long checkinId) {

		Intent intent = new Intent(this, CheckinService.class);
		intent.setAction("com.selveria.lt.action.ACTION_ADD_LIKE_CHECKIN");
		intent.putExtra("com.selveria.lt.extra.cid", checkinId);
		startService(intent);
	}

	private void addcheckin() {
		Intent intent = new Intent(this, AddCheckinActivity.class);
		startActivity(intent);
	}

	private void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Holds the row's subviews, found once in newView and stored as the row view's tag, so
	 * bindView can reuse them without findViewById.
	 */
	private static class ViewHolder {

		ImageView imageAvatar;
		TextView txtNickname;
		ImageView buttonLocation;
		TextView txtPlaceName;
		TextView txtTime;
		TextView txtCheckinText;
		FlowLayout flowLayout;
		Button buttonLike;
		TextView txtRouteTitle;

	}

	/** 游记 **/
	private class MyCheckinAdapter extends CursorAdapter {

		/**
		 * Column indexes cached by findColumnIndexes, so bindView does not look up names for every
		 * row. They are valid only for the cursor passed to the last changeCursor.
		 */
		private int colCheckinId;
		private int colRouteTitle;
		private int colUserId;
		private int coluserNickname;
		private int colUserAvatar;
		private int colCheckinText;
		private int colCheckinPhoto;
		private int colCheckinTime;
		private int colCheckinLikeCount;

		private int colPlaceId;
		private int colPlaceName;

		private int colLng;
		private int colLat;

		private int colIsLike;

		/**
		 * A null cursor leaves the previous indexes in place; no row is bound while the cursor is
		 * null.
		 */
		private void findColumnIndexes(Cursor cursor) {
			if (cursor != null) {

				colCheckinId = cursor
						.getColumnIndex("checkin_id");

				colRouteTitle = cursor
						.getColumnIndex("route_title");

				colUserId = cursor
						.getColumnIndex("user_id");
				coluserNickname = cursor
						.getColumnIndex("user_nickname");
				colUserAvatar = cursor
						.getColumnIndex("user_avatar");

				colCheckinText = cursor
						.getColumnIndex("checkin_text");
				colCheckinPhoto = cursor
						.getColumnIndex("checkin_photo");
				colCheckinTime = cursor
						.getColumnIndex("checkin_time");

				colCheckinLikeCount = cursor
						.getColumnIndex("checkin_like_count");

				colPlaceId = cursor.getColumnIndex("checkin_pid");
				colPlaceName = cursor.getColumnIndex("checkin_place_name");
				colLng = cursor.getColumnIndex("checkin_lng");
				colLat = cursor.getColumnIndex("checkin_lat");

				colIsLike = cursor.getColumnIndex("islike");

			}
		}

		public MyCheckinAdapter(Context context) {
			// Starts with no cursor and flags 0, so the adapter does no requery of its own; all
			// cursors come from the loader.
			super(context, null, 0);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);

			findColumnIndexes(cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The tag is the ViewHolder that newView attached.
			ViewHolder holder = (ViewHolder) view.getTag();

			final long checkinId = cursor.getLong(colCheckinId);
			final int userId = cursor.getInt(colUserId);
			final int islike = cursor.getInt(colIsLike);
			final String userNickname = cursor.getString(coluserNickname);
			final String avatarUrl = cursor.getString(colUserAvatar);

			// The nickname and the avatar carry the same four user tags, so tapping either one
			// opens the same profile.
			holder.txtNickname.setText(userNickname);
			holder.txtNickname.setTag(R.id.tag_button_type, TAG_USER);
			holder.txtNickname.setTag(R.id.tag_user_id, userId);
			holder.txtNickname.setTag(R.id.tag_user_nickname, userNickname);
			holder.txtNickname.setTag(R.id.tag_user_avatar, avatarUrl);
			holder.txtNickname.setOnClickListener(UserCheckinActivity.this);

			String placeName = cursor.getString(colPlaceName);
			// Without a place name, both the name and the location icon are hidden. Their stale
			// tags from a recycled row stay, but an invisible view cannot be tapped.
			if (TextUtils.isEmpty(placeName)) {
				holder.txtPlaceName.setVisibility(View.GONE);
				holder.buttonLocation.setVisibility(View.GONE);
			} else {
				holder.txtPlaceName.setText(placeName);
				holder.txtPlaceName.setVisibility(View.VISIBLE);

				holder.buttonLocation.setTag(R.id.tag_button_type, TAG_PLACE);
				holder.buttonLocation.setTag(R.id.tag_place_id,
						cursor.getInt(colPlaceId));
				holder.buttonLocation.setTag(R.id.tag_place_name,
						cursor.getString(colPlaceName));
				holder.buttonLocation.setTag(R.id.tag_lat,
						cursor.getFloat(colLat));
				holder.buttonLocation.setTag(R.id.tag_lng,
						cursor.getFloat(colLng));
				holder.buttonLocation.setOnClickListener(UserCheckinActivity.this);
				holder.buttonLocation.setVisibility(View.VISIBLE);
			}

			// checkin_time is passed as stored to TimeUtils.timeAgo for a relative display.
			holder.txtTime.setText(TimeUtils.timeAgo(cursor
					.getString(colCheckinTime)));
			holder.txtCheckinText.setText(cursor.getString(colCheckinText));

			imageLoader.displayImage(avatarUrl, holder.imageAvatar,
					m_optionsAvatar, null);

			holder.imageAvatar.setTag(R.id.tag_button_type, TAG_USER);
			holder.imageAvatar.setTag(R.id.tag_user_id, userId);
			holder.imageAvatar.setTag(R.id.tag_user_nickname, userNickname);
			holder.imageAvatar.setTag(R.id.tag_user_avatar, avatarUrl);
			holder.imageAvatar.setOnClickListener(UserCheckinActivity.this);

			String routeTitle = cursor.getString(colRouteTitle);
			// The route line appears only when the check-in has a non-empty route title, formatted
			// through Constants.ROUTE_TITLE_FORMAT.
			if (!TextUtils.isEmpty(routeTitle)) {
				holder.txtRouteTitle.setText(String.format(Constants.ROUTE_TITLE_FORMAT,
						routeTitle));
				holder.txtRouteTitle.setVisibility(View.VISIBLE);
			} else {
				holder.txtRouteTitle.setVisibility(View.GONE);
			}

			String photoString = cursor.getString(colCheckinPhoto);
			// A null result from parsing the photo string hides the photo area entirely.
			CheckinPhotoEntity[] photos = CheckinPhotoEntity
					.buildListFromString(photoString);

			if (photos != null) {

				String[] imageurls = getImageUrls(photos);

				// Recycled rows still hold the previous check-in's thumbnails, so they are cleared
				// before new ones are added.
				holder.flowLayout.removeAllViews();
				int j = 0;
				for (CheckinPhotoEntity checkinPhotoEntity : photos) {
					// i is the photo's index, which matches its slot in imageurls. Example: the
					// third thumbnail gets position 2 and opens the pager on imageurls[2].
					int i = j++;
					ImageView imageView = new ImageView(UserCheckinActivity.this);
					// A fixed 180 by 180 size in raw pixels, not density-scaled.
					imageView.setLayoutParams(new ViewGroup.LayoutParams(180, 180));
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setTag(R.id.tag_button_type, TAG_IMAGE);
					imageView.setTag(R.id.tag_image_urls, imageurls);
					imageView.setTag(R.id.tag_position, i);
					imageView.setOnClickListener(UserCheckinActivity.this);
					holder.flowLayout.addView(imageView);

					imageLoader.displayImage(
							checkinPhotoEntity.getThumbnail(), imageView,
							m_optionsPhoto, null);
				}

				holder.flowLayout.setVisibility(View.VISIBLE);

			} else {
				holder.flowLayout.setVisibility(View.GONE);
			}

			// The count is shown as text on the like button, in whichever color the like state
			// below picks.
			holder.buttonLike.setText(String.valueOf(cursor
					.getInt(colCheckinLikeCount)));

			// Liked rows get the selected style and no like tags; only unliked rows get TAG_LIKE
			// and a listener.
			if (islike == 1) {

				holder.buttonLike
						.setBackgroundResource(R.drawable.button_inlist_selected_background);
				holder.buttonLike.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_button_liked, 0, 0, 0);
				holder.buttonLike.setTextColor(m_likedNumberColor);
				// A recycled row may still carry the like listener of an unliked check-in.
				holder.buttonLike.setOnClickListener(null);

			} else {

				holder.buttonLike
						.setBackgroundResource(R.drawable.button_inlist_background);
				holder.buttonLike.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_button_like, 0, 0, 0);
				holder.buttonLike.setTextColor(m_likeNumberColor);
				holder.buttonLike.setTag(R.id.tag_button_type, TAG_LIKE);
				holder.buttonLike.setTag(R.id.tag_checkin_id, checkinId);
				// Stores the current state so doLike can refuse to like twice.
				holder.buttonLike.setTag(R.id.tag_is_like, islike);
				holder.buttonLike.setOnClickListener(UserCheckinActivity.this);

			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated without a parent, so the row's root layout parameters from XML are not
			// applied.
			View view = m_inflater.inflate(R.layout.row_checkin_common, null);

			ViewHolder holder = new ViewHolder();

			holder.imageAvatar = (ImageView) view
					.findViewById(R.id.image_user_avatar);
			holder.txtNickname = (TextView) view.findViewById(R.id.txt_user_name);
			holder.buttonLocation = (ImageView) view
					.findViewById(R.id.button_location);
			holder.txtPlaceName = (TextView) view.findViewById(R.id.txt_place_name);

			holder.txtTime = (TextView) view.findViewById(R.id.txt_time);
			holder.txtCheckinText = (TextView) view.findViewById(R.id.txt_content);
			holder.flowLayout = (FlowLayout) view.findViewById(R.id.flowlayout);

			holder.txtRouteTitle = (TextView) view
					.findViewById(R.id.txt_route_title);
			holder.buttonLike = (Button) view.findViewById(R.id.button_checkin_like);

			view.setTag(holder);

			return view;
		}

		/**
		 * Builds the large-image URL list in the same order as the thumbnails, so a thumbnail's
		 * position indexes directly into it.
		 */
		private String[] getImageUrls(CheckinPhotoEntity[] photos) {
			String[] imageurls = new String[photos.length];

			for (int i = 0; i < photos.length; i++) {
				imageurls[i] = photos[i].getLarge();
			}

			return imageurls;
		}
	}

	/**
	 * A new receiver is created on every onStart and removed in onStop, so broadcasts only arrive
	 * while the screen is started.
	 */
	private void registerBroadcast() {

		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_USER_CHECKIN_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_USER_CHECKIN_ERROR");

		m_Receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// On success the spinners stop, the reported page (default 1) becomes the base for
				// load-more, and the screen counts as synced. New rows reach the list through the
				// loader, not from here.
				if (intent.getAction().equals(
						"com.selveria.lt.action.ACTION_DOWN_USER_CHECKIN_DONE")) {

					/** FETCH DONE **/
					m_list.onRefreshComplete();
					m_footMore.finishLoading();

					m_page = intent.getIntExtra("com.selveria.lt.extra.page", 1);
					m_hasSync = true;
				} else if (intent.getAction().equals(
						"com.selveria.lt.action.ACTION_DOWN_USER_CHECKIN_ERROR")) {

					// On error a toast shows the service's message. m_hasSync is left unchanged,
					// so the next onStart tries again.
					showMessage(intent
							.getStringExtra("com.selveria.lt.extra.message"));
					m_list.onRefreshComplete();
					m_footMore.finishLoading();
				}
			}
		};

		m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);
	}

	private void unregisterBroadcast() {
		// The null check lets onStop run safely even if registerBroadcast never ran; clearing the
		// field makes a repeated call a no-op.
		if (m_LocalBroadcastManager != null)
			m_LocalBroadcastManager.unregisterReceiver(m_Receiver);

		m_LocalBroadcastManager = null;
	}
}
