/*
 * Shows the liked checkins stored in a content provider as a pull-to-refresh list, and passes
 * network work to CheckinService through intents. A CursorLoader queries the likes table with the
 * newest like first and feeds a CursorAdapter. Page fetches are sent on start, on pull and on
 * load-more, and an unlike request is sent from a long-press menu. The service answers through
 * local broadcasts, which only stop the progress indicators, record the current page or show a
 * toast; rows change only when the loader delivers a new cursor. Row widgets carry keyed tags that
 * the shared onClick reads to open a profile, a place or the image pager.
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
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selveria.lt.R;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.provider.SelveriaContract;
import com.selveria.lt.service.CheckinService;
import com.selveria.lt.ui.fragment.PlaceStaticMapDialogFragment;
import com.selveria.lt.util.CheckinPhotoEntity;
import com.selveria.lt.util.TimeUtils;
import com.selveria.lt.util.Utils.NetworkUtils;
import com.selveria.lt.widget.FlowLayout;
import com.selveria.lt.widget.LoadMoreButton;
import com.selveria.lt.widget.LoadMoreButton.LoadMoreHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class MyLikedCheckinActivity extends FragmentActivity implements
		OnClickListener, LoaderCallbacks<Cursor> {
	private static final String TAG = "MyLikedCheckinActivity";
	private PullToRefreshListView m_list;
	private CheckinLikeAdapter m_adapter;
	
	/**
	 * Avatar and photo loads use separate option sets: avatars show a placeholder while loading
	 * and are scaled to the view, while photos have no loading placeholder and are not scaled.
	 */
	private DisplayImageOptions m_optionsAvatar;
	private DisplayImageOptions m_optionsPhoto;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private LayoutInflater m_inflater;
	/**
	 * Last page the service reported as done, used as the base for load-more; it starts at 1 and
	 * is overwritten from the page extra of each done broadcast.
	 */
	private int m_page = 1;
	private LoadMoreButton m_footMore;
	private View m_footEmpty;
	private View m_loading;
	
	
	/**
	 * Codes stored under R.id.tag_button_type on clickable row widgets so that handleListItemClick
	 * can tell which action a click means; the three values only need to differ from each other.
	 */
	public static final int TAG_USER = 1;
	private static final int TAG_PLACE = 2;
	private static final int TAG_IMAGE = 3;
	
	/**
	 * Both the item click handler, which reads columns by name, and the adapter, which caches
	 * indexes, need these columns, so removing one makes getColumnIndex return -1 for it.
	 */
	private static final String[] CHECKIN_LIKE_PROJECTION = new String[] {
		"_id",
		"like_id",
		"like_time",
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
		"checkin_lat"		
	};
	
	
	/**
	 * Set in onStart and cleared in onStop, so broadcasts are only handled while the screen is
	 * started.
	 */
	private LocalBroadcastManager m_LocalBroadcastManager;
	private BroadcastReceiver m_Receiver;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initListView();
	}

	/**
	 * Registering before the refresh means that a done or error broadcast from the fetch started
	 * here reaches this screen.
	 */
	@Override
	public void onStart() {
		super.onStart();
		registerBroadcast();
		updateMyLikeCheckin();
	}

	/**
	 * Starts a page 1 fetch only when the device is online and AccountUtils reports that the liked
	 * list needs a refresh; otherwise the rows already in the provider are shown as they are.
	 */
	private void updateMyLikeCheckin() {
		if (NetworkUtils.isOnline(this) && AccountUtils.needRefreshMyLike(this)){
			// Shows the pull-to-refresh indicator by code; it is cleared by the done or error
			// broadcast, or in onStop.
			m_list.setRefreshing();
			doFetchLikeCheckin(1);
		}	
	}


	@Override
	public void onStop() {
		// The receiver is removed while stopped, so a done or error broadcast that arrives in the
		// background is lost. The spinner, the refresh indicator and the load-more button are reset
		// here so that they do not stay stuck when the screen returns.
		unregisterBroadcast();
		m_loading.setVisibility(View.GONE);
		m_list.onRefreshComplete();
		m_footMore.finishLoading();
		super.onStop();
	}

	private void initView() {
		setContentView(R.layout.activity_my_like_checkin);		
		m_inflater = LayoutInflater.from(this);	
		findViewById(R.id.button_goback).setOnClickListener(this);
		m_loading = findViewById(R.id.loading);	
		m_list = (PullToRefreshListView) findViewById(R.id.listMyLikedCheckin);
		// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, so a cached 100x100
		// avatar takes about 20 KB rather than 40 KB.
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
	}
	
	/**
	 * Wires clicks, long presses, refresh and the footers, then sets the adapter and starts the
	 * loader; the footers are added before setAdapter, as a plain ListView requires on older
	 * platform versions.
	 */
	private void initListView() {
		ListView actualListView = m_list.getRefreshableView();
		actualListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// List position 0 is not a data row, so it is ignored and adapter rows are read at
				// position minus one; for example, list position 3 reads cursor row 2.
				if (position != 0){
					Cursor cursor = (Cursor) m_adapter.getItem(position -1);
					// Every value the detail screen needs is taken from the cached row, so opening
					// a checkin needs no network call; the final 1 marks the checkin as liked,
					// since every row here is one.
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
						1
					);		
				}
				
			}

		});
		
		actualListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The same position shift as the item click applies; the long press is still
				// consumed at position 0, though no menu opens there.
				if (position != 0){
					Cursor cursor = (Cursor) m_adapter.getItem(position -1);
					final long checkinId = cursor.getLong(cursor.getColumnIndex("checkin_id"));
					// The menu has a single item, so only index 0 leads to an action.
					CharSequence items[] = new CharSequence[] {"取消称赞" };
					AlertDialog checkinLongClickActionDialog = new AlertDialog.Builder(MyLikedCheckinActivity.this)
					.setTitle("游记选项")
					.setItems(items, new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int item) {
					        if (item == 0){                        	
								// Asks the service to remove the like for this checkin id; only a
								// failure is broadcast back to this screen, and the row is removed
								// only if the provider data changes and the loader reloads.
								Intent intent = new Intent(MyLikedCheckinActivity.this,
										CheckinService.class);
								intent.setAction("com.selveria.lt.action.ACTION_DELETE_LIKE_CHECKIN");
								intent.putExtra("com.selveria.lt.extra.cid",
										checkinId);			
								startService(intent);	                        	
							}			            
					    }
					}).create();	
					checkinLongClickActionDialog.show();					
				}
				// Returning true consumes the long press, so no item click follows.
				return true;
			}
			
		});

		
		
		m_list.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull always asks for page 1; once the done broadcast arrives, m_page resets to
				// the page the service reports.
				doFetchLikeCheckin(1);
			}
		});
		
		
		// 添加footview
		View emptyFoot = m_inflater.inflate(R.layout.listfoot_like_checkin_empty,
				null);
		// The empty notice and the load-more button sit in separate footers; onLoadFinished shows
		// exactly one of them, depending on whether the cursor has rows.
		m_footEmpty = emptyFoot.findViewById(R.id.container_foot_empty);
		// Footers are added as not selectable, so taps on them never reach the item click or
		// long-click handlers and their positions need no offset check.
		actualListView.addFooterView(emptyFoot, null, false);
		
		View moreFoot = m_inflater.inflate(R.layout.listfoot_widget_more, null);
		m_footMore = (LoadMoreButton) moreFoot.findViewById(R.id.button_more);
		m_footMore.setLoadmoreHandler(new LoadMoreHandler() {

			@Override
			public void loadMore() {
				// Requests the page after the last one reported done; for example, after a done
				// broadcast with page 2, the next tap asks for page 3.
				doFetchLikeCheckin(m_page + 1);
			}
		});

		// Hidden until the first cursor arrives, so the load-more button is not offered before any
		// rows exist.
		m_footMore.setVisibility(View.GONE);
		actualListView.addFooterView(moreFoot, null, false);		

		m_adapter = new CheckinLikeAdapter(this);
		m_list.setAdapter(m_adapter);
		// Loader id 0 is the only loader here; initLoader reconnects to an existing loader after a
		// configuration change instead of querying again.
		getSupportLoaderManager().initLoader(0, null, this);
				
	}
	
	/**
	 * Only sends the request; the outcome comes back through the broadcasts handled in
	 * registerBroadcast.
	 */
	protected void doFetchLikeCheckin(int page) {
		Intent intent = new Intent(this, CheckinService.class);
		intent.setAction("com.selveria.lt.action.ACTION_DOWN_LIKE_CHECKIN");
		intent.putExtra("com.selveria.lt.extra.page", page);
		startService(intent);
		
	}
	
	/**
	 * A new receiver is created on each start, and unregisterBroadcast removes it on stop, so at
	 * most one receiver is registered at a time.
	 */
	private void registerBroadcast() {
		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_LIKE_CHECKIN_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_LIKE_CHECKIN_ERROR");
		filter.addAction("com.selveria.lt.action.ACTION_DELETE_LIKE_CHECKIN_ERROR");
		
		
		m_Receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context arg0, Intent intent) {
				if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_LIKE_CHECKIN_DONE")) {				
					m_list.onRefreshComplete();
					m_footMore.finishLoading();		
					// If the done broadcast lacks a page extra, m_page falls back to 1, so the
					// next load-more asks for page 2.
					m_page = intent.getIntExtra("com.selveria.lt.extra.page", 1);			
				}  else if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_LIKE_CHECKIN_ERROR")){
					// A fetch error clears both indicators but leaves m_page unchanged, so
					// load-more retries the same next page.
					showMessage(intent.getStringExtra("com.selveria.lt.extra.message"));
					m_list.onRefreshComplete();
					m_footMore.finishLoading();
				} else if (intent.getAction().equals("com.selveria.lt.action.ACTION_DELETE_LIKE_CHECKIN_ERROR")){
					// Unlike errors only show a toast, because no indicator is started for an
					// unlike.
					showMessage(intent.getStringExtra("com.selveria.lt.extra.message"));				
				}
			}
		};
		m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);
	}
	
	private void unregisterBroadcast() {
		// The null check lets this run safely even when registration never happened; clearing the
		// field afterwards makes a second call do nothing.
		if (m_LocalBroadcastManager != null)
			m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
		m_LocalBroadcastManager = null;
	}
	
	/** LoaderCallbacks<Cursor> **/
	
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Queries the whole likes table with no selection, ordered by like_time so the most recent
		// like is first; CursorLoader watches the URI and delivers a new cursor when the data
		// changes.
		Uri baseUri = SelveriaContract.CheckinLikes.CONTENT_URI;
		return new CursorLoader(this, baseUri, CHECKIN_LIKE_PROJECTION, null, null,
				"like_time DESC");		
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Goes through the adapter's changeCursor override so that the cached column indexes are
		// refreshed before any row is bound.
		m_adapter.changeCursor(cursor);
		m_loading.setVisibility(View.GONE);
		m_list.setVisibility(View.VISIBLE);
		// The footers follow the row count: zero rows show the empty notice and hide load-more,
		// and any rows do the opposite.
		if (cursor.getCount() == 0){
			m_footEmpty.setVisibility(View.VISIBLE);
			m_footMore.setVisibility(View.GONE);
		} else {
			m_footEmpty.setVisibility(View.GONE);
			m_footMore.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor; the cached column
		// indexes are kept because findColumnIndexes skips a null cursor.
		m_adapter.changeCursor(null);		
	}
	
	private void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}


	@Override
	public void onClick(View v) {
		// Only the back button has its own case; every other view that uses this listener is a row
		// widget routed by its tags.
		switch (v.getId()) {
		case R.id.button_goback:
			finish();
			break;
		default:
			handleListItemClick(v);
			break;
		}
	}
	
	

	/**
	 * Reads the typed tags that bindView stored on the clicked widget; a missing type tag fails
	 * when it is unboxed, and the exception is caught, so such a click does nothing.
	 */
	private void handleListItemClick(View v) {
		try{
			int buttonType = (Integer) v.getTag(R.id.tag_button_type);
			switch (buttonType) {
			case TAG_USER:
				startActivity(new Intent(this, UserProfileActivity.class)
						.putExtra("com.selveria.lt.extra.uid", (Integer)v.getTag(R.id.tag_user_id))
						.putExtra("com.selveria.lt.extra.user_nickname", (String)v.getTag(R.id.tag_user_nickname))
						.putExtra("com.selveria.lt.extra.user_avatar", (String)v.getTag(R.id.tag_user_avatar)));
				break;
			case TAG_PLACE:
				viewPlace((Integer)v.getTag(R.id.tag_place_id),
						(String)v.getTag(R.id.tag_place_name),
						(Float)v.getTag(R.id.tag_lat),
						(Float)v.getTag(R.id.tag_lng));
				break;
			case TAG_IMAGE:
				// The URL list holds large images while the row shows thumbnails; the position tag
				// is the index of the tapped photo, so the pager opens on that same image.
				viewImage((String[])v.getTag(R.id.tag_image_urls),
						(Integer)v.getTag(R.id.tag_position));
				break;
			default:
				break;
			}
		} catch (Exception e){}		
		
	}
	
	private void viewImage(String[] imageurls, Integer position) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("imageurls", imageurls);
		intent.putExtra("position", position);
		startActivity(intent);	
	}
	/**
	 * A non-zero place id opens the place profile; an id of 0 shows a static map dialog for the
	 * coordinates instead.
	 */
	private void viewPlace(int placeId, String placeName, float lat, float lng) {
		if (placeId != 0) {
			Intent intent = new Intent(this, PlaceProfileActivity.class);
			intent.putExtra("com.selveria.lt.extra.pid", placeId);
			intent.putExtra("com.selveria.lt.extra.place_name", placeName);
			intent.putExtra("com.selveria.lt.extra.lat", lat);
			intent.putExtra("com.selveria.lt.extra.lng", lng);
			startActivity(intent);
		} else {
			DialogFragment fragment = PlaceStaticMapDialogFragment
					.newInstance(lat, lng, placeId, placeName
							+ System.currentTimeMillis());
			fragment.show(getSupportFragmentManager().beginTransaction(),
					"dialog");
		}
	}
	
	/**
	 * Only copies its arguments into CheckinDetailActivity extras; the order of the parameters
	 * must match the call in the item click handler, where the longitude is passed before the
	 * latitude.
	 */
	void navigateToCheckin(final long checkinId, int routeId, String routeTitle,final int userId, String userNickname, 
			String userAvatar, int checkinType, int checkinSubtype, String checkinText, String checkinPhoto, String addtime,
			String checkinTime, int commentCount, int likeCount, int placeId, String placeName, int countyCode, String CountyAlias,
			float lng, float lat, int is_like) {
		Intent intent = new Intent(this, CheckinDetailActivity.class);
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
		intent.putExtra("com.selveria.lt.extra.county_alias", CountyAlias);
		intent.putExtra("com.selveria.lt.extra.lng", lng);
		intent.putExtra("com.selveria.lt.extra.lat", lat);	
		intent.putExtra("com.selveria.lt.extra.is_like", is_like);
		startActivity(intent);
	}
	
	/**
	 * Caches the row's child views after a single findViewById pass in newView, so binding a
	 * recycled row needs no lookups.
	 */
	private static class ViewHolder {
		ImageView imageAvatar;
		TextView txtNickname;
		TextView txtPlaceName;
		ImageView buttonLocation;
		TextView txtTime;
		TextView txtCheckinText;
		FlowLayout flowLayout;
		TextView buttonComment;
		TextView buttonLike;
		TextView txtRouteTitle;
	}
	
	/**
	 * Binds each liked checkin row from column indexes that are cached once per cursor rather than
	 * looked up for every row.
	 */
	private class CheckinLikeAdapter extends CursorAdapter {
		private int colCheckinId;
		private int colRouteTitle;
		private int colUserId;
		private int coluserNickname;
		private int colUserAvatar;
		private int colCheckinText;
		private int colCheckinPhoto;
		private int colCheckinTime;
		private int colCheckinCommentCount;
		private int colCheckinLikeCount;
		private int colPlaceId;
		private int colPlaceName;
		private int colLat;
		private int colLng;
		
		/**
		 * Indexes are looked up by name, so they stay right even if the order of the projection
		 * changes; a null cursor leaves the old values in place.
		 */
		private void findColumnIndexes(Cursor cursor) {
			if (cursor != null) {
				colCheckinId = cursor.getColumnIndex("checkin_id");
				colRouteTitle = cursor.getColumnIndex("route_title");
				colUserId = cursor.getColumnIndex("user_id");
				coluserNickname = cursor.getColumnIndex("user_nickname");
				colUserAvatar = cursor.getColumnIndex("user_avatar");
				colCheckinText = cursor.getColumnIndex("checkin_text");
				colCheckinPhoto = cursor.getColumnIndex("checkin_photo");				
				colCheckinTime = cursor.getColumnIndex("checkin_time");
				colCheckinCommentCount = cursor.getColumnIndex("checkin_comment_count");
				colCheckinLikeCount = cursor.getColumnIndex("checkin_like_count");
				colPlaceId = cursor.getColumnIndex("checkin_pid");
				colPlaceName = cursor.getColumnIndex("checkin_place_name");
				colLat = cursor.getColumnIndex("checkin_lat");
				colLng = cursor.getColumnIndex("checkin_lng");
			}
		}

		public CheckinLikeAdapter(Context context) {
			// Starts with no cursor and flags 0, so the adapter does no requery of its own and the
			// loader supplies every cursor.
			super(context, null, 0);
		}
		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			// The indexes are set after the base class has swapped the cursor; bindView then reads
			// the new cursor only with indexes that belong to it.
			findColumnIndexes(cursor);
		}
		/**
		 * Rows are recycled, so every widget whose visibility or content depends on the row is set
		 * in both branches here; otherwise a recycled row would keep the values of an earlier
		 * checkin.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			
			cursor.getLong(colCheckinId);
			final int userId = cursor.getInt(colUserId);
			final String userNickname = cursor.getString(coluserNickname);
			final String avatarUrl = cursor.getString(colUserAvatar);
			
			holder.txtNickname.setText(userNickname);
			holder.txtNickname.setTag(R.id.tag_button_type, TAG_USER);
			holder.txtNickname.setTag(R.id.tag_user_id, userId);
			holder.txtNickname.setTag(R.id.tag_user_nickname, userNickname);
			holder.txtNickname.setTag(R.id.tag_user_avatar, avatarUrl);
			holder.txtNickname.setOnClickListener(MyLikedCheckinActivity.this);
			
			String placeName = cursor.getString(colPlaceName);
			// An empty place name hides both the name and the location button, and the button's
			// place tags are only written when the button is shown.
			if (TextUtils.isEmpty(placeName)){
				holder.txtPlaceName.setVisibility(View.GONE);
				holder.buttonLocation.setVisibility(View.GONE);
			} else {
				holder.txtPlaceName.setText(placeName);
				holder.txtPlaceName.setVisibility(View.VISIBLE);
				holder.buttonLocation.setTag(R.id.tag_button_type, TAG_PLACE);
				holder.buttonLocation.setTag(R.id.tag_place_id, cursor.getInt(colPlaceId));
				holder.buttonLocation.setTag(R.id.tag_place_name, cursor.getString(colPlaceName));
				holder.buttonLocation.setTag(R.id.tag_lat, cursor.getFloat(colLat));
				holder.buttonLocation.setTag(R.id.tag_lng, cursor.getFloat(colLng));
				holder.buttonLocation.setOnClickListener(MyLikedCheckinActivity.this);
				holder.buttonLocation.setVisibility(View.VISIBLE);
			}
				
			
			// The checkin time is shown as a relative time computed by TimeUtils, not as the
			// stored string.
			holder.txtTime.setText(TimeUtils.timeAgo(cursor.getString(colCheckinTime)));
			holder.txtCheckinText.setText(cursor.getString(colCheckinText));
			
			
			
			
			imageLoader.displayImage(avatarUrl, holder.imageAvatar,
					m_optionsAvatar, null);
			holder.imageAvatar.setTag(R.id.tag_button_type, TAG_USER);
			holder.imageAvatar.setTag(R.id.tag_user_id, userId);
			holder.imageAvatar.setTag(R.id.tag_user_nickname, userNickname);
			holder.imageAvatar.setTag(R.id.tag_user_avatar, avatarUrl);
			holder.imageAvatar.setOnClickListener(MyLikedCheckinActivity.this);
			
			String source = cursor.getString(colRouteTitle);	
			// The route line appears only for checkins that have a route title.
			if (!TextUtils.isEmpty(source)){
				holder.txtRouteTitle
				.setText("来自 《" + source + "》");
				holder.txtRouteTitle.setVisibility(View.VISIBLE);
			} else {
				holder.txtRouteTitle.setVisibility(View.GONE);
			}
			
			String photoString = cursor.getString(colCheckinPhoto);		
			// The photo column holds a string that CheckinPhotoEntity parses; a null result hides
			// the photo area.
			CheckinPhotoEntity[] photos = CheckinPhotoEntity.buildListFromString(photoString);
			if (photos != null){
				String[] imageurls = getImageUrls(photos);
				// Clears the image views of the row's earlier checkin before new ones are added,
				// since a recycled row keeps its children.
				holder.flowLayout.removeAllViews();			
				for (int i = 0; i < photos.length; i++) {
					final int j = i;
					CheckinPhotoEntity checkinPhotoEntity = photos[i];
					ImageView imageView = new ImageView(
							MyLikedCheckinActivity.this);
					LayoutParams lp = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);

					imageView.setLayoutParams(lp);
					imageView
							.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setTag(R.id.tag_button_type, TAG_IMAGE);					
					imageView.setTag(R.id.tag_image_urls, imageurls);
					// j is the photo's index in both photos and imageurls; for example, with three
					// photos, tapping the second passes position 1 to the pager.
					imageView.setTag(R.id.tag_position, j);
					imageView.setOnClickListener(MyLikedCheckinActivity.this);
					holder.flowLayout.addView(imageView);
					imageLoader.displayImage(checkinPhotoEntity
							.getThumbnail(), imageView, m_optionsPhoto,
							null);
				}
				holder.flowLayout.setVisibility(View.VISIBLE);
			} else {
				holder.flowLayout.setVisibility(View.GONE);
			}
			
			holder.buttonComment.setText(String.valueOf(cursor.getInt(colCheckinCommentCount)));
			holder.buttonLike.setText(String.valueOf(cursor.getInt(colCheckinLikeCount)));
			// The liked icon is always set, since every row in this list is a checkin that was
			// liked.
			holder.buttonLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_liked, 0, 0, 0);
			

				
		}

		/**
		 * Builds the large-image URL array in the same order as the photos, which the position tag
		 * relies on.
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
			// Inflates with no parent, so the row takes its layout params from the ListView when
			// it is attached.
			final View view = m_inflater.inflate(
					R.layout.row_checkin_mine, null);
			ViewHolder holder = new ViewHolder();
			holder.imageAvatar = (ImageView) view
					.findViewById(R.id.image_user_avatar);
			holder.txtNickname = (TextView) view
					.findViewById(R.id.txt_user_name);
			holder.txtPlaceName = (TextView) view
					.findViewById(R.id.txt_place_name);
			holder.txtTime = (TextView) view.findViewById(R.id.txt_time);
			holder.txtCheckinText = (TextView) view
					.findViewById(R.id.txt_content);
			holder.flowLayout = (FlowLayout) view
					.findViewById(R.id.flowlayout);
			holder.txtRouteTitle = (TextView) view
					.findViewById(R.id.txt_route_title);
			
			holder.buttonComment = (TextView) view
					.findViewById(R.id.button_checkin_comment);
			holder.buttonLike = (TextView) view
					.findViewById(R.id.button_checkin_like);
			holder.buttonLocation = (ImageView) view.findViewById(R.id.button_location);
			// The holder is stored as the view's untagged tag, separate from the keyed tags that
			// the child widgets use for clicks, and bindView casts it back.
			view.setTag(holder);
			return view;
		}
		
	}
	
}
