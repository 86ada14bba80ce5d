/*
 * Settings screen that shows whether the Weibo and TQQ accounts are bound and authorised, opens
 * their connect screens, and offers logout plus links to the feedback, about and credit pages.
 * onCreate reads both stored tokens into fields and state codes, then builds the views, which
 * render from those codes. When a connect screen returns RESULT_OK, the request code picks which
 * account is re-read and redrawn. onResume re-reads only the TQQ token to refresh its status text.
 * Logout passes through one or two confirmation dialogs, depending on the draft count.
 */
package com.selveria.lt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selveria.lt.R;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.account.TQQToken;
import com.selveria.lt.account.TQQTokenKeeper;
import com.selveria.lt.account.WeiboToken;
import com.selveria.lt.account.WeiboTokenKeeper;
import com.selveria.lt.util.Constants;

public class SettingActivity extends Activity implements View.OnClickListener {
	private final static String TAG = "SettingActivity";
	
	/**
	 * Weibo has no not-bound code, so an invalid Weibo token always shows as expired; all these
	 * codes are only compared for equality within this class.
	 */
	private final static int STATE_WEIBO_NORMAL = 11;
	private final static int STATE_WEIBO_EXPIRED = 12;
	
	private final static int STATE_TQQ_NOT_BOUND = 20;	
	private final static int STATE_TQQ_NORMAL = 21;
	private final static int STATE_TQQ_EXPIRED = 22;
	
	private Button 	m_buttonWeibo;
	private TextView  m_txtWeiboStatus;
	private Button 	m_buttonTQQ;
	private TextView m_txtTQQStatus;
	
	private WeiboToken m_weiboToken;
	/**
	 * Set by getWeiboState and read by switchWeiboStatus, so it must be refreshed before the
	 * status is redrawn.
	 */
	private int m_stateWeibo;
	
