/*
 * Marker for a reseller: the Reseller is passed to Marker as its terminal, so a bubble tap opens
 * the Station screen with the terminalid or resellerid extra.
 */
package es.lorroto.publibike.maps;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;

import es.lorroto.publibike.classes.Reseller;

public class MarkerReseller extends Marker{
	public MarkerReseller(Activity activity, Drawable marker, MapView mapview, Reseller r) {
		super(activity, marker, mapview, r);		
	}
}
