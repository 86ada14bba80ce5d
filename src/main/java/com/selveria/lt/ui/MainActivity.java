/*
 * Hosts the app's four main tabs in a FragmentTabHost, driven by a custom bottom bar of five
 * buttons, and starts side work at launch. onCreate builds the views, may show a level-up dialog,
 * checks the server for a newer version, binds LocationService and highlights the first tab, in
 * that order. initView must run first because the later steps use its views. Bottom-bar clicks
 * switch the tab and move the selected state, while the write button opens AddCheckinActivity
 * instead of a tab. The service binding lasts from onCreate to onDestroy and is tracked by
 * m_isBound.
 */
package com.selveria.lt.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selveria.lt.R;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.service.LocationService;
import com.selveria.lt.ui.fragment.InboxFragment;
import com.selveria.lt.ui.fragment.LatestCheckinListFragment;
import com.selveria.lt.ui.fragment.LevelUpFragment;
import com.selveria.lt.ui.fragment.MeFragment;
import com.selveria.lt.ui.fragment.NearbyPlaceFragment;
import com.selveria.lt.util.Constants;
import com.selveria.lt.util.HttpManager;
import com.selveria.lt.util.Utils;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements ServiceConnection,View.OnClickListener{



	@SuppressWarnings("unused")
	private static final String TAG = "MainActivity";

	/**
	 * True once bindService has registered the connection; onDestroy relies on it to unbind
	 * exactly once.
	 */
	protected boolean m_isBound = false;
	/**
	 * Set from the binder on connect and cleared on disconnect, so it is null until the service
	 * connects and may become null again later.
	 */
	private LocationService m_locationService;

	private LinearLayout m_bottombar;
	private RelativeLayout m_buttonFeed;
	private RelativeLayout m_buttonNearby;
	private RelativeLayout m_buttonWrite;
	private RelativeLayout m_buttonMessage;
	private RelativeLayout m_buttonMe;
	private TextView m_txtMessageCount;
	private FragmentTabHost m_tabHost;

	private Boolean isLevelUp;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to false, so a plain launch without the extra shows no level-up dialog.
		isLevelUp = getIntent().getBooleanExtra("com.selveria.lt.extra.is_level_up", false);
		initView();
		showLevelUp(isLevelUp);
		checkVersion();
		setupLocationService();
		setStartupTab();

	}

	private void setStartupTab(){
		hilitTabIndicator(0);
	}

	/**
	 * 显示升级信息
	 */
	private void showLevelUp(Boolean isLevelUp){
		if(isLevelUp){
			// The dialog shows the level AccountUtils has stored at the moment it is displayed.
			DialogFragment levelUpFragment = LevelUpFragment.newInstance(AccountUtils.getUserLevel(this));
			levelUpFragment.show(getSupportFragmentManager(), "dialog");
		}
	}

	/**
	 * 初始化定位服务
	 */
	private void setupLocationService(){
		Intent intent = new Intent(this, LocationService.class);
		// BIND_AUTO_CREATE creates the service if needed; the return value records whether the
		// binding was registered, which is what onDestroy checks.
		m_isBound = bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	private void initView(){
		setContentView(R.layout.activity_main);
		m_bottombar = ((LinearLayout)findViewById(R.id.bottombar));
		m_buttonFeed = (RelativeLayout)findViewById(R.id.tab_latest);
		m_buttonFeed.setOnClickListener(this);

		m_buttonNearby = (RelativeLayout)findViewById(R.id.tab_nearby);
		m_buttonNearby.setOnClickListener(this);

		m_buttonWrite = (RelativeLayout)findViewById(R.id.tab_write);
		m_buttonWrite.setOnClickListener(this);

		m_buttonMessage = (RelativeLayout)findViewById(R.id.tab_inbox);
		m_buttonMessage.setOnClickListener(this);

		m_buttonMe = (RelativeLayout)findViewById(R.id.tab_me);
		m_buttonMe.setOnClickListener(this);

		m_txtMessageCount = (TextView)findViewById(R.id.txt_count_text);

		// The unread badge reflects the count stored at creation time: 5 shows "5", while 0 hides
		// the badge entirely.
		int messageCount = AccountUtils.getMessageCount(this);
		if(messageCount > 0){
			m_txtMessageCount.setText(showMessageNumber(messageCount));
			m_txtMessageCount.setVisibility(View.VISIBLE);
		}else{
			m_txtMessageCount.setVisibility(View.GONE);
		}


		//初始化
		m_tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		// setup must come before addTab; tabs get indices 0 to 3 in the order they are added
		// (latest, nearby, inbox, me), and SwitchTab uses those indices.
		m_tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		m_tabHost.addTab(m_tabHost.newTabSpec("latest").setIndicator("latest"), LatestCheckinListFragment.class, null);
		m_tabHost.addTab(m_tabHost.newTabSpec("nearby").setIndicator("nearby"), NearbyPlaceFragment.class, null);
		m_tabHost.addTab(m_tabHost.newTabSpec("inbox").setIndicator("inbox"), InboxFragment.class, null);
		m_tabHost.addTab(m_tabHost.newTabSpec("me").setIndicator("me"), MeFragment.class, null);
	}


	/**
	 * Caps the badge text: 42 gives "42", while 100 or more gives "N+".
	 */
	private String showMessageNumber(int messageCount){
		return messageCount > 99 ? "N+" : String.valueOf(messageCount);
	}

	private void checkVersion() {
		// Offline launches skip the version check entirely.
		if(!Utils.NetworkUtils.isOnline(this)){
			return;
		}
		new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				String updateURL = null;
				try {
					String url = Constants.URL.VERSION;
					// Runs off the UI thread; the response is parsed as JSON with an integer
					// version and, when that is newer, a url string.
					String getResp = HttpManager.openUrl(url, "GET", null, null);
					JSONObject respJson = new JSONObject(getResp);
					int version = respJson.getInt("version");

					int currentVersion = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0).versionCode;
					// Compared with the installed versionCode: server 12 against installed 11
					// yields the url, and equal versions yield null. Any exception in the request,
					// the parsing or the package lookup also leaves null.
					if (version > currentVersion) {
						updateURL = respJson.getString("url");
					}

				} catch (Exception e) {
				}
				return updateURL;
			}

			@Override
			protected void onPostExecute(String result) {
				// A newer version is only logged; no prompt is shown.
				if (!TextUtils.isEmpty(result)) {
					Log.d(TAG, "new version at: " + result);
				}
			}

		}.execute();
	}


	@Override
	protected void onDestroy() {
		// Unbinds whenever bindService registered the connection, connected or not. The flag is
		// cleared so this cannot run twice.
		if(m_isBound){
			unbindService(this);
			m_isBound = false;
		}
		super.onDestroy();
	}


	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The cast assumes the binder came from LocationService's own binder class.
		LocationService.LocationBinder binder = (LocationService.LocationBinder) service;
		m_locationService = binder.getService();
		m_isBound = true;

	}


	@Override
	public void onServiceDisconnected(ComponentName className) {
		// The binding stays registered, and Android connects it again when the service restarts.
		m_locationService = null;
	}


	@Override
	public void onClick(View v) {
		// Tab indices and bar indices diverge from the inbox onward: tab 2 highlights bar child 3,
		// and tab 3 highlights bar child 4.
		switch (v.getId()) {
		case R.id.tab_latest:
			SwitchTab(0);
			hilitTabIndicator(0);
			break;

		case R.id.tab_nearby:
			SwitchTab(1);
			hilitTabIndicator(1);

			break;

		case R.id.tab_inbox:
			SwitchTab(2);
			hilitTabIndicator(3);
			// Opening the inbox hides the unread badge; the stored count is not changed here.
			hideMessageReminder();
			break;

		case R.id.tab_me:
			SwitchTab(3);
			hilitTabIndicator(4);
			break;

		case R.id.tab_write:
			// Writing opens a separate screen and leaves the current tab and highlight unchanged.
			startActivity(new Intent(this, AddCheckinActivity.class));
			break;
		default:
			break;
		}

	}

	private void hideMessageReminder(){
		m_txtMessageCount.setVisibility(View.GONE);
	}

	/**
	 * Clears the selected state on the first five bar children and then selects the child at
	 * index, so exactly one stays highlighted; index must be below the bar's child count.
	 */
	private void hilitTabIndicator(int index){
		//@formatter:off
		for(int i=0; i<5 ; i++){
			m_bottombar.getChildAt(i).setSelected(false);
		}
		m_bottombar.getChildAt(index).setSelected(true);
		//@formatter:on
	}

	private void SwitchTab(int index){
		m_tabHost.setCurrentTab(index);
	}

}
