/*
 * Holds the zoom and tilt limits, the map bounds and the rotation flag. Every range setter clamps
 * each endpoint into the matching default range. Tilt is kept in both degrees and radians. Map
 * bounds are kept both as given and as internal coordinates, which are converted through the
 * layers' base projection and clamped to ±500000. The constructor sets the tilt range, so both
 * tilt getters return non-null values from the start.
 */
package com.renvinor.components;

import com.renvinor.projections.Projection;
import com.renvinor.utils.Utils;

/**
 * Container for various constraints (e.g. zoom levels).
 */
public class Constraints {
	public static final Range DEFAULT_ZOOM_RANGE = new Range(0, 24);
	public static final Range DEFAULT_TILT_RANGE = new Range(30.0f, 90.0f);
	/**
	 * Null means that no map bounds have been set.
	 */
	public static final Bounds DEFAULT_BOUNDS = null;
	/**
	 * The arguments are left, top, right and bottom, matching the order in setMapBounds, so top is
	 * the larger y here.
	 */
	private static final Bounds defaultInternalBounds = new Bounds(-500000.0, 500000.0, 500000.0, -500000.0);

	
	private Range zoomRange = DEFAULT_ZOOM_RANGE;
	private Range tiltRange;
	private Range tiltRangeRad;
	private Bounds mapBounds = DEFAULT_BOUNDS;
	private Bounds mapBoundsInternal = defaultInternalBounds;
	private boolean rotatable = true;

	
	private Components components;
	
	public Constraints(Components components) {
		this.components = components;
		setTiltRange(DEFAULT_TILT_RANGE);
	}
	
	public Range getTiltRange() {
		return tiltRange;
	}

	public Range getTiltRangeRad() {
		return tiltRangeRad;
	}
	
	public void setTiltRange(Range tiltRange) {
		// Each endpoint is clamped on its own into 30..90. For example, the range (10, 100)
		// becomes (30, 90).
		float tiltRangeMin = Utils.toRange(tiltRange.min, DEFAULT_TILT_RANGE.min, DEFAULT_TILT_RANGE.max);
		float tiltRangeMax = Utils.toRange(tiltRange.max, DEFAULT_TILT_RANGE.min, DEFAULT_TILT_RANGE.max);
		this.tiltRange = new Range(tiltRangeMin, tiltRangeMax);
		// Degrees are converted to radians by multiplying by π/180, so 30° becomes about 0.5236.
		this.tiltRangeRad = new Range(tiltRangeMin * 0.017453292F, tiltRangeMax * 0.017453292F);
	}

	public Range getZoomRange() {
		return zoomRange;
	}
	

	public void setZoomRange(Range zoomRange) {
		// For example, the range (-2, 30) becomes (0, 24).
		float zoomRangeMin = Utils.toRange(zoomRange.min, DEFAULT_ZOOM_RANGE.min, DEFAULT_ZOOM_RANGE.max);
		float zoomRangeMax = Utils.toRange(zoomRange.max, DEFAULT_ZOOM_RANGE.min, DEFAULT_ZOOM_RANGE.max);
		this.zoomRange = new Range(zoomRangeMin, zoomRangeMax);
	}

	public Bounds getMapBounds() {
		return mapBounds;
	}

	public Bounds getMapBoundsInternal() {
		return mapBoundsInternal;
	}

	/**
	 * Sets the map bounds, given in the coordinates of the base layer projection.
	 * Null resets the bounds to the default internal bounds.
	 */
	public void setMapBounds(Bounds bounds) {
		this.mapBounds = bounds;
		if (bounds == null) {
			this.mapBoundsInternal = defaultInternalBounds;
		} else {
			// The layers' base projection must be available here. Components creates layers before
			// this object, so the field is set.
			Projection proj = components.layers.getBaseProjection();
			MapPos topLeftInternal = proj.toInternal(bounds.left, bounds.top);
			MapPos bottomRightInternal = proj.toInternal(bounds.right, bounds.bottom);
			// Each internal edge is clamped to the same ±500000 box used by the default, so stored
			// bounds never reach past it.
			double mapBoundsLeftInternal = Utils.toRange(topLeftInternal.x, -500000.0, 500000.0);
			double mapBoundsTopInternal = Utils.toRange(topLeftInternal.y, -500000.0, 500000.0);
			double mapBoundsRightInternal = Utils.toRange(bottomRightInternal.x, -500000.0, 500000.0);
			double mapBoundsBottomInternal = Utils.toRange(bottomRightInternal.y, -500000.0, 500000.0);
			this.mapBoundsInternal = new Bounds(mapBoundsLeftInternal, mapBoundsTopInternal, mapBoundsRightInternal, mapBoundsBottomInternal); 
		}
	}

	public boolean isRotatable() {
		return rotatable;
	}

	public void setRotatable(boolean rotatable) {
		this.rotatable = rotatable;
	}
}
