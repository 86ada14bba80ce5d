/*
 * Lists nearby places of one check-in type and either opens a place's profile or hands the chosen
 * place back to the calling activity, depending on the mode argument. A CursorLoader reads the
 * provider's rows for the type, nearest first. Downloads are not done here: doFetchPlace asks
 * PlaceService for a page, and the result comes back as a local broadcast, while the list itself
 * changes only when the loader delivers a new cursor. LocationService is bound from onStart to
 * onStop. Its first connection may start a refresh, and a location-done broadcast fetches page
 * one. The broadcasts set m_page and m_hasSync, which drive load-more paging and whether the empty
 * footers may appear.
 */
package com.selveria.lt.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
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
import com.selveria.lt.provider.SelveriaContract;
import com.selveria.lt.service.LocationService;
import com.selveria.lt.service.PlaceService;
import com.selveria.lt.ui.AddCheckinActivity;
import com.selveria.lt.ui.PlaceProfileActivity;
import com.selveria.lt.util.DistanceUtils;
import com.selveria.lt.util.PlaceUtils;
import com.selveria.lt.util.Utils;
import com.selveria.lt.widget.LoadMoreButton;

/**
 * The fragment is its own ServiceConnection, so the same instance is passed to bindService and
 * unbindService.
 */
public class PlaceListFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, ServiceConnection {

	private static final String TAG = PlaceListFragment.class.getSimpleName();

	/**
	 * Defaults to MODE_VISITED, where a row opens the place profile and shows the write button.
	 */
	public static PlaceListFragment newInstance(int checkinType) {
		return newInstance(checkinType, MODE_VISITED);
	}

	/**
	 * A mode other than MODE_VISITED or MODE_CHOOSE makes row clicks do nothing and hides the
	 * write button, because neither the click switch nor bindView handles it.
	 */
	public static PlaceListFragment newInstance(int checkinType, int mode) {
		Bundle args = new Bundle();
		args.putInt("com.selveria.lt.extra.checkin_type", checkinType);
		args.putInt("com.selveria.lt.extra.mode", mode);
		PlaceListFragment fragment = new PlaceListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private static final int MODE_CHOOSE = 5, MODE_VISITED = 4;

	/**
	 * The adapter and the click handler look these columns up by name, so a column dropped here
	 * makes getColumnIndex return -1 for it.
	 */
	private static final String[] NEARBY_PLACE_PROJECTION = {
			"_id", "place_id", "place_name",
			"place_lat", "place_lon",
			"place_category_code",
			"place_category_label", "place_distance",
			"place_type", "place_is_visited" };

	/**
	 * This default and the one for m_mode apply only without arguments. With arguments, a missing
	 * key reads as 0 through Bundle.getInt.
	 */
	private int m_checkinType = 2;
	public LayoutInflater m_inflater;
	/**
	 * Read in onCreateView and used by bindView as the write button's text color, unvisited and
	 * visited.
	 */
	private int m_linkColor, m_visitedColor;
	private LocalBroadcastManager m_LocalBroadcastManager;
	private BroadcastReceiver m_Receiver;

	private PullToRefreshListView m_list;
	private DestinationAdapter m_nearbyPOIAdapter;
	private LoadMoreButton m_footNearbyMore;
	private View m_footNetworkEmpty, m_footNearbyEmpty;

	/**
	 * The last page a download-done broadcast reported for this type. Load more asks for m_page +
	 * 1, so before any broadcast it starts at page 1.
	 */
	private int m_page;
	/**
	 * Set once a download for this type ends or fails, or when the first bind decides no refresh
	 * is needed. The empty footers wait on it, so an empty cache is not reported as empty before a
	 * sync.
	 */
	private boolean m_hasSync = false;

	private LocationService m_locationService;
	/**
	 * Set when binding is requested, not when it connects, so onStop unbinds even if the
	 * connection never arrived.
	 */
	private boolean m_isBound;

	private int m_mode = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			m_checkinType = args.getInt("com.selveria.lt.extra.checkin_type");
			m_mode = args.getInt("com.selveria.lt.extra.mode");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_place_list, container,
				false);
		m_list = (PullToRefreshListView) v.findViewById(R.id.list_place);
		// Inflates the footers and every row in newView.
		m_inflater = LayoutInflater.from(getActivity());

