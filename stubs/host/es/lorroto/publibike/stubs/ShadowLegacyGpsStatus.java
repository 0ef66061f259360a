/*
 * Host set-up, in stubs/, for running the app under Robolectric: Robolectric refuses the
 * GpsStatus calls above sdk 30 whatever the app targets, while a phone still serves them to an
 * app that targets sdk 22, as this one does; this shadow serves them from the simulated
 * GnssStatus, as the platform does.
 */
package es.lorroto.publibike.stubs;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(LocationManager.class)
public class ShadowLegacyGpsStatus extends ShadowLocationManager {
	private final Set<GpsStatus.Listener> gpsStatusListeners = new CopyOnWriteArraySet<GpsStatus.Listener>();
	private GnssStatus gnssStatus;

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return gpsStatusListeners.add(listener) || true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return gnssStatus == null ? ReflectionHelpers.callStaticMethod(GpsStatus.class, "createEmpty") : GpsStatus.create(gnssStatus, 0);
	}

	@Override
	public void simulateGnssStatus(GnssStatus status) {
		super.simulateGnssStatus(status);
		gnssStatus = status;
		for (GpsStatus.Listener listener : gpsStatusListeners)
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}
}
