/*
 * Opens the station screen inside the main tab's group, for a station or for a reseller, and
 * checks what it shows. A station shows its status, network, bike counts, distance from the set
 * position and image, and offers ordering, a favourite star, a route and its place on the map. A
 * reseller hides the board, status, ordering and distance. Favourites are comma-ended id lists in
 * preferences: favorites for stations, favorites_r for resellers.
 */
package es.lorroto.publibike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import es.lorroto.publibike.helper.Helper;
import es.lorroto.publibike.stubs.Host;
import es.lorroto.publibike.ui.Map;
import es.lorroto.publibike.ui.MapSearch;
import es.lorroto.publibike.ui.PubliBike;
import es.lorroto.publibike.ui.R;
import es.lorroto.publibike.ui.Station;
import es.lorroto.publibike.ui.TabGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: the details of a station and of a reseller; the favourite star. */
public class StationTest extends AppTest {

	/**
	 * Replaces the main tab's content with the station screen for the given extra, terminalid or
	 * resellerid, and settles so the background load ends before the screen is read.
	 */
	Station open(String extra, String id) throws Exception {
		start(PubliBike.TAB_MAIN);
		TabGroup group = (TabGroup) app.getCurrentActivity();
		group.replaceContentView("station", new Intent(group, Station.class).putExtra(extra, id));
		Host.settle();
		return screen();
	}

	static String text(Station s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	static int visibility(Station s, int id) {
		return s.findViewById(id).getVisibility();
	}

	@Test
	public void aStationShowsItsDetailsAndCanBeOrderedStarredAndShownOnTheMap() throws Exception {
		// A position set before opening lets the distance row show.
		Helper.getHelper().currentLocation = location(46.8065, 7.1620);
		Station s = open("terminalid", "9");
		assertEquals("Cathédrale", text(s, R.id.tv_name));
		assertEquals("Open", text(s, R.id.tv_status_value));
		assertEquals(s.getResources().getColor(R.color.green), ((TextView) s.findViewById(R.id.tv_status_value)).getCurrentTextColor());
		assertEquals("PubliBike Fribourg", text(s, R.id.tv_network_value));
		assertEquals("3", text(s, R.id.tv_nr_velo));
		assertEquals(View.GONE, visibility(s, R.id.tr_ebike_rent));
		assertEquals("3", text(s, R.id.tv_nr_velo_soft));
		assertEquals(View.VISIBLE, visibility(s, R.id.tv_distance_value));
		assertNotNull(((ImageView) s.findViewById(R.id.iv_station)).getDrawable());

		assertEquals(View.VISIBLE, visibility(s, R.id.btn_order));
		click(s.findViewById(R.id.btn_order));
		Intent order = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The order link is ORDER_URL with the app language, en here, and the station id filled
		// in.
		assertEquals(Helper.ORDER_URL.replace("{lang}", "en").replace("{terminalid}", "9"), order.getDataString());

		click(s.findViewById(R.id.btn_fav));
		// Each starred id is followed by a comma, so one star gives "9,".
		assertEquals("9,", PreferenceManager.getDefaultSharedPreferences(s).getString("favorites", ""));

		click(s.findViewById(R.id.ib_route));
		MapSearch route = screen();
		assertEquals(2, route.getIntent().getIntExtra("viewRoute", 0));

		// The route button replaced the station screen, so it is opened again before the location
		// button is tried.
		s = open("terminalid", "9");
		click(s.findViewById(R.id.ib_location));
		Map map = screen();
		assertEquals("9", map.getIntent().getStringExtra("center_terminalid"));
	}

	@Test
	public void aResellerHidesTheBoardAndStatus() throws Exception {
		Station s = open("resellerid", "r1");
		assertEquals("Velo Shop Bern", text(s, R.id.tv_name));
		assertEquals(View.GONE, visibility(s, R.id.tbl_board1));
		assertEquals(View.GONE, visibility(s, R.id.tbl_board2));
		assertEquals(View.GONE, visibility(s, R.id.tv_status_value));
		assertEquals(View.GONE, visibility(s, R.id.btn_order));
		assertEquals(View.GONE, visibility(s, R.id.tv_distance_value));
		click(s.findViewById(R.id.btn_fav));
		assertEquals("r1,", PreferenceManager.getDefaultSharedPreferences(s).getString("favorites_r", ""));
	}

	@Test
	public void theStarMatchesWholeIdsAndUnstarringRemovesOnlyThatId() throws Exception {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// "12" contains "1" as text, so a substring match would star station 1; unstarring 12 must
		// leave exactly "3,".
		sp.edit().putString("favorites", "12,3,").commit();
		Station s = open("terminalid", "1");
		assertFalse(((ToggleButton) s.findViewById(R.id.btn_fav)).isChecked());

		s = open("terminalid", "12");
		assertTrue(((ToggleButton) s.findViewById(R.id.btn_fav)).isChecked());
		click(s.findViewById(R.id.btn_fav));
		assertEquals("3,", sp.getString("favorites", ""));
	}

	@Test
	public void aFailedLoadStillClosesTheWaitDialog() throws Exception {
		// Station data cannot load from a missing path, yet the wait dialog must be closed.
		Helper.TERMINALS_URL = server.url() + "/backend/missing";
		open("terminalid", "9");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
