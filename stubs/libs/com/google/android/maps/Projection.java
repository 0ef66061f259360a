/*
 * Stand-in, in stubs/, for the Google Maps v1 add-on (not served by any registry), written from
 * the app's callers. Converts between map points and screen pixels of a MapView.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/**
	 * Fills out (or a new Point when out is null) with the pixel of in and returns it.
	 */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
