package com.renvinor.roofs;

import com.renvinor.components.Vector;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;

/**
 * Pyramid roof over a four-corner footprint: four triangles meeting at the footprint's centre,
 * with heights that rise linearly from the eaves.
 */
public class PyramidalRoof extends Roof{

	private static final float HIP_RATIO = 0.01f;
	
	private Polygon tri1, tri2;
	private Vector c1Point, c2Point, c3Point, c4Point;
	private Vector e1Vec, e3Vec;
	private double e1Length;
	private Vector r1Point, r2Point;
	private Vector rVec;
	private double rLength;
	private double triLength, halfCrossLength;
	
	public PyramidalRoof(float roofHeight, boolean alongLongSide) {
		super(roofHeight, alongLongSide);
	}

	@Override
	public void calculateRoof(Geometry rect) {
		// rotate the corners so that the first edge is the short one when
		// the roof runs along the long side, and the long one otherwise

		Coordinate[] coords = rect.getCoordinates();
		c1Point = new Vector(coords[0].x, coords[0].y);
		c2Point = new Vector(coords[1].x, coords[1].y);
		c3Point = new Vector(coords[2].x, coords[2].y);
		c4Point = new Vector(coords[3].x, coords[3].y);
		double l1 = c1Point.getDistanceFromPoint2D(c2Point);
		double l2 = c2Point.getDistanceFromPoint2D(c3Point);

		// Rotate the corners so that c1-c2 is the short edge when alongLongSide is set and the
		// long edge otherwise, then swap l1 and l2 to match.
		if ((l1 > l2 && alongLongSide) || (l1 < l2 && !alongLongSide)) {
			Vector tmpPoint = c4Point;
			c4Point = c3Point;
			c3Point = c2Point;
			c2Point = c1Point;
			c1Point = tmpPoint;

			double tmpVal = l1;
			l1 = l2;
			l2 = tmpVal;
		}

		// brute force way to calculate roof

		// 1st and 3rd triangles's base points

		e1Vec = c2Point.getSubtracted2D(c1Point);
		// In a rectangle, e3 is parallel to e1 and has the same length, so the tri2 distance below
		// can also divide by e1Length.
		e3Vec = c4Point.getSubtracted2D(c3Point);
		e1Length = l1;

		// find the point in the center of inner rectangle

		Vector topMidPoint = c1Point.getPointBetween2D(c2Point, 0.5f);
		Vector botMidPoint = c3Point.getPointBetween2D(c4Point, 0.5f);
		Vector midMidPoint = topMidPoint.getPointBetween2D(botMidPoint, 0.5f);

		// ok, now let's calculate hip rectangle points
		r1Point = midMidPoint
				.getPointBetween2D(topMidPoint, HIP_RATIO);
		r2Point = midMidPoint
				.getPointBetween2D(botMidPoint, HIP_RATIO);
	
		rVec = r2Point.getSubtracted2D(r1Point);

		rLength = r1Point.getDistanceFromPoint2D(r2Point);
		// The distance from a c1-c2 or c3-c4 edge to the nearer end of the hip segment is where
		// heights on tri1 and tri2 reach roofHeight.
		triLength = (l2-rLength)/2.0;
		// set this for distance calc
		halfCrossLength = e1Length / 2.0;
		
		
		// ok, let's draw the resulting lines
		lines = new LineString[4];
		// define the coordinates
		Coordinate myCoordinates[] = new Coordinate[2];
		myCoordinates[0] = new Coordinate(midMidPoint.x, midMidPoint.y);
		myCoordinates[1] = new Coordinate(c1Point.x, c1Point.y);
		lines[0] = new LineString(new CoordinateArraySequence(myCoordinates),
				geoFac);

		myCoordinates = new Coordinate[2];
		myCoordinates[0] = new Coordinate(midMidPoint.x, midMidPoint.y);
		myCoordinates[1] = new Coordinate(c2Point.x, c2Point.y);
		lines[1] = new LineString(new CoordinateArraySequence(myCoordinates),
				geoFac);

		myCoordinates = new Coordinate[2];
		myCoordinates[0] = new Coordinate(midMidPoint.x, midMidPoint.y);
		myCoordinates[1] = new Coordinate(c3Point.x, c3Point.y);
		lines[2] = new LineString(new CoordinateArraySequence(myCoordinates),
				geoFac);

		myCoordinates = new Coordinate[2];
		myCoordinates[0] = new Coordinate(midMidPoint.x, midMidPoint.y);
		myCoordinates[1] = new Coordinate(c4Point.x, c4Point.y);
		lines[3] = new LineString(new CoordinateArraySequence(myCoordinates),
				geoFac);

		polygons = new Polygon[4];
		Coordinate ringpoints[] = new Coordinate[4];
		ringpoints[0] = new Coordinate(c1Point.x, c1Point.y);
		ringpoints[1] = new Coordinate(midMidPoint.x, midMidPoint.y);
		ringpoints[2] = new Coordinate(c4Point.x, c4Point.y);
		ringpoints[3] = new Coordinate(ringpoints[0]);

		polygons[0] = new Polygon(new LinearRing(new CoordinateArraySequence(
				ringpoints), geoFac), null, geoFac);

		ringpoints = new Coordinate[4];
		ringpoints[0] = new Coordinate(midMidPoint.x, midMidPoint.y);
		ringpoints[1] = new Coordinate(c2Point.x, c2Point.y);
		ringpoints[2] = new Coordinate(c3Point.x, c3Point.y);
		ringpoints[3] = new Coordinate(ringpoints[0]);
		polygons[1] = new Polygon(new LinearRing(new CoordinateArraySequence(
				ringpoints), geoFac), null, geoFac);

		ringpoints = new Coordinate[4];
		ringpoints[0] = new Coordinate(c1Point.x, c1Point.y);
		ringpoints[1] = new Coordinate(midMidPoint.x, midMidPoint.y);
		ringpoints[2] = new Coordinate(c2Point.x, c2Point.y);
		ringpoints[3] = new Coordinate(ringpoints[0]);

		polygons[2] = new Polygon(new LinearRing(new CoordinateArraySequence(
				ringpoints), geoFac), null, geoFac);
		// The height lookup tests against these copies, so tri1 is the c1-centre-c2 face and tri2
		// the c3-centre-c4 face.
		tri1 = (Polygon) polygons[2].clone();
		ringpoints = new Coordinate[4];
		ringpoints[0] = new Coordinate(c3Point.x, c3Point.y);
		ringpoints[1] = new Coordinate(midMidPoint.x, midMidPoint.y);
		ringpoints[2] = new Coordinate(c4Point.x, c4Point.y);
		ringpoints[3] = new Coordinate(ringpoints[0]);

		polygons[3] = new Polygon(new LinearRing(new CoordinateArraySequence(
				ringpoints), geoFac), null, geoFac);
		tri2 = (Polygon) polygons[3].clone();
	}

