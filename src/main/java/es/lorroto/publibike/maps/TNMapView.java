/*
 * MapView that keeps its own list of markers and picks which of them are on the map by zoom level.
 * Once clustering has run with a Groups value, each invalidate clears the map's overlays and adds
 * them back by zoom. Below CLUSTERING_PRECISION it shows the non-swissPass group markers; at or
 * above it, the single markers. Self markers are always kept. addMarker must be used so a marker
 * is in both lists.
 */
package es.lorroto.publibike.maps;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import es.lorroto.publibike.classes.Groups;

import java.util.ArrayList;
import java.util.List;

public class TNMapView extends MapView {

	/**
	 * Zoom threshold: at level 9 groups are shown; at 10 and above, single markers.
	 */
	public static int CLUSTERING_PRECISION = 10;

	Groups groups;

	/**
	 * Full marker list that clustering filters; the map's own overlay list holds only the current
	 * selection.
	 */
	List<Overlay> overlays = new ArrayList<Overlay>();

	public TNMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	public TNMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TNMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void invalidate() {
		super.invalidate();

		// Every redraw request rebuilds the overlay list once clustering has been started.
		if (groups != null)
			clustering(groups);
	}

	public void clustering(Groups groups) {
		getOverlays().clear();

		// Only the first Groups value passed in is kept; later arguments just trigger a rebuild.
		if (this.groups == null)
			this.groups = groups;

		// below zoom level 10 groups are shown instead of single markers
		boolean showGroups = getZoomLevel() < CLUSTERING_PRECISION;

		List<Overlay> clustered = new ArrayList<Overlay>();
		for (Overlay o : overlays) {
			// Includes Marker subclasses such as MarkerReseller.
			if (o instanceof Marker && !showGroups) {
				clustered.add(o);
			}
			if (o instanceof MarkerGroup) {
				MarkerGroup mg = (MarkerGroup) o;
				// Group markers flagged swissPass are never added back.
				if (!mg.group.swissPass && showGroups) {
					clustered.add(o);
				}
			}
			if (o instanceof SelfMarker) {
				clustered.add(o);
			}
		}
		getOverlays().addAll(clustered);
	}

	public void addMarker(Overlay marker) {
		overlays.add(marker);
		// The marker is also shown at once, until the next rebuild filters it.
		getOverlays().add(marker);
	}

	public void clearMarkers() {
		overlays.clear();
		getOverlays().clear();
	}

}
