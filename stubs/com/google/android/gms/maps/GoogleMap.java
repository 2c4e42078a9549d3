// Stand-in for Google Maps' GoogleMap, which no registry serves. No map is drawn: the map's view
// (made by SupportMapFragment) shows as text where the camera points and each marker's title and
// position, and updates as the app changes them.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private int mapType = MAP_TYPE_NORMAL;
	private LatLng cameraTarget = new LatLng(0, 0);
	private float cameraZoom = 2;
	private TextView view;

	GoogleMap() {
	}

	/**
	 * Returns nothing, whereas the library's addMarker returns the Marker it added.
	 */
	public void addMarker(MarkerOptions options) {
		markers.add(options);
		render();
	}

	public void setMapType(int type) {
		mapType = type;
		render();
	}

	/**
	 * Moves at once, with no animation, unlike the library's animated move.
	 */
	public void animateCamera(CameraUpdate update) {
		cameraTarget = update.target;
		cameraZoom = update.zoom;
		render();
	}

	void setView(TextView view) {
		this.view = view;
		render();
	}

	String describe() {
		StringBuilder text = new StringBuilder();
		text.append("地图 (类型 ").append(mapType).append(")\n");
		text.append("中心: ").append(cameraTarget).append(" 缩放 ").append(cameraZoom);
		for (MarkerOptions marker : markers) {
			text.append("\n标记: ").append(marker.getTitle()).append(" @ ").append(marker.getPosition());
		}
		return text.toString();
	}

	private void render() {
		if (view != null) {
			view.setText(describe());
		}
	}
}
