/*
 * Shows the about layout and closes when its go-back button is tapped; the activity is its own
 * click listener, so onClick filters by view id.
 */
package com.selveria.lt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.selveria.lt.R;

/**
 * A static page about the app.
 */
public class AboutActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findViewById(R.id.button_goback).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_goback)
			finish();
	}
}
