/*
 * Stand-in, in stubs/, for the maker's camera and compass AR engine, written from the app's
 * callers: the device's location, shared by the engine's views.
 */
package com.lorroto.ar.engine.helper;

import android.location.Location;

public class ARSphericalView {
	public static Location deviceLocation;
}
