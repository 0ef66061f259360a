package es.lorroto.publibike.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Iterator;

/**
 * Localization service
 */
public class ServiceGPSListener extends Service implements LocationListener{

	private final IBinder binder = new LocalBinder();   // Binder given to clients
	private int numSatellites;
	private LocationManager mgr;
	private Location lastLocation;

	@Override
    public void onCreate() {
        mgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        mgr.addGpsStatusListener(onGpsStatusChange);
        // Seeds the location from the last cached GPS fix, so getCurrentLocation can answer before
        // Start is called. It is null if no GPS fix is cached.
        lastLocation = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }
	
	@Override
	public void onDestroy() {
		mgr.removeGpsStatusListener(onGpsStatusChange);
		mgr.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service is not recreated by the system after being killed
		return START_NOT_STICKY;
	}
	
	/**
	 * Requests location updates
	 */
	public void Start() {
         // A minimum time of 0 and a minimum distance of 0 ask for every fix the provider
         // produces. Each Start should be matched by a Stop.
         mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this);
	}

	/**
	 * Stops location updates
	 */
	public void Stop() {
         mgr.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
	}

   /**
    * Updates the number of satellites in view
    */
	private final GpsStatus.Listener onGpsStatusChange= new GpsStatus.Listener()
	{
		@Override
		public void onGpsStatusChanged(int event) {
			// numSatellites changes only on SATELLITE_STATUS events. On FIRST_FIX and every other
			// event it keeps its previous count.
			int n=0;
			GpsStatus status=null;
			switch (event) {
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					break;
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					status=mgr.getGpsStatus(null);
					// getSatellites gives only an Iterable, so the satellites are counted by
					// walking the iterator.
					Iterable<GpsSatellite> list= status.getSatellites();
					Iterator<GpsSatellite> it=list.iterator();
					while(it.hasNext()){
						n++;
						it.next();
					} 
					numSatellites=n;
					break;
			}
			
		}
	};

	/**
	 * checks if gps is enabled or not
	 */
	public boolean isGPSEnabled(){
		return mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * Returns the number of satellites in view
	 */
	public int getNumSatellites(){
		return numSatellites;
	}

    // Service binder
    public class LocalBinder extends Binder {
    	public ServiceGPSListener getService() {
            // Return this instance of LocalService so clients can call public methods
            return ServiceGPSListener.this;
    	}
    }

	/**
	 * Returns null until a fix is cached or reported.
	 */
	public Location getCurrentLocation() {
		return lastLocation;
	}
}
