/*
 * Shows an augmented-reality screen: the camera preview with an ARLayout of terminal markers
 * stacked over it, plus an info bubble for the marker the user touches. onCreate copies the shared
 * search results, drops the invisible ones and builds the views. onResume reads the radius and
 * filter factors from preferences, filters the terminals around the shared Helper location, places
 * them as AR items and starts GPS updates, which onPause stops. Each GPS fix is stored in the
 * Helper, filters again with the radius from the last onResume, and redraws.
 */
package es.lorroto.publibike.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorroto.ar.engine.helper.AREngineCameraView;
import com.lorroto.ar.engine.helper.ARLayout;
import com.lorroto.ar.engine.helper.ARSphericalView;
import com.lorroto.ar.engine.helper.ARVenue;

import es.lorroto.publibike.classes.Terminals;
import es.lorroto.publibike.helper.ArView;
import es.lorroto.publibike.helper.Helper;
import es.lorroto.publibike.helper.Utils;

import java.text.DecimalFormat;
import java.util.Enumeration;

/**
 * Augmented reality
 */
public class AR extends TabChildActivity implements LocationListener {

	//Helpers
	RelativeLayout arView;
	ARLayout arLayout;
	AREngineCameraView cameraView;
	FrameLayout rl;
	Helper helper = Helper.getHelper();

	//Location
	LocationManager lm;

	TextView title;
	TextView desc;
	TextView dist;
	ImageView iv_status;
	ImageView more;
	RelativeLayout bubble;
	Terminals terminals;
	int distance, filter;

