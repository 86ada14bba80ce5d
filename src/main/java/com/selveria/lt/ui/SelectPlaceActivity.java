package com.selveria.lt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.selveria.lt.R;
import com.selveria.lt.ui.fragment.NearbyPlaceFragment;
import com.selveria.lt.util.Constants;

/**
 * Place picker for AddCheckinActivity: the nearby places of the four checkin types in choose mode,
 * where a tapped row is set as this activity's result, or a new place added on the map.
 */
public class SelectPlaceActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Passed as the mode argument to NearbyPlaceFragment, which hands it on to every
	 * PlaceListFragment it creates.
	 */
	private static final int MODE_CHOOSE = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_place);
		findViewById(R.id.button_goback).setOnClickListener(this);
		findViewById(R.id.button_add_place).setOnClickListener(this);

		// After a recreation the fragment manager has already restored the lists.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putInt("com.selveria.lt.extra.mode", MODE_CHOOSE);
			Fragment nearby = new NearbyPlaceFragment();
			nearby.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.container_nearby, nearby).commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The new place (name, lat, lng) is handed back to the caller as if it had been picked.
		if (requestCode == Constants.CODE.CODE_ADD_PLACE_FROM_SELECT && resultCode == RESULT_OK) {
			// AddPOIActivity's result intent is forwarded unchanged, so the caller reads the same
			// extras as for a picked place.
			setResult(RESULT_OK, data);
			finish();
		} else {
			// A cancelled add leaves the picker open.
			super.onActivityResult(requestCode, resultCode, data);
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
		}
	}
}