	/**
	 * calculates point height on roof
	 * 
	 * @param px x coordinate of the point
	 * @param py y coordinate of the point
	 * @return roof height at the point
	 */
	@Override
	public double calculateRoofPointHeight(double px, double py) {
		// Check if the Intersection is within the boundaries of this side's
		// polygon
		Point point = new Point(new CoordinateArraySequence(
				new Coordinate[] { new Coordinate(px, py) }), geoFac);
		if (tri1.covers(point)) {
			// The cross product magnitude divided by the edge length is the perpendicular distance
			// from the point to line c1-c2.
			double distance = Math.abs((px - c1Point.x) * e1Vec.y
					- (py - c1Point.y) * e1Vec.x)
					/ e1Length;

			// now we have distance, so we can map it to 0..1 for ridge
			return distance / (triLength) * roofHeight;
		} else if (tri2.covers(point)) {
			double distance = Math.abs((px - c3Point.x) * e3Vec.y
					- (py - c3Point.y) * e3Vec.x)
					/ e1Length;
			// now we have distance, so we can map it to 0..1 for ridge
			return distance / (triLength) * roofHeight;

		} else {// then we need to return the distance from r1Point, r2Point
				// line
			double distance = Math.abs((px - r1Point.x) * rVec.y
					- (py - r1Point.y) * rVec.x)
					/ rLength;
            // The ratio is 0 on the hip line and 1 on the side edges, so the height falls linearly
            // from roofHeight to 0.
            double ratio = distance/halfCrossLength;
            return (1.0 - ratio) *roofHeight;
		}
	}

}
