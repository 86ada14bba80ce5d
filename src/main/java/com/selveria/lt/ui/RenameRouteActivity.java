/*
 * Lets the user edit a route title, sends the rename to RouteService and waits for a local
 * broadcast reply. onCreate reads the route id and current title, builds the form and registers
 * the receiver. Save validates the trimmed title and starts the service with the rename action. A
 * DONE reply returns the stored title to the caller with RESULT_OK and closes the screen; an ERROR
 * reply shows the message in a dialog. Between request and reply, setProcessingFeedback disables
 * Save and shows the loading view.
 */
package com.selveria.lt.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selveria.lt.R;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.service.RouteService;

public class RenameRouteActivity extends FragmentActivity implements View.OnClickListener {
	private static final String TAG = "RenameRouteActivity";
	private static final Boolean LOG_ENABLED = true;
	
	/**
	 * Route id from the intent, or 0 when the extra is missing; it is sent to the service
	 * unchanged.
	 */
	private int m_routeId;
	private String m_routeTitle;

	private View m_loading;
	private Button m_buttonSave;
	private EditText m_editTitle;
	private TextView m_txtCounter;
	/**
	 * Upper bound on title length, shared by the live counter and by the Save check.
	 */
	private static final int MAX_TEXT_LENGTH = 40;;
	
	// broadcast
	private LocalBroadcastManager m_LocalBroadcastManager;
	private BroadcastReceiver m_Receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent i = getIntent();
		m_routeId = i.getIntExtra("com.selveria.lt.extra.rid", 0);
		m_routeTitle = i.getStringExtra("com.selveria.lt.extra.route_title");
		initView();
		// The receiver lives from here to onDestroy, so a reply that arrives while the activity is
		// stopped still ends the rename.
		registerBroadcast();
	}

	@Override
	public void onDestroy() {
		unregisterBroadcast();
		super.onDestroy();
	}

	/**
	 * Initializes all views with the initial input data.
	 */
	private void initView() {
		setContentView(R.layout.activity_rename_route);
		findViewById(R.id.button_goback).setOnClickListener(this);
		m_buttonSave = (Button) findViewById(R.id.button_save);
		m_buttonSave.setOnClickListener(this);
		m_editTitle = (EditText) findViewById(R.id.edit_content);
		m_txtCounter = (TextView) findViewById(R.id.txt_count_text);
		m_editTitle.setText(m_routeTitle);
		m_editTitle.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The remaining count comes from the field's current length on each change. For
				// example, 45 characters gives -5 shown in red, 35 gives 5 in black, and 30 or
				// fewer hides the counter.
				final int restTextLength = MAX_TEXT_LENGTH - m_editTitle.length();
				if (restTextLength < 0) {
					m_txtCounter.setText(String.valueOf(restTextLength));
					m_txtCounter.setTextColor(Color.RED);
					m_txtCounter.setVisibility(View.VISIBLE);
				} else if (restTextLength < 10) {
					m_txtCounter.setText(String.valueOf(restTextLength));
					m_txtCounter.setVisibility(View.VISIBLE);
					m_txtCounter.setTextColor(Color.BLACK);
				} else {
					// INVISIBLE rather than GONE keeps the counter's space in the layout, so the
					// form does not shift as the counter appears and disappears.
					m_txtCounter.setVisibility(View.INVISIBLE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		m_loading = findViewById(R.id.loading);
	}

	/**
	 * Registers a local broadcast receiver to listen for related actions
	 */
	private void registerBroadcast() {
		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selveria.lt.action.ACTION_RENAME_ROUTE_DONE"); // reply
		filter.addAction("com.selveria.lt.action.ACTION_RENAME_ROUTE_ERROR"); // reply
		m_Receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter lets only the two reply actions through, and each is matched by its
				// exact action string.
				if (intent.getAction().equals("com.selveria.lt.action.ACTION_RENAME_ROUTE_DONE")) {
					setProcessingFeedback(false);
					final Intent i = new Intent();
					// The new title is read from AccountUtils, not the edited text: the service stores
					// it there before it sends DONE when the renamed route is the current route.
					i.putExtra("com.selveria.lt.extra.route_title", AccountUtils.getCurrentRouteTitle(RenameRouteActivity.this));
					RenameRouteActivity.this.setResult(RESULT_OK, i);
					finish();
				} else if(intent.getAction().equals("com.selveria.lt.action.ACTION_RENAME_ROUTE_ERROR")){
					// Save is re-enabled before the dialog so the user can correct the title and
					// retry; the form keeps the edited text.
					setProcessingFeedback(false);
					String message = intent.getStringExtra("com.selveria.lt.extra.message");
					showAlertDialog(message);
				}
			}
		};
		m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);
	}

	/**
	 * Unregisters a local broadcast receiver.
	 */
	private void unregisterBroadcast() {
		// The null check and the reset to null make a second call do nothing.
		if (m_LocalBroadcastManager != null) {
			m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
		}
		m_LocalBroadcastManager = null;
	}

	/** Sends an intent to the RouteService to rename the route */
	private void renameRoute(String title) {
		// Feedback is switched on before the service starts, so Save is already disabled if the
		// user taps again.
		setProcessingFeedback(true);
		Intent intent = new Intent(this, RouteService.class);
		intent.setAction("com.selveria.lt.action.ACTION_RENAME_ROUTE");
		intent.putExtra("com.selveria.lt.extra.rid", m_routeId);
		intent.putExtra("com.selveria.lt.extra.route_title", title);
		startService(intent);
	}

	private void setProcessingFeedback(boolean isProcessing) {
		m_buttonSave.setEnabled(!isProcessing);
		// The loading view is GONE when idle and VISIBLE while a request is pending, always the
		// opposite of Save's enabled state.
		m_loading.setVisibility(!isProcessing ? View.GONE : View.VISIBLE);
	}

	private void showAlertDialog(String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The button only cancels the dialog; the edit field and the counter are left as they
		// were.
		builder.setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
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
			case R.id.button_goback:
				finish();
				break;
			case R.id.button_save:
				final String title = m_editTitle.getText().toString().trim();
				// Accepts trimmed titles of 3 to 40 characters, rejecting 2 or fewer and 41 or
				// more. For example, "  ab  " trims to 2 characters and fails. The isEmpty test is
				// already covered by the length check.
				if (TextUtils.isEmpty(title) || title.length() <= 2 || title.length() >= MAX_TEXT_LENGTH+1) {
					showAlertDialog("标题允许输入3-40个字");
				} else {
					// The soft keyboard is hidden only for a valid title; an invalid one leaves it
					// open behind the dialog.
					final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(m_editTitle.getWindowToken(), 0);
					renameRoute(title);
				}
				break;
		}
	}
}
