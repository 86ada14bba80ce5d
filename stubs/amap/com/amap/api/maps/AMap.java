/*
 * Stand-in for the AMap Android map SDK, which is not served (no map is drawn): the map of a
 * SupportMapFragment. It keeps its camera position and markers; moving the camera tells the
 * camera-change listener at once.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	private final UiSettings m_uiSettings = new UiSettings();
	private final List<Marker> m_markers = new ArrayList<Marker>();
	private CameraPosition m_cameraPosition = new CameraPosition(new LatLng(0, 0), 10, 0, 0);
	private OnCameraChangeListener m_cameraChangeListener;

	AMap() {
	}

	public UiSettings getUiSettings() {
		return m_uiSettings;
	}

	public CameraPosition getCameraPosition() {
		return m_cameraPosition;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		m_cameraChangeListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		m_cameraPosition = update.getCameraPosition();
		if (m_cameraChangeListener != null) {
			m_cameraChangeListener.onCameraChange(m_cameraPosition);
			m_cameraChangeListener.onCameraChangeFinish(m_cameraPosition);
		}
	}

	/**
	 * Moves the camera at once, without animation.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		m_markers.add(marker);
		return marker;
	}

	/**
	 * Gives every marker ever added, on screen or not, where AMap gives only those in the visible
	 * area.
	 */
	public List<Marker> getMapScreenMarkers() {
		return new ArrayList<Marker>(m_markers);
	}
}
