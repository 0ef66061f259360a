package es.lorroto.publibike.classes;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import es.lorroto.publibike.maps.MarkerGroup;
import es.lorroto.publibike.ui.R;
import es.lorroto.publibike.ui.Search;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles group data like group id, area
 * 
 */				
public class Group {

	public String id;
	public double latitude;
	public double longitude;
	public boolean swissPass;
	public double price;
	public double discountprice;
	public String name;
	
	public String[] terminalids;

	/**
	 * Set by calculateArea; until then getAreaE6 returns null and the bounds keep their starting
	 * values.
	 */
	public boolean area_calculated;
	
	/**
	 * Bounding box of the terminals that belong to this group. It is only filled in by
	 * calculateArea.
	 */
	private double max_lat;
	private double max_lng;
	private double min_lat;
	private double min_lng;
	
	/**
	 * Missing keys do not throw: optString gives "" and optDouble gives NaN.
	 */
	public Group (JSONObject root) {
		
		this.id = root.optString("id");
		this.name = root.optString("name");
		
		this.price = root.optDouble("price");
		this.discountprice = root.optDouble("discountprice");
		
		this.latitude = root.optDouble("lat");
		this.longitude = root.optDouble("lng");
		
		// A 0/0 pair is treated as no position and replaced by a fixed default position.
		if (this.latitude == 0.0 && this.longitude == 0.0) {
			// No position given, fall back to a default position
			this.latitude = 47.0;
			this.longitude = 8.0;
		}

		// The value is read as a string. parseBoolean is true only for "true" (any case), so a
		// missing key gives false.
		this.swissPass = Boolean.parseBoolean(root.optString("swissPass"));
		
		// terminalids stays null when the key is absent.
		JSONArray terminals = root.optJSONArray("terminalids");
		if (terminals != null) {
			this.terminalids = new String[terminals.length()];
	
			for (int i=0; i<terminals.length(); i++) {
				this.terminalids[i] = terminals.optString(i);
			}
		}
		
		this.max_lat = -Double.MAX_VALUE;
		this.max_lng = -Double.MAX_VALUE;
		
		// Starts at the largest double so the first matching terminal always replaces it.
		this.min_lat = Double.MAX_VALUE;
		this.min_lng = Double.MAX_VALUE;
		
	}


	/**
	 * Generates an Overlay Marker for this group (called "netze")
	 * @param context
	 * @return Markergroup
	 */
	public MarkerGroup getMarkerGroup(
			Activity context,
			MapView mapview) {

		Resources res = context.getResources();
		Drawable d = res.getDrawable(R.drawable.netze);
		MarkerGroup m = new MarkerGroup(context, d, mapview, this);

		// One marker at the group's own position, not at the centre of its area.
		m.addOverlay(new OverlayItem(getGeoPoint(), name, ""));

		return m;
		
	}

	
	/**
	 * This method calculates the area of this group (with the given station/terminal data)
	 * 
	 * @param terminals
	 */
	public void calculateArea(List<Terminal> terminals) {
		
		// Set before the loop, so a group with no matching terminals still counts as calculated.
		// Bounds are never reset, so calling this again can only widen them.
		this.area_calculated = true;
		
		for (Terminal terminal:terminals) {
			
			if (isTerminalInGroup(terminal.terminalid)) {
				
				min_lat = Math.min(min_lat, terminal.lat);
				min_lng = Math.min(min_lng, terminal.lng);
			
				max_lat = Math.max(max_lat, terminal.lat);
				max_lng = Math.max(max_lng, terminal.lng);

			}	
		}
		
	}
	
	/**
	 * Returns the area of this group in E6 format for mapview
	 * @return {min_lat, min_lng, max_lat, max_lng}
	 */
	public int[] getAreaE6() {
		int[] area = null;
		
		if (this.area_calculated) {
			// E6 means degrees times 1e6, truncated toward zero, e.g. 47.1234567 becomes 47123456.
			area = new int[] {
					(int) (min_lat*1E6),
					(int) (min_lng*1E6),
					(int) (max_lat*1E6),
					(int) (max_lng*1E6)
			};
		} 
		
		return area;
	}
	

	/**
	 * Returns true if the given coordinates are inside the group area
	 * @param double latitude
	 * @param double longitude
	 * @return boolean
	 */
	public boolean isInArea(double latitude, double longitude) {
		
		// The bounds are inclusive. Before calculateArea, min_lat is Double.MAX_VALUE, so any
		// finite latitude gives false.
		boolean isInArea = latitude >= this.min_lat &&
				   latitude <= this.max_lat &&
				   longitude >= this.min_lng &&
				   longitude <= this.max_lng;

		return isInArea;
	
	}
	
	/**
	 * Checks if the given terminalid is included in this group
	 * @param String terminalid
	 * @return boolean
	 */
	public boolean isTerminalInGroup(String terminalid) {
		
		boolean isInGroup = false;
		
		// A swissPass group, or one without a terminal id list, matches no terminal.
		if (!swissPass && terminalids != null) {
			
			for(String t:terminalids) {
				// Terminal ids are compared case-insensitively.
				if (t.equalsIgnoreCase(terminalid)) {
					isInGroup = true;
					break;
				}
			}
			
		}
		
		return isInGroup;
	
	}
	

	/**
	 * Generates a View Object for a group in SearchList
	 * 
	 * @param ctx
	 * @return ViewGroup (SearchList Item)
	 */
	public ViewGroup getSearchItem(final Search ctx) {
		LinearLayout ll = new LinearLayout(ctx);
		// Inflates the item layout with ll as its root, so the views are found inside ll.
		ll.inflate(ctx, R.layout.search_item_group, ll);
		
		TextView tv_title = (TextView) ll.findViewById(R.id.tv_title);
		tv_title.setText(name);

		// set click listener
		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A click narrows the Search list to this group's id and refreshes it.
				ctx.group_filter = id;
				ctx.ShowItemsByFilter();
			}
		});

		return ll;
	}

	public GeoPoint getGeoPoint () {
		return new GeoPoint((int)(this.latitude*1E6), (int)(this.longitude*1E6));
	}

	/**
	 * Sets the zoom level of the given mapview to the group area
	 * @param mapview
	 */
	public void setGroupZoom(MapView mapview) {

		int area_e6[] = this.getAreaE6();
		
		if (area_e6 != null) {

			// zoomToSpan takes the latitude span first, then the longitude span. The map is
			// centred on the group position, not on the box centre.
			int a_span = Math.abs(area_e6[2]-area_e6[0]);	
			int b_span = Math.abs(area_e6[1]-area_e6[3]);		

			if (area_calculated) {
				mapview.getController().zoomToSpan(a_span, b_span);
				mapview.getController().setCenter(this.getGeoPoint());
			}

		}

	}


}
