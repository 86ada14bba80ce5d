/*
 * Signs the user in through Weibo authorization and routes them according to the result. A click
 * starts authorization, using SsoHandler when that class loads and the SDK dialog otherwise.
 * onActivityResult forwards the SSO result back to the handler. On success onComplete stores the
 * token and starts UserService with a login action. A local broadcast receiver, registered only
 * between onStart and onStop, then hides the spinner and either opens the next screen or shows an
 * alert.
 */
package com.selveria.lt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.selveria.lt.R;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.account.WeiboToken;
import com.selveria.lt.account.WeiboTokenKeeper;
import com.selveria.lt.service.UserService;
import com.selveria.lt.util.Constants;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

public class LoginActivity extends Activity implements View.OnClickListener,
		WeiboAuthListener {
	private static final String TAG = "LoginActivity";
	private LinearLayout m_weiboLoginButton;
	private Weibo m_Weibo;
	private View m_loading;
	private LocalBroadcastManager m_LocalBroadcastManager;
	private BroadcastReceiver m_Receiver;
	private boolean m_weiboLogin = true;
	private SsoHandler m_ssoHandler;
	/**
	 * Reset on each login attempt. onActivityResult reads it to decide whether to forward the
	 * result to the SSO handler.
	 */
	private Boolean m_supportSSO = false;
	private WeiboToken m_weiboToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	@Override
	public void onStart() {
		super.onStart();
		registerBroadcast();
	}

	@Override
	public void onStop() {
		unregisterBroadcast();
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Moving the task to the back keeps this activity alive, and returning true stops the
			// default back handling.
			moveTaskToBack(true);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void initView() {
		setContentView(R.layout.activity_login);
		m_weiboLoginButton = (LinearLayout) findViewById(R.id.button_weibo_login);
		m_weiboLoginButton.setOnClickListener(this);
		m_loading = findViewById(R.id.loading);
	}

	/**
	 * A new receiver is built on each start and paired with unregisterBroadcast in onStop, so
	 * broadcasts are handled only while the screen is visible.
	 */
	private void registerBroadcast() {
		m_LocalBroadcastManager = LocalBroadcastManager
				.getInstance(LoginActivity.this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selveria.lt.action.ACTION_LOGIN_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_LOGIN_ERROR");
		m_Receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// A status other than the three handled ones only hides the spinner. Status 100
				// opens the Weibo signup screen only while m_weiboLogin is set.
				if (intent.getAction().equals("com.selveria.lt.action.ACTION_LOGIN_DONE")) {
					LoginActivity.this.setProcessingFeedback(false);
					int status = intent.getIntExtra(
							"com.selveria.lt.extra.login_status", 0);
					switch (status) {
					case 100:
						if (LoginActivity.this.m_weiboLogin) {
							startActivity(new Intent(LoginActivity.this,
									SignupWeiboActivity.class));
							finish();
						}
						break;
					case 900:
						showAlertDialog("此用户已经被管理员屏蔽");
						break;
					case 200:
						startActivity(new Intent(LoginActivity.this,
								SplashActivity.class));
						finish();
						break;
					}
				} else if (intent.getAction().equals(
						"com.selveria.lt.action.ACTION_LOGIN_ERROR")) {
					LoginActivity.this.setProcessingFeedback(false);
					String message = intent
							.getStringExtra("com.selveria.lt.extra.message");
					showAlertDialog(message);
				}
			}
		};
		m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);
	}

	private void unregisterBroadcast() {
		// The null check covers a stop with no receiver registered, and nulling the manager
		// afterward makes a repeated call do nothing.
		if (m_LocalBroadcastManager != null) {
			m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
		}
		m_LocalBroadcastManager = null;
	}

	private void setProcessingFeedback(boolean isProcessing) {
		m_loading.setVisibility(isProcessing ? View.VISIBLE : View.GONE);
	}

	private void showAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_weibo_login:
			loginByWeibo();
			break;
		}
	}

	private void loginByWeibo() {
		if (m_Weibo == null) {
			m_Weibo = Weibo.getInstance(Constants.WEIBO.APP_KEY,
					Constants.WEIBO.REDIRECT_URL);
		}

		m_supportSSO = false;
		try {
			// Looking the class up by name means a failed lookup falls back to the SDK's dialog
			// instead of throwing.
			Class.forName("com.weibo.sdk.android.sso.SsoHandler");
			m_supportSSO = true;
		} catch (ClassNotFoundException e) {
			m_supportSSO = false;
		}
		if(m_supportSSO){
			m_ssoHandler = new SsoHandler(this, m_Weibo);
			// The SSO flow reports back through onActivityResult, which must pass the data to this
			// same handler instance.
			m_ssoHandler.authorize(this);
		} else {
			m_Weibo.authorize(this, this);
		}
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onComplete(Bundle values) {
		// An empty bundle is treated as a failed login and shows an error alert.
		if (!values.isEmpty()) {
			m_weiboToken = new WeiboToken();
			// The uid is parsed as a long, so a missing or non-numeric uid throws
			// NumberFormatException here.
			m_weiboToken.setTokenFromServer(Long.parseLong(values
					.getString("uid")),
					values.getString("access_token"),
					values.getString("expires_in"));

			// Only a valid session is stored and sent to the service. An invalid one leads to
			// nothing further and shows no alert.
			if (m_weiboToken.isSessionValid()) {
				m_loading.setVisibility(View.VISIBLE);
				WeiboTokenKeeper.keepAccessToken(this, m_weiboToken);
				String weiboUserName = values.getString("userName");
				Boolean needFetchUserName = false;
				// When the callback carries no user name, the service is asked to fetch it;
				// otherwise the name is saved now.
				if (TextUtils.isEmpty(weiboUserName)) {
					needFetchUserName = true;
				} else {
					AccountUtils.setUserWeiboName(this, weiboUserName);
				}
				// The spinner shown above is hidden only by the receiver from registerBroadcast,
				// on a done or error broadcast.
				Intent intent = new Intent(this, UserService.class);
				intent.setAction("com.selveria.lt.action.ACTION_LOGIN");
				intent.putExtra("com.selveria.lt.extra.account_mode", Constants.ACCOUNT_MODE_WEIBO);
				intent.putExtra("fetch_weibo_username", needFetchUserName);
				startService(intent);
			}
		} else {
			showAlertDialog("新浪微博登录系统出现错误");
		}
	}

	@Override
	public void onError(WeiboDialogError e) {
		showAlertDialog(e.getMessage());
	}

	@Override
	public void onWeiboException(WeiboException e) {
		showAlertDialog(e.getMessage());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the SSO path needs this forwarding, since the dialog path reports through the
		// listener callbacks directly.
		if (m_supportSSO && m_ssoHandler != null) {
			m_ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
