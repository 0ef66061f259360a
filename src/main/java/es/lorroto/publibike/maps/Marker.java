/*
 * Map marker for one station terminal, built on the bubble overlay. Its items live in a local
 * list, and the first item's point counts as the marker's position. A map tap hides every bubble
 * and then runs the default hit test. When the bubble is tapped, the Station screen opens for the
 * terminal, either inside the parent TabGroup or as a new activity. The tappable flag can switch
 * off map taps.
 */
package es.lorroto.publibike.maps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import es.lorroto.publibike.classes.Terminal;
import es.lorroto.publibike.ui.Station;
import es.lorroto.publibike.ui.TabGroup;

import java.util.ArrayList;
import java.util.List;

public class Marker extends BubbleItemizedOverlay<OverlayItem>{
	/**
	 * Backing list for createItem and size; populate must run after each change so the overlay
	 * sees it.
	 */
	private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
	MapView mapview;
	Context context;
	Activity activity;
	public Terminal terminal;
	Drawable defaultMarker;
	boolean tappable;
	
	public Marker(Activity activity, Drawable marker, MapView mapview, Terminal terminal) {
		// boundCenterBottom sets the drawable's bounds so that its bottom centre sits on the
		// item's point.
		super(boundCenterBottom(marker), mapview);
		context = mapview.getContext();
		this.activity = activity;
		this.terminal = terminal;
		this.defaultMarker = marker;
		tappable = true;
	}
	
	@Override
	protected OverlayItem createItem(int i) {
		return overlays.get(i);
	}
	
	@Override
	public int size() {
		return overlays.size();
	}
	
	public void addOverlay(OverlayItem overlay) { 
		overlays.add(overlay);
	    this.populate(); 
	}

	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		// With no terminal, the tap only hides the bubble.
		if(terminal != null){
			TabGroup maintab = (TabGroup)activity.getParent(); 
			Intent intent = new Intent(context, Station.class);
			// The terminal's terminalid goes out as "terminalid" when present; otherwise its id
			// goes out as "resellerid".
			if(terminal.terminalid != null)
				intent.putExtra("terminalid", terminal.terminalid);
			else
				intent.putExtra("resellerid", terminal.id);
			// Without a TabGroup parent, the screen opens as a new activity; otherwise the tab
			// group swaps its content under the key "station".
			if (maintab == null){ 
				context.startActivity(intent);
			}else {
				maintab.replaceContentView("station", intent);
			}
        }
		
		hideBalloon();
		return super.onBalloonTap(index, item);
	}
	
	public void clearOverlays(){
		overlays.clear();
		this.populate();
	}
	
	public void clearBalloons(){
		hideBalloon();
	}
	
	/**
	 * Muestra la bola interactiva del marcador si no está visible
	 */
	public void showBubble(){
		// Opens the bubble for item 0, so at least one item must have been added.
		if(!isBallonShowed())
			onTap(0);
	}
	
	private void hideAllBalloons(List<Overlay> overlays) {
		for (Overlay overlay : overlays){
			if(overlay instanceof BubbleItemizedOverlay){
				BubbleItemizedOverlay<?> m = ((BubbleItemizedOverlay<?>)overlay);
		        if ( m != null){ m.hideBalloon();}
			}
		}
		
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if(!tappable)
			return false;
		try{
			// Hides the bubbles of every bubble overlay, this one included, before the base hit
			// test, which may open this one again through onTap(index).
			hideAllBalloons(mapView.getOverlays());
		}catch (Exception e){ e.printStackTrace(); }
		
		return super.onTap(p, mapView);
	}

	
	public GeoPoint getGeoPoint(){
		// Returns null when no item has been added.
		if(overlays.size()>0)
			return createItem(0).getPoint();
		return null;
	}
	
	/**
	 * Converts the marker's position to screen pixels with the map's current projection; returns
	 * null when the map view or the position is missing.
	 */
	public Point getPoint(MapView mapview){
		Point p = new Point();
		GeoPoint g = getGeoPoint();
		if(mapview !=null && g !=null) 
			mapview.getProjection().toPixels(g, p); 
		else 
			p = null;
		return p;
	}
	
	public void setDrawable(Drawable d){
		// Sets a new drawable on the first item only, anchored at the bottom centre like the
		// default.
		OverlayItem m = getItem(0);
		if(m != null)
			m.setMarker(boundCenterBottom(d));
	}
	
	public void setDefaultDrawable(){
		OverlayItem m = getItem(0);
		if(m != null)
			m.setMarker(boundCenterBottom(defaultMarker));
	}
	
	/**
	 * When false, onTap(GeoPoint, MapView) ignores map taps.
	 */
	public void setTappable(boolean tappable){
		this.tappable = tappable;
	}
}
