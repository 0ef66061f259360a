/*
 * Stand-in, in stubs/, for the Google Maps v1 add-on (not served by any registry), written from
 * the app's callers. An activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/**
	 * Whether the screen currently shows a route.
	 */
	protected abstract boolean isRouteDisplayed();
}
