package es.lorroto.publibike.google;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of Google's Directions service, as read by Gson.
 */
public class GoogleRoute {
	private List<Routes> routes = new ArrayList<Routes>();

	public List<Routes> getRoutes() {
		return routes;
	}
}
