/*
 * Reseller is a Terminal subtype for a shop. It fills its fields from a JSON object and builds a
 * map marker, an augmented-reality item, and rows for the search and favourite lists, all using
 * the shop drawable. It can also fetch its image over the network. load must run first, because
 * getBitmap, clone and the list rows read the fields it sets. The row click handlers share route
 * state through the Helper singleton: they read currentLocation and read or write startTerminal
 * and endTerminal.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import es.lorroto.publibike.helper.ArView;
import es.lorroto.publibike.helper.Helper;
import es.lorroto.publibike.maps.MarkerReseller;
import es.lorroto.publibike.ui.MapSearch;
import es.lorroto.publibike.ui.R;
import es.lorroto.publibike.ui.Station;
import es.lorroto.publibike.ui.TabGroup;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.DecimalFormat;

import org.json.JSONObject;

public class Reseller extends Terminal {

	/**
	 * Taken from the singleton when the object is built; the click listeners below use it to read
	 * and set the route's start and end terminals.
	 */
	Helper helper = Helper.getHelper();
	
	/**
	 * Generates a Marker for google maps
	 * @param context
	 * @return MarkerReseller
	 */
	public MarkerReseller getMarkerReseller(
			Activity context,
			MapView mapview,
			int filter) {

		MarkerReseller m;

		// The marker holds a reference to this reseller and one overlay item at getGeoPoint,
		// titled with the name and with an empty snippet.
		m = new MarkerReseller(context, getMarkerDrawable(context), mapview, this);
		m.addOverlay(new OverlayItem(getGeoPoint(), name, ""));
				
		return m;
		
	}
	
	public boolean isVisible() {
		return visible;
	}

	@Override
	public ArView getARItem (Context context, int filter) {

		ArView curVen = new ArView(context);
		curVen.id = id;
		curVen.title = this.name;
		curVen.subtitle = "";
		curVen.location = new Location(curVen.title);
		curVen.location.setLatitude(this.lat);
		curVen.location.setLongitude(this.lng);
		// The cast assumes getMarkerDrawable yields a BitmapDrawable, as a bitmap drawable
		// resource does; any other drawable type throws ClassCastException here.
		curVen.image = ((BitmapDrawable)getMarkerDrawable(context)).getBitmap();	

		// Without a current fix, distance keeps its default value.
		if (Helper.getHelper().currentLocation != null)
			curVen.distance = Helper.getHelper().currentLocation.distanceTo(curVen.location);
		
		// Marks the item as a shop for the augmented-reality view.
		curVen.isShop = true;
		
		return curVen;
	}
	
	public Drawable getMarkerDrawable(Context ctx) {
		return getStatusIcon(ctx);
	}

	// NETWORK STUFF
	public Bitmap getBitmap() {

		Bitmap bm = null;

		try {

			// An empty image name falls back to the default URL; otherwise the name is appended to
			// IMAGE_URL, so "a.png" becomes IMAGE_URL + "a.png".
			String image_url = this.image.isEmpty() ? Helper.DEFAULT_IMAGE_URL : (Helper.IMAGE_URL + this.image);
			InputStream in = Helper.getHelper().connect(image_url);
			// decodeStream returns null for data it cannot decode; any exception is printed and
			// null is returned as well.
			bm = BitmapFactory.decodeStream(in);

			in.close();

		} catch (MalformedURLException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		}

		return bm;

	}

	/**
	 * Copies the listed fields only; any other inherited field keeps the default of a fresh
	 * Reseller.
	 */
	public Reseller clone() {
		Reseller t = new Reseller();
		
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
		t.street = street;
		t.visible = visible;
		t.zip = zip;
		
		return  t;
	}

	/**
	 * Overwrites only the coordinates and returns this, so calls can be chained after clone().
	 */
	public Reseller setLocation(Location l) {

		this.lng = l.getLongitude();
		this.lat = l.getLatitude();

		return this;
	}

	/**
	 * With org.json, missing string keys give "", a missing int gives 0 and a missing double gives
	 * NaN, so a reseller without lat or lng ends up with NaN coordinates.
	 */
	public void load (JSONObject root) {

		this.city = root.optString("city");	
		this.id = root.optString("id");	
		this.image = root.optString("image");	
		this.imageheight = root.optInt("imageheight");	
		this.imagewidth = root.optInt("imagewidth");	
		this.infotext = root.optString("infotext");	
		this.lat = root.optDouble("lat");	
		this.lng = root.optDouble("lng");	
		this.name = root.optString("name");		
		this.opentext = root.optString("opentext");	
		this.street = root.optString("street");	
		this.zip = root.optString("zip");	
		
	}	
	
	/**
	 * Generates a View Object for a Reseller in SearchList
	 * @param ctx
	 * @param filter
	 * @param btn
	 * @param show_distance
	 * @return ViewGroup (SearchList Item)
	 */
	public ViewGroup getSearchItem(final Activity ctx, final int filter, final ToggleButton btn, boolean show_distance) {

		LinearLayout ll = new LinearLayout(ctx);
		ll.inflate(ctx, R.layout.search_item, ll);

		TextView tv_title = (TextView) ll.findViewById(R.id.tv_title);
		tv_title.setText(this.name);

		TextView tv_distance = (TextView) ll.findViewById(R.id.tv_distance);
		TextView tv_distance_km = (TextView) ll.findViewById(R.id.tv_distance_km);
		DecimalFormat twoDForm = new DecimalFormat("#.##");
		// Converts metres to kilometres with at most two decimals and no trailing zeros: 1234.5
		// gives "1.23" and 1500 gives "1.5". The text is set even when the field is hidden.
		String distance = twoDForm.format (this.distance/1000.0F);	
		tv_distance.setText(distance);

		if (show_distance) {

			tv_distance.setVisibility(View.VISIBLE);
			tv_distance_km.setVisibility(View.VISIBLE);

		} else {

			tv_distance.setVisibility(View.GONE);
			tv_distance_km.setVisibility(View.GONE);

		}

		TextView tv_desc = (TextView) ll.findViewById(R.id.tv_desc);
		tv_desc.setVisibility(View.GONE);

		// Kept in a field so other code can reach this row later; each call replaces the previous
		// row.
		this.rl_item = (RelativeLayout) ll.findViewById(R.id.rl_item);

		ImageView iv_icon = (ImageView) ll.findViewById(R.id.iv_icon);
		iv_icon.setImageDrawable(getStatusFilteredIcon(ctx, filter));
		
		ImageButton ib_route = (ImageButton) ll.findViewById(R.id.ib_route);
		ib_route.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The route button always clears both endpoints first. With a known position, this
				// reseller becomes the start and the map search opens with viewRoute 2; without
				// one, a toast is shown and both endpoints stay null.
				helper.startTerminal = null;
				helper.endTerminal = null;
				
				if (helper.currentLocation != null) {
					helper.startTerminal = Reseller.this;

					Intent i = new Intent(ctx, MapSearch.class);

					i.putExtra("viewRoute", 2);
					i.putExtra("filter", filter);

					// Inside a TabGroup the tab content is swapped in place; otherwise a new
					// activity is started.
					TabGroup parent = (TabGroup) ctx.getParent();

					if (parent != null) { 
						parent.replaceContentView("mapsearch", i);

					} else {
						ctx.startActivity(i);
					}
				} else {
					Toast.makeText(ctx, R.string.no_current_position, Toast.LENGTH_LONG).show();
				}

			}
		});

		// set click listener
		ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A row click covers three cases: no start yet with the route toggle on selects
				// this as the start, an existing start makes this the end, and otherwise the
				// Station details open for this reseller's id.
				boolean routeChecked = btn.isChecked();

				if ((helper.startTerminal == null) && routeChecked) {

					// start station for route needs to be selected
					selectStartStation();

				} else {

					// end station for route needs to be selected
					if (helper.startTerminal != null) {
						selectEndStation(ctx, filter);

					} else {

						Intent i = new Intent(ctx, Station.class);

						i.putExtra("resellerid", id);

						TabGroup parent = (TabGroup) ctx.getParent();
						if (parent != null) { 
							parent.replaceContentView("station", i);
						} else {
							ctx.startActivity(i);
						}

					}

				}


			}
		});

		return ll;
	}

	/**
	 * Generates a View Object for a Reseller in Favorite List
	 * @param ctx
	 * @param t
	 * @return ViewGroup (Favorite List Item)
	 */
	public ViewGroup getFavouriteItem (final Activity ctx, final Reseller t) {

		LinearLayout ll = new LinearLayout(ctx);
		ll.inflate(ctx, R.layout.favorite_item, ll);

		TextView tv_title = (TextView) ll.findViewById(R.id.tv_title);
		tv_title.setText(t.name);

		TextView tv_desc = (TextView) ll.findViewById(R.id.tv_desc);
		// Relies on load having set infotext to a non-null string; an empty text hides the
		// description line.
		if (t.infotext.isEmpty()) {
			tv_desc.setVisibility(View.GONE);
		} else {
			tv_desc.setVisibility(View.VISIBLE);
			tv_desc.setText(t.infotext);
		}

		ImageView iv_fav = (ImageView) ll.findViewById(R.id.iv_fav);

		// Favourites always pass filter 0, unlike search rows, which pass the caller's filter.
		iv_fav.setImageDrawable(getStatusFilteredIcon(ctx, 0));

		// set click listener
		ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(ctx, Station.class);

				// Opens the reseller passed in as t, not necessarily this object.
				i.putExtra("resellerid", t.id);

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
	public Drawable getStatusIcon(Context ctx) {

		Resources res = ctx.getResources();
		// The same shop drawable is returned whatever the reseller's state.
		Drawable d = res.getDrawable(R.drawable.shop);

		return d;
	}

}
