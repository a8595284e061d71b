/*
 * Checks that Layers, taken from a fresh Components, keeps one base raster layer ahead of the
 * added overlays and splits them into raster and vector lists. It also checks that each registered
 * layer reports that Components as its owner and that removed or replaced layers report null. The
 * base projection follows whichever layer is the base. JUnit builds a new instance for each test
 * method, so the field initialisers give every test its own Components.
 */
package com.renvinor.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renvinor.components.Bounds;
import com.renvinor.components.Components;
import com.renvinor.components.MapTile;
import com.renvinor.geometry.VectorElement;
import com.renvinor.projections.EPSG3857;
import com.renvinor.projections.Projection;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayersTest {
	private final Components components = new Components();
	/**
	 * This is the Components' own registry, so layers registered here report components as their
	 * owner, which the second test checks with assertSame.
	 */
	private final Layers layers = components.layers;
	private final Projection epsg3857 = new EPSG3857();

	/**
	 * fetchTile and flush do nothing, so the layer never loads tiles and only its place in the
	 * layer lists matters; the id tells instances apart.
	 */
	static class TestRasterLayer extends RasterLayer {
		TestRasterLayer(Projection projection, int id) {
			super(projection, 0, 18, id, "test");
		}

		@Override
		public void fetchTile(MapTile tile) {
		}

		@Override
		public void flush() {
		}
	}

	@Test
	public void mergesBaseAndOverlaysAndFollowsBaseProjection() {
		// Before any base layer is set, the base projection is already EPSG3857, so the last
		// assertion shows it being replaced rather than defaulted.
		assertTrue(layers.getBaseProjection() instanceof EPSG3857);
		// Longitude/latitude projection built from proj4 parameters with bounds -180..180 by
		// 90..-90; only name is overridden.
		Projection lonLat = new Projection("+proj=longlat +datum=WGS84 +no_defs".split(" "), new Bounds(-180, 90, 180, -90)) {
			@Override
			public String name() {
				return "EPSG:4326";
			}
		};
		RasterLayer base = new TestRasterLayer(lonLat, 1);
		VectorLayer<VectorElement> vector = new VectorLayer<VectorElement>(epsg3857);
		RasterLayer raster = new TestRasterLayer(epsg3857, 2);
		// Overlays go in before the base is set, yet getAllLayers still lists the base first and
		// the overlays in insertion order.
		layers.addLayer(vector);
		layers.addLayer(raster);
		layers.setBaseLayer(base);

		assertEquals(List.of(base, vector, raster), layers.getAllLayers());
		// The raster list includes the base layer, while the vector list holds only vector
		// overlays.
		assertEquals(List.of(base, raster), layers.getRasterLayers());
		assertEquals(List.of(vector), layers.getVectorLayers());
		// The base projection is the base layer's own projection object.
		assertSame(lonLat, layers.getBaseProjection());
	}

	@Test
	public void removedLayersAreDetached() {
		RasterLayer base = new TestRasterLayer(epsg3857, 1);
		VectorLayer<VectorElement> a = new VectorLayer<VectorElement>(epsg3857);
		VectorLayer<VectorElement> b = new VectorLayer<VectorElement>(epsg3857);
		layers.setBaseLayer(base);
		layers.addLayer(a);
		layers.addLayer(b);
		// Adding an overlay attaches it to this Components.
		assertSame(components, a.getComponents());

		layers.removeLayer(a);
		layers.removeLayer(base); // not an overlay: stays the base layer
		// Removing an overlay clears its owner.
		assertNull(a.getComponents());
		assertSame(components, base.getComponents());
		assertEquals(List.of(base, b), layers.getAllLayers());

		// setLayers replaces all overlays: b, absent from the new list, is detached, while a,
		// removed earlier, is attached again; the base is left alone.
		layers.setLayers(List.of(a));
		assertNull(b.getComponents());
		assertSame(components, a.getComponents());

		// Setting a new base detaches the previous one.
		layers.setBaseLayer(new TestRasterLayer(epsg3857, 2));
		assertNull(base.getComponents());
	}
}
