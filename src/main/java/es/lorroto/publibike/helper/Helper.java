/*
 * Keeps one process-wide instance, and the screens read and write its fields directly. The first
 * getter that finds its list null loads stations, resellers and networks together. Favourites,
 * markers, zoom fitting and the distance filters then work over those lists and a MapView. Every
 * network read goes through connect and read, plain URL streams decoded as UTF-8. Google answers
 * are parsed either by hand (Geocoding) or with Gson into GoogleRoute (Directions).
 */
package es.lorroto.publibike.helper;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.gson.Gson;

import es.lorroto.publibike.classes.Groups;
import es.lorroto.publibike.classes.Reseller;
import es.lorroto.publibike.classes.Resellers;
import es.lorroto.publibike.classes.Terminal;
import es.lorroto.publibike.classes.Terminals;
import es.lorroto.publibike.google.GoogleRoute;
import es.lorroto.publibike.maps.Marker;
import es.lorroto.publibike.maps.SelfMarker;
import es.lorroto.publibike.maps.TNMapView;
import es.lorroto.publibike.ui.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state of the screens (position, route ends, the loaded stations, resellers and
 * networks) and the calls to the backend and to Google's web services.
 */
public class Helper {
	/**
	 * Created lazily by getHelper. The tests set it back to null so each run starts with no loaded
	 * lists and no position.
	 */
	private static Helper INSTANCE;

	// Server addresses: settings, which a run may point at another server
	public static String TERMINALS_URL = "http://backend.example/publibike/terminals";
	public static String RESELLERS_URL = "http://backend.example/publibike/resellers";
	public static String GROUPS_URL = "http://backend.example/publibike/groups";
	public static String IMAGE_URL = "http://backend.example/publibike/images/";
	public static String DEFAULT_IMAGE_URL = "http://backend.example/publibike/images/default.png";
	public static String AB_COUNTER_URL = "http://backend.example/publibike/counter/ab";
	public static String ROUTE_COUNTER_URL = "http://backend.example/publibike/counter/route";
	public static String ORDER_URL = "http://backend.example/publibike/{lang}/order?terminal={terminalid}";
	/**
	 * Already carries a query string, so any further parameter has to be joined with '&'.
	 */
	public static String ROUTE_URL = "https://maps.googleapis.com/maps/api/directions/json?sensor=false&mode=bicycling";
	/**
	 * Ends in "address=", so filterByDistanceGoogle appends the URL-encoded query directly after
	 * it.
	 */
	public static String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json?sensor=false&address=";

	// Defaults of the settings, in metres and compass filter factors
	public static String DEFAULT_SEARCH_DISTANCE = "5000";
	public static String DEFAULT_RADIO_DISTANCE = "1000";
	public static String DEFAULT_K_FILTER = "0.05";
	public static String DEFAULT_L_FILTER = "0.1";

	/**
	 * Null means there is no position. In that case putMarkers adds no self marker, and fitZoom
	 * neither includes the position nor fits by network.
	 */
	public Location currentLocation;
	public Terminal startTerminal;
	public Terminal endTerminal;
	public Terminals terminals;
	public Resellers resellers;
	public Groups groups;

	public static Helper getHelper() {
		if (INSTANCE == null) {
			INSTANCE = new Helper();
		}
		return INSTANCE;
	}

	private Helper() {
	}

	/**
	 * The caller owns the stream; read closes it once it has been drained.
	 */
	public InputStream connect(String url) throws IOException {
		return new URL(url).openStream();
	}

	/**
	 * Package-private so CPNSConnection can use it. It copies in 4 KB chunks until read returns
	 * -1, closes the stream, and decodes the bytes as UTF-8 whatever charset the server declares.
	 */
	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	/**
	 * Loads the stations, resellers and networks afresh from the backend.
	 */
	public void getAllObjects(Context ctx) throws IOException {
		// The three lists go into local variables and are assigned only after all of them have
		// parsed, so a failure on any request leaves the earlier lists untouched.
		try {
			Terminals t = new Terminals();
			t.load(new JSONObject(read(connect(TERMINALS_URL))));
			Resellers r = new Resellers();
			r.load(new JSONObject(read(connect(RESELLERS_URL))));
			Groups g = new Groups(new JSONArray(read(connect(GROUPS_URL))));
			terminals = t;
			resellers = r;
			groups = g;
		} catch (JSONException e) {
			// A JSONException is wrapped so that callers handle a single exception type for both
			// network and parse failures.
			throw new IOException(e);
		}
	}

