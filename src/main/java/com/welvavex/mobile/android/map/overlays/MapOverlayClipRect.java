package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Rectangle of a map region. Either a frame fixed on the screen (the region is what the map shows
 * inside it) or, with fixedBounds, a rectangle fixed on the map (setBoundingRect).
 * Corners are in the order top left, top right, bottom right, bottom left.
 */
public class MapOverlayClipRect extends Overlay {

	/** Screen frame inset, as a part of the view's width and height. */
	private static final int FRAME_INSET_DIVISOR = 8;

	private final boolean fixedBounds;
	private GeoPoint[] boundingRect;
	private MapView mapView;
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint();

	public MapOverlayClipRect(Context context, ResourceProxy resourceProxy, boolean fixedBounds) {
		super(resourceProxy);
		this.fixedBounds = fixedBounds;
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(3);
		linePaint.setColor(Color.RED);
		fillPaint.setColor(0x20FF0000);
	}

	/**
	 * The map view whose screen the frame is on.
	 */
	public void setMapView(MapView mapView) {
		this.mapView = mapView;
	}

	public void setBoundingRect(GeoPoint[] corners) {
		boundingRect = corners;
	}

	public GeoPoint[] getCornerPoints() {
		if (fixedBounds || mapView == null) {
			return boundingRect;
		}
		int width = mapView.getWidth();
		int height = mapView.getHeight();
		int insetX = width / FRAME_INSET_DIVISOR;
		int insetY = height / FRAME_INSET_DIVISOR;
		MapView.Projection projection = mapView.getProjection();
		return new GeoPoint[] { toGeoPoint(projection.fromPixels(insetX, insetY)),
				toGeoPoint(projection.fromPixels(width - insetX, insetY)),
				toGeoPoint(projection.fromPixels(width - insetX, height - insetY)),
				toGeoPoint(projection.fromPixels(insetX, height - insetY)) };
	}

	private static GeoPoint toGeoPoint(IGeoPoint point) {
		return new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		if (this.mapView == null) {
			this.mapView = mapView;
		}
		GeoPoint[] corners = getCornerPoints();
		if (corners == null) {
			return;
		}
		MapView.Projection projection = mapView.getProjection();
		Path path = new Path();
		Point point = new Point();
		for (int i = 0; i < corners.length; i++) {
			projection.toMapPixels(corners[i], point);
			if (i == 0) {
				path.moveTo(point.x, point.y);
			} else {
				path.lineTo(point.x, point.y);
			}
		}
		path.close();
		canvas.drawPath(path, fillPaint);
		canvas.drawPath(path, linePaint);
	}
}
