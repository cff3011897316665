/*
 * Reads the package-private fields locationData, markers and target of a MapView's map from inside
 * the map package, so tests can check what app code put on the map.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** Test helper: what the code has put on a map (the stand-in keeps it package-private). */
public final class MapProbe {
	private MapProbe() {
	}

	/** The device position shown, or null. */
	public static MyLocationData me(MapView view) {
		return view.getMap().locationData;
	}

	/** Positions of the marks added, "lat,lng;…". */
	public static String marks(MapView view) {
		StringBuilder sb = new StringBuilder();
		// Every mark ends with ';': two marks give "30.1,120.2;30.3,120.4;", and no marks give an
		// empty string.
		for (MarkerOptions m : view.getMap().markers) sb.append(m.position.latitude).append(',').append(m.position.longitude).append(';');
		return sb.toString();
	}

	/** The map's centre. */
	public static LatLng centre(MapView view) {
		return view.getMap().target;
	}
}
