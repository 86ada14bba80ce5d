package com.selveria.lt.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selveria.lt.R;

/**
 * The "nearby" tab: a second bar of the four checkin types above the PlaceListFragment of the
 * chosen type. With a mode argument (SelectPlaceActivity), the lists open in that mode.
 */
public class NearbyPlaceFragment extends Fragment implements View.OnClickListener {

	/** Tab i shows checkin type i + 1: transport, play, food, sleep. */
	private static final int[] TAB_IDS = { R.id.tab_transport, R.id.tab_play, R.id.tab_food, R.id.tab_sleep };
	private static final int[] TAB_COLORS = { R.color.theme_type_1, R.color.theme_type_2,
			R.color.theme_type_3, R.color.theme_type_4 };

	private View m_view;
	/**
	 * Type 2 (play) is shown when there is no saved state.
	 */
	private int m_checkinType = 2;

	public NearbyPlaceFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the last chosen type; the child list itself is restored by the child fragment
		// manager.
		if (savedInstanceState != null)
			m_checkinType = savedInstanceState.getInt("com.selveria.lt.extra.checkin_type", 2);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept so refreshTabs can find the tab views without a parent view.
		m_view = inflater.inflate(R.layout.fragment_nearby_place, container, false);
		for (int id : TAB_IDS) {
			m_view.findViewById(id).setOnClickListener(this);
		}
		return m_view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The child list survives a detach by the main tab host and a recreation, so it is added
		// only the first time.
		if (getChildFragmentManager().findFragmentById(R.id.container_place_list) == null)
			showType(m_checkinType);
		else
			refreshTabs();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("com.selveria.lt.extra.checkin_type", m_checkinType);
	}

	private void showType(int checkinType) {
		m_checkinType = checkinType;
		refreshTabs();
		Bundle args = getArguments();
		getChildFragmentManager().beginTransaction()
				.replace(R.id.container_place_list, args == null ? PlaceListFragment.newInstance(checkinType)
						: PlaceListFragment.newInstance(checkinType, args.getInt("com.selveria.lt.extra.mode")))
				.commit();
	}

	private void refreshTabs() {
		for (int i = 0; i < TAB_IDS.length; i++) {
			TextView tab = (TextView) m_view.findViewById(TAB_IDS[i]);
			// The selected tab is white on its type colour; background resource 0 clears the
			// others.
			boolean selected = i + 1 == m_checkinType;
			tab.setTextColor(getResources().getColor(selected ? R.color.white : R.color.textColorSecondary));
			tab.setBackgroundResource(selected ? TAB_COLORS[i] : 0);
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			// Tapping the tab that is already shown does nothing, so the current list and its
			// scroll position stay.
			if (v.getId() == TAB_IDS[i] && i + 1 != m_checkinType)
				showType(i + 1);
		}
	}
}
