/*
 * Checks that Options and Constraints clamp the values they are given and pass cache sizes on to
 * the caches. Both are taken from one Components instance, so the caches and ranges they set are
 * that instance's own.
 */
package com.renvinor.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Components components = new Components();
	private final Options options = components.options;
	private final Constraints constraints = components.constraints;

	@Test
	public void clampsRangesAndSkyMode() {
		options.setPreloadFOV(100);
		// 100 is below the allowed range and reads back as 120; 200 reads back as 160
		assertEquals(120, options.getPreloadFOV(), 0);
		options.setPreloadFOV(200);
		assertEquals(160, options.getPreloadFOV(), 0);
		// Half of 160 is 80 degrees, whose tangent the getter returns
		assertEquals(Math.tan(Math.toRadians(80)), options.getHalfPreloadFOVTan(), 1e-4);

		constraints.setZoomRange(new Range(-5, 30));
		// -5 is raised to 0 and 30 lowered to 24
		assertEquals(0, constraints.getZoomRange().min, 0);
		assertEquals(24, constraints.getZoomRange().max, 0);
		constraints.setTiltRange(new Range(10, 100));
		// 10 is raised to 30 and 100 lowered to 90, which reads back as pi/2 radians
		assertEquals(30, constraints.getTiltRange().min, 0);
		assertEquals(90, constraints.getTiltRange().max, 0);
		assertEquals(Math.PI / 2, constraints.getTiltRangeRad().max, 1e-5);

		options.setSkyDrawMode(Options.DRAW_COLOR);
		// DRAW_COLOR is not kept for the sky and reads back as DRAW_NOTHING, while DRAW_BITMAP is
		// kept
		assertEquals(Options.DRAW_NOTHING, options.getSkyDrawMode());
		options.setSkyDrawMode(Options.DRAW_BITMAP);
		assertEquals(Options.DRAW_BITMAP, options.getSkyDrawMode());
	}

	@Test
	public void mapBoundsGoThroughBaseProjection() {
		// EPSG3857 metres: half the world west and north, beyond the world east and south
		double edge = 20037508.34;
		constraints.setMapBounds(new Bounds(-edge / 2, edge / 2, 3 * edge, -3 * edge));
		Bounds b = constraints.getMapBoundsInternal();
		// Internal units span 1000000 for the world's 2 * 20037508.34 metres, so half the world
		// west is -250000, and bounds beyond the world clamp to 500000 either way
		assertEquals(-250000, b.left, 1e-3);
		assertEquals(250000, b.top, 1e-3);
		assertEquals(500000, b.right, 0);
		assertEquals(-500000, b.bottom, 0);

		constraints.setMapBounds(null);
		// Null bounds give the whole world, from -500000 to 500000
		assertEquals(-500000, constraints.getMapBoundsInternal().left, 0);
		assertEquals(500000, constraints.getMapBoundsInternal().top, 0);
	}

	@Test
	public void cacheSizesReachTheCaches() throws Exception {
		// On by default
		components.compressedMemoryCache.add(1, new byte[4]);
		assertNotNull(components.compressedMemoryCache.get(1));
		options.setCompressedMemoryCacheSize(0);
		// A size of 0 drops what the cache held
		assertNull(components.compressedMemoryCache.get(1));

		// The persistent cache is given a file before it stores anything
		options.setPersistentCachePath(tmp.newFile("c.db").getPath());
		components.persistentCache.add(1, new byte[4]);
		assertNotNull(components.persistentCache.get(1));
		options.setPersistentCacheSize(0);
		assertNull(components.persistentCache.get(1));
		components.persistentCache.closeDb();
	}
}