	//Preferences
	SharedPreferences settings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ar);
		
		// Filtering and cleaning run on the object returned by clone, not on Search.terminals
		// itself.
		terminals = Search.terminals.clone();
		terminals.cleanNotVisible();
		// Defaults to 0 when the launching intent has no filter extra; it is passed to putARItems
		// on every refresh.
		filter = getIntent().getIntExtra("filter", 0);
		settings = PreferenceManager.getDefaultSharedPreferences(this);

		lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		arLayout = new ARLayout(getApplicationContext());
		
		// With a known location the layout is seeded now. Otherwise only the Helper gets the last
		// network fix, and onResume copies it to the layout because curLocation is still null
		// there.
		if (helper.currentLocation != null){
			arLayout.curLocation = helper.currentLocation;
			arLayout.locationChanged = true;
		}
		else{
			helper.currentLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		
		cameraView = new AREngineCameraView(getApplicationContext());
		rl = new FrameLayout(getApplicationContext());
		// In a FrameLayout, later children draw on top, so the camera view is added first and the
		// AR layout covers it.
		rl.addView(cameraView);
		rl.addView(arLayout);
		
		arView = (RelativeLayout) findViewById(R.id.arview);
		arView.addView(rl);
		
		arView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ok = false;
				int x = (int)event.getX();
				int y = (int)event.getY();
				
				// Hit test: each element's left and top are treated as its center, with a box half
				// its width and height each way. For example, left 100 and width 40 accept x from
				// 80 to 120. Every hit is marked selected and the last hit fills the bubble; a
				// miss hides the bubble only while no hit has been found yet in this loop.
				Enumeration<ARVenue> e = arLayout.getElements();			
				while (e.hasMoreElements()){
					ArView element = (ArView) e.nextElement();
					int left = element.getLeft();
					int top = element.getTop();
					
					int wMelement = Math.abs(element.getWidth()/2);
					int hMelement = Math.abs(element.getHeight()/2);
					if ( x >= left - wMelement && x <= left + wMelement && y >= top - hMelement && y <= top + hMelement){									
		
						DecimalFormat twoDForm = new DecimalFormat("#.##");
						// This local shadows the distance field. The element's distance is divided
						// by 1000 and formatted to at most two decimals, so 1234 becomes 1.23 for
						// the km label.
						String distance = twoDForm.format(element.distance/1000.0f);
						element.selected = true;
						showBubble(element.title, element.subtitle, distance, element.id, element.image, element.isShop);
						Log.d("Correct Icon", " x: "+String.valueOf(x)+" Left: "+String.valueOf(left)+" y: "+String.valueOf(y)+" Top: "+String.valueOf(top));
						ok = true;
					}
					else if (!ok){
						hideBubble();
					}
				}
				// Returns false so the touch is not consumed.
				return false;
			}
		});
		
		bubble = (RelativeLayout)findViewById(R.id.bubble);
		bubble.setVisibility(View.GONE);
		// While the bubble is visible it consumes every touch on it, so those touches are not
		// passed on to views under it.
		bubble.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (bubble.getVisibility() == View.VISIBLE){
					return true;
				}
				return false;
			}
		});
		title = (TextView)findViewById(R.id.title);
		desc = (TextView)findViewById(R.id.desc);
		dist = (TextView)findViewById(R.id.dist);
		more = (ImageView)findViewById(R.id.more);
		iv_status = (ImageView)findViewById(R.id.iv_status);
		
		showTabMenu(false);
		showCalibrateDialog();
	}

	/**
	 * Hides bubble of AR view
	 */
	public void hideBubble(){
		if (bubble.getVisibility() == View.VISIBLE){
			bubble.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows bubble with terminal info
	 */
	public void showBubble(String titleText, String descText, String distText, final String id, Bitmap status, final boolean isShop){
		if (bubble.getVisibility() == View.GONE){
			bubble.setVisibility(View.VISIBLE);
		}
		title.setText(titleText);
		desc.setText(descText);
		dist.setText(getResources().getString(R.string.distance)+": "+distText+" km");
		iv_status.setImageBitmap(status);

		// The click listener is replaced on each call so it captures the current id and isShop.
		// Shops pass the id as resellerid, terminals as terminalid.
		more.setOnClickListener(new View.OnClickListener() {
		@Override
			public void onClick(View v) {
			Intent i = new Intent(AR.this, Station.class);
			if (!isShop){
				i.putExtra("terminalid", id);
			}
			else{
				i.putExtra("resellerid", id);
			}
			// Inside a TabGroup the station screen replaces this tab's content; otherwise it
			// starts as a normal activity.
			TabGroup tabGroup = (TabGroup)getParent();
	        if(tabGroup!=null) {
	            tabGroup.replaceContentView("station",i);
	        } else {
	            startActivity(i);
	        }
		}
	});

	}
	
	@Override
	protected void onResume() {
		Location location = helper.currentLocation;				
		if (location != null){
			// On the first location the spherical view's device location is also set. After that,
			// locationChanged is true only when the latitude or longitude differs exactly from the
			// layout's previous value.
			if (arLayout.curLocation == null)
			{
				arLayout.curLocation = location;
				ARSphericalView.deviceLocation = location;
				arLayout.locationChanged = true;
			}
			else									
			if ((arLayout.curLocation.getLatitude() == location.getLatitude()) &&
				(arLayout.curLocation.getLongitude() == location.getLongitude()))
			{
				arLayout.locationChanged = false;							
			} 
			else {
				arLayout.locationChanged = true;
			}
			
			arLayout.curLocation = location;
		}
		
		// The stored string must parse as an integer, or NumberFormatException is thrown. The
		// value becomes the static ARLayout radius and the radius used for filtering here and in
		// onLocationChanged.
		distance = Integer.parseInt(settings.getString("ar_distance", Helper.DEFAULT_RADIO_DISTANCE));
		ARLayout.radDist = distance;
		Log.d("AR DISTANCE", String.valueOf(distance));
				
		// Without any location the distance filter is skipped before items are placed.
		if (helper.currentLocation != null){
			terminals.filterByDistance(helper.currentLocation.getLatitude(), helper.currentLocation.getLongitude(), distance);
		}
		terminals.putARItems(this, arLayout, filter);
		
		//Set k filter
		float k = Float.parseFloat(settings.getString("k_filter", Helper.DEFAULT_K_FILTER));
				
		//Set L filter
		float l = Float.parseFloat(settings.getString("l_filter", Helper.DEFAULT_L_FILTER));				
		
		arLayout.SetKFilteringFactor(k);		
		arLayout.SetLFilteringFactor(l);
		arLayout.postInvalidate();
		
		// Requests GPS fixes at most every 1000 ms and after at least 1 m of movement; registered
		// on each resume and removed in onPause.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		lm.removeUpdates(this);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {		
		// Releases the camera held by the camera view.
		cameraView.closeCamera();
		super.onDestroy();
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Null fixes are ignored. A valid one replaces the shared Helper location, then the items
		// are filtered and placed again.
		if (location != null){						
			helper.currentLocation = location;
			terminals.filterByDistance(helper.currentLocation.getLatitude(), helper.currentLocation.getLongitude(), distance);
			terminals.putARItems(this, arLayout, filter);
			arLayout.postInvalidate();
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {}
	
	@Override
	public void onProviderEnabled(String provider) {}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
    
	/**
	 * Displays dialog to calibrate Compass
	 */
	public void showCalibrateDialog(){
		// Shown unless the show_calibrate_dlg preference is false; the dialog is built on the
		// parent activity.
		boolean show_dialog = settings.getBoolean("show_calibrate_dlg", true);
		if (show_dialog) Utils.getUtils().createCalibrateDialog(getParent()).show();
	}
}
