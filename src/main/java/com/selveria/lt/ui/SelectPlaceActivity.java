package com.selveria.lt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.selveria.lt.R;
import com.selveria.lt.ui.fragment.PlaceListFragment;
import com.selveria.lt.util.Constants;

/**
 * Place picker for AddCheckinActivity: the nearby places of the four checkin types in choose mode,
 * where a tapped row is set as this activity's result, or a new place added on the map.
 */
public class SelectPlaceActivity extends FragmentActivity implements View.OnClickListener {

	/** Tab i shows checkin type i + 1: transport, play, food, sleep. */
	private static final int[] TAB_IDS = { R.id.tab_transport, R.id.tab_play, R.id.tab_food, R.id.tab_sleep };
	private static final int[] TAB_COLORS = { R.color.theme_type_1, R.color.theme_type_2,
			R.color.theme_type_3, R.color.theme_type_4 };
	private static final int MODE_CHOOSE = 5;

	private int m_checkinType = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_place);
		findViewById(R.id.button_goback).setOnClickListener(this);
		findViewById(R.id.button_add_place).setOnClickListener(this);
		for (int id : TAB_IDS) {
			findViewById(id).setOnClickListener(this);
		}

		// After a recreation the fragment manager has already restored the list.
		if (savedInstanceState == null) {
			showType(m_checkinType);
		} else {
			m_checkinType = savedInstanceState.getInt("com.selveria.lt.extra.checkin_type", 2);
			refreshTabs();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("com.selveria.lt.extra.checkin_type", m_checkinType);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The new place (name, lat, lng) is handed back to the caller as if it had been picked.
		if (requestCode == Constants.CODE.CODE_ADD_PLACE_FROM_SELECT && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void showType(int checkinType) {
		m_checkinType = checkinType;
		refreshTabs();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container_place_list, PlaceListFragment.newInstance(checkinType, MODE_CHOOSE))
				.commit();
	}

	private void refreshTabs() {
		for (int i = 0; i < TAB_IDS.length; i++) {
			TextView tab = (TextView) findViewById(TAB_IDS[i]);
			boolean selected = i + 1 == m_checkinType;
			tab.setTextColor(getResources().getColor(selected ? R.color.white : R.color.textColorSecondary));
			tab.setBackgroundResource(selected ? TAB_COLORS[i] : 0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_goback:
			finish();
			break;
		case R.id.button_add_place:
			// Mode 3 makes AddPOIActivity return the place instead of opening a new check-in.
			startActivityForResult(new Intent(this, AddPOIActivity.class)
					.putExtra("com.selveria.lt.extra.mode", 3),
					Constants.CODE.CODE_ADD_PLACE_FROM_SELECT);
			break;
		default:
			for (int i = 0; i < TAB_IDS.length; i++) {
				if (v.getId() == TAB_IDS[i] && i + 1 != m_checkinType)
					showType(i + 1);
			}
		}
	}
}