	/**
	 * A null list triggers a load of all three lists, so after one successful getter the other two
	 * make no request.
	 */
	public Terminals getTerminals(Context ctx) throws IOException {
		if (terminals == null)
			getAllObjects(ctx);
		return terminals;
	}

	public Groups getGroups(Context ctx) throws IOException {
		if (groups == null)
			getAllObjects(ctx);
		return groups;
	}

	public Resellers getResellers(Context ctx) throws IOException {
		if (resellers == null)
			getAllObjects(ctx);
		return resellers;
	}

	/**
	 * The stations whose ids are in the comma-terminated list, e.g. "12,34,".
	 */
	public List<Terminal> getFavorites(Context ctx, String favorites) throws IOException {
		// split drops trailing empty strings, so "12,34," gives ["12","34"]. The ids must match
		// exactly, and the result follows the order of the loaded stations, not the order in the
		// string.
		List<String> ids = Arrays.asList(favorites.split(","));
		List<Terminal> list = new ArrayList<Terminal>();
		for (Terminal t : getTerminals(ctx).terminals)
			if (ids.contains(t.terminalid))
				list.add(t);
		return list;
	}

	public List<Reseller> getFavoriteResellers(Context ctx, String favorites) throws IOException {
		List<String> ids = Arrays.asList(favorites.split(","));
		List<Reseller> list = new ArrayList<Reseller>();
		for (Reseller r : getResellers(ctx).resellers)
			if (ids.contains(r.id))
				list.add(r);
		return list;
	}

	/**
	 * Puts the map's markers afresh; resellers and groups may be null. The current position gets
	 * its own marker.
	 */
	public void putMarkers(Terminals terminals, Resellers resellers, Groups groups, Activity activity, TNMapView mapview, int filter) {
		// Clearing first means repeated calls replace the markers instead of stacking them; the
		// position marker is added last.
		mapview.clearMarkers();
		if (terminals != null)
			terminals.putMarkers(activity, mapview, filter);
		if (resellers != null)
			resellers.putMarkers(activity, mapview, filter);
		if (groups != null)
			groups.putMarkers(activity, mapview);
		if (currentLocation != null) {
			SelfMarker self = new SelfMarker(activity.getResources().getDrawable(R.drawable.ic_maps_indicator_current_position), mapview);
			self.addOverlay(new OverlayItem(getGeoPoint(currentLocation), "", ""));
			mapview.addMarker(self);
		}
	}

	/**
	 * Opens the bubble of the station's (or reseller's) marker.
	 */
	public void showBubble(MapView mapview, String terminalid) {
		// The loop walks a copy of the overlay list. Matching on either terminalid or id means a
		// reseller's id also finds its marker. Only the first match opens its bubble, and no match
		// does nothing.
		for (Overlay o : new ArrayList<Overlay>(mapview.getOverlays())) {
			if (o instanceof Marker) {
				Terminal t = ((Marker) o).terminal;
				if (terminalid.equals(t.terminalid) || terminalid.equals(t.id)) {
					((Marker) o).showBubble();
					return;
				}
			}
		}
	}

	/**
	 * Fits the map to the places, and to the position when withPosition; by network, to the area
	 * of the network that the position lies in, if it lies in one.
	 */
	public void fitZoom(Groups groups, List<Terminal> terminals, List<Reseller> resellers, MapView mapview, boolean withPosition, boolean byNetwork) {
		// Fitting by network needs both the networks and a position. It falls back to fitting the
		// places when either is missing or when the position lies in no network's area.
		if (byNetwork && groups != null && currentLocation != null) {
			int[] area = groups.getCurrentGroupAreaE6(currentLocation.getLatitude(), currentLocation.getLongitude(), terminals);
			if (area != null) {
				// The area array holds min lat, min lng, max lat, max lng in microdegrees, as
				// MapTest's hemisphere case shows.
				fit(mapview, Arrays.asList(new GeoPoint(area[0], area[1]), new GeoPoint(area[2], area[3])));
				return;
			}
		}
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		// terminals must not be null, unlike resellers.
		for (Terminal t : terminals)
			points.add(t.getGeoPoint());
		if (resellers != null)
			for (Reseller r : resellers)
				points.add(r.getGeoPoint());
		if (withPosition && currentLocation != null)
			points.add(getGeoPoint(currentLocation));
		fit(mapview, points);
	}

