/*
 * Overlay for a single position marker centred on its point. A map tap hides every bubble
 * overlay's bubble and returns false, so the tap goes on to other overlays and this overlay's hit
 * test never runs. setDrawable and setDefaultDrawable anchor the drawable at the bottom centre,
 * unlike the centred anchor the constructor uses.
 */
package es.lorroto.publibike.maps;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class SelfMarker extends BubbleItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
	MapView mapview;
	Drawable defaultMarker;

	public SelfMarker(Drawable marker, MapView mapview) {
		// boundCenter centres the default drawable on the point.
		super(boundCenter(marker), mapview);
		this.mapview = mapview;
		this.defaultMarker = marker;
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

	public void clearOverlays() {
		overlays.clear();
		this.populate();
	}

	public void clearBalloons() {
		hideBalloon();
	}

	/**
	 * Muestra la bola interactiva del marcador si no está visible
	 */
	public void showBubble() {
		// Opens the bubble for item 0 through the inherited onTap(int); at least one item is
		// needed.
		if (!isBallonShowed())
			onTap(0);
	}

	@SuppressWarnings("rawtypes")
	private void hideAllBalloons(List<Overlay> overlays) {
		for (Overlay overlay : overlays) {
			if (overlay instanceof BubbleItemizedOverlay) {
				BubbleItemizedOverlay m = ((BubbleItemizedOverlay) overlay);
				if (m != null) {
					m.hideBalloon();
				}
			}
		}

	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {

		hideAllBalloons(mapView.getOverlays());

		// Returning false leaves the tap unconsumed and skips the superclass hit test.
		return false;
	}

	public GeoPoint getGeoPoint() {
		if (overlays.size() > 0)
			return createItem(0).getPoint();
		return null;
	}

	public Point getPoint(MapView mapview) {
		Point p = new Point();
		GeoPoint g = getGeoPoint();
		if (mapview != null && g != null)
			mapview.getProjection().toPixels(g, p);
		else
			p = null;
		return p;
	}

	public void setDrawable(Drawable d) {
		OverlayItem m = getItem(0);
		if (m != null)
			m.setMarker(boundCenterBottom(d));
	}

	public void setDefaultDrawable() {
		OverlayItem m = getItem(0);
		if (m != null)
			m.setMarker(boundCenterBottom(defaultMarker));
	}

}
