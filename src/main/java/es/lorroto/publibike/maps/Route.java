/*
 * Overlay that draws a route as a polyline through a list of GeoPoints. On each non-shadow draw
 * pass, the path is rebuilt from the current projection, so it follows panning and zooming.
 * getListPoints flattens a GoogleRoute into such a list: for each leg it adds the start location,
 * then the decoded points of each step.
 */
package es.lorroto.publibike.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import es.lorroto.publibike.google.GoogleRoute;
import es.lorroto.publibike.google.Legs;
import es.lorroto.publibike.google.Routes;
import es.lorroto.publibike.google.Steps;

import java.util.ArrayList;
import java.util.List;

public class Route extends Overlay{
	List<GeoPoint> geoPoints;
	Path path;
	Paint paint;
	
	public Route(List<GeoPoint> geoPoints, int color) {
		super();
		this.geoPoints = geoPoints;
		this.path = new Path();
		
		paint = new Paint();
		// STROKE style draws only the outline of the path, so no area gets filled.
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(3);
		paint.setColor(color);
	}
	
	@Override
    public void draw(Canvas canvas, MapView mapview, boolean shadow) { 
    	// Drawn only in the non-shadow pass. Exceptions are printed, so a failed path does not
    	// abort the map's drawing.
    	if(!shadow){
			try{
				calculatePath(mapview.getProjection());     		
				canvas.drawPath(path, paint);
				}catch (Exception e) {
					e.printStackTrace();
			}	
    	}
    	super.draw(canvas, mapview, shadow);
    }
	
	public static List<GeoPoint> getListPoints(GoogleRoute groute){
		List<GeoPoint> list = new ArrayList<GeoPoint>();
		
		for(int i=0; i< groute.getRoutes().size(); i++){
	    	Routes r = groute.getRoutes().get(i);

	    	for(int j=0; j< r.getLegs().size(); j++){
	    		Legs l = r.getLegs().get(j);
	        	final double lat = l.getStart_location().getLat().doubleValue();
	        	final double lng = l.getStart_location().getLng().doubleValue();	        	
	        	// Converts degrees to integer microdegrees for GeoPoint, truncating toward zero; a
	        	// latitude of 41.5 becomes 41500000.
	        	list.add( new GeoPoint((int) (1e6 * lat), (int) (1e6 * lng)));
	        	
	        	for(int k=0; k< l.getSteps().size(); k++){
	        		Steps s = l.getSteps().get(k);
	        		list.addAll(s.getPolyline().decodePoly());      		
	        	}        	
	        }
		}
		return list;
	}
	
	/**
	 * Rebuilds path from geoPoints in pixel space. With fewer than two points, the loop never runs
	 * and the path stays empty.
	 */
	public void calculatePath(Projection projection){
	        Point point2 = new Point(); 
	        Point point = new Point();

	        // Resetting the path stops segments from earlier frames from piling up.
	        path.reset();
	        for (int i = 0; i < geoPoints.size() - 1; i++) {
	        	GeoPoint gp1 = geoPoints.get(i);
	        	GeoPoint gp2 = geoPoints.get(i + 1);
	        		
	        	projection.toPixels(gp1, point);
	        	projection.toPixels(gp2, point2);
	        		
	        	if (i==0){
	        		path.moveTo(point.x, point.y);
	        	}
	        	// A segment whose endpoints project to the same pixel is skipped. Points at (5,5),
	        	// (5,5) and (8,9) give moveTo(5,5) and then a single lineTo(8,9).
	        	if(point.x !=point2.x || point.y !=point2.y){ 
	        		path.lineTo(point2.x, point2.y);
	        	}
	    	}
	    }
	
}
