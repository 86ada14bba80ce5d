/*
 * Shows one route as a timeline of its checkins, grouped by day, under a header with the owner,
 * date span, counts and a favourite button. Route fields come from the launching intent's extras.
 * Checkins come from a CursorLoader over the checkin content URI, filtered by route id and ordered
 * by checkin time, and CheckinAdapter turns them into rows. On each start the activity registers a
 * local broadcast receiver and, when online and not yet synced, asks RouteService to download the
 * route detail. Favouriting updates the screen before the request, and an error broadcast takes it
 * back.
 */
package com.selveria.lt.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selveria.lt.R;
import com.selveria.lt.provider.SelveriaContract;
import com.selveria.lt.service.CheckinService;
import com.selveria.lt.service.RouteService;
import com.selveria.lt.ui.fragment.ReplyFragment;
import com.selveria.lt.util.CheckinPhotoEntity;
import com.selveria.lt.util.Constants;
import com.selveria.lt.util.DeviceUtils;
import com.selveria.lt.util.MapPoint;
import com.selveria.lt.util.PlaceUtils;
import com.selveria.lt.util.TimeUtils;
import com.selveria.lt.util.Utils;
import com.selveria.lt.widget.FlowLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RouteTimeLineActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,View.OnClickListener{
	
	private static final String TAG = "RouteTimeLineActivity";

	/**
	 * Columns for the loader's query. The click handler reads every column back by name, and
	 * getColumnIndex returns -1 for a column left out of this list, so each name read there must
	 * stay here.
	 */
	private static final String[] CHECKIN_PROJECTION = { "_id",
		"checkin_id",
		"route_id",
		"route_title",
		"user_id", 
		"user_nickname", 
		"user_avatar", 
		"checkin_type",
		"checkin_subtype",
		"checkin_text",
		"checkin_photo",
		"add_time",
		"checkin_time",
		"checkin_comment_count",
		"checkin_like_count",
		"checkin_pid",
		"checkin_place_name",
		"checkin_county_code",
		"checkin_county_alias",
		"checkin_lng",
		"checkin_lat",
		"islike",
		};
	
	/**
	 * Narrow projection for the background photo query in startRoutePhotoActivity, which reads
	 * only the photo strings.
	 */
	private static final String[] CHECKIN_PHOTO_PROJECTION = { 
		"checkin_photo",
	};
	
	/**
	 * Defaults to -1 when the extra is absent, and that value is still used in the loader
	 * selection and the service intents.
	 */
	private int m_routeId;
	private String m_title;
	private String m_startDate;
	private String m_lastDate;
	private int m_userId;
	private String m_nickname;
	private String m_avatar;
	private int m_dayCount;
	private int m_checkinCount;
	private int m_favCount;
	private String m_counties;
	/**
	 * Only the value 1 counts as favourite; setFavButtonMode and doFav treat any other value as
	 * not favourited.
	 */
	private int m_isFav;
	/**
	 * Set once the route detail download reports success, or passed in already true, so later
	 * onStart calls skip the download request.
	 */
	private boolean m_hasSync;
	
	private ImageButton buttonOverflow;
	private TextView m_txtTitle;
	private ImageView m_imageAvatar;
	private TextView m_txtNickname;
	private TextView m_txtStartDate;
	private TextView m_txtCheckinCount;
	private TextView m_txtFavCount;
	private TextView m_txtCounties;
	private Button m_buttonFav;
	

	private ListView m_list;

	private CheckinAdapter m_adapter;

	
	private LayoutInflater m_inflater;

	private LocalBroadcastManager m_LocalBroadcastManager;
	private BroadcastReceiver m_Receiver;
	private View m_loading;
	
	/**
	 * One shared Universal Image Loader instance; the avatar and every thumbnail load through it
	 * with the options built in initView.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance(); 
	private DisplayImageOptions m_optionsAvatar;
	private DisplayImageOptions m_optionsPhoto;
	

	/**
	 * The order matters: readRouteData fills the fields that initView uses for the title, and
	 * initView finds m_list and m_loading before initListView attaches the header, the adapter and
	 * the loader.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readRouteData(getIntent().getExtras());
		initView();
		initListView();
	}
	
	/**
	 * The receiver is registered before the download request starts, so the DONE and ERROR
	 * broadcasts for that request have a listener.
	 */
	@Override
	public void onStart() {
		super.onStart();
		registerBroadcast();
		updateMyCheckin();
	}
	
	/**
	 * Does nothing when offline or already synced; there is no retry until the next onStart.
	 */
	private void updateMyCheckin() {
		if (Utils.NetworkUtils.isOnline(this)) {
			if (!m_hasSync) {
				doFetchRouteDetail();
			}
		}
		
	}

	private void doFetchRouteDetail() {
		Intent intent = new Intent(this, RouteService.class);
		intent.setAction("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL");
		intent.putExtra("com.selveria.lt.extra.rid", m_routeId);
		startService(intent);
	}
	
	/**
	 * After unregistering, broadcasts sent while stopped are not received; a failed download
	 * leaves m_hasSync false, so the next onStart asks again.
	 */
	@Override
	public void onStop() {
		m_loading.setVisibility(View.GONE);
		unregisterBroadcast();
		super.onStop();
	}
	
	/**
	 * Reads the extras with defaults of -1 for ids, 0 for counts and the favourite flag, and false
	 * for the sync flag.
	 */
	private void readRouteData(Bundle data) {
		m_routeId = data.getInt("com.selveria.lt.extra.rid", -1);
		m_title = data.getString("com.selveria.lt.extra.route_title");
		m_startDate = data.getString("com.selveria.lt.extra.route_start_date");
		m_lastDate = data.getString("com.selveria.lt.extra.route_last_date");
		m_userId = data.getInt("com.selveria.lt.extra.uid", -1);
		m_nickname = data.getString("com.selveria.lt.extra.user_nickname");
		m_avatar = data.getString("com.selveria.lt.extra.user_avatar");
		m_dayCount = data.getInt("com.selveria.lt.extra.route_day_count", 0);
		m_checkinCount = data.getInt("com.selveria.lt.extra.checkin_count", 0);
		m_favCount = data.getInt("com.selveria.lt.extra.fav_route_count", 0);
		m_counties = data.getString("com.selveria.lt.extra.route_counties");
		m_isFav = data.getInt("com.selveria.lt.extra.is_fav", 0);
		m_hasSync = data.getBoolean("com.selveria.lt.extra.has_sync", false);
	}

	/**
	 * Avatars fall back to the user drawable while loading, for an empty URI and on failure.
	 * Photos show the error drawable for the last two cases only, and ImageScaleType.NONE leaves
	 * them at decoded size. RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888.
	 */
	private void initView() {
		setContentView(R.layout.activity_route_timeline);
		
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
		
		m_optionsPhoto = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.photo_error)
		.showImageOnFail(R.drawable.photo_error)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true)
		.imageScaleType(ImageScaleType.NONE)
		.build();
		
		m_inflater = LayoutInflater.from(this);
		
		findViewById(R.id.button_goback).setOnClickListener(this);
		
		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(m_title);
		m_loading = findViewById(R.id.loading);

		m_list = (ListView) findViewById(android.R.id.list);
		buttonOverflow = (ImageButton) findViewById(R.id.button_action_overflow);
		buttonOverflow.setOnClickListener(this);
	}


	/**
	 * The header sits at list position 0, so a row at list position n maps to adapter row n - 1.
	 * For example, tapping position 3 reads cursor row 2. The header is added before setAdapter
	 * because older ListView versions reject header views added afterwards.
	 */
	private void initListView() {
		m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				 if (position != 0) {
					 // CursorAdapter.getItem moves the shared cursor to that row and returns the
					 // cursor itself, so the reads below must happen before anything else moves
					 // it.
					 Cursor cursor = (Cursor) m_adapter.getItem(position -1);
					 navigateToCheckin(
							cursor.getLong(cursor.getColumnIndex("checkin_id")), 
							cursor.getInt(cursor.getColumnIndex("route_id")),
							cursor.getString(cursor.getColumnIndex("route_title")),
							cursor.getInt(cursor.getColumnIndex("user_id")), 
							cursor.getString(cursor.getColumnIndex("user_nickname")), 
							cursor.getString(cursor.getColumnIndex("user_avatar")), 
						 	cursor.getInt(cursor.getColumnIndex("checkin_type")),
							cursor.getInt(cursor.getColumnIndex("checkin_subtype")),
							cursor.getString(cursor.getColumnIndex("checkin_text")),
							cursor.getString(cursor.getColumnIndex("checkin_photo")),
							cursor.getString(cursor.getColumnIndex("add_time")), 
							cursor.getString(cursor.getColumnIndex("checkin_time")),
							cursor.getInt(cursor.getColumnIndex("checkin_comment_count")),
							cursor.getInt(cursor.getColumnIndex("checkin_like_count")),
							cursor.getInt(cursor.getColumnIndex("checkin_pid")),
							cursor.getString(cursor.getColumnIndex("checkin_place_name")), 
							cursor.getInt(cursor.getColumnIndex("checkin_county_code")),
							cursor.getString(cursor.getColumnIndex("checkin_county_alias")), 
							cursor.getFloat(cursor.getColumnIndex("checkin_lng")),
							cursor.getFloat(cursor.getColumnIndex("checkin_lat")),
							cursor.getInt(cursor.getColumnIndex("islike")));
				 }

			}
		});
		
		m_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				 // Same header offset as the click listener; returning true consumes the long press,
				 // so the row's click does not follow.
				 if (position != 0) {
					 Cursor cursor = (Cursor) m_adapter.getItem(position -1);
					 final long checkinId = cursor.getLong(cursor.getColumnIndex("checkin_id"));
					 final int isLike = cursor.getInt(cursor.getColumnIndex("islike"));
					 // Item 0 sends a like only when the row's islike is 0, so an already liked
					 // checkin sends nothing. Item 1 opens the reply dialog.
					 CharSequence[] items = { "称赞", "评论" };
					 AlertDialog checkinLongClickActionDialog = new AlertDialog.Builder(RouteTimeLineActivity.this)
							 .setTitle("游记选项")
							 .setItems(items, new DialogInterface.OnClickListener() {
							 @Override
							 	public void onClick(DialogInterface dialog, int item) {
								if (item == 0) {
									if (isLike == 0) {
										doLike(checkinId);
									}
								} else if (item == 1) {
									doComment(checkinId);
								}
							 }
							 })
							 .create();
					 checkinLongClickActionDialog.show();
				 }
				 
				 return true;
			}});
		
		// Built once; fillRouteData fills its fields from the m_ values, and the favourite, avatar
		// and nickname views share the activity's onClick.
		View headerView = m_inflater.inflate(R.layout.listhead_route_timeline, null);
		headerView.setClickable(false);
		m_txtTitle = (TextView) headerView.findViewById(R.id.txt_title);
		m_txtTitle.setText(m_title);
		m_imageAvatar = (ImageView) headerView.findViewById(R.id.image_user_avatar);
		m_txtNickname = (TextView) headerView.findViewById(R.id.txt_user_name);
		m_buttonFav = (Button) headerView.findViewById(R.id.button_fav_route);
		m_txtStartDate = (TextView) headerView.findViewById(R.id.txt_start_date);
		m_txtCheckinCount = (TextView) headerView.findViewById(R.id.txt_checkin_count);
		m_txtFavCount = (TextView) headerView.findViewById(R.id.txt_fav_count);
		m_txtCounties = (TextView) headerView.findViewById(R.id.txt_counties);
		
		m_buttonFav.setOnClickListener(this);
		m_imageAvatar.setOnClickListener(this);
		m_txtNickname.setOnClickListener(this);
		fillRouteData();
		// Passing false as isSelectable keeps the header out of item selection; the listeners
		// still check position 0 themselves.
		m_list.addHeaderView(headerView, null, false);
		
		m_adapter = new CheckinAdapter(this);
		m_list.setAdapter(m_adapter);
		
		// Loader id 0; onCreateLoader builds the query and onLoadFinished hands the cursor to
		// m_adapter.
		getSupportLoaderManager().initLoader(0, null, this);
		
		fillRouteData();
	}
	
	/**
	 * Only sends the request to CheckinService; the row's like icon changes only when the loader
	 * delivers new data with islike changed.
	 */
	private void doLike(final long cid) {
		Intent intent = new Intent(this, CheckinService.class);
		intent.setAction("com.selveria.lt.action.ACTION_ADD_LIKE_CHECKIN");
		intent.putExtra("com.selveria.lt.extra.cid", cid);
		startService(intent);
	}

	/**
	 * Comment id 0 makes openReply build a reply to the checkin itself, addressed with the route
	 * owner's id and nickname.
	 */
	private void doComment(final long cid) {
		openReply(cid, 0, m_userId, m_nickname);
	}
	
	/**
	 * Shows ReplyFragment as a dialog under the tag "dialog" through a new fragment transaction.
	 */
	private void openReply(long checkinId, long checkinCommentId, int userId, String userName) {
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
		// A comment id of 0 means a reply to the checkin itself; any other id replies to that
		// comment.
		DialogFragment dialog = (checkinCommentId == 0) ?
				ReplyFragment.newInstance(Constants.REPLY.TO_CHECKIN, checkinId, userId, userName) : 
				ReplyFragment.newInstance(Constants.REPLY.TO_CHECKIN_COMMENT, checkinId, checkinCommentId, userId, userName);
		dialog.show(ft, "dialog");
	}	
	
	/**
	 * Copies one checkin row into extras for CheckinDetailActivity. The photo string goes under
	 * the checkin_image key, and lng and lat stay floats.
	 */
	void navigateToCheckin(
			long cid, 
			int rid, 
			String title, 
			int uid,
			String nickname, 
			String avatar, 
			int checkinType,
			int checkinSubtype, 
			String text, 
			String photo,
			String addtime, 
			String checkinTime,
			int commentCount, 
			int likeCount, 
			int pid,
			String placeName,
			int countyCode,
			String countyAlias,
			float lng,
			float lat,
			int isLike) {
		Intent intent = new Intent(this, CheckinDetailActivity.class);
		intent.putExtra("com.selveria.lt.extra.cid", cid);
		intent.putExtra("com.selveria.lt.extra.rid", rid);
		intent.putExtra("com.selveria.lt.extra.route_title", title);
		intent.putExtra("com.selveria.lt.extra.uid", uid);
		intent.putExtra("com.selveria.lt.extra.user_nickname", nickname);
		intent.putExtra("com.selveria.lt.extra.user_avatar", avatar);
		intent.putExtra("com.selveria.lt.extra.checkin_type", checkinType);
		intent.putExtra("com.selveria.lt.extra.checkin_subtype", checkinSubtype);
		intent.putExtra("com.selveria.lt.extra.checkin_text", text);
		intent.putExtra("com.selveria.lt.extra.checkin_image", photo);
		intent.putExtra("com.selveria.lt.extra.add_time", addtime);
		intent.putExtra("com.selveria.lt.extra.checkin_time", checkinTime);
		intent.putExtra("com.selveria.lt.extra.comment_count", commentCount);
		intent.putExtra("com.selveria.lt.extra.like_count", likeCount);
		intent.putExtra("com.selveria.lt.extra.pid", pid);
		intent.putExtra("com.selveria.lt.extra.place_name", placeName);
		intent.putExtra("com.selveria.lt.extra.county_code", countyCode);
		intent.putExtra("com.selveria.lt.extra.county_alias", countyAlias);
		intent.putExtra("com.selveria.lt.extra.lng", lng);
		intent.putExtra("com.selveria.lt.extra.lat", lat);
		intent.putExtra("com.selveria.lt.extra.is_like", isLike);
		startActivity(intent);
	}
	
	/**
	 * Switches text, background, left icon and text colour together, so the button shows one of
	 * two consistent states.
	 */
	protected void setFavButtonMode() {
		if (m_isFav == 1) {
			m_buttonFav.setText("已收藏");
			m_buttonFav.setBackgroundResource(R.drawable.button_inlist_selected_background);
			m_buttonFav.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_faved, 0, 0, 0);
			m_buttonFav.setTextColor(getResources().getColor(R.color.white));
		} else {
			m_buttonFav.setText("收藏");
			m_buttonFav.setBackgroundResource(R.drawable.button_inlist_background);
			m_buttonFav.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_fav, 0, 0, 0);
			m_buttonFav.setTextColor(getResources().getColor(R.color.text_link));
		}
	}
	

	/**
	 * Uses LocalBroadcastManager, so only broadcasts sent inside this process arrive.
	 * ADD_FAV_ROUTE_DONE is in the filter but has no branch, because doFav already updated the
	 * screen. The download DONE branch only sets the sync flag and leaves the list to the loader.
	 */
	private void registerBroadcast() {
		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selveria.lt.action.ACTION_ADD_FAV_ROUTE_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_ADD_FAV_ROUTE_ERROR");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_ERROR");
		m_Receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_DONE")) {
					m_hasSync = true;
				}else if(action.equals("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_ERROR")) {
					// m_hasSync stays false here, so the next onStart requests the download again.
					showMessage(intent.getStringExtra("com.selveria.lt.extra.message"));
				}else if(action.equals("com.selveria.lt.action.ACTION_ADD_FAV_ROUTE_ERROR")) {
					// doFav marked the route before the request; a refusal takes the mark back.
					m_isFav = 0;
					m_favCount--;
					m_txtFavCount.setText(String.valueOf(m_favCount));
					setFavButtonMode();
					showMessage(intent.getStringExtra("com.selveria.lt.extra.message"));
				}
			}
		};
		m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);
	}
	
	/**
	 * The null check means calling this without a prior register does nothing. Clearing the field
	 * makes a second call a no-op too.
	 */
	private void unregisterBroadcast() {
		if (m_LocalBroadcastManager != null) {
			m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
		}
		m_LocalBroadcastManager = null;
	}
	
	/**
	 * Pushes the cached route fields into the header views. The counties line is hidden when the
	 * string is null or empty.
	 */
	private void fillRouteData() {
		imageLoader.displayImage(m_avatar, m_imageAvatar, m_optionsAvatar);
		m_txtNickname.setText(m_nickname);
		m_txtStartDate.setText(TimeUtils.getDateSpan(m_startDate, m_lastDate));
		m_txtCheckinCount.setText(String.valueOf(m_checkinCount));
		m_txtFavCount.setText(String.valueOf(m_favCount));
		setFavButtonMode();
		if (!TextUtils.isEmpty(m_counties)) {
			m_txtCounties.setText(m_counties);
			m_txtCounties.setVisibility(View.VISIBLE);
		} else {
			m_txtCounties.setVisibility(View.GONE);
		}
	}
	
	
	private void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Builds points in checkin-time order. Rows at exactly (0, 0) are skipped, and a point equal
	 * to the last kept one is dropped. For example, rows (1,2), (1,2), (0,0), (3,4) give [(1,2),
	 * (3,4)]. Only neighbours are compared, so A, B, A keeps all three. Floats are compared
	 * exactly.
	 */
	private void buildPathMap(Cursor cursor) {
		cursor.moveToFirst();
		int colLat = cursor.getColumnIndex("checkin_lat");
		int colLon = cursor.getColumnIndex("checkin_lng");
		int colType = cursor.getColumnIndex("checkin_type");
		float lat, lon;
		int type;
		List<MapPoint> mapPointList = new ArrayList<MapPoint>();
		do {
			lat= cursor.getFloat(colLat);
			lon = cursor.getFloat(colLon);
			type = cursor.getInt(colType);
			if ((lat != 0 || lon != 0)) {
				int size = mapPointList.size();
				if (size > 0) {
					MapPoint prePoint = mapPointList.get(size -1);
					if (lat != prePoint.Lat || lon != prePoint.Lon) {
						mapPointList.add(new MapPoint(lat, lon, type));
					}
				} else {
					mapPointList.add(new MapPoint(lat, lon, type));
				}
			}
		} while (cursor.moveToNext());
		
		// Puts the cursor back on the first row after the scan leaves it past the last.
		cursor.moveToFirst();
	}

	/**
	 * The selection is built from the int route id. Sorting by checkin_time is required: bindView
	 * groups rows into days by comparing each row only with its neighbours.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri baseUri = SelveriaContract.UserCheckins.CONTENT_URI;
		
		return new CursorLoader(this, 
				baseUri, 
				CHECKIN_PROJECTION, 
				"route_id=" + m_routeId, 
				null,
				"checkin_time");
	}

	/**
	 * CursorAdapter.changeCursor closes the previous cursor. The timeline background is removed
	 * when the route has no checkins.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		m_adapter.changeCursor(cursor);
		m_loading.setVisibility(View.GONE);
		m_list.setVisibility(View.VISIBLE);
		if ((cursor.getCount() == 0)) {
			m_list.setBackgroundResource(0);
		} else {
			m_list.setBackgroundResource(R.drawable.timeline_background);
		}
	}

	/**
	 * Clearing the cursor here means the adapter no longer holds a cursor the loader is about to
	 * close.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		m_adapter.changeCursor(null);
	}

	/**
	 * Binds timeline rows. Column indexes are cached once per cursor in changeCursor, so bindView
	 * reads by index. A row opens a new day section when its date differs from the previous row's.
	 */
	public class CheckinAdapter extends CursorAdapter {
		
		private int photoSize;
		private LinearLayout.LayoutParams thumbnailLayoutParams;
		
		private int colType;
		private int colSubtype;
		private int colText;
		private int colPhoto;
		private int colPlaceName;
		private int colCommentCount;
		private int colLikeCount;
		private int colTime;
		private int colLat;
		private int colLon;

		private int colCountyAlias;
		private int colIsLike;

		/**
		 * Starts with no cursor and flags 0, so there is no automatic requery; data arrives
		 * through changeCursor. The thumbnails are 120 by 120 raw pixels with 8dp side margins
		 * converted to pixels.
		 */
		public CheckinAdapter(Context context) {
			super(context, null, 0);
			int margin = DeviceUtils.convertDP2Pixel(RouteTimeLineActivity.this.getApplication(), 8);
			thumbnailLayoutParams = new LinearLayout.LayoutParams(120, 120);
			thumbnailLayoutParams.leftMargin = margin;
			thumbnailLayoutParams.rightMargin = margin;
		}
		
		private void findColumnIndexes(Cursor cursor) {
			if (cursor != null) {
				colType = cursor.getColumnIndex("checkin_type");
				colSubtype = cursor.getColumnIndex("checkin_subtype");
				colText = cursor.getColumnIndex("checkin_text");
				colPhoto = cursor.getColumnIndex("checkin_photo");
				colPlaceName = cursor.getColumnIndex("checkin_place_name");
				colCommentCount = cursor.getColumnIndex("checkin_comment_count");
				colLikeCount = cursor.getColumnIndex("checkin_like_count");
				colTime = cursor.getColumnIndex("checkin_time");
				colLat = cursor.getColumnIndex("checkin_lat");
				colLon = cursor.getColumnIndex("checkin_lng");
				colCountyAlias = cursor.getColumnIndex("checkin_county_alias");
				colIsLike = cursor.getColumnIndex("islike");
			}
		}
		
		/**
		 * Indexes are looked up after the swap, so bindView always uses the new cursor's
		 * positions; a null cursor keeps the old values.
		 */
		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			findColumnIndexes(cursor);
		}

		/**
		 * The row's photo strip is rebuilt on every bind because row views are recycled.
		 * removeAllViews drops the previous row's thumbnails before new ones are added.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			
			final ViewHolder holder = (ViewHolder) view.getTag();
			final int type = cursor.getInt(colType);
			final int subtype = cursor.getInt(colSubtype);
			final String text = cursor.getString(colText);
			final String photoString = cursor.getString(colPhoto);
			final String placeName = cursor.getString(colPlaceName);
			final int commentCount = cursor.getInt(colCommentCount);
			final int likeCount = cursor.getInt(colLikeCount);
			final String time = cursor.getString(colTime);
			final float lat = cursor.getFloat(colLat);
			final float lon = cursor.getFloat(colLon);
			final int islike = cursor.getInt(colIsLike);
		
			holder.txtText.setText(text);
			CheckinPhotoEntity photos[] = CheckinPhotoEntity.buildListFromString(photoString);
			if (photos != null) {
				
				// The large URLs of all photos in the row go to the pager in one array; each
				// thumbnail passes its own index, so tapping the third opens the pager at position
				// 2.
				final String imageurls[] = new String[photos.length];
				for (int i=0; i < photos.length; i++) {
					imageurls[i] = photos[i].getLarge();
				}
				
				holder.flowLayout.removeAllViews();
				for(int i=0; i <photos.length; i++) {
					final int photoIndex = i;
					final CheckinPhotoEntity checkinPhotoEntity = photos[i];
				    ImageView image = new ImageView(RouteTimeLineActivity.this);
				    image.setLayoutParams(thumbnailLayoutParams);
				    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				    image.setOnClickListener(new View.OnClickListener() {
				    	
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(RouteTimeLineActivity.this, ImagePagerActivity.class);
							intent.putExtra("imageurls", imageurls);
							intent.putExtra("position", photoIndex);
							startActivity(intent);
						}
					});
				    holder.flowLayout.addView(image);
				    // The thumbnail URL is shown in the strip, while the pager receives the large
				    // URLs.
				    imageLoader.displayImage(checkinPhotoEntity.getThumbnail(), image, m_optionsPhoto, null);
				}
				holder.flowLayout.setVisibility(View.VISIBLE);
			}else{
				holder.flowLayout.setVisibility(View.GONE);
			}
			
			holder.imagePlaceType.setImageResource(PlaceUtils.getTimelinePlaceTypeImage(subtype));
			if (!TextUtils.isEmpty(placeName)) {
				holder.txtPlace.setText(placeName);
				holder.txtPlace.setVisibility(View.VISIBLE);
			} else{
				holder.txtPlace.setVisibility(View.GONE);
			}
			
			holder.txtTime.setText(TimeUtils.HHmm(time));
			
			holder.txtLikeCount.setText(String.valueOf(likeCount));
			holder.txtLikeCount.setCompoundDrawablesWithIntrinsicBounds(islike == 1 ? R.drawable.ic_liked :R.drawable.ic_like, 0, 0, 0);
			
			holder.txtCommentCount.setText(String.valueOf(commentCount));
			
			// The previous row's time is read by stepping back and then forward again, because the
			// adapter goes on using this same cursor.
			String strPrevDate = null;
			if ((cursor.getPosition() > 0)){
				if (cursor.moveToPrevious()) {
					strPrevDate = cursor.getString(colTime);
					cursor.moveToNext();
				}
			}
			
			// The day header is hidden only when a previous row exists on the same day; the first
			// row always shows one.
			final Boolean hideDaySection = (strPrevDate != null && Utils.DateTimeUtils.isTheSameDay(time, strPrevDate));
			if (hideDaySection) {
				holder.containerCheckinDay.setVisibility(View.GONE);
			} else {
				// The label is "D" plus the span that calculateSpan computes between this
				// checkin's time and the route start date, then the screen date.
				holder.txtDate.setText("D"+ String.valueOf(Utils.DateTimeUtils.calculateSpan(time, m_startDate)) + " " + TimeUtils.getScreenDate(time));
				holder.containerCheckinDay.setVisibility(View.VISIBLE);
				
				// Collect the county aliases of this day's checkins, then move the cursor back
				int offset = 0;
				final List<String> countyList = new ArrayList<String>();
				String county = cursor.getString(colCountyAlias);
				if (!TextUtils.isEmpty(county)) {
					countyList.add(county);
				} 
				
				// offset counts the same-day rows found after the current one. The loop stops at
				// the last row or at the first row of another day. Counties are deduplicated only
				// against the last one added, ignoring case: A, a, B, A gives "A - B - A".
				while(!cursor.isLast() && cursor.moveToNext())
				{
					if (Utils.DateTimeUtils.isTheSameDay(time, cursor.getString(colTime))) {
						offset++;
						county = cursor.getString(colCountyAlias);
						if (!TextUtils.isEmpty(county)) {
							int size = countyList.size();
							if (size > 0) {
								String preCounty = countyList.get(size -1);
								if (!preCounty.equalsIgnoreCase(county)) {
									countyList.add(county);
								}
							} else {
								countyList.add(county);
							}
						}
					} else {
						break;
					}
				}
				
				if (offset > 0) {
					cursor.move(0-offset);
				}
				
				final int len = countyList.size();
				if (len > 0) {
					final String[] counties = countyList.toArray(new String[len]);
					holder.txtDateSummary.setText(TextUtils.join(" - ", counties));
					holder.txtDateSummary.setVisibility(View.VISIBLE);
				}else {
					holder.txtDateSummary.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Inflated with no parent. The ViewHolder goes into the tag so bindView does not repeat
		 * the findViewById lookups.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = m_inflater.inflate(R.layout.row_checkin_timeline, null);

			ViewHolder holder = new ViewHolder();
			holder.containerCheckinDay = view.findViewById(R.id.container_checkin_day);
			holder.txtPlace = (TextView) view
					.findViewById(R.id.txt_checkin_place_name);
			holder.txtDate = (TextView) view.findViewById(R.id.txt_checkin_date);
			holder.txtDateSummary = (TextView) view.findViewById(R.id.txt_checkin_date_summary);
			holder.txtText = (TextView) view.findViewById(R.id.txt_checkin_text);
			holder.flowLayout = (FlowLayout) view.findViewById(R.id.flowlayout);
			holder.txtTime = (TextView) view.findViewById(R.id.txt_checkin_time);
			holder.txtLikeCount = (TextView) view.findViewById(R.id.txt_checkin_like_count);
			holder.txtCommentCount = (TextView) view.findViewById(R.id.txt_checkin_comment_count);
			holder.imagePlaceType = (ImageView) view.findViewById(R.id.image_place_type);
			holder.checkinWrapper = view.findViewById(R.id.checkin_wrapper);
			view.setTag(holder);
			return view;
		}

	}

	/**
	 * Per-row view references kept in the row's tag by newView.
	 */
	private static class ViewHolder {
		FlowLayout flowLayout;
		TextView txtPlace;
		TextView txtText;
		TextView txtDate;
		TextView txtDateSummary;
		TextView txtTime;
		TextView txtLikeCount;
		TextView txtCommentCount;
		ImageView imagePlaceType;
		View containerCheckinDay;
		View checkinWrapper;
	}

	/**
	 * One handler for the back button, the overflow button and the header views. The profile opens
	 * with the route owner's fields, not a checkin author's.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
			case R.id.txt_title:
				// Position 0 is the header, so this scrolls to the top.
				m_list.setSelection(0);
				break;
			case R.id.txt_user_name:
			case R.id.image_user_avatar:
				Intent i = new Intent(this, UserProfileActivity.class);
				i.putExtra("com.selveria.lt.extra.uid", m_userId);
				i.putExtra("com.selveria.lt.extra.user_nickname", m_nickname);
				i.putExtra("com.selveria.lt.extra.user_avatar", m_avatar);
				startActivity(i);
				break;
			case R.id.button_goback:
				this.finish();
			    break;
			case R.id.button_action_overflow:
				openRouteOption();
				break;
			case R.id.button_fav_route:
				doFav();
				break;
			default:
		        break;
			}
	}
	
	/**
	 * Item 0 gathers the route's photos, and item 1 opens the add-checkin screen for this route.
	 */
	private void openRouteOption() {
		CharSequence[] items = { "照片一览", "添加游记" };
		AlertDialog routeOptionDialog = new AlertDialog.Builder(this)
				 .setTitle("路线选项")
				 .setItems(items, new DialogInterface.OnClickListener() {
				 @Override
				 	public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						startRoutePhotoActivity();
					} else if (item == 1) {
						addCheckin();
					}
				 }
				 })
				 .create();
		 routeOptionDialog.show();
	}
	
	protected void addCheckin() {
		Intent i = new Intent(this, AddCheckinActivity.class);
		i.putExtra("com.selveria.lt.extra.rid", m_routeId);
		i.putExtra("com.selveria.lt.extra.route_title", m_title);
		startActivity(i);
	}

	
	/**
	 * The provider query runs off the main thread. Photos of every checkin are gathered in
	 * checkin-time order. The result is null when the route has no rows or no photos, and
	 * onPostExecute turns null into a toast.
	 */
	private void startRoutePhotoActivity() {
		new AsyncTask<Integer, Void, ArrayList<CheckinPhotoEntity>>() {
			@Override
			protected ArrayList<CheckinPhotoEntity> doInBackground(Integer... params) {
				ArrayList<CheckinPhotoEntity> list = null;
				
				final int routeId = params[0];
				final Cursor cursor = getContentResolver().query(
						SelveriaContract.UserCheckins.CONTENT_URI, CHECKIN_PHOTO_PROJECTION,
						"route_id=" + routeId, null,
						"checkin_time");
				
				int len = cursor.getCount();
				if (len != 0) {
					final int colPhoto = cursor
							.getColumnIndex("checkin_photo");
					cursor.moveToFirst();
					ArrayList<CheckinPhotoEntity> photoList = new ArrayList<CheckinPhotoEntity>();
					do {
						final CheckinPhotoEntity[] photos = CheckinPhotoEntity.buildListFromString(cursor.getString(colPhoto));
						if (photos != null) {
							photoList.addAll(Arrays.asList(photos));
						}
					} while (cursor.moveToNext());
					
					int listCount = photoList.size();
					if (listCount > 0) {
						list = photoList;
					}
				}
				// Closed on both the empty and non-empty paths before returning.
				cursor.close();
				return list;
			}

			@Override
			protected void onPostExecute(ArrayList<CheckinPhotoEntity> result) {
				if (result == null) {
					RouteTimeLineActivity.this.showMessage("这条路线中没有图片");
				} else {
					Intent intent = new Intent(RouteTimeLineActivity.this, RoutePhotoActivity.class);
					intent.putExtra("com.selveria.lt.extra.route_title", m_title);
					// This resolves to the Serializable overload of putExtra, so the list's
					// elements are serialized with it.
					intent.putExtra("com.selveria.lt.extra.checkin_image", result);
					startActivity(intent);
				}
			}
		}.execute(m_routeId);
	}
	
	/**
	 * Marks the route as favourite at once and raises the count before the service runs; the ERROR
	 * broadcast takes both back if the request fails. Nothing is done when it is already a
	 * favourite.
	 */
	protected void doFav() {
		if (m_isFav != 1) {
			m_isFav = 1;
			m_favCount++;
			m_txtFavCount.setText(String.valueOf(m_favCount));
			setFavButtonMode();
			Intent intent = new Intent(this, RouteService.class);
			intent.setAction("com.selveria.lt.action.ACTION_ADD_FAV_ROUTE");
			intent.putExtra("com.selveria.lt.extra.rid", m_routeId);
			startService(intent);
		}
	}
	
	/**
	 * Sets m_hasSync before any result arrives, so updateMyCheckin will not send a second request.
	 * The loading view is hidden again by onLoadFinished or onStop.
	 */
	private void startSyncRouteDetailService() {
		m_hasSync = true;
		m_loading.setVisibility(View.VISIBLE);
		Intent intent = new Intent("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL");
		intent.putExtra("com.selveria.lt.extra.rid", m_routeId);
		startService(intent);
	}
}
