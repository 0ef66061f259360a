/*
 * Checks the bound location service through Utils. It has no location until a fix arrives, follows
 * fixes while started, and counts the satellites of a GNSS status. After StopGPS it keeps the last
 * location.
 */
package es.lorroto.publibike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.LocationManager;

import es.lorroto.publibike.helper.Utils;
import es.lorroto.publibike.stubs.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 16: the bound location service: Start and Stop, the current location, the satellites. */
public class LocationServiceTest extends AppTest {

	@Test
	public void startedItFollowsTheFixesAndCountsTheSatellitesStoppedItDoesNot() throws Exception {
		Utils utils = Utils.getUtils();
		// The web view argument is null here; only the location calls are exercised.
		utils.StartGPSService(RuntimeEnvironment.getApplication(), null);
		utils.StartGPS();
		Host.settle();
		assertNull(utils.getCurrentLocation());

		LocationManager lm = (LocationManager) locationService.getSystemService(Context.LOCATION_SERVICE);
		// The fix is simulated on the service's own LocationManager, the one it listens to.
		shadowOf(lm).simulateLocation(location(46.95, 7.44));
		Host.settle();
		assertEquals(46.95, utils.getCurrentLocation().getLatitude(), 1e-9);

		GnssStatus.Builder satellites = new GnssStatus.Builder();
		for (int svid = 1; svid <= 3; svid++)
			satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, true, false, 0, false, 0);
		shadowOf(lm).simulateGnssStatus(satellites.build());
		assertEquals(3, locationService.getNumSatellites());

		utils.StopGPS();
		// After StopGPS a new fix at 47.0 is ignored and the location stays at 46.95.
		shadowOf(lm).simulateLocation(location(47.0, 8.0));
		Host.settle();
		assertEquals(46.95, utils.getCurrentLocation().getLatitude(), 1e-9);
	}
}
