/*
 * Checks that the settings screen shows its two distance settings and that two stored settings
 * change behaviour. The notification checkbox leads to unregistration or registration.
 * Zoom-by-networks decides whether the map opens close to the current position's network or zoomed
 * out over every network.
 */
package es.lorroto.publibike;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import es.lorroto.publibike.helper.Helper;
import es.lorroto.publibike.maps.TNMapView;
import es.lorroto.publibike.ui.Map;
import es.lorroto.publibike.ui.PubliBike;
import es.lorroto.publibike.ui.Preferences;
import es.lorroto.publibike.ui.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 13: the settings screen, and its settings read where the screens read them. */
public class PreferencesTest extends AppTest {

	@Test
	public void notificationsOffUnregistersAndOnRegisters() throws Exception {
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		assertNotNull(prefs.findPreference("search_distance"));
		assertNotNull(prefs.findPreference("ar_distance"));
		CheckBoxPreference notifications = (CheckBoxPreference) prefs.findPreference("allow_notifications");

		// Calls the listener directly with the new value, so the test sees its reaction without a
		// click; false must start an unregistration.
		notifications.getOnPreferenceChangeListener().onPreferenceChange(notifications, false);
		Intent unregister = startedService("com.google.android.c2dm.intent.REGISTRATION");
		assertTrue(unregister.hasExtra("unregistered"));

		notifications.getOnPreferenceChangeListener().onPreferenceChange(notifications, true);
		Intent register = startedService("com.google.android.c2dm.intent.REGISTRATION");
		assertNotNull(register.getStringExtra("registration_id"));
	}

	@Test
	public void zoomByNetworksShowsTheNetworkOfThePositionOrElseAll() throws Exception {
		Helper.getHelper().currentLocation = location(46.9480, 7.4474);
		start(PubliBike.TAB_MAIN);
		TNMapView mapview = ((Map) screen()).findViewById(R.id.mapview);
		assertTrue(mapview.getZoomLevel() >= 12);

		// commit writes synchronously, so the map started next reads false and zooms out below
		// level 10 to take in every network.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("zoom_bynetworks", false).commit();
		start(PubliBike.TAB_MAIN);
		mapview = ((Map) screen()).findViewById(R.id.mapview);
		assertTrue(mapview.getZoomLevel() < 10);
	}
}
