/*
 * Shows one user's profile and that user's list of acts. The user id, nickname and avatar come
 * from the launching intent. A CursorLoader lists the user's acts from the content provider,
 * newest first. UserService is asked for a fresh profile, and its broadcast reply fills the list
 * header through refreshUI. The local receiver lives only between onStart and onStop, and
 * m_hasSync records whether a profile reply has been applied. Tapping a checkin or route act
 * starts a detail download, and the matching DONE broadcast opens the detail screen with the
 * received extras.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selveria.lt.R;
import com.selveria.lt.provider.SelveriaContract;
import com.selveria.lt.service.CheckinService;
import com.selveria.lt.service.RouteService;
import com.selveria.lt.service.UserService;
import com.selveria.lt.util.CheckinPhotoEntity;
import com.selveria.lt.util.Constants;
import com.selveria.lt.util.TimeUtils;
import com.selveria.lt.util.UserUtils;
import com.selveria.lt.util.Utils;
import com.selveria.lt.widget.FlowLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 显示用户资料信息和签到、行程、去过的地点
 */
public class UserProfileActivity extends FragmentActivity implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {
	private final static String TAG = "UserProfileActivity";

	/**
	 * The "_id" column is needed by CursorAdapter; the other names are looked up by string in the
	 * adapter and the item click listener, so renaming a column here means changing those lookups
	 * as well.
	 */
	private static final String[] USER_ACT_PROJECTION = new String[] { "_id",
			"uaid", "act_type", "add_time",
			"cotent_id", "text", "image" };

	private TextView m_txtUserLevel, m_txtUserMemo;
	private TextView m_txtCheckinCount, m_txtRouteCount, m_txtPlaceCount;
	private View m_checkinButton, m_routeButton, m_placeButton;
	private ImageView m_imageAvatar;
	private ListView m_list;
	/**
	 * Stays 0 when the intent carries no uid; it is used in the loader selection and in every
	 * service request and launched screen.
	 */
	private int m_userId;
	private String m_userNickname;
	private String m_userAvatar;
	/**
	 * m_loading is shown while a detail download runs and hidden on every reply and in onStop;
	 * m_footEmpty is shown only when the loader returns zero rows.
	 */
	private View m_loading, m_footEmpty;
	private UserActAdapter m_adapter;
	private LayoutInflater m_inflater;
	private View m_buttonWrapper;

	/**
	 * Created in registerBroadcast and nulled in unregisterBroadcast, so a null value means no
	 * receiver is currently registered.
	 */
	private LocalBroadcastManager m_LocalBroadcastManager;
	private BroadcastReceiver m_Receiver;

	// ////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////// UIL /////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Avatar images fall back to the default user drawable while loading, on an empty URI and on
	 * failure; act photos show an error drawable instead and have no stub.
	 */
	private DisplayImageOptions m_optionsAvatar;
	private DisplayImageOptions m_optionsPhoto;

	/** 标记是否已从服务器同步过用户资料 */
	private boolean m_hasSync = false;

	/**
	 * The %s receives the text that UserUtils.getLevel returns for the numeric level.
	 */
	private static final String FORMAT_LEVEL = "等级: %s";

	// 这些在用户资料下载完成后被赋值
	private int m_checkinCount, m_routeCount, m_placeVisitedCount;

