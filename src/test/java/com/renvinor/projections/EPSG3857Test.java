/*
 * Checks EPSG3857 against the spherical Web Mercator formulas x = R·lon and y = R·ln(tan(π/4 +
 * lat/2)) for points on both sides of 0,0. It also checks that toWgs84 inverts fromWgs84 and that
 * internal coordinates scale the projected edge linearly to 500000.
 */
package com.renvinor.projections;

import static org.junit.Assert.assertEquals;

import com.renvinor.components.MapPos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EPSG3857Test {
	private static final double R = 6378137;
	/**
	 * Half the projected world width, π·R, in metres.
	 */
	private static final double EDGE = 20037508.34;

	@Test
	public void projectsCitiesAndBack() {
		EPSG3857 proj = new EPSG3857();
		// Berlin, and Rio de Janeiro west and south of 0,0
		double[][] cities = { { 13.405, 52.52 }, { -43.1729, -22.9068 } };
		for (double[] lonLat : cities) {
			double x = R * Math.toRadians(lonLat[0]);
			double y = R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lonLat[1]) / 2));
			MapPos m = proj.fromWgs84(lonLat[0], lonLat[1]);
			assertEquals(x, m.x, 0.01);
			assertEquals(y, m.y, 0.01);

			MapPos back = proj.toWgs84(m.x, m.y);
			assertEquals(lonLat[0], back.x, 1e-7);
			assertEquals(lonLat[1], back.y, 1e-7);

			MapPos internal = proj.toInternal(m.x, m.y);
			assertEquals(x / EDGE * 500000, internal.x, 0.01);
			assertEquals(y / EDGE * 500000, internal.y, 0.01);
		}
		// Longitude 180 on the equator lands on the east edge, internal x 500000, within one unit.
		MapPos edge = proj.fromWgs84(180, 0);
		assertEquals(500000, proj.toInternal(edge.x, edge.y).x, 1);
	}
}
