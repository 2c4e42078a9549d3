// Stand-in for Google Maps' CameraUpdateFactory, which no registry serves: makes the camera
// moves that GoogleMap.animateCamera takes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}
}
