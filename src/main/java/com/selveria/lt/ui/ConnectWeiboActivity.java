/*
 * Shows the Weibo account linked to the user and lets them renew its authorization once the stored
 * token is no longer valid. On creation the stored token picks a connected state, which shows the
 * deadline and disables the button, or an expired state, which enables a reconnect button.
 * Pressing it starts SDK authorization, whose callbacks check that the authorized uid matches the
 * stored token, save the new token and start UserService with a reconnect action. A local
 * broadcast receiver then waits for a done or error action, finishing with RESULT_OK or showing
 * the error in a dialog.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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

/**
 * Acts as its own click listener and Weibo auth listener, so the SDK callbacks below run on this
 * instance.
 */
public class ConnectWeiboActivity extends Activity implements View.OnClickListener, WeiboAuthListener {
    
    private final static String TAG = "ConnectWeiboActivity"; 
    // UI references
    private TextView m_txtWeiboName;
    private Button m_btnReconnect;
    private View m_loading;
    // Broadcast receiver
    private LocalBroadcastManager m_LocalBroadcastManager;
    private BroadcastReceiver m_Receiver;
    // Weibo
    private Weibo m_Weibo;
    private SsoHandler m_ssoHandler;
    /**
     * Set by reconnectWeibo; onActivityResult only forwards to the SSO handler while this is true.
     */
    private Boolean m_supportSSO = false;
    /**
     * Holds the stored token until a reconnect succeeds, then the new one; onComplete compares its
     * user id against the authorized uid.
     */
    private WeiboToken m_weiboToken;
    
    
    /**
     * Only two states exist; the values just need to be distinct for switchUIByState.
     */
    private static final int STATE_CONNECTED = 11;
    private static final int STATE_EXPIRED = 12;
    private static final String FORMAT_CONNECT = "已连接 @%s";
    private static final String FORMAT_DEADLINE = "有效期至 %s";
    private static final String FORMAT_RECONNECT = "你需要再次连接";
    private int m_stateWeibo;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initView, since switchUIByState reads m_stateWeibo and m_weiboToken.
        getWeiboState();
        initView();
        setupBroadcast();
    }
    
    private void getWeiboState() {
        m_weiboToken = WeiboTokenKeeper.readToken(this);
        // The state is decided from the stored token when the activity is created, and becomes
        // connected when a reconnect is accepted.
        m_stateWeibo = 
                m_weiboToken.isSessionValid()
                ? STATE_CONNECTED
                : STATE_EXPIRED;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in setupBroadcast; without it the receiver would outlive the
        // activity and could call finish or show dialogs on a destroyed one.
        m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // SSO 授权回调
        if (m_supportSSO && m_ssoHandler != null) {
            // With SSO the result comes back as an activity result, and the handler turns it into
            // the onComplete, onCancel or error callbacks below.
            m_ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
    
    private void initView() {
        setContentView(R.layout.activity_connect_weibo);
        findViewById(R.id.button_goback).setOnClickListener(this);
        
        m_txtWeiboName = (TextView)findViewById(R.id.txt_user_name);
        showWeiboName();
        
        m_btnReconnect = (Button)findViewById(R.id.button_ok);
        m_btnReconnect.setOnClickListener(this);
        switchUIByState();
        
        // Looked up last; it is only used by setProcessingFeedback, which is first called from a
        // later callback.
        m_loading = findViewById(R.id.loading);
    }
    
    private void showWeiboName() {
        m_txtWeiboName.setText( String.format(FORMAT_CONNECT, AccountUtils.getUserWeiboName(this)) );
    }
    
    private void switchUIByState() {
        switch (m_stateWeibo) {
        case STATE_CONNECTED:
            m_btnReconnect.setText( String.format(
                    FORMAT_DEADLINE, 
                    m_weiboToken.getDeadlineDate()) );
            m_btnReconnect.setEnabled(false);
            break;
        // Falls into the empty default, so nothing else changes.
        case STATE_EXPIRED:
            m_btnReconnect.setText(FORMAT_RECONNECT);
            m_btnReconnect.setEnabled(true);
        default:
        }
    }
    
    private void setupBroadcast() {
        m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selveria.lt.action.ACTION_WEIBO_RECONNECT_DONE");
        filter.addAction("com.selveria.lt.action.ACTION_WEIBO_RECONNECT_ERROR");
        m_Receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentAction = intent.getAction();
                // Either action ends the work begun in onComplete, so the spinner is hidden and
                // the button re-enabled before the outcome is handled.
                setProcessingFeedback(false);
                if (intentAction.equals("com.selveria.lt.action.ACTION_WEIBO_RECONNECT_DONE")) {
                    showWeiboName();
                    // Runs after the re-enable above, so in the connected state the button ends up
                    // disabled again showing the new deadline.
                    switchUIByState();
                    // Passes the received intent back so the caller sees the same extras the
                    // broadcast carried.
                    ConnectWeiboActivity.this.setResult(RESULT_OK, intent);
                    finish();
                } else if(intentAction.equals("com.selveria.lt.action.ACTION_WEIBO_RECONNECT_ERROR")) {
                    showAlertDialog( intent.getStringExtra("com.selveria.lt.extra.message") );
                }
            }
        };
        m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);
    }
    
    /**
     * 再次连接新浪微博
     */
    protected void reconnectWeibo() {
        // Create new one
        if (m_Weibo == null) {
            m_Weibo = Weibo.getInstance(Constants.WEIBO.APP_KEY, Constants.WEIBO.REDIRECT_URL);
        }
        // 检查是否可以使用微博单点登录
        m_supportSSO = false;
        try {
            // Only tests whether the SsoHandler class can be loaded in this app; success picks the
            // SSO path, failure falls back to the dialog from Weibo.authorize.
            Class.forName("com.weibo.sdk.android.sso.SsoHandler");
            m_supportSSO = true;
        } catch (ClassNotFoundException e) {
            m_supportSSO = false;
            Log.d(TAG, "手机没有安装新浪微博，或版本较低，无法使用单点登录");
        }
        if (m_supportSSO) {
            m_ssoHandler = new SsoHandler(this, m_Weibo);
            m_ssoHandler.authorize(this);
        } else {
            m_Weibo.authorize(this, this);
        }
    }
    
    private void setProcessingFeedback(boolean isProcessing) {
        m_loading.setVisibility(
                isProcessing ? View.VISIBLE : View.GONE);
        // The button stays disabled while waiting so a second reconnect cannot start.
        m_btnReconnect.setEnabled(!isProcessing);
    }
    
    private void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    // OnClickListener
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_goback:
            finish();
            break;
        case R.id.button_ok:
            reconnectWeibo();
            break;
        default:
        }
        
    }

    // WeiboAuthListener
    @Override
    public void onCancel() {
        setProcessingFeedback(false);
    }

    @Override
    public void onComplete(Bundle values) {
        // On success this stays on through the service call; the receiver turns it off when the
        // done or error broadcast arrives.
        setProcessingFeedback(true);
        
        if (!values.isEmpty()) {
            // The uid must be present and numeric, otherwise parseLong throws.
            long refreshUid = Long.parseLong(values.getString("uid"));
            // Rejects a token for a different account than the one already stored, keeping the old
            // token and state.
            if (refreshUid != m_weiboToken.getUserId()) {
                showAlertDialog("你刚刚授权的微博账号不是登录路探的账号");
                setProcessingFeedback(false);
            } else {
                m_weiboToken = new WeiboToken();
                m_weiboToken.setTokenFromServer(
                        refreshUid,
                        values.getString("access_token"), 
                        values.getString("expires_in"));
                // If the received expiry leaves no valid session, nothing is saved and the state
                // stays expired.
                if (m_weiboToken.isSessionValid()) {
                    m_stateWeibo = STATE_CONNECTED;
                    switchUIByState();
                    // Keep access token.
                    WeiboTokenKeeper.keepAccessToken(this, m_weiboToken);
                    startService(new Intent(this, UserService.class)
                            .setAction("com.selveria.lt.action.ACTION_WEIBO_RECONNECT"));
                } else {
                    setProcessingFeedback(false);
                }
                
            }

        } else {
            // An empty bundle means no token data came back.
            showAlertDialog("新浪微博登录系统出现错误");
            setProcessingFeedback(false);
        }
    }

    @Override
    public void onError(WeiboDialogError e) {
        showAlertDialog(e.getMessage());
        setProcessingFeedback(false);
    }

    @Override
    public void onWeiboException(WeiboException e) {
        showAlertDialog(e.getMessage());
        setProcessingFeedback(false);
    }
}
