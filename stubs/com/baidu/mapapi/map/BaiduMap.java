// Stand-in for the Baidu map SDK's BaiduMap: keeps what the code sets on the map (zoom and centre,
// the device position and how it is marked, the marks added) for the MapView; it renders no map.
// Animated status changes take effect at once.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	private final MapView mView;
	float zoom = 12f;
	LatLng target;
	MyLocationConfiguration locationConfiguration;
	boolean myLocationEnabled;
	MyLocationData locationData;
	final List<MarkerOptions> markers = new ArrayList<>();

	BaiduMap(MapView view) {
		mView = view;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update.zoom != null) {
			zoom = update.zoom;
		}
		if (update.target != null) {
			target = update.target;
		}
		mView.invalidate();
	}

	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void animateMapStatus(MapStatusUpdate update, int durationMs) {
		setMapStatus(update);
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		locationConfiguration = configuration;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		mView.invalidate();
	}

	public void setMyLocationData(MyLocationData data) {
		locationData = data;
		mView.invalidate();
	}

	/**
	 * This returns nothing, unlike the Baidu SDK, where addOverlay returns the Overlay it creates
	 * so that the caller can change or remove that mark later.
	 */
	public void addOverlay(MarkerOptions options) {
		markers.add(options);
		mView.invalidate();
	}
}
