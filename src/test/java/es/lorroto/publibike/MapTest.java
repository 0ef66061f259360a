/*
 * Drives the map tab against the local server's data. At zoom below 10 it shows three network
 * markers; at zoom 12 it shows twelve station markers. The tests also cover the resellers toggle,
 * the position, Switzerland and price buttons, taps on networks, stations and bubbles, centring on
 * a station passed by intent, a failed station load, bubble hiding by every overlay kind, and
 * network areas computed in the southern and western hemispheres.
 */
package es.lorroto.publibike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import es.lorroto.publibike.classes.Group;
import es.lorroto.publibike.classes.Groups;
import es.lorroto.publibike.classes.Terminal;
import es.lorroto.publibike.helper.Helper;
import es.lorroto.publibike.maps.BubbleOverlayView;
import es.lorroto.publibike.maps.Marker;
import es.lorroto.publibike.maps.MarkerGroup;
import es.lorroto.publibike.maps.MarkerReseller;
import es.lorroto.publibike.maps.SelfMarker;
import es.lorroto.publibike.maps.TNMapView;
import es.lorroto.publibike.stubs.Host;
import es.lorroto.publibike.ui.Map;
import es.lorroto.publibike.ui.PubliBike;
import es.lorroto.publibike.ui.R;
import es.lorroto.publibike.ui.Station;
import es.lorroto.publibike.ui.TabGroup;
import es.lorroto.publibike.ui.WebActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 3: the map of stations, networks and resellers, its buttons and its bubbles. */
public class MapTest extends AppTest {

	/**
	 * isInstance also counts subclasses of the given class.
	 */
	static int count(TNMapView mapview, Class<?> kind) {
		int n = 0;
		for (Overlay o : mapview.getOverlays())
			if (kind.isInstance(o))
				n++;
		return n;
	}

	static void tapAt(TNMapView mapview, GeoPoint point) throws Exception {
		Point p = mapview.getProjection().toPixels(point, null);
		// The tap lands four pixels above the point's projected pixel.
		tap(mapview, p.x, p.y - 4);
	}

	/**
	 * Returns the balloon layout of the first visible BubbleOverlayView child, or null when no
	 * bubble is shown.
	 */
	static View bubble(TNMapView mapview) {
		for (int i = 0; i < mapview.getChildCount(); i++)
			if (mapview.getChildAt(i) instanceof BubbleOverlayView && mapview.getChildAt(i).getVisibility() == View.VISIBLE)
				return mapview.getChildAt(i).findViewById(R.id.balloon_main_layout);
		return null;
	}

