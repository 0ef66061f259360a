/*
 * One leg of a Directions route, read by Gson: its start point and its steps.
 */
package es.lorroto.publibike.google;

import java.util.List;

public class Legs {
	private Start_location start_location;
	private List<Steps> steps;

	public Start_location getStart_location() {
		return start_location;
	}

	public List<Steps> getSteps() {
		return steps;
	}
}
