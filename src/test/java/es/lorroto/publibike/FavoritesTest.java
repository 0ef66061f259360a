/*
 * Checks the favourites tab. With empty preferences it shows the notice and no rows. With stored
 * favourites it lists starred stations and resellers together, and a reseller row opens Station
 * with a resellerid extra.
 */
package es.lorroto.publibike;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import es.lorroto.publibike.ui.Favorites;
import es.lorroto.publibike.ui.PubliBike;
import es.lorroto.publibike.ui.R;
import es.lorroto.publibike.ui.Station;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 10: the starred stations and resellers, or the notice that there are none. */
public class FavoritesTest extends AppTest {

	@Test
	public void noFavouritesShowsTheNotice() throws Exception {
		start(PubliBike.TAB_FAVS);
		Favorites favs = screen();
		assertEquals(View.VISIBLE, favs.findViewById(R.id.tv_nofavs).getVisibility());
		assertEquals(0, ((LinearLayout) favs.findViewById(R.id.ll_items)).getChildCount());
	}

	@Test
	public void starredStationsAndResellersAreListedAndOpen() throws Exception {
		// Both lists are comma-terminated as getFavorites expects: two station ids and one
		// reseller id, hence three rows.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("favorites", "1,12,").putString("favorites_r", "r2,").commit();
		start(PubliBike.TAB_FAVS);
		Favorites favs = screen();
		LinearLayout items = favs.findViewById(R.id.ll_items);
		assertEquals(View.GONE, favs.findViewById(R.id.tv_nofavs).getVisibility());
		assertEquals(3, items.getChildCount());

		click(row(items, "Cycles Lausanne"));
		Station station = screen();
		// A reseller row passes resellerid, not terminalid.
		assertEquals("r2", station.getIntent().getStringExtra("resellerid"));
	}
}
