/*
 * A leg's start in degrees, boxed, so an absent value stays null.
 */
package es.lorroto.publibike.google;

public class Start_location {
	private Double lat;
	private Double lng;

	public Double getLat() {
		return lat;
	}

	public Double getLng() {
		return lng;
	}
}
