/*
 * Overlay that draws a straight line between two GeoPoints in the given colour. Both points are
 * projected to pixels on each non-shadow pass, so the line follows the map.
 */
package es.lorroto.publibike.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class RouteLine extends Overlay{
	GeoPoint a, b;
	Paint paint;
	
	public RouteLine(GeoPoint a, GeoPoint b,  int color) {
		super();
		this.a = a;
		this.b = b;
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(3);
		paint.setColor(color);
	}
	
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when){
		if(!shadow){
			Point ap = new Point(); 
			mapView.getProjection().toPixels(a, ap);
			
			Point bp = new Point();
			mapView.getProjection().toPixels(b, bp);
			
			canvas.drawLine(ap.x, ap.y, bp.x, bp.y, paint);
		}
		return super.draw(canvas, mapView, shadow, when);
	}
}
