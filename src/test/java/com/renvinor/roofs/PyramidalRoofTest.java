package com.renvinor.roofs;

import static org.junit.Assert.assertEquals;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PyramidalRoofTest {
  @Test
  public void heightsAtRidgeEavesAndFaces() {
    GeometryFactory f = new GeometryFactory();
    // A 20 x 10 rectangle centred at (10, 5). The ring repeats its first point, since a JTS
    // LinearRing must be closed.
    Coordinate[] ring = { new Coordinate(0, 0), new Coordinate(20, 0), new Coordinate(20, 10),
        new Coordinate(0, 10), new Coordinate(0, 0) };
    PyramidalRoof roof = new PyramidalRoof(6, false);
    roof.calculateRoof(f.createPolygon(f.createLinearRing(ring), null));

    // The hip ridge is 1% of the width long, so heights may be off by about 1%.
    double d = 0.1;
    // The apex is at the rectangle's centre, at the full height of 6.
    assertEquals(6, roof.calculateRoofPointHeight(10, 5), d);
    // Eaves: the middle of each edge
    double[][] edgeMiddles = { { 10, 0 }, { 20, 5 }, { 10, 10 }, { 0, 5 } };
    // A 1% error on a height of 6 is 0.06, within d.
    for (double[] p : edgeMiddles) {
      assertEquals(0, roof.calculateRoofPointHeight(p[0], p[1]), d);
      // Halfway up each face, from the centre towards the edge's middle
      assertEquals(3, roof.calculateRoofPointHeight((10 + p[0]) / 2, (5 + p[1]) / 2), d);
    }
  }
}
