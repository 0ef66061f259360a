/*
 * Tests the search tab. It covers the info dialog, which shows on first open and is not shown
 * again once confirmed, and the network list, which opens into a network's stations. It also
 * covers the rent, return and all filters with their per-station counts, Back stepping through
 * earlier filters, and a place search that lists stations near a geocoded place within the set
 * distance. The last test loads stations, resellers and single stations straight from JSON,
 * checking empty input, a missing group list and that clone keeps the groups.
 */
package es.lorroto.publibike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.lorroto.publibike.classes.Resellers;
import es.lorroto.publibike.classes.Terminal;
import es.lorroto.publibike.classes.Terminals;
import es.lorroto.publibike.ui.PubliBike;
import es.lorroto.publibike.ui.R;
import es.lorroto.publibike.ui.Search;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 4 and 5: the search list with its filters and Back, the info dialog, the place search. */
public class SearchTest extends AppTest {
	Search search;
	LinearLayout items;

	void open() throws Exception {
		start(PubliBike.TAB_SEARCH);
		search = screen();
		items = search.findViewById(R.id.ll_items);
	}

	/**
	 * Text of a row's description line, which holds the counts that change with the filter.
	 */
	String desc(String title) {
		return ((TextView) row(items, title).findViewById(R.id.tv_desc)).getText().toString();
	}

	@Test
	public void networksThenTheirStationsFiltersWithCountsAndBackThroughTheFilters() throws Exception {
		open();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(search.getString(R.string.search_dialog), org.robolectric.Shadows.shadowOf(info).getMessage().toString());
		click(info.getButton(DialogInterface.BUTTON_POSITIVE));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(search).getBoolean("show_search_dialog", true));

		// Before a network is chosen the three rows are networks; choosing Fribourg shows its four
		// stations.
		assertEquals(3, items.getChildCount());
		click(row(items, "PubliBike Fribourg"));
		assertEquals(4, items.getChildCount());
		assertNotNull(row(items, "Pérolles"));

		click(search.findViewById(R.id.tb_rent));
		assertEquals(11, items.getChildCount());
		// Two description formats: separate bike and e-bike counts, or one shared count as for
		// Kornhausplatz.
		assertEquals("Bikes: 6, e-bikes: 3", desc("Bern Bahnhof"));
		assertEquals("Bikes and e-bikes: 5", desc("Kornhausplatz"));

		click(search.findViewById(R.id.tb_return));
		assertEquals("Free slots: 4 bikes, 3 e-bikes", desc("Bern Bahnhof"));

		click(search.findViewById(R.id.tb_alle));
		assertEquals(14, items.getChildCount());

		// Each Back restores the filter chosen before the last one, return and then rent, instead
		// of leaving the tab.
		search.onBackPressed();
		assertEquals("Free slots: 4 bikes, 3 e-bikes", desc("Bern Bahnhof"));
		search.onBackPressed();
		assertEquals("Bikes: 6, e-bikes: 3", desc("Bern Bahnhof"));
	}

	@Test
	public void aPlaceListsTheStationsNearItWithDistances() throws Exception {
		open();
		((EditText) search.findViewById(R.id.et_search)).setText("Bern");
		click(search.findViewById(R.id.tb_alle));
		// Bern is found in the server's gazetteer; the six rows include a reseller, and each row
		// shows its distance, 0.1 for Kornhausplatz.
		assertEquals(6, items.getChildCount());
		assertNotNull(row(items, "Velo Shop Bern"));
		View distance = row(items, "Kornhausplatz").findViewById(R.id.tv_distance);
		assertEquals(View.VISIBLE, distance.getVisibility());
		assertEquals("0.1", ((TextView) distance).getText().toString());
	}

	@Test
	public void anUnknownPlaceShowsTheEmptyNoticeAndThenAllStations() throws Exception {
		open();
		((EditText) search.findViewById(R.id.et_search)).setText("Atlantis");
		click(search.findViewById(R.id.tb_alle));
		assertEquals(View.VISIBLE, search.findViewById(R.id.tv_empty).getVisibility());
		// The place is not in the gazetteer, so geocoding answers ZERO_RESULTS.
		assertEquals(14, items.getChildCount());
	}

	@Test
	public void theSearchDistanceSettingBoundsThePlaceSearch() throws Exception {
		// The distance is stored as a string; 500 drops Bern Bahnhof but keeps Kornhausplatz.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putString("search_distance", "500").commit();
		open();
		((EditText) search.findViewById(R.id.et_search)).setText("Bern");
		click(search.findViewById(R.id.tb_alle));
		assertTrue(items.getChildCount() < 6);
		assertNotNull(row(items, "Kornhausplatz"));
		assertEquals(null, row(items, "Bern Bahnhof"));
	}

	@Test
	public void stationsLoadAndCopyWithOrWithoutTheirLists() throws Exception {
		Terminals terminals = new Terminals();
		// Empty objects must give empty collections rather than failing.
		terminals.load(new JSONObject("{}"));
		assertEquals(0, terminals.size());
		Resellers resellers = new Resellers();
		resellers.load(new JSONObject("{}"));
		assertTrue(resellers.resellers.isEmpty());

		Terminal bare = new Terminal();
		// org.json accepts unquoted names and single quotes; a station without groupids must
		// answer false to isInGroup and clone without failing.
		bare.load(new JSONObject("{terminalid:'x'}"));
		assertFalse(bare.isInGroup("g1"));
		assertEquals("x", bare.clone().terminalid);

		Terminal full = new Terminal();
		full.load(new JSONObject("{terminalid:'y',groupids:['g1']}"));
		assertTrue(full.clone().isInGroup("g1"));
	}
}
