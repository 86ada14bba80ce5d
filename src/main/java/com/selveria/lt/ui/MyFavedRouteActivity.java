/*
 * Shows the user's favourite routes from the local provider in a pull-to-refresh list and sends
 * all network work to RouteService. A CursorLoader reads FavRoutes newest-first into
 * FavRouteAdapter. Pull-down, load-more and item actions start RouteService with an action intent
 * carrying a page number or route id. Results return as local broadcasts that are received only
 * between onStart and onStop; they stop spinners, record the last page loaded, show messages, or
 * open the route timeline after a detail download. List rows change only through the loader, never
 * from broadcast payloads.
 */
package com.selveria.lt.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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

public class MyFavedRouteActivity extends FragmentActivity implements View.OnClickListener,LoaderManager.LoaderCallbacks<Cursor>{

	private static final String TAG = "MyFavedRouteActivity";
	private LayoutInflater m_inflater;

	private PullToRefreshListView m_list;
	private FavRouteAdapter m_adapter;

	private LoadMoreButton m_footMore;
	private View m_footEmpty;
	private View m_loading;
	/**
	 * Last page the service reported as loaded; load-more asks for the next one, so after page 2
	 * completes it requests page 3.
	 */
	private int m_page = 1;

	/**
	 * Non-null only while the receiver is registered.
	 */
	private LocalBroadcastManager m_LocalBroadcastManager;
	private BroadcastReceiver m_Receiver;

	/** 数据获取 **/
	private static final String[] FAV_ROUTE_PROJECTION = new String[] {
		"_id",
		"route_id",
		"route_title",
		"route_start_date",
		"route_last_date",
		"route_day_count",
		"route_checkin_count",
		"route_fav_count",
		"route_counties",
		"user_id",
		"user_nickname",
		"user_avatar"
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initListView();
	}

	@Override
	public void onStart(){
		super.onStart();
		// Registering before the fetch ensures the DONE or ERROR broadcast for this refresh has a
		// receiver.
		registerBroadcast();
		updateMyFavRoute();
	}

	private void updateMyFavRoute() {
		if(!Utils.NetworkUtils.isOnline(this)){
			return;
		}
		// Pulls only when online and AccountUtils reports the cached favourites need refreshing.
		// setRefreshing only shows the header; page 1 is fetched here.
		if(AccountUtils.needRefreshMyFav(this)){
			m_list.setRefreshing();
			doFetchFavRoute(1);
		}
	}

	@Override
	public void onStop(){
		// Broadcasts sent while the activity is stopped are missed, so the spinners below are
		// reset here instead of waiting for a result that will not arrive.
		unregisterBroadcast();
		//解决可能的错误
		m_loading.setVisibility(View.GONE);
		m_list.onRefreshComplete();
		m_footMore.finishLoading();
		super.onStop();
	}


	private void initView(){
		setContentView(R.layout.activity_my_fav_route);
		m_inflater = LayoutInflater.from(this);
		findViewById(R.id.button_goback).setOnClickListener(this);
		m_loading = findViewById(R.id.loading);
		m_list = (PullToRefreshListView)findViewById(R.id.listMyFavedRoute);
	}


