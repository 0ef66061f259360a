package es.lorroto.publibike.classes;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import es.lorroto.publibike.maps.TNMapView;
import es.lorroto.publibike.ui.Search;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Groups {

	/**
	 * Created only when the constructor gets a non-null array.
	 */
	ArrayList<Group> groups;
	
	boolean isAreasCalculated;

	public Groups (JSONArray array){
		
		if (array != null) {
	
			this.groups = new ArrayList<Group>();
			
			for (int i=0; i<array.length(); i++) {
				Group g = new Group(array.optJSONObject(i));
				
				this.groups.add(g);
			}
		
		}
		
		this.isAreasCalculated = false;
		
	}

	/**
	 * Calculate all areas for every group
	 * 
	 * @param terminals
	 */
	public void calculateArea(List<Terminal> terminals) {
		
		for (Group g:this.groups) {
			g.calculateArea(terminals);
		}
		
		// After this, the lookups below skip recalculation, so any terminals passed to them later
		// are ignored.
		isAreasCalculated = true;
		
	}
	
	/**
	 * Returns the area of the first group containing the given position
	 */
	public int[] getCurrentGroupAreaE6 (double lat, double lng, List<Terminal> terminals) {

		int[] areaE6 = null; 
		
		// The area is calculated lazily on the first lookup, using the terminals given here.
		if (!isAreasCalculated) calculateArea(terminals);
		
		// When areas overlap, the first group in list order wins.
		for (Group g:this.groups) {
			if (g.isInArea(lat, lng)) {
				areaE6 = g.getAreaE6();
				break;
			}
		}


		return areaE6;
		
	}
	
	/**
	 * Returns the area of the first group containing the given terminal
	 */
	public int[] getTerminalGroupArea (String terminalid, List<Terminal> terminals) {

		int[] areaE6 = null; 
		
		if (!isAreasCalculated) calculateArea(terminals);
		
		for (Group g:this.groups) {
			if (g.isTerminalInGroup(terminalid)) {
				areaE6 = g.getAreaE6();
				break;
			}
		}


		return areaE6;
		
	}
	

	/**
	 * Generates & Inserts all Group items in SearchList
	 * 
	 * @param ctx
	 * @param container
	 * @return boolean
	 */
	public boolean deflateSearchList(final Search ctx, ViewGroup container) {

		boolean has_results = false;

		// Clears the container first, so repeated calls do not stack duplicate items.
		container.removeAllViews();
		
		for (Group g:this.groups) {
			
			LinearLayout rl = (LinearLayout) g.getSearchItem(ctx);
			
			if (rl != null) {
				container.addView(rl);
				has_results= true;
			}
			
		}

		return has_results;
	}
	
	/**
	 * Search for specific group
	 * 
	 * @param String id
	 * @return Group
	 */
	public Group getGroup (String id) {
		Group g = null;
		
		for (Group _g:this.groups) {
			// Ids match case-insensitively, and the first match is returned.
			if (_g.id.equalsIgnoreCase(id)) {
				g = _g;
				break;
			}
		}
		
		return g;
	}

	
	/**
	 * Adds a map marker for every group
	 * 
	 * @param activity
	 * @param mapview
	 */
	public void putMarkers (Activity activity, TNMapView mapview) {
		
		for (Group g:this.groups) {
			mapview.addMarker(g.getMarkerGroup(activity, mapview));
		}
		
	}

}
