/*
 * Draws each track of a trip as one stroked path through its GPS positions, projected into map
 * pixels on every draw. Positions without position data are skipped, and a track whose position
 * list is null is skipped altogether.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Vector;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws the tracks of a trip as lines: blue for a guide trip, red otherwise, or with the given paint.
 */
public class MapOverlayTrip extends Overlay {

	private final Trip trip;
	private final Paint paint;

	public MapOverlayTrip(Context context, Trip trip, boolean guideTrip, Paint trackPaint) {
		super(context);
		this.trip = trip;
		// A caller-supplied paint is used as is, and guideTrip then has no effect.
		if (trackPaint != null) {
			paint = trackPaint;
		} else {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			paint.setColor(guideTrip ? Color.BLUE : Color.RED);
		}
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || trip.getTracks() == null) {
			return;
		}
		MapView.Projection projection = mapView.getProjection();
		Point point = new Point();
		for (Object track : trip.getTracks()) {
			Vector<?> positions = ((Track) track).getPositions();
			if (positions == null) {
				continue;
			}
			Path path = new Path();
			// The first usable position starts the path, not the first in the list, so skipped
			// positions at the start don't leave a line from the path's origin.
			boolean first = true;
			for (Object position : positions) {
				if (!((GpsPosition) position).hasPositionData()) {
					continue;
				}
				GpsFixData fix = ((GpsPosition) position).getGpsFixData();
				projection.toMapPixels(new GeoPoint(fix.getLatitude(), fix.getLongitude()), point);
				if (first) {
					path.moveTo(point.x, point.y);
					first = false;
				} else {
					path.lineTo(point.x, point.y);
				}
			}
			// A track with no usable positions yields an empty path, which draws nothing.
			canvas.drawPath(path, paint);
		}
	}
}