		m_linkColor = getResources().getColor(R.color.text_link);
		m_visitedColor = getResources().getColor(R.color.white);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initListView needs both the list found in onCreateView and the attached activity for its
		// loader and inflater, so it runs here.
		initListView();
	}

	@Override
	public void onStart() {
		super.onStart();
		bindLocationService();
		registerBroadcast();
	}

	@Override
	public void onStop() {
		// Teardown runs in reverse order of onStart. Ending the refresh and the load-more here keeps
		// their spinners from sticking, because the completion broadcast can no longer arrive once
		// the receiver is gone.
		unregisterBroadcast();
		unbindLocationService();
		m_list.onRefreshComplete();
		m_footNearbyMore.finishLoading();
		super.onStop();
	}

	private void bindLocationService() {
		Intent intent = new Intent(getActivity(), LocationService.class);
		// Bound through the application context. unbindLocationService unbinds through the same
		// context, as a binding must be released on the context that made it.
		getActivity().getApplicationContext().bindService(intent, this,
				Context.BIND_AUTO_CREATE);
		m_isBound = true;
	}

	private void unbindLocationService() {
		if (m_isBound) {
			getActivity().getApplicationContext().unbindService(this);
			m_locationService = null;
			m_isBound = false;
		}
	}

	private void registerBroadcast() {
		m_LocalBroadcastManager = LocalBroadcastManager
				.getInstance(getActivity());
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selveria.lt.action.ACTION_LOCATION_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_NEARBY_POI_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_NEARBY_POI_ERROR");
		m_Receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// A finished location fix starts page one for this fragment's type, whatever fix
				// was requested.
				if (intent.getAction().equals("com.selveria.lt.action.ACTION_LOCATION_DONE")) {
					doFetchPlace(1);
				} else if (intent.getAction().equals(
						"com.selveria.lt.action.ACTION_DOWN_NEARBY_POI_DONE")) {
					// A broadcast for another type, or one with no type (-1), is ignored, so only
					// this list's spinners are stopped.
					int ctype = intent.getIntExtra("com.selveria.lt.extra.checkin_type",
							-1);
					if (ctype == m_checkinType) {
						m_list.onRefreshComplete();
						// Falls back to page 1 when the service sends no page, so the next load
						// more asks for page 2.
						m_page = intent.getIntExtra("com.selveria.lt.extra.page", 1);
						m_hasSync = true;
						m_footNearbyMore.finishLoading();
					}
				} else if (intent.getAction().equals(
						"com.selveria.lt.action.ACTION_DOWN_NEARBY_POI_ERROR")) {
					int ctype = intent.getIntExtra("com.selveria.lt.extra.checkin_type",
							-1);
					if (ctype == m_checkinType) {
						m_list.onRefreshComplete();
						// The service supplies the text. The error still sets m_hasSync, so the
						// empty footers may show afterwards.
						showMessage(intent
								.getStringExtra("com.selveria.lt.extra.message"));
						m_hasSync = true;
						m_footNearbyMore.finishLoading();
					}
				}
			}
		};

		m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);
	}

	private void unregisterBroadcast() {
		// The null check and the reset below make a second call do nothing.
		if (m_LocalBroadcastManager != null)
			m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
		m_LocalBroadcastManager = null;
	}

	@SuppressWarnings("deprecation")
	private void initListView() {
		final ListView actualListView = m_list.getRefreshableView();
		actualListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// position 0 is the pull-to-refresh header
						if (position != 0) {
							// The header takes list position 0, so list position 3 maps to adapter
							// row 2.
							Cursor cursor = (Cursor) m_nearbyPOIAdapter
									.getItem(position - 1);
							switch (m_mode) {
							case MODE_VISITED:
								// Profile mode opens the place with its id, name and coordinates,
								// and this screen stays open.
								startActivity(new Intent(
										getActivity(),
										PlaceProfileActivity.class)
										.putExtra(
												"com.selveria.lt.extra.pid",
												cursor.getInt(cursor
														.getColumnIndex("place_id")))
										.putExtra(
												"com.selveria.lt.extra.place_name",
												cursor.getString(cursor
														.getColumnIndex("place_name")))
										.putExtra(
												"com.selveria.lt.extra.lat",
												cursor.getFloat(cursor
														.getColumnIndex("place_lat")))
										.putExtra(
												"com.selveria.lt.extra.lng",
												cursor.getFloat(cursor
														.getColumnIndex("place_lon"))));
								break;
							case MODE_CHOOSE:
								// Choose mode returns the place to the caller, with the category
								// code as the check-in subtype and the visited flag, then closes
								// the activity.
								getActivity().setResult(
										Activity.RESULT_OK,
										new Intent()
												.putExtra(
														"com.selveria.lt.extra.pid",
														cursor.getInt(cursor
																.getColumnIndex("place_id")))
												.putExtra(
														"com.selveria.lt.extra.place_name",
														cursor.getString(cursor
																.getColumnIndex("place_name")))
												.putExtra(
														"com.selveria.lt.extra.checkin_type",
														m_checkinType)
												.putExtra(
														"com.selveria.lt.extra.checkin_subtype",
														cursor.getInt(cursor
																.getColumnIndex("place_category_code")))
												.putExtra(
														"com.selveria.lt.extra.lat",
														cursor.getFloat(cursor
																.getColumnIndex("place_lat")))
												.putExtra(
														"com.selveria.lt.extra.lng",
														cursor.getFloat(cursor
																.getColumnIndex("place_lon")))
												.putExtra(
														"com.selveria.lt.extra.is_visited",
														cursor.getInt(cursor
																.getColumnIndex("place_is_visited"))));
								getActivity().finish();
								break;
							}
						}
					}
				});
		m_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshPlace();
			}
		});

		// The three footers are added before setAdapter, as older ListView versions require. Each
		// starts hidden until onLoadFinished decides its visibility.
		View footNetworkView = m_inflater.inflate(
				R.layout.listfoot_empty_network, null);
		m_footNetworkEmpty = footNetworkView
				.findViewById(R.id.container_foot_empty);
		// Visibility is toggled on the inner container, not on the footer root added to the list.
		actualListView.addFooterView(footNetworkView, null, false);
		m_footNetworkEmpty.setVisibility(View.GONE);

		View footNearbyView = m_inflater.inflate(
				R.layout.listfoot_nearby_poi_empty, null);
		m_footNearbyEmpty = footNearbyView
				.findViewById(R.id.container_foot_empty);
		actualListView.addFooterView(footNearbyView, null, false);
		m_footNearbyEmpty.setVisibility(View.GONE);

		View footMoreView = m_inflater.inflate(R.layout.listfoot_widget_more,
				null);
		footMoreView.setBackgroundResource(R.color.app_background_color);
		m_footNearbyMore = (LoadMoreButton) footMoreView
				.findViewById(R.id.button_more);
		m_footNearbyMore.setLoadmoreHandler(new LoadMoreButton.LoadMoreHandler() {

			@Override
			public void loadMore() {
				// After page 2 has arrived, this requests page 3. The button's spinner ends when
				// the done or error broadcast for this type calls finishLoading.
				doFetchPlace(m_page + 1);
			}
		});
		actualListView.addFooterView(footMoreView, null, false);
		m_footNearbyMore.setVisibility(View.GONE);

		m_nearbyPOIAdapter = new DestinationAdapter(getActivity());
		m_list.setAdapter(m_nearbyPOIAdapter);
		// onCreateLoader ignores the id and the arguments.
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * While the service is still locating, nothing happens and the header keeps spinning until the
	 * location-done broadcast fetches page one. After forceRelocate, the fetch also waits for that
	 * broadcast.
	 */
	protected void refreshPlace() {
		// Until the location service is bound there is no position to fetch by, so the refresh ends
		// as it does offline.
		if (!Utils.NetworkUtils.isOnline(getActivity()) || m_locationService == null) {
			m_list.onRefreshComplete();
		} else if (!m_locationService.isLocating()) {
			if (m_locationService.needRelocate())
				m_locationService.forceRelocate();
			else if (m_locationService.isPositionValid())
				doFetchPlace(1);
			else {
				showMessage("暂时无法获取你的位置");
				m_list.onRefreshComplete();
			}
		}
	}

	private void doFetchPlace(int page) {
		Context context = getActivity();
		// getActivity is null once the fragment is detached. A broadcast that arrives then drops
		// the request instead of starting the service.
		if (context != null) {
			Intent intent = new Intent(context, PlaceService.class);
			intent.setAction("com.selveria.lt.action.ACTION_DOWN_NEARBY_POI");
			intent.putExtra("com.selveria.lt.extra.checkin_type", m_checkinType);
			intent.putExtra("com.selveria.lt.extra.page", page);
			context.startService(intent);
		}
	}

	private void showMessage(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri baseUri = SelveriaContract.Places.NEARBY_CONTENT_URI;
		// The selection is built from an int, so no quoting or arguments are needed. Rows come
		// sorted by place_distance ascending.
		return new CursorLoader(getActivity(), baseUri, NEARBY_PLACE_PROJECTION,
				"place_type=" + m_checkinType, null, "place_distance");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		m_nearbyPOIAdapter.changeCursor(cursor);
		// Footer rules: load more needs a connection and at least one row; network-empty needs no
		// connection, no rows and a sync; nearby-empty needs a connection, no rows and a sync.
		// Online with 0 rows before any sync hides all three.
		m_footNearbyMore.setVisibility(Utils.NetworkUtils
				.isOnline(getActivity()) && cursor.getCount() > 0 ? View.VISIBLE
				: View.GONE);
		m_footNetworkEmpty
				.setVisibility(!Utils.NetworkUtils.isOnline(getActivity())
						&& cursor.getCount() == 0 && m_hasSync ? View.VISIBLE
						: View.GONE);
		m_footNearbyEmpty
				.setVisibility(Utils.NetworkUtils.isOnline(getActivity())
						&& cursor.getCount() == 0 && m_hasSync ? View.VISIBLE
						: View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor when the loader resets, so the adapter no longer reads from it.
		m_nearbyPOIAdapter.changeCursor(null);

	}

	/**
	 * Caches column indexes each time the cursor changes, so bindView does no name lookup per row.
	 */
	private class DestinationAdapter extends CursorAdapter {

		private int colName, colDistance, colId, colLat, colLng, colIsVisited,
				colCategoryCode, colCategoryLabel;

		public DestinationAdapter(Context context) {
			// No initial cursor and no flags: no auto-requery, since the loader supplies every
			// cursor.
			super(context, null, 0);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			findColumnIndexes(cursor);
		}

		private void findColumnIndexes(Cursor cursor) {
			// On a null cursor the old indexes are kept, and they are harmless while there are no
			// rows to bind.
			if (cursor != null) {
				colName = cursor.getColumnIndex("place_name");
				colDistance = cursor.getColumnIndex("place_distance");
				colId = cursor.getColumnIndex("place_id");
				colLat = cursor.getColumnIndex("place_lat");
				colLng = cursor.getColumnIndex("place_lon");
				colIsVisited = cursor.getColumnIndex("place_is_visited");
				colCategoryCode = cursor.getColumnIndex("place_category_code");
				colCategoryLabel = cursor.getColumnIndex("place_category_label");
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			// The values are captured as finals for the click listener. The listener is replaced
			// on every bind, because a recycled row view must open the place it now shows.
			final String name = cursor.getString(colName);
			final int distance = cursor.getInt(colDistance);
			final int categoryCode = cursor.getInt(colCategoryCode);
			final int id = cursor.getInt(colId);
			final float lat = cursor.getFloat(colLat);
			final float lng = cursor.getFloat(colLng);
			final int isvisited = cursor.getInt(colIsVisited);
			holder.txtName.setText(name);
			// Distance is read as an int and DistanceUtils formats it.
			holder.txtDistance.setText(DistanceUtils.toKilometer(distance));
			holder.imageCategory.setImageResource(PlaceUtils
					.getPlaceTypeImage(categoryCode));
			holder.txtCategory.setText(cursor.getString(colCategoryLabel));
			if (m_mode == MODE_VISITED) {
				holder.buttonWrite.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(getActivity(),
								AddCheckinActivity.class)
								.putExtra("com.selveria.lt.extra.pid", id)
								.putExtra("com.selveria.lt.extra.place_name", name)
								.putExtra("com.selveria.lt.extra.checkin_type",
										m_checkinType)
								.putExtra("com.selveria.lt.extra.checkin_subtype",
										categoryCode)
								.putExtra("com.selveria.lt.extra.lat", lat)
								.putExtra("com.selveria.lt.extra.lng", lng)
								.putExtra("com.selveria.lt.extra.is_visited", isvisited));
					}
				});

				// Only 1 counts as visited. Any other value gets the write style.
				if (isvisited == 1) {
					holder.buttonWrite.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_button_visited, 0, 0, 0);
					holder.buttonWrite
							.setBackgroundResource(R.drawable.button_inlist_selected_background);
					holder.buttonWrite.setTextColor(m_visitedColor);
					holder.buttonWrite.setText("我去过");
				} else {
					holder.buttonWrite.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_button_write, 0, 0, 0);
					holder.buttonWrite
							.setBackgroundResource(R.drawable.button_inlist_background);
					holder.buttonWrite.setTextColor(m_linkColor);
					holder.buttonWrite.setText("写游记");
				}
				// Visibility is set in both branches because row views are recycled across modes'
				// binds.
				holder.buttonWrite.setVisibility(View.VISIBLE);
			} else {
				holder.buttonWrite.setVisibility(View.GONE);
			}

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			// Inflated without a parent. The holder stored in the tag spares bindView the
			// findViewById calls.
			View view = m_inflater.inflate(
					R.layout.row_place_nearby, null);
			ViewHolder holder = new ViewHolder();
			holder.txtName = (TextView) view.findViewById(R.id.txt_place_name);
			holder.txtCategory = (TextView) view
					.findViewById(R.id.txt_place_category);
			holder.txtDistance = (TextView) view
					.findViewById(R.id.txt_place_distance);
			holder.imageCategory = (ImageView) view
					.findViewById(R.id.image_place_type);
			holder.buttonWrite = (Button) view
					.findViewById(R.id.button_add_checkin);
			view.setTag(holder);
			return view;
		}
	}

	private static class ViewHolder {
		TextView txtName;
		TextView txtCategory;
		TextView txtDistance;
		ImageView imageCategory;
		Button buttonWrite;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast holds only for a binder returned by LocationService.
		LocationService.LocationBinder binder = (LocationService.LocationBinder) service;
		m_locationService = binder.getService();
		m_isBound = true;
		// Refreshes on first bind only if online and the cached list for this type is stale;
		// setRefreshing only shows the header, so the refresh is started here. Otherwise the
		// cache counts as synced, so the empty footers may show.
		if (!m_hasSync && Utils.NetworkUtils.isOnline(getActivity())
				&& PlaceUtils.needRefreshNearby(getActivity(), m_checkinType)) {
			m_list.setRefreshing();
			refreshPlace();
		} else
			m_hasSync = true;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Clearing m_isBound here means onStop skips unbinding a connection that is already lost.
		m_locationService = null;
		m_isBound = false;
		// Stops a spinner left waiting on a service that can no longer answer.
		if (m_list.isRefreshing())
			m_list.onRefreshComplete();
	}
}
