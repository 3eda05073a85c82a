/*
 * Draws each point of interest of a trip at its projected map position, either as the given marker
 * centred on the point or as a blue dot, with the name to its right when labels are on. A single
 * tap is tested against each point's projected position in turn, and the first point inside the
 * touch square has its name shown in a toast. setMapView must have been called first, because
 * without a root view taps are ignored.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws the points of interest of a trip as markers (the given one, or dots), with their names when
 * showLabels is set. Tapping a point shows its name.
 */
public class MapOverlayPOI extends Overlay {

	/**
	 * Half the side of the square, in unscaled pixels, inside which a tap counts as hitting a
	 * point; it is multiplied by mScale when used.
	 */
	private static final int TOUCH_RADIUS = 20;

	private final Trip trip;
	private final boolean showLabels;
	private final Drawable marker;
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private View rootView;

	public MapOverlayPOI(Context context, Trip trip, boolean showLabels, Drawable marker) {
		super(context);
		this.trip = trip;
		this.showLabels = showLabels;
		this.marker = marker;
		dotPaint.setColor(Color.BLUE);
		labelPaint.setColor(Color.BLACK);
		labelPaint.setTextSize(16 * mScale);
	}

	/**
	 * The map view the overlay is on and the screen's root view, whose context shows the tapped
	 * point's name.
	 */
	public void setMapView(WelvavexMapView mapView, View rootView) {
		// With no root view, the map view's context shows the toast.
		this.rootView = rootView != null ? rootView : mapView;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || trip.getPoints() == null) {
			return;
		}
		MapView.Projection projection = mapView.getProjection();
		Point point = new Point();
		for (Object poi : trip.getPoints()) {
			projection.toMapPixels(geoPoint((PointOfInterest) poi), point);
			if (marker != null) {
				// Bounds are recomputed for each point because the one drawable is shared; integer
				// halves make an odd size one pixel smaller, so a width of 25 spans 12 pixels on
				// each side, 24 in all.
				marker.setBounds(point.x - marker.getIntrinsicWidth() / 2, point.y - marker.getIntrinsicHeight() / 2,
						point.x + marker.getIntrinsicWidth() / 2, point.y + marker.getIntrinsicHeight() / 2);
				marker.draw(canvas);
			} else {
				canvas.drawCircle(point.x, point.y, 6 * mScale, dotPaint);
			}
			if (showLabels && ((PointOfInterest) poi).getName() != null) {
				canvas.drawText(((PointOfInterest) poi).getName(), point.x + 8 * mScale, point.y, labelPaint);
			}
		}
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		if (rootView == null || trip.getPoints() == null) {
			return false;
		}
		MapView.Projection projection = mapView.getProjection();
		IGeoPoint tapped = projection.fromPixels((int) event.getX(), (int) event.getY());
		// The tap is turned into a geo point and back into map pixels so it is compared in the
		// same coordinate space that toMapPixels gives the points.
		Point tapPoint = projection.toMapPixels(tapped, null);
		Point point = new Point();
		for (Object poi : trip.getPoints()) {
			projection.toMapPixels(geoPoint((PointOfInterest) poi), point);
			// This is a square test, not a circle: at mScale 1.5 a point matches when both its x
			// and y offsets are at most 30 pixels.
			if (Math.abs(point.x - tapPoint.x) <= TOUCH_RADIUS * mScale && Math.abs(point.y - tapPoint.y) <= TOUCH_RADIUS * mScale) {
				Toast.makeText(rootView.getContext(), ((PointOfInterest) poi).getName(), Toast.LENGTH_SHORT).show();
				return true;
			}
		}
		return false;
	}

	private static GeoPoint geoPoint(PointOfInterest poi) {
		return new GeoPoint(poi.getLatitude(), poi.getLongitude());
	}
}
