/*
 * Shows the places one user has visited, reading rows for that user from the local content
 * provider through a CursorLoader and asking PlaceService to download them page by page. onStart
 * registers a local broadcast receiver and may request page 1; pull-to-refresh also requests page
 * 1, and the load-more footer requests the page after m_page. The DONE and ERROR broadcasts only
 * stop the loading indicators and record the page or show a message, while the list rows come only
 * from the loader's cursor. m_page, m_hasSync and m_placeCount are shared by these paths and
 * decide which page is asked for and whether onStart fetches at all.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selveria.lt.R;
import com.selveria.lt.provider.SelveriaContract;
import com.selveria.lt.service.PlaceService;
import com.selveria.lt.util.PlaceUtils;
import com.selveria.lt.util.Utils;
import com.selveria.lt.widget.LoadMoreButton;
import com.selveria.lt.widget.LoadMoreButton.LoadMoreHandler;

public class UserVisitedPlaceActivity extends FragmentActivity implements 
	OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	
	private static final String TAG = "UserVisitedPlaceActivity";

	/**
	 * CursorAdapter needs the "_id" column, so it is listed even though no row reads it directly.
	 */
	private static final String[] VISITED_PLACE_PROJECTION = {
		"_id",
		"place_id",
		"place_name",
		"place_lat",
		"place_lon",
		"place_category_code",
		"place_category_label",
		"county_alias",
		"place_is_visited",
	};
	
	/**
	 * Starts at 0, so pressing load-more before any DONE broadcast requests page 1.
	 */
	protected int m_page;
	
	private int m_userId;
	private String m_userNickname;
	private int m_placeCount;
	
	private LayoutInflater m_inflater;
	private PullToRefreshListView m_list;
	private LoadMoreButton m_footMore;
	private View m_footEmpty;

	protected VisitedPlaceAdapter m_adapter;
	
	private BroadcastReceiver m_Receiver;
	private LocalBroadcastManager m_LocalBroadcastManager;
	/**
	 * Once true, later onStart calls in this activity instance skip the automatic fetch, for
	 * example when returning from a place profile.
	 */
	private boolean m_hasSync = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getUserData(getIntent());
		initView();
		initListView();
		
		Log.d(TAG, "oncreate");
	}

	private void getUserData(Intent data) {
		// A missing uid falls back to 0, and the loader then queries rows with user_id=0.
		m_userId = data.getIntExtra("com.selveria.lt.extra.uid", 0);
		m_userNickname = data.getStringExtra("com.selveria.lt.extra.user_nickname");
		// -1 means the caller gave no count; only an explicit 0 stops the first automatic fetch in
		// updateUserVisitedPlace.
		m_placeCount = data.getIntExtra("com.selveria.lt.extra.visited_place_count", -1);
	}
	
	private void initView() {
		setContentView(R.layout.activity_user_visited_place);
		
		m_inflater = LayoutInflater.from(this);

		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        // A missing nickname is formatted as the text "null".
        txtTitle.setText(String.format("%s去过", m_userNickname));
        
		findViewById(R.id.button_goback).setOnClickListener(this);
		
		m_list = (PullToRefreshListView) findViewById(R.id.listUserVisitedPlace);
	}
	
	private void initListView() {
		ListView actualListView = m_list.getRefreshableView();
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the pull-to-refresh header inside the wrapped ListView, so rows
				// are shifted by one; tapping position 3 reads cursor row 2. The footers are added
				// as non-selectable, so only the header has to be excluded here.
				if (position != 0) {
					// getItem moves the shared cursor to that row before the columns below are
					// read.
					Cursor cursor = (Cursor) m_adapter.getItem(position - 1);
					
					startActivity(new Intent(UserVisitedPlaceActivity.this, PlaceProfileActivity.class)
						.putExtra("com.selveria.lt.extra.pid", cursor.getInt(cursor.getColumnIndex(
								"place_id")))
						.putExtra("com.selveria.lt.extra.place_name", cursor.getString(cursor.getColumnIndex(
								"place_name")))
						.putExtra("com.selveria.lt.extra.lat", cursor.getFloat(cursor.getColumnIndex(
								"place_lat")))
						.putExtra("com.selveria.lt.extra.lng", cursor.getFloat(cursor.getColumnIndex(
								"place_lon")))
					);
				}
				
			}
		});
		m_list.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d(TAG, "onrefresh");
				// A pull always restarts from page 1 rather than from m_page.
				doFetchUserVisitedPlaces(1);
			}
		
        });
		
		// Both footers start hidden; onLoadFinished decides which one to show once the cursor's
		// row count is known.
		View emptyFooter = m_inflater.inflate(R.layout.listfoot_user_visited_place_empty, null);
        m_footEmpty = emptyFooter.findViewById(R.id.container_foot_empty);
        m_footEmpty.setVisibility(View.GONE);
        actualListView.addFooterView(emptyFooter, null, false);
        
        View moreFooter = m_inflater.inflate(R.layout.listfoot_widget_more, null);
        m_footMore = (LoadMoreButton) moreFooter.findViewById(R.id.button_more);
        m_footMore.setLoadmoreHandler(new LoadMoreHandler() {

			@Override
			public void loadMore() {
				// With m_page at 2 after a DONE broadcast, this asks for page 3.
				doFetchUserVisitedPlaces(m_page + 1);
			}
        	
		});
        actualListView.addFooterView(moreFooter, null, false);
        m_footMore.setVisibility(View.GONE);
        
        m_adapter = new VisitedPlaceAdapter(this);
        m_list.setAdapter(m_adapter);
		
		// Loader id 0 is the only loader here, and its callbacks are the methods at the end of
		// this class.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	/**
	 * Nothing is returned from this call; the outcome arrives only as a DONE or ERROR broadcast,
	 * which is handled while the receiver is registered.
	 */
	private void doFetchUserVisitedPlaces(int page) {
		Intent intent = new Intent(this, PlaceService.class);
		intent.setAction("com.selveria.lt.action.ACTION_DOWN_USER_VISITED_PLACE");
		intent.putExtra("com.selveria.lt.extra.page", page);
		intent.putExtra("com.selveria.lt.extra.uid", m_userId);
		startService(intent);
	}
	
	public void onStart() {
		super.onStart();
		registerBroadcast();
		updateUserVisitedPlace();
	}
	
	private void updateUserVisitedPlace() {
		// Fetching is skipped when offline, when a sync already finished or was skipped, or when
		// the caller passed a count of 0. m_hasSync is set even when offline, so coming back
		// online does not trigger a fetch on the next onStart; only a pull does.
		if (!Utils.NetworkUtils.isOnline(this) || m_hasSync || m_placeCount == 0) {	
			m_hasSync = true;
		} else {
			// setRefreshing only shows the header; page 1 is requested from PlaceService here.
			m_list.setRefreshing();
			doFetchUserVisitedPlaces(1);
		}
	}
	
	public void onStop() {
		// The receiver is about to be removed, so a DONE or ERROR broadcast arriving after this
		// would be lost; the spinner and the load-more button are reset here so they are not left
		// loading when the activity returns.
		m_list.onRefreshComplete();
		m_footMore.finishLoading();
		unregisterBroadcast();
		super.onStop();
	}
	
	private void registerBroadcast() {
		// Registered in onStart and removed in onStop, so broadcasts are handled only while the
		// activity is started.
		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_USER_VISITED_PLACE_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_USER_VISITED_PLACE_ERROR");
		m_Receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_USER_VISITED_PLACE_DONE")) {
					Log.d(TAG, "recieve done");
					m_list.onRefreshComplete();
					m_footMore.finishLoading();
					// The page reported by the service replaces m_page, defaulting to 1 when the
					// extra is absent.
					m_page = intent.getIntExtra("com.selveria.lt.extra.page", 1);
					m_hasSync = true;
				} 
				else if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_USER_VISITED_PLACE_ERROR")) {
					Log.d(TAG, "recieve error");
					// The error text comes from the broadcast and may be null if the service sent
					// none.
					showMessage(intent.getStringExtra("com.selveria.lt.extra.message"));
                    m_list.onRefreshComplete();
                    m_footMore.finishLoading();
				}
			}
		};
		m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);
	}
	
	private void unregisterBroadcast() {
		// Guards an unregister that has no matching register; clearing the field makes a second
		// call a no-op.
		if (m_LocalBroadcastManager != null)
			m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
		m_LocalBroadcastManager = null;
	}
	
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
		Toast.makeText(UserVisitedPlaceActivity.this, message, Toast.LENGTH_SHORT).show();
	}
	
	private void addRoute() {
		startActivity(new Intent(this, NewRouteActivity.class));
	}
	
	private class VisitedPlaceAdapter extends CursorAdapter { 

		private static final String TAG = "VisitedPlaceAdapter";
		
		/**
		 * Indexes are cached per cursor so bindView avoids name lookups; a column missing from the
		 * cursor gives -1.
		 */
		private int colId, colName, colLat, colLng, colCategoryCode,
			colCategoryLabel, colCounty, colIsVisited;
		
		/**
		 * A null cursor leaves the previous indexes in place, which is harmless because the
		 * adapter then has no rows to bind.
		 */
		private void findColumnIndexes(Cursor cursor) {
			if (cursor != null) {
				colId = cursor.getColumnIndex(
						"place_id");
				colName = cursor.getColumnIndex(
						"place_name");
				colLat = cursor.getColumnIndex(
						"place_lat");
				colLng = cursor.getColumnIndex(
						"place_lon");
				colCategoryCode = cursor.getColumnIndex(
						"place_category_code");
				colCategoryLabel = cursor.getColumnIndex(
						"place_category_label");
				colCounty = cursor.getColumnIndex(
						"county_alias");
				colIsVisited = cursor.getColumnIndex(
						"place_is_visited");
			}
		}
		
		public VisitedPlaceAdapter(Context context) {
			// Starts without a cursor and with flags 0, so it never requeries by itself; all data
			// arrives through changeCursor from the loader callbacks.
			super(context, null, 0);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			// Indexes must be refreshed after every cursor change, before any bindView on the new
			// cursor.
			findColumnIndexes(cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ViewHolder holder = (ViewHolder) view.getTag();

			// Values are copied into finals so the click listener uses this row's data instead of
			// wherever the shared cursor points when the click happens.
			final String name = cursor.getString(colName);
			final String county = cursor.getString(colCounty);
			final int categoryCode = cursor.getInt(colCategoryCode);
			final int id = cursor.getInt(colId);
			final float lat = cursor.getFloat(colLat);
			final float lng = cursor.getFloat(colLng);
			final int isvisited = cursor.getInt(colIsVisited);
			
			holder.txtName.setText(name);
			holder.txtCounty.setText(county);
			holder.imageCategory.setImageResource(
					PlaceUtils.getPlaceTypeImage(categoryCode));
			holder.txtCategory.setText(cursor.getString(colCategoryLabel));
			// Row views are recycled, so the listener and button look are set again on every bind.
			holder.buttonWrite.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(UserVisitedPlaceActivity.this,
							AddCheckinActivity.class)
						.putExtra("com.selveria.lt.extra.pid", id)
						.putExtra("com.selveria.lt.extra.place_name", name)
						.putExtra("com.selveria.lt.extra.checkin_subtype", categoryCode)
						.putExtra("com.selveria.lt.extra.lat", lat)
						.putExtra("com.selveria.lt.extra.lng", lng)
						.putExtra("com.selveria.lt.extra.is_visited", isvisited));
				}
			});
			
			// Only a value of exactly 1 shows the visited style; any other value, including 0,
			// shows the write-a-note style.
			if (isvisited == 1) {
				holder.buttonWrite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_visited, 0, 0, 0);
				holder.buttonWrite.setBackgroundResource(
						R.drawable.button_inlist_selected_background);
				holder.buttonWrite.setTextColor(getResources().getColor(R.color.white));
				holder.buttonWrite.setText("我去过");
			} else {
				holder.buttonWrite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_write, 0, 0, 0);
				holder.buttonWrite.setBackgroundResource(
						R.drawable.button_inlist_background);
				holder.buttonWrite.setTextColor(getResources().getColor(R.color.textColorSecondary));
				holder.buttonWrite.setText("写游记");
			}
			// Visibility is reset on each bind so a recycled row never keeps a hidden button.
			holder.buttonWrite.setVisibility(View.VISIBLE);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = m_inflater.inflate(R.layout.row_place_visited, null); 
			ViewHolder holder = new ViewHolder();
			holder.txtName = (TextView) view.findViewById(R.id.txt_place_name);
			holder.txtCategory = (TextView) view.findViewById(R.id.txt_place_category);
			holder.txtCounty = (TextView) view.findViewById(R.id.txt_county);
			holder.imageCategory = (ImageView) view.findViewById(R.id.image_place_type);
			holder.buttonWrite = (Button) view.findViewById(R.id.button_add_checkin);
			view.setTag(holder);
			return view;
		}
	}
	
	/**
	 * Holds one row's subviews, stored as the view's tag in newView and read back in bindView to
	 * skip repeated findViewById calls.
	 */
	private static class ViewHolder {
		TextView txtName;
		Button buttonWrite;
		TextView txtCategory;
		ImageView imageCategory;
		TextView txtCounty;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The selection is built by concatenating the integer user id, and rows are ordered newest
		// visit first.
		return new CursorLoader(this, SelveriaContract.UserVisitedPlaces.CONTENT_URI,
				VISITED_PLACE_PROJECTION,
				"user_id=" + m_userId,
				null, "visit_time DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		m_adapter.changeCursor(cursor);
		m_list.setVisibility(View.VISIBLE);
		// An empty result shows the empty footer, hides load-more and removes the list background;
		// any rows hide the empty footer and show load-more.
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
	public void onLoaderReset(Loader<Cursor> arg0) {
		// The adapter drops its cursor here, and findColumnIndexes leaves the cached indexes as
		// they were.
		m_adapter.changeCursor(null);
	}
	
}
