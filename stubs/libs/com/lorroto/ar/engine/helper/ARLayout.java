/*
 * Stand-in, in stubs/, for the maker's camera and compass AR engine (a renderer on a device, not
 * rebuilt), written from the app's callers. Without a compass the device is taken to face north:
 * each venue within radDist metres of curLocation is placed across the width by its bearing
 * (90 degrees of view) and down the height by its distance; the others are left off the screen.
 */
package com.lorroto.ar.engine.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.view.View;

import java.util.Enumeration;
import java.util.Vector;

public class ARLayout extends View {
	private static final int ICON_SIZE = 48;

	public static int radDist;
	public Location curLocation;
	public boolean locationChanged;
	private final Vector<ARVenue> venues = new Vector<ARVenue>();
	// Compass smoothing factors; kept for a compass, which this stand-in has not
	private float kFilteringFactor, lFilteringFactor;

	public ARLayout(Context context) {
		super(context);
	}

	public Enumeration<ARVenue> getElements() {
		return venues.elements();
	}

	public void clearARViews() {
		venues.clear();
	}

	public void addARView(ARVenue venue) {
		venues.add(venue);
		place(venue);
	}

	public void SetKFilteringFactor(float k) {
		kFilteringFactor = k;
	}

	public void SetLFilteringFactor(float l) {
		lFilteringFactor = l;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (ARVenue venue : venues)
			place(venue);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (ARVenue venue : venues) {
			place(venue);
			venue.draw(canvas);
		}
	}

	private void place(ARVenue venue) {
		int width = getWidth(), height = getHeight();
		float bearing = 0, distance = Float.MAX_VALUE;
		if (curLocation != null && venue.location != null) {
			bearing = curLocation.bearingTo(venue.location);
			distance = curLocation.distanceTo(venue.location);
		}
		if (distance > radDist || Math.abs(bearing) > 45) {
			venue.layout(-10 * ICON_SIZE, -10 * ICON_SIZE, -9 * ICON_SIZE, -9 * ICON_SIZE);
			return;
		}
		int x = (int) (width / 2 + bearing / 45 * width / 2);
		int y = (int) (height * 0.2f + height * 0.6f * (1 - distance / Math.max(radDist, 1)));
		venue.layout(x, y, x + ICON_SIZE, y + ICON_SIZE);
	}
}
