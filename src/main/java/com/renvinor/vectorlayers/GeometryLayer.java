package com.renvinor.vectorlayers;

import com.renvinor.geometry.Geometry;
import com.renvinor.projections.Projection;

/**
 * A layer of points, lines and polygons.
 */
public class GeometryLayer extends VectorLayer<Geometry> {
  /**
   * All behaviour comes from VectorLayer; this class only fixes the element type to Geometry.
   */
  public GeometryLayer(Projection projection) {
    super(projection);
  }
}
