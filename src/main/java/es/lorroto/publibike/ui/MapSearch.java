/*
 * Shows the results of a search on a map and, depending on the viewRoute extra, a route between
 * two points. Terminals and groups come from Search's static fields when set. Otherwise they are
 * loaded synchronously through Helper, with resellers merged into the terminal list. Each resume
 * calls refresh, which draws markers, shows a distance or label and, in a route mode, starts
 * DrawRoute. DrawRoute calls a counter service, fetches directions and adds a blue Route overlay.
 * The route button opens the same trip in Google Maps in a browser or the maps app.
 */
package es.lorroto.publibike.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;

import es.lorroto.publibike.classes.Groups;
import es.lorroto.publibike.classes.Terminal;
import es.lorroto.publibike.classes.Terminals;
import es.lorroto.publibike.google.GoogleRoute;
import es.lorroto.publibike.helper.Helper;
import es.lorroto.publibike.helper.Utils;
import es.lorroto.publibike.maps.Route;
import es.lorroto.publibike.maps.TNMapView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapSearch extends TabChildMapActivity implements LocationListener {

	TNMapView mapview;
	ImageButton ib_mylocation;
	ImageButton ib_swiss;
	ImageButton ib_refresh;
	ImageButton ib_price;  //Not visible in this activity
	ImageButton ib_route;

	ToggleButton tb_show_resellers;//Not visible in this activity

	Terminals terminals;
	Groups groups;
	
	LocationManager lm;
	Utils utils = Utils.getUtils();
	Helper helper = Helper.getHelper();
	/**
	 * viewRoute 1 routes from helper.startTerminal to helper.endTerminal, 2 from the current
	 * location to startTerminal, and any other value (default 0) shows only markers. filter is
	 * passed to every putMarkers call.
	 */
	int viewRoute, filter;
	boolean zoom_bynetwork;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);		

		mapview = (TNMapView) findViewById(R.id.mapview);
		mapview.setBuiltInZoomControls(true);//Allow zoom controls
		
		zoom_bynetwork = utils.getSettings(this).getBoolean("zoom_bynetworks", true);

		try {		
			//======= Get terminals and groups =======
			if (Search.terminals != null && Search.groups != null) {
				terminals = Search.terminals;
				groups = Search.groups;
			} else {
				helper.getAllObjects(this);
				terminals = helper.terminals;
				groups = helper.groups;
				groups.calculateArea(terminals.terminals);
				// Resellers are appended to the terminal list, so from here on they are drawn,
				// fitted and looked up as terminals.
				terminals.terminals.addAll(helper.resellers.resellers);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		viewRoute = getIntent().getIntExtra("viewRoute",0);
		filter = getIntent().getIntExtra("filter", 0);
		
		lm = (LocationManager) getSystemService(LOCATION_SERVICE); //Location Service

		//Not visible in this activity
		ib_swiss = (ImageButton) findViewById(R.id.ib_swiss);
		ib_swiss.setVisibility(ImageButton.GONE);
		ib_price = (ImageButton) findViewById(R.id.ib_price);
		ib_price.setVisibility(ImageButton.GONE);
		
		ib_mylocation = (ImageButton) findViewById(R.id.ib_mylocation);
		// The button is hidden, but its listener stays attached.
		ib_mylocation.setVisibility(ImageButton.GONE);
		ib_mylocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Always replaces the shared location with the last network position, which may be
				// null.
				helper.currentLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				helper.putMarkers(terminals, null, groups, MapSearch.this, mapview, filter);
				boolean isGPS = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);	
				if (isGPS) { //Set GEOlocation -> Draw position
					// Updates come to this activity's onLocationChanged and are removed in
					// onPause.
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0f, MapSearch.this);
				} else { //Open settings to activate GPS
					startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
				if (terminals != null) {
					if (helper.currentLocation != null) { //set last known location in the center
						GeoPoint p = new GeoPoint(
					            (int) (helper.currentLocation.getLatitude() * 1E6), 
					            (int) (helper.currentLocation.getLongitude() * 1E6));
						mapview.getController().setCenter(p);
					    mapview.getController().setZoom(13);
					} else {
						helper.fitZoom(groups, terminals.terminals, null, mapview, true, false);
					}
				}
			}
		});	
		
		ib_refresh = (ImageButton) findViewById(R.id.ib_refresh);
		ib_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh(false);
			}
		});
		
		tb_show_resellers = (ToggleButton) findViewById(R.id.tb_show_resellers);
		tb_show_resellers.setVisibility(ToggleButton.GONE); //Not visible in this Activity
		
		ib_route = (ImageButton) findViewById(R.id.ib_route);
		ib_route.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Google Maps directions URL whose four %s slots take start lat, start lng, end
				// lat and end lng.
				String url = "http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s";

				// Change string format (due to decimal formats by locale) 
				DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols( Locale.getDefault() );
				// The separators are fixed so coordinates are written with '.' in every locale.
				// "#.#######" keeps up to seven decimals and drops trailing zeros, so 7.4474000
				// becomes "7.4474".
				otherSymbols.setDecimalSeparator('.');
				otherSymbols.setGroupingSeparator(',');
				DecimalFormat df = new DecimalFormat( "#.#######", otherSymbols );	
				
				// Same mode checks as refresh. Mode 2 starts at the current position and ends at
				// startTerminal; when neither matches, the click does nothing.
				if (helper.startTerminal != null && helper.endTerminal != null && viewRoute==1) {
					url = String.format(url,df.format(helper.startTerminal.lat),df.format(helper.startTerminal.lng), 
							df.format(helper.endTerminal.lat),df.format(helper.endTerminal.lng));
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} else if (helper.startTerminal != null && helper.currentLocation != null && viewRoute==2) {
					url = String.format(url,df.format(helper.currentLocation.getLatitude()), df.format(helper.currentLocation.getLongitude()),
							df.format(helper.startTerminal.lat),df.format(helper.startTerminal.lng));				
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
			}
		});
	}	
	
	
	/*
	 * LOCATION 
	 * If a GPS location is already known by the phone then that location will be automatically shown on the starting map
	 */	
	@Override
	protected void onResume() {
		// Runs after onCreate too, so the first display is zoomed to the route or the results.
		refresh(true);
		super.onResume();
	}	
	
	private void refresh(boolean zoom) {
		// Unlike onLocationChanged, this call passes null for groups.
		helper.putMarkers(terminals, null, null, MapSearch.this, mapview, filter);
		
		TextView tv_km = (TextView) findViewById(R.id.tv_km);
		// Hidden first; each branch below shows it again with a distance or the filter label.
		tv_km.setVisibility(TextView.GONE);
		
		//Overlay to plot direction
		Resources res = getResources();
		if (helper.startTerminal != null && helper.endTerminal != null && viewRoute==1) { // normal search
			
			// ======= Prepare google Directions ======= 
			List<GeoPoint> points = new ArrayList<GeoPoint>(); //List of points to plot route
			GeoPoint p1 = helper.startTerminal.getGeoPoint();
			points.add(p1);
			GeoPoint p2 = helper.endTerminal.getGeoPoint();
			points.add(p2);

			// Microdegrees are turned back into degrees, e.g. 46948000/1E6 gives 46.948.
			// String.valueOf on a double always uses '.'.
			String url = Helper.ROUTE_URL + "&origin="+String.valueOf(p1.getLatitudeE6()/1E6)+","+String.valueOf(p1.getLongitudeE6()/1E6)+
					"&destination="+String.valueOf(p2.getLatitudeE6()/1E6)+","+String.valueOf(p2.getLongitudeE6()/1E6);
			// For the terminal-to-terminal route, DrawRoute reports to AB_COUNTER_URL; the nearest
			// search reports to ROUTE_COUNTER_URL.
			DrawRoute drawRoute = new DrawRoute(url, Helper.AB_COUNTER_URL);
			drawRoute.execute();
			
			// The distance is divided by 1000 for the km label, so 2345.6 is shown as "2.35".
			float km = helper.startTerminal.getDistanceToPos(helper.endTerminal.lat, helper.endTerminal.lng);
			DecimalFormat df = new DecimalFormat("#.##");
	        String lbl = df.format(km / 1000);
	        tv_km.setVisibility(TextView.VISIBLE);
			tv_km.setText(res.getString(R.string.distance) + ": " + lbl +" "+res.getString(R.string.distance_km));
			
			ArrayList<Terminal> zoomT = new ArrayList<Terminal> ();
			zoomT.add(helper.startTerminal);
			zoomT.add(helper.endTerminal);
			// Zooms to fit only the two ends of the route, not all results.
			if (zoom) helper.fitZoom(groups, zoomT, null, mapview, false, zoom_bynetwork);
			
		} else if (helper.startTerminal != null && helper.currentLocation != null && viewRoute==2) { //nearest search	

			// ======= Prepare google Directions ======= 
			List<GeoPoint> points = new ArrayList<GeoPoint>(); //List of points to plot route
			GeoPoint p1 = helper.startTerminal.getGeoPoint();
			points.add(p1);
			// The current position is converted to microdegrees to act as the destination point.
			GeoPoint p2 = new GeoPoint(
		            (int) (helper.currentLocation.getLatitude() * 1E6), 
		            (int) (helper.currentLocation.getLongitude() * 1E6));
			points.add(p2);
			
	        String url = Helper.ROUTE_URL + "&origin="+String.valueOf(p1.getLatitudeE6()/1E6)+","+String.valueOf(p1.getLongitudeE6()/1E6)+
	        		"&destination="+String.valueOf(p2.getLatitudeE6()/1E6)+","+String.valueOf(p2.getLongitudeE6()/1E6);
	        DrawRoute drawRoute = new DrawRoute(url, Helper.ROUTE_COUNTER_URL);
	        drawRoute.execute();
				
			// ======= Calculate and plot distance ======= 
			float km = helper.startTerminal.getDistanceToPos(helper.currentLocation.getLatitude(), helper.currentLocation.getLongitude());
			DecimalFormat df = new DecimalFormat("#.##");
	        String lbl = df.format(km / 1000);
	        tv_km.setVisibility(TextView.VISIBLE);
			// This label has no "Distance:" prefix and no space before the unit.
			tv_km.setText(lbl +res.getString(R.string.distance_km));
		
			ArrayList<Terminal> zoomT = new ArrayList<Terminal> ();
			zoomT.add(helper.startTerminal);					
			// A Terminal built from the location lets fitZoom treat the user's position like a
			// station.
			zoomT.add(new Terminal().setLocation(helper.currentLocation));
			if (zoom) helper.fitZoom(groups, zoomT, null, mapview, false, zoom_bynetwork);
				
		} else { //only search		
			tv_km.setVisibility(TextView.VISIBLE);
			tv_km.setText(res.getString(R.string.map_filter_label));
			// Fits all results only when zoom is requested and the data has loaded.
			if (zoom && terminals != null) helper.fitZoom(groups, terminals.terminals, null, mapview, false, zoom_bynetwork);
		}
		
		try { //======= Check center_terminalid =======
			// Centres on the terminal passed as center_terminalid and opens its bubble. Any
			// exception, such as terminals being null, is logged and the map is repainted anyway.
			String terminalid = getIntent().getStringExtra("center_terminalid");
			if (terminalid != null) {
				Terminal t = terminals.getTerminal(terminalid);
				if (t != null) {
					mapview.getController().animateTo(t.getGeoPoint());
					helper.showBubble(mapview, terminalid);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mapview.invalidate();//Repaint map
	}
	
	
	@Override
	protected void onPause() {
		// Stops updates requested by the hidden location button.
		lm.removeUpdates(this);
		super.onPause();
	}	
	
	//LocationListener
	@Override
	public void onLocationChanged(Location location) {
		helper.currentLocation = location;
		// Redraws markers for the new position without moving or zooming the map.
		if (terminals != null) helper.putMarkers(terminals, null, groups, MapSearch.this, mapview, filter);
	}
	
	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	
	/**
	 * Fetches directions off the UI thread between showing and removing the parent's progress
	 * dialog.
	 */
	private class DrawRoute extends AsyncTask<Void, Void, Void> {
		String url, route_url;
		Route route;
		
		public DrawRoute (String url, String route_url) {
			this.url = url;
			this.route_url = route_url;
		}

		@Override
		protected void onPreExecute() {
			getParent().showDialog(0);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// The counter is called first; if it throws IOException, the directions fetch is
				// skipped and route stays null.
				helper.callRouteCounterService(route_url);
				GoogleRoute rog = helper.initRoute(url);
		        route = new Route(Route.getListPoints(rog),Color.BLUE); //return points of route
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The overlay is added only when a route was built; the dialog is removed either way.
			if (route != null) mapview.getOverlays().add(route);
			mapview.invalidate();
			getParent().removeDialog(0);
			super.onPostExecute(result);
		}
	}
}
