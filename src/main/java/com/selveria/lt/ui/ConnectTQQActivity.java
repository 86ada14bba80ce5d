/*
 * Manages the link to a Tencent Weibo account in three states, not connected, connected and
 * expired, derived from the stored TQQToken. Connecting and reconnecting open the OAuth web view;
 * on success the returned OAuth data is merged into the token and saved, then UserService is
 * started with a matching action while a loading view shows and the buttons are disabled.
 * Disconnecting skips the web view and starts the service directly. The outcome comes back as
 * local broadcasts: a done action re-reads the state, returns RESULT_OK and closes, and an error
 * action shows the message it carries in a dialog.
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
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selveria.lt.R;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.account.TQQToken;
import com.selveria.lt.account.TQQTokenKeeper;
import com.selveria.lt.service.UserService;
import com.selveria.lt.util.Constants;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;

public class ConnectTQQActivity extends Activity implements
		View.OnClickListener {
	private static final String TAG = "BindingTQQActivity";

	private static final String FORMAT_NOT_CONNECT = "与你的听众分享旅行时光";
	private static final String FORMAT_CONNECT = "已连接 @%s";
	private static final String FORMAT_DEADLINE = "有效期至 %s";
	private static final String FORMAT_RECONNECT = "你需要再次连接";
	
	/**
	 * The values only tell the states apart; onActivityResult and switchUIByState branch on them.
	 */
	private static final int STATE_NOT_CONNECT = 20;
	private static final int STATE_CONNECTED = 21;
	private static final int STATE_EXPIRED = 22;

	/**
	 * Written only by getTQQState, so it changes when the token is read again, not when a service
	 * call begins.
	 */
	private int m_stateTQQ;
	private TQQToken m_tqqToken;
	
	private TextView m_txtTQQName;
	private Button m_btnConnect;
	private Button m_btnReconnect;
	private Button m_btnDisconnect;
	private View m_loading;

	private LocalBroadcastManager m_LocalBroadcastManager;
	private BroadcastReceiver m_Receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getTQQState();
		
		initView();
		setupBroadcast();
	}
	
	/**
	 * A valid session wins; otherwise the token decides between never connected and expired, so a
	 * token that is not connected and not valid counts as expired.
	 */
	private void getTQQState() {
		m_tqqToken = TQQTokenKeeper.readToken(this);
		if (m_tqqToken.isSessionValid()) {
			m_stateTQQ = STATE_CONNECTED;
		} else {
			if (m_tqqToken.isNotConnected()) {
				m_stateTQQ = STATE_NOT_CONNECT;
			} else {
				m_stateTQQ = STATE_EXPIRED;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that setupBroadcast registered, so broadcasts arriving after
		// this screen is destroyed are not delivered to it.
		m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The request code is the one used in connectTQQ; the authorize web view reports success
		// with result code 2 rather than RESULT_OK.
		if (requestCode == Constants.CODE.CODE_CONNECT_TQQ_REQ
				&& resultCode == 2) {

			// Only the not-connected and expired states act on the authorization; a result in the
			// connected state matches no case and is ignored.
			switch (m_stateTQQ) {
			case STATE_NOT_CONNECT:
				// The token is updated from the returned OAuth object and saved before the
				// progress view shows and the service starts.
				m_tqqToken.buildFromTecentServer(data.getExtras().getSerializable("oauth"));
				TQQTokenKeeper.keepAccessToken(this, m_tqqToken);
				
				setProcessingFeedback(true);
				startService(new Intent(this, UserService.class).setAction("com.selveria.lt.action.ACTION_TQQ_CONNECT"));
				break;
			case STATE_EXPIRED:
				// reconnecting must authorize the same account as before
				OAuthV2 oauth = (OAuthV2) data.getExtras().getSerializable("oauth");
				// If the authorized account's open id differs from the stored one, the token is
				// left as it was, no service call starts and only the dialog is shown.
				if (m_tqqToken.getOpenId().equals(oauth.getOpenid())) {
					m_tqqToken.buildFromTecentServer(data.getExtras().getSerializable("oauth"));
					TQQTokenKeeper.keepAccessToken(this, m_tqqToken);
					
					setProcessingFeedback(true);
					startService(new Intent(this, UserService.class).setAction("com.selveria.lt.action.ACTION_TQQ_RECONNECT"));
				} else {
					showAlertDialog("你刚刚授权的腾讯微博账号不是当前连接到路探的账号");
				}
				break;
			}
			
		}
	}

	private void initView() {
		setContentView(R.layout.activity_connect_tqq);

		findViewById(R.id.button_goback).setOnClickListener(this);
		
		m_txtTQQName = (TextView) findViewById(R.id.txt_user_name);
		
		m_btnConnect = (Button) findViewById(R.id.button_ok);
		m_btnConnect.setOnClickListener(this);
		
		m_btnReconnect = (Button) findViewById(R.id.button_refresh_token);
		m_btnReconnect.setOnClickListener(this);
		
		m_btnDisconnect = (Button) findViewById(R.id.button_cancel);
		m_btnDisconnect.setOnClickListener(this);
		
		m_loading = findViewById(R.id.loading);
		
		switchUIByState();
	}
	
	/**
	 * Sets the text and buttons for each state: not connected shows only Connect; connected shows
	 * the account name, Disconnect, and the deadline on a disabled reconnect button; expired shows
	 * the name with Reconnect and Disconnect enabled.
	 */
	private void switchUIByState() {
		switch (m_stateTQQ) {
		case STATE_NOT_CONNECT:
			m_txtTQQName.setText(FORMAT_NOT_CONNECT);
			
			m_btnConnect.setEnabled(true);
			m_btnConnect.setVisibility(View.VISIBLE);
			m_btnReconnect.setText(FORMAT_RECONNECT);
			m_btnReconnect.setEnabled(false);
			m_btnReconnect.setVisibility(View.GONE);
			m_btnDisconnect.setEnabled(false);
			m_btnDisconnect.setVisibility(View.GONE);
			break;
		case STATE_CONNECTED:
			m_txtTQQName.setText(String.format(FORMAT_CONNECT, AccountUtils.getUserTQQName(this)));
			
			m_btnConnect.setEnabled(false);
			m_btnConnect.setVisibility(View.GONE);
			
			m_btnReconnect.setText(String.format(FORMAT_DEADLINE, m_tqqToken.getDeadlineDate()));
			m_btnReconnect.setEnabled(false);
			m_btnReconnect.setVisibility(View.VISIBLE);
			
			m_btnDisconnect.setEnabled(true);
			m_btnDisconnect.setVisibility(View.VISIBLE);
			break;
		case STATE_EXPIRED:
			m_txtTQQName.setText(String.format(FORMAT_CONNECT, AccountUtils.getUserTQQName(this)));
			
			m_btnConnect.setEnabled(false);
			m_btnConnect.setVisibility(View.GONE);
			
			m_btnReconnect.setText(FORMAT_RECONNECT);
			m_btnReconnect.setEnabled(true);
			m_btnReconnect.setVisibility(View.VISIBLE);
			
			m_btnDisconnect.setEnabled(true);
			m_btnDisconnect.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	private void setupBroadcast() {
		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selveria.lt.action.ACTION_TQQ_CONNECT_DOEN");
		filter.addAction("com.selveria.lt.action.ACTION_TQQ_CONNECT_ERROR");
		filter.addAction("com.selveria.lt.action.ACTION_TQQ_DISCONNECT_DOEN");
		filter.addAction("com.selveria.lt.action.ACTION_TQQ_DISCONNECT_ERROR");
		filter.addAction("com.selveria.lt.action.ACTION_TQQ_RECONNECT_DOEN");
		filter.addAction("com.selveria.lt.action.ACTION_TQQ_RECONNECT_ERROR");
		m_Receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String intentAction = intent.getAction();
				// Each of the six actions first hides the loading view and re-enables the buttons;
				// the done branches then re-read the token so the UI reflects the new state before
				// closing.
				setProcessingFeedback(false);

				if (intentAction
						.equals("com.selveria.lt.action.ACTION_TQQ_CONNECT_DOEN")) {
					getTQQState();
					switchUIByState();
					
					// The broadcast intent itself becomes the activity result, so any extras the
					// service put on it reach the caller.
					ConnectTQQActivity.this.setResult(RESULT_OK, intent);
					finish();
				} else if (intentAction
						.equals("com.selveria.lt.action.ACTION_TQQ_CONNECT_ERROR")) {
					showAlertDialog(intent
							.getStringExtra("com.selveria.lt.extra.message"));
				} else if (intentAction
						.equals("com.selveria.lt.action.ACTION_TQQ_RECONNECT_DOEN")) {
					getTQQState();
					switchUIByState();
					
					ConnectTQQActivity.this.setResult(RESULT_OK, intent);
					finish();
				} else if (intentAction
						.equals("com.selveria.lt.action.ACTION_TQQ_RECONNECT_ERROR")) {
					showAlertDialog(intent
							.getStringExtra("com.selveria.lt.extra.message"));
				} else if (intentAction
						.equals("com.selveria.lt.action.ACTION_TQQ_DISCONNECT_DOEN")) {
					getTQQState();
					switchUIByState();
					
					ConnectTQQActivity.this.setResult(RESULT_OK, intent);
					finish();
				} else if (intentAction
						.equals("com.selveria.lt.action.ACTION_TQQ_DISCONNECT_ERROR")) {
					// The state is unchanged, so its buttons are shown as they were.
					switchUIByState();
					showAlertDialog(intent
							.getStringExtra("com.selveria.lt.extra.message"));
				}
			}
		};
		m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);
	}
	
	/**
	 * Connect and reconnect both send the token's OAuthV2 object to the web view; the authorized
	 * copy comes back in the "oauth" extra handled in onActivityResult.
	 */
	private void connectTQQ() {
		startActivityForResult(
				new Intent(this, OAuthV2AuthorizeWebView.class)
						.putExtra("oauth",
								m_tqqToken.getOAuthV2()),
				Constants.CODE.CODE_CONNECT_TQQ_REQ);
	}
	
	/**
	 * No web step is needed; the outcome arrives only through the DISCONNECT broadcasts.
	 */
	private void disconnectTQQ() {
		setProcessingFeedback(true);
		startService(new Intent(this, UserService.class).setAction("com.selveria.lt.action.ACTION_TQQ_DISCONNECT"));
	}
	
	/**
	 * Only the loading view and enablement change, and all three buttons get the same value; their
	 * visibility stays as switchUIByState last set it.
	 */
	private void setProcessingFeedback(boolean isProcessing) {
		m_loading.setVisibility(isProcessing ? View.VISIBLE : View.GONE);
		m_btnConnect.setEnabled(! isProcessing);
		m_btnReconnect.setEnabled(! isProcessing);
		m_btnDisconnect.setEnabled(! isProcessing);
	}
	
	private void showAlertDialog(String message) {
		// A single OK button that just cancels the dialog; the activity stays in its current
		// state.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton("OK",
		new DialogInterface.OnClickListener() {
			@Override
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
		case R.id.button_ok:
			connectTQQ();
			break;
		case R.id.button_cancel:
			disconnectTQQ();
			break;
		// Reconnect runs the same flow as connect; onActivityResult tells them apart by
		// m_stateTQQ.
		case R.id.button_refresh_token:
			connectTQQ();
			break;
		case R.id.button_goback:
			finish();
			break;
		}
	}
}
