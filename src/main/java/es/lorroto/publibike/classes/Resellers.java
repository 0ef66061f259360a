/*
 * Holds the resellers parsed from a JSON "resellers" array and serves markers and lookups from
 * them. The list is null until load runs, and each load call replaces it.
 */
package es.lorroto.publibike.classes;

import android.app.Activity;

import es.lorroto.publibike.maps.TNMapView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Resellers {

	public List<Reseller> resellers;
	
	public void load (JSONObject root) {
		
		resellers = new ArrayList<Reseller>();
		
		JSONArray array = root.optJSONArray("resellers");

		// A missing array leaves an empty list.
		for (int i=0; array != null && i<array.length() ;i++) {
			
			Reseller t = new Reseller();
			
			try {
				// An entry that is not an object is printed and skipped.
				t.load(array.getJSONObject(i));
				resellers.add(t);

			} catch (JSONException e) {

				e.printStackTrace();
			}

		}
		
	}
	
	public void putMarkers(Activity activity, TNMapView mapview, int filter) {
		
		for (Reseller r : resellers) {
			
			if (r.isVisibleAndEnabled()) {
				mapview.addMarker (r.getMarkerReseller(activity, mapview, filter));
			}
		}
		
	}	
	
	
	public Reseller getReseller(String id) {
		for (Reseller r:resellers) {
			// Exact, case-sensitive match; the first reseller found wins.
			if (r.id.equals(id))
				return r;
		}

		return null;
	}
}
