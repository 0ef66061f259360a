/*
 * Covers the routes drawn on the results map: a start and an end station chosen in route mode, a
 * route from the current position to one station, and the filtered results shown as markers with
 * no route. The backend counters tell the two kinds of route apart: A to B bumps the ab counter,
 * and from here bumps the route counter. Whether a line was drawn is read from the Route overlay
 * among the map's overlays.
 */
package es.lorroto.publibike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.Overlay;

import es.lorroto.publibike.helper.Helper;
import es.lorroto.publibike.maps.Marker;
import es.lorroto.publibike.maps.Route;
import es.lorroto.publibike.maps.TNMapView;
import es.lorroto.publibike.stubs.Host;
import es.lorroto.publibike.ui.MapSearch;
import es.lorroto.publibike.ui.PubliBike;
import es.lorroto.publibike.ui.R;
import es.lorroto.publibike.ui.Search;
import es.lorroto.publibike.ui.TabGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6, 7 and 8: a route from A to B, a route from here, the map of the search results. */
public class RouteTest extends AppTest {
	Search search;
	LinearLayout items;

	void openAll() throws Exception {
		start(PubliBike.TAB_SEARCH);
		search = screen();
		items = search.findViewById(R.id.ll_items);
		click(search.findViewById(R.id.tb_alle));
	}

	/**
	 * Returns the first Route overlay or null, so null means no route was drawn.
	 */
	static Route route(TNMapView mapview) {
		for (Overlay o : mapview.getOverlays())
			if (o instanceof Route)
				return (Route) o;
		return null;
	}

	@Test
	public void routeFromAToBDrawsTheLineCountsItAndOpensInAMapsApp() throws Exception {
		openAll();
		click(search.findViewById(R.id.btn_route));
		// In route mode the first tapped row becomes the start terminal, so the next tap, on
		// Bärenplatz, completes the route and opens the map.
		click(row(items, "Bern Bahnhof"));
		assertEquals("1", Helper.getHelper().startTerminal.terminalid);
		click(row(items, "Bärenplatz"));

		MapSearch map = screen();
		TNMapView mapview = map.findViewById(R.id.mapview);
		assertNotNull(route(mapview));
		assertEquals(1, server.abCount());
		// The stations at 46.9488,7.4393 and 46.9474,7.4436 lie about 362 m apart in a straight
		// line, which shows as 0.36 km.
		assertEquals("Distance: 0.36 km", ((TextView) map.findViewById(R.id.tv_km)).getText().toString());

		click(map.findViewById(R.id.ib_route));
		Intent maps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// The maps link carries the start as saddr and the end as daddr, in that order.
		assertEquals("http://maps.google.com/maps?saddr=46.9488,7.4393&daddr=46.9474,7.4436", maps.getDataString());
	}

	@Test
	public void routeFromHereNeedsAPosition() throws Exception {
		openAll();
		// With no position set, the row's route button only shows a toast and the search screen
		// stays.
		click(row(items, "Flon").findViewById(R.id.ib_route));
		assertEquals(search.getString(R.string.no_current_position), ShadowToast.getTextOfLatestToast());
		assertTrue(screen() instanceof Search);

		Helper.getHelper().currentLocation = location(46.5197, 6.6323);
		click(row(items, "Flon").findViewById(R.id.ib_route));
		MapSearch map = screen();
		assertNotNull(route((TNMapView) map.findViewById(R.id.mapview)));
		assertEquals(1, server.routeCount());
		assertEquals(0, server.abCount());
	}

	@Test
	public void theMapButtonShowsTheFilteredResults() throws Exception {
		openAll();
		click(search.findViewById(R.id.tb_rent));
		click(search.findViewById(R.id.btn_map));
		MapSearch map = screen();
		assertEquals(Search.FILTER_RENT, map.getIntent().getIntExtra("filter", -1));
		TNMapView mapview = map.findViewById(R.id.mapview);
		int markers = 0;
		for (Overlay o : mapview.getOverlays())
			if (o instanceof Marker)
				markers++;
		// Only Marker overlays are counted; the rent filter leaves 11 of them.
		assertEquals(11, markers);
		assertNull(route(mapview));
		assertEquals(map.getString(R.string.map_filter_label), ((TextView) map.findViewById(R.id.tv_km)).getText().toString());
	}

	@Test
	public void theResultsMapOpensWhenNothingCouldBeLoaded() throws Exception {
		// Pointing the stations address at a missing path makes loading fail, yet the results map
		// must still open and show its filter label.
		Helper.TERMINALS_URL = server.url() + "/backend/missing";
		start(PubliBike.TAB_MAIN);
		TabGroup group = (TabGroup) app.getCurrentActivity();
		group.replaceContentView("mapsearch", new Intent(group, MapSearch.class));
		Host.settle();
		MapSearch map = screen();
		assertEquals(map.getString(R.string.map_filter_label), ((TextView) map.findViewById(R.id.tv_km)).getText().toString());
	}
}
