/*
 * Shows the signed-in user's own check-ins in a pull-to-refresh list. The list is fed by a
 * CursorLoader over the local user-checkins provider, and the user can open, retime, move to a
 * route or delete each check-in. Downloads and edits of check-in data are not done here. They are
 * sent as intents to CheckinService, and a local broadcast receiver, registered only between
 * onStart and onStop, ends the spinners, records the last downloaded page and shows messages. Page
 * 1 is fetched on pull, or at start when AccountUtils asks for it, and the load-more footer asks
 * for the page after m_page. MyCheckinAdapter binds each row through a ViewHolder and tags
 * location buttons and photo thumbnails, so the activity's shared onClick can route them to the
 * place or image screens.
 */
package com.selveria.lt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.selveria.lt.widget.DateTimePicker;
import com.selveria.lt.widget.FlowLayout;
import com.selveria.lt.widget.LoadMoreButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as click listener for the header buttons and for every location button and photo thumbnail
 * bound in the list, and as the callbacks for loader 0.
 */
public class MyCheckinActivity extends FragmentActivity implements
		View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	private final static String TAG = "MyCheckinActivity";

	/**
	 * Values stored under R.id.tag_button_type on clickable row views; handleListItemClick
	 * switches on them to choose between the place screen and the image pager.
	 */
	private static final int TAG_PLACE = 1;
	private static final int TAG_IMAGE = 2;

	private LayoutInflater m_inflater;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions m_optionsAvatar;
	private DisplayImageOptions m_optionsPhoto;

	/**
	 * Non-null only between registerBroadcast and unregisterBroadcast; the null check in
	 * unregisterBroadcast depends on that.
	 */
	private LocalBroadcastManager m_LocalBroadcastManager;
	private BroadcastReceiver m_Receiver;

	private View m_loading;
	private PullToRefreshListView m_list;
	private MyCheckinAdapter m_adapter;
	private LoadMoreButton m_footMore;
	private View m_footEmpty;
	/**
	 * Last page number the service reported as downloaded. It stays 0 until the first done
	 * broadcast, so a load-more before then requests page 1.
	 */
	private int m_page;
	
	/**
	 * Remember which check-in the route picker was opened for and the route it was in, because
	 * onActivityResult gets only the chosen route id back.
	 */
	private long m_selectedCheckinId;
	private int m_selectedRouteId;

	/**
	 * Every column that the rows and detail navigation read: the 21 read in onItemClick plus _id,
	 * which CursorAdapter needs as the row id. A name missing here makes getColumnIndex return -1
	 * for it.
	 */
	private static final String[] MY_CHECKIN_PROJECTION = new String[] {
			"_id", "checkin_id",
			"route_id", "route_title",
			"user_id", "user_nickname",
			"user_avatar", "checkin_type",
			"checkin_subtype", "checkin_text",
			"checkin_photo", "add_time",
			"checkin_time", "checkin_comment_count",
			"checkin_like_count", "checkin_pid",
			"checkin_place_name", "checkin_county_code",
			"checkin_county_alias", "checkin_lng",
			"checkin_lat", "islike"};

	/**
	 * Caches row subviews found once in newView and stored as the row's tag, so bindView on a
	 * recycled row does no findViewById calls.
	 */
	private static class ViewHolder {

		ImageView imageAvatar;
		TextView txtNickname;
		TextView txtPlaceName;
		TextView txtTime;
		TextView txtCheckinText;
		FlowLayout flowLayout;
		TextView txtRouteTitle;
		TextView buttonLike;
		TextView buttonComment;
		ImageView buttonLocation;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initView must run first, because it sets the content view and the m_list and m_inflater
		// fields that initListView uses.
		initView();
		initListView();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The receiver is registered in onStart and removed in onStop, so service results that
		// arrive while the activity is stopped are not handled here.
		registerBroadcast();

		updateMyCheckin();
	}

	private void updateMyCheckin() {
		// Nothing is fetched when offline or when AccountUtils reports no refresh is needed; the
		// list then shows only what the provider already holds.
		if (Utils.NetworkUtils.isOnline(this)) {
			if (AccountUtils.needRefreshMyCheckin(this)) {
				// setRefreshing only shows the header; page 1 is downloaded here.
				m_list.setRefreshing();
				doFetchMyCheckins(1);
			}
		}
	}
	
	@Override
	public void onStop() {
		unregisterBroadcast();
		// Ends any pull-to-refresh or load-more spinner on stop, since the done or error broadcast
		// that would normally end it is no longer received once the receiver is unregistered.
		m_list.onRefreshComplete();
		m_footMore.finishLoading();

		super.onStop();
	}
	
	private void initView() {
		setContentView(R.layout.activity_my_checkin);

		m_inflater = LayoutInflater.from(this);

		findViewById(R.id.button_goback).setOnClickListener(this);
		findViewById(R.id.button_add_checkin).setOnClickListener(this);

		m_loading = findViewById(R.id.loading);
		m_list = (PullToRefreshListView) findViewById(R.id.listMyCheckin);

		// Avatars show the user drawable while loading and for empty or failed URLs. RGB_565, in
		// both option sets, uses 2 bytes per pixel instead of 4, so a 180 by 180 thumbnail needs
		// 64,800 bytes rather than 129,600.
		m_optionsAvatar = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.user)
				.showImageForEmptyUri(R.drawable.user)
				.showImageOnFail(R.drawable.user).cacheInMemory(true)
				.cacheOnDisc(true).resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Photos have no stub image, only an error drawable for empty or failed URLs, and
		// ImageScaleType.NONE decodes them without downsampling.
		m_optionsPhoto = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.photo_error)
				.showImageOnFail(R.drawable.photo_error)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true).imageScaleType(ImageScaleType.NONE)
				.build();

	}

	private void initListView() {
		// Both item listeners go on the inner ListView and treat position 0 as a header, not a
		// row. They subtract one to reach the adapter row, so position 3 reads cursor row 2.
		ListView actualListView = m_list.getRefreshableView();
		
		actualListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(position!=0){
					Cursor cursor = (Cursor) m_adapter.getItem(position - 1);
					
					// Only the row's id, time and route are read, which is all the options dialog
					// and its actions use.
					final long checkinId = cursor.getLong(cursor
							.getColumnIndex("checkin_id"));
					final String checkinTime = cursor.getString(cursor
							.getColumnIndex("checkin_time"));
					final int routeId = cursor.getInt(cursor
							.getColumnIndex("route_id"));
					
					showCheckinOption(checkinId,checkinTime,routeId);
				}
				// Returning true consumes the long press, so the normal click does not follow.
				return true;
			}
		});
		
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position != 0) {
					// Copies every projected column except _id, in navigateToCheckin's parameter
					// order, where lng comes before lat.
					Cursor cursor = (Cursor) m_adapter.getItem(position - 1);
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

		m_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull always restarts at page 1; m_page is then set from the done broadcast.
				doFetchMyCheckins(1);
			}
		});

		// Both footers are added before setAdapter, which older ListView versions require. They
		// are passed as not selectable, so item clicks never reach them.
		View emptyFoot = m_inflater.inflate(R.layout.listfoot_my_checkin_empty,
				null);
		m_footEmpty = emptyFoot.findViewById(R.id.container_foot_empty);
		actualListView.addFooterView(emptyFoot, null, false);
		
		View moreFoot = m_inflater.inflate(R.layout.listfoot_widget_more, null);
		moreFoot.setBackgroundResource(R.color.app_background_color);
		m_footMore = (LoadMoreButton) moreFoot.findViewById(R.id.button_more);
		m_footMore.setLoadmoreHandler(new LoadMoreButton.LoadMoreHandler() {

			@Override
			public void loadMore() {
				// Asks for the page after the last one the service reported; for example, after
				// page 2 arrives m_page is 2 and this requests page 3.
				doFetchMyCheckins(m_page + 1);
			}
		});
		// Hidden until onLoadFinished sees at least one row.
		m_footMore.setVisibility(View.GONE);
		actualListView.addFooterView(moreFoot, null, false);

		m_adapter = new MyCheckinAdapter(this);

		m_list.setAdapter(m_adapter);

		// Started last because onLoadFinished uses m_adapter and both footers set up above.
		this.getSupportLoaderManager().initLoader(0, null, this);
	}
	
	private void showCheckinOption(final long checkinId,final String checkinTime,final int routeId) {
		// Item indices 0, 1 and 2 map to retime, route change and delete in onClick below; the
		// middle label differs only by whether the check-in has route id 0.
		final CharSequence[] items = {"修改时间", routeId == 0 ? "添加到路线" : "移动到路线", "删除"};

		AlertDialog checkinOptionDialog = 
				new AlertDialog.Builder(this)
		.setTitle("游记选项")
		.setItems(items, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int item) {
	    	if(item == 0){
	    		changeCheckinTime(checkinId, checkinTime); 	
	    	}
	    	else if(item == 1){
	    		changeRoute(checkinId, routeId);
	    	}else if(item == 2){
	    		deleteCheckin(checkinId);
	    	}
	     
	    }
		}).create();
		checkinOptionDialog.show();
	}
	
	private void changeRoute(long checkinId,int routeId) {
		m_selectedCheckinId = checkinId;
		m_selectedRouteId = routeId;
		Intent intent = new Intent(MyCheckinActivity.this,
				MyRouteActivity.class);
		intent.putExtra("mode", 2);
		// CODE_SELECT_ROUTE is the request code matched in onActivityResult; both places must
		// use the same value.
		startActivityForResult(intent, Constants.CODE.CODE_SELECT_ROUTE);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	    // Results other than RESULT_OK, including a cancelled route picker, do nothing at all.
	    if (resultCode == RESULT_OK) { 
		    switch (requestCode) { 
		    case Constants.CODE.CODE_SELECT_ROUTE:
		    	// A missing extra reads as 0. A move is requested only when the choice differs
		    	// from the stored route: a check-in in route 0 moved to route 5 sends
		    	// ACTION_MOVE_CHECKIN with rid 5, while picking its current route sends nothing.
		    	int selectedRouteId = data.getIntExtra("com.selveria.lt.extra.rid", 0);
		    	if(selectedRouteId != m_selectedRouteId){
		    		Intent intent = new Intent(MyCheckinActivity.this,
							CheckinService.class);
					intent.setAction("com.selveria.lt.action.ACTION_MOVE_CHECKIN");
					intent.putExtra("com.selveria.lt.extra.cid",m_selectedCheckinId);
					intent.putExtra("com.selveria.lt.extra.rid",selectedRouteId);
					startService(intent);

		    	}
		        break; 
		    default:
		    	super.onActivityResult(requestCode, resultCode, data); 
		        break; 
		    }
	    }
	} 
	
	private void changeCheckinTime(final long checkinId,final String strOriginalDate) {
		// If the stored time string yields null, no dialog is shown and the time cannot be edited.
		Date originalDate = TimeUtils.StringToDate(strOriginalDate);
		if (originalDate != null) {
			final Dialog dateTimeDialog = new Dialog(this);
			RelativeLayout dateTimeDialogView = (RelativeLayout) getLayoutInflater()
					.inflate(R.layout.widget_datetime_dialog, null);
			final DateTimePicker dateTimePicker = (DateTimePicker) dateTimeDialogView
					.findViewById(R.id.DateTimePicker);
			dateTimePicker.initDate(originalDate);

			// handle button clicks
			// 确认修改时间
			Button confirmBtn = (Button) dateTimeDialogView
					.findViewById(R.id.SetDateTime);
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dateTimePicker.clearFocus();
					Date newDate = dateTimePicker.getDate();
					dateTimeDialog.dismiss();
					Intent intent = new Intent(MyCheckinActivity.this,
							CheckinService.class);
					// The new time goes to the service as text in the yyyy-MM-dd HH:mm:ss pattern,
					// with 24-hour HH. The dialog closes before the request is sent, and no result
					// broadcast for this action is listened for here.
					intent.setAction("com.selveria.lt.action.ACTION_EDIT_CHECKINTIME");
					intent.putExtra("com.selveria.lt.extra.cid",
							checkinId);
					intent.putExtra(
							"com.selveria.lt.extra.checkin_time",
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
									.format(newDate));
					startService(intent);
				}
			});

			// 取消修改
			Button cancelBtn = (Button) dateTimeDialogView
					.findViewById(R.id.CancelDialog);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dateTimeDialog.cancel();
				}
			});

			// A null setting or "12" gives a 12-hour picker; any other value, such as "24", gives
			// a 24-hour one.
			String timeS = Settings.System.getString(
					getContentResolver(), Settings.System.TIME_12_24);
			boolean is24Hour = timeS == null || timeS.equals("12") ? false
					: true;
			dateTimePicker.setIs24HourView(is24Hour);
			// requestWindowFeature has to come before setContentView, or the Dialog throws.
			dateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dateTimeDialog.setContentView(dateTimeDialogView);
			dateTimeDialog.show();
		}
	}

	private void deleteCheckin(final long checkinId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Deletion is requested only from the positive button. The outcome arrives as
		// ACTION_DELETE_CHECKIN_DONE or _ERROR and the receiver shows it as a toast.
		builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("确认删除")
				.setMessage("此游记将被删除").setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(
										MyCheckinActivity.this,
										CheckinService.class);
								intent.setAction("com.selveria.lt.action.ACTION_DELETE_CHECKIN");
								intent.putExtra(
										"com.selveria.lt.extra.cid",
										checkinId);
								startService(intent);
							}
						}).setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void doFetchMyCheckins(int page) {
		// Only queues the download with CheckinService and returns. Completion is signalled by the
		// download done or error broadcast, which ends the refresh header and the load-more
		// spinner.
		Intent intent = new Intent(MyCheckinActivity.this,
				CheckinService.class);
		intent.setAction("com.selveria.lt.action.ACTION_DOWN_USER_CHECKIN");
		intent.putExtra("com.selveria.lt.extra.page", page);
		this.startService(intent);
	}

	/**
	 * Copies one row into extras for CheckinDetailActivity under literal key strings. The photo
	 * column travels under checkin_image, and lng and lat go as float extras. The parameter order
	 * puts lng before lat, the reverse of viewPlace.
	 */
	void navigateToCheckin(long checkinId, int routeId, String routeTitle,
			int userId, String userNickname, String userAvatar,
			int checkinType, int checkinSubtype, String checkinText,
			String checkinPhoto, String addtime, String checkinTime,
			int commentCount, int likeCount, int placeId, String placeName,
			int countyCode, String CountyAlias, float lng, float lat,
			int is_like) {
		Intent intent = new Intent(MyCheckinActivity.this,
				CheckinDetailActivity.class);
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
	 * Starts with no cursor; the loader hands it one through changeCursor, which also refreshes
	 * the cached column indexes.
	 */
	private class MyCheckinAdapter extends CursorAdapter {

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
		private int colLng;
		private int colLat;
		private int colIsLike;

		/**
		 * Indexes are looked up once per cursor rather than once per row. A null cursor leaves the
		 * previous values, which bindView never reads because there are no rows then.
		 */
		private void findColumnIndexes(Cursor cursor) {
			if (cursor != null) {
				colCheckinId = cursor
						.getColumnIndex("checkin_id");
				colRouteTitle = cursor
						.getColumnIndex("route_title");
				colUserId = cursor.getColumnIndex("user_id");
				coluserNickname = cursor
						.getColumnIndex("user_nickname");
				colUserAvatar = cursor.getColumnIndex("user_avatar");
				colCheckinText = cursor
						.getColumnIndex("checkin_text");
				colCheckinPhoto = cursor
						.getColumnIndex("checkin_photo");
				colCheckinTime = cursor
						.getColumnIndex("checkin_time");
				colCheckinCommentCount = cursor
						.getColumnIndex("checkin_comment_count");
				colCheckinLikeCount = cursor
						.getColumnIndex("checkin_like_count");
				colPlaceId = cursor
						.getColumnIndex("checkin_pid");
				colPlaceName = cursor
						.getColumnIndex("checkin_place_name");
				colLng= cursor
						.getColumnIndex("checkin_lng");
				colLat= cursor
						.getColumnIndex("checkin_lat");
				colIsLike= cursor
						.getColumnIndex("islike");	
			}
		}

		/** 构造函数 */
		public MyCheckinAdapter(Context context) {
			// Flags 0 turns off auto-requery and the content observer, so the list changes only
			// when the loader delivers a new cursor.
			super(context, null, 0);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			// Indexes must be refreshed after the swap so that bindView reads the columns of the
			// new cursor.
			findColumnIndexes(cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			final long checkinId = cursor.getLong(colCheckinId);
			final int userId = cursor.getInt(colUserId);
			final int islike = cursor.getInt(colIsLike);
			final String userNickname = cursor.getString(coluserNickname);

			holder.txtNickname.setText(userNickname);
			
			String placeName = cursor.getString(colPlaceName);
			
			// An empty or null place name hides both the name and the location button. Otherwise
			// the button carries the place id, name, lat and lng as tags for handleListItemClick.
			if (TextUtils.isEmpty(placeName)) {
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
				holder.buttonLocation.setOnClickListener(MyCheckinActivity.this);
				holder.buttonLocation.setVisibility(View.VISIBLE);
			}

			String checkinTime = cursor.getString(colCheckinTime);
			// Shows a relative time that TimeUtils.timeAgo computes from the stored string.
			holder.txtTime.setText(TimeUtils.timeAgo(checkinTime));
			holder.txtCheckinText.setText(cursor.getString(colCheckinText));

			// LOAD AVATAR IMAGE
			String avatarUrl = cursor.getString(colUserAvatar);
			imageLoader.displayImage(avatarUrl, holder.imageAvatar,
					m_optionsAvatar, null);

			String routeTitle = cursor.getString(colRouteTitle);
			if (!TextUtils.isEmpty(routeTitle)) {
				// The title is inserted into Constants.ROUTE_TITLE_FORMAT; the line is hidden when
				// the row has no route title.
				holder.txtRouteTitle.setText(String.format(Constants.ROUTE_TITLE_FORMAT, routeTitle));
				holder.txtRouteTitle.setVisibility(View.VISIBLE);
			} else {
				holder.txtRouteTitle.setVisibility(View.GONE);
			}

			String photoString = cursor.getString(colCheckinPhoto);

			// A null result hides the photo area entirely.
			CheckinPhotoEntity[] photos = CheckinPhotoEntity
					.buildListFromString(photoString);

			if (photos != null) {
				String[] imageurls = getImageUrls(photos);
				// Rows are recycled, so the previous row's thumbnails must be removed before this
				// row's are added.
				holder.flowLayout.removeAllViews();
				for (int i = 0; i < photos.length; i++) {
					final int index = i;
					CheckinPhotoEntity checkinPhotoEntity = photos[i];

					ImageView imageView = new ImageView(MyCheckinActivity.this);
					// The size is 180 by 180 pixels, because ViewGroup.LayoutParams takes raw
					// pixel sizes; CENTER_CROP fills that square.
					imageView.setLayoutParams(new ViewGroup.LayoutParams(180, 180));

					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setTag(R.id.tag_button_type, TAG_IMAGE);
					// Each thumbnail shares the same array of large URLs and keeps its own index,
					// so tapping the third photo opens the pager at position 2 with all photos
					// available.
					imageView.setTag(R.id.tag_image_urls, imageurls);
					imageView.setTag(R.id.tag_position, index);
					imageView.setOnClickListener(MyCheckinActivity.this);

					holder.flowLayout.addView(imageView);

					imageLoader.displayImage(checkinPhotoEntity.getThumbnail(),
							imageView, m_optionsPhoto, null);
				}
				holder.flowLayout.setVisibility(View.VISIBLE);
			} else {
				holder.flowLayout.setVisibility(View.GONE);
			}

			holder.buttonComment.setText(String.valueOf(cursor
					.getInt(colCheckinCommentCount)));
			// An islike value of 1 shows the liked icon; any other value shows the plain icon.
			holder.buttonLike.setCompoundDrawablesWithIntrinsicBounds(
					islike == 1 ? R.drawable.ic_liked : R.drawable.ic_like, 0,
					0, 0);
			holder.buttonLike.setText(String.valueOf(cursor
					.getInt(colCheckinLikeCount)));

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated without a parent. An id missing from row_checkin_mine leaves its holder
			// field null, and bindView then fails on it.
			final View view = m_inflater.inflate(R.layout.row_checkin_mine,
					null);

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
			holder.buttonLike = (TextView) view
					.findViewById(R.id.button_checkin_like);
			holder.buttonComment = (TextView) view
					.findViewById(R.id.button_checkin_comment);
			holder.buttonLocation = (ImageView) view
					.findViewById(R.id.button_location);

			view.setTag(holder);

			return view;
		}

		/**
		 * Same order as the thumbnails, so index i of the result is the large version of thumbnail
		 * i.
		 */
		private String[] getImageUrls(CheckinPhotoEntity[] photos) {
			String[] imageurls = new String[photos.length];
			for (int i = 0; i < photos.length; i++) {
				imageurls[i] = photos[i].getLarge();
			}
			return imageurls;
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// 创建一个新的游标加载器(CursorLoader)
		Uri baseUri = SelveriaContract.UserCheckins.CONTENT_URI;
		// Selects the signed-in user's rows by putting AccountUtils.getUserId directly into the
		// selection text, newest add_time first.
		return new CursorLoader(this, baseUri,
				MY_CHECKIN_PROJECTION,
				"user_id="
						+ AccountUtils.getUserId(this), null,
				"add_time DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		m_adapter.changeCursor(cursor);

		// Check for cursor count here
		m_loading.setVisibility(View.GONE);
		m_list.setVisibility(View.VISIBLE);

		// Zero rows shows the empty footer and hides load-more; one or more rows does the reverse,
		// so load-more is never offered on an empty list.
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
		// Dropping the cursor stops the adapter from reading a cursor the loader is about to
		// release.
		m_adapter.changeCursor(null);
	}

	@Override
	public void onClick(View v) {
		// Header buttons are handled by id; any other view that reaches here is a location button
		// or photo thumbnail that bindView registered.
		switch (v.getId()) {
		case R.id.button_goback:
			finish();
			break;
		case R.id.button_add_checkin:
			addcheckin();
			break;
		default:
			handleListItemClick(v);
			break;
		}

	}

	private void handleListItemClick(View v) {
		try {
			// A view without the type tag makes the Integer unboxing throw, and the catch turns
			// that click into a no-op. An unknown type also does nothing.
			int type = (Integer) v.getTag(R.id.tag_button_type);
			switch (type) {
			case TAG_PLACE:
				int placeId = (Integer) v.getTag(R.id.tag_place_id);
				String placeName = (String) v.getTag(R.id.tag_place_name);
				float placeLatitude = (Float) v.getTag(R.id.tag_lat);
				float placeLongitude = (Float) v.getTag(R.id.tag_lng);

				viewPlace(placeId, placeName, placeLatitude, placeLongitude);
				break;
			case TAG_IMAGE:
				String[] urls = (String[]) v.getTag(R.id.tag_image_urls);
				int position = (Integer) v.getTag(R.id.tag_position);
				viewImage(urls, position);
				break;
			default:
				break;
			}
		} catch (Exception e) {

		}
	}

	private void viewPlace(int placeId, String placeName, float lat, float lng) {
		// A non-zero place id opens the place profile. Place id 0 shows a static map dialog built
		// from lat and lng instead.
		if (placeId != 0) {
			Intent intent = new Intent(MyCheckinActivity.this,
					PlaceProfileActivity.class);
			intent.putExtra("com.selveria.lt.extra.pid", placeId);
			intent.putExtra("com.selveria.lt.extra.place_name", placeName);
			intent.putExtra("com.selveria.lt.extra.lat", lat);
			intent.putExtra("com.selveria.lt.extra.lng", lng);
			startActivity(intent);
		} else {
			DialogFragment newFragment = PlaceStaticMapDialogFragment
					.newInstance(lat, lng, placeId, placeName
							+ System.currentTimeMillis());
			newFragment.show(getSupportFragmentManager().beginTransaction(),
					"dialog");
		}
	}

	private void viewImage(String[] imageurls, Integer position) {
		Intent intent = new Intent(MyCheckinActivity.this,
				ImagePagerActivity.class);
		// The pager gets every large URL of the check-in plus the tapped index.
		intent.putExtra("imageurls", imageurls);
		intent.putExtra("position", position);
		startActivity(intent);
	}

	private void addcheckin() {
		startActivity(new Intent(this, AddCheckinActivity.class));
	}

	private void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void registerBroadcast() {
		m_LocalBroadcastManager = LocalBroadcastManager
				.getInstance(MyCheckinActivity.this);

		IntentFilter filter = new IntentFilter();
		// Only download and delete results are listened for.
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_USER_CHECKIN_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_USER_CHECKIN_ERROR");
		filter.addAction("com.selveria.lt.action.ACTION_DELETE_CHECKIN_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_DELETE_CHECKIN_ERROR");

		m_Receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(
						"com.selveria.lt.action.ACTION_DOWN_USER_CHECKIN_DONE")) {
					m_list.onRefreshComplete();
					m_footMore.finishLoading();
					// Remembers the page just downloaded, defaulting to 1, so the next load-more
					// asks for the page after it.
					m_page = intent.getIntExtra(
							"com.selveria.lt.extra.page", 1);
				} else if (intent.getAction().equals(
						"com.selveria.lt.action.ACTION_DOWN_USER_CHECKIN_ERROR")) {
					// The error text comes from the service in the message extra and is shown as a
					// toast; both spinners are stopped so the user can try again.
					String error = intent
							.getStringExtra("com.selveria.lt.extra.message");
					showMessage(error);
					m_list.onRefreshComplete();
					m_footMore.finishLoading();
				} else if (intent.getAction().equals(
						"com.selveria.lt.action.ACTION_DELETE_CHECKIN_DONE")) {
					showMessage("游记删除成功");
				} else if (intent.getAction().equals(
						"com.selveria.lt.action.ACTION_DELETE_CHECKIN_ERROR")) {
					String error = intent
							.getStringExtra("com.selveria.lt.extra.message");
					showMessage(error);
				}
			}

		};
		m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);
	}

	private void unregisterBroadcast() {
		if (m_LocalBroadcastManager != null)
			m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
		// Cleared so that a second call before the next registerBroadcast skips unregistering.
		m_LocalBroadcastManager = null;
	}

}
