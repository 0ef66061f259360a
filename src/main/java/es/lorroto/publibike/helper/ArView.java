package es.lorroto.publibike.helper;

import android.content.Context;

import com.lorroto.ar.engine.helper.ARVenue;

/**
 * A station or reseller in the AR view, with what its bubble shows and opens.
 */
public class ArView extends ARVenue {
	public String id;
	public String title;
	public String subtitle;
	public float distance;
	public boolean isShop;
	public boolean selected;

	public ArView(Context context) {
		super(context);
	}
}
