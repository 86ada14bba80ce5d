/*
 * Shows one check-in on a detail screen, built from the extras of the starting intent, with the
 * check-in's comments listed below it. Comments come from a CursorLoader query on the local
 * provider for this check-in id. Further pages are requested from CheckinService, and the reply
 * arrives as a local broadcast that carries the page number. The same receiver handles comment
 * posting results and route downloads, so it is registered in onStart and removed in onStop.
 * Likes, replies, place views and route opening are started from one shared click handler.
 */
package com.selveria.lt.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selveria.lt.R;
import com.selveria.lt.provider.SelveriaContract;
import com.selveria.lt.service.CheckinService;
import com.selveria.lt.service.RouteService;
import com.selveria.lt.ui.fragment.PlaceStaticMapDialogFragment;
import com.selveria.lt.ui.fragment.ReplyFragment;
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
 * The activity is its own loader callback and its own click listener. Views that are given `this`
 * are told apart by their id in onClick.
 */
public class CheckinDetailActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener {

	private static final String TAG = "CheckinDetailActivity";

	/**
	 * Rows are read by column name through getColumnIndex, so this array decides which columns
	 * exist but not their positions.
	 */
	private static final String[] CHECKIN_COMMENT_PROJECTION = {
	/* 0 */BaseColumns._ID,
	/* 1 */"checkin_id",
	/* 2 */"checkin_comment_id",
	/* 3 */"user_id",
	/* 4 */"user_nickname",
	/* 5 */"user_avatar",
	/* 6 */"re_user_id",
	/* 7 */"re_user_nickname",
	/* 8 */"add_time",
	/* 9 */"comment_content", };

	private LayoutInflater m_inflater;

	private long m_checkinId;
	/**
	 * readCheckinData overwrites this value; a missing extra also leaves 0.
	 */
	private int m_routeId = 0;
	private String m_routeTitle;
	private int m_userId;
	private String m_userNickname;
	private String m_userAvatar;
	private String m_checkinTime;
	private String m_checkinText;
	private String m_checkinPhoto;
	private int m_commentCount;
	private int m_likeCount;
	private int m_placeId;
	private String m_placeName;
	private String m_countyAlias;
	private float m_checkinLon;
	private float m_checkinLat;
	private ImageButton m_buttonLocation;
	private Button m_buttonLike;
	private Button m_buttonComment;
	private FlowLayout m_flowLayout;
	private ImageView m_imageAvatar;
	private TextView m_txtNickname;
	private TextView m_txtTime;
	private TextView m_txtText;
	private TextView m_txtRoute;
	private TextView m_txtPlaceName;

	private View m_loading, m_footEmpty;

	private DisplayImageOptions m_optionsPhoto;
	private DisplayImageOptions m_optionsAvatar;

	private CheckinCommentAdapter m_adapter;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private LoadMoreButton m_footMore;
	private ListView m_list;

	private LocalBroadcastManager m_LocalBroadcastManager;
	private BroadcastReceiver m_Receiver;

	/**
	 * Read once in onCreate and never refreshed. The first fetch and the footer visibility follow
	 * the network state at creation time.
	 */
	private Boolean m_isonline;

	/**
	 * 1 means the check-in is already liked; any other value counts as not liked.
	 */
	private int m_islike;

	/**
	 * The last comment page confirmed by a download-done broadcast. Load-more asks for m_page + 1,
	 * so the first tap asks for page 2.
	 */
	protected int m_page = 1;

	private int m_likeNumberColor;
	private int m_likedNumberColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getIntent().getExtras();

		// Must run before initView, which chooses the location button's visibility from
		// m_placeName.
		readCheckinData(args);

		// Taken before initListView, which uses it to decide whether the first page is requested.
		m_isonline = Utils.NetworkUtils.isOnline(this);

