package es.lorroto.publibike.google;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
	private String points;

	/**
	 * Decodes Google's encoded polyline: per point the lat and lng deltas in 1e-5 degrees,
	 * zig-zag signed, in 5-bit chunks plus 63, a chunk with 0x20 set meaning more follow.
	 */
	public List<GeoPoint> decodePoly() {
		List<GeoPoint> poly = new ArrayList<GeoPoint>();
		int index = 0, lat = 0, lng = 0;
		while (index < points.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int b, shift = 0, result = 0;
				do {
					b = points.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				delta[k] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			poly.add(new GeoPoint(lat * 10, lng * 10));
		}
		return poly;
	}
}
