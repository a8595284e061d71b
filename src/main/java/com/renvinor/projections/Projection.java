package com.renvinor.projections;

import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.ProjectionFactory;
import com.renvinor.components.Bounds;
import com.renvinor.components.MapPos;

/**
 * Abstract base class of projections (projection from real WGS84 coordinates to internal coordinates).
 */
public abstract class Projection {

    private final com.jhlabs.map.proj.Projection projection;
    private final Bounds bounds;
    private double offsetX;
    private double offsetY;
    private double scaleX;
    private double scaleY;


    /**
     * Constructs projection object using predefined name and bounds in internal coordinate system.
     *
     * @param name Projection name.
     * @param bounds Bounds in internal coordinate system.
     */
    public Projection(final String name, final Bounds bounds) {
        this.projection = ProjectionFactory.getNamedPROJ4CoordinateSystem(name);
        this.bounds = bounds;
        initTransform(bounds);
    }

    /**
     * Constructs projection object using given PROJ.4 parameters and bounds in internal coordinate system.
     *
     * @param proj4params PROJ.4 projection parameters.
     * @param bounds Bounds in internal coordinate system.
     */
    public Projection(final String[] proj4params, final Bounds bounds) {
        this.projection = ProjectionFactory.fromPROJ4Specification(proj4params);
        this.bounds = bounds;
        initTransform(bounds);
    }

    /**
     * Maps the bounds so that their centre goes to 0 and their full width and height span 1000000
     * internal units. Example: left -180, right 180 gives width 360, offsetX 0 and scaleX about
     * 2777.78. Zero-width or zero-height bounds give infinite scales.
     */
    private void initTransform(final Bounds bounds) {
        final double width = bounds.right - bounds.left;
        final double height = bounds.top - bounds.bottom;
        offsetX = -bounds.left - width / 2.0;
        offsetY = -bounds.bottom - height / 2.0;
        scaleX = 1000000.0 / width;
        scaleY = 1000000.0 / height;
    }

    /**
     * Returns internal coordinate bounds.
     *
     * @return Bounds.
     */
    public Bounds getBounds() {
        return bounds;
    }
    
    /**
     * Transforms from WGS84 coordinates.
     *
     * @param longitude WGS84 longitude (X-coordinate).
     * @param latitude WGS84 latitude (Y-coordinate).
     * @return Screen coordinates.
     */
    public MapPos fromWgs84(final double longitude, final double latitude) {
        // The comparison relies on the name that toString returns, so a "Null" projection passes
        // coordinates through unchanged in both directions.
        if (projection.toString().equals("Null")) {
            return new MapPos(longitude, latitude);
        } else {
            final Point2D.Double sp = new Point2D.Double(longitude, latitude);
            final Point2D.Double dp = new Point2D.Double();
            projection.transform(sp, dp);
            return new MapPos(dp.x, dp.y);
        }
    }

    /**
     * Transforms to WGS84 coordinates.
     *
     * @param x Screen coordinate (X-coordinate).
     * @param y Screen coordinate (Y-coordinate).
     * @return WGS84 coordinates.
     */
    public MapPos toWgs84(final double x, final double y) {
        if (projection.toString().equals("Null")) {
            return new MapPos(x, y);
        } else {
            final Point2D.Double sp = new Point2D.Double(x, y);
            final Point2D.Double dp = new Point2D.Double();
            projection.inverseTransform(sp, dp);
            return new MapPos(dp.x, dp.y);
        }
    }
    
    /**
     * Transforms from internal coordinates.
     *
     * @param x Internal coordinate (X-coordinate).
     * @param y Internal coordinate (Y-coordinate).
     * @return Screen coordinates.
     */
    public MapPos fromInternal(double x, double y) {
        // Exact inverse of toInternal: divide by the scale first, then remove the offset.
        return new MapPos(x / scaleX - offsetX, y / scaleY - offsetY);
    }

    /**
     * Transforms to internal coordinates.
     *
     * @param x Screen coordinate (X-coordinate).
     * @param y Screen coordinate (Y-coordinate).
     * @return Internal coordinates.
     */
    public MapPos toInternal(double x, double y) {
        // Offset first, then scale, so the centre of the bounds maps to 0 and each edge maps to
        // plus or minus 500000.
        return new MapPos((x + offsetX) * scaleX, (y + offsetY) * scaleY);
    }

    /**
     * Returns the name of the projection.
     *
     * @return name of the projection.
     */
    public abstract String name();

    /**
     * The input is in projected coordinates and is inverse-transformed to a latitude, giving
     * 1/cos(latitude). For example, latitude 60 gives 2. Near the poles cos approaches 0 and the
     * result grows without bound. This path does not check for the "Null" projection.
     */
    public float pointScale(double x, double y) {
        Point2D.Double sp = new Point2D.Double(x, y);
        Point2D.Double dp = new Point2D.Double();
        projection.inverseTransform(sp, dp);
        return (float) (1.0 / Math.cos(Math.toRadians(dp.y)));
    }

    /**
     * Builds a column-major 4x4 matrix: diagonal scales in slots 0, 5 and 10, translation in slots
     * 12 to 14, and no rotation. The translation equals toInternal(x, y) plus z scaled by the
     * smaller axis scale, so height keeps the same proportion on non-square bounds.
     */
    public double[] internalTransformationMatrix(final double x, final double y, final double z) {
        float pointScale = pointScale(x, y);
        double zScale = Math.min(scaleX, scaleY);
        double[] matrix = new double[16];
        matrix[ 0] = scaleX * pointScale;
        matrix[ 5] = scaleY * pointScale;
        matrix[10] = zScale * pointScale;
        matrix[12] = (x + offsetX) * scaleX;
        matrix[13] = (y + offsetY) * scaleY;
        matrix[14] = z * zScale;
        matrix[15] = 1.0;
        return matrix;
    }
}