	private void initListView(){
		ListView actualListView = m_list.getRefreshableView();
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> list, View view, int position,long id) {
				// Position 0 is the pull-to-refresh header, so list positions run one ahead of
				// adapter rows: position 3 reads cursor row 2.
				if(position == 0){
					return;//忽略从head钓上来的点击
				}
				//查看线路
				Cursor cursor = (Cursor)m_adapter.getItem(position-1);
				int routeId = cursor.getInt(cursor.getColumnIndex("route_id"));
				// The route detail is downloaded first; the timeline opens when
				// ACTION_DOWN_ROUTE_DETAIL_DONE arrives.
				dofetchRoute(routeId);
			}
		});

		m_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down always restarts from page 1.
				doFetchFavRoute(1);
			}

		});

		actualListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> list, View view, int position,long id) {
				if(position==0){
					return false;
				}
				Cursor cursor = (Cursor) m_adapter.getItem(position-1);
				int routeId = cursor.getInt(cursor.getColumnIndex("route_id"));
				int userId = cursor.getInt(cursor.getColumnIndex("user_id"));
				showRouteOption(userId,routeId);
				// Returning true consumes the long press.
				return true;
			}
		});

		View v = m_inflater.inflate(R.layout.listfoot_fav_route_empty, null);
		m_footEmpty = v.findViewById(R.id.container_foot_empty);
		// Both footers are added as unselectable, so they are kept out of the item click handling
		// above.
		actualListView.addFooterView(v, null, false);

		v = m_inflater.inflate(R.layout.listfoot_widget_more, null);
		v.setBackgroundResource(R.color.app_background_color);
		m_footMore = (LoadMoreButton)v.findViewById(R.id.button_more);
		m_footMore.setLoadmoreHandler(new LoadMoreButton.LoadMoreHandler(){
			@Override
			public void loadMore() {
				doFetchFavRoute(m_page+1);
			}
		});
		// Hidden until onLoadFinished finds at least one row.
		m_footMore.setVisibility(View.GONE);
		actualListView.addFooterView(v, null, false);

		m_adapter = new FavRouteAdapter(this);
		m_list.setAdapter(m_adapter);
		// Uses loader id 0; the first cursor arrives in onLoadFinished.
		getSupportLoaderManager().initLoader(0, null, this);

	}

	/**
	 * 显示路线长按选项
	 * @param routeId
	 */
	protected void showRouteOption(final int userId,final int routeId) {
		CharSequence[] items = {"查看作者","取消收藏"};
		AlertDialog routeLongClickActionDialog = new AlertDialog.Builder(this)
		.setTitle("路线选项")
		.setItems(items, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if(item == 0){
					dofetchUser(userId);
				}else if(item==1){
					// The removal runs in RouteService, which reports the outcome as
					// ACTION_DELETE_FAV_ROUTE_DONE or ACTION_DELETE_FAV_ROUTE_ERROR.
					Intent i = new Intent(MyFavedRouteActivity.this,RouteService.class);
					i.setAction("com.selveria.lt.action.ACTION_DELETE_FAV_ROUTE");
					i.putExtra("com.selveria.lt.extra.rid", routeId);
					startService(i);
				}
			}}).create();
		routeLongClickActionDialog.show();
	}

	private void dofetchUser(int userId) {
		showMessage("下载用户资料");
	}


	private void dofetchRoute(int routeId){
		// The overlay stays until a detail DONE or ERROR broadcast, onLoadFinished or onStop hides
		// it.
		m_loading.setVisibility(View.VISIBLE);
		Intent i = new Intent(MyFavedRouteActivity.this,RouteService.class);
		i.setAction("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL");
		i.putExtra("com.selveria.lt.extra.rid", routeId);
		startService(i);
	}


	private void doFetchFavRoute(int page){
		Intent intent = new Intent(MyFavedRouteActivity.this, RouteService.class);
		intent.setAction("com.selveria.lt.action.ACTION_DOWN_FAV_ROUTE");
		// Pages start at 1; the DONE handler reads the page back from its extras and falls back to
		// 1.
		intent.putExtra("com.selveria.lt.extra.page", page);
		startService(intent);
	}

	private void registerBroadcast(){
		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_FAV_ROUTE_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_FAV_ROUTE_ERROR");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_ERROR");
		filter.addAction("com.selveria.lt.action.ACTION_DELETE_FAV_ROUTE_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_DELETE_FAV_ROUTE_ERROR");
		m_Receiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				// The first if/else handles list fetches and the second chain handles deletes and
				// detail downloads; each action matches at most one branch.
				if(intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_FAV_ROUTE_DONE")){
					m_list.onRefreshComplete();
					m_footMore.finishLoading();
					// A DONE broadcast without the page extra resets m_page to 1.
					m_page = intent.getIntExtra("com.selveria.lt.extra.page", 1);
				}else if(intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_FAV_ROUTE_ERROR")){
					showMessage(intent.getStringExtra("com.selveria.lt.extra.message"));
					m_list.onRefreshComplete();
					m_footMore.finishLoading();
				}
				if(intent.getAction().equals("com.selveria.lt.action.ACTION_DELETE_FAV_ROUTE_DONE")){
					showMessage("删除成功");
				}else if(intent.getAction().equals("com.selveria.lt.action.ACTION_DELETE_FAV_ROUTE_ERROR")){
					showMessage("删除失败，请稍后重试");
				}else
				if(intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_DONE")){
					m_loading.setVisibility(View.GONE);
					// The result intent is copied with its extras and retargeted, so
					// RouteTimeLineActivity receives whatever route data the service attached;
					// has_sync tells it the route detail was just downloaded.
					startActivity(new Intent(intent).setClass(MyFavedRouteActivity.this, RouteTimeLineActivity.class)
							.putExtra("com.selveria.lt.extra.has_sync", true));
				}else if(intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_ROUTE_DETAIL_ERROR")){
					m_loading.setVisibility(View.GONE);
					showMessage(intent.getStringExtra("com.selveria.lt.extra.message"));
				}
			}

		};
		m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);
	}

	private void unregisterBroadcast(){
		// Guards against unregistering when onStart never registered a receiver.
		if(m_LocalBroadcastManager!=null){
			m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
		}
		m_LocalBroadcastManager = null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A null selection returns every favourite, and fav_time DESC puts the most recently
		// favourited route first.
		return new CursorLoader(this,
				SelveriaContract.FavRoutes.CONTENT_URI,
				FAV_ROUTE_PROJECTION,
				null,
				null,
				"fav_time DESC");
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		m_adapter.changeCursor(cursor);
		m_loading.setVisibility(View.GONE);
		m_list.setVisibility(View.VISIBLE);
		// An empty table shows the empty footer and hides load-more; any rows reverse that.
		if(cursor.getCount()==0){
			m_footEmpty.setVisibility(View.VISIBLE);
			m_footMore.setVisibility(View.GONE);
		}else{
			m_footEmpty.setVisibility(View.GONE);
			m_footMore.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor stops the adapter from reading one that the loader is about to
		// close.
		m_adapter.changeCursor(null);
	}


	private class FavRouteAdapter extends CursorAdapter{

		private static final String TAG = "FavRouteAdapter";
		/**
		 * Column positions are looked up once per cursor in changeCursor and reused by bindView
		 * for every row.
		 */
		private int colTitle;
		private int colStartDate;
		private int colLastDate;
		private int colFavCount;
		private int colCheckinCount;
		private int colCounties;


		private void findColumnIndexes(Cursor cursor) {
			// A null cursor keeps the previous indexes, which are not read until a real cursor is
			// bound.
			if(cursor!=null){
				colTitle = cursor.getColumnIndex("route_title");
				colStartDate = cursor.getColumnIndex("route_start_date");
				colLastDate = cursor.getColumnIndex("route_last_date");
				colFavCount = cursor.getColumnIndex("route_fav_count");
				colCheckinCount = cursor.getColumnIndex("route_checkin_count");
				colCounties = cursor.getColumnIndex("route_counties");
			}
		}

		public FavRouteAdapter(Context context) {
			// Starts with no cursor and flags 0, so the adapter does no auto-requery and waits for
			// the loader.
			super(context, null, 0);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			// The indexes are refreshed right after the swap, so they are ready before the list
			// binds rows from the new cursor.
			findColumnIndexes(cursor);
		}


		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder)view.getTag();
			holder.txtTitle.setText(cursor.getString(colTitle));
			// The date field shows the span from the start date to the last date, as formatted by
			// TimeUtils.
			holder.txtStartDate.setText(TimeUtils.getDateSpan(cursor.getString(colStartDate),cursor.getString(colLastDate)));
			holder.txtCheckinCount.setText(cursor.getString(colCheckinCount));
			holder.txtFavCount.setText(cursor.getString(colFavCount));

			String counties = cursor.getString(colCounties);
			// Empty or null counties hide the field, so a recycled row does not keep the text of a
			// previous route.
			if(!TextUtils.isEmpty(counties)){
				holder.txtCounties.setText(counties);
				holder.txtCounties.setVisibility(View.VISIBLE);
			}else{
				holder.txtCounties.setVisibility(View.GONE);
			}
		}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = m_inflater.inflate(R.layout.row_route_common, null);
			ViewHolder holder = new ViewHolder();
			holder.txtTitle = (TextView)view.findViewById(R.id.txt_title);
			holder.txtStartDate = (TextView)view.findViewById(R.id.txt_start_date);
			holder.txtCheckinCount = (TextView)view.findViewById(R.id.txt_checkin_count);
			holder.txtFavCount = (TextView)view.findViewById(R.id.txt_fav_count);
			holder.txtCounties = (TextView)view.findViewById(R.id.txt_counties);

			// The holder is stored on the view so bindView can reach the TextViews without
			// repeating the lookups.
			view.setTag(holder);
			return view;
		}
	}

	private static class ViewHolder{
		TextView txtTitle;
		TextView txtStartDate;
		TextView txtCheckinCount;
		TextView txtFavCount;
		TextView txtCounties;
	}

	private void showMessage(String message){
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.button_goback:
			this.finish();
			break;
		}
	}



}
