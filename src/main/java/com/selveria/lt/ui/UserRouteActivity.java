/*
 * Shows the routes of another user as a list read from the local UserRoutes content provider, and
 * asks RouteService to download them page by page. onCreate reads the user from the intent extras,
 * builds the list, its footers and adapter, and starts a CursorLoader whose cursors feed the
 * adapter. While the activity is started, a local broadcast receiver listens for the service's
 * DONE and ERROR replies. Those replies stop the spinners and record the last downloaded page.
 * Pull-to-refresh always requests page 1, and the load-more footer requests the page after m_page.
 */
package com.selveria.lt.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selveria.lt.R;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.provider.SelveriaContract;
import com.selveria.lt.service.RouteService;
import com.selveria.lt.util.TimeUtils;
import com.selveria.lt.util.Utils;
import com.selveria.lt.widget.LoadMoreButton;

public class UserRouteActivity extends FragmentActivity implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "UserRouteActivity";
	/**
	 * The click handler and the adapter look these columns up by name with getColumnIndex, which
	 * returns -1 for a name missing from this projection.
	 */
	private static final String[] USER_ROUTE_PROJECTION = new String[] { //
		    "_id", //
			"route_id", //
			"route_title", //
			"route_counties", //
			"route_start_date", //
			"route_day_count", //
			"route_checkin_count", //
			"route_fav_count", //
			"user_id", //
			"user_nickname", //
			"user_avatar", //
			"route_start_date", //
			"route_last_date", //
			"route_publish", //
			"route_day_count", //
			"route_checkin_count", //
			"route_fav_count", //
			"route_counties", //
			"is_fav" //
	};
	/**
	 * Defaults to 0 when the extra is absent, and is used both in the loader's selection and in
	 * every service request.
	 */
	private int m_userId;
	private String m_userNickname;
	/**
	 * -1 when the extra is absent; only an exact 0 makes updateUserRoute skip the automatic
	 * download.
	 */
	private int m_routeCount;
	/**
	 * Once true, later onStart calls no longer start a download; pull-to-refresh and load-more are
	 * unaffected.
	 */
	private boolean m_hasSync = false;
	private PullToRefreshListView m_list;
	private View m_footEmpty;
	protected UserRouteAdapter m_adapter;
	private LoadMoreButton m_footMore;
	private LayoutInflater m_inflater;
	private BroadcastReceiver m_Receiver;
	private LocalBroadcastManager m_LocalBroadcastManager;
	/**
	 * Last page confirmed by a DONE broadcast; it starts at 0, so load-more before any reply asks
	 * for page 1.
	 */
	protected int m_page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before initView, which puts the nickname in the title.
		getUserData(getIntent());
		initView();
		initListView();
	}

	private void getUserData(Intent intent) {
		m_userId = intent.getIntExtra("com.selveria.lt.extra.uid", 0);
		m_routeCount = intent.getIntExtra("com.selveria.lt.extra.route_count", -1);
		m_userNickname = intent.getStringExtra("com.selveria.lt.extra.user_nickname");
		// the current user's own routes are shown in MyRouteActivity
		if (m_userId == AccountUtils.getUserId(this)) {
			// finish() does not return from onCreate, so initView and initListView still run for
			// this activity.
			this.startActivity(new Intent(this, MyRouteActivity.class));
            finish();
		}

	}

	private void initView() {
		setContentView(R.layout.activity_user_route);
		m_inflater = LayoutInflater.from(this);
		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		// A missing nickname extra makes String.format print "null" here.
		txtTitle.setText(String.format("%s的路线", m_userNickname));
		findViewById(R.id.button_goback).setOnClickListener(this);
		m_list = (PullToRefreshListView) findViewById(R.id.listUserRoute);
	}

	@SuppressWarnings("deprecation")
	private void initListView() {
		ListView actualListView = m_list.getRefreshableView();

		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position==0) {// position 0 is the pull-to-refresh header
				} else {
					// For example, a tap on list position 3 reads adapter row 2.
					Cursor c = (Cursor)m_adapter.getItem(position - 1);// offset by the header
					// Copies the row's fields into extras, so the timeline screen receives the
					// route and user data along with the ids.
					startActivity(new Intent(UserRouteActivity.this,
							RouteTimeLineActivity.class)
							.putExtra(
									"com.selveria.lt.extra.rid",
									c.getInt(c
											.getColumnIndex("route_id")))
							.putExtra(
									"com.selveria.lt.extra.route_title",
									c.getString(c
											.getColumnIndex("route_title")))
							.putExtra(
									"com.selveria.lt.extra.uid",
									c.getInt(c
											.getColumnIndex("user_id")))
							.putExtra(
									"com.selveria.lt.extra.user_nickname",
									c.getString(c
											.getColumnIndex("user_nickname")))
							.putExtra(
									"com.selveria.lt.extra.user_avatar",
									c.getString(c
											.getColumnIndex("user_avatar")))
							.putExtra(
									"com.selveria.lt.extra.route_start_date",
									c.getString(c
											.getColumnIndex("route_start_date")))
							.putExtra(
									"com.selveria.lt.extra.route_last_date",
									c.getString(c
											.getColumnIndex("route_last_date")))
							.putExtra(
									"com.selveria.lt.extra.route_publish",
									c.getString(c
											.getColumnIndex("route_publish")))
							.putExtra(
									"com.selveria.lt.extra.route_day_count",
									c.getInt(c
											.getColumnIndex("route_day_count")))
							.putExtra(
									"com.selveria.lt.extra.checkin_count",
									c.getInt(c
											.getColumnIndex("route_checkin_count")))
							.putExtra(
									"com.selveria.lt.extra.fav_route_count",
									c.getInt(c
											.getColumnIndex("route_fav_count")))
							.putExtra(
									"com.selveria.lt.extra.route_counties",
									c.getString(c
											.getColumnIndex("route_counties")))
							.putExtra(
									"com.selveria.lt.extra.is_fav",
									c.getInt(c
											.getColumnIndex("is_fav"))));

				}
			}

		});
		m_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> view) {
				// A refresh always restarts from page 1.
				doFetchUserRoute(1);
			}

		});
		View footEmpty = m_inflater
				.inflate(R.layout.listfoot_user_route_empty, null);
		m_footEmpty = footEmpty.findViewById(R.id.container_foot_empty);
		m_footEmpty.setVisibility(View.GONE);
		// Adding the footer as not selectable keeps taps on it from reaching the item click
		// handler above.
		actualListView.addFooterView(footEmpty, null, false);

		View footMore = m_inflater.inflate(R.layout.listfoot_widget_more, null);
		m_footMore = (LoadMoreButton) footMore.findViewById(R.id.button_more);
		m_footMore.setLoadmoreHandler(new LoadMoreButton.LoadMoreHandler() {

			@Override
			public void loadMore() {

				// For example, after a DONE reply with page 2, this requests page 3.
				doFetchUserRoute(m_page + 1);
			}
		});
		actualListView.addFooterView(footMore, null, false);
		m_footMore.setVisibility(View.GONE);

		// The adapter starts without a cursor; loader 0 supplies one through onLoadFinished.
		m_adapter = new UserRouteAdapter(this);
		m_list.setAdapter(m_adapter);
		getSupportLoaderManager().initLoader(0, null, this);

	}

	/**
	 * Only sends the request; the outcome arrives through the receiver in registerBroadcast, so it
	 * is seen only while the activity is started.
	 */
	private void doFetchUserRoute(int page) {
		Intent it = new Intent(this, RouteService.class);
		it.setAction("com.selveria.lt.action.ACTION_DOWN_USER_ROUTE");
		it.putExtra("com.selveria.lt.extra.page", page);
		it.putExtra("com.selveria.lt.extra.uid", m_userId);
		startService(it);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering first means the reply to a fetch started by updateUserRoute cannot arrive
		// before the receiver exists.
		registerBroadcast();
		updateUserRoute();
	}

	private void updateUserRoute() {
        // When offline, already synced, or known to have no routes, no download starts. m_hasSync
        // is still set, so a later onStart with the network back does not retry automatically.
        if (!Utils.NetworkUtils.isOnline(this) || m_hasSync || m_routeCount == 0) {
			m_hasSync = true;
		} else {
			// setRefreshing only shows the header; page 1 is requested here.
			m_list.setRefreshing();
			doFetchUserRoute(1);
		}
	}

	@Override
	public void onStop() {
		// Clears any spinner or load-more button left running, since the receiver that would end it
		// is unregistered just below and its result would be missed.
		m_list.onRefreshComplete();
		m_footMore.finishLoading();
		unregisterBroadcast();
		super.onStop();
	}

	private void registerBroadcast() {
		// A new receiver is created on each start and is paired with unregisterBroadcast in
		// onStop.
		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.selveria.lt.action.ACTION_DOWN_USER_ROUTE_DONE");
		intentFilter
				.addAction("com.selveria.lt.action.ACTION_DOWN_USER_ROUTE_ERROR");
		m_Receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(
						"com.selveria.lt.action.ACTION_DOWN_USER_ROUTE_DONE")) {
					m_list.onRefreshComplete();
					m_footMore.finishLoading();
					// Records the page the service reports, or 1 if the reply has no page extra.
					m_page = intent.getIntExtra("com.selveria.lt.extra.page", 1);
					m_hasSync = true;
				} else if (intent.getAction().equals(
						"com.selveria.lt.action.ACTION_DOWN_USER_ROUTE_ERROR")) {
					// On error only the spinners stop; m_hasSync stays as it was, so the next
					// onStart can try again.
					UserRouteActivity.this.showMessage(intent
							.getStringExtra("com.selveria.lt.extra.message"));
					m_list.onRefreshComplete();
					m_footMore.finishLoading();
				}
			}

		};
		m_LocalBroadcastManager.registerReceiver(m_Receiver, intentFilter);
	}

	private void unregisterBroadcast() {
		// The null check covers a stop without a matching registration; clearing the field makes a
		// second call do nothing.
		if (m_LocalBroadcastManager != null) {
			m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
		}
		m_LocalBroadcastManager = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_goback:
			finish();
			break;

		case R.id.button_add:
			addRoute();
			break;
		}
	}

	private void showMessage(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.show();
	}

	private void addRoute() {
		startActivity(new Intent(this, NewRouteActivity.class));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The selection joins the integer user id into the WHERE clause, so only that user's rows
		// are listed, ordered by route_publish descending.
		return new CursorLoader(this,
				SelveriaContract.UserRoutes.CONTENT_URI,
				USER_ROUTE_PROJECTION, "user_id" + "="
						+ m_userId, null,
				"route_publish" + " DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// CursorAdapter.changeCursor also closes the previous cursor; the override below refreshes
		// the cached column indexes.
		m_adapter.changeCursor(cursor);
		m_list.setVisibility(View.VISIBLE);
		// An empty result shows the empty footer, hides load-more and removes the list background.
		// Any rows show load-more instead.
		if (cursor.getCount() == 0) {
			m_list.setBackgroundResource(0);
			m_footEmpty.setVisibility(View.VISIBLE);
			m_footMore.setVisibility(View.GONE);
		} else {
			m_footEmpty.setVisibility(View.GONE);
			m_footMore.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Passing null drops the adapter's reference to the loader's cursor before the loader
		// closes it.
		m_adapter.changeCursor(null);
	}

    /**
     * Caches column indexes each time the cursor changes, so bindView reads columns by position
     * without a name lookup for every row.
     */
    private class UserRouteAdapter extends CursorAdapter {

		private static final String TAG = "UserRouteAdapter";

		private int colTitle, colStartDate, colLastDate, colCheckinCount;
        private int colCounties;
        private int colFavCount;
        private int colIsFaved;

        private void findColumnIndexes(Cursor cursor) {
			// With a null cursor the old indexes are kept, but no rows are bound without a cursor.
			if (cursor != null) {
				colTitle = cursor
						.getColumnIndex("route_title");
				colStartDate = cursor
						.getColumnIndex("route_start_date");
				colLastDate = cursor
						.getColumnIndex("route_last_date");
				colCheckinCount = cursor
						.getColumnIndex("route_checkin_count");
                colCounties = cursor
                        .getColumnIndex("route_counties");
                colFavCount = cursor
                        .getColumnIndex("route_fav_count");
                colIsFaved = cursor
                        .getColumnIndex("is_fav");
            }
		}

		public UserRouteAdapter(Context context) {
			// Flag 0 registers no content observer; new data reaches the adapter only through the
			// loader calling changeCursor.
			super(context, null, 0);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			findColumnIndexes(cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
            // The holder was attached in newView, so every recycled row already carries its
            // looked-up views.
            ViewHolder holder = (ViewHolder) view.getTag();
			holder.txtTitle.setText(cursor.getString(colTitle));
            // TimeUtils builds the displayed text from both the start and last dates of the route.
            holder.txtStartDate.setText(
                            TimeUtils
                                    .getDateSpan(cursor.getString(colStartDate),
                                            cursor.getString(colLastDate)));
            holder.txtCheckinCount
                    .setText(cursor.getString(colCheckinCount));
            holder.txtFavCount
                    .setText(cursor.getString(colFavCount));
            // Only the value 1 shows the faved icon; any other value shows the plain one.
            final int isFaved = cursor.getInt(colIsFaved);
            holder.txtFavCount.setCompoundDrawablesWithIntrinsicBounds(
                    isFaved == 1 ? R.drawable.ic_faved : R.drawable.ic_fav,
                    0, 0, 0);
            final String counties = cursor
                    .getString(colCounties);
            // A null or empty value hides the view, so a recycled row cannot keep the previous
            // row's counties.
            if (!TextUtils.isEmpty(counties)) {
                holder.txtCounties.setText(counties);
                holder.txtCounties.setVisibility(View.VISIBLE);
            } else {
                holder.txtCounties.setVisibility(View.GONE);
            }
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflating with no parent means the row layout's own layout params are not applied.
			View view = m_inflater.inflate(R.layout.row_route_common, null);
			ViewHolder holder = new ViewHolder();
			holder.txtTitle = (TextView)view.findViewById(R.id.txt_title);
            holder.txtStartDate = (TextView) view
                    .findViewById(R.id.txt_start_date);
            holder.txtCheckinCount = (TextView) view
                    .findViewById(R.id.txt_checkin_count);
            holder.txtFavCount = (TextView) view
                    .findViewById(R.id.txt_fav_count);
            holder.txtCounties = (TextView) view
                    .findViewById(R.id.txt_counties);
            view.setTag(holder);
			return view;
		}

    }

    /**
     * Caches the row's text views so bindView does not repeat findViewById on each bind.
     */
    private static class ViewHolder {
        TextView txtCheckinCount;
        TextView txtTitle;
        TextView txtFavCount;
        TextView txtStartDate;
        TextView txtCounties;
    }
}
