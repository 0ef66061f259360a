/*
 * MapActivity version of TabChildActivity: it builds a TabChild from the parent TabGroup, applies
 * tab-widget visibility on resume, and reports that no route is displayed.
 */
package es.lorroto.publibike.ui;

import android.os.Bundle;

import com.google.android.maps.MapActivity;

public class TabChildMapActivity extends MapActivity {
	TabChild tabChild;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		tabChild = new TabChild((TabGroup)getParent());
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		tabChild.onResume();
		
		super.onResume();
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	protected void showTabMenu(boolean visible) {
		tabChild.showTabMenu(visible);
	}
}
