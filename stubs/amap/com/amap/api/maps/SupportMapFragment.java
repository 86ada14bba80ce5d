/*
 * Stand-in for the AMap Android map SDK, which is not served (no map is drawn): the map
 * fragment. Its view is an empty View; getMap gives the same AMap for the fragment's life.
 */
package com.amap.api.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private AMap m_map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(inflater.getContext());
	}

	public AMap getMap() {
		if (m_map == null) {
			m_map = new AMap();
		}
		return m_map;
	}
}