	private TQQToken   m_tqqToken;
	private int m_stateTQQ;
		

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initView, whose status switches read the state fields; left at 0 they
		// match no case and the status views keep their layout defaults.
		getSocialState();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// onCreate has already run, so the status view exists; the fresh token here is not stored
		// in m_tqqToken or m_stateTQQ, and the expired wording differs from the text set in
		// switchTQQStatus.
		TQQToken tqqToken = TQQTokenKeeper.readToken(SettingActivity.this);
        if (!tqqToken.isSessionValid()) {
        	m_txtTQQStatus.setVisibility(View.VISIBLE);
		    if (tqqToken.isNotConnected()) { // 未绑定
		    	m_txtTQQStatus.setText("未绑定");
		    	m_txtTQQStatus.setTextColor(Color.RED);
		    } else { // 授权已到期
		    	m_txtTQQStatus.setText("授权已到期");
		    	m_txtTQQStatus.setTextColor(Color.RED);
		    }
        } else {
        	m_txtTQQStatus.setVisibility(View.GONE);
        }
	}
	
	private void initView() {
		setContentView(R.layout.activity_setting);
		
		findViewById(R.id.button_goback).setOnClickListener(this);
		
		m_buttonWeibo = (Button)findViewById(R.id.button_setting_weibo_status);
		m_buttonWeibo.setOnClickListener(this);
		m_txtWeiboStatus = (TextView)findViewById(R.id.txt_setting_weibo_status);
		// Label and status touch different views, so their order does not matter.
		showWeiboNickname();
		switchWeiboStatus();

		m_buttonTQQ = (Button)findViewById(R.id.button_setting_tqq_status);
		m_buttonTQQ.setOnClickListener(this);
		m_txtTQQStatus = (TextView)findViewById(R.id.txt_setting_tqq_status);
		showTQQNickname();
		switchTQQStatus();

		findViewById(R.id.button_setting_logout).setOnClickListener(this);
		findViewById(R.id.button_setting_credit).setOnClickListener(this);
		findViewById(R.id.button_setting_about).setOnClickListener(this);
		findViewById(R.id.button_setting_feedback).setOnClickListener(this);
	}
	
	private void getSocialState() {
		getWeiboState();
		getTQQState();
	}
	
	/**
	 * 获取微博认证状态
	 */
	private void getWeiboState() {
		m_weiboToken = WeiboTokenKeeper.readToken(SettingActivity.this);
		// Any token that is not session-valid counts as expired, whether it was never bound or has
		// timed out.
		m_stateWeibo = m_weiboToken.isSessionValid() ? STATE_WEIBO_NORMAL : STATE_WEIBO_EXPIRED;
	}
	
	/**
	 * 获取腾讯微博认证状态
	 */
	private void getTQQState() {
		m_tqqToken = TQQTokenKeeper.readToken(SettingActivity.this);
		
        // A valid session wins; isNotConnected is only checked once the session is invalid, which
        // splits never-bound from expired.
        if (m_tqqToken.isSessionValid()) {
		    m_stateTQQ = STATE_TQQ_NORMAL;	
        } else {
        	if (m_tqqToken.isNotConnected()) {
        		m_stateTQQ = STATE_TQQ_NOT_BOUND;
        	} else {
        		m_stateTQQ = STATE_TQQ_EXPIRED;
        	}
        }
	}
	
	private void switchWeiboStatus() {
		// There is no default branch, so any other value leaves the view untouched.
		switch (m_stateWeibo) {
		case STATE_WEIBO_NORMAL:{
			m_txtWeiboStatus.setText("正常");
			// The text is set even though the view is hidden, so it is already correct if
			// something later makes it visible.
			m_txtWeiboStatus.setVisibility(View.GONE);
			break;
		}
		case STATE_WEIBO_EXPIRED:{
			m_txtWeiboStatus.setText("授权过期");
			m_txtWeiboStatus.setTextColor(Color.RED);
			m_txtWeiboStatus.setVisibility(View.VISIBLE);
			break;
		}
		}
	}
	
	private void switchTQQStatus() {
		switch (m_stateTQQ) {
		case STATE_TQQ_NORMAL:{
			m_txtTQQStatus.setText("正常");
			m_txtTQQStatus.setVisibility(View.GONE);
			break;
		}
		case STATE_TQQ_EXPIRED:{
			m_txtTQQStatus.setText("授权过期");
			m_txtTQQStatus.setTextColor(Color.RED);
			m_txtTQQStatus.setVisibility(View.VISIBLE);
			break;
		}
		case STATE_TQQ_NOT_BOUND:{
			m_txtTQQStatus.setText("未绑定");
			m_txtTQQStatus.setTextColor(Color.RED);
			m_txtTQQStatus.setVisibility(View.VISIBLE);	
			break;
		}
		}
	}
	
	private void showWeiboNickname() {
		String weiboName = AccountUtils.getUserWeiboName(this);
		// A null or empty name gives the bare label; a name "abc" yields the label followed by "
		// (abc)".
		m_buttonWeibo.setText(TextUtils.isEmpty(weiboName) ? "新浪微博" : 
																	"新浪微博" + " (" + weiboName + ")");
	}
	

	private void showTQQNickname() {
		String tqqName = AccountUtils.getUserTQQName(this);		
		m_buttonTQQ.setText(TextUtils.isEmpty(tqqName) ? "腾讯微博" : 
																	"腾讯微博" + " (" + tqqName + ")");		
	}
	
	@Override
	public void onClick(View v) {
		// Each id maps to one action; an id with no case falls through and does nothing.
		switch(v.getId()){
		case R.id.button_goback:{
			finish();
			break;
		}
		case R.id.button_setting_weibo_status:{
			Intent intent = new Intent(this, ConnectWeiboActivity.class);
			// The request code must match the case in onActivityResult, or the Weibo section is
			// not refreshed after binding.
			startActivityForResult(intent, Constants.CODE.CODE_CONNECT_WEIBO);
			break;
		}
		case R.id.button_setting_tqq_status:{
			Intent intent = new Intent(this, ConnectTQQActivity.class);
			// The request code pairs with the TQQ case in onActivityResult.
			startActivityForResult(intent, Constants.CODE.CODE_CONNECT_TQQ);
			break;
		}
		case R.id.button_setting_feedback:{
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		}
		case R.id.button_setting_about:{
			startActivity(new Intent(this, AboutActivity.class));
			break;
		}
		case R.id.button_setting_logout:{			
			logout();			
			break;
		}
		case R.id.button_setting_credit:{
			startActivity(new Intent(this, CreditActivity.class));			
			break;
		}
		}
	}
	
	private void logout() {
		int draftCount = AccountUtils.getDraftCount(this);
		// With drafts, the draft dialog comes first and its positive button chains into the logout
		// confirmation, so every logout ends at the same final prompt.
		if(draftCount > 0){
			showDraftConfirmDialog();
		} else {
			showLogoutConfirmDialog();
		}
	}
	
	private void showDraftConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("你草稿箱中还有未处理的游记，是否丢弃")
		           .setPositiveButton("是的，丢弃掉", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                   // This handler deletes nothing itself; it only closes this dialog and
		                   // opens the logout confirmation.
		                   dialog.cancel();
		                   showLogoutConfirmDialog();
		               }
		           })
		           .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                   dialog.cancel();
		               }
		           });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void showLogoutConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认注销当前用户")
		           .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   // Account data is cleared before the login screen starts, and finish
		            	   // removes this screen so Back cannot return to a logged-out settings
		            	   // page.
		            	   AccountUtils.logout(SettingActivity.this);
		                   startActivity(new Intent(SettingActivity.this, LoginActivity.class));
		                   finish();
		               }
		           })
		           .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                   dialog.cancel();
		               }
		           });
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results leave the shown state as it was, and request codes other
		// than these two are ignored.
		if(resultCode == RESULT_OK) {
			switch(requestCode){
				case Constants.CODE.CODE_CONNECT_TQQ:{
					Log.d(TAG, "刷新设置界面");
					// State is re-read first because switchTQQStatus renders from m_stateTQQ; the
					// nickname is read separately from AccountUtils.
					getTQQState();
					
					showTQQNickname();
					switchTQQStatus();
					break;
				}
				case Constants.CODE.CODE_CONNECT_WEIBO:{
					// Same order as the TQQ branch: re-read the token state, then redraw the label
					// and the status.
					getWeiboState();
					
					showWeiboNickname();
					switchWeiboStatus();
					break;
				}
			}
		}
	}
}
