package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.LineStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry along a polyline of map coordinates, drawn with a {@link LineStyle}.
 * @see LineStyle
 * @see VectorElement
 */
public class Line extends Geometry {

    private List<MapPos> mapPoses;

    /**
     * Constructor
     * @param mapPoses line points
     * @param label label of the line
     * @param style style of the line
     * @param userData user data
     */
    public Line(List<MapPos> mapPoses, Label label, LineStyle style, Object userData) {
        this(mapPoses, label, new StyleSet<LineStyle>(style), userData);
    }

    public Line(List<MapPos> mapPoses, Label label, StyleSet<LineStyle> styleSet, Object userData) {
        super(label, styleSet, userData);
        this.mapPoses = mapPoses;
    }

    @Override
    public StyleSet<LineStyle> getStyleSet() {
        return (StyleSet<LineStyle>) styleSet;
    }

    @Override
    public LineInternalState getInternalState() {
        // calculateInternalClickPos treats null as no state yet.
        return (LineInternalState) internalState;
    }

    @Override
    public void calculateInternalState() {
        Projection projection = layer.getProjection();
        // n points give n - 1 edges. One point gives no edges, so clicks get null. No points give
        // an inverted envelope.
        MapPos[] points = new MapPos[mapPoses.size()];
        ArrayList<EdgeInfo> edges = new ArrayList<EdgeInfo>();
        for (int i = 0; i < points.length; i++) {
            MapPos mapPos = mapPoses.get(i);
            points[i] = projection.toInternal(mapPos.x, mapPos.y);
            if (i > 0) {
                // points[i - 1] is already projected, as the loop fills points in order.
                edges.add(new EdgeInfo(points[i - 1], points[i]));
            }
        }
        // The envelope is over the projected points, so it is in the same internal coordinates as
        // the edges.
        setInternalState(new LineInternalState(edges, new Envelope(points)));
    }

    /**
     * The point of the line nearest to the click, or null while the line has no edges.
     */
    @Override
    public MapPos calculateInternalClickPos(MapPos clickPos) {
        LineInternalState internalState = getInternalState();
        if (internalState == null) {
            return null;
        }
        MapPos nearest = null;
        double nearestDist2 = Double.MAX_VALUE;
        for (EdgeInfo edge : internalState.edges) {
            double dx = edge.mapPosX2 - edge.mapPosX1;
            double dy = edge.mapPosY2 - edge.mapPosY1;
            double len2 = dx * dx + dy * dy;
            // Projection of the click onto the edge, clamped to its ends
            double t = len2 > 0 ? ((clickPos.x - edge.mapPosX1) * dx + (clickPos.y - edge.mapPosY1) * dy) / len2 : 0;
            // Clamping keeps the nearest point on the segment, not on its extension: t 1.3 becomes
            // 1, the edge's end. A zero-length edge gives t 0, its first point.
            t = Utils.toRange(t, 0, 1);
            double x = edge.mapPosX1 + t * dx;
            double y = edge.mapPosY1 + t * dy;
            double dist2 = (x - clickPos.x) * (x - clickPos.x) + (y - clickPos.y) * (y - clickPos.y);
            // Strict less-than keeps the first edge among equally near ones.
            if (dist2 < nearestDist2) {
                nearestDist2 = dist2;
                nearest = new MapPos(x, y);
            }
        }
        return nearest;
    }

    /**
     * One edge in internal coordinates. rotationDeg is the edge's direction less 90 degrees, so
     * its (cos, sin) points across the edge (to its right); adding 90 gives the direction.
     */
    public static class EdgeInfo {
        public final double mapPosX1;
        public final double mapPosY1;
        public final double mapPosX2;
        public final double mapPosY2;
        public final float rotationDeg;

        public EdgeInfo(MapPos p1, MapPos p2) {
            this.mapPosX1 = p1.x;
            this.mapPosY1 = p1.y;
            this.mapPosX2 = p2.x;
            this.mapPosY2 = p2.y;
            // An edge along +y has atan2 90, giving rotationDeg 0. Its (cos, sin) is then (1, 0),
            // the edge's right side.
            this.rotationDeg = (float) Math.toDegrees(Math.atan2(p2.y - p1.y, p2.x - p1.x)) - 90;
        }
    }

    /**
     * One edge for each pair of consecutive points, in internal coordinates.
     */
    public static class LineInternalState extends InternalState {
        public final ArrayList<EdgeInfo> edges;

        public LineInternalState(ArrayList<EdgeInfo> edges, Envelope envelope) {
            super(envelope);

            this.edges = edges;
        }
    }
}
