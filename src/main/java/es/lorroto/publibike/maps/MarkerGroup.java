/*
 * Map marker for a group of stations, built on the bubble overlay. Tapping the marker zooms the
 * map to the group through setGroupZoom and never opens a bubble, because onTap(index) is
 * overridden. showBubble therefore zooms as well. A map tap hides every bubble before the default
 * hit test, and setVisible shows or hides the first item's drawable.
 */
package es.lorroto.publibike.maps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import es.lorroto.publibike.classes.Group;

import java.util.ArrayList;
import java.util.List;

public class MarkerGroup extends BubbleItemizedOverlay<OverlayItem>{
	private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
	MapView mapview;
	Context context;
	Activity activity;
	Drawable defaultMarker;
	public Group group;
	boolean tappable;
	
	public MarkerGroup(Activity activity, Drawable marker, MapView mapview, Group group) {
		super(boundCenterBottom(marker), mapview);
		context = mapview.getContext();
		this.activity = activity;
		// The map view is kept here because the superclass field is private; setGroupZoom needs
		// it.
		this.mapview = mapview;
		this.group = group;
		this.defaultMarker = marker;
		tappable = true;
	}
	
	@Override
	protected OverlayItem createItem(int i){
		return overlays.get(i);
	}
	
	@Override
	public int size(){
		return overlays.size();
	}
	
	public void addOverlay(OverlayItem overlay) { 
		overlays.add(overlay);
	    this.populate(); 
	}

	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		// A tap on the bubble zooms to the group as well; then the bubble is hidden.
		if(group != null){
			group.setGroupZoom(mapview);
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
		if(!isBallonShowed())
			onTap(0);
	}
	
	@SuppressWarnings("rawtypes")
	private void hideAllBalloons(List<Overlay> overlays) {
		for (Overlay overlay : overlays){
			if(overlay instanceof BubbleItemizedOverlay){
				BubbleItemizedOverlay m = ((BubbleItemizedOverlay)overlay);
		        if ( m != null){ m.hideBalloon();}
			}
		}
		
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if(!tappable)
			return false;
		try{
			hideAllBalloons(mapView.getOverlays());
		}catch (Exception e){
			e.printStackTrace();
		}
		
		return super.onTap(p, mapView);
	}
	
	@Override
	protected boolean onTap(int index) {
		boolean ret = true;
		if (group != null){
			group.setGroupZoom(mapview);
		}else{
			ret = false;
		}
		return ret;
	}

	
	public GeoPoint getGeoPoint(){
		if(overlays.size()>0)
			return createItem(0).getPoint();
		return null;
	}
	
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
		OverlayItem m = getItem(0);
		if(m != null)
			m.setMarker(boundCenterBottom(d));
	}
	
	public void setDefaultDrawable(){
		OverlayItem m = getItem(0);
		if(m != null)
			m.setMarker(boundCenterBottom(defaultMarker));
	}
	
	public void setTappable(boolean tappable){
		this.tappable = tappable;
	}
	
	public void setVisible(boolean visible){
		// Changes only the first item's drawable for state 0.
		OverlayItem m = getItem(0);
		if(m != null){
			Drawable d = m.getMarker(0);
			// The second argument false means the drawable's visibility changes without restarting
			// it.
			if(d != null)
				d.setVisible(visible, false);
		}
	}
}
