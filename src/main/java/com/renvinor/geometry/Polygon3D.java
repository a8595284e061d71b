package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;

import java.util.Arrays;
import java.util.List;

/**
 * A footprint of map coordinates extruded to a height, like a building: a flat roof and the walls,
 * drawn with a {@link PolygonStyle} and shaded by the direction each wall faces.
 * @see PolygonStyle
 * @see VectorElement
 */
public class Polygon3D extends VectorElement {
    // Horizontal direction of the light (a unit vector) that shades the walls
    private static final double LIGHT_X = -0.6;
    /**
     * (-0.6, 0.8) has length 1, so its dot product with a unit normal stays within -1..1.
     */
    private static final double LIGHT_Y = 0.8;

    private List<MapPos> mapPoses;
    private float height;

    /**
     * Constructor
     * @param mapPoses footprint ring
     * @param height height in the projection's units
     * @param label label of the polygon
     * @param style style of the polygon
     * @param userData user data
     */
    public Polygon3D(List<MapPos> mapPoses, float height, Label label, PolygonStyle style, Object userData) {
        this(mapPoses, height, label, new StyleSet<PolygonStyle>(style), userData);
    }

    public Polygon3D(List<MapPos> mapPoses, float height, Label label, StyleSet<PolygonStyle> styleSet, Object userData) {
        super(label, styleSet, userData);
        this.mapPoses = mapPoses;
        this.height = height;
    }

    @Override
    public StyleSet<PolygonStyle> getStyleSet() {
        return (StyleSet<PolygonStyle>) styleSet;
    }

    @Override
    public Polygon3DInternalState getInternalState() {
        return (Polygon3DInternalState) internalState;
    }

    @Override
    public void calculateInternalState() {
        Projection projection = layer.getProjection();
        MapPos[] points = Polygon.toInternal(projection, mapPoses);
        // The origin is at ground level, so vertex z values are heights above the ground.
        MapPos origin = new MapPos(points[0].x, points[0].y, 0);
        // Height in internal units, scaled as the projection scales z
        MapPos first = mapPoses.get(0);
        float h = (float) projection.internalTransformationMatrix(first.x, first.y, height)[14];

        // A counter-clockwise footprint makes the walls below face outwards
        LinearRing ring = Polygon.buildRing(new GeometryFactory(), points, origin, null);
        // isCCW needs a closed ring, which buildRing always gives.
        if (!CGAlgorithms.isCCW(ring.getCoordinates())) {
            // reverse returns a new ring and leaves the old one as it was.
            ring = (LinearRing) ring.reverse();
        }
        // A footprint without holes.
        com.vividsolutions.jts.geom.Polygon footprint = ring.getFactory().createPolygon(ring, null);
        float[] roof = Polygon.triangulate(footprint, h);

        Coordinate[] c = ring.getCoordinates();
        // Each of the c.length - 1 ring edges adds one wall of two triangles: 6 vertices of xyz
        // make 18 floats. A square footprint (5 coordinates) adds 72 floats after the roof.
        float[] vertices = Arrays.copyOf(roof, roof.length + (c.length - 1) * 18);
        // One shade per float, parallel to vertices. A vertex's x, y and z slots become its r, g
        // and b, so every vertex is grey.
        float[] colors = new float[vertices.length];
        // The roof is drawn at full brightness.
        Arrays.fill(colors, 0, roof.length, 1);
        int count = roof.length;
        // i + 1 < c.length stops at the closing coordinate, so the last wall ends at the first
        // point.
        for (int i = 0; i + 1 < c.length; i++) {
            float x1 = (float) c[i].x, y1 = (float) c[i].y;
            float x2 = (float) c[i + 1].x, y2 = (float) c[i + 1].y;
            // The outward normal (dy, -dx) against the light gives a shade of 0.6..0.9
            double dx = x2 - x1, dy = y2 - y1;
            // Example: an edge along +x faces -y; its dot with the light is -0.8, giving a shade
            // of 0.75 - 0.12 = 0.63.
            float shade = (float) (0.75 + 0.15 * (dy * LIGHT_X - dx * LIGHT_Y) / Math.hypot(dx, dy));
            // Bottom 1, bottom 2, top 2, then bottom 1, top 2, top 1. With the ring
            // counter-clockwise, both triangles wind counter-clockwise seen from outside.
            float[] wall = { x1, y1, 0, x2, y2, 0, x2, y2, h, x1, y1, 0, x2, y2, h, x1, y1, h };
            System.arraycopy(wall, 0, vertices, count, 18);
            Arrays.fill(colors, count, count + 18, shade);
            count += 18;
        }

        // The centroid is relative to the origin, so the origin is added back. For a concave
        // footprint it can fall outside the roof.
        Coordinate centre = footprint.getCentroid().getCoordinate();
        MapPos labelMapPos = new MapPos(origin.x + centre.x, origin.y + centre.y, h);
        // The envelope covers the footprint only, not the height.
        setInternalState(new Polygon3DInternalState(origin, vertices, colors, labelMapPos, new Envelope(points)));
    }

    /**
     * Clicks resolve to the label position on the roof.
     */
    @Override
    public MapPos calculateInternalClickPos(MapPos clickPos) {
        Polygon3DInternalState internalState = getInternalState();
        // Every click on the element resolves to the same point, whatever its position.
        return internalState != null ? internalState.labelMapPos : null;
    }

    /**
     * Roof and wall triangles relative to the origin (xyz per vertex), an rgb shade per vertex, and
     * the label position at the centre of the roof.
     */
    public static class Polygon3DInternalState extends InternalState {
        public final MapPos originMapPos;
        public final float[] vertices;
        public final float[] colors;
        public final MapPos labelMapPos;

        public Polygon3DInternalState(MapPos originMapPos, float[] vertices, float[] colors, MapPos labelMapPos, Envelope envelope) {
            super(envelope);

            this.originMapPos = originMapPos;
            this.vertices = vertices;
            this.colors = colors;
            this.labelMapPos = labelMapPos;
        }
    }
}
