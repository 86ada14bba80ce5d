/*
 * Collects a free-text reason for reporting a check-in, hands it to CheckinService and waits for a
 * local broadcast reply. onCreate reads the check-in id, builds the form and registers the
 * receiver. Tapping OK validates the trimmed text and starts the service, with the button disabled
 * and the loading view shown until a reply arrives. DONE closes the screen, while ERROR shows the
 * message in a dialog and leaves the form open for another try.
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
import com.selveria.lt.service.CheckinService;

public class ReportActivity extends FragmentActivity implements View.OnClickListener {
	private static final String TAG = "ReportActivity";
	private static final Boolean LOG_ENABLED = false;
	
	private long m_checkinId;

	private EditText m_editContent;
	private Button m_saveButton;
	private View m_loadingView;

	// broadcast
	private LocalBroadcastManager m_LocalBroadcastManager;
	private BroadcastReceiver m_Receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 marks a missing check-in id, and it is sent to the service as is.
		m_checkinId = getIntent().getLongExtra("com.selveria.lt.extra.cid", -1);
		setupView();
		setupBroadcast();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This pairs with setupBroadcast in onCreate, so the receiver is removed once for each
		// activity instance.
		m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
	}

	/**
	 * Initializes all views with the initial input data.
	 */
	private void setupView() {
		setContentView(R.layout.activity_report);
		m_editContent = (EditText) findViewById(R.id.edit_content);
		m_saveButton = (Button) findViewById(R.id.button_ok);
		m_saveButton.setOnClickListener(this);
		m_loadingView = findViewById(R.id.loading);
	}

	/**
	 * Registers a local broadcast receiver to listen for related actions
	 */
	private void setupBroadcast() {
		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selveria.lt.action.ACTION_REPORT_DONE"); // reply
		filter.addAction("com.selveria.lt.action.ACTION_REPORT_ERROR"); // reply
		m_Receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Feedback is turned off before the action is checked, so the button is enabled
				// again for either reply.
				setProcessingFeedback(false);
				if (intent.getAction().equals("com.selveria.lt.action.ACTION_REPORT_DONE")) {
					finish();
				} else if(intent.getAction().equals("com.selveria.lt.action.ACTION_REPORT_ERROR")){
					final String message = intent.getStringExtra("com.selveria.lt.extra.message");
					showAlertDialog(message);
				}
			}
		};
		m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);
	}

	/** Sends an intent to report the check-in with the entered reason */
	private void saveReportContent() {
		// validate input
		final String content = m_editContent.getText().toString().trim();
		// Only empty or whitespace-only text is rejected; there is no length limit here.
		if (TextUtils.isEmpty(content)) {
			showAlertDialog("请输入你的举报理由");
		} else {
			setProcessingFeedback(true);
			Intent intent = new Intent(this, CheckinService.class);
			intent.setAction("com.selveria.lt.action.ACTION_REPORT");
			// The id is put as a long, the same type it was read with, so the service can read it
			// back as a long.
			intent.putExtra("com.selveria.lt.extra.cid", m_checkinId);
			intent.putExtra("com.selveria.lt.extra.report_content", content);
			startService(intent);
		}
	}

	private void setProcessingFeedback(boolean isProcessing) {
		m_saveButton.setEnabled(!isProcessing);
		m_loadingView.setVisibility(!isProcessing ? View.GONE : View.VISIBLE);
	}

	private void showAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Only the OK button is registered with this listener, so one case is enough.
			case R.id.button_ok:
				saveReportContent();
				break;
		}
	}

}
