/*
 * Shows a pull-to-refresh list of the latest check-ins. Rows come from the LatestCheckins content
 * provider through a CursorLoader, newest add_time first. New pages are asked of CheckinService by
 * intent with a page number, and the service's local broadcasts end the spinners and set m_page
 * for the next load-more. Each row stores tags on its clickable views, so the one onClick can send
 * a tap to a user profile, a place, the image pager or a like. Lifecycle order matters:
 * onCreateView sets the views, onActivityCreated builds the list and starts the loader, onStart
 * registers the receiver and may fetch, and onStop unregisters it.
 */
package com.selveria.lt.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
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
import com.selveria.lt.ui.AddCheckinActivity;
import com.selveria.lt.ui.CheckinDetailActivity;
import com.selveria.lt.ui.ImagePagerActivity;
import com.selveria.lt.ui.PlaceProfileActivity;
import com.selveria.lt.ui.UserProfileActivity;
import com.selveria.lt.util.CheckinPhotoEntity;
import com.selveria.lt.util.Constants;
import com.selveria.lt.util.TimeUtils;
import com.selveria.lt.util.Utils;
import com.selveria.lt.widget.FlowLayout;
import com.selveria.lt.widget.LoadMoreButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class LatestCheckinListFragment extends Fragment implements

		View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Button-type codes stored under R.id.tag_button_type on row views; handleListItemClick
	 * switches on them, so each value must stay distinct.
	 */
	private static final int TAG_USER = 1;

	private static final int TAG_LIKE = 2;

	private static final int TAG_IMAGE = 3;

	private static final int TAG_PLACE = 4;

	private static final String TAG = "LatestCheckinListFragment";

	/**
	 * Column names here must match those read by name in the item click handler and in
	 * findColumnIndexes; a column left out would give index -1 from getColumnIndex.
	 */
	private static final String[] LATEST_CHECKIN_PROJECTION = {
			"_id", "checkin_id",
			"route_id", "route_title",
			"user_id", "user_nickname",
			"user_avatar",
			"checkin_type", "checkin_subtype",
			"checkin_text", "checkin_photo",
			"add_time", "checkin_time",
			"checkin_comment_count",
			"checkin_like_count",
			"checkin_pid",
			"checkin_place_name",
			"checkin_county_code",
			"checkin_county_alias",
			"checkin_lng", "checkin_lat",
			"islike" };

	/**
	 * Set in registerBroadcast and cleared in unregisterBroadcast, so it is non-null only between
	 * onStart and onStop.
	 */
	private LocalBroadcastManager m_LocalBroadcastManager;

	private BroadcastReceiver m_Receiver;

	private DisplayImageOptions m_optionsAvatar;

	private DisplayImageOptions m_optionsPhoto;

	private PullToRefreshListView m_list;

	private View m_footEmpty;

	private LoadMoreButton m_footMore;

	private View m_loading;

	private LayoutInflater m_inflater;

	private LatestCheckinAdapter m_adapter;

	/**
	 * Last page the service reported as downloaded; load-more asks for m_page + 1, so after a DONE
	 * broadcast carrying page 3 the next tap asks for page 4.
	 */
	private int m_page = 1;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Like-count text colours: m_likeNumberColor for a row not yet liked, m_likedNumberColor once
	 * liked.
	 */
	private int m_likeNumberColor;

	private int m_likedNumberColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_latest_checkin, container,
				false);

		m_loading = v.findViewById(R.id.loading);
		m_list = (PullToRefreshListView) v
				.findViewById(R.id.list_latest_checkin);

		v.findViewById(R.id.button_add_checkin).setOnClickListener(this);

		// Kept for inflating the list footers and, in newView, every row.
		m_inflater = LayoutInflater.from(getActivity());

		// Avatars show the user drawable while loading, for an empty URL and on failure. RGB_565
		// uses two bytes per pixel instead of the four of ARGB_8888.
		m_optionsAvatar = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.user)
				.showImageForEmptyUri(R.drawable.user)
				.showImageOnFail(R.drawable.user).cacheInMemory(true)
				.cacheOnDisc(true).resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Photos have no stub image, so with resetViewBeforeLoading a recycled view shows blank
		// until its thumbnail loads; ImageScaleType.NONE leaves them unscaled.
		m_optionsPhoto = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.photo_error)
				.showImageOnFail(R.drawable.photo_error).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.NONE).build();

		m_likeNumberColor = getResources().getColor(R.color.text_link);
		m_likedNumberColor = getResources().getColor(R.color.white);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs here, not in onCreateView's caller, but it needs m_list and m_inflater, which
		// onCreateView has already set.
		initListView();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The receiver is in place before updateLatestCheckin may start a download, so the
		// download's result broadcast can reach this fragment.
		registerBroadcast();

		updateLatestCheckin();

	}

	@Override
	public void onStop() {
		// With the receiver gone, no DONE or ERROR broadcast can end the spinners, so they are
		// stopped here by hand.
		unregisterBroadcast();

		m_loading.setVisibility(View.GONE);
		m_list.onRefreshComplete();
		m_footMore.finishLoading();
		super.onStop();

	}

	/**
	 * Detects and requests data if a sync is necessary.
	 */
	private void updateLatestCheckin() {

		// A fetch needs both a network and AccountUtils reporting that a refresh is due.
		if (Utils.NetworkUtils.isOnline(getActivity())
				&& AccountUtils.needRefreshLatestCheckin(getActivity())) {
			Log.d(TAG, "need refresh");

			// setRefreshing only shows the header; page 1 is downloaded here. Nothing is fetched
			// when offline or when no refresh is due.
			m_list.setRefreshing();
			doFetchLatestCheckins(1);
		}

	}

	private void registerBroadcast() {
		m_LocalBroadcastManager = LocalBroadcastManager
				.getInstance(getActivity());

		IntentFilter filter = new IntentFilter();

		filter.addAction("com.selveria.lt.action.ACTION_DOWN_LATEST_CHECKIN_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_LATEST_CHECKIN_ERROR");

		m_Receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// The action strings compared here must be the same as the ones added to the
				// filter above.
				if (intent.getAction().equals(
						"com.selveria.lt.action.ACTION_DOWN_LATEST_CHECKIN_DONE")) {

					m_list.onRefreshComplete();

					m_footMore.finishLoading();

					// A DONE broadcast without the page extra sets m_page to 1, so the next
					// load-more would ask for page 2.
					m_page = intent.getIntExtra("com.selveria.lt.extra.page", 1);
				} else if (intent.getAction().equals(
						"com.selveria.lt.action.ACTION_DOWN_LATEST_CHECKIN_ERROR")) {

					// On error m_page is left as it was, so with m_page 2 and a failed request for
					// page 3, the next load-more asks for page 3 again.
					showMessage(intent.getStringExtra("com.selveria.lt.extra.message"));
					m_list.onRefreshComplete();

					m_footMore.finishLoading();
				}

			}
		};

		m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);

	}

	private void unregisterBroadcast() {
		// The null check makes a second call, or a call before any registration, do nothing.
		if (m_LocalBroadcastManager != null) {
			m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
		}
		m_LocalBroadcastManager = null;
	}

	private void initListView() {

		// Footers go on the inner ListView that the pull-to-refresh widget wraps, not on the
		// wrapper itself.
		ListView actualListView = m_list.getRefreshableView();

		m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {

				// position 0 is the pull-to-refresh header
				if (position != 0) {
					// The adapter counts from 0 with no header, so list position 1 is adapter row
					// 0.
					Cursor cursor = (Cursor) m_adapter.getItem(position - 1);
					// Every projected column except _id is read by name from the clicked row and
					// passed on to the detail screen.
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
							cursor.getFloat(cursor
									.getColumnIndex("checkin_lng")),
							cursor.getFloat(cursor
									.getColumnIndex("checkin_lat")),
							cursor.getInt(cursor
									.getColumnIndex("islike")));
					

				}

			}
		});

		// A pull always downloads page 1 again, whatever m_page holds.
		m_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d(TAG, "onrefresh");

				doFetchLatestCheckins(1);

			}
		});

		// Footer shown by onLoadFinished only when the cursor has no rows.
		View v = m_inflater.inflate(R.layout.listfoot_latest_checkin_empty,
				null);
		m_footEmpty = v.findViewById(R.id.container_foot_empty);
		// isSelectable false keeps taps on this footer from reaching the item click listener.
		actualListView.addFooterView(v, null, false);

		v = m_inflater.inflate(R.layout.listfoot_widget_more, null);
		v.setBackgroundResource(R.color.app_background_color);
		m_footMore = (LoadMoreButton) v.findViewById(R.id.button_more);
		// The next page requested is derived from m_page at the moment of the tap, not when the
		// handler is created.
		m_footMore.setLoadmoreHandler(new LoadMoreButton.LoadMoreHandler() {

			@Override
			public void loadMore() {

				doFetchLatestCheckins(m_page + 1);

			}
		});

		// Hidden until onLoadFinished finds at least one row while online.
		m_footMore.setVisibility(View.GONE);
		actualListView.addFooterView(v, null, false);

		// Starts with no cursor; rows appear only once the loader delivers one to onLoadFinished.
		m_adapter = new LatestCheckinAdapter(getActivity());

		m_list.setAdapter(m_adapter);

		// Loader id 0 with this fragment as callbacks; onCreateLoader builds the query and
		// onLoadFinished binds the result.
		getLoaderManager().initLoader(0, null, this);

	}

	/**
	 * Holds a row's child views, looked up once in newView and kept as the row view's tag for
	 * bindView.
	 */
	private static class ViewHolder {
		ImageView imageAvatar;
		TextView txtNickname;
		TextView txtPlaceName;
		ImageView buttonLocation;
		TextView txtTime;
		TextView txtCheckinText;
		FlowLayout flowLayout;
		TextView txtRouteTitle;
		Button buttonLike;
	}

	/**
	 * Puts each value under its own extra key, with like state as an int, and opens
	 * CheckinDetailActivity.
	 */
	void navigateToCheckin(long checkinId, int routeId, String routeTitle,
			int userId, String userNickname, String userAvatar,
			int checkinType, int checkinSubtype, String checkinText,
			String checkinPhoto, String addtime, String checkinTime,
			int commentCount, int likeCount, int placeId, String placeName,
			int countyCode, String countyAlias, float lng, float lat,
			int is_like) {
		Intent intent = new Intent(getActivity(), CheckinDetailActivity.class);
		intent.putExtra("com.selveria.lt.extra.cid", checkinId);
		intent.putExtra("com.selveria.lt.extra.rid", routeId);
		intent.putExtra("com.selveria.lt.extra.route_title", routeTitle);
		intent.putExtra("com.selveria.lt.extra.uid", userId);
		intent.putExtra("com.selveria.lt.extra.user_nickname", userNickname);
		intent.putExtra("com.selveria.lt.extra.user_avatar", userAvatar);
		intent.putExtra("com.selveria.lt.extra.checkin_type", checkinType);
		intent.putExtra("com.selveria.lt.extra.checkin_subtype", checkinSubtype);
		intent.putExtra("com.selveria.lt.extra.checkin_text", checkinText);
		intent.putExtra("com.selveria.lt.extra.checkin_image", checkinPhoto);
		intent.putExtra("com.selveria.lt.extra.add_time", addtime);
		intent.putExtra("com.selveria.lt.extra.checkin_time", checkinTime);
		intent.putExtra("com.selveria.lt.extra.comment_count", commentCount);
		intent.putExtra("com.selveria.lt.extra.like_count", likeCount);
		intent.putExtra("com.selveria.lt.extra.pid", placeId);
		intent.putExtra("com.selveria.lt.extra.place_name", placeName);
		intent.putExtra("com.selveria.lt.extra.county_code", countyCode);
		intent.putExtra("com.selveria.lt.extra.county_alias", countyAlias);
		intent.putExtra("com.selveria.lt.extra.lng", lng);
		intent.putExtra("com.selveria.lt.extra.lat", lat);
		intent.putExtra("com.selveria.lt.extra.is_like", is_like);
		startActivity(intent);

	}

	/**
	 * getActivity is null once the fragment is detached; the request is then dropped without any
	 * message.
	 */
	private void doFetchLatestCheckins(int page) {

		Context context = getActivity();
		if (context != null) {
			Intent intent = new Intent(getActivity(), CheckinService.class);
			intent.setAction("com.selveria.lt.action.ACTION_DOWN_LATEST_CHECKIN");
			intent.putExtra("com.selveria.lt.extra.page", page);
			context.startService(intent);

		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri baseUri = SelveriaContract.LatestCheckins.CONTENT_URI;

		// No selection, so every row in the table is loaded, sorted newest add_time first.
		return new CursorLoader(getActivity(), baseUri,
				LATEST_CHECKIN_PROJECTION, null, null,
				"add_time DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// CursorAdapter.changeCursor closes the old cursor, and the override also recomputes the
		// column indexes for the new one.
		m_adapter.changeCursor(cursor);

		m_loading.setVisibility(View.GONE);
		// With 0 rows the empty footer shows and load-more hides; with 20 rows while online the
		// empty footer hides and load-more shows.
		m_footEmpty.setVisibility(cursor.getCount() == 0 ? View.VISIBLE
				: View.GONE);
		m_footMore.setVisibility((cursor.getCount() > 0 && Utils.NetworkUtils
				.isOnline(getActivity()) ? View.VISIBLE : View.GONE));

		m_list.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Null drops the adapter's hold on the cursor being reset; findColumnIndexes skips a null
		// cursor.
		m_adapter.changeCursor(null);
	}

	/**
	 * Binds cursor rows into ViewHolder rows and keeps column indexes cached for the current
	 * cursor.
	 */
	private class LatestCheckinAdapter extends CursorAdapter {

		/**
		 * These indexes are valid only for the cursor given to the latest changeCursor call.
		 */
		private int colCheckinId;
		private int colRouteTitle;
		private int colUserId;
		private int colUserNickname;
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

		private void findColumnIndexes(Cursor cursor) {
			if (cursor != null) {

				colCheckinId = cursor
						.getColumnIndex("checkin_id");
				colRouteTitle = cursor
						.getColumnIndex("route_title");
				colUserId = cursor
						.getColumnIndex("user_id");
				colUserNickname = cursor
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
				colPlaceId = cursor
						.getColumnIndex("checkin_pid");
				colPlaceName = cursor
						.getColumnIndex("checkin_place_name");
				colLng = cursor.getColumnIndex("checkin_lng");
				colLat = cursor.getColumnIndex("checkin_lat");
				colIsLike = cursor
						.getColumnIndex("islike");
			}
		}

		public LatestCheckinAdapter(Context context) {
			// Flags 0 register no auto-requery; fresh data arrives only through the loader calling
			// changeCursor.
			super(context, null, 0);

		}

		@Override
		public void changeCursor(Cursor cursor) {

			// The indexes are computed after the cursor swap, and bindView relies on them matching
			// the cursor it is handed.
			super.changeCursor(cursor);

			findColumnIndexes(cursor);

		}

		@Override
		public void bindView(View view, Context context, final Cursor cursor) {

			// The holder set by newView; bindView assumes every row view came from newView.
			ViewHolder holder = (ViewHolder) view.getTag();

			String avatarUrl = cursor.getString(colUserAvatar);
			final long checkinId = cursor.getLong(colCheckinId);
			final int userId = cursor.getInt(colUserId);
			final int islike = cursor.getInt(colIsLike);
			final String userNickname = cursor.getString(colUserNickname);

			holder.txtNickname.setText(userNickname);

			// The avatar image below gets the same four tags, so a tap on either opens the same
			// profile.
			holder.txtNickname.setTag(R.id.tag_button_type, Integer.valueOf(TAG_USER));
			holder.txtNickname.setTag(R.id.tag_user_id, Integer.valueOf(userId));
			holder.txtNickname.setTag(R.id.tag_user_nickname, userNickname);
			holder.txtNickname.setTag(R.id.tag_user_avatar, avatarUrl);
			holder.txtNickname.setOnClickListener(LatestCheckinListFragment.this);

			String placeName = cursor.getString(colPlaceName);
			// An empty or null place name hides the name and the location button. Their tags are
			// set only in the else branch, and a hidden button takes no taps.
			if (TextUtils.isEmpty(placeName)) {

				holder.txtPlaceName.setVisibility(View.GONE);
				holder.buttonLocation.setVisibility(View.GONE);

			} else {

				holder.txtPlaceName.setText(placeName);
				holder.txtPlaceName.setVisibility(View.VISIBLE);

				holder.buttonLocation.setTag(R.id.tag_button_type, Integer.valueOf(TAG_PLACE));
				// The place id may be 0; viewPlace then opens a static map dialog instead of a
				// place profile.
				holder.buttonLocation.setTag(R.id.tag_place_id,
						Integer.valueOf(cursor.getInt(colPlaceId)));
				holder.buttonLocation.setTag(R.id.tag_place_name,
						cursor.getString(colPlaceName));

				holder.buttonLocation.setTag(R.id.tag_lat,
						Float.valueOf(cursor.getFloat(colLat)));
				holder.buttonLocation.setTag(R.id.tag_lng,
						Float.valueOf(cursor.getFloat(colLng)));

				holder.buttonLocation
						.setOnClickListener(LatestCheckinListFragment.this);

				holder.buttonLocation.setVisibility(View.VISIBLE);

			}

			// The check-in time string is turned into relative text by TimeUtils.timeAgo.
			holder.txtTime.setText(TimeUtils.timeAgo(cursor
					.getString(colCheckinTime)));
			holder.txtCheckinText.setText(cursor.getString(colCheckinText));

			imageLoader.displayImage(avatarUrl, holder.imageAvatar,
					m_optionsAvatar, null);

			holder.imageAvatar.setTag(R.id.tag_button_type, Integer.valueOf(TAG_USER));
			holder.imageAvatar.setTag(R.id.tag_user_id, Integer.valueOf(userId));
			holder.imageAvatar.setTag(R.id.tag_user_nickname, userNickname);
			holder.imageAvatar.setTag(R.id.tag_user_avatar, avatarUrl);
			holder.imageAvatar
					.setOnClickListener(LatestCheckinListFragment.this);

			String routeTitle = cursor.getString(colRouteTitle);
			if (!TextUtils.isEmpty(routeTitle)) {

				// The title is shown through Constants.ROUTE_TITLE_FORMAT; an empty title hides
				// the view instead.
				holder.txtRouteTitle.setText(String.format(Constants.ROUTE_TITLE_FORMAT,
						routeTitle));
				holder.txtRouteTitle.setVisibility(View.VISIBLE);

			} else {
				holder.txtRouteTitle.setVisibility(View.GONE);

			}

			String photoString = cursor.getString(colCheckinPhoto);
			// A null result hides the photo area. Otherwise the image views are rebuilt on each
			// bind, so a recycled row keeps none of its earlier photos.
			CheckinPhotoEntity[] photos = CheckinPhotoEntity
					.buildListFromString(photoString);
			if (photos != null) {

				// One array of large-image URLs is shared by all images in the row, and each image
				// also stores its own index as the pager's start position.
				String[] imageurls = getImageUrls(photos);
				holder.flowLayout.removeAllViews();
				for (int i = 0; i < photos.length; i++) {

					CheckinPhotoEntity checkinPhotoEntity = photos[i];

					ImageView imageView = new ImageView(getActivity());
					imageView.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

					imageView.setTag(R.id.tag_button_type, Integer.valueOf(TAG_IMAGE));
					imageView.setTag(R.id.tag_image_urls, imageurls);
					imageView.setTag(R.id.tag_position, Integer.valueOf(i));
					imageView.setOnClickListener(LatestCheckinListFragment.this);

					holder.flowLayout.addView(imageView);

					// The list shows thumbnails, while a tap opens the pager with the large URLs.
					imageLoader.displayImage(checkinPhotoEntity.getThumbnail(),
							imageView, m_optionsPhoto, null);

				}

				holder.flowLayout.setVisibility(View.VISIBLE);

			} else {
				holder.flowLayout.setVisibility(View.GONE);
			}

			holder.buttonLike.setText(String.valueOf(cursor
					.getInt(colCheckinLikeCount)));
			// islike 1 means already liked: the button is styled as liked and takes no taps. Any
			// other value adds the like tags and a listener.
			if (islike == 1) {
				holder.buttonLike
						.setBackgroundResource(R.drawable.button_inlist_selected_background);
				holder.buttonLike
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.ic_button_liked, 0, 0, 0);
				holder.buttonLike.setTextColor(m_likedNumberColor);
				holder.buttonLike.setOnClickListener(null);
			} else {
				holder.buttonLike
						.setBackgroundResource(R.drawable.button_inlist_background);
				holder.buttonLike.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_button_like, 0, 0, 0);
				holder.buttonLike.setTextColor(m_likeNumberColor);

				holder.buttonLike.setTag(R.id.tag_button_type, Integer.valueOf(TAG_LIKE));
				holder.buttonLike.setTag(R.id.tag_checkin_id,
						Long.valueOf(checkinId));
				holder.buttonLike.setTag(R.id.tag_is_like,
						Integer.valueOf(islike));
				holder.buttonLike
						.setOnClickListener(LatestCheckinListFragment.this);
			}

		}

		/**
		 * Builds an array parallel to photos, so imageurls[i] is the large version of photo i.
		 */
		private String[] getImageUrls(CheckinPhotoEntity[] photos) {
			String[] imageurls = new String[photos.length];
			for (int i = 0; i < photos.length; i++) {
				imageurls[i] = photos[i].getLarge();
			}
			return imageurls;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The child lookups happen once per created row; recycled rows skip newView and reuse
			// the holder.
			View view = m_inflater
					.inflate(R.layout.row_checkin_common, null);
			ViewHolder holder = new ViewHolder();
			holder.imageAvatar = ((ImageView) view
					.findViewById(R.id.image_user_avatar));
			holder.txtNickname = ((TextView) view
					.findViewById(R.id.txt_user_name));
			holder.txtPlaceName = ((TextView) view
					.findViewById(R.id.txt_place_name));
			holder.buttonLocation = ((ImageView) view
					.findViewById(R.id.button_location));
			holder.txtTime = ((TextView) view.findViewById(R.id.txt_time));
			holder.txtCheckinText = ((TextView) view
					.findViewById(R.id.txt_content));
			holder.flowLayout = ((FlowLayout) view
					.findViewById(R.id.flowlayout));
			holder.txtRouteTitle = ((TextView) view
					.findViewById(R.id.txt_route_title));
			holder.buttonLike = ((Button) view
					.findViewById(R.id.button_checkin_like));

			view.setTag(holder);

			return view;
		}

	}

	private void showMessage(String message) {
		// The text comes from the error broadcast's message extra.
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Asks CheckinService to record a like for the given check-in id; nothing in the provider is
	 * changed here.
	 */
	private void likeit(long checkinId) {

		Intent i = new Intent(getActivity(), CheckinService.class);
		i.setAction("com.selveria.lt.action.ACTION_ADD_LIKE_CHECKIN");
		i.putExtra("com.selveria.lt.extra.cid", checkinId);
		getActivity().startService(i);

	}

	@Override
	public void onClick(View v) {
		// The add-check-in button is matched by id. Every other view routed here is a row view and
		// is handled by its tags.
		switch (v.getId()) {
		
			case R.id.button_add_checkin:
				getActivity().startActivity(new Intent(getActivity(), AddCheckinActivity.class));
				break;

		default:
			handleListItemClick(v);
			break;

		}
	}

	private void handleListItemClick(View v) {
		try {

			// A view with no button-type tag, or a tag of another type, throws on the cast or
			// unboxing, and the catch below ends the click with no action.
			switch ((Integer) v.getTag(R.id.tag_button_type)) {
			case TAG_USER:

				startActivity(new Intent(getActivity(), UserProfileActivity.class)
						.putExtra("com.selveria.lt.extra.uid",
								(Integer) v.getTag(R.id.tag_user_id))
						.putExtra("com.selveria.lt.extra.user_nickname",
								(String) v.getTag(R.id.tag_user_nickname))
						.putExtra("com.selveria.lt.extra.user_avatar",
								(String) v.getTag(R.id.tag_user_avatar)));
				break;

			case TAG_LIKE:
				doLike(v, (Long) v.getTag(R.id.tag_checkin_id),
						(Integer) v.getTag(R.id.tag_is_like));
				break;

			case TAG_IMAGE:

				viewImage((String[]) v.getTag(R.id.tag_image_urls),
						(Integer) v.getTag(R.id.tag_position));

				break;

			case TAG_PLACE:

				// The tags are read in lat, lng order to match viewPlace's parameters, even though
				// bindView stores lat before lng.
				viewPlace((Integer) v.getTag(R.id.tag_place_id),
						(String) v.getTag(R.id.tag_place_name),
						(Float) v.getTag(R.id.tag_lat),
						(Float) v.getTag(R.id.tag_lng));

				break;

			default:
				break;
			}

		} catch (Exception e) {

		}

	}

	private void viewPlace(int placeId, String placeName, float lat, float lng) {

		// A nonzero place id opens PlaceProfileActivity. Id 0 shows a static map dialog from the
		// coordinates alone.
		if (placeId != 0) {

			Intent intent = new Intent(getActivity(), PlaceProfileActivity.class);
			intent.putExtra("com.selveria.lt.extra.pid", placeId);
			intent.putExtra("com.selveria.lt.extra.place_name", placeName);
			intent.putExtra("com.selveria.lt.extra.lat", lat);
			intent.putExtra("com.selveria.lt.extra.lng", lng);
			startActivity(intent);

		} else {

			// The last argument is the place name followed by the current millisecond count;
			// String.valueOf turns a null name into "null" first.
			DialogFragment fragment = PlaceStaticMapDialogFragment.newInstance(
					lat, lng, placeId,
					new StringBuilder(String.valueOf(placeName)).append(
							System.currentTimeMillis()).toString());

			// The dialog is shown through a new transaction under the tag "dialog".
			fragment.show(getActivity().getSupportFragmentManager()
					.beginTransaction(), "dialog");

		}

	}

	/**
	 * The pager receives all URLs of the row and the tapped image's index to start on.
	 */
	private void viewImage(String[] imageurls, Integer position) {
		Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
		intent.putExtra("imageurls", imageurls);
		intent.putExtra("position", position);
		startActivity(intent);

	}

	private void doLike(View v, Long checkinId, Integer islike) {
		// Only an unliked row while online is acted on; offline, a tap changes nothing on screen
		// and sends no request.
		if (islike != 1 && Utils.NetworkUtils.isOnline(getActivity())) {

			Button b = (Button) v;

			// The button is restyled at once, without waiting for the service, and the shown like
			// count is not incremented here.
			b.setBackgroundResource(R.drawable.button_inlist_selected_background);
			b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_liked,
					0, 0, 0);
			b.setTextColor(m_likedNumberColor);
			// As on a row bound as liked, the button takes no more taps, so one like is sent.
			b.setOnClickListener(null);

			likeit(checkinId);

		}

	}
}