	/**
	 * Fits the map to the marker and the markers of its cluster.
	 */
	public void fitZoom(Marker marker, MapView mapview) {
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		points.add(marker.getGeoPoint());
		for (Marker m : marker.getMarkerCloustering())
			points.add(m.getGeoPoint());
		fit(mapview, points);
	}

	private void fit(MapView mapview, List<GeoPoint> points) {
		// With no points the map keeps its zoom and centre.
		if (points.isEmpty())
			return;
		// The bounding box of the points, in microdegrees. For example, (46.0, 7.0) and (46.2,
		// 7.4) give spans of 200000 and 400000 and a centre of (46100000, 7200000). A single point
		// gives zero spans. The sums stay within int, since |lat| ≤ 90e6 and |lng| ≤ 180e6.
		int minLat = Integer.MAX_VALUE, minLng = Integer.MAX_VALUE;
		int maxLat = Integer.MIN_VALUE, maxLng = Integer.MIN_VALUE;
		for (GeoPoint p : points) {
			minLat = Math.min(minLat, p.getLatitudeE6());
			minLng = Math.min(minLng, p.getLongitudeE6());
			maxLat = Math.max(maxLat, p.getLatitudeE6());
			maxLng = Math.max(maxLng, p.getLongitudeE6());
		}
		MapController mc = mapview.getController();
		mc.zoomToSpan(maxLat - minLat, maxLng - minLng);
		mc.setCenter(new GeoPoint((minLat + maxLat) / 2, (minLng + maxLng) / 2));
	}

	private GeoPoint getGeoPoint(Location l) {
		// Degrees times 1e6, truncated toward zero: 46.9480 becomes 46948000.
		return new GeoPoint((int) (l.getLatitude() * 1E6), (int) (l.getLongitude() * 1E6));
	}

	/**
	 * Keeps the stations within distance metres of the place that Google's Geocoding finds for
	 * the query; none when it finds no place. An empty query keeps all.
	 */
	public void filterByDistanceGoogle(Terminals terminals, String query, double distance) throws IOException {
		// A blank query returns before any request is made, leaving the stations as they were.
		if (query.trim().isEmpty())
			return;
		double[] place = null;
		try {
			// Only the first geocoding result is used, read from results[0].geometry.location.
			// With no result the place stays null, and filterAround then hides every station.
			JSONObject answer = new JSONObject(read(connect(GEOCODE_URL + URLEncoder.encode(query.trim(), "UTF-8"))));
			JSONArray results = answer.optJSONArray("results");
			if (results != null && results.length() > 0) {
				JSONObject location = results.getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
				place = new double[] { location.getDouble("lat"), location.getDouble("lng") };
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		filterAround(terminals, place, distance);
	}

	/**
	 * The same, with the place found among the loaded stations by name, street, zip or city.
	 */
	public void filterByDistancePublibike(Context ctx, Terminals terminals, String query, double distance) {
		// A case-insensitive substring match on name, street, zip and city joined by spaces. The
		// first station in list order that matches gives the place.
		String q = query.trim().toLowerCase();
		if (q.isEmpty())
			return;
		double[] place = null;
		for (Terminal t : terminals.terminals) {
			String text = (t.name + " " + t.street + " " + t.zip + " " + t.city).toLowerCase();
			if (text.contains(q)) {
				place = new double[] { t.lat, t.lng };
				break;
			}
		}
		filterAround(terminals, place, distance);
	}

	private void filterAround(Terminals terminals, double[] place, double distance) {
		// With no place, every station is made invisible before the clean-up that runs in both
		// cases.
		if (place == null)
			terminals.allVisible(false);
		else
			terminals.filterByDistance(place[0], place[1], distance);
		terminals.cleanNotVisible();
	}

	/**
	 * The URL is opened and closed only to make the request; the reply body is not read.
	 */
	public void callRouteCounterService(String url) throws IOException {
		connect(url).close();
	}

	/**
	 * Gson fills GoogleRoute, Routes, Legs, Steps and the other classes by field name, so fields
	 * must keep the JSON key spellings such as start_location.
	 */
	public GoogleRoute initRoute(String url) throws IOException {
		return new Gson().fromJson(read(connect(url)), GoogleRoute.class);
	}

	public String getLanguage(Context ctx) {
		// Taken from a string resource, so it follows Android's resource selection for the device
		// locale.
		return ctx.getResources().getString(R.string.lang);
	}
}
