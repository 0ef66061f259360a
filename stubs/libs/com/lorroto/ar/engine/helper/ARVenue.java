/*
 * Stand-in, in stubs/, for the maker's camera and compass AR engine, which no registry serves;
 * written from the app's callers. A venue: a place with its icon, drawn centred on the point
 * where ARLayout puts it (its left and top).
 */
package com.lorroto.ar.engine.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.view.View;

public class ARVenue extends View {
	public Location location;
	public Bitmap image;

	public ARVenue(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (image != null)
			canvas.drawBitmap(image, getLeft() - image.getWidth() / 2, getTop() - image.getHeight() / 2, null);
	}
}
