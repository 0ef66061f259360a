/*
 * Holds the list of Terminal objects parsed by load() and filters them by toggling each terminal's
 * visible flag; putMarkers, deflateSearchList and putARItems emit only visible terminals.
 * applyFilters first makes every terminal visible again, so filterByDistance has to run after it
 * to narrow further, and cleanNotVisible then drops hidden terminals from the list. Most methods
 * iterate terminals directly and need load to have run first; size and deflateSearchList tolerate
 * a null list.
 */
package es.lorroto.publibike.classes;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.lorroto.ar.engine.helper.ARLayout;

import es.lorroto.publibike.helper.ArView;
import es.lorroto.publibike.helper.Helper;
import es.lorroto.publibike.maps.TNMapView;
import es.lorroto.publibike.ui.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Terminals {
	
	public List<Terminal> terminals;
	/**
	 * Read from JSON and copied by clone; nothing else in this class reads it.
	 */
	int filterid;
	
	public void putMarkers(Activity ctx, TNMapView mapview, int filter) {
		for (Terminal t : terminals) {
			if (t.isVisibleAndEnabled()) {
				mapview.addMarker(t.getMarker(ctx, mapview, filter));
			}
		}
	}

	public Terminal getTerminal(int index) {
		return terminals.get(index);
	}
	
	/**
	 * Linear search returning the first match, or null; terminalid is never null after
	 * Terminal.load.
	 */
	public Terminal getTerminal(String terminalid) {
		Terminal item = null;
		for (Terminal t : terminals) {
			if(t.terminalid.equals(terminalid)) {
				item = t;
				break;
			}
		}
		return item;
	}
	
	/**
	 * Clears the container first and returns true only if at least one row was added.
	 */
	public boolean deflateSearchList(Activity ctx, ViewGroup container, int filter, ToggleButton btn, boolean show_distance) {
		container.removeAllViews();
		if(terminals != null) {
			boolean has_results = false;
			for (Terminal t : terminals) {
				if (t.isVisibleAndEnabled()) {
					LinearLayout rl =  (LinearLayout) t.getSearchItem(ctx, filter, btn, show_distance);
					if(rl != null) {
						container.addView(rl);
						has_results = true;
					}
				}
			}
			return has_results;
		}
		return false;
	}
	
	/**
	 * Filter 0 or less leaves everything visible. A positive filter hides each Reseller and each
	 * terminal with status above 2. Filter 3 with a group then overwrites visible with group
	 * membership, so a status-3 terminal in that group shows again.
	 */
	public void applyFilters(int filter, String group_filter) {		
		allVisible(true);
		if(filter > 0) {
			for (Terminal t : terminals) {
				if(t instanceof Reseller) {
					if(filter != 0)
						t.visible = false;
				}
				else {
					if(t.status > 2) {
						t.visible = false;
	 				}
					if(filter == 3 && group_filter != null) {
						t.visible = t.isInGroup(group_filter);
					}
				}
			}
		}
	}
	
	/**
	 * Only visible terminals are tested, so earlier hides stand, and each tested terminal's
	 * distance field is updated in meters; e.g. one 800 m away with distance 500 is hidden.
	 */
	public void filterByDistance(double lat, double lng, double distance) {
		for (Terminal t : terminals) {
			if (t.isVisibleAndEnabled()) {
				t.visible = t.getDistanceToPos(lat, lng) <= distance;
			}
		}
	}
	
	/**
	 * Clears previous AR views so repeated calls do not stack them.
	 */
	public void putARItems(Context ctx, ARLayout ar_layout, int filter) {
		ar_layout.clearARViews();
		for (Terminal t : terminals) {
			if (t.isVisibleAndEnabled()) {
				ar_layout.addARView(t.getARItem(ctx, filter));
			}
		}
	}
	
	/**
	 * Builds an AR view for t, but at fixed coordinates and with a fixed drawable instead of t's
	 * position and status icon.
	 */
	public ArView getTestArView(Context ctx, Terminal t) {
		double lat = 39.4717;
		double lng = -0.3786;
		
		ArView curVen = new ArView(ctx);
		curVen.id = t.terminalid;
       	curVen.title = t.name;
       	curVen.subtitle = "";
       	curVen.location = new Location(curVen.title);
       	curVen.location.setLatitude(lat);
       	curVen.location.setLongitude(lng);
       	curVen.image = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.greengreen)).getBitmap(); 	
       	if(Helper.getHelper().currentLocation != null) {
       		curVen.distance = Helper.getHelper().currentLocation.distanceTo(curVen.location);
       	}
       	return curVen;
	}
	
	public void allVisible(boolean visible) {
		for (Terminal t : terminals) {
			t.visible = visible;
		}
	}
	
	/**
	 * Collects first and then removes, because removing during the for-each would throw
	 * ConcurrentModificationException.
	 */
	public void cleanNotVisible() {
		List<Terminal> to_remove = new ArrayList<Terminal>();
		for (Terminal t : terminals) {
			if (!t.isVisibleAndEnabled()) {
				to_remove.add(t);
			}
		}
		terminals.removeAll(to_remove);
	}
	
	/**
	 * Each terminal is copied with Terminal.clone, so filtering the copy leaves the original's
	 * visible flags alone.
	 */
	@Override
	public Terminals clone() {
		Terminals terminals = new Terminals();
		terminals.filterid = filterid;
		terminals.terminals = new ArrayList<Terminal>();
		for (Terminal t : this.terminals) {
			terminals.terminals.add(t.clone());
		}		
		return terminals;
	}
		
	public int size() {
		return terminals != null ? terminals.size() : 0;
	}
	
	/**
	 * filterid is 0 when missing, and a missing "terminals" array leaves an empty list; an element
	 * that is not an object makes getJSONObject throw, which is logged and skipped.
	 */
	public void load(JSONObject root) {
		filterid = root.optInt("filterid");
		terminals = new ArrayList<Terminal>();
		JSONArray array = root.optJSONArray("terminals");
		for (int i = 0; array != null && i < array.length(); i++) {
			Terminal t = new Terminal();
			try {
				t.load(array.getJSONObject(i));
				terminals.add(t);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
