/*
 * Shows the signed-in user's routes from the local content provider and asks RouteService to
 * refresh them page by page. A CursorLoader queries the routes whose user_id matches the account,
 * newest route_publish first, and hands each cursor to MyRouteAdapter, whose changeCursor caches
 * the column indexes that bindView then reads. Pull-to-refresh, the load-more footer and onStart
 * all start the service with a page number, and only the local broadcasts it sends back end the
 * spinners and update m_page. The receiver is registered from onStart to onStop. Tapping a row
 * either opens its timeline or, in mode 2, stores it as the current route and returns it to the
 * caller.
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

public class MyRouteActivity extends FragmentActivity implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "MyRouteActivity";
    /**
     * Columns the loader asks for. The click handlers and the adapter look columns up by name with
     * getColumnIndex rather than by position, so the order of this array does not affect them.
     */
    private static final String[] MY_ROUTE_PROJECTION = {
            "_id", // 0
            "route_id", // 1
            "route_title", // 2
            "route_counties", // 3
            "route_start_date", // 4
            "route_day_count", // 5
            "route_checkin_count", // 6
            "route_fav_count", // 7
            "user_id", // 8
            "user_nickname", // 9
            "user_avatar", // 10
            "route_start_date", // 11
            "route_last_date", // 12
            "route_publish", // 13
            "route_day_count", // 14
            "route_checkin_count", // 15
            "route_fav_count", // 16
            "route_counties", // 17
            "is_fav", // 18
    };
    private PullToRefreshListView m_list;
    /**
     * Last page the service reported as downloaded. It starts at 0 and is set only from the done
     * broadcast, so load more asks for m_page + 1; after page 2 is reported, it requests page 3.
     */
    protected int m_page;
    /**
     * CursorAdapter fed only by the loader callbacks; the item listeners read the tapped row from
     * it.
     */
    protected MyRouteAdapter m_adapter;
    /**
     * Footer that fetches the next page; it is hidden while the loader returns no rows.
     */
    private LoadMoreButton m_footMore;
    private LayoutInflater m_inflater;
    /**
     * Non-null only between registerBroadcast and unregisterBroadcast, which is how
     * unregisterBroadcast knows whether a receiver is registered.
     */
    private LocalBroadcastManager m_LocalBroadcastManager;
    private BroadcastReceiver m_Receiver;
    /**
     * Footer container shown only when the loader returns no rows.
     */
    private View m_footEmpty;
    // 1: open the route timeline, 2: pick the route as current and return it
    private int m_mode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Mode comes from the launching intent; without the extra the screen opens timelines.
        m_mode = getIntent().getIntExtra("mode", 1);
        super.onCreate(savedInstanceState);
        // initView must run first, because initListView uses the m_list and m_inflater that it
        // sets.
        initView();
        initListView();
    }

    private void initView() {
        // UI
        setContentView(R.layout.activity_my_route);
        m_inflater = LayoutInflater.from(this);
        findViewById(R.id.button_goback).setOnClickListener(this);
        findViewById(R.id.button_add).setOnClickListener(this);
        m_list = (PullToRefreshListView) findViewById(R.id.listMyRoute);
    }

    /**
     * Wires the row listeners, the pull-to-refresh and load-more triggers, the two footers and the
     * adapter, then starts loader 0, whose callbacks are this activity.
     */
    private void initListView() {
        ListView actualListView = m_list.getRefreshableView();
        actualListView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapter,
                            View view, int position, long id) {
                        // List position 0 is not a route row here, so positions are shifted by one
                        // into the adapter; list position 3 reads adapter row 2.
                        if (position != 0) {
                            Cursor cursor = (Cursor) m_adapter
                                    .getItem(position - 1);
                            // Only the id and title are passed on to the dialog; the cursor itself
                            // is not kept past this call.
                            final int routeId = cursor.getInt(cursor
                                    .getColumnIndex("route_id"));
                            final String routeTitle = cursor.getString(cursor
                                    .getColumnIndex("route_title"));
                            showRouteOption(routeId, routeTitle);
                        }
                        // Returning true consumes the long press, so the normal click does not
                        // follow.
                        return true;
                    }
                });

        // Same position shift as the long press; what a tap does depends on m_mode, set in
        // onCreate.
        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view,
                    int position, long id) {
                if (position != 0) {
                    Cursor cursor = (Cursor) m_adapter.getItem(position - 1);
                    switch (m_mode) {
                    case 1:
                        // Copies every displayed field of the row into extras, reading each column
                        // by name; is_fav travels as an int.
                        startActivity(new Intent(MyRouteActivity.this,
                                RouteTimeLineActivity.class)
                                .putExtra(
                                        "com.selveria.lt.extra.rid",
                                        cursor.getInt(cursor
                                                .getColumnIndex("route_id")))
                                .putExtra(
                                        "com.selveria.lt.extra.route_title",
                                        cursor.getString(cursor
                                                .getColumnIndex("route_title")))
                                .putExtra(
                                        "com.selveria.lt.extra.uid",
                                        cursor.getInt(cursor
                                                .getColumnIndex("user_id")))
                                .putExtra(
                                        "com.selveria.lt.extra.user_nickname",
                                        cursor.getString(cursor
                                                .getColumnIndex("user_nickname")))
                                .putExtra(
                                        "com.selveria.lt.extra.user_avatar",
                                        cursor.getString(cursor
                                                .getColumnIndex("user_avatar")))
                                .putExtra(
                                        "com.selveria.lt.extra.route_start_date",
                                        cursor.getString(cursor
                                                .getColumnIndex("route_start_date")))
                                .putExtra(
                                        "com.selveria.lt.extra.route_last_date",
                                        cursor.getString(cursor
                                                .getColumnIndex("route_last_date")))
                                .putExtra(
                                        "com.selveria.lt.extra.route_publish",
                                        cursor.getString(cursor
                                                .getColumnIndex("route_publish")))
                                .putExtra(
                                        "com.selveria.lt.extra.route_day_count",
                                        cursor.getInt(cursor
                                                .getColumnIndex("route_day_count")))
                                .putExtra(
                                        "com.selveria.lt.extra.checkin_count",
                                        cursor.getInt(cursor
                                                .getColumnIndex("route_checkin_count")))
                                .putExtra(
                                        "com.selveria.lt.extra.fav_route_count",
                                        cursor.getInt(cursor
                                                .getColumnIndex("route_fav_count")))
                                .putExtra(
                                        "com.selveria.lt.extra.route_counties",
                                        cursor.getString(cursor
                                                .getColumnIndex("route_counties")))
                                .putExtra(
                                        "com.selveria.lt.extra.is_fav",
                                        cursor.getInt(cursor
                                                .getColumnIndex("is_fav"))));
                        break;
                    case 2:
                        // Records the route as the account's current route, then returns its id
                        // and title to the caller as RESULT_OK before closing.
                        AccountUtils.setCurrentRoute(MyRouteActivity.this, 
                        		cursor.getInt(cursor.getColumnIndex("route_id")),
                                cursor.getString(cursor.getColumnIndex("route_title"))
                                );
                        setResult(
                                RESULT_OK,
                                new Intent()
                                        .putExtra(
                                                "com.selveria.lt.extra.rid",
                                                cursor.getInt(cursor
                                                        .getColumnIndex("route_id")))
                                        .putExtra(
                                                "com.selveria.lt.extra.route_title",
                                                cursor.getString(cursor
                                                        .getColumnIndex("route_title"))));
                        finish();
                        break;
                    }
                }
            }
        });
        // Set a listener to be invoked when the list is refreshed.
        m_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull always restarts from page 1; m_page changes only when the done broadcast
                // arrives.
                doFetchMyRoute(1);
            }
        });
        // listfoot empty
        View emptyView = m_inflater.inflate(R.layout.listfoot_my_route_empty,
                null);
        // Only the inner container is toggled; the footer row itself stays in the list.
        m_footEmpty = emptyView.findViewById(R.id.container_foot_empty);
        m_footEmpty.setVisibility(View.GONE);
        actualListView.addFooterView(emptyView, null, false);
        // listfoot more
        View moreView = m_inflater.inflate(R.layout.listfoot_widget_more, null);
        m_footMore = (LoadMoreButton) moreView.findViewById(R.id.button_more);
        m_footMore.setLoadmoreHandler(new LoadMoreButton.LoadMoreHandler() {

            @Override
            public void loadMore() {
                // Requests the page after the last one reported done; before any report m_page is
                // 0, so the first load more asks for page 1.
                doFetchMyRoute(m_page + 1);
            }
        });
        actualListView.addFooterView(moreView, null, false);
        // Stays hidden until onLoadFinished sees at least one row.
        m_footMore.setVisibility(View.GONE);
        // adapter
        m_adapter = new MyRouteAdapter(this);
        m_list.setAdapter(m_adapter);
        // Started last, once the adapter and footers exist, because onLoadFinished touches all of
        // them.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Offers rename and delete for a long-pressed route; item 0 renames and item 1 deletes,
     * matching the order of items.
     */
    protected void showRouteOption(final int routeId, final String routeTitle) {
        final CharSequence[] items = { "修改标题", "删除" };
        AlertDialog routeOptionDialog = new AlertDialog.Builder(this)
                .setTitle("路线选项")
                .setItems(items, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            changeRouteTitle(routeId, routeTitle);
                        } else if (item == 1) {
                            deleteRoute(routeId);
                        }
                    }
                }).create();
        routeOptionDialog.show();
    }

    /**
     * Only asks the service to delete. The outcome comes back as ACTION_DELETE_ROUTE_DONE or
     * ACTION_DELETE_ROUTE_ERROR and is shown as a toast by the receiver.
     */
    protected void deleteRoute(int routeId) {
        Intent i = new Intent(this, RouteService.class);
        i.setAction("com.selveria.lt.action.ACTION_DELETE_ROUTE");
        i.putExtra("com.selveria.lt.extra.rid", routeId);
        startService(i);
    }

    /**
     * Renaming happens in RenameRouteActivity; this screen asks for no result back from it.
     */
    protected void changeRouteTitle(int routeId, String routeTitle) {
        Intent i = new Intent(this, RenameRouteActivity.class);
        i.putExtra("com.selveria.lt.extra.rid", routeId);
        i.putExtra("com.selveria.lt.extra.route_title", routeTitle);
        startActivity(i);
    }

    /**
     * Starts RouteService for one page of the user's routes without waiting; completion arrives
     * only as a local broadcast.
     */
    private void doFetchMyRoute(int page) {
        Intent intent = new Intent(this, RouteService.class);
        intent.setAction("com.selveria.lt.action.ACTION_DOWN_USER_ROUTE");
        intent.putExtra("com.selveria.lt.extra.page", page);
        startService(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered before the fetch starts, so the done or error broadcast for
        // that fetch can be caught.
        registerBroadcast();
        updateMyRoute();
    }

    private void updateMyRoute() {
        // Fetches only when online and the account marks the list as stale, from page 1 as a
        // pull does.
        if (Utils.NetworkUtils.isOnline(this) && AccountUtils.needRefreshMyRoute(this)) {
            doFetchMyRoute(1);
        }
    }

    @Override
    public void onStop() {
        unregisterBroadcast();
		// Stops any spinner still running, and resets the load-more button, because the completion
		// broadcast will not be delivered once the receiver is gone.
		m_list.onRefreshComplete();
		m_footMore.finishLoading();
        super.onStop();
    }

    /**
     * A new receiver is created on each start. Both download outcomes stop the refresh spinner and
     * the load-more button, but only the done case updates m_page, which falls back to 1 when the
     * page extra is missing.
     */
    private void registerBroadcast() {
        m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selveria.lt.action.ACTION_DOWN_USER_ROUTE_DONE");
        filter.addAction("com.selveria.lt.action.ACTION_DOWN_USER_ROUTE_ERROR");
        filter.addAction("com.selveria.lt.action.ACTION_DELETE_ROUTE_DONE");
        filter.addAction("com.selveria.lt.action.ACTION_DELETE_ROUTE_ERROR");
        m_Receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(
                        "com.selveria.lt.action.ACTION_DOWN_USER_ROUTE_DONE")) {
                    m_list.onRefreshComplete();
                    m_footMore.finishLoading();
                    m_page = intent.getIntExtra("com.selveria.lt.extra.page", 1);
                } else if (intent.getAction().equals(
                        "com.selveria.lt.action.ACTION_DOWN_USER_ROUTE_ERROR")) {
                    m_list.onRefreshComplete();
                    m_footMore.finishLoading();
                    // The error text comes from the broadcast's message extra.
                    showMessage(intent.getStringExtra("com.selveria.lt.extra.message"));
                } else if (intent.getAction().equals(
                        "com.selveria.lt.action.ACTION_DELETE_ROUTE_DONE")) {
                	showMessage("路线删除成功");
                } else if (intent.getAction().equals(
                        "com.selveria.lt.action.ACTION_DELETE_ROUTE_ERROR")) {
                	showMessage(intent.getStringExtra("com.selveria.lt.extra.message"));
                }
            }
        };
        m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);
    }

    private void unregisterBroadcast() {
        // The null check lets this run even if registerBroadcast never did, and clearing the field
        // afterwards makes a second call do nothing.
        if (m_LocalBroadcastManager != null) {
            m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
        }
        m_LocalBroadcastManager = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.button_goback:
            finish();
            break;
        case R.id.button_add:
            addRoute();
            break;
        default:
            break;
        }
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void addRoute() {
        startActivity(new Intent(this, NewRouteActivity.class));
    }

    /**
     * The selection puts the account's user id straight into the where clause and sorts by
     * route_publish descending, so the newest published route is at the top.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, SelveriaContract.UserRoutes.CONTENT_URI,
                MY_ROUTE_PROJECTION, "user_id" + "="
                        + AccountUtils.getUserId(this), null, "route_publish"
                        + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Swaps the new cursor in through the override that also refreshes the cached column
        // indexes.
        m_adapter.changeCursor(cursor);
        m_list.setVisibility(View.VISIBLE);
        // An empty result shows the empty footer and hides load more, since there is nothing to
        // page past; any rows show load more instead.
        if (cursor.getCount() == 0) {
            // Resource 0 clears the list's background.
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
        // Drops the cursor when the loader is reset; findColumnIndexes skips null, so the old
        // indexes stay until the next cursor arrives.
        m_adapter.changeCursor(null);
    }

    private static class ViewHolder {
        TextView txtTitle;
        TextView txtStartDate;
        TextView txtCheckinCount;
        TextView txtFavCount;
        TextView txtCounties;
    }

    /**
     * Binds one route row per cursor position; column indexes are looked up once per cursor in
     * changeCursor instead of on every bind.
     */
    private class MyRouteAdapter extends CursorAdapter {
        private static final String TAG = "MyRouteAdapter";
        /**
         * Column indexes in the current cursor, valid only after changeCursor has seen a non-null
         * cursor.
         */
        private int colTitle;
        private int colStartDate;
        private int colLastDate;
        private int colCheckinCount;
        private int colFavCount;
        private int colCounties;
        private int colIsFaved;

        private void findColumnIndexes(Cursor cursor) {
            if (cursor != null) {
                colTitle = cursor.getColumnIndex("route_title");
                colStartDate = cursor.getColumnIndex("route_start_date");
                colLastDate = cursor.getColumnIndex("route_last_date");
                colCheckinCount = cursor.getColumnIndex("route_checkin_count");
                colCounties = cursor.getColumnIndex("route_counties");
                colFavCount = cursor.getColumnIndex("route_fav_count");
                colIsFaved = cursor.getColumnIndex("is_fav");
            }
        }

        public MyRouteAdapter(Context context) {
            // Starts without a cursor and with flags 0, so the adapter registers no observer
            // itself and new data arrives only through changeCursor from the loader.
            super(context, null, 0);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            findColumnIndexes(cursor);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            // Reads through the cached indexes, which assumes changeCursor ran for this cursor.
            holder.txtTitle.setText(cursor.getString(colTitle));
            // The date line combines the start and last dates through TimeUtils.getDateSpan.
            holder.txtStartDate.setText(TimeUtils.getDateSpan(
                    cursor.getString(colStartDate),
                    cursor.getString(colLastDate)));
            holder.txtCheckinCount.setText(cursor.getString(colCheckinCount));
            holder.txtFavCount.setText(cursor.getString(colFavCount));
            // Only the value 1 shows the filled favourite icon; 0 or any other value shows the
            // empty one.
            int isFaved = cursor.getInt(colIsFaved);
            holder.txtFavCount.setCompoundDrawablesWithIntrinsicBounds(
                    isFaved == 1 ? R.drawable.ic_faved : R.drawable.ic_fav, 0,
                    0, 0);
            final String counties = cursor.getString(colCounties);
            // The counties line is hidden when the column is null or empty, and shown again when a
            // reused row gets a route that has counties.
            if (!TextUtils.isEmpty(counties)) {
                holder.txtCounties.setText(counties);
                holder.txtCounties.setVisibility(View.VISIBLE);
            } else {
                holder.txtCounties.setVisibility(View.GONE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewgroup) {
            // Inflates the shared route row and keeps its text views in a ViewHolder tag, which
            // bindView casts back instead of searching the view tree each time.
            final View view = m_inflater
                    .inflate(R.layout.row_route_common, null);
            final ViewHolder holder = new ViewHolder();
            holder.txtTitle = (TextView) view.findViewById(R.id.txt_title);
            holder.txtStartDate = (TextView) view
                    .findViewById(R.id.txt_start_date);
            holder.txtCheckinCount = (TextView) view
                    .findViewById(R.id.txt_checkin_count);
            holder.txtFavCount = (TextView) view.findViewById(R.id.txt_fav_count);
            holder.txtCounties = (TextView) view.findViewById(R.id.txt_counties);
            view.setTag(holder);
            return view;
        }
    }
}
