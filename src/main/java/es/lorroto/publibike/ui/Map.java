/*
 * Shows bike terminals and, when the toggle is on, resellers on a map tab, and keeps the user's
 * position up to date from GPS. Each resume calls refresh(true), which seeds the shared Helper
 * location, starts GPS updates and runs LoadTerminals. LoadTerminals loads terminals, resellers
 * and groups in the background and then draws and fits them on the UI thread. The buttons, the
 * toggle and location callbacks all redraw through putMarkers, reading the fields that
 * LoadTerminals filled. onPause stops the location updates that refresh started.
 */
package es.lorroto.publibike.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;

import es.lorroto.publibike.classes.Groups;
import es.lorroto.publibike.classes.Resellers;
import es.lorroto.publibike.classes.Terminal;
import es.lorroto.publibike.classes.Terminals;
import es.lorroto.publibike.helper.Helper;
import es.lorroto.publibike.helper.Utils;
import es.lorroto.publibike.maps.TNMapView;

import java.io.IOException;

public class Map extends TabChildMapActivity implements LocationListener {

	TNMapView mapview;
	ImageButton ib_mylocation;
	ImageButton ib_swiss;
	ImageButton ib_refresh;
	ImageButton ib_price;
	ImageButton ib_route; //Not visible in this activity
	ToggleButton tb_show_resellers;
	Terminals terminals;
	Resellers resellers;
	Groups groups;
	/**
	 * map_moved becomes true on the first touch of the map or after the first automatic fit, and
	 * from then on blocks further fits in onLocationChanged.
	 */
	boolean map_moved, zoom_bynetwork;
	LocationManager lm;
	Helper helper = Helper.getHelper();
	Utils utils = Utils.getUtils();
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);		

		mapview = (TNMapView) findViewById(R.id.mapview);
		mapview.setBuiltInZoomControls(true);//Allow zoom controls
		// Read from the settings that the Preferences screen writes, defaulting to true.
		zoom_bynetwork = utils.getSettings(this).getBoolean("zoom_bynetworks", true);
		
		lm = (LocationManager) getSystemService(LOCATION_SERVICE); // Get System Location Service
		// If GPS is off, the system location settings screen is opened, but creation goes on, so
		// the map still loads without a GPS fix.
		boolean isGPS = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);	
		if (!isGPS) {
			startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		} 
		
		ib_mylocation = (ImageButton) findViewById(R.id.ib_mylocation);
		ib_mylocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no fix yet, the last network-based position is used; it can still be null,
				// which selects the fit-zoom branch below.
				if (helper.currentLocation == null ) 
					helper.currentLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				putMarkers(tb_show_resellers.isChecked());
				if (helper.currentLocation != null) {
					//set last known location in the center
					GeoPoint p = new GeoPoint(
				            (int) (helper.currentLocation.getLatitude() * 1E6), 
				            (int) (helper.currentLocation.getLongitude() * 1E6));
					// GeoPoint takes microdegrees, so a latitude of 46.948 becomes 46948000.
					mapview.getController().setCenter(p);
				    mapview.getController().setZoom(13);

				} else if (terminals != null && resellers != null) { //Only fit Zoom to Resellers and Spots, not to my location
					// Without a position, zooms to fit the loaded terminals and resellers; nothing
					// happens until LoadTerminals has filled both.
					helper.fitZoom(groups, terminals.terminals, resellers.resellers, mapview, true, false);
				}
			}
		});

		ib_swiss = (ImageButton) findViewById(R.id.ib_swiss);
		ib_swiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (terminals != null && resellers != null)
					helper.fitZoom(groups, terminals.terminals, resellers.resellers, mapview, false, false);
			}
		});		
		
		mapview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch start marks the map as moved. Returning false lets the map view still
				// handle the gesture for panning and zooming.
				if (event.getAction() == MotionEvent.ACTION_DOWN) { 
					map_moved = true;
				} 
				return false;
			}
		});	
		
		ib_refresh = (ImageButton) findViewById(R.id.ib_refresh);
		ib_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads data without changing the current zoom or centre.
				refresh(false);
			}
		});	
		
		tb_show_resellers = (ToggleButton) findViewById(R.id.tb_show_resellers);
		tb_show_resellers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				putMarkers(isChecked);
				// Forces a repaint so the added or removed reseller markers show at once.
				mapview.invalidate();
			}
		});	
		
		ib_price = (ImageButton) findViewById(R.id.ib_price);
		ib_price.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Map.this, WebActivity.class);
				intent.putExtra("url",getString(R.string.price_url));
				startActivity(intent);
			}
		});	
		
		//Not visible in this Activity
		ib_route = (ImageButton) findViewById(R.id.ib_route);
		ib_route.setVisibility(ImageButton.GONE);
	}

	
	public void putMarkers(boolean show_resellers) {
		// Passing null for resellers draws only terminals; 0 is the filter value this screen
		// always uses.
		if (show_resellers)
			helper.putMarkers(terminals, resellers, groups, this, mapview, 0);
		else 
			helper.putMarkers(terminals, null, groups, this, mapview, 0);
	}
	
	
	/*
	 * Get terminals and resellers through service. Draw their place in the map, and zoom to fit them.
	 * 
	 * LOCATION 
	 * If a GPS location is already known by the phone then that location will be automatically shown on the starting map
	 */	
	@Override
	protected void onResume() {
		// Runs on the first start too, after onCreate, so data is loaded and zoomed each time the
		// tab becomes visible.
		refresh(true);
		super.onResume();
	}
	
	
	public void refresh(boolean zoom) {
		//Set GEOlocation -> Draw position
		boolean isGPS = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// Location is seeded and GPS updates are requested only when GPS is enabled: one update at
		// most every 1000 ms or 1 m. onPause removes them.
		if (isGPS) { 
			if (helper.currentLocation == null ) 
				helper.currentLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0f, this);
		}
		LoadTerminals loadTerminals = new LoadTerminals(zoom);
		loadTerminals.execute();
	}
	
	/**
	 * The progress dialog is shown on the hosting parent activity before loading and removed after
	 * drawing; the network load runs off the UI thread.
	 */
	private class LoadTerminals extends AsyncTask<Void, Void, Void> {
		
		String terminalid;
		Terminal theTerminal;
		Activity parent = Map.this.getParent(); 
		boolean zoom;
		
		public LoadTerminals (boolean zoom) {
			this.zoom = zoom;
		}
		
		@Override
		protected void onPreExecute() {
			parent.showDialog(0);
        	// The terminal id to centre on is read on the UI thread before the background work
        	// starts.
        	terminalid = Map.this.getIntent().getStringExtra("center_terminalid");	// Check if we have to place the map centered at a terminal
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// On IOException the assignments below are skipped, so the fields keep their
				// previous values, or null on the first load.
				helper.getAllObjects(Map.this);
				terminals = helper.terminals;
				resellers = helper.resellers;
				groups = helper.groups;
				groups.calculateArea(terminals.terminals);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (terminalid != null && terminals != null) { 
				theTerminal = terminals.getTerminal(terminalid);
				// An id not found among terminals is looked up among resellers.
				if (theTerminal==null && resellers != null) 
					theTerminal = resellers.getReseller(terminalid);
			}
        	return null;		 
		}

		@Override
		protected void onPostExecute(Void result) {
			// Markers are drawn only when all three collections have loaded; otherwise the map is
			// left as it was.
			if (terminals != null && resellers != null && groups != null) {
				putMarkers(tb_show_resellers.isChecked());
				//======= Animate to your position =======
		        if (zoom) {		       
			        // After fitting to everything, a terminal passed as center_terminalid takes
			        // over: the map animates to it, opens its bubble and zooms to 18.
			        helper.fitZoom(groups, terminals.terminals, resellers.resellers, mapview, true, zoom_bynetwork);
					//======= seek terminal if called from a spot =======
					if (theTerminal!=null) { 
						mapview.getController().animateTo(theTerminal.getGeoPoint());					
						helper.showBubble(mapview, terminalid);
				        mapview.getController().setZoom(18);
					}
		        }
		        // Clustering runs on every successful load, whether or not zoom was requested.
		        mapview.clustering(groups);//cluster grouped markers into only one marker
		        mapview.invalidate();	//Repaint map
			}
			// Reached in every case, so each showDialog(0) from onPreExecute is matched.
			parent.removeDialog(0);
			super.onPostExecute(result);
		}
	}
	
	
	@Override
	protected void onPause() {
		// Stops the GPS updates requested in refresh while the tab is not visible.
		lm.removeUpdates(this);
		super.onPause();
	}


	@Override //LocationListener
	public void onLocationChanged(Location location) {
		helper.currentLocation = location;

		putMarkers(tb_show_resellers.isChecked());
		
		// When we first get our location, fit zoom to terminals around us (only once)
		if (!map_moved && groups!=null && terminals != null && resellers != null ) {
			helper.fitZoom(groups, terminals.terminals, resellers.resellers, mapview, true, zoom_bynetwork);
			map_moved = true;
		}
	}


	@Override //LocationListener
	public void onProviderDisabled(String provider) {}

	@Override //LocationListener
	public void onProviderEnabled(String provider) {}

	@Override //LocationListener
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	@Override
	public void onBackPressed() {
		// Inside a tab host, back is handled by the parent activity.
		if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
	
	
}
