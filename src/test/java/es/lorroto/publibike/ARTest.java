/*
 * Drives the AR screen reached from the search tab. Each test fixes a position, launches on the
 * search tab, presses tb_alle and then btn_ar. The venues are read from the screen's private
 * arLayout. The tests check the radius setting, the venue distances, the calibrate dialog and the
 * bubble that leads to a station.
 */
package es.lorroto.publibike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorroto.ar.engine.helper.ARLayout;
import com.lorroto.ar.engine.helper.ARVenue;

import es.lorroto.publibike.helper.ArView;
import es.lorroto.publibike.helper.Helper;
import es.lorroto.publibike.stubs.Host;
import es.lorroto.publibike.ui.AR;
import es.lorroto.publibike.ui.PubliBike;
import es.lorroto.publibike.ui.R;
import es.lorroto.publibike.ui.Search;
import es.lorroto.publibike.ui.Station;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 14: the AR view of the stations around, their bubble, the calibrate dialog. */
public class ARTest extends AppTest {

	List<ArView> openAR() throws Exception {
		// The position is set before launch, so the screens have it from the start.
		Helper.getHelper().currentLocation = location(46.9480, 7.4474);
		start(PubliBike.TAB_SEARCH);
		Search search = screen();
		click(search.findViewById(R.id.tb_alle));
		click(search.findViewById(R.id.btn_ar));
		AR ar = screen();
		List<ArView> venues = new ArrayList<ArView>();
		// Reads the private arLayout field by reflection; each element is cast to ArView, so an
		// element of any other venue type would fail the cast.
		for (ARVenue v : Collections.list(((ARLayout) ReflectionHelpers.getField(ar, "arLayout")).getElements()))
			venues.add((ArView) v);
		return venues;
	}

	@Test
	public void theStationsAroundShowATouchedOneInTheBubbleWhichOpensIt() throws Exception {
		List<ArView> venues = openAR();
		AR ar = screen();
		// With no ar_distance preference stored the radius is 1000, and six stations fall within
		// it.
		assertEquals(1000, ARLayout.radDist);
		assertEquals(6, venues.size());
		for (ArView v : venues)
			assertTrue(v.distance <= 1000);

		AlertDialog calibrate = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button of the calibrate dialog stores show_calibrate_dlg as false.
		click(calibrate.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(ar).getBoolean("show_calibrate_dlg", true));

		ArView kornhaus = null;
		for (ArView v : venues)
			if (v.title.equals("Kornhausplatz"))
				kornhaus = v;
		View arview = ar.findViewById(R.id.arview);
		// A single ACTION_DOWN at the venue's top-left corner selects it and fills the bubble.
		arview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, kornhaus.getLeft(), kornhaus.getTop(), 0));
		assertEquals(View.VISIBLE, ar.findViewById(R.id.bubble).getVisibility());
		assertEquals("Kornhausplatz", ((TextView) ar.findViewById(R.id.title)).getText().toString());

		click(ar.findViewById(R.id.more));
		Station station = screen();
		assertEquals("3", station.getIntent().getStringExtra("terminalid"));
	}

	@Test
	public void theARDistanceSettingBoundsTheStationsShown() throws Exception {
		// commit writes the preference synchronously before the launch, so the AR screen reads
		// 500.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("ar_distance", "500").commit();
		List<ArView> venues = openAR();
		assertEquals(500, ARLayout.radDist);
		// A smaller radius must drop some of the six stations and keep every one left within 500.
		assertTrue(venues.size() < 6);
		for (ArView v : venues)
			assertTrue(v.distance <= 500);
		Host.settle();
	}
}
