/*
 * One step of a leg, holding only the encoded polyline that draws it.
 */
package es.lorroto.publibike.google;

public class Steps {
	private Polyline polyline;

	public Polyline getPolyline() {
		return polyline;
	}
}
