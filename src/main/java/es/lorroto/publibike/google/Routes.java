/*
 * A Directions route as Gson fills it: only its list of legs.
 */
package es.lorroto.publibike.google;

import java.util.List;

public class Routes {
	private List<Legs> legs;

	public List<Legs> getLegs() {
		return legs;
	}
}
