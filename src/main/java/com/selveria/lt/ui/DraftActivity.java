/*
 * Shows the draft check-ins kept in the local content provider and lets the user open, delete or
 * batch-upload them. A CursorLoader queries the drafts, newest added first, and hands the cursor
 * to the inner CursorAdapter, which caches column indexes and binds each row through a ViewHolder.
 * Tapping a row reopens the draft in AddCheckinActivity. A long press offers deletion, which runs
 * on an AsyncTask that removes the provider row and decrements the stored draft count. The batch
 * button starts CheckinService, and progress or error local broadcasts, received only between
 * onStart and onStop, update or hide a countdown panel.
 */
package com.selveria.lt.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.provider.SelveriaContract;
import com.selveria.lt.service.CheckinService;
import com.selveria.lt.ui.fragment.PlaceStaticMapDialogFragment;
import com.selveria.lt.util.Constants;
import com.selveria.lt.util.LocalImageEntry;
import com.selveria.lt.util.TimeUtils;
import com.selveria.lt.util.Utils;
import com.selveria.lt.widget.FlowLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Serves as the loader callback for the draft cursor and as the one click listener for the header
 * buttons and for the location buttons and photo thumbnails inside rows.
 */
public class DraftActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
View.OnClickListener {

	private static final String TAG = "DraftActivity";
	/**
	 * Countdown text for the batch panel, filled with the number of drafts still to upload: first
	 * with the stored draft count, then with each progress broadcast's value.
	 */
	private static final String TIPS_FORMAT = "剩余%d条...";
	/**
	 * Columns the loader requests; the adapter and the item click handler look columns up by name,
	 * so any column they read must be listed here, and CursorAdapter needs the "_id" column.
	 */
	private static final String[] LOCAL_CHECKIN_PROJECTION = {
		"_id",
		"checkin_id", 
		"route_id",
		"route_title",
		"checkin_type",
		"checkin_subtype",
		"checkin_text",
		"checkin_photo",
		"checkin_time",
		"checkin_pid",
		"checkin_place_name",
		"checkin_lat",
		"checkin_lng"
	}; 
	/**
	 * Stored under the R.id.tag_button_type tag so handleListItemClick can tell a location button
	 * from a photo thumbnail, since both send clicks to the same onClick.
	 */
	private static final int TAG_PLACE = 1;
	private static final int TAG_IMAGE = 2;
	/**
	 * Nickname and avatar are read once in onCreate and drawn on every row, because all drafts
	 * shown here belong to the signed-in account.
	 */
	private String m_userNickname;
	private String m_userAvatar;
	private LayoutInflater m_inflater;
	private View m_loading;
	private ListView m_listCheckin;
	private View m_footEmpty;
	private View m_loadingBatch;
	private TextView m_loadingTips;
	private LocalCheckinAdapter m_localCheckinAdapter;
	private DisplayImageOptions m_optionsAvatar;
	private DisplayImageOptions m_optionsPhoto;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	/** LocalBroadcast */
	private LocalBroadcastManager m_LocalBroadcastManager;
	/**
	 * A new receiver is built on each registerBroadcast; unregisterBroadcast removes whichever one
	 * this field holds at that moment.
	 */
	private BroadcastReceiver m_Receiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The user data must be read before initListView starts the loader, because bindView draws
		// the nickname and avatar, and initView must run first so the list, inflater and image
		// options exist.
		getUserData();
		initView();
		initListView();
	}
	
	private void getUserData() {
		m_userNickname = AccountUtils.getUserNickname(this);
		m_userAvatar = AccountUtils.getUserAvatar(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The receiver is registered from onStart to onStop, so upload progress sent while the
		// activity is stopped is not seen here.
		registerBroadcast();
	}
	
	@Override
	public void onStop() {
		unregisterBroadcast();
		// Both indicators are hidden on stop, so a countdown that missed broadcasts while stopped
		// is not left showing when the user returns.
		m_loading.setVisibility(View.GONE);
		m_loadingBatch.setVisibility(View.GONE);
		super.onStop();
	}
	
	/**
	 * 初始化视图
	 */
	private void initView() {
		setContentView(R.layout.activity_draft);
		findViewById(R.id.button_goback).setOnClickListener(this);
		m_inflater = LayoutInflater.from(this);
		//批量上传
		findViewById(R.id.button_batch_upload).setOnClickListener(this);
		//listview
		m_loading = findViewById(R.id.loading);
		m_listCheckin = (ListView)findViewById(android.R.id.list);
		//批量上传提示
		m_loadingBatch = findViewById(R.id.loading_batch);
		m_loadingTips = (TextView)m_loadingBatch
				.findViewById(R.id.loading_tips);
		
		// Image Loader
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
		// Photo options differ from the avatar ones: there is no stub image and no disk cache,
		// because thumbnails are loaded from local file URIs.
		m_optionsPhoto = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.photo_error)
		.showImageOnFail(R.drawable.photo_error)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(true)
		.resetViewBeforeLoading(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
	}
	
	private void initListView() {
		m_listCheckin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItem returns the adapter's cursor moved to the tapped position, so the
				// columns below are read from that row.
				Cursor cursor = (Cursor)m_localCheckinAdapter.getItem(position);
				// Every stored field of the draft goes into the extras, so the editor can rebuild
				// the whole check-in without querying the provider again.
				Intent i = new Intent(DraftActivity.this, AddCheckinActivity.class);
				i.putExtra("com.selveria.lt.extra.cid", cursor.getLong(cursor.getColumnIndex("checkin_id")));
				i.putExtra("com.selveria.lt.extra.rid", cursor.getInt(cursor.getColumnIndex("route_id")));
				i.putExtra("com.selveria.lt.extra.route_title", cursor.getString(cursor.getColumnIndex("route_title")));
				i.putExtra("com.selveria.lt.extra.checkin_type", cursor.getInt(cursor.getColumnIndex("checkin_type")));
				i.putExtra("com.selveria.lt.extra.checkin_subtype", cursor.getInt(cursor.getColumnIndex("checkin_subtype")));
				i.putExtra("com.selveria.lt.extra.checkin_text", cursor.getString(cursor.getColumnIndex("checkin_text")));
				i.putExtra("com.selveria.lt.extra.checkin_image", cursor.getString(cursor.getColumnIndex("checkin_photo")));
				i.putExtra("com.selveria.lt.extra.checkin_time", cursor.getString(cursor.getColumnIndex("checkin_time")));
				i.putExtra("com.selveria.lt.extra.pid", cursor.getInt(cursor.getColumnIndex("checkin_pid")));
				i.putExtra("com.selveria.lt.extra.place_name", cursor.getString(cursor.getColumnIndex("checkin_place_name")));
				i.putExtra("com.selveria.lt.extra.lat", cursor.getFloat(cursor.getColumnIndex("checkin_lat")));
				i.putExtra("com.selveria.lt.extra.lng", cursor.getFloat(cursor.getColumnIndex("checkin_lng")));
				startActivity(i);
			}
			
		});
		m_listCheckin.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Cursor cursor = (Cursor)m_localCheckinAdapter.getItem(position);
				// Copied into finals before the dialog shows, because the cursor may move or be
				// replaced by the time the user picks an option.
				final Long checkinId = cursor.getLong(cursor.getColumnIndex("checkin_id"));
				final String tipText = cursor.getString(cursor.getColumnIndex("checkin_text"));
				final CharSequence[] items = { "删除" };
				AlertDialog checkinLongClickActionDialog = new AlertDialog.Builder(DraftActivity.this)
	    			.setTitle("选项")
		    		.setItems(items, new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int item) {
		    				// The option list has one entry, so index 0 is "删除" (delete), which
		    				// asks for confirmation before anything is removed.
		    				if (item == 0) {
		    					showDeleteConfirmDialog(checkinId, tipText);
			    			}
		    			}
		    		}).create();
				checkinLongClickActionDialog.show();
				// Returning true consumes the long click, so the editor does not open as well.
				return true;
			}
		});
		// The footer holds the empty-state view that onLoadFinished shows only when the cursor has
		// no rows; adding it with isSelectable false keeps taps on it from counting as item
		// clicks.
		View v = m_inflater.inflate(R.layout.listfoot_draft_empty, null);
		m_footEmpty = v
				.findViewById(R.id.container_foot_empty);
		m_listCheckin.addFooterView(v, null, false);
		m_localCheckinAdapter = new LocalCheckinAdapter(this);
		m_listCheckin.setAdapter(m_localCheckinAdapter);
		// Loader id 0 leads to onCreateLoader here, and its results arrive in onLoadFinished,
		// which fills the adapter and hides the loading view.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	private void registerBroadcast() {
		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selveria.lt.action.ACTION_BATCH_UPLOAD_CHECKIN_PROGRESS");
		filter.addAction("com.selveria.lt.action.ACTION_BATCH_UPLOAD_CHECKIN_ERROR");
		m_Receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("com.selveria.lt.action.ACTION_BATCH_UPLOAD_CHECKIN_PROGRESS")) {
					// A missing extra reads as 0 and hides the panel as if the upload were done;
					// for left = 3 the panel text becomes "剩余3条...".
					int left = intent.getIntExtra("com.selveria.lt.extra.draft_checkin_left", 0);
					if(left == 0) {
						m_loadingBatch.setVisibility(View.GONE);
					}
					else {
						m_loadingTips.setText(String.format(TIPS_FORMAT, left));
					}
				}
				else if(intent.getAction().equals("com.selveria.lt.action.ACTION_BATCH_UPLOAD_CHECKIN_ERROR")) {
					// On an upload error the countdown is hidden and the service's message is
					// shown as a toast.
					m_loadingBatch.setVisibility(View.GONE);
					showMessage(intent.getStringExtra("com.selveria.lt.extra.message"));
				}
			}
		};
		m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);
	}
	
	private void unregisterBroadcast() {
		// The null check lets unregister run safely when no receiver was registered; clearing the
		// field afterward makes a second call do nothing.
		if(m_LocalBroadcastManager != null) {
			m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
		}
		m_LocalBroadcastManager = null;
	}
	
	private void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); 
	}
	
	@Override
	public void onClick(View v) {
		// Any other view that uses this listener is a row's location button or photo thumbnail,
		// and those carry their data in view tags.
		switch(v.getId()) {
		case R.id.button_goback:
			finish();
			break;
		case R.id.button_batch_upload:
			batchUploadCheckins();
			break;
		default:
			handleListItemClick(v);
			break;
		}
	}
	
	private void handleListItemClick(View v) {
		try {
			// A view without the type tag, or with a tag of the wrong type, makes the cast or
			// unboxing throw, and the catch below turns that click into nothing.
			switch((Integer)v.getTag(R.id.tag_button_type)) {
			case TAG_PLACE:
				viewPlace((Integer)v.getTag(R.id.tag_place_id), (String)v.getTag(R.id.tag_place_name),
					(Float)v.getTag(R.id.tag_lat), (Float)v.getTag(R.id.tag_lng));
				break;
			case TAG_IMAGE:
				viewImage((String[])v.getTag(R.id.tag_image_urls), (Integer)v.getTag(R.id.tag_position));
				break;
			default:
				break;
			}
		} catch (Exception e) {}
	}
	
	private void viewPlace(int placeId, String placeName, float lat, float lng) {
		// A place id of 0 means the draft has coordinates but no known place, so a static map
		// dialog is shown at lat and lng instead of a place profile.
		if(placeId != 0) {
			Intent intent = new Intent(this, PlaceProfileActivity.class);
			intent.putExtra("com.selveria.lt.extra.pid", placeId);
			intent.putExtra("com.selveria.lt.extra.place_name", placeName);
			intent.putExtra("com.selveria.lt.extra.lat", lat);
			intent.putExtra("com.selveria.lt.extra.lng", lng);
			startActivity(intent);
		}
		else {
			DialogFragment mapFragment = PlaceStaticMapDialogFragment.newInstance(lat, lng, placeId, placeName+System.currentTimeMillis());
	        mapFragment.show(getSupportFragmentManager().beginTransaction(), "dialog");
		}
	}
	
	/**
	 * The pager gets every photo URL of the row plus the tapped index, so it opens on that photo
	 * and can swipe to the rest.
	 */
	private void viewImage(String[] imageurls, Integer position) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
        intent.putExtra("imageurls", imageurls);
        intent.putExtra("position", position);
        startActivity(intent);
	}
	
	private void batchUploadCheckins() {
		// The count comes from AccountUtils, not from the cursor; with zero drafts, or when the
		// device is offline, the tap does nothing and shows no message.
		int draftCount = AccountUtils.getDraftCount(this);
		if(draftCount > 0) {
			if(Utils.NetworkUtils.isOnline(this)) {
				m_loadingBatch.setVisibility(View.VISIBLE);
				// The panel starts showing the full count before the service runs, and later
				// progress broadcasts lower or hide it.
				m_loadingTips.setText(String.format(TIPS_FORMAT, draftCount));
				final Intent i = new Intent(this, CheckinService.class);
				i.setAction("com.selveria.lt.action.ACTION_BATCH_UPLOAD_CHECKIN");
				startService(i);
			}
		}
	}
	
	private void showDeleteConfirmDialog(final long checkinId, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
				.setMessage("此游记将被删除")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						
						// The provider delete and the count update run off the main thread;
						// onPostExecute then shows the success toast back on the main thread.
						new AsyncTask<Long, Void, Void>() {

							@Override
							protected Void doInBackground(Long... params) {
								Long cid = params[0];
								ContentResolver resolver = getContentResolver();
								resolver.delete(
										SelveriaContract.DraftCheckins.CONTENT_URI,
										"checkin_id" + "="
												+ cid, null);
								// Keeps the stored draft count, which batchUploadCheckins relies
								// on, in step with the rows removed from the provider.
								AccountUtils.decreaseDraftCount(DraftActivity.this);
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
								showMessage("删除成功");
							}
							
						}.execute(checkinId);						
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = SelveriaContract.DraftCheckins.CONTENT_URI;
		// Sorting on add_time puts the most recently added draft first; a sort column does not
		// need to be in the projection.
		return new CursorLoader(this, uri, LOCAL_CHECKIN_PROJECTION, null, null, "add_time DESC");
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// changeCursor in the adapter closes the previous cursor and re-reads the column indexes
		// for the new one, so it must run before any row is bound.
		m_localCheckinAdapter.changeCursor(cursor);
		m_loading.setVisibility(View.GONE);
		m_listCheckin.setVisibility(View.VISIBLE);
		// The footer is shown only when there are no drafts, and hidden again as soon as a reload
		// returns any row.
		if(cursor.getCount() == 0) {
			m_footEmpty.setVisibility(View.VISIBLE);
		}
		else {
			m_footEmpty.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the loader's cursor; findColumnIndexes skips null, so
		// the old indexes stay until the next cursor arrives.
		m_localCheckinAdapter.changeCursor(null);
	}
	
	/**
	 * Holds each row's child views, found once in newView and reused by bindView for every row
	 * that is recycled into that view.
	 */
	private static class ViewHolder {
		ImageView imageAvatar;//用户头像
		ImageView buttonLocation;
		FlowLayout flowLayout;
		TextView buttonLike;//赞
		TextView buttonComment;//评论
		TextView txtRouteTitle;//游记路线
		TextView txtNickname;//用户名
		TextView txtTime;//时间
		TextView txtPlaceName;//地名
		TextView txtCheckinText;//游记文本
	}
	
	public class LocalCheckinAdapter extends CursorAdapter {

		/**
		 * Column positions cached for the cursor last passed to changeCursor, so bindView reads
		 * values by index instead of looking names up for each row.
		 */
		private int colRouteTitle, colCheckinText, colCheckinPhoto, colCheckinTime, colPlaceId, colPlaceName, colLng, colLat;
		
		private void findColumnIndexes(Cursor cursor) {
			if(cursor != null) {
				colRouteTitle = cursor.getColumnIndex("route_title");
				colCheckinText = cursor.getColumnIndex("checkin_text");
				colCheckinPhoto = cursor.getColumnIndex("checkin_photo");
				colCheckinTime = cursor.getColumnIndex("checkin_time");
				colPlaceId = cursor.getColumnIndex("checkin_pid");
				colPlaceName = cursor.getColumnIndex("checkin_place_name");
				colLng = cursor.getColumnIndex("checkin_lng");
				colLat = cursor.getColumnIndex("checkin_lat");
			}
		}
		
		public LocalCheckinAdapter(Context context) {
			// Starts with no cursor and flags 0, so the adapter does no requery of its own; its
			// data comes only from the loader through changeCursor.
			super(context, null, 0);
		}
		
		@Override
        public void changeCursor(Cursor cursor) {
        	super.changeCursor(cursor);
        	findColumnIndexes(cursor);
        }
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The holder was attached in newView, so every view handed to bindView already carries
			// one.
			ViewHolder holder = (ViewHolder)view.getTag();
			
			//用户名
			holder.txtNickname.setText(m_userNickname);

			//地名
			String placeName = cursor.getString(colPlaceName);
			// Without a place name the location button is hidden as well; otherwise the button is
			// tagged with the place data that handleListItemClick passes on to viewPlace.
			if(TextUtils.isEmpty(placeName)) {
				holder.txtPlaceName.setVisibility(View.GONE);
				holder.buttonLocation.setVisibility(View.GONE);
			}
			else {
				holder.txtPlaceName.setText(placeName);
				holder.txtPlaceName.setVisibility(View.VISIBLE);
				holder.buttonLocation.setTag(R.id.tag_button_type, TAG_PLACE);
				holder.buttonLocation.setTag(R.id.tag_place_id, cursor.getInt(colPlaceId));
				holder.buttonLocation.setTag(R.id.tag_place_name, cursor.getString(colPlaceName));
				holder.buttonLocation.setTag(R.id.tag_lat, cursor.getFloat(colLat));
				holder.buttonLocation.setTag(R.id.tag_lng, cursor.getFloat(colLng));
				holder.buttonLocation.setOnClickListener(DraftActivity.this);
				holder.buttonLocation.setVisibility(View.VISIBLE);
			}
			
			//时间
			holder.txtTime.setText(TimeUtils.timeAgo(cursor.getString(colCheckinTime)));
			
			// 文本内容
			holder.txtCheckinText.setText(cursor.getString(colCheckinText));
			
			//用户头像
			imageLoader.displayImage(m_userAvatar, holder.imageAvatar, m_optionsAvatar, null);
			
			//是否来自游记
			String routeTitle = cursor.getString(colRouteTitle);
			if(!TextUtils.isEmpty(routeTitle)) {
				// The route line is shown only for drafts tied to a route, using
				// Constants.ROUTE_TITLE_FORMAT around the title.
				holder.txtRouteTitle.setText(String.format(Constants.ROUTE_TITLE_FORMAT, routeTitle));
				holder.txtRouteTitle.setVisibility(View.VISIBLE);
			}
			else {
				holder.txtRouteTitle.setVisibility(View.GONE);
			}
			
			// 图片
			String photoString = cursor.getString(colCheckinPhoto);
			// The photo column holds JSON that LocalImageEntry parses into entries; a null result
			// hides the photo area for this row.
			LocalImageEntry[] images = LocalImageEntry.fromJson(photoString);
			if(images != null) {
				// The full URL array is built before any thumbnail, so every thumbnail in the row
				// shares it and viewImage can page through all the photos.
				String[] imageurls = new String[images.length];
				for(int i = 0; i < images.length; i++) {
					imageurls[i] = "file://" + images[i].Path;
				}
				// Recycled rows still hold the previous draft's thumbnails, so they are cleared
				// before new ones are added.
				holder.flowLayout.removeAllViews();
				for(int i = 0; i < images.length; i++) {
					final int j = i;
					ImageView imageView = new ImageView(DraftActivity.this);
					// Each thumbnail has a fixed size of 180 by 180 pixels, and CENTER_CROP fills
					// that square.
					imageView.setLayoutParams(new ViewGroup.LayoutParams(180, 180));
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setTag(R.id.tag_button_type, TAG_IMAGE);
					imageView.setTag(R.id.tag_image_urls, imageurls);
					imageView.setTag(R.id.tag_position, j);
					imageView.setOnClickListener(DraftActivity.this);
					holder.flowLayout.addView(imageView);
					imageLoader.displayImage(
							"file://" + (TextUtils.isEmpty(images[i].CachedPath) ? images[i].Path
									: images[i].CachedPath), imageView, m_optionsPhoto, null);
				}
				holder.flowLayout.setVisibility(View.VISIBLE);
			}
			else {
				holder.flowLayout.setVisibility(View.GONE);
			}
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated with no parent, so the row root gets its layout params from the ListView
			// when it is added.
			final View view = m_inflater.inflate(R.layout.row_checkin_mine, null);
        	final ViewHolder holder = new ViewHolder();
        	holder.imageAvatar = (ImageView)view.findViewById(R.id.image_user_avatar);
        	holder.txtNickname = (TextView)view.findViewById(R.id.txt_user_name);
        	holder.txtPlaceName = (TextView)view.findViewById(R.id.txt_place_name);
        	holder.txtTime = (TextView)view.findViewById(R.id.txt_time);
        	holder.txtCheckinText = (TextView)view.findViewById(R.id.txt_content);
        	holder.flowLayout = (FlowLayout)view.findViewById(R.id.flowlayout);
        	holder.txtRouteTitle = (TextView)view.findViewById(R.id.txt_route_title);
        	holder.buttonLike = (TextView)view.findViewById(R.id.button_checkin_like);
        	// The like and comment buttons are hidden once when the view is created; bindView
        	// never shows them again, so they stay hidden when the view is recycled.
        	holder.buttonLike.setVisibility(View.GONE);
        	holder.buttonComment = (TextView)view.findViewById(R.id.button_checkin_comment);
        	holder.buttonComment.setVisibility(View.GONE);
        	holder.buttonLocation = (ImageView)view.findViewById(R.id.button_location);
        	view.setTag(holder);
			return view;
		}
	}

	
}
