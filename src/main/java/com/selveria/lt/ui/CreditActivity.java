package com.selveria.lt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.selveria.lt.R;

/**
 * Lists the open source libraries the app is built on.
 */
public class CreditActivity extends Activity implements View.OnClickListener {

	// No '#', '%', '\\' or '?' here: loadData takes the text as it is only without them.
	private static final String CREDIT_HTML = "<html><body>"
			+ "<h3>致谢</h3>"
			+ "<p>本应用使用了以下开源项目：</p>"
			+ "<ul>"
			+ "<li>Android Support Library (Apache License 2.0)</li>"
			+ "<li>Universal Image Loader (Apache License 2.0)</li>"
			+ "<li>Android-PullToRefresh (Apache License 2.0)</li>"
			+ "<li>Apache HttpComponents (Apache License 2.0)</li>"
			+ "</ul>"
			+ "</body></html>";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit);
		findViewById(R.id.button_goback).setOnClickListener(this);
		WebView webCredit = (WebView) findViewById(R.id.web_credit);
		// The MIME type names UTF-8 so the Chinese text renders; with a null encoding, loadData
		// takes the string as plain text.
		webCredit.loadData(CREDIT_HTML, "text/html; charset=UTF-8", null);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_goback)
			finish();
	}
}
