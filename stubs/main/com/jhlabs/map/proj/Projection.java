// Stand-in for the Android port of the Java Map Projection Library (com.jhlabs.map), which is not
// served: a projection that hands its math to proj4j (org.locationtech.proj4j).
package com.jhlabs.map.proj;

import com.jhlabs.map.Point2D;

import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Projects geographic degrees to the coordinate system's units and back, without datum shifts.
 */
public class Projection {
	private final org.locationtech.proj4j.proj.Projection projection;

	Projection(CoordinateReferenceSystem crs) {
		this.projection = crs.getProjection();
	}

	/** Degrees (longitude, latitude) to projected coordinates. */
	public Point2D.Double transform(Point2D.Double src, Point2D.Double dst) {
		ProjCoordinate p = projection.project(new ProjCoordinate(src.x, src.y), new ProjCoordinate());
		dst.x = p.x;
		dst.y = p.y;
		return dst;
	}

	/** Projected coordinates to degrees (longitude, latitude). */
	public Point2D.Double inverseTransform(Point2D.Double src, Point2D.Double dst) {
		ProjCoordinate p = projection.inverseProject(new ProjCoordinate(src.x, src.y), new ProjCoordinate());
		dst.x = p.x;
		dst.y = p.y;
		return dst;
	}

	/** The projection's name, "Null" for a pass-through one. */
	@Override
	public String toString() {
		return projection.toString();
	}
}
