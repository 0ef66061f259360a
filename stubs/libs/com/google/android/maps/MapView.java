/*
 * Stand-in, in stubs/, for the Google Maps v1 add-on (not served by any registry), written from
 * the app's callers. It draws no tiles: a plain ground with the overlays on it, in Web Mercator
 * (a 256-pixel world at zoom 0, doubling each level) centred on the view. Taps reach the
 * overlays; dragging and zoom gestures are not handled.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	// Used while the view has no size yet
	private static final int DEFAULT_WIDTH = 320;
	private static final int DEFAULT_HEIGHT = 480;
	private static final double MAX_LATITUDE = 85.05112878;
	private static final int GROUND = Color.rgb(0xE8, 0xE4, 0xD8);

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 8;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new MercatorProjection();
	private boolean builtInZoomControls;
	private float downX, downY;
	private boolean tapping;

	/**
	 * The apiKey is ignored in this stub, since it fetches no tiles, whereas the Maps add-on's
	 * MapView uses the key to get its map tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	/**
	 * The live list of overlays, drawn in order and tapped from the last.
	 */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public Projection getProjection() {
		return projection;
	}

	/**
	 * This stub only stores the flag and never reads it, so no zoom buttons ever appear, unlike
	 * the Maps add-on's MapView, which shows its built-in zoom controls when this is set to true.
	 */
	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(GROUND);
		long when = getDrawingTime();
		// A copy, as drawing may change the live list
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true, when);
			overlay.draw(canvas, this, false, when);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			tapping = true;
			return true;
		case MotionEvent.ACTION_UP:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (tapping && Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop)
				tap(projection.fromPixels((int) event.getX(), (int) event.getY()));
			tapping = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			tapping = false;
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void tap(GeoPoint point) {
		// A copy, as a tap may change the live list
		List<Overlay> shown = new ArrayList<Overlay>(overlays);
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).onTap(point, this))
				return;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * Puts each child's alignment point on its geo point (MODE_MAP) or on the view's centre.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point at = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			if (params.mode == LayoutParams.MODE_MAP && params.point != null)
				projection.toPixels(params.point, at);
			else
				at.set(getWidth() / 2, getHeight() / 2);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = at.x, y = at.y;
			int horizontal = params.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
			int vertical = params.alignment & Gravity.VERTICAL_GRAVITY_MASK;
			if (horizontal == Gravity.CENTER_HORIZONTAL)
				x -= w / 2;
			else if (horizontal == Gravity.RIGHT)
				x -= w;
			if (vertical == Gravity.CENTER_VERTICAL)
				y -= h / 2;
			else if (vertical == Gravity.BOTTOM)
				y -= h;
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, LayoutParams.CENTER);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return generateLayoutParams(new ViewGroup.LayoutParams(getContext(), attrs));
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, LayoutParams.CENTER);
	}

	int viewWidth() {
		return getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
	}

	int viewHeight() {
		return getHeight() > 0 ? getHeight() : DEFAULT_HEIGHT;
	}

	static double worldSize(int zoom) {
		return 256.0 * (1 << zoom);
	}

	/**
	 * Distance of the latitude from the top of the world, as a fraction of its height.
	 */
	static double mercatorY(double latitude) {
		double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
		return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
	}

	private static double mercatorX(double longitude) {
		return (longitude + 180) / 360;
	}

	private class MercatorProjection implements Projection {

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			double world = worldSize(zoom);
			double dx = (mercatorX(in.getLongitudeE6() / 1E6) - mercatorX(center.getLongitudeE6() / 1E6)) * world;
			double dy = (mercatorY(in.getLatitudeE6() / 1E6) - mercatorY(center.getLatitudeE6() / 1E6)) * world;
			out.set((int) Math.round(viewWidth() / 2.0 + dx), (int) Math.round(viewHeight() / 2.0 + dy));
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double world = worldSize(zoom);
			double mx = mercatorX(center.getLongitudeE6() / 1E6) + (x - viewWidth() / 2.0) / world;
			double my = mercatorY(center.getLatitudeE6() / 1E6) + (y - viewHeight() / 2.0) / world;
			double longitude = mx * 360 - 180;
			double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
			return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int MODE_MAP = 0;
		public static final int MODE_VIEW = 1;
		public static final int CENTER = Gravity.CENTER;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public int mode = MODE_MAP;
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
