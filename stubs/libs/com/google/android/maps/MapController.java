/*
 * Stand-in, in stubs/, for the Google Maps v1 add-on (not served by any registry), written from
 * the app's callers. Moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		changed();
	}

	/**
	 * Centres the map on the point at once; the stand-in does not animate.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/**
	 * Returns the zoom level kept, within MIN_ZOOM and MAX_ZOOM.
	 */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		changed();
		return mapView.zoom;
	}

	/**
	 * Takes the largest zoom level at which the spans, in microdegrees around the current centre,
	 * fit in the view.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		double lat = mapView.center.getLatitudeE6() / 1E6;
		double halfLat = Math.abs(latSpanE6) / 2E6;
		// Spans as fractions of the world's width at zoom 0
		double spanX = Math.abs(lonSpanE6) / 1E6 / 360;
		double spanY = Math.abs(MapView.mercatorY(lat + halfLat) - MapView.mercatorY(lat - halfLat));
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM && (spanX * MapView.worldSize(zoom) > mapView.viewWidth()
				|| spanY * MapView.worldSize(zoom) > mapView.viewHeight()))
			zoom--;
		setZoom(zoom);
	}

	private void changed() {
		mapView.invalidate();
		mapView.requestLayout();
	}
}
