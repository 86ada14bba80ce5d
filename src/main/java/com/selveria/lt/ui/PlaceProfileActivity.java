/*
 * Shows one place's check-ins as a pull-to-refresh list under a static map header, filled from the
 * local content provider and refreshed through a background service. The place id, name and
 * coordinates come from the launching intent. A CursorLoader queries check-ins for that id, while
 * CheckinService is asked by intent to download pages; its local broadcasts end the spinners and
 * record the last page fetched. Footers switch between load-more, an empty notice and a no-network
 * notice by connectivity, row count and whether a fetch has finished. Taps on rows and on tagged
 * child views open other screens or start service actions.
 */
package com.selveria.lt.ui;

import android.annotation.SuppressLint;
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
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selveria.lt.R;
import com.selveria.lt.provider.SelveriaContract;
import com.selveria.lt.service.CheckinService;
import com.selveria.lt.util.CheckinPhotoEntity;
import com.selveria.lt.util.Constants;
import com.selveria.lt.util.DeviceUtils;
import com.selveria.lt.util.TimeUtils;
import com.selveria.lt.util.Utils;
import com.selveria.lt.widget.FlowLayout;
import com.selveria.lt.widget.LoadMoreButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class PlaceProfileActivity extends FragmentActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Declared here but not read anywhere in this class.
	 */
	private static final String TAG = "PlaceProfileActivity";
	/**
	 * Format for the route line of a row; the route title fills the %s, and rows with an empty
	 * title hide the line instead.
	 */
	private static final String ROUTE_TITLE_FORMAT = "来自《%s》"; 
	/**
	 * Values stored under R.id.tag_button_type on clickable row views; handleListItemClick
	 * switches on them to pick the user, image or like action.
	 */
	private static final int TAG_USER = 1;
	private static final int TAG_IMAGE = 2;
	private static final int TAG_LIKE = 3;
	
	/**
	 * Shared image loader for the map, the avatars and the check-in thumbnails; each kind uses its
	 * own options object built in initView.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions m_optionsAvatar;
	private DisplayImageOptions m_optionsPhoto;
	private DisplayImageOptions m_optionsMap;
	
	private LayoutInflater m_inflater;
	private LocalBroadcastManager m_LocalBroadcastManager;
	private BroadcastReceiver m_Receiver;
    
	private PlaceCheckinAdapter m_adapter;

	/**
	 * Filled from the launching intent; pid, lat and lng fall back to -1 when the extra is
	 * missing, and the id then goes into the loader query as is.
	 */
	private int m_placeId;
	private String m_placeName;
	private float m_placeLat;
	private float m_placeLng;
	/**
	 * Like-count text colours: the link colour for a check-in not yet liked, white for a liked one
	 * on the selected background.
	 */
	private int m_likeNumberColor;
	private int m_likedNumberColor;

	/**
	 * Last page the service reported as downloaded; load-more asks for the one after it, so before
	 * any DONE broadcast it is 0 and load-more requests page 1.
	 */
	private int m_page;
	/**
	 * Becomes true once a fetch ends (done or error) or the device is found offline; until then
	 * the empty footers stay hidden so an empty list does not read as "no check-ins".
	 */
	private boolean m_hasLoaded;
	/**
	 * Only guards the one-time fade-in of the list on the first finished load.
	 */
	private boolean m_isResume = false;
	
	private PullToRefreshListView m_list;
	private View m_loading;
	private LoadMoreButton m_footMore;
	private View m_footEmpty;
	private View m_footNetworkEmpty;
	private ImageView m_imageMap;
	
	/**
	 * Columns asked of the provider; the item click handler and the adapter both look them up by
	 * name, so a column dropped here makes getColumnIndex return -1 for it.
	 */
	private static final String[] MY_CHECKIN_PROJECTION = new String[] {
		"_id",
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
		"islike"
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before initView and initListView, which use the place name for the title and
		// the coordinates for the map URL.
		getPlaceData(getIntent());
		initView();
		initListView();
	}
	
	private void getPlaceData(Intent data) {
		if (data!=null) {
			m_placeId = data.getIntExtra("com.selveria.lt.extra.pid", -1);
			m_placeName = data.getStringExtra("com.selveria.lt.extra.place_name");
        	m_placeLat = data.getFloatExtra("com.selveria.lt.extra.lat", -1);
        	m_placeLng = data.getFloatExtra("com.selveria.lt.extra.lng", -1);
	    }
	}
	
	private void initView() {
		// Content view has to be set before any findViewById below, and m_inflater must exist
		// before initListView inflates the header and footers.
		setContentView(R.layout.activity_place_profile);
		m_inflater = LayoutInflater.from(this);
		
        TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText(m_placeName);
		
		findViewById(R.id.button_goback).setOnClickListener(this);
		findViewById(R.id.button_add_checkin).setOnClickListener(this);
		
		m_loading = findViewById(R.id.loading);
		m_list = (PullToRefreshListView) findViewById(R.id.listPlaceCheckin);
		
	    // Avatars show the user drawable while loading, on an empty URI and on failure, and are
	    // decoded at the exact view size.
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
	    
	    // Check-in thumbnails are decoded without scaling (ImageScaleType.NONE) and reset their
	    // view before loading so a recycled image never shows a stale photo.
	    m_optionsPhoto = new DisplayImageOptions.Builder()
	    .showImageForEmptyUri(R.drawable.photo_error)
	    .showImageOnFail(R.drawable.photo_error)
	    .cacheInMemory(true)
	    .cacheOnDisc(true)
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .resetViewBeforeLoading(true)
	    .imageScaleType(ImageScaleType.NONE)
	    .build();
	    
	    // The map fades in over 300 ms and, like the other two options, caches in memory and on
	    // disc in RGB_565.
	    m_optionsMap = new DisplayImageOptions.Builder()
	    .showImageForEmptyUri(R.drawable.photo_error)
	    .showImageOnFail(R.drawable.photo_error)
	    .cacheInMemory(true)
	    .cacheOnDisc(true)
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .resetViewBeforeLoading(true)
	    .displayer(new FadeInBitmapDisplayer(300))
	    .imageScaleType(ImageScaleType.EXACTLY)
	    .build();
	    
	    m_likeNumberColor = getResources().getColor(R.color.text_link);
	    m_likedNumberColor = getResources().getColor(R.color.white);
	}
	
	private void initListView() {
		ListView actualListView = m_list.getRefreshableView();
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Position counts the list's own headers; the row index is position minus 2.
				if (position >=1) {
					// the refresh header and the place header come before the checkin rows
					Cursor cursor = (Cursor) m_adapter.getItem(position-2);
					// Every field the detail screen needs is read from the clicked row's cursor,
					// so opening a check-in needs no new query.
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
		
		// Pulling down always requests page 1 again; the list itself refreshes through the loader,
		// not from this callback.
		m_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	doFetchPlaceCheckins(1);
            }
        });
		
		// The header view inside the wrapper is hidden when offline, while the wrapper is still
		// added, so header positions stay the same either way.
		View headerWrapper = m_inflater.inflate(R.layout.listhead_place_profile, null);
		View headerView = headerWrapper.findViewById(R.id.headerview);
		headerView.setClickable(false);
		m_imageMap = (ImageView)headerView.findViewById(R.id.image_map);
		
		// Connectivity is checked once here; a header hidden while offline stays hidden until the
		// activity is created again.
		Boolean isonline = Utils.NetworkUtils.isOnline(this);
		if (isonline) { 
			imageLoader.displayImage(getMapUrl(), m_imageMap, m_optionsMap, null);
			m_imageMap.setOnClickListener(this);
			headerView.setVisibility(View.VISIBLE);
		} else {
			headerView.setVisibility(View.GONE);	
		}
		
		// Added as not selectable, so taps on the header produce no item click; the map inside it
		// has its own click listener.
		actualListView.addHeaderView(headerWrapper, null, false);
		
		View noNetworkWrapper = m_inflater.inflate(R.layout.listfoot_empty_network, null);
		m_footNetworkEmpty = noNetworkWrapper.findViewById(R.id.container_foot_empty);
		m_footNetworkEmpty.setVisibility(View.GONE);
		// Three footers follow in fixed order: no network, no check-ins, load more. All start
		// hidden and onLoadFinished decides which to show.
		actualListView.addFooterView(noNetworkWrapper, null, false);
		
		View noCheckinWrapper = m_inflater.inflate(R.layout.listfoot_empty_place_checkin, null);
		m_footEmpty = noCheckinWrapper.findViewById(R.id.container_foot_empty);
		// This second add-checkin button routes through onClick to the same addcheckin as the
		// title-bar button, since both share the id.
		m_footEmpty.findViewById(R.id.button_add_checkin).setOnClickListener(this);
		m_footEmpty.setVisibility(View.GONE);
		actualListView.addFooterView(noCheckinWrapper, null, false);
		
		View loadmoreWrapper = m_inflater.inflate(R.layout.listfoot_widget_more, null);
		loadmoreWrapper.setBackgroundResource(R.color.app_background_color);
		m_footMore = (LoadMoreButton)loadmoreWrapper.findViewById(R.id.button_more);
		m_footMore.setLoadmoreHandler(new LoadMoreButton.LoadMoreHandler() {
			@Override
			public void loadMore() {
				// Asks for the page after the last one the service confirmed; m_page only advances
				// when the DONE broadcast arrives.
				doFetchPlaceCheckins(m_page+1);		
			}
		});		
		m_footMore.setVisibility(View.GONE);
		actualListView.addFooterView(loadmoreWrapper, null, false);
		
		m_adapter = new PlaceCheckinAdapter(this);
		m_list.setAdapter(m_adapter);
		// Loader id 0 is the only loader here; its callbacks are the three LoaderCallbacks methods
		// below.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@SuppressLint("DefaultLocale")
	private String getMapUrl() {
	    // Width is the screen width, capped at the map size limit; when capped, scale 2 asks for a
	    // double-density image. Height is always 40% of the width, so a 500-pixel screen within
	    // the limit gives 500 by 200 at scale 1.
	    int screenWidth = DeviceUtils.getScreenWidth(this);
	    int imageWidth = screenWidth;
	    int imageScale = 1;
	    int imageHeight;
	    
	    if (screenWidth > Constants.GOOGLE.GOOGLE_STATIC_MAP_SIZE_LIMIT) {
	        imageWidth = Constants.GOOGLE.GOOGLE_STATIC_MAP_SIZE_LIMIT;
	        imageScale = 2;   
	    }
	    imageHeight = (int) (imageWidth * 0.4);
	    
	    // Latitude and longitude go in twice, in the argument order the format string expects:
	    // size, centre, then the marker point and the scale.
	    return String.format(
	    		Constants.GOOGLE.POINT_MAP_FORMAT,
	    		imageWidth,imageHeight,m_placeLat,m_placeLng,m_placeLat,m_placeLng,imageScale);
	}
	
	/**
	 * Only sends the request; the result comes back as a DONE or ERROR broadcast to the receiver
	 * from registerBroadcast.
	 */
	private void doFetchPlaceCheckins(int page) {
		Intent intent = new Intent(this, CheckinService.class);
		intent.setAction("com.selveria.lt.action.ACTION_DOWN_PLACE_CHECKIN");
		intent.putExtra("com.selveria.lt.extra.pid", m_placeId);
		intent.putExtra("com.selveria.lt.extra.page", page);
		startService(intent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only check-ins whose checkin_pid equals this place, newest add_time first.
		Uri baseUri = SelveriaContract.UserCheckins.CONTENT_URI;
	    return new CursorLoader(this, baseUri, MY_CHECKIN_PROJECTION,
	    		"checkin_pid=" + m_placeId, null,
	    		"add_time DESC");
    }

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Goes through the adapter's override so column indexes are refreshed for the new cursor
		// before rows bind.
		m_adapter.changeCursor(cursor);
		m_loading.setVisibility(View.GONE);
		if (!m_isResume) {
			m_list.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			m_isResume = true;
		}
		m_list.setVisibility(View.VISIBLE);
		
		Boolean isonline = Utils.NetworkUtils.isOnline(this);
		// Load-more shows whenever online with at least one row. The two empty footers need an
		// empty cursor and a finished or offline load, and differ only by connectivity, so at most
		// one of them shows.
		m_footMore.setVisibility(isonline && cursor.getCount()>0 ? View.VISIBLE : View.GONE);
		m_footNetworkEmpty.setVisibility(
			!isonline && cursor.getCount()==0 && m_hasLoaded ? View.VISIBLE : View.GONE);
		m_footEmpty.setVisibility(
			isonline && cursor.getCount()==0 && m_hasLoaded ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the old cursor before the loader closes it; the adapter keeps its last column
		// indexes.
		m_adapter.changeCursor(null);
	}

	@Override
	public void onClick(View v) {
		// The three ids handled here cover the title-bar buttons, the empty-footer button and the
		// map; every other registered view is a row child carrying tags.
		switch (v.getId()) {
			case R.id.button_goback:
				finish();
				break;
	
			case R.id.button_add_checkin:
				addcheckin();
				break;
			case R.id.image_map:
				viewPlaceLocation();
				break;
			default:
				handleListItemClick(v);
				break;
		}
	}
	
	private void viewPlaceLocation() {
		Intent i = new Intent(this, PlaceLocationActivity.class);
		i.putExtra("com.selveria.lt.extra.place_name", m_placeName);
		i.putExtra("com.selveria.lt.extra.lat", m_placeLat);
		i.putExtra("com.selveria.lt.extra.lng", m_placeLng);
		
		startActivity(i);
	}
	
	private void handleListItemClick(View v) {
		try {
			// A view without the type tag gives a null here, and unboxing it throws; the catch
			// below absorbs that and any bad cast, so such a click does nothing.
			switch ((Integer) v.getTag(R.id.tag_button_type)) {
				case TAG_USER:
					startActivity(new Intent(this, UserProfileActivity.class)
						.putExtra("com.selveria.lt.extra.uid", (Integer) v.getTag(R.id.tag_user_id))
						.putExtra("com.selveria.lt.extra.user_nickname", (String) v.getTag(R.id.tag_user_nickname))
						.putExtra("com.selveria.lt.extra.user_avatar", (String) v.getTag(R.id.tag_user_avatar)));
					break;
				case TAG_IMAGE:
					// The whole large-image array goes with the tapped photo's index, so the pager
					// opens on that photo and can swipe to the others.
					viewImage((String[])v.getTag(R.id.tag_image_urls), (Integer)v.getTag(R.id.tag_position));
					break;
				case TAG_LIKE:
					doLike(v, (Long)v.getTag(R.id.tag_checkin_id), (Integer)v.getTag(R.id.tag_is_like));
					break;
			}
		} catch (Exception e) { 
			
		}
	}

	/**
	 * The extra keys "imageurls" and "position" have to match what ImagePagerActivity reads.
	 */
	private void viewImage(String[] imageurls, Integer position) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("imageurls", imageurls);
		intent.putExtra("position", position);
		startActivity(intent);
	}
	
	private void doLike(View v, Long checkinId, Integer islike) {
		// A liked check-in is never sent again; after a first tap the button's tag is set to 1, so
		// a second tap of the same button returns here.
		if (islike == 1) {
			return;
		}
		
		// Offline taps do nothing at all. Online, the button switches to the liked look at once
		// while the count text stays as it was, and the provider's islike value takes over on the
		// next rebind.
		if (Utils.NetworkUtils.isOnline(this)) {
			Button b = (Button) v;
			b.setBackgroundResource(R.drawable.button_inlist_selected_background);
			b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_liked, 0, 0, 0);
			b.setTextColor(m_likedNumberColor);
			b.setTag(R.id.tag_is_like, 1);
			
			likeit(checkinId);
		}
	}
	
	/**
	 * Fire-and-forget: no broadcast for this action is registered, so success or failure is not
	 * reported back here.
	 */
	private void likeit(long checkinId) {
		Intent i = new Intent(this, CheckinService.class);
		i.setAction("com.selveria.lt.action.ACTION_ADD_LIKE_CHECKIN");
		i.putExtra("com.selveria.lt.extra.cid", checkinId);
		startService(i);
	}
	
	private void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The receiver is registered before any fetch starts, so a DONE or ERROR for that fetch
		// cannot arrive unheard.
		registerBroadcast();
		updatePlaceCheckin();
	}
	
	/**
	 * When offline, this counts as loaded so that the no-network footer can appear for an empty
	 * list. When online, only the first start shows the refresh header and fetches page 1.
	 */
	private void updatePlaceCheckin() {
		if (!Utils.NetworkUtils.isOnline(this)) {
			m_hasLoaded = true;
		} else if (!m_hasLoaded) {
			m_list.setRefreshing();	
			doFetchPlaceCheckins(1);
		}
	}
	
	@Override
	public void onStop() {
		// Ends any refresh or load-more spinner, since the receiver is about to go. A DONE broadcast
		// sent while stopped is missed, so m_hasLoaded stays false and the next onStart refreshes
		// again.
		m_list.onRefreshComplete();
		m_footMore.finishLoading();
		unregisterBroadcast();
		super.onStop();
	}
	
	private void registerBroadcast() {
		// Local broadcasts only reach receivers in this app's process, and the receiver lives from
		// onStart to onStop.
		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_PLACE_CHECKIN_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_PLACE_CHECKIN_ERROR");
		
		m_Receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_PLACE_CHECKIN_DONE")) {
					// Both outcomes mark the screen as loaded and stop both spinners; only DONE
					// updates the page, defaulting to 1 when the extra is absent.
					m_hasLoaded = true;
					m_list.onRefreshComplete();
					m_footMore.finishLoading();
					m_page = intent.getIntExtra("com.selveria.lt.extra.page", 1);
				} else if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_PLACE_CHECKIN_ERROR")) {
					m_hasLoaded = true;
					// The service's error text is shown as a short toast; the rows already in the
					// provider stay on screen.
					showMessage(intent.getStringExtra("com.selveria.lt.extra.message"));
					m_list.onRefreshComplete();
					m_footMore.finishLoading();
				}
			}
		};
		m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);
	}
	
	private void unregisterBroadcast() {
		// Guards a stop without a matching start; nulling the manager makes a second call do
		// nothing.
		if (m_LocalBroadcastManager!=null) {
			m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
		}
		m_LocalBroadcastManager = null;	
	}
	
	void navigateToCheckin(long checkinId,
		int routeId, 
		String routeTitle,
		int userId,
		String userNickname,
		String userAvatar,
		int checkinType,
		int checkinSubtype,
		String checkinText,
		String checkinPhoto,
		String addtime,
		String checkinTime,
		int commentCount, 
		int likeCount,
		int placeId, 
		String placeName,
		int countyCode,
		String CountyAlias,
		float lng,
		float lat,
		int is_like) {

		// Extra keys must match what CheckinDetailActivity reads; the photo string goes under
		// checkin_image, unparsed.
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
	
	private void addcheckin() {
		// Passes this place's id, name and coordinates so the new check-in is tied to the place
		// being shown.
		Intent intent = new Intent(this,AddCheckinActivity.class);
		intent.putExtra("com.selveria.lt.extra.pid", m_placeId);
		intent.putExtra("com.selveria.lt.extra.place_name", m_placeName);
		intent.putExtra("com.selveria.lt.extra.lat", m_placeLat);
		intent.putExtra("com.selveria.lt.extra.lng", m_placeLng);
		startActivity(intent);
	}
	
	/**
	 * Keeps photo order, so index i in the returned array matches thumbnail i in the row and the
	 * position tag given to it.
	 */
	private String[] getImageUrls(CheckinPhotoEntity[] photos) {
		String[] imageurls = new String[photos.length];
		for (int i=0; i<photos.length; i++) {
			imageurls[i] = photos[i].getLarge();
		}
		return imageurls;
	}
	
	/**
	 * Binds each cursor row to a shared check-in row layout, caching column indexes per cursor
	 * rather than looking them up on every bind.
	 */
	private class PlaceCheckinAdapter extends CursorAdapter {

		private int colCheckinId;
		private int colRouteTitle;
		private int colUserId;
		private int coluserNickname;
		private int colUserAvatar;
		private int colCheckinText;
		private int colCheckinPhoto;
		private int colCheckinTime;
		private int colCheckinLikeCount;
		private int colIsLike;
		/**
		 * Called only from changeCursor; a null cursor leaves the previous indexes in place, which
		 * is harmless since no rows bind without a cursor.
		 */
		private void findColumnIndexes(Cursor cursor) {
			if(cursor != null) {
				colCheckinId = cursor.getColumnIndex("checkin_id");
				colRouteTitle = cursor.getColumnIndex("route_title");
				colUserId = cursor.getColumnIndex("user_id");
				coluserNickname = cursor.getColumnIndex("user_nickname");
				colUserAvatar = cursor.getColumnIndex("user_avatar");
				colCheckinText = cursor.getColumnIndex("checkin_text");
				colCheckinPhoto = cursor.getColumnIndex("checkin_photo");
				colCheckinTime = cursor.getColumnIndex("checkin_time");
				colCheckinLikeCount = cursor.getColumnIndex("checkin_like_count");
				colIsLike = cursor.getColumnIndex("islike");
			}
		}
		public PlaceCheckinAdapter(Context context) {
			// Starts without a cursor and with flag 0, so it does no requery of its own; the
			// loader supplies cursors through changeCursor.
			super(context, null, 0);
		}
	
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			findColumnIndexes(cursor);
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The holder was attached in newView; every bind rewrites every holder field because
			// rows are recycled across check-ins.
			ViewHolder holder = (ViewHolder)view.getTag();	
			
			int userId = cursor.getInt(colUserId);
			long checkinId = cursor.getLong(colCheckinId);
			int islike = cursor.getInt(colIsLike);

			String userNickname = cursor.getString(coluserNickname);
			String avatarUrl = cursor.getString(colUserAvatar);
			holder.txtNickname.setText(userNickname);
			// Nickname and avatar carry the same four tags, so a tap on either opens the same user
			// profile through handleListItemClick.
			holder.txtNickname.setTag(R.id.tag_button_type, TAG_USER);
			holder.txtNickname.setTag(R.id.tag_user_id, userId);
			holder.txtNickname.setTag(R.id.tag_user_nickname, userNickname);
			holder.txtNickname.setTag(R.id.tag_user_avatar, avatarUrl);
			holder.txtNickname.setOnClickListener(PlaceProfileActivity.this);

			// Check-in time is shown relative to now via TimeUtils.timeAgo, not as the stored
			// string.
			holder.txtTime.setText(TimeUtils.timeAgo(cursor.getString(colCheckinTime)));
			
			holder.txtCheckinText.setText(cursor.getString(colCheckinText));
			
			imageLoader.displayImage(avatarUrl, holder.imageAvatar, m_optionsAvatar, null);
			holder.imageAvatar.setTag(R.id.tag_button_type, TAG_USER);
			holder.imageAvatar.setTag(R.id.tag_user_id, userId);
			holder.imageAvatar.setTag(R.id.tag_user_nickname, userNickname);
			holder.imageAvatar.setTag(R.id.tag_user_avatar, avatarUrl);
			holder.imageAvatar.setOnClickListener(PlaceProfileActivity.this);
			
			String routeTitle = cursor.getString(colRouteTitle);
			if (!TextUtils.isEmpty(routeTitle)) {
				holder.txtRouteTitle.setText(String.format(ROUTE_TITLE_FORMAT, routeTitle));
				holder.txtRouteTitle.setVisibility(View.VISIBLE);
			} else {
				holder.txtRouteTitle.setVisibility(View.GONE);
			}
			
			String photoString = cursor.getString(colCheckinPhoto);
			// A null result means no photos, which hides the grid; otherwise old thumbnails from a
			// recycled row are cleared before new ones are added.
			CheckinPhotoEntity[] photos = CheckinPhotoEntity.buildListFromString(photoString); 
			if (photos != null) {
				String[] imageurls = getImageUrls(photos);
				holder.flowLayout.removeAllViews();
				for (int i=0; i<photos.length; i++) {
					CheckinPhotoEntity p = photos[i];
					// One ImageView per photo, each tagged with the shared large-URL array and its
					// own index, showing the thumbnail URL rather than the large one.
					ImageView imageView = new ImageView(PlaceProfileActivity.this);
					imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setTag(R.id.tag_button_type, TAG_IMAGE);
					imageView.setTag(R.id.tag_image_urls, imageurls);
					imageView.setTag(R.id.tag_position, i);
					imageView.setOnClickListener(PlaceProfileActivity.this);
					holder.flowLayout.addView(imageView);
					imageLoader.displayImage(p.getThumbnail(), imageView, m_optionsPhoto, null);
				}
				holder.flowLayout.setVisibility(View.VISIBLE);
			} else {
				holder.flowLayout.setVisibility(View.GONE);
			}
			
			// Count text is set in both branches; only the look, colour and click wiring depend on
			// islike.
			holder.buttonLike.setText(String.valueOf(cursor.getInt(colCheckinLikeCount)));
			if (islike == 1) {
				holder.buttonLike.setBackgroundResource(R.drawable.button_inlist_selected_background);
				holder.buttonLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_liked, 0, 0, 0);
				holder.buttonLike.setTextColor(m_likedNumberColor);
				// a recycled row may still carry the like action of another checkin
				holder.buttonLike.setOnClickListener(null);
			} else {
				holder.buttonLike.setBackgroundResource(R.drawable.button_inlist_background);
				holder.buttonLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_like, 0, 0, 0);
				holder.buttonLike.setTextColor(m_likeNumberColor);
				// Tags carry what doLike needs: the check-in id and the current like state.
				holder.buttonLike.setTag(R.id.tag_button_type, TAG_LIKE);
				holder.buttonLike.setTag(R.id.tag_checkin_id, checkinId);
				holder.buttonLike.setTag(R.id.tag_is_like, islike);
				holder.buttonLike.setOnClickListener(PlaceProfileActivity.this);
			}
		}
	
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Rows use the common check-in layout with the place name and location button hidden,
			// since every row here is at the same place.
			View view = m_inflater.inflate(R.layout.row_checkin_common, null);
			
			ViewHolder holder = new ViewHolder();
			holder.imageAvatar = (ImageView) view.findViewById(R.id.image_user_avatar);
			holder.txtNickname = (TextView) view.findViewById(R.id.txt_user_name);
			holder.txtPlace = (TextView) view.findViewById(R.id.txt_place_name);
			holder.txtPlace.setVisibility(View.GONE);
			holder.txtTime = (TextView) view.findViewById(R.id.txt_time);
			holder.txtCheckinText = (TextView) view.findViewById(R.id.txt_content);
			holder.flowLayout = (FlowLayout) view.findViewById(R.id.flowlayout);
			holder.txtRouteTitle = (TextView) view.findViewById(R.id.txt_route_title);
			holder.buttonLike = (Button) view.findViewById(R.id.button_checkin_like);
			holder.buttonLocation = (ImageView) view.findViewById(R.id.button_location);
			holder.buttonLocation.setVisibility(View.GONE);
			
			// Stored as the row's tag so bindView can reach the child views without findViewById
			// on each bind.
			view.setTag(holder);
			return view;
		}
	}
	
	/**
	 * Child views of one row, looked up once in newView; txtPlace and buttonLocation are only
	 * hidden and never bound.
	 */
	private static class ViewHolder {
		ImageView imageAvatar;
		TextView txtNickname;
		TextView txtPlace;
		TextView txtTime;
		TextView txtCheckinText;
		FlowLayout flowLayout;
		TextView txtRouteTitle;
		Button buttonLike;
		ImageView buttonLocation;
	}
}
