/*
 * Models one station loaded from a JSON object by load(), holding per-type counts of rentable
 * bikes and free holders, and turns it into a map marker, an AR view, or a list row. Rows built by
 * getSearchItem wire their clicks into a route-picking flow whose state lives in the Helper
 * singleton's startTerminal and endTerminal: a first pick sets the start, a second sets the end
 * and opens MapSearch. The row's RelativeLayout is kept in rl_item so the selection methods can
 * recolor it later. getDistanceToPos stores its result in distance, which getSearchItem shows.
 */
package es.lorroto.publibike.classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import es.lorroto.publibike.helper.ArView;
import es.lorroto.publibike.helper.Helper;
import es.lorroto.publibike.maps.Marker;
import es.lorroto.publibike.ui.MapSearch;
import es.lorroto.publibike.ui.R;
import es.lorroto.publibike.ui.Station;
import es.lorroto.publibike.ui.TabGroup;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Terminal {
	
	public Terminal() {
	}

	/**
	 * Singleton shared by every terminal; its startTerminal and endTerminal fields hold the route
	 * selection that the click handlers and select methods read and write.
	 */
	Helper helper = Helper.getHelper();
	/**
	 * Null until getSearchItem runs, and then set to the latest row built for this terminal, so
	 * setSearchItemBackground recolors only that row.
	 */
	RelativeLayout rl_item;
	
	public String id;
	public String category;
	/**
	 * Meters, written by getDistanceToPos; getSearchItem divides it by 1000 for display.
	 */
	public float distance;
	public String city;
	public String image;
	public int imageheight;
	public int imagewidth;
	public String infotext;
	public double lat;
	public double lng;
	public String name;
	public String opentext;
	public String sponsor;
	public String sponsorimg;
	public int sponsorimgheight;
	public int sponsorimgwidth;
	/**
	 * load gives 0 when the key is missing, and every status getter treats any value other than 1
	 * or 2 like 3.
	 */
	public int status; //1->open, 2->closed, 3->planned
	public String street;
	public String terminalid;
	public String zip;
	String type;
	public boolean spontannutzung;
	/**
	 * Reset by Terminals.allVisible and narrowed by applyFilters and filterByDistance.
	 */
	boolean visible = true; // used to filter map and list views
	public String positionplan;
	/**
	 * load resets this to an empty list and does not fill it.
	 */
	public List<Slot> slots;
	public String[] groupids;
	
	/**
	 * Null until load finds a "bikes" array; an element that is not a JSON object leaves its slot
	 * null.
	 */
	Bike[] bikes;
	Bikeholder[] bikeholders;
	
	
	/**
	 * The filter is passed on to getStatusFilteredIcon, which ignores it; the overlay item carries
	 * the name as title and an empty snippet.
	 */
	public Marker getMarker(Activity ctx, MapView mv, int filter) {
		Marker ov = new Marker(ctx, getStatusFilteredIcon(mv.getContext(), filter), mv, this);
		ov.addOverlay(new OverlayItem(getGeoPoint(), name, ""));
		return ov;
	}
	
	public boolean isEnabled() {
		return true;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Same as isVisible, because isEnabled always returns true.
	 */
	public boolean isVisibleAndEnabled() {
		return visible;
	}
	
	/**
	 * The status drawable is cast to BitmapDrawable, so the status icons must be bitmap resources;
	 * distance keeps its default when Helper has no current location.
	 */
	public ArView getARItem(Context ctx, int filter) {
		ArView curVen = new ArView(ctx);
		curVen.id = terminalid;
       	curVen.title = name;
       	curVen.subtitle = "";
       	curVen.location = new Location(curVen.title);
       	curVen.location.setLatitude(lat);
       	curVen.location.setLongitude(lng);
       	curVen.image = ((BitmapDrawable)getStatusFilteredIcon(ctx, filter)).getBitmap(); 	
       	if(Helper.getHelper().currentLocation != null) {
       		curVen.distance = Helper.getHelper().currentLocation.distanceTo(curVen.location);
       	}
       	curVen.isShop = false;
       	return curVen;
	}
	
	public GeoPoint getGeoPoint() {
		// Degrees become integer microdegrees by truncation, e.g. lat 47.3769 gives 47376900.
		return new GeoPoint((int) (lat*1E6), (int) (lng*1E6));
	}
	
	public int getStatusTextColor(Context ctx) {
		Resources resources = ctx.getResources();
		// 1 maps to green, 2 to red, and every other value, including 0, to gray.
		return status == 1 ? resources.getColor(R.color.green) : (status == 2 ? resources.getColor(R.color.red) : resources.getColor(R.color.gray));
	}
	
	public String getStringStatus(Context ctx) {
		Resources resources = ctx.getResources();
		return status == 1 ? resources.getString(R.string.lbl_open) : (status == 2 ? resources.getString(R.string.lbl_closed) : resources.getString(R.string.lbl_planned));
	}
		
	/**
	 * Fetches the station image over the network on the calling thread, using the default image
	 * URL when image is empty; image must not be null, which load ensures because optString
	 * returns "" for a missing key. Returns null if the URL or the read fails.
	 */
	public Bitmap getBitmap() {
		Bitmap bmp = null;
		String image_url;
		try {
			if (!image.isEmpty()) {
				image_url = Helper.IMAGE_URL + image;
			} else {
				image_url = Helper.DEFAULT_IMAGE_URL; 
			}
			InputStream is = Helper.getHelper().connect(image_url);
			bmp = BitmapFactory.decodeStream(is);  
			is.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}
	
	public ViewGroup getSearchItem(final Activity ctx, final int filter, final ToggleButton btn, boolean show_distance) {
		//create a LinearLayout dynamically, inflate the search_item layout, and set the title, desc in it.
		Resources res = ctx.getResources();
		LinearLayout ll = new LinearLayout(ctx);
		// The static inflate attaches the search_item layout inside ll, so the findViewById calls
		// below search that inflated tree.
		ll.inflate(ctx, R.layout.search_item, ll);
		
		TextView tv_title = (TextView) ll.findViewById(R.id.tv_title);
		tv_title.setText(name);
			
		TextView tv_distance = (TextView) ll.findViewById(R.id.tv_distance);
		TextView tv_distance_km = (TextView) ll.findViewById(R.id.tv_distance_km);
		DecimalFormat twoDForm = new DecimalFormat("#.##"); 
		// Meters to kilometers with at most two decimals in the default locale, e.g. 1234 becomes
		// "1.23" and 2000 becomes "2". The text is set even when the fields are hidden.
		String distance = twoDForm.format(this.distance/1000.0F);
		tv_distance.setText(distance);
		if(show_distance) {
			tv_distance.setVisibility(View.VISIBLE);
			tv_distance_km.setVisibility(View.VISIBLE);
		}
		else {
			tv_distance.setVisibility(View.GONE);
			tv_distance_km.setVisibility(View.GONE);
		}	
		
		TextView tv_desc = (TextView) ll.findViewById(R.id.tv_desc);
		// Filter 1 shows free return holders; any other filter shows rentable bikes. Codes 1, 2
		// and 3 select the bike type. When type 3 has a positive count, only that single count is
		// shown; otherwise two counts are formatted, e.g. velos 4 and ebikes 2 give (4, 2), and
		// the added mixed count is then zero or less.
		if (filter == 1) {
			int free_velos = getBikeHoldersFree(1);
			int free_ebikes = getBikeHoldersFree(2);
			int free_mixed = getBikeHoldersFree(3);
			
			String label;
			if(free_mixed > 0) {
				String lending = res.getString(R.string.lbl_lending_return_mix);
				label = String.format(lending, free_mixed);
			}
			else {
				String lending = res.getString(R.string.lbl_lending_return);
				label = String.format(lending, free_velos+free_mixed, free_ebikes+free_mixed);
			}
			tv_desc.setText(label);
		} else {
			int free_velos = getBikeAvailable(1);
			int free_ebikes = getBikeAvailable(2);
			int free_mixed = getBikeAvailable(3);
			
			String label;
			if(free_mixed > 0) {
				String lending = res.getString(R.string.lbl_lending_mix_rent);
				label = String.format(lending, free_mixed);
			}
			else {
				String lending = res.getString(R.string.lbl_lending_rent);
				label = String.format(lending, free_velos+free_mixed, free_ebikes+free_mixed);
			}
			tv_desc.setText(label);
		}
		
		// Kept so selectStartStation and selectEndStation can recolor this row after it has been
		// built.
		rl_item = (RelativeLayout) ll.findViewById(R.id.rl_item);
		
		ImageView iv_icon = (ImageView) ll.findViewById(R.id.iv_icon);
		iv_icon.setImageDrawable(getStatusFilteredIcon(ctx, filter));
		
		ImageButton ib_route = (ImageButton) ll.findViewById(R.id.ib_route);
		// Both selections are cleared first. With a known position this terminal becomes the start
		// and MapSearch opens with viewRoute 2; without one a toast appears and both selections
		// stay null.
		ib_route.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helper.startTerminal = null;
				helper.endTerminal = null;
				if(helper.currentLocation != null) {
					helper.startTerminal = Terminal.this;
					Intent i = new Intent(ctx, MapSearch.class);
					i.putExtra("viewRoute", 2);
					i.putExtra("filter", filter);
					// The parent must be a TabGroup or null; under a TabGroup the content view is
					// swapped in place, otherwise a new activity starts.
					TabGroup parent = (TabGroup) ctx.getParent();
					if (parent != null) {
						parent.replaceContentView("mapsearch", i);
					} else {
						ctx.startActivity(i);
					}
				}
				else {
					Toast.makeText(ctx, R.string.no_current_position, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// With no start chosen and the toggle checked, this row becomes the start. With a start
		// already chosen it becomes the end, whatever the toggle says. Otherwise the station
		// details screen opens for this terminalid.
		ll.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				boolean routeChecked = btn.isChecked();
				if(helper.startTerminal == null && routeChecked) {
					selectStartStation();
				}
				else if (helper.startTerminal != null) {
					selectEndStation(ctx, filter);
				}
				else {				
					Intent i = new Intent(ctx, Station.class);
					i.putExtra("terminalid", terminalid);
					TabGroup parent = (TabGroup) ctx.getParent();
					if (parent != null) {
						parent.replaceContentView("station", i);
					} else {
						ctx.startActivity(i);
					}
				}
			}
		});
				
		return ll;
	}
	
	
	/**
	 * Title and click target come from t, while the counts and icon come from this terminal.
	 * Whether both the rent and return lines use the mixed format depends only on free_mixed, not
	 * on free_mixed_return.
	 */
	public ViewGroup getFavouriteItem(final Activity ctx, final Terminal t) {
		//create a LinearLayout dynamically, inflate the favorite_item layout, and set the title, desc in it.
		Resources res = ctx.getResources();
		LinearLayout ll = new LinearLayout(ctx);
		ll.inflate(ctx, R.layout.favorite_item, ll);
		
		TextView tv_title = (TextView) ll.findViewById(R.id.tv_title);
		tv_title.setText(t.name);
				
		TextView tv_desc = (TextView) ll.findViewById(R.id.tv_desc);
					
		int free_velos = getBikeAvailable(1);
		int free_ebikes = getBikeAvailable(2);
		int free_mixed = getBikeAvailable(3);
		
		int free_velos_return = getBikeHoldersFree(1);
		int free_ebikes_return = getBikeHoldersFree(2);
		int free_mixed_return = getBikeHoldersFree(3);
		
		String label;
		String label2;
		if(free_mixed > 0) {
			String lending = res.getString(R.string.lbl_lending_mix_rent);
			label = String.format(lending, free_mixed);
			
			lending = res.getString(R.string.lbl_lending_return_mix);
			label2 = String.format(lending, free_mixed_return);
		}
		else {
			String lending = res.getString(R.string.lbl_lending_rent);
			label = String.format(lending, free_velos+free_mixed, free_ebikes+free_mixed);
			
			lending = res.getString(R.string.lbl_lending_return);
			label2 = String.format(lending, free_velos_return+free_mixed_return, free_ebikes_return+free_mixed_return);
		}
		tv_desc.setText(label + "\n" + label2);
		
		ImageView iv_fav = (ImageView) ll.findViewById(R.id.iv_fav);
		iv_fav.setImageDrawable(getStatusFilteredIcon(ctx, 0));
		
		ll.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				Intent i = new Intent(ctx, Station.class);
				i.putExtra("terminalid", t.terminalid);
				TabGroup parent = (TabGroup) ctx.getParent();
				if (parent != null) {
					parent.replaceContentView("station", i);
				} else {
					ctx.startActivity(i);
				}
			}
		});
				
		return ll;
	}
	
	/**
	 * The previous start's row goes back to purple, this row turns yellow, and this terminal
	 * becomes the start.
	 */
	public void selectStartStation() {
		if(helper.startTerminal != null)
			helper.startTerminal.setSearchItemBackground(R.drawable.ll_purple);
		setSearchItemBackground(R.drawable.ll_yellow);
		helper.startTerminal = this;
	}
	
	/**
	 * Requires helper.startTerminal to be non-null. Picking the start again clears both
	 * selections; any other terminal becomes the end and opens MapSearch with viewRoute 1, while
	 * the route button uses 2.
	 */
	public void selectEndStation(Activity ctx, int filter) {
		helper.startTerminal.setSearchItemBackground(R.drawable.ll_purple);
		if(helper.startTerminal != this) {
			helper.endTerminal = this;
			Intent i = new Intent(ctx, MapSearch.class);
			i.putExtra("viewRoute", 1);
			i.putExtra("filter", filter);
			TabGroup parent = (TabGroup) ctx.getParent();
			if (parent != null) {
				parent.replaceContentView("mapsearch", i);
			} else {
				ctx.startActivity(i);
			}
		}
		else {
			helper.endTerminal = null;
			helper.startTerminal = null;
		}
	}
	
	public Drawable getStatusIcon(Context ctx) { 
		Resources resources = ctx.getResources();
		return status == 1 ? resources.getDrawable(R.drawable.open) : (status == 2 ? resources.getDrawable(R.drawable.closed) : resources.getDrawable(R.drawable.planned));
	}
	
	/**
	 * The filter is ignored, so this returns the same drawable as getStatusIcon.
	 */
	public Drawable getStatusFilteredIcon(Context ctx, int filter) { 
		return getStatusIcon(ctx);
	}
		
	/**
	 * distanceBetween writes meters to result[0] and may write bearings to the next slots, hence
	 * length 3. Storing the value in distance is a side effect that the search list relies on.
	 */
	public float getDistanceToPos(double pos_lat, double pos_lng) {
		float[] result = new float[3];
		Location.distanceBetween(pos_lat, pos_lng, lat, lng, result);
		distance = result[0];
		return distance;
	}
		
	/**
	 * Does nothing before getSearchItem has run for this terminal.
	 */
	public void setSearchItemBackground(int resid) {
		if(rl_item != null)
			rl_item.setBackgroundResource(resid);
	}
	

	/**
	 * Slots, bikeholders and bikes are copied element by element, while the groupids array is
	 * shared with the source. distance and rl_item are not copied, so the copy starts at 0 and
	 * null. The copy always gets a slots list, empty when the source has none.
	 */
	@Override
	public Terminal clone() {
		Terminal t = new Terminal();
		t.category = category;
		t.city = city;
		t.id = id;
		t.image = image;
		t.imageheight = imageheight;
		t.imagewidth = imagewidth;
		t.infotext = infotext;
		t.lat = lat;
		t.lng = lng;
		t.name = name;
		t.opentext = opentext;
		t.sponsor = sponsor;
		t.sponsorimg = sponsorimg;
		t.sponsorimgheight = sponsorimgheight;
		t.sponsorimgwidth = sponsorimgwidth;
		t.status = status;
		t.street = street;
		t.terminalid = terminalid;
		t.visible = visible;
		t.zip = zip;
		t.type = type;
		t.spontannutzung = spontannutzung;
		t.positionplan = positionplan;
		t.groupids = groupids;
		t.slots = new ArrayList<Slot>();
		if(slots != null) {
			for(Slot s : slots) {
				t.slots.add(s.clone());
			}
		}
		if(bikeholders != null) {
			t.bikeholders = new Bikeholder[bikeholders.length];
			for(int i=0; i<bikeholders.length; i++) {
				t.bikeholders[i] = bikeholders[i].clone();
			}
		}
		if(bikes != null) {
			t.bikes = new Bike[bikes.length];
			for(int i=0; i<bikes.length; i++) {
				t.bikes[i] = bikes[i].clone();
			}
		}
		return t;
	}
	
	/**
	 * Returns this so calls can be chained.
	 */
	public Terminal setLocation(Location l) {
		lng = l.getLongitude();
		lat = l.getLatitude();
		return this;
	}
	
	/**
	 * Missing keys give "" for strings, 0 for ints, false for booleans and NaN for lat and lng.
	 * When groupids, bikeholders or bikes is absent, the previous array is kept, which is null on
	 * a fresh instance.
	 */
	public void load(JSONObject root) {
		category = root.optString("category");
		city = root.optString("city");
		spontannutzung = root.optBoolean("spontannutzung");
		id = root.optString("id");
		image = root.optString("image");
		imageheight = root.optInt("imageheight");
		imagewidth = root.optInt("imagewidth");
		infotext = root.optString("infotext");
		lat = root.optDouble("lat");
		lng = root.optDouble("lng");
		name = root.optString("name");
		opentext = root.optString("opentext");
		sponsor = root.optString("sponsor");
		sponsorimg = root.optString("sponsorimg");
		sponsorimgheight = root.optInt("sponsorimgheight");
		sponsorimgwidth = root.optInt("sponsorimgwidth");
		status = root.optInt("status");
		street = root.optString("street");
		terminalid = root.optString("terminalid");
		zip = root.optString("zip");
		type = root.optString("type");				
			
		slots = new ArrayList<Slot>();
		
		JSONArray array_groups = root.optJSONArray("groupids");
		if(array_groups != null) {
			groupids = new String[array_groups.length()];
			for(int i= 0; i < array_groups.length(); i++) {
				groupids[i] = array_groups.optString(i);
			}
		}
		
		JSONArray array_bikeholders = root.optJSONArray("bikeholders");
		if(array_bikeholders != null) {
			bikeholders = new Bikeholder[array_bikeholders.length()];
			for(int i= 0; i < array_bikeholders.length(); i++) {
				JSONObject json_bh = array_bikeholders.optJSONObject(i);
				if(json_bh != null) {
					// This local type is the bike-type code and shadows the String field type.
					int type = json_bh.optInt("type");
					int holders = json_bh.optInt("holders");
					int holdersfree = json_bh.optInt("holdersfree");
					bikeholders[i] = new Bikeholder(type, holders, holdersfree);
				}
			}
		}
		
		JSONArray array_bikes = root.optJSONArray("bikes");
		if(array_bikes != null) {
			bikes = new Bike[array_bikes.length()];
			for(int i= 0; i < array_bikes.length(); i++) {
				JSONObject json_b = array_bikes.optJSONObject(i);
				if(json_b != null) {
					int type = json_b.optInt("type");
					int available = json_b.optInt("available");
					bikes[i] = new Bike(type, available);
				}
			}
		}
	}
	
	/**
	 * Ids that groups does not know are skipped; the names are joined with a comma and two spaces.
	 * Returns "" when groupids is null or no id matches.
	 */
	public String getGroupNames(Groups groups) {
		String value = "";
		if(groupids != null) {
			ArrayList<String> names = new ArrayList<String>();
			for(int i=0; i < groupids.length; i++) {
				String g_id = groupids[i];
				Group g = groups.getGroup(g_id);
				if(g != null) names.add(g.name);
			}
			value = TextUtils.join(",  ", names);
		}
		return value;
		
	}
	
	/**
	 * Uses the first entry of the given type; it returns 0 both when no entry exists and when the
	 * reported count is 0, which is why hasBikeholdersInfo exists.
	 */
	public int getBikeTotalHolders(int type) {
		int holders = 0;
		if(bikeholders != null) { 
			for(int i = 0; i < bikeholders.length; i++) {
				if(bikeholders[i].type == type) {
					holders = bikeholders[i].holders;
					break;
				}
			}
		}
		return holders;
	}
	
	public int getBikeHoldersFree(int type) {
		int holdersfree = 0;
		if(bikeholders != null) { 
			for(int i = 0; i < bikeholders.length; i++) {
				if(bikeholders[i].type == type) {
					holdersfree = bikeholders[i].holdersfree;
					break;
				}
			}
		}
		return holdersfree;
	}		
	
	/**
	 * First matching entry wins, and 0 means either no entry or none available; hasBikesInfo tells
	 * these apart.
	 */
	public int getBikeAvailable(int type) {
		int available = 0;
		if(bikes != null) { 
			for(int i = 0; i < bikes.length; i++) {
				if(bikes[i].type == type) {
					available = bikes[i].available;
					break;
				}
			}
		}
		return available;
	}
	
	public boolean hasBikeholdersInfo(int type) {
		boolean has_info = false;
		if(bikeholders != null) { 
			for(Bikeholder bh : bikeholders) {
				if(bh.type == type) {
					has_info = true;
					break;
				}
			}
		}
		return has_info;
	}
	
	public boolean hasBikesInfo(int type) {
		boolean has_info = false;
		if(bikes != null) { 			
			for(Bike b : bikes) {
				if(b.type == type) {
					has_info = true;
					break;
				}
			}
		}
		return has_info;
	}
	
	/**
	 * False when groupids is null or group_id is null, because equals(null) is false.
	 */
	public boolean isInGroup(String group_id) {
		boolean found = false;
		for(String g : groupids != null ? groupids : new String[0]) {
			if(g.equals(group_id)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	
	/**
	 * Count of rentable bikes for one type code.
	 */
	class Bike {
		public int type;
		public int available;
		
		public Bike(int type, int available) {
			this.type = type;
			this.available = available;
		}
		
		@Override
		public Bike clone() {
			return new Bike(type, available);
		}
	}
	
	/**
	 * Total and free holder counts for one type code.
	 */
	class Bikeholder {
		public int type;
		public int holders;
		public int holdersfree;
		
		public Bikeholder(int type, int holders, int holdersfree) {
			this.type = type;
			this.holders = holders;
			this.holdersfree = holdersfree;
		}
		
		@Override
		public Bikeholder clone() {
			return new Bikeholder(type, holders, holdersfree);
		}
	}
}
