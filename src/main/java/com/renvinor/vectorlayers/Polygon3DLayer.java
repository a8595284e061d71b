package com.renvinor.vectorlayers;

import com.renvinor.geometry.Polygon3D;
import com.renvinor.projections.Projection;

/**
 * A layer of extruded 3D polygons.
 */
public class Polygon3DLayer extends VectorLayer<Polygon3D> {
  /**
   * All behaviour comes from VectorLayer; this class only fixes the element type to Polygon3D.
   */
  public Polygon3DLayer(Projection projection) {
    super(projection);
  }
}