	// ///////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////// lifecycle //////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: getUserData fills the nickname and avatar that initView and initListView
		// read, and initView creates m_inflater and the views that initListView uses.
		super.onCreate(savedInstanceState);
		getUserData(getIntent());
		initView();
		initListView();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The receiver is registered on every start and removed on every stop, so replies that
		// arrive while the screen is stopped are not received.
		registerBroadcast();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// A profile reply that came while the screen was stopped is missed, so the profile is asked
		// for again until one has arrived.
		if (!m_hasSync) {
			refreshUserProfile();
		}
	}

	@Override
	public void onStop() {
		// Hides the spinner so it does not stay visible on return if the matching reply is missed
		// while stopped.
		m_loading.setVisibility(View.GONE);

		// Unregisters before the superclass stops the activity, so no reply is handled after this
		// point.
		unregisterBroadcast();
		super.onStop();
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////// method //////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////

	private void refreshUserProfile() {
		// Callers reach this only while m_hasSync is false, so in practice the else branch means
		// the device is offline.
		if (Utils.NetworkUtils.isOnline(this) && !m_hasSync) {
			Intent i = new Intent(this, UserService.class);
			i.setAction("com.selveria.lt.action.ACTION_DOWN_USER_PROFILE");
			i.putExtra("com.selveria.lt.extra.uid", m_userId);
			startService(i);
		} else {
			// The list is still made visible on failure, so the locally stored acts stay usable
			// without a fresh profile.
			m_loading.setVisibility(View.GONE);
			m_list.setVisibility(View.VISIBLE);
			showMessage(getResources().getString(R.string.network_error));
		}
	}

	private void initView() {
		// Must come before any findViewById call, which would otherwise return null.
		setContentView(R.layout.activity_user_profile);
		m_inflater = LayoutInflater.from(this);
		findViewById(R.id.button_goback).setOnClickListener(this);

		m_loading = findViewById(R.id.loading);
		m_list = (ListView) findViewById(android.R.id.list);

		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(m_userNickname);

		// //////////////////////////////////////////////////////////////////////////////////////////////////
		m_optionsAvatar = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.user) 
				.showImageForEmptyUri(R.drawable.user) 
				.showImageOnFail(R.drawable.user) 
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565) 
				.build();
		
		// ImageScaleType.NONE keeps the thumbnail at its own size, and RGB_565 uses two bytes per
		// pixel instead of four for ARGB_8888.
		m_optionsPhoto = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.photo_error) 
		.showImageOnFail(R.drawable.photo_error) 
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565) 
		.resetViewBeforeLoading(true)
		.imageScaleType(ImageScaleType.NONE)
		.build();

		// ////////////////////////////////////////////////////////////////////////
	}

	private void initListView() {
		// Inflated without a parent because the ListView adopts it through addHeaderView.
		View headerView = m_inflater.inflate(R.layout.listhead_user_profile, null);
		m_imageAvatar = (ImageView) headerView.findViewById(R.id.image_user_avatar);
		// Shows the avatar URL passed in the intent right away; refreshUI later replaces it with
		// the avatar from the profile reply.
		imageLoader.displayImage(m_userAvatar, m_imageAvatar, m_optionsAvatar, null);
		m_imageAvatar.setOnClickListener(this);
		m_txtUserLevel = (TextView) headerView.findViewById(R.id.txt_user_level);
		m_txtUserMemo = (TextView) headerView.findViewById(R.id.txt_user_memo);

		// The summary buttons stay hidden until refreshUI makes this wrapper visible, so counts
		// are never shown before a profile arrives.
		m_buttonWrapper = headerView.findViewById(R.id.user_profile_summary);
		m_checkinButton = headerView.findViewById(R.id.button_checkin);
		m_checkinButton.setOnClickListener(this);
		m_txtCheckinCount = (TextView) headerView.findViewById(R.id.txt_checkin_count);
		m_routeButton = headerView.findViewById(R.id.button_route);
		m_routeButton.setOnClickListener(this);
		m_txtRouteCount = (TextView) headerView.findViewById(R.id.txt_route_count);
		m_placeButton = headerView.findViewById(R.id.button_place);
		m_placeButton.setOnClickListener(this);
		m_txtPlaceCount = (TextView) headerView.findViewById(R.id.txt_place_count);

		// important ,so this header view is not clickable
		headerView.setClickable(false);
		// Passing false as isSelectable keeps the header from producing item clicks, but it still
		// takes list position 0, shifting every act row by one.
		m_list.addHeaderView(headerView, null, false);

		m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header. Adapter index equals position minus one, so a tap on
				// the first act row (position 1) reads adapter item 0.
				if (position == 0)
					return;

				// CursorAdapter.getItem returns the shared cursor already moved to that row, so
				// the columns are read straight from it.
				Cursor cursor = (Cursor) m_adapter.getItem(position - 1);
				int actType = cursor.getInt(cursor.getColumnIndex("act_type"));
				long contentId = cursor.getLong(cursor.getColumnIndex("cotent_id"));
				navigateToContent(actType, contentId);
			}
		});

		// The footer is also added as non-selectable, and onLoadFinished toggles its empty-state
		// container.
		View v = m_inflater.inflate(R.layout.listfoot_user_profile_empty, null);
		m_footEmpty = v.findViewById(R.id.container_foot_empty);
		m_list.addFooterView(v, null, false);

		m_adapter = new UserActAdapter(this);
		m_list.setAdapter(m_adapter);
		// Loader id 0 with this activity as callbacks; onCreateLoader builds the query from
		// m_userId, which is already set at this point.
		getSupportLoaderManager().initLoader(0, null, this);

		// 先请求服务器更新用户资料，完成后通过广播返回最新结果

		refreshUserProfile();

	}

	protected void navigateToContent(int actType, long contentId) {
		// A checkin act opens the checkin and a route act the route; any other type does nothing
		// on tap.
		switch (actType) {
		case Constants.ACT_TYPE.CHECKIN:
			// The row's content id is the checkin id for checkin acts and the route id for route
			// acts.
			dofetchCheckin(contentId);
			break;

		case Constants.ACT_TYPE.ROUTE:
			dofetchRoute(contentId);
			break;

		default:
			break;
		}
	}

	private void dofetchCheckin(long contentId) {

		// The spinner stays visible until a CHECKIN_DETAIL DONE or ERROR broadcast hides it.
		m_loading.setVisibility(View.VISIBLE);

		Intent i = new Intent(this, CheckinService.class);
		i.setAction("com.selveria.lt.action.ACTION_DOWN_CHECKIN_DETAIL");
		i.putExtra("com.selveria.lt.extra.cid", contentId);
		startService(i);
	}

	private void dofetchRoute(long contentId) {

		m_loading.setVisibility(View.VISIBLE);

		// The route request sends the id as an int extra, so the long content id is narrowed here.
		int rid = (int) contentId;
		Intent i = new Intent(this, RouteService.class);
		i.setAction("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL");
		i.putExtra("com.selveria.lt.extra.rid", rid);
		startService(i);
	}

	private void getUserData(Intent intent) {
		if (intent != null) {
			// When extras are missing, the id stays 0 and the nickname and avatar stay null.
			m_userId = intent.getIntExtra("com.selveria.lt.extra.uid", 0);
			m_userNickname = intent.getStringExtra("com.selveria.lt.extra.user_nickname");
			m_userAvatar = intent.getStringExtra("com.selveria.lt.extra.user_avatar");
		}
	}

	@Override
	public void onClick(View v) {
		// Handles the three header buttons and the back button, all registered with this activity
		// as the listener.
		switch (v.getId()) {
		case R.id.button_checkin:
			startUserCheckinActivity();
			break;
		case R.id.button_route:
			startUserRouteActivity();
			break;
		case R.id.button_place:
			startUserVisitedPlaceActivity();
			break;
		case R.id.button_goback:
			finish();
			break;

		default:
			break;
		}
	}

	private void startUserVisitedPlaceActivity() {
		Intent intent = new Intent(this, UserVisitedPlaceActivity.class);
		intent.putExtra("com.selveria.lt.extra.uid", m_userId);
		intent.putExtra("com.selveria.lt.extra.user_nickname", m_userNickname);
		// The count comes from the last profile reply and is still 0 if no reply has been applied
		// yet.
		intent.putExtra("com.selveria.lt.extra.visited_place_count", m_placeVisitedCount);
		startActivity(intent);
	}

	private void startUserRouteActivity() {
		Intent intent = new Intent(this, UserRouteActivity.class);
		intent.putExtra("com.selveria.lt.extra.uid", m_userId);
		intent.putExtra("com.selveria.lt.extra.user_nickname", m_userNickname);
		intent.putExtra("com.selveria.lt.extra.route_count", m_routeCount);
		startActivity(intent);
	}

	private void startUserCheckinActivity() {
		Intent intent = new Intent(this, UserCheckinActivity.class);
		intent.putExtra("com.selveria.lt.extra.uid", m_userId);
		intent.putExtra("com.selveria.lt.extra.user_nickname", m_userNickname);
		intent.putExtra("com.selveria.lt.extra.checkin_count", m_checkinCount);
		startActivity(intent);
	}

	private void registerBroadcast() {
		// A fresh manager reference is taken on every start because unregisterBroadcast clears it.
		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_USER_PROFILE_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_USER_PROFILE_ERROR");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_CHECKIN_DETAIL_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_CHECKIN_DETAIL_ERROR");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_ERROR");

		m_Receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Every action here comes from the filter above, so getAction is not null.
				if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_USER_PROFILE_DONE")) {
					m_loading.setVisibility(View.GONE);
					// The header is filled before the flag is set, so onRestart stops asking again
					// only after a reply has actually been applied.
					refreshUI(intent.getExtras());
					// 标记已同步，不再重复请求
					m_hasSync = true;

				} else if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_USER_PROFILE_ERROR")) {
					m_loading.setVisibility(View.GONE);
					// On a profile error the list is still shown, as in the offline branch of
					// refreshUserProfile.
					m_list.setVisibility(View.VISIBLE);
					showMessage(intent.getStringExtra("com.selveria.lt.extra.message"));
				}

				// 启动签到明细界面
				else if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_CHECKIN_DETAIL_DONE")) {
					m_loading.setVisibility(View.GONE);
					// Copies the received intent, including its action and the downloaded detail
					// extras, and retargets it to CheckinDetailActivity, so the detail screen gets
					// its data as extras without downloading again.
					startActivity(new Intent(intent)
							.setClass(UserProfileActivity.this, CheckinDetailActivity.class));

				} else if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_CHECKIN_DETAIL_ERROR")) {
					m_loading.setVisibility(View.GONE);
					showMessage(intent.getStringExtra("com.selveria.lt.extra.message"));
				}

				// 启动行程明细界面
				else if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_DONE")) {
					m_loading.setVisibility(View.GONE);
					// Same copy-and-retarget for routes, with has_sync set to true to tell the
					// timeline screen the route data is already downloaded.
					startActivity(new Intent(intent)
							.setClass(UserProfileActivity.this, RouteTimeLineActivity.class)
							.putExtra("com.selveria.lt.extra.has_sync", true));

				} else if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_ERROR")) {
					m_loading.setVisibility(View.GONE);
					showMessage(intent.getStringExtra("com.selveria.lt.extra.message"));
				}
			}
		};
		m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);

	}

	/**
	 * 用下载到的用户资料刷新界面
	 */
	protected void refreshUI(Bundle extras) {
		// show user level
		int level = extras.getInt("com.selveria.lt.extra.user_level", 0);
		// A missing level extra becomes 0 before it is converted by UserUtils.getLevel.
		m_txtUserLevel.setText(String.format(FORMAT_LEVEL, UserUtils.getLevel(level)));
		m_txtUserLevel.setVisibility(View.VISIBLE);

		// checkin print
		m_checkinCount = extras.getInt("com.selveria.lt.extra.checkin_count", 0);
		// Each count is stored in a field as well as displayed, because the start methods pass it
		// to the list screens.
		m_txtCheckinCount.setText(String.valueOf(m_checkinCount));

		// route print
		m_routeCount = extras.getInt("com.selveria.lt.extra.route_count", 0);
		m_txtRouteCount.setText(String.valueOf(m_routeCount));

		// place print
		m_placeVisitedCount = extras.getInt("com.selveria.lt.extra.visited_place_count", 0);
		m_txtPlaceCount.setText(String.valueOf(m_placeVisitedCount));
		m_buttonWrapper.setVisibility(View.VISIBLE);

		// show user memo
		String memo = extras.getString("com.selveria.lt.extra.user_memo");
		// TextUtils.isEmpty treats both null and "" as empty, so either case shows the placeholder
		// memo.
		if (!TextUtils.isEmpty(memo)) {
			m_txtUserMemo.setText(memo);
		} else {
			m_txtUserMemo.setText("没有旅行宣言");
		}

		//  绑定用户头像
		String profileAvatar = extras.getString("com.selveria.lt.extra.user_avatar");
		// Replaces the avatar shown from the intent with the one in the profile reply.
		imageLoader.displayImage(profileAvatar, m_imageAvatar, m_optionsAvatar, null);

		// 最后隐藏提示并显示列表
		m_loading.setVisibility(View.GONE);
		m_list.setVisibility(View.VISIBLE);
	}

	private void unregisterBroadcast() {
		// The null check covers a stop without a matching registration.
		if (m_LocalBroadcastManager != null)
			m_LocalBroadcastManager.unregisterReceiver(m_Receiver);

		// Clearing the reference makes a second call do nothing.
		m_LocalBroadcastManager = null;
	}


	// /////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////// app util /////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////
	private class UserActAdapter extends CursorAdapter {

		/**
		 * Indexes are cached once per cursor instead of once per row; with a null cursor the old
		 * values are kept, but bindView is then not called.
		 */
		private void findColumnIndexes(Cursor c) {
			if (c != null) {
				colUserActId = c.getColumnIndex("uaid");
				colActType = c.getColumnIndex("act_type");
				colAddTime = c.getColumnIndex("add_time");
				colContentId = c.getColumnIndex("cotent_id");
				colText = c.getColumnIndex("text");
				colImage = c.getColumnIndex("image");
			}
		}

		/**
		 * Filled by findColumnIndexes whenever the loader hands over a new cursor.
		 */
		private int colUserActId;
		private int colActType;
		private int colAddTime;
		private int colContentId;

		private int colText;
		private int colImage;

		public UserActAdapter(Context context) {
			// Starts with no cursor and flags 0, so it does no auto-requery; onLoadFinished
			// supplies the data through changeCursor.
			super(context, null, 0);
		}

		@Override
		public void changeCursor(Cursor c) {
			super.changeCursor(c);
			// Runs after the superclass swap so the indexes match the cursor that bindView will
			// read.
			findColumnIndexes(c);
		}

		/**
		 * Unknown types fall back to the checkin label; only checkin and route acts navigate
		 * anywhere in navigateToContent.
		 */
		public int getActType(int type) {
			switch (type) {
			case Constants.ACT_TYPE.CHECKIN:
				return R.string.user_act_checkin;

			case Constants.ACT_TYPE.ROUTE:
				return R.string.user_act_route;

			default:
				return R.string.user_act_checkin;
			}
		}

		/**
		 * Binds one user activity row: type, time, text and its photos.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			cursor.getLong(colContentId);
			int actType = cursor.getInt(colActType);
			
			String image =  cursor.getString(colImage);
			holder.txtActType.setText(getActType(actType));
			holder.txtAddTime.setText(TimeUtils.timeAgo(cursor.getString(colAddTime)));
			holder.txtText.setText(cursor.getString(colText));
			
			// A null result hides the photo area below; otherwise one thumbnail view is built per
			// photo.
			CheckinPhotoEntity[] photos = CheckinPhotoEntity.buildListFromString(image);
			
			if (photos != null) {
				
				// The pager gets the large URLs for every photo in the row, while the row itself
				// shows thumbnails.
				final String[] imageurls = new String[photos.length];
				for (int i = 0; i < photos.length; i++) {
					imageurls[i] = photos[i].getLarge();
				}
				
				// Rows are recycled, so without clearing, a reused row would keep the previous
				// act's photos and add new ones.
				holder.flowLayout.removeAllViews();

				for (int i = 0; i < photos.length; i++) {
					
					// Captured as final for the click listener. Tapping the third photo opens the
					// pager at position 2 over all of this row's large URLs.
					final int index = i;
					CheckinPhotoEntity photo = photos[i];

					final ImageView photoView = new ImageView(UserProfileActivity.this);
					photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					photoView.setOnClickListener(new View.OnClickListener() {


						@Override
						public void onClick(View v) {

							Intent intent = new Intent(UserProfileActivity.this,
									ImagePagerActivity.class);
							intent.putExtra("imageurls", imageurls);
							intent.putExtra("position", index);
							startActivity(intent);
						}

					});

					holder.flowLayout.addView(photoView);
					// The thumbnail is loaded into the view after the view is added to the layout.
					imageLoader.displayImage(photo.getThumbnail(), photoView, m_optionsPhoto, null);
				}
				// photo layout isVisible
				holder.flowLayout.setVisibility(View.VISIBLE);
			} else {
				// No photo is so invisible
				holder.flowLayout.setVisibility(View.GONE);
			}

			

		}

		/**
		 * Inflates a row and keeps its child views in a ViewHolder set as the view's tag.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			// Inflated without a parent, and the ViewHolder is attached as the tag so bindView
			// avoids repeated findViewById calls.
			View view = m_inflater.inflate(R.layout.row_user_act, null);
			ViewHolder holder = new ViewHolder();
			holder.txtActType = (TextView) view.findViewById(R.id.txt_act_type);
			holder.txtAddTime = (TextView) view.findViewById(R.id.txt_time);
			holder.txtText = (TextView) view.findViewById(R.id.txt_content);
			holder.flowLayout = (FlowLayout) view.findViewById(R.id.flowlayout);

			view.setTag(holder);
			return view;
		}
	}

	/**
	 * Static, so holders hold no reference to the activity.
	 */
	private static class ViewHolder {
	
		TextView txtActType;
		TextView txtAddTime;
		TextView txtText;
		
		FlowLayout flowLayout;
	}

	// //////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////// loader //////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri baseUri = SelveriaContract.UserActs.CONTENT_URI;
		// Selects only this user's acts by concatenating the numeric id into the selection,
		// ordered by add_time descending so the newest act comes first.
		return new CursorLoader(this, baseUri, USER_ACT_PROJECTION, "user_id" + "=" + m_userId, null,
				"add_time" + " DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// CursorAdapter.changeCursor closes the previous cursor, and the override re-reads the
		// column indexes.
		m_adapter.changeCursor(data);
		// The empty footer shows only when the user has no acts; any rows hide it.
		m_footEmpty.setVisibility(data.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader's data is no longer valid.
		m_adapter.changeCursor(null);
	}

	// //////////////////////////////////////////////////////////////////////////
	// /////////////////////////////// message //////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////
	private void showMessage(String message) {
		// Short toast used for the network error and for the error messages carried by broadcasts.
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

}
