/*
 * Shows one info bubble over a tapped item on a MapView and hands taps on that bubble to
 * subclasses. onTap(index) zooms to the registered cluster markers when any exist. Otherwise it
 * creates or reuses a BubbleOverlayView, hides the bubbles of other bubble overlays, fills the
 * view with the item, pins it to the item's GeoPoint and animates the map there. The view is
 * created on the first tap and added to the map once; later taps only move it through new layout
 * params. Releasing a touch on the bubble calls onBalloonTap with the focused index and item.
 */
package es.lorroto.publibike.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import es.lorroto.publibike.helper.Helper;
import es.lorroto.publibike.ui.R;

import java.util.ArrayList;
import java.util.List;

public abstract class  BubbleItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	private MapView mapview; 
    /**
     * Bottom padding in pixels for the bubble; it is read only when the bubble view is first
     * created.
     */
    protected int viewOffset;
    private BubbleOverlayView<Item> bubbleView;
	private Item currentFocussedItem;
	private int currentFocussedIndex;
    private View clickRegion;
    final MapController mc;
    /**
     * Cluster markers registered from outside; while this list is non-empty, taps zoom instead of
     * opening a bubble.
     */
    private ArrayList<Marker> clusters = new ArrayList<Marker>(); 
	

	public BubbleItemizedOverlay(Drawable defaultMarker, MapView mapview) {
		super(defaultMarker);
		this.mapview = mapview; 		
		// The default of 40 pixels lifts the bubble's content above the marker. A later
		// setBalloonBottomOffset has no effect on a bubble that already exists.
		this.viewOffset =  40;
		mc = mapview.getController();
	}

	public void setBalloonBottomOffset(int pixels) { 
		viewOffset = pixels; 
	}

	public int getBalloonBottomOffset() { 
	    return viewOffset;
	}

    /**
     * Hook run when the user releases a touch on the bubble; subclasses override it to act on the
     * focused item.
     */
    protected boolean onBalloonTap(int index, Item item) {
    	return true;
    }

    /**
     * Handles a tap on item index and always returns true, so the tap is consumed whichever branch
     * runs.
     */
    protected boolean onTap(int index) {
    	if(clusters.size() > 0){
        	for(Marker m : clusters){
        		Log.d("CLUSTERING", m.getGeoPoint().toString());        		
        	}
        	// When clusters are registered, the loop above only logs each cluster's point, and the
        	// zoom fit is applied to this overlay passed as a Marker.
        	Helper.getHelper().fitZoom((Marker)this, mapview);
        	return true;
        }
    	boolean isRecycled; 
	    // The index and item are stored so the bubble's touch listener can report them later.
	    this.currentFocussedIndex = index;
	    currentFocussedItem = createItem(index);
	    // The first tap inflates the bubble and attaches the touch listener, so the listener is
	    // never added twice.
	    if (bubbleView == null) {
	      bubbleView = createBubbleOverlayView(); 
	      clickRegion = bubbleView.findViewById(R.id.balloon_main_layout);
	      clickRegion.setOnTouchListener(createBalloonTouchListener());
	      isRecycled = false;
	    } else {
	      isRecycled = true;
	    }
	    
    	// The bubble is hidden while its content and position change, and shown again just before
    	// it is placed.
    	bubbleView.setVisibility(View.GONE);

	    List<Overlay> mapOverlays = mapview.getOverlays();
	    // Other bubbles are hidden only when more overlays share the map.
	    if (mapOverlays.size() > 1) { 
	    	hideOtherBalloons(mapOverlays); 
	    }
	    bubbleView.setData(currentFocussedItem);

	    GeoPoint point = currentFocussedItem.getPoint();
	    MapView.LayoutParams params = new MapView.LayoutParams(
	                   MapView.LayoutParams.WRAP_CONTENT, 
	                   MapView.LayoutParams.WRAP_CONTENT, 
	                   point, MapView.LayoutParams.BOTTOM_CENTER);
	    // MODE_MAP with BOTTOM_CENTER places the bubble's bottom centre on the geo point, so the
	    // bubble follows the map as it pans.
	    params.mode = MapView.LayoutParams.MODE_MAP;
	    
	    bubbleView.setVisibility(View.VISIBLE);
	    // A reused view is already a child of the map, so it only gets new params; a new view must
	    // be added first.
	    if (isRecycled) { 
	    	bubbleView.setLayoutParams(params); 
	    }else {
	    	mapview.addView(bubbleView, params); 
	    }
	    mc.animateTo(point);
	    
	    return true;
    }
    
    protected BubbleOverlayView<Item> createBubbleOverlayView() { 
       return new BubbleOverlayView<Item>(getMapView().getContext(), getBalloonBottomOffset()); 
    }

    protected MapView getMapView() { 
    	return mapview; 
    }

    protected void hideBalloon() { 
        try{
        	if (bubbleView != null){ 
        		bubbleView.setVisibility(View.GONE); 
        	}
        }catch (Exception e){ 
        	e.printStackTrace();
        }
    }

    public boolean isBallonShowed() {
    	// Returns false before the first tap, because no bubble view exists yet.
    	return bubbleView != null && bubbleView.getVisibility() == View.VISIBLE; 
    }
   
     private void hideOtherBalloons(List<Overlay> overlays) {
	    for (Overlay overlay : overlays) {
	      if (overlay instanceof BubbleItemizedOverlay<?> && overlay != this) {
	    	  ((BubbleItemizedOverlay<?>)overlay).hideBalloon();
	      }
	    }

	  }

     private View.OnTouchListener createBalloonTouchListener() {
       return new View.OnTouchListener() {
	      @Override
	      public boolean onTouch(View v, MotionEvent event) {

	        // The main layout is looked up through the touched view's parent, and its background
	        // drawable shows the pressed feedback.
	        View l =  ((View) v.getParent()).findViewById(R.id.balloon_main_layout);
	        Drawable d = l.getBackground();

	        if (event.getAction() == MotionEvent.ACTION_DOWN) {
	          int[] states = {android.R.attr.state_pressed};
	          if (d.setState(states)) { 
	        	  d.invalidateSelf(); 
	          }
	        } 
	        else if (event.getAction() == MotionEvent.ACTION_UP) {
	          // An empty state array clears the pressed state set on ACTION_DOWN.
	          int newStates[] = {};
	          if (d.setState(newStates)) { 
	        	  d.invalidateSelf(); 
	          }
	          
	          // call overridden method
	          onBalloonTap(currentFocussedIndex, currentFocussedItem);
	        }
	        // Every touch is consumed, so touches on the bubble never reach the map.
	        return true;
	      }
	    };
	  }
	  
     public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Passes false whatever the shadow flag is, so marker shadows are never drawn.
			super.draw(canvas, mapView, false);
	   }
	   
	  
	  public void  addMarkerCloustering(Marker m){
		  clusters.add(m);
	  }
	  
	  public void clearMarkerCloustering(){
		  clusters.clear();
	  }
	  
	  public ArrayList<Marker> getMarkerCloustering(){
		  return clusters;
	  }
	  
	
}
