/*
 * Stand-in, in stubs/, for the Google Maps v1 add-on (not served by any registry), written from
 * the app's callers. Something drawn over a MapView that may take taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Draws through the three-argument form. Returns false: no further frame is asked for.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/**
	 * Returns true when the tap was handled here, so that overlays below do not see it.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
