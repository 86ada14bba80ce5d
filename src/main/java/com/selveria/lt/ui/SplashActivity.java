/*
 * Routes each launch. With no valid stored session it opens LoginActivity; otherwise it creates
 * the cache directories and checks whether AccountUtils says the profile is due for a refresh. If
 * it is due, UserService is asked to download it, and a local broadcast triggers the move to
 * MainActivity. If not, MainActivity opens at once. Both the done and the error reply end on
 * MainActivity, and only the done reply passes on the service's level-up flag.
 */
package com.selveria.lt.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.selveria.lt.R;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.account.SelveriaToken;
import com.selveria.lt.account.SelveriaTokenKeeper;
import com.selveria.lt.service.UserService;
import com.selveria.lt.util.Constants;

import java.io.File;

public class SplashActivity extends Activity {
	
	private static final String TAG = "SplashActivity";
	
	private LocalBroadcastManager m_LocalBroadcastManager;
	private BroadcastReceiver m_Receiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_splash);

		// 如果没有用户登录，开启登录界面
		SelveriaToken token = SelveriaTokenKeeper.readToken(this);
		// A start without a session finishes here, before any receiver is registered, which is why
		// onDestroy checks the manager for null.
		if (!token.isSessionValid()) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();

		} else {
			// 已登录，继续初始化工作
			setupBroadcast();
			
			ensureDirectoryExist();
			
			if (ensureProfileUpToDate()) {
				startMainActivity();
			}
		}
	}

	private void startMainActivity() {
		startMainActivity(false);
	}
	
	/**
	 * The flag reaches MainActivity as an extra. Every path that leaves this screen finishes it,
	 * so Back does not return here.
	 */
	private void startMainActivity(Boolean isLevelUp) {
		Intent i = new Intent(SplashActivity.this, MainActivity.class);
		i.putExtra("com.selveria.lt.extra.is_level_up", isLevelUp);
		startActivity(i);
		finish();
	}
	
	private void setupBroadcast() {
		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);
	
		IntentFilter myFilter = new IntentFilter();
		myFilter.addAction("com.selveria.lt.action.ACTION_DOWN_MY_PROFILE_DONE");
		myFilter.addAction("com.selveria.lt.action.ACTION_DOWN_MY_PROFILE_ERROR");
	
		m_Receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_MY_PROFILE_DONE")) {
					Boolean isLevelUp = intent.getBooleanExtra("com.selveria.lt.extra.is_level_up", false);
					startMainActivity(isLevelUp);
					
				} else if (intent.getAction().equals("com.selveria.lt.action.ACTION_DOWN_MY_PROFILE_ERROR")) {
					String message = intent.getStringExtra("com.selveria.lt.extra.message");
					// An error still leads to the main screen, shown after a short toast.
					showMessage(message);
					startMainActivity();
				}
			}
		};
	
		m_LocalBroadcastManager.registerReceiver(m_Receiver, myFilter);
	}

	@Override
	public void onDestroy() {
		if (m_LocalBroadcastManager != null)
			m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
        
		m_LocalBroadcastManager = null;
		super.onDestroy();
	}
	
	/**
	 * Each of the four cache directories is created, along with any missing parents, when it does
	 * not yet exist.
	 */
	private void ensureDirectoryExist() {
		File directory;

		directory = new File(Constants.DIR.AVATAR_CACHE);
        if (!directory.exists()) {
            directory.mkdirs();
        }

		directory = new File(Constants.DIR.IMAGE_CACHE);
        if (!directory.exists()) {
            directory.mkdirs();
        }

		directory = new File(Constants.DIR.LOCAL_CACHE);
        if (!directory.exists()) {
            directory.mkdirs();
        }

		directory = new File(Constants.DIR.SAVE_IMAGE);
        if (!directory.exists()) {
            directory.mkdirs();
        }
	}
	
	/**
	 * Returns true when no download is needed, so the caller goes on at once. False means a
	 * download was started and the receiver will move on when it finishes. The current route is
	 * cleared only as part of a refresh, and only when AccountUtils asks for it.
	 */
	private Boolean ensureProfileUpToDate() {
		Boolean upToDate = true;

		if (AccountUtils.needRefreshMyProfile(this)) {
			Intent intent = new Intent(SplashActivity.this, UserService.class);
			intent.setAction("com.selveria.lt.action.ACTION_DOWN_MY_PROFILE");
			intent.putExtra("com.selveria.lt.extra.uid", AccountUtils.getUserId(SplashActivity.this));
			startService(intent);

			// 清空当前的 沿途/路线
			if (AccountUtils.needClearCurrentRoute(this)) {
				AccountUtils.clearCurrentRoute(this);
			}

			upToDate = false;
		}

		return upToDate;
	}

	private void showMessage(String message) {
		Toast.makeText(
			SplashActivity.this, 
			message, 
			Toast.LENGTH_SHORT)
			.show();
	}
}
