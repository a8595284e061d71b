package com.renvinor.roofs;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;

/**
 * Base of roof shapes over a building footprint: a subclass builds the roof's lines and faces
 * from the footprint and answers the roof's height at a point.
 */
public abstract class Roof {

	/**
	 * Stored as given. Subclasses read it when shaping faces and answering point heights.
	 */
	protected final float roofHeight;
	protected final boolean alongLongSide;
	/**
	 * The base class never sets these, so they hold null until a subclass fills them, which is
	 * what calculateRoof is for.
	 */
	protected LineString[] lines;
	protected Polygon[] polygons;
	protected final GeometryFactory geoFac = new GeometryFactory();

	/**
	 * @param roofHeight height of the roof's top above its eaves
	 * @param alongLongSide whether the roof runs along the footprint's long side
	 */
	public Roof(float roofHeight, boolean alongLongSide) {
		this.roofHeight = roofHeight;
		this.alongLongSide = alongLongSide;
	}

	/**
	 * Builds lines and polygons of the roof over the footprint.
	 */
	public abstract void calculateRoof(Geometry footprint);

	/**
	 * @return the roof's height at the point, after calculateRoof
	 */
	public abstract double calculateRoofPointHeight(double px, double py);
}
