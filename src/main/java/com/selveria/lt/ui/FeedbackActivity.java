/*
 * Takes the user's feedback text, hands it to UserService as an ACTION_FEEDBACK request, and holds
 * the send button disabled until the service answers. The receiver from setupBroadcast closes the
 * screen on a DONE broadcast and shows the message of an ERROR broadcast; it lives from onCreate
 * until onDestroy.
 */
package com.selveria.lt.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selveria.lt.R;
import com.selveria.lt.service.UserService;

/**
 * Sends the user's feedback through UserService and waits for a DONE or ERROR local broadcast.
 */
public class FeedbackActivity extends FragmentActivity implements View.OnClickListener {

	private EditText m_editContent;
	private Button m_sendButton;
	private View m_loadingView;

	private LocalBroadcastManager m_LocalBroadcastManager;
	private BroadcastReceiver m_Receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		m_editContent = (EditText) findViewById(R.id.edit_content);
		m_sendButton = (Button) findViewById(R.id.button_ok);
		m_sendButton.setOnClickListener(this);
		findViewById(R.id.button_goback).setOnClickListener(this);
		m_loadingView = findViewById(R.id.loading);
		// Registered once here and removed in onDestroy, so an answer that arrives while the
		// screen is stopped is still handled.
		setupBroadcast();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
	}

	private void setupBroadcast() {
		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selveria.lt.action.ACTION_FEEDBACK_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_FEEDBACK_ERROR");
		m_Receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Either answer ends the wait: the send button comes back and the loading view
				// hides before the screen closes or the alert is shown.
				setProcessingFeedback(false);
				if (intent.getAction().equals("com.selveria.lt.action.ACTION_FEEDBACK_DONE")) {
					finish();
				} else {
					// An ERROR broadcast carries its text in the message extra.
					showAlertDialog(intent.getStringExtra("com.selveria.lt.extra.message"));
				}
			}
		};
		m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);
	}

	private void sendFeedback() {
		String content = m_editContent.getText().toString().trim();
		// The text is trimmed first, so input made only of whitespace counts as empty and never
		// reaches the service.
		if (TextUtils.isEmpty(content)) {
			showAlertDialog("请输入你的意见或建议");
			return;
		}
		// Disabling send here stops a second request while the first one is still pending.
		setProcessingFeedback(true);
		Intent intent = new Intent(this, UserService.class);
		intent.setAction("com.selveria.lt.action.ACTION_FEEDBACK");
		intent.putExtra("com.selveria.lt.extra.feedback_content", content);
		startService(intent);
	}

	/**
	 * Only the send button is locked; the text field stays editable while the request is pending.
	 */
	private void setProcessingFeedback(boolean isProcessing) {
		m_sendButton.setEnabled(!isProcessing);
		m_loadingView.setVisibility(isProcessing ? View.VISIBLE : View.GONE);
	}

	private void showAlertDialog(String message) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.create()
				.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_goback:
			finish();
			break;
		case R.id.button_ok:
			sendFeedback();
			break;
		}
	}
}
