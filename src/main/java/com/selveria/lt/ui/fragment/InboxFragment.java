/*
 * Shows the signed-in user's inbox from a content provider and requests network refreshes through
 * background services. Rows reach the list only through the CursorLoader's cursor.
 * doFetchUserMessage starts UserService with a page number, and that service answers with local
 * DONE or ERROR broadcasts. Those broadcasts only stop the spinners and record the page. Tapping a
 * checkin message starts CheckinService, and its DONE broadcast is forwarded to
 * CheckinDetailActivity. The receiver is registered only between onStart and onStop. initListView
 * runs in onActivityCreated, after onCreateView has set m_list and m_inflater, which it depends
 * on.
 */
package com.selveria.lt.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selveria.lt.R;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.provider.SelveriaContract;
import com.selveria.lt.service.CheckinService;
import com.selveria.lt.service.UserService;
import com.selveria.lt.ui.CheckinDetailActivity;
import com.selveria.lt.ui.UserProfileActivity;
import com.selveria.lt.util.Constants;
import com.selveria.lt.util.TimeUtils;
import com.selveria.lt.util.Utils;
import com.selveria.lt.widget.LoadMoreButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class InboxFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "InboxFragment";
	private LayoutInflater m_inflater;
	private PullToRefreshListView m_list;

	private LocalBroadcastManager m_LocalBroadcastManager;
	private BroadcastReceiver m_Receiver;
	private UserMessageAdapter m_adapter;
	private View m_footEmpty;
	private LoadMoreButton m_footMore;
	/**
	 * Holds the last page number a DONE broadcast reported, so load-more requests the page after
	 * it. It starts at 1.
	 */
	private int m_page = 1;
	private View m_loading;
	private DisplayImageOptions m_optionsAvatar;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_inbox, container, false);
		m_list = (PullToRefreshListView) v.findViewById(R.id.list_inbox);
		m_loading = v.findViewById(R.id.loading);

		m_inflater = LayoutInflater.from(getActivity());

		m_optionsAvatar = new DisplayImageOptions.Builder().showStubImage(R.drawable.user)
				.showImageForEmptyUri(R.drawable.user).showImageOnFail(R.drawable.user).cacheInMemory(true)
				.cacheOnDisc(true).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initListView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering before the fetch means a DONE or ERROR from the fetch started on the next
		// line can reach this fragment.
		registerBroadcast();
		updateUserMessage();
	}

	@Override
	public void onStop() {
		// The receiver is unregistered in this method, so a DONE or ERROR broadcast sent after
		// stop never arrives. Clearing both spinners and the load-more button here keeps them from
		// staying on when the fragment returns.
		m_loading.setVisibility(View.GONE);
		m_list.onRefreshComplete();
		m_footMore.finishLoading();
		unregisterBroadcast();
		super.onStop();
	}

	private void updateUserMessage() {
		// Only refresh when online and the account says messages are stale. setRefreshing only
		// shows the header; page 1 is fetched here.
		if (Utils.NetworkUtils.isOnline(getActivity())) {
			if (AccountUtils.needRefreshMyMessage(getActivity())) {
				m_list.setRefreshing();
				doFetchUserMessage(1);
			}
		}
	}

	// ----- begin register broadcast
	private void registerBroadcast() {
		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_USER_MESSAGE_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_USER_MESSAGE_ERROR");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_CHECKIN_DETAIL_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_DOWN_CHECKIN_DETAIL_ERROR");

		m_Receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_USER_MESSAGE_DONE")) {
					m_list.onRefreshComplete();
					m_footMore.finishLoading();
					// If the extra is missing the page falls back to 1. For example, a DONE
					// carrying page 3 makes the next load-more ask for page 4.
					m_page = intent.getIntExtra("com.selveria.lt.extra.page", 1);

				} else if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_USER_MESSAGE_ERROR")) {
					showMessage(intent.getStringExtra("com.selveria.lt.extra.message"));
					m_list.onRefreshComplete();
					m_footMore.finishLoading();

				} else if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_CHECKIN_DETAIL_DONE")) {
					m_loading.setVisibility(View.GONE);
					// Copying the broadcast intent keeps its action and every extra the service
					// attached. setClass then turns the copy into an explicit intent for the
					// detail screen, which receives the checkin data without another lookup.
					startActivity(new Intent(intent).setClass(getActivity(), CheckinDetailActivity.class));

				} else if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_CHECKIN_DETAIL_ERROR")) {
					m_loading.setVisibility(View.GONE);
					showMessage(intent.getStringExtra("com.selveria.lt.extra.message"));
				}
			}
		};

		m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);
	}

	/**
	 * The null check lets this run safely when no receiver is registered. Clearing the manager
	 * afterwards makes a second call a no-op.
	 */
	private void unregisterBroadcast() {
		if (m_LocalBroadcastManager != null) {
			m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
		}
		m_LocalBroadcastManager = null;
	}

	private void initListView() {
		ListView actualListView = m_list.getRefreshableView();

		m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions here count one entry ahead of the adapter's rows, so position 0 is
				// ignored and position 1 reads adapter item 0. The source type and id decide what,
				// if anything, opens.
				if (position != 0) {
					Cursor cursor = (Cursor) m_adapter.getItem(position - 1);
					int sourceType = cursor.getInt(cursor.getColumnIndex("source_type"));
					long sourceId = cursor.getLong(cursor.getColumnIndex("source_id"));
					navigateToSource(sourceType, sourceId);
				}
			}
		});

		m_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull always restarts at page 1. The page in the resulting DONE broadcast then
				// resets m_page.
				doFetchUserMessage(1); // start with 1
			}
		});

		// list foot
		View v = m_inflater.inflate(R.layout.listfoot_inbox_empty, null);
		m_footEmpty = v.findViewById(R.id.container_foot_empty);
		// Both footers are added as non-selectable, so taps on them never reach the item click
		// handler. They are added before setAdapter further down, because older platform versions
		// reject footers added after an adapter is set.
		actualListView.addFooterView(v, null, false);

		v = m_inflater.inflate(R.layout.listfoot_widget_more, null);
		v.setBackgroundResource(R.color.app_background_color);

		m_footMore = (LoadMoreButton) v.findViewById(R.id.button_more);

		m_footMore.setLoadmoreHandler(new LoadMoreButton.LoadMoreHandler() {
			@Override
			public void loadMore() {
				// Asks for the page after the last one confirmed. While a request is pending,
				// m_page is unchanged, so a repeated tap asks for the same page again.
				doFetchUserMessage(m_page + 1);
			}
		});
		// Stays hidden until onLoadFinished sees at least one row.
		m_footMore.setVisibility(View.GONE);
		actualListView.addFooterView(v, null, false);

		m_adapter = new UserMessageAdapter(getActivity());
		m_list.setAdapter(m_adapter);

		// Starts the loader last, because onLoadFinished touches m_adapter, m_footEmpty and
		// m_footMore, and all of them must exist by then. Loader id 0 is the only one this
		// fragment uses.
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * When the fragment is detached there is no context, and the request is dropped without
	 * notice. The page travels to UserService as an intent extra.
	 */
	private void doFetchUserMessage(int page) {
		Context context = getActivity();
		if (context != null) {
			Intent intent = new Intent(getActivity(), UserService.class);
			intent.setAction("com.selveria.lt.action.ACTION_DOWN_USER_MESSAGE");
			intent.putExtra("com.selveria.lt.extra.page", page);
			context.startService(intent);
		}
	}

	protected void navigateToSource(int sourceType, long sourceId) {
		// Only a checkin source opens anything. Other types are ignored.
		switch (sourceType) {
		case Constants.MESSAGE_SOURCE_TYPE.CHECKIN:
			dofetchCheckin(sourceId);
			break;
		default:
			break;
		}
	}

	private void dofetchCheckin(long sourceId) {
		// The overlay spinner stays up until a CHECKIN_DETAIL DONE or ERROR broadcast arrives, or
		// until onStop hides it.
		m_loading.setVisibility(View.VISIBLE);
		Intent i = new Intent(getActivity(), CheckinService.class);
		i.setAction("com.selveria.lt.action.ACTION_DOWN_CHECKIN_DETAIL");
		i.putExtra("com.selveria.lt.extra.cid", sourceId);
		getActivity().startService(i);
	}

	/**
	 * Created without a cursor, so it shows nothing until the loader delivers one. Column indexes
	 * are cached per cursor so bindView skips name lookups. Cursors must come in through
	 * changeCursor, the only place the cache is refreshed.
	 */
	private class UserMessageAdapter extends CursorAdapter {

		public UserMessageAdapter(Context context) {
			super(context, null, 0);
		}

		private int colTime;
		private int colType;
		private int colUserId;
		private int colUserNickname;
		private int colSenderAvatar;

		private int colSourceId;
		private int colContentId;
		private int colReContent;
		private int colBodyContent;
		private int colSourceType;

		private void findColumnIndexes(Cursor cursor) {
			// A null cursor leaves the old indexes in place. No rows are bound without a cursor,
			// so they go unused.
			if (cursor != null) {
				colTime = cursor.getColumnIndex("add_time");
				colType = cursor.getColumnIndex("type");
				colUserId = cursor.getColumnIndex("user_id");
				colUserNickname = cursor.getColumnIndex("user_nickname");
				colSenderAvatar = cursor.getColumnIndex("user_avatar");

				colSourceId = cursor.getColumnIndex("source_id");
				colContentId = cursor.getColumnIndex("content_id");

				colReContent = cursor.getColumnIndex("re_content");
				colBodyContent = cursor.getColumnIndex("content");

				colSourceType = cursor.getColumnIndex("source_type");
			}
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			findColumnIndexes(cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();

			// These are final because the click listeners created below capture them. Each bind
			// replaces the listeners with ones holding this row's values, which keeps recycled
			// rows from opening the wrong user.
			final int userId = cursor.getInt(colUserId);
			final String userNickname = cursor.getString(colUserNickname);
			int messageType = cursor.getInt(colType);

			final long sourceId = cursor.getLong(colSourceId);
			final long contentId = cursor.getLong(colContentId);
			final int sourceType = cursor.getInt(colSourceType);
			final String avatarUrl = cursor.getString(colSenderAvatar);

			holder.txtNickname.setText(userNickname);
			holder.txtNickname.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), UserProfileActivity.class)
							.putExtra("com.selveria.lt.extra.uid", userId)
							.putExtra("com.selveria.lt.extra.user_nickname", userNickname)
							.putExtra("com.selveria.lt.extra.user_avatar", avatarUrl));
				}
			});

			// The raw add_time string goes straight to timeAgo for a relative time label.
			holder.txtTime.setText(TimeUtils.timeAgo(cursor.getString(colTime)));
			holder.txtContent.setText(cursor.getString(colBodyContent));

			// No loading listener is needed. The avatar options show the default user drawable for
			// an empty URL, during loading and on failure.
			imageLoader.displayImage(avatarUrl, holder.imageAvatar, m_optionsAvatar, null);
			holder.imageAvatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), UserProfileActivity.class)
							.putExtra("com.selveria.lt.extra.uid", userId)
							.putExtra("com.selveria.lt.extra.user_nickname", userNickname)
							.putExtra("com.selveria.lt.extra.user_avatar", avatarUrl));
				}
			});

			String source = cursor.getString(colReContent);

			// A null or empty re_content hides the quoted source line. Otherwise the line is
			// prefixed with the label for the message type; see buildSource.
			if (!TextUtils.isEmpty(source)) {
				holder.txtSource.setText(buildSource(messageType, source));
				holder.txtSource.setVisibility(View.VISIBLE);
			} else {
				holder.txtSource.setVisibility(View.GONE);
			}

			holder.buttonReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Connectivity is checked when the reply button is tapped, not when the row is
					// bound, so a row bound offline still works once the device is back online.
					if (Utils.NetworkUtils.isOnline(getActivity())) {
						openReply(sourceType, sourceId, contentId, userId, userNickname);
					} else {
						showMessage(getResources().getString(R.string.network_error));
					}
				}
			});
		}

		protected void openReply(int sourceType, long sourceId, long contentId, int userId, String userNickname) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			// Always a reply to a comment; sourceType is not forwarded.
			ReplyFragment.newInstance(Constants.REPLY.TO_CHECKIN_COMMENT, sourceId, contentId, userId, userNickname).show(ft,
					"dialog");
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The ViewHolder stored in the view's tag lets bindView reuse these lookups each time
			// a row is recycled.
			View view = m_inflater.inflate(R.layout.row_user_message, null);

			ViewHolder holder = new ViewHolder();

			holder.imageAvatar = (ImageView) view.findViewById(R.id.image_user_avatar);
			holder.txtNickname = (TextView) view.findViewById(R.id.txt_user_name);
			holder.txtTime = (TextView) view.findViewById(R.id.txt_time);
			holder.txtContent = (TextView) view.findViewById(R.id.txt_content);
			holder.txtSource = (TextView) view.findViewById(R.id.txt_source);
			holder.buttonReply = (Button) view.findViewById(R.id.button_reply);

			view.setTag(holder);
			return view;
		}
	}

	private static class ViewHolder {
		ImageView imageAvatar;
		TextView txtNickname;
		TextView txtTime;
		TextView txtContent;
		TextView txtSource;
		Button buttonReply;
	}

	// ---- cursor loader
	private static final String[] USER_MESSAGE_PROJECTION = new String[] { "_id", "message_id",
			"add_time", "type", "user_id", "user_nickname",
			"user_avatar", "re_content", "content_id", "content",
			"source_id", "source_type", };

	/**
	 * Queries the whole user-messages table with no selection, newest first. The projection
	 * includes _id, which CursorAdapter requires. It also includes every column findColumnIndexes
	 * looks up; a column left out would come back as index -1 in bindView.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri baseUri = SelveriaContract.UserMessages.CONTENT_URI;
		return new CursorLoader(getActivity(), baseUri, USER_MESSAGE_PROJECTION, null, null,
				"add_time DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Rebinding through changeCursor also refreshes the cached column indexes before any rows
		// are drawn.
		m_adapter.changeCursor(cursor);

		m_loading.setVisibility(View.GONE);
		m_list.setVisibility(View.VISIBLE);

		// An empty table shows the empty-inbox footer and hides load-more. With one or more rows
		// it is the reverse.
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
		// Drops the adapter's reference to the loader's cursor so it is not read after the loader
		// releases it.
		m_adapter.changeCursor(null);
	}

	private void showMessage(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	// messages type

	public String getMessageTypeLabel(int messageType) {
		String s;
		// Types 1 and 2 each have their own label. Every other value, including 0 and negative
		// numbers, gets the generic label.
		switch (messageType) {
		case 1:
			s = "评论我的游记";
			break;
		case 2:
			s = "回复我的评论";
			break;
		default:
			s = "发来的消息";
			break;

		}
		return s;
	}

	public String buildSource(int messageType, String source) {
		// Joins the type label, a colon and a space, and the quoted text. For type 2 and source
		// "abc", the result is the type-2 label followed by ": abc".
		return new StringBuilder().append(getMessageTypeLabel(messageType)).append(": ").append(source).toString();
	}

}
