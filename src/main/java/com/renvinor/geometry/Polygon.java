package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.triangulate.ConformingDelaunayTriangulationBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Geometry covering an area bounded by a ring of map coordinates, with optional holes, drawn with
 * a {@link PolygonStyle}. Its internal state holds the area as triangles and the outline as edges.
 * @see PolygonStyle
 * @see VectorElement
 */
public class Polygon extends Geometry {

    private List<MapPos> mapPoses;
    private List<List<MapPos>> mapPosesHoles;

    /**
     * Constructor
     * @param mapPoses outer ring
     * @param mapPosesHoles rings of the holes, or null
     * @param label label of the polygon
     * @param style style of the polygon
     * @param userData user data
     */
    public Polygon(List<MapPos> mapPoses, List<List<MapPos>> mapPosesHoles, Label label, PolygonStyle style, Object userData) {
        this(mapPoses, mapPosesHoles, label, new StyleSet<PolygonStyle>(style), userData);
    }

    public Polygon(List<MapPos> mapPoses, List<List<MapPos>> mapPosesHoles, Label label, StyleSet<PolygonStyle> styleSet, Object userData) {
        super(label, styleSet, userData);
        this.mapPoses = mapPoses;
        this.mapPosesHoles = mapPosesHoles;
    }

    @Override
    public StyleSet<PolygonStyle> getStyleSet() {
        return (StyleSet<PolygonStyle>) styleSet;
    }

    @Override
    public PolygonInternalState getInternalState() {
        return (PolygonInternalState) internalState;
    }

    @Override
    public void calculateInternalState() {
        Projection projection = layer.getProjection();
        GeometryFactory factory = new GeometryFactory();
        ArrayList<Line.EdgeInfo> edges = new ArrayList<Line.EdgeInfo>();
        // layer must be set first. An empty outer ring fails at points[0] below.
        MapPos[] points = toInternal(projection, mapPoses);
        // Coordinates relative to the first point keep float precision far from the map origin.
        MapPos origin = points[0];
        // The shell's edges go into edges first, then each hole's in order. Every ring ends up
        // closed in the outline.
        LinearRing shell = buildRing(factory, points, origin, edges);
        // Null means no holes.
        LinearRing[] holes = new LinearRing[mapPosesHoles == null ? 0 : mapPosesHoles.size()];
        for (int i = 0; i < holes.length; i++) {
            // Holes share the shell's origin, so all rings are in one frame.
            holes[i] = buildRing(factory, toInternal(projection, mapPosesHoles.get(i)), origin, edges);
        }
        // The area lies at z 0, relative to origin.
        float[] vertices = triangulate(factory.createPolygon(shell, holes), 0);
        // The envelope comes from the outer ring's points only.
        setInternalState(new PolygonInternalState(origin.x, origin.y, vertices, edges, new Envelope(points)));
    }

    /**
     * A click inside the polygon stays where it is.
     */
    @Override
    public MapPos calculateInternalClickPos(MapPos clickPos) {
        // Any click stays where it is once the state exists; before that it gives null.
        return internalState != null ? clickPos : null;
    }

    /**
     * Shared with Polygon3D, which projects its footprint the same way.
     */
    static MapPos[] toInternal(Projection projection, List<MapPos> mapPoses) {
        MapPos[] points = new MapPos[mapPoses.size()];
        for (int i = 0; i < points.length; i++) {
            points[i] = projection.toInternal(mapPoses.get(i).x, mapPoses.get(i).y);
        }
        return points;
    }

    /**
     * Builds a closed JTS ring of the internal points relative to the origin, closing it when the
     * last point differs from the first. Adds the ring's edges in internal coordinates to edges
     * unless it is null.
     */
    static LinearRing buildRing(GeometryFactory factory, MapPos[] points, MapPos origin, ArrayList<Line.EdgeInfo> edges) {
        int n = points.length;
        // A ring already closed (last point equals first, exactly) keeps n coordinates. An open
        // one gets the first point again at the end, so an open 4-point square gives 5. An empty
        // array fails at points[0].
        Coordinate[] coords = new Coordinate[points[0].equals(points[n - 1]) ? n : n + 1];
        for (int i = 0; i < coords.length; i++) {
            // i % n turns the extra last index back into point 0.
            MapPos point = points[i % n];
            coords[i] = new Coordinate(point.x - origin.x, point.y - origin.y);
            if (i > 0 && edges != null) {
                // For an open ring the last edge runs from point n - 1 back to point 0. The edges
                // use internal coordinates, not the origin-relative ones.
                edges.add(new Line.EdgeInfo(points[i - 1], point));
            }
        }
        // JTS rejects a ring of fewer than 4 coordinates, so at least 3 distinct points are
        // needed.
        return factory.createLinearRing(coords);
    }

    /**
     * Triangulates the polygon into counter-clockwise triangles, xyz per vertex at height z. The
     * Delaunay triangulation constrained by the rings also covers the hull and the holes, so only
     * the triangles whose interior point lies in the polygon are kept.
     */
    static float[] triangulate(com.vividsolutions.jts.geom.Polygon polygon, float z) {
        ConformingDelaunayTriangulationBuilder builder = new ConformingDelaunayTriangulationBuilder();
        // The rings are both the sites and the constraint segments. This makes triangle edges
        // follow the polygon's edges.
        builder.setSites(polygon);
        builder.setConstraints(polygon);
        com.vividsolutions.jts.geom.Geometry triangles = builder.getTriangles(polygon.getFactory());
        // Room for every triangle at 9 floats (3 vertices of xyz). Fewer are kept, and copyOf
        // trims the rest.
        float[] vertices = new float[triangles.getNumGeometries() * 9];
        int count = 0;
        for (int i = 0; i < triangles.getNumGeometries(); i++) {
            com.vividsolutions.jts.geom.Geometry triangle = triangles.getGeometryN(i);
            // A point inside the triangle is tested, not a vertex, since vertices lie on the rings
            // and would not settle it.
            if (!polygon.contains(triangle.getInteriorPoint())) {
                continue;
            }
            Coordinate[] c = triangle.getCoordinates();
            // The sign of the cross product of the first two sides gives the winding. Example: (0,
            // 0), (1, 0), (0, 1) gives 1 and is counter-clockwise. Clockwise triangles are written
            // in the order 2, 1, 0.
            boolean ccw = (c[1].x - c[0].x) * (c[2].y - c[0].y) - (c[1].y - c[0].y) * (c[2].x - c[0].x) > 0;
            for (int j = 0; j < 3; j++) {
                Coordinate p = c[ccw ? j : 2 - j];
                // Floats are enough here because coordinates are relative to the origin.
                vertices[count++] = (float) p.x;
                vertices[count++] = (float) p.y;
                vertices[count++] = z;
            }
        }
        // 9 floats per kept triangle.
        return Arrays.copyOf(vertices, count);
    }

    /**
     * The area as triangles relative to the origin (xyz per vertex, z 0) and the outline as closed
     * rings of edges in internal coordinates.
     */
    public static class PolygonInternalState extends InternalState {
        public final double originPosX;
        public final double originPosY;
        public final float[] vertices;
        public final ArrayList<Line.EdgeInfo> edges;

        public PolygonInternalState(double originPosX, double originPosY, float[] vertices, ArrayList<Line.EdgeInfo> edges, Envelope envelope) {
            super(envelope);

            this.originPosX = originPosX;
            this.originPosY = originPosY;
            this.vertices = vertices;
            this.edges = edges;
        }
    }
}