		initView();
		// Relies on m_inflater, m_list, both image option sets and the like colours, all set by
		// initView.
		initListView();
	}

	private void initView() {
		setContentView(R.layout.activity_checkin_detail);

		m_inflater = LayoutInflater.from(this);

		findViewById(R.id.button_goback).setOnClickListener(this);
		findViewById(R.id.button_action_report).setOnClickListener(this);

		m_buttonLocation = (ImageButton) findViewById(R.id.button_location);
		// The location button exists only when a place name was passed in.
		if (!TextUtils.isEmpty(m_placeName)) {
			m_buttonLocation.setOnClickListener(this);
			m_buttonLocation.setVisibility(View.VISIBLE);
		} else {
			m_buttonLocation.setVisibility(View.GONE);
		}

		m_loading = findViewById(R.id.loading);

		m_list = (ListView) findViewById(android.R.id.list);

		// DisplayImageOptions
		m_optionsAvatar = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.user).showImageForEmptyUri(R.drawable.user)
				.showImageOnFail(R.drawable.user).cacheInMemory(true).cacheOnDisc(true)
				.resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// There is no stub image, so resetViewBeforeLoading leaves the cell blank until the
		// thumbnail arrives. NONE decodes without downsampling.
		m_optionsPhoto = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.photo_error).showImageOnFail(R.drawable.photo_error)
				.cacheInMemory(true).cacheOnDisc(true).resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.NONE).bitmapConfig(Bitmap.Config.RGB_565).build();

		// The like count uses the link colour when not liked and white on the selected background
		// once liked.
		m_likeNumberColor = getResources().getColor(R.color.text_link);
		m_likedNumberColor = getResources().getColor(R.color.white);
	}

	@Override
	public void onStart() {
		super.onStart();
		registerBroadcast();
	}

	@Override
	public void onStop() {
		// Unregistered before super.onStop, so no broadcast arriving while stopped touches the
		// views; the load-more button, which such a broadcast would reset, is reset here.
		unregisterBroadcast();
		m_footMore.finishLoading();
		super.onStop();
	}

	private void readCheckinData(Bundle args) {
		// Numeric extras that are missing become 0 and string extras that are missing become null.
		// A place id of 0 later selects the static map dialog in viewPlace.
		m_checkinId = args.getLong("com.selveria.lt.extra.cid", 0);
		m_routeId = args.getInt("com.selveria.lt.extra.rid", 0);
		m_routeTitle = args.getString("com.selveria.lt.extra.route_title");
		m_userId = args.getInt("com.selveria.lt.extra.uid", 0);
		m_userNickname = args.getString("com.selveria.lt.extra.user_nickname");
		m_userAvatar = args.getString("com.selveria.lt.extra.user_avatar");
		m_checkinText = args.getString("com.selveria.lt.extra.checkin_text");
		m_checkinPhoto = args.getString("com.selveria.lt.extra.checkin_image");
		m_checkinTime = args.getString("com.selveria.lt.extra.checkin_time");
		m_commentCount = args.getInt("com.selveria.lt.extra.comment_count", 0);
		m_likeCount = args.getInt("com.selveria.lt.extra.like_count", 0);
		m_placeId = args.getInt("com.selveria.lt.extra.pid", 0);
		m_placeName = args.getString("com.selveria.lt.extra.place_name");
		m_countyAlias = args.getString("com.selveria.lt.extra.county_alias");
		m_checkinLon = args.getFloat("com.selveria.lt.extra.lng", 0);
		m_checkinLat = args.getFloat("com.selveria.lt.extra.lat", 0);
		m_islike = args.getInt("com.selveria.lt.extra.is_like", 0);
	}

	private void initListView() {
		// The check-in itself is shown as the list header, so it scrolls together with the
		// comments.
		View head = m_inflater.inflate(R.layout.listhead_checkin_detail, null);
		head.setClickable(false);

		m_imageAvatar = (ImageView) head.findViewById(R.id.image_user_avatar);
		// A null avatar URL shows the user drawable, through showImageForEmptyUri.
		imageLoader.displayImage(m_userAvatar, m_imageAvatar, m_optionsAvatar, null);
		m_imageAvatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(CheckinDetailActivity.this, UserProfileActivity.class)
						.putExtra("com.selveria.lt.extra.uid", m_userId)
						.putExtra("com.selveria.lt.extra.user_nickname", m_userNickname)
						.putExtra("com.selveria.lt.extra.user_avatar", m_userAvatar));
			}
		});

		m_txtNickname = (TextView) head.findViewById(R.id.txt_user_name);
		m_txtNickname.setText(m_userNickname);
		m_txtNickname.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(CheckinDetailActivity.this, UserProfileActivity.class)
						.putExtra("com.selveria.lt.extra.uid", m_userId)
						.putExtra("com.selveria.lt.extra.user_nickname", m_userNickname)
						.putExtra("com.selveria.lt.extra.user_avatar", m_userAvatar));
			}
		});

		m_txtTime = (TextView) head.findViewById(R.id.txt_time);
		m_txtTime.setText(TimeUtils.timeAgo(m_checkinTime));

		m_txtText = (TextView) head.findViewById(R.id.txt_content);
		m_txtText.setText(m_checkinText);

		m_flowLayout = (FlowLayout) head.findViewById(R.id.flowlayout);

		// Only a null result hides the photo area. A non-null empty array leaves it visible with
		// no children.
		CheckinPhotoEntity[] photos = CheckinPhotoEntity.buildListFromString(m_checkinPhoto);
		if (photos != null) {
			// The pager gets the large URLs while the grid shows thumbnails. Both follow the order
			// of photos, so index i means the same photo in each.
			final String[] imageurls = new String[photos.length];
			for (int i = 0; i < photos.length; i++) {
				imageurls[i] = photos[i].getLarge();
			}

			m_flowLayout.removeAllViews();
			for (int j = 0; j < photos.length; j++) {
				// A final copy of the loop index, for the click listener below to capture.
				final int i = j;
				CheckinPhotoEntity photo = photos[j];
				ImageView image = new ImageView(this);
				// 180 is a raw pixel size, not density-independent.
				image.setLayoutParams(new ViewGroup.LayoutParams(180, 180));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);

				image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CheckinDetailActivity.this, ImagePagerActivity.class);
						intent.putExtra("imageurls", imageurls);
						intent.putExtra("position", i);
						startActivity(intent);
					}
				});

				m_flowLayout.addView(image);
				imageLoader.displayImage(photo.getThumbnail(), image, m_optionsPhoto, null);
			}

			m_flowLayout.setVisibility(View.VISIBLE);
		} else {
			m_flowLayout.setVisibility(View.GONE);
		}

		m_txtRoute = (TextView) head.findViewById(R.id.txt_route_title);
		// When a title is present, tapping the route line reaches onClick, which calls
		// dofetchRoute.
		if (TextUtils.isEmpty(m_routeTitle)) {
			m_txtRoute.setVisibility(View.GONE);
		} else {
			m_txtRoute.setText("来自 《" + m_routeTitle + "》");
			m_txtRoute.setVisibility(View.VISIBLE);
			m_txtRoute.setOnClickListener(this);
		}

		m_txtPlaceName = (TextView) head.findViewById(R.id.txt_place_name);
		if (!TextUtils.isEmpty(m_placeName)) {
			String placeText = m_placeName;
			if (!TextUtils.isEmpty(m_countyAlias)) {
				placeText += " " + m_countyAlias;
			}
			m_txtPlaceName.setText(placeText);
			m_txtPlaceName.setVisibility(View.VISIBLE);
		} else {
			m_txtPlaceName.setVisibility(View.GONE);
		}

		m_buttonLike = (Button) head.findViewById(R.id.button_checkin_like);
		m_buttonLike.setText(String.valueOf(m_likeCount));
		// An already-liked button gets no click listener. doLike also checks m_islike, so a like
		// is never sent twice from this screen.
		if (m_islike == 1) {
			m_buttonLike.setBackgroundResource(R.drawable.button_inlist_selected_background);
			m_buttonLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_liked, 0, 0, 0);
			m_buttonLike.setTextColor(m_likedNumberColor);
		} else {
			m_buttonLike.setBackgroundResource(R.drawable.button_inlist_background);
			m_buttonLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_like, 0, 0, 0);
			m_buttonLike.setTextColor(m_likeNumberColor);
			m_buttonLike.setOnClickListener(this);
		}

		m_buttonComment = (Button) head.findViewById(R.id.button_checkin_comment);
		m_buttonComment.setText(String.valueOf(m_commentCount));
		m_buttonComment.setOnClickListener(this);

		// Added before setAdapter, as older ListView versions require. Passing isSelectable false
		// keeps it out of item clicks.
		m_list.addHeaderView(head, null, false);

		// Two footers, an empty notice and a load-more button, both start hidden. onLoadFinished
		// decides which one shows.
		View foot = m_inflater.inflate(R.layout.listfoot_checkin_comment_empty, null);
		m_footEmpty = foot.findViewById(R.id.container_foot_empty);
		m_footEmpty.setVisibility(View.GONE);
		m_list.addFooterView(foot, null, false);

		foot = m_inflater.inflate(R.layout.listfoot_widget_more, null);
		m_footMore = (LoadMoreButton) foot.findViewById(R.id.button_more);
		m_footMore.setLoadmoreHandler(new LoadMoreButton.LoadMoreHandler() {

			@Override
			public void loadMore() {
				// m_page only advances when a done broadcast arrives. Taps made before then ask
				// for the same page again.
				fetchCheckinCommentService(m_page + 1);
			}
		});
		m_footMore.setVisibility(View.GONE);
		m_list.addFooterView(foot, null, false);

		m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header takes position 0, so comment rows sit at position - 1 in the adapter.
				// For example, tapping the first comment gives position 1, which is adapter item
				// 0.
				if (position != 0) {
					Cursor cursor = (Cursor) m_adapter.getItem(position - 1);
					// The comment's own id is passed, so openReply builds a reply to that comment
					// instead of to the check-in.
					openReply(m_checkinId,
							cursor.getLong(cursor.getColumnIndex("checkin_comment_id")),
							cursor.getInt(cursor.getColumnIndex("user_id")),
							cursor.getString(cursor.getColumnIndex("user_nickname")));
				}
			}
		});

		// The adapter starts with no cursor. Loader 0 supplies one through onLoadFinished.
		m_adapter = new CheckinCommentAdapter(this);
		m_list.setAdapter(m_adapter);

		getSupportLoaderManager().initLoader(0, null, this);

		// request comments
		if (m_isonline) {
			// Only page 1 is requested here. Offline, the provider's current rows are shown and
			// both footers stay hidden.
			fetchCheckinCommentService(m_page);
		}
	}

	private void increaseCommentCounter() {
		// Updated locally after a post succeeds, not re-read from the provider.
		m_commentCount++;
		m_buttonComment.setText(String.valueOf(m_commentCount));
	}

	private void registerBroadcast() {
		// A new receiver is built on each onStart and is paired with unregisterBroadcast in
		// onStop.
		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selveria.lt.action.ACTION_POST_COMMENT_DONE");
		intentFilter.addAction("com.selveria.lt.action.ACTION_POST_COMMENT_ERROR");
		intentFilter.addAction("com.selveria.lt.action.ACTION_DOWN_CHECKIN_COMMENT_DONE");
		intentFilter.addAction("com.selveria.lt.action.ACTION_DOWN_CHECKIN_COMMENT_ERROR");
		intentFilter.addAction("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_DONE");
		intentFilter.addAction("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_ERROR");

		m_Receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_CHECKIN_COMMENT_DONE")) {
					m_footMore.finishLoading();
					// Stores the page just delivered, defaulting to 1, so the next load-more asks
					// for the page after it.
					m_page = intent.getIntExtra("com.selveria.lt.extra.page", 1);
				} else if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_CHECKIN_COMMENT_ERROR")) {
					showMessage(intent.getStringExtra("com.selveria.lt.extra.message"));
					m_footMore.finishLoading();
				} else if (intent.getAction().equals("com.selveria.lt.action.ACTION_POST_COMMENT_DONE")) {
					increaseCommentCounter();
				} else if (intent.getAction().equals("com.selveria.lt.action.ACTION_POST_COMMENT_ERROR")) {
					showMessage(intent.getStringExtra("com.selveria.lt.extra.message"));
				} else if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_DONE")) {
					m_loading.setVisibility(View.GONE);

					// Copies the whole broadcast intent, extras included, points it at
					// RouteTimeLineActivity and adds has_sync = true.
					startActivity(new Intent(intent).setClass(CheckinDetailActivity.this,
							RouteTimeLineActivity.class).putExtra("com.selveria.lt.extra.has_sync", true));
				} else if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_ERROR")) {
					m_loading.setVisibility(View.GONE);
					showMessage(intent.getStringExtra("com.selveria.lt.extra.message"));
				}
			}
		};

		m_LocalBroadcastManager.registerReceiver(m_Receiver, intentFilter);
	}

	private void unregisterBroadcast() {
		// The null check lets this run without a prior registration. Clearing the field makes a
		// second call do nothing.
		if (m_LocalBroadcastManager != null) {
			m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
		}
		m_LocalBroadcastManager = null;
	}

	private void openReply(long checkinId, long checkinCommentId, int replyUserId,
			String replyUserNickname) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// A reply to the checkin itself, or to one of its comments
		DialogFragment newFragment = checkinCommentId == 0 ? ReplyFragment.newInstance(
				Constants.REPLY.TO_CHECKIN, checkinId, replyUserId, replyUserNickname)
				: ReplyFragment.newInstance(Constants.REPLY.TO_CHECKIN_COMMENT, checkinId,
						checkinCommentId, replyUserId, replyUserNickname);

		// Uses the same "dialog" tag as the static map dialog in viewPlace.
		newFragment.show(ft, "dialog");
	}

	/**
	 * Each call starts CheckinService with the check-in id and the page. The outcome returns as a
	 * DOWN_CHECKIN_COMMENT done or error broadcast, handled in registerBroadcast.
	 */
	private void fetchCheckinCommentService(int page) {
		Log.d(TAG, "fetch checkin comment");
		Intent i = new Intent(this, CheckinService.class);
		i.setAction("com.selveria.lt.action.ACTION_DOWN_CHECKIN_COMMENT");
		i.putExtra("com.selveria.lt.extra.cid", m_checkinId);
		i.putExtra("com.selveria.lt.extra.page", page);
		startService(i);
	}

	private void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.txt_user_name:
				startActivity(new Intent(this, UserProfileActivity.class).putExtra("com.selveria.lt.extra.uid",
						m_userId));
			case R.id.button_action_route:
				if (m_routeId != -1) {
					startActivity(new Intent(this, RouteTimeLineActivity.class).putExtra("com.selveria.lt.extra.rid",
							m_routeId));
				}
				break;
			case R.id.txt_route_title:
				// Shows the loading view and requests route detail. The route screen opens only
				// when the done broadcast arrives.
				dofetchRoute();
				break;
			case R.id.button_checkin_like:
				doLike();
				break;
			case R.id.button_location:
				viewPlace();
				break;
			case R.id.button_goback:
				finish();
				break;
			case R.id.button_action_report:
				startActivity(new Intent(this, ReportActivity.class).putExtra("com.selveria.lt.extra.cid", m_checkinId));
				break;
			case R.id.button_checkin_comment:
				comment();
				break;
		}
	}

	private void dofetchRoute() {
		// Stays visible until a route-detail done or error broadcast hides it.
		m_loading.setVisibility(View.VISIBLE);

		Intent i = new Intent(this, RouteService.class);
		i.setAction("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL");
		i.putExtra("com.selveria.lt.extra.rid", m_routeId);
		startService(i);
	}

	private void comment() {
		openReply(m_checkinId, 0, m_userId, m_userNickname);
	}

	private void doLike() {
		// A like is one-way and needs the network at tap time. The button switches to liked before
		// the request is sent, and the receiver here listens for no like result. For example, a
		// count of 4 shows 5 at once.
		if (m_islike != 1 && Utils.NetworkUtils.isOnline(this)) {
			m_islike = 1;

			m_likeCount += 1;

			m_buttonLike.setBackgroundResource(R.drawable.button_inlist_selected_background);
			m_buttonLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_liked, 0, 0, 0);
			m_buttonLike.setText(String.valueOf(m_likeCount));
			m_buttonLike.setTextColor(m_likedNumberColor);

			// CheckinService is told only the check-in id; the action string carries the meaning.
			likeit(m_checkinId);
		}
	}

	private void likeit(long checkinId) {
		Intent i = new Intent(this, CheckinService.class);
		i.setAction("com.selveria.lt.action.ACTION_ADD_LIKE_CHECKIN");
		i.putExtra("com.selveria.lt.extra.cid", checkinId);
		startService(i);
	}

	private void viewPlace() {
		// With a known place id the place profile opens, with the check-in coordinates. With 0, a
		// static map dialog is shown instead.
		if (m_placeId != 0) {
			Intent intent = new Intent(this, PlaceProfileActivity.class);
			intent.putExtra("com.selveria.lt.extra.pid", m_placeId);
			intent.putExtra("com.selveria.lt.extra.place_name", m_placeName);
			intent.putExtra("com.selveria.lt.extra.lat", m_checkinLat);
			intent.putExtra("com.selveria.lt.extra.lng", m_checkinLon);
			startActivity(intent);
		} else {
			DialogFragment newFragment = PlaceStaticMapDialogFragment.newInstance(m_checkinLat,
					m_checkinLon, m_placeId, m_placeName + System.currentTimeMillis());
			newFragment.show(getSupportFragmentManager().beginTransaction(), "dialog");
		}
	}

	private void nagivateToUserProfile(int uid, String userNickname, String userAvatar) {
		startActivity(new Intent(this, UserProfileActivity.class)
				.putExtra("com.selveria.lt.extra.uid", uid).putExtra("com.selveria.lt.extra.user_nickname", userNickname)
				.putExtra("com.selveria.lt.extra.user_avatar", userAvatar));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Filters on this check-in by adding the numeric id to the selection, newest first. The
		// loader re-queries when the provider reports a change.
		return new CursorLoader(this, SelveriaContract.CheckinComments.CONTENT_URI, CHECKIN_COMMENT_PROJECTION,
				"checkin_id=" + m_checkinId, null, "add_time DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		m_adapter.changeCursor(cursor);
		// Online with rows shows load-more, and online with none shows the empty notice. For
		// example, 0 rows online shows the notice and hides load-more. Offline hides both.
		m_footMore.setVisibility(cursor.getCount() > 0 && m_isonline ? View.VISIBLE : View.GONE);
		m_footEmpty.setVisibility(cursor.getCount() == 0 && m_isonline ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the old cursor so the adapter stops reading data the loader is about to release.
		m_adapter.changeCursor(null);
	}

	/**
	 * An inner class, so rows can use the activity's inflater, image loader, avatar options and
	 * nagivateToUserProfile.
	 */
	public class CheckinCommentAdapter extends CursorAdapter {

		private static final String TAG = "CheckinCommentAdapter";

		private int colCheckinCommentId;
		private int coluserId;
		private int colNickname;
		private int colAvatar;
		private int colReUserNickname;
		private int colTime;
		private int colContent;

		public CheckinCommentAdapter(Context context) {
			// Flags 0 turn off automatic requery; fresh data comes from the loader instead.
			super(context, null, 0);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// Column indexes are looked up once per cursor swap, not for each row. A null cursor
			// keeps the previous indexes.
			super.changeCursor(cursor);
			findColumnIndexes(cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The holder is attached in newView. Recycled rows arrive here with it already set.
			ViewHolder holder = (ViewHolder) view.getTag();

			cursor.getLong(colCheckinCommentId);
			final int uid = cursor.getInt(coluserId);
			final String userNickname = cursor.getString(colNickname);
			final String userAvatar = cursor.getString(colAvatar);
			String content = cursor.getString(colContent);
			String re_userNickname = cursor.getString(colReUserNickname);

			imageLoader.displayImage(userAvatar, holder.imageAvatar, m_optionsAvatar, null);
			// A new listener is set on every bind so that a recycled row opens the profile of the
			// comment now shown in it.
			holder.imageAvatar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					nagivateToUserProfile(uid, userNickname, userAvatar);
				}
			});

			holder.txtNickname.setText(userNickname);
			holder.txtTime.setText(TimeUtils.timeAgo(cursor.getString(colTime)));
			holder.txtContent.setText(content);

			// Comments without a replied-to nickname hide the source line. Otherwise it shows a
			// reply label with that nickname.
			if (TextUtils.isEmpty(re_userNickname)) {
				holder.txtSource.setVisibility(View.GONE);
			} else {
				holder.txtSource.setText(String.format("回复 %s", re_userNickname));
				holder.txtSource.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated without a parent, so the row's root layout parameters come from the
			// ListView.
			View view = m_inflater.inflate(R.layout.row_comment, null);

			ViewHolder holder = new ViewHolder();
			holder.imageAvatar = (ImageView) view.findViewById(R.id.image_user_avatar);
			holder.txtNickname = (TextView) view.findViewById(R.id.txt_user_name);
			holder.txtTime = (TextView) view.findViewById(R.id.txt_time);
			holder.txtContent = (TextView) view.findViewById(R.id.txt_content);
			holder.txtSource = (TextView) view.findViewById(R.id.txt_source);

			view.setTag(holder);

			return view;
		}

		private void findColumnIndexes(Cursor cursor) {
			if (cursor != null) {
				colCheckinCommentId = cursor.getColumnIndex("checkin_comment_id");
				coluserId = cursor.getColumnIndex("user_id");
				colNickname = cursor.getColumnIndex("user_nickname");
				colAvatar = cursor.getColumnIndex("user_avatar");
				colReUserNickname = cursor.getColumnIndex("re_user_nickname");
				colTime = cursor.getColumnIndex("add_time");
				colContent = cursor.getColumnIndex("comment_content");
			}
		}
	}

	/**
	 * Caches a row's child views so bindView skips repeated findViewById calls.
	 */
	private static class ViewHolder {
		ImageView imageAvatar;
		TextView txtNickname;
		TextView txtTime;
		TextView txtContent;
		TextView txtSource;
	}
}
