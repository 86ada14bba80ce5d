/*
 * Collects a title for a new route, checks it and asks RouteService to create the route. onCreate
 * registers a local broadcast receiver that stays until onDestroy. Pressing save validates the
 * trimmed title, hides the keyboard and calls newRoute, which disables the button and shows the
 * loading view. The done broadcast returns RESULT_OK with the account's current route title and
 * closes the screen, while the error broadcast re-enables saving and shows the message in a
 * dialog.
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

/**
 * 新建路线
 */
public class NewRouteActivity extends FragmentActivity implements View.OnClickListener {
    private static final String TAG = "NewRouteActivity";
    private static final Boolean LOG_ENABLED = true;
    /**
     * Upper limit on title length, used both by the live counter and by the save check.
     */
    private static final int MAX_TEXT_LENGTH = 40;
    private EditText m_editTitle;
    private Button m_buttonSave;
    private LocalBroadcastManager m_LocalBroadcastManager;
	private BroadcastReceiver m_Receiver;
	private View m_loading;
	private TextView m_txtCounter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        initView();
        // Registered for the screen's whole life, so a reply that comes while another screen
        // covers this one still ends the save.
        registerBroadcast();
    }

    @Override
	public void onDestroy() {
		unregisterBroadcast();
		super.onDestroy();
	}

	private void initView() {
	    setContentView(R.layout.activity_new_route);
        findViewById(R.id.button_goback).setOnClickListener(this);
        m_buttonSave = (Button) findViewById(R.id.button_save);
        m_buttonSave.setOnClickListener(this);
        m_editTitle = (EditText) findViewById(R.id.edit_content);
        m_txtCounter = (TextView) findViewById(R.id.txt_count_text);
        m_editTitle.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts the remaining characters against the untrimmed text: 35 characters shows
                // 5 in black, 43 shows -3 in red, and 25 hides the counter. INVISIBLE rather than
                // GONE keeps the counter's space in the layout.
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
                    m_txtCounter.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
		m_loading = findViewById(R.id.loading);
    }
    
	
    private void registerBroadcast() {
		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
		filter.addAction("com.selveria.lt.action.ACTION_NEW_ROUTE_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_NEW_ROUTE_ERROR");
		m_Receiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("com.selveria.lt.action.ACTION_NEW_ROUTE_DONE")){
					setProcessingFeedback(false);
            		Intent i = new Intent();
            		// The returned title is read from the account's current route, not from the
            		// text field.
            		i.putExtra("com.selveria.lt.extra.route_title", AccountUtils.getCurrentRouteTitle(NewRouteActivity.this));
                    NewRouteActivity.this.setResult (RESULT_OK, i);
					finish();
				}else if(intent.getAction().equals("com.selveria.lt.action.ACTION_NEW_ROUTE_ERROR")){
					// Re-enables save so the user can retry after the error.
					setProcessingFeedback(false);
					String message = intent.getStringExtra("com.selveria.lt.extra.message");
					showAlertDialog(message);
				}
			}
		};
		m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);
	}
	
    private void unregisterBroadcast() {
    	// The null check makes a call without a prior registration, or a second call, do nothing.
    	if(m_LocalBroadcastManager!=null)
    		m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
    	m_LocalBroadcastManager = null;
    }
	
	private void newRoute(String title) {
		// Disables save and shows loading until a done or error broadcast arrives, so a second tap
		// cannot start another request in the meantime.
		setProcessingFeedback(true);
		Intent intent=new Intent(this, RouteService.class);
		intent.setAction("com.selveria.lt.action.ACTION_NEW_ROUTE");
		intent.putExtra("com.selveria.lt.extra.route_title", title);
		startService(intent);
	}
	
    private void setProcessingFeedback(boolean isProcessing) {
		m_buttonSave.setEnabled(!isProcessing);
		m_loading.setVisibility(isProcessing?View.VISIBLE:View.GONE);
	}
	
	private void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setMessage(message)
               .setPositiveButton("确定", new DialogInterface.OnClickListener() {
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
		case R.id.button_goback:
			finish();
			break;
		case R.id.button_save:
			String title = m_editTitle.getText().toString().trim();
			// Length is checked after trimming, so "  ab  " is rejected as 2 characters even
			// though the live counter counted 6.
			if(TextUtils.isEmpty(title)||title.length()<3||title.length()>MAX_TEXT_LENGTH){
				showAlertDialog("标题允许输入3-40个字");
				return;
			}
            InputMethodManager imm = (InputMethodManager) 
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            // Closes the soft keyboard before the loading state shows.
            imm.hideSoftInputFromWindow(m_editTitle.getWindowToken(), 0);
			newRoute(title);
			break;
		}
		
	}

}