	@Test
	public void networksBelowZoomTenStationsAboveResellersAndPosition() throws Exception {
		start(PubliBike.TAB_MAIN);
		Map map = screen();
		TNMapView mapview = map.findViewById(R.id.mapview);
		assertTrue(mapview.getZoomLevel() < 10);
		assertEquals(3, count(mapview, MarkerGroup.class));
		assertEquals(0, count(mapview, Marker.class));

		mapview.getController().setZoom(12);
		assertEquals(0, count(mapview, MarkerGroup.class));
		assertEquals(12, count(mapview, Marker.class));

		click(map.findViewById(R.id.tb_show_resellers));
		assertEquals(2, count(mapview, MarkerReseller.class));

		Helper.getHelper().currentLocation = location(46.9480, 7.4474);
		click(map.findViewById(R.id.ib_mylocation));
		assertEquals(13, mapview.getZoomLevel());
		assertEquals(1, count(mapview, SelfMarker.class));

		click(map.findViewById(R.id.ib_swiss));
		assertTrue(mapview.getZoomLevel() < 10);

		click(map.findViewById(R.id.ib_price));
		Intent price = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), price.getComponent().getClassName());
		assertEquals(map.getString(R.string.price_url), price.getStringExtra("url"));
	}

	@Test
	public void tapOnANetworkShowsItsAreaAndOnAStationBubbleOpensTheStation() throws Exception {
		start(PubliBike.TAB_MAIN);
		Map map = screen();
		TNMapView mapview = map.findViewById(R.id.mapview);

		// A tap at this point while zoomed out hits a network marker, which zooms in to 10 or more
		// and shows its stations.
		tapAt(mapview, new GeoPoint(46948000, 7447400));
		assertTrue(mapview.getZoomLevel() >= 10);
		assertTrue(count(mapview, Marker.class) > 0);

		tapAt(mapview, new GeoPoint(46948800, 7439300));
		View bubble = bubble(mapview);
		assertNotNull(bubble);
		// Tapping inside the bubble opens the station whose marker owns it, here station 1.
		tap(bubble, 1, 1);
		Station station = screen();
		assertEquals("1", station.getIntent().getStringExtra("terminalid"));
	}

	@Test
	public void centerTerminalIdCentresOnTheStationAndOpensItsBubble() throws Exception {
		start(PubliBike.TAB_MAIN);
		TabGroup group = (TabGroup) app.getCurrentActivity();
		// Replacing the map's content with a center_terminalid extra zooms to 18 and centres
		// horizontally on station 7, within one pixel.
		group.replaceContentView("map", new Intent(group, Map.class).putExtra("center_terminalid", "7"));
		Host.settle();
		TNMapView mapview = ((Map) screen()).findViewById(R.id.mapview);
		assertEquals(18, mapview.getZoomLevel());
		Point centre = mapview.getProjection().toPixels(new GeoPoint(46804700, 7155700), null);
		assertEquals(mapview.getWidth() / 2, centre.x, 1);
		assertNotNull(bubble(mapview));
	}

	@Test
	public void aFailedLoadLeavesTheButtonsWorking() throws Exception {
		// Pointing the station address at a path the server lacks makes the load fail. The buttons
		// must still work, and no station markers appear.
		Helper.TERMINALS_URL = server.url() + "/backend/missing";
		start(PubliBike.TAB_MAIN);
		Map map = screen();
		click(map.findViewById(R.id.ib_mylocation));
		click(map.findViewById(R.id.ib_swiss));
		assertEquals(0, count(map.findViewById(R.id.mapview), Marker.class));
	}

	@Test
	public void everyOverlayHidesTheOpenBubbleAndAClearedMarkerTakesNoTap() throws Exception {
		start(PubliBike.TAB_MAIN);
		Map map = screen();
		TNMapView mapview = map.findViewById(R.id.mapview);
		Helper.getHelper().currentLocation = location(46.9480, 7.4474);
		click(map.findViewById(R.id.ib_mylocation));
		GeoPoint station = new GeoPoint(46948800, 7439300), away = new GeoPoint(0, 0);

		tapAt(mapview, station);
		assertNotNull(bubble(mapview));
		// The tap point (0, 0) is far from every marker, yet a network marker's onTap still hides
		// the open bubble; the self marker's onTap below does the same.
		new Group(new JSONObject("{id:'g1',terminalids:['1']}")).getMarkerGroup(map, mapview).onTap(away, mapview);
		assertNull(bubble(mapview));

		tapAt(mapview, station);
		for (Overlay o : mapview.getOverlays())
			if (o instanceof SelfMarker)
				o.onTap(away, mapview);
		assertNull(bubble(mapview));

		for (Overlay o : mapview.getOverlays())
			if (o instanceof Marker && "1".equals(((Marker) o).terminal.terminalid))
				((Marker) o).clearOverlays();
		tapAt(mapview, station);
		assertNull(bubble(mapview));
	}

	@Test
	public void aNetworkAreaSpansItsStationsInAnyHemisphere() throws Exception {
		// Network "n" has no stations; the area comes from "w", spanning stations a and b.
		Groups groups = new Groups(new JSONArray("[{id:'n'},{id:'w',terminalids:['a','b']}]"));
		List<Terminal> stations = new ArrayList<Terminal>();
		for (String json : new String[] { "{terminalid:'a',lat:-34.5,lng:-58.5}", "{terminalid:'b',lat:-34.25,lng:-58.25}" }) {
			Terminal t = new Terminal();
			t.load(new JSONObject(json));
			stations.add(t);
		}
		// The area is min lat, min lng, max lat, max lng in microdegrees. A position outside every
		// network's box, such as (-10, -10), gives null.
		assertArrayEquals(new int[] { -34500000, -58500000, -34250000, -58250000 }, groups.getCurrentGroupAreaE6(-34.4, -58.4, stations));
		assertNull(groups.getCurrentGroupAreaE6(-10, -10, stations));
	}
}
