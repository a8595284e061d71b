/*
 * Drives a MapRenderer obtained from Components through the GL callbacks on a StubGL, which counts
 * calls by name and tracks live textures. The tests assert on camera limits, tile requests and
 * texture coordinates, vector culling, text collision, labels, background modes, screen capture
 * and stereo. Each test sets up the surface through start or the same callbacks before counting,
 * and draws resets the stub first so a count covers one frame only. Tests with vector layers call
 * onStartMapping and then poll frames until the layer reports its visible elements; stopThreads
 * ends mapping with onStopMapping after every test.
 */
package com.renvinor.renderers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;

import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.MapTile;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.Options;
import com.renvinor.components.Range;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.Polygon;
import com.renvinor.geometry.Polygon3D;
import com.renvinor.geometry.Text;
import com.renvinor.projections.EPSG3857;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.rasterlayers.RasterLayer.TileDrawData;
import com.renvinor.stubs.StubGL;
import com.renvinor.style.LineStyle;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.TextStyle;
import com.renvinor.ui.Label;
import com.renvinor.vectorlayers.GeometryLayer;
import com.renvinor.vectorlayers.Polygon3DLayer;
import com.renvinor.vectorlayers.TextLayer;
import com.renvinor.vectorlayers.VectorLayer;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL11;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The renderer as an app gets it, driving frames on the GL stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapRendererFrameTest {
	private final Components components = new Components();
	private final Options options = components.options;
	private MapRenderer renderer = components.mapRenderers.getMapRenderer();
	private final StubGL gl = StubGL.create();
	private final EPSG3857 proj = new EPSG3857();

	/** Records the tiles it is asked for; the test delivers them. */
	static class TileLayer extends RasterLayer {
		/**
		 * Tiles in the order fetchTile received them; the tests read this to learn what the
		 * renderer wanted, then deliver the bitmaps through the texture cache.
		 */
		final List<MapTile> fetched = new ArrayList<MapTile>();

		TileLayer() {
			super(new EPSG3857(), 0, 18, 1, "test");
		}

		@Override
		public void fetchTile(MapTile tile) {
			fetched.add(tile);
		}

		@Override
		public void flush() {
		}
	}

	@After
	public void stopThreads() {
		renderer.onStopMapping();
	}

	/**
	 * An 800 x 480 surface puts the screen centre at (400, 240), which the camera assertions use;
	 * one frame is drawn before anything is read.
	 */
	private void start() {
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		renderer.onDrawFrame(gl);
	}

	/** Draw calls of one frame. */
	private int draws() {
		// Without the reset, calls from earlier frames would be counted as well.
		gl.reset();
		renderer.onDrawFrame(gl);
		return gl.count("glDrawArrays");
	}

	/** Draws frames 10 ms apart until done, for at most 3 s. */
	private void frameUntil(BooleanSupplier done) throws InterruptedException {
		// 300 tries 10 ms apart give the 3 s cap; if done never holds, the loop ends quietly and
		// the next assertion reports the failure.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			renderer.onDrawFrame(gl);
		}
	}

	private static boolean shows(VectorLayer<?> layer, int n) {
		// A null list counts as not showing n elements.
		List<?> visible = layer.getVisibleElements();
		return visible != null && visible.size() == n;
	}

	private static Bitmap bitmap() {
		return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
	}

	private MapPos at(double x, double y) {
		// Test positions are written in internal coordinates and converted to the projection's
		// units, which the element constructors take.
		return proj.fromInternal(x, y);
	}

	private double cameraDistance() {
		MapPos c = renderer.getCameraPos(), f = renderer.getFocusPoint();
		// Treats the focus as lying at z 0, so only the camera's z enters the vertical term.
		return Math.sqrt((c.x - f.x) * (c.x - f.x) + (c.y - f.y) * (c.y - f.y) + c.z * c.z);
	}

	@Test
	public void cameraKeepsConstraintsAndMapsScreenToGround() {
		start();
		// With zoom limited to 2..12, setZoom clamps 20 down to 12 and 1 up to 2.
		components.constraints.setZoomRange(new Range(2, 12));
		renderer.setZoom(20, 0);
		assertEquals(12, renderer.getZoom(), 0);
		renderer.setZoom(1, 0);
		assertEquals(2, renderer.getZoom(), 0);
		// Tilt 10 is raised to the tilt floor of 30.
		renderer.setTilt(10, 0);
		assertEquals(30, renderer.getTilt(), 0);
		// Each axis of the focus is clamped to ±500000, the internal extent of EPSG3857: 600000
		// becomes 500000 and -700000 becomes -500000.
		renderer.setFocusPoint(600000, -700000, 0);
		assertEquals(new MapPos(500000, -500000), renderer.getFocusPoint());
		components.constraints.setRotatable(false);
		// While rotation is locked, setRotation is ignored and rotation stays 0.
		renderer.setRotation(90, 0);
		assertEquals(0, renderer.getRotation(), 0);
		components.constraints.setRotatable(true);
		// -30 is normalised into 0..360 as 330.
		renderer.setRotation(-30, 0);
		assertEquals(330, renderer.getRotation(), 1e-4);

		renderer.setFocusPoint(1000, 2000, 0);
		renderer.setZoom(8, 0);
		renderer.setTilt(50, 0);
		// The focus projects to the centre of the view even with the camera tilted 50 degrees.
		MapPos center = renderer.worldToScreen(1000, 2000, 0);
		assertEquals(400, center.x, 1e-3);
		assertEquals(240, center.y, 1e-3);
		MapPos screen = renderer.worldToScreen(1500, 1700, 0);
		// screenToWorld inverts worldToScreen on the ground plane under tilt.
		MapPos ground = renderer.screenToWorld(screen.x, screen.y);
		assertEquals(1500, ground.x, 0.01);
		assertEquals(1700, ground.y, 0.01);

		double distance8 = cameraDistance();
		// One zoom level out doubles the camera distance.
		renderer.setZoom(7, 0);
		assertEquals(2 * distance8, cameraDistance(), 1e-6 * distance8);
		// Looking straight down, 100 pixels at zoom 7 are 100 * 3000 / 2^7 units
		renderer.setTilt(90, 0);
		renderer.setRotation(0, 0);
		// 100 · 3000 / 128 ≈ 2343.75 units east of the focus lands 100 pixels right of the centre,
		// at x 500.
		assertEquals(500, renderer.worldToScreen(1000 + 100 * 3000 / 128.0, 2000, 0).x, 1e-3);
	}

	@Test
	public void animationsRunOverFramesAndRotateTheShortWay() throws Exception {
		start();
		// A 300 ms animation is only partway after one frame, then settles at exactly 6.
		renderer.setZoom(6, 300);
		renderer.onDrawFrame(gl);
		assertTrue(renderer.getZoom() < 6);
		frameUntil(() -> renderer.getZoom() == 6);
		assertEquals(6, renderer.getZoom(), 0);

		// Jump to 350 at once, then animate to 10. The short way crosses 0 and spans 20 degrees,
		// so every sample is within 10 of 0, measured as min(r, 360 - r).
		renderer.setRotation(350, 0);
		renderer.setRotation(10, 300);
		List<Float> seen = new ArrayList<Float>();
		// seen.add always returns true, so it records each frame's rotation without changing the
		// condition.
		frameUntil(() -> seen.add(renderer.getRotation()) && renderer.getRotation() == 10);
		assertEquals(10, renderer.getRotation(), 0);
		// More than two samples show the turn ran over several frames.
		assertTrue(seen.size() > 2);
		for (float r : seen) {
			assertTrue("rotation " + r, Math.min(r, 360 - r) <= 10.001);
		}
	}

	@Test
	public void tilesFetchedUploadedAndDrawnOrStandInFromParent() throws Exception {
		TileLayer layer = new TileLayer();
		// The base layer's fetchTile is the only source of tile requests here.
		components.layers.setBaseLayer(layer);
		// The centre of tile x 4, y 3 at zoom 3
		renderer.setFocusPoint(62500, 62500, 0);
		// Focus and zoom are set before start, so the very first frame requests zoom 3 tiles.
		renderer.setZoom(3, 0);
		start();
		int n = layer.fetched.size();
		assertTrue(n > 0);
		List<Long> ids = new ArrayList<Long>();
		for (MapTile tile : layer.fetched) {
			assertEquals(3, tile.zoom);
			// The layer's tile id offset plus the tile id is the key used by the texture cache and
			// retrievingTiles below.
			ids.add(layer.getTileIdOffset() + tile.id);
		}
		// The tile under the focus must be among those requested.
		assertTrue(ids.contains(layer.getTileIdOffset() + renderer.worldToMapTile(62500, 62500, 3, new MutableMapPos()).id));
		// Tiles still retrieving are not asked for again
		renderer.setFocusPoint(62500, 62500, 0);
		renderer.onDrawFrame(gl);
		// The count is unchanged after the extra frame.
		assertEquals(n, layer.fetched.size());

		// A tile counts as delivered once its bitmap is in the texture memory cache and its
		// retrieving mark is removed.
		for (long id : ids) {
			components.textureMemoryCache.add(id, bitmap());
			components.retrievingTiles.remove(id);
		}
		renderer.requestRenderView();
		frameUntil(() -> layer.getVisibleTiles().size() == n);
		// With all n visible, one frame issues one draw call per tile and holds one texture per
		// tile.
		assertEquals(n, draws());
		assertEquals(n, gl.liveTextures().size());

		// Zoomed in, the new tiles are drawn from their parents' quarters while they load
		renderer.setZoom(4, 0);
		renderer.onDrawFrame(gl);
		// Zoom 4 tiles are requested after the first n.
		assertTrue(layer.fetched.size() > n);
		assertEquals(4, layer.fetched.get(n).zoom);
		List<TileDrawData> tiles = layer.getVisibleTiles();
		assertFalse(tiles.isEmpty());
		// Each visible tile is a zoom 4 tile, 62500 units wide, half of a zoom 3 tile of 125000
		// (1000000 / 8), and is drawn with its parent's full tile id.
		for (TileDrawData d : tiles) {
			assertEquals(62500, d.maxX - d.minX, 0);
			MapTile parent = renderer.worldToMapTile((d.minX + d.maxX) / 2, (d.minY + d.maxY) / 2, 3, new MutableMapPos());
			assertEquals(layer.getTileIdOffset() + parent.id, d.fullTileId);
			// texBuf holds u, v pairs: index 0 is a u and index 5 a v, and the child covers half
			// the parent on each axis. Example: parent x 4 spans 0..125000, so a child with minX
			// 62500 gets u0 = 0.5 and u = 1.0 at index 2; parent y 3 has its top at 125000, so a
			// child with maxY 125000 gets v1 = 0 and v = 0.5 at index 1.
			float u0 = d.texBuf.get(0), v1 = d.texBuf.get(5);
			assertEquals((d.minX - (-500000 + parent.x * 125000)) / 125000, u0, 1e-6);
			assertEquals((500000 - parent.y * 125000 - d.maxY) / 125000, v1, 1e-6);
			assertEquals(u0 + 0.5, d.texBuf.get(2), 1e-6);
			assertEquals(v1 + 0.5, d.texBuf.get(1), 1e-6);
		}
		// Each tile drawn from its parent's texture still takes one draw call.
		assertEquals(tiles.size(), draws());
	}

	@Test
	public void geometryInViewCulledAndDrawn() throws Exception {
		renderer.setZoom(10, 0);
		start();
		// Mapping starts before the layer is added, and visible elements are awaited over frames
		// rather than expected after one.
		renderer.onStartMapping();
		GeometryLayer layer = new GeometryLayer(proj);
		components.layers.addLayer(layer);
		PointStyle pointStyle = new PointStyle(bitmap(), 0xffff0000, 10);
		Point point = new Point(at(0, 0), null, pointStyle, null);
		// Edges of about 223.6 and 50.3 units, with a texture taller than a pixel
		Line line = new Line(Arrays.asList(at(-200, -100), at(0, 0), at(50.3, 0)), null, new LineStyle(bitmap(), 0xff0000ff, 10, 0, null), null);
		Polygon polygon = new Polygon(Arrays.asList(at(-100, -100), at(100, -100), at(0, 100)), null, null,
				new PolygonStyle(0xff00ff00, null), null);
		layer.add(point);
		// At 100000, 100000 internal this point is outside the zoom 10 view and is culled, leaving
		// three of the four elements.
		layer.add(new Point(at(100000, 100000), null, pointStyle, null));
		layer.add(line);
		layer.add(polygon);
		frameUntil(() -> shows(layer, 3));
		assertEquals(new HashSet<Object>(Arrays.asList(point, line, polygon)), new HashSet<Object>(layer.getVisibleElements()));
		// One draw call each for the point, the line and the polygon.
		assertEquals(3, draws());

		// The line's pattern runs on across its vertex
		List<float[]> texCoords = new ArrayList<float[]>();
		// A dynamic proxy over GL11 copies each glTexCoordPointer buffer from its current
		// position, then passes every call on to the stub unchanged.
		renderer.onDrawFrame((GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class }, (proxy, method, args) -> {
			if (method.getName().equals("glTexCoordPointer")) {
				FloatBuffer buffer = ((FloatBuffer) args[3]).duplicate();
				texCoords.add(new float[buffer.remaining()]);
				buffer.get(texCoords.get(texCoords.size() - 1));
			}
			return method.invoke(gl, args);
		}));
		// Six u, v pairs an edge; v at the first edge's end and at the second's start
		float[] lineTexCoords = texCoords.stream().filter(t -> t.length == 24).findFirst().get();
		double step = lineTexCoords[5] - lineTexCoords[13];
		// A whole-number difference, within 0.001, means the texture repeats line up across the
		// shared vertex.
		assertEquals(0, step - Math.rint(step), 1e-3);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void overlappingTextHiddenAndShownOneDrawn() throws Exception {
		renderer.setZoom(10, 0);
		start();
		renderer.onStartMapping();
		TextLayer layer = new TextLayer(proj);
		components.layers.addLayer(layer);
		// The fourth argument false forbids overlap for both texts.
		TextStyle style = new TextStyle(0xff000000, Typeface.DEFAULT, 20, false, 0, 2, 0, 0, 0, 0, 0);
		// Only 10 internal units apart, the two labels overlap at zoom 10.
		Text a = new Text(at(0, 0), "Helsinki", style, null), b = new Text(at(10, 10), "Espoo", style, null);
		layer.add(a);
		layer.add(b);
		// draws serves as the condition, so each poll draws one more frame.
		frameUntil(() -> draws() > 0);
		assertTrue(shows(layer, 2));
		// Exactly one of the two is marked visible.
		assertNotEquals(a.getInternalState().textVisible, b.getInternalState().textVisible);
		// Only the visible text is drawn, with one call.
		assertEquals(1, draws());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void markersAndPolygon3DDrawnWithSelectedLabel() throws Exception {
		renderer.setZoom(10, 0);
		start();
		renderer.onStartMapping();
		VectorLayer<Marker> markers = new VectorLayer<Marker>(proj);
		Polygon3DLayer buildings = new Polygon3DLayer(proj);
		components.layers.addLayer(markers);
		components.layers.addLayer(buildings);
		Marker marker = new Marker(at(0, 0), new Label("Shop"), new MarkerStyle(bitmap(), 0xffffffff, 10), null);
		Polygon3D building = new Polygon3D(Arrays.asList(at(-100, -100), at(100, -100), at(0, 100)), 20, new Label("Hall"),
				new PolygonStyle(0xff888888, null), null);
		markers.add(marker);
		buildings.add(building);
		frameUntil(() -> shows(markers, 1) && shows(buildings, 1));
		// One draw for the marker and one for the building.
		assertEquals(2, draws());
		// The label at the marker's click position, then at Polygon3DRenderer's label position
		renderer.selectVectorElement(marker);
		assertSame(marker, renderer.getSelectedVectorElement());
		// Selection adds one draw call for the label.
		assertEquals(3, draws());
		renderer.selectVectorElement(building);
		// Selecting the building keeps three calls: its label replaces the marker's.
		assertEquals(3, draws());
		renderer.deselectVectorElement();
		// Deselecting returns to two calls.
		assertEquals(2, draws());
	}

	@Test
	public void backgroundModesDrawAndCaptureHasViewSize() {
		start();
		// With default options nothing is drawn.
		assertEquals(0, draws());
		options.setBackgroundImageDrawMode(Options.DRAW_BITMAP);
		options.setBackgroundImageBitmap(bitmap());
		assertEquals(1, draws());
		// A colour plane adds a call without any bitmap.
		options.setBackgroundPlaneDrawMode(Options.DRAW_COLOR);
		assertEquals(2, draws());
		options.setBackgroundPlaneDrawMode(Options.DRAW_BITMAP);
		options.setBackgroundPlaneBitmap(bitmap());
		options.setSkyDrawMode(Options.DRAW_BITMAP);
		options.setSkyBitmap(bitmap());
		// Three draws and three live textures, one texture per bitmap in use.
		assertEquals(3, draws());
		assertEquals(3, gl.liveTextures().size());

		// No capture exists before one is requested.
		assertNull(renderer.getScreenCapture());
		// The capture follows the current surface size, 640 x 400 after this resize, not the 800 x
		// 480 set by start.
		renderer.onSurfaceChanged(gl, 640, 400);
		renderer.requestScreenCapture();
		renderer.onDrawFrame(gl);
		Bitmap capture = renderer.getScreenCapture();
		assertEquals(640, capture.getWidth());
		assertEquals(400, capture.getHeight());
	}

	@Test
	public void stereoModeDrawsBothEyes() {
		// The default renderer is stopped here because it is about to be replaced, and the @After
		// hook stops only the one held in the field.
		renderer.onStopMapping();
		// setRenderMode returns true when it takes effect; fetching the renderer again then yields
		// the stereo type.
		assertTrue(options.setRenderMode(Options.STEREO_RENDERMODE));
		renderer = components.mapRenderers.getMapRenderer();
		assertTrue(renderer instanceof MapRenderer3DFlatStereo);
		// requestRender does nothing, so frames come only from the test's own calls.
		renderer.setView(new GLSurfaceView(RuntimeEnvironment.getApplication()) {
			@Override
			public void requestRender() {
			}
		});
		// A renderer with a view is kept
		assertFalse(options.setRenderMode(Options.NORMAL_RENDERMODE));
		start();
		options.setBackgroundImageDrawMode(Options.DRAW_BITMAP);
		options.setBackgroundImageBitmap(bitmap());
		// Two draws: the background image once for each eye.
		assertEquals(2, draws());
		// Each eye sets its half of the landscape surface and restores the whole
		assertEquals(4, gl.count("glViewport"));
	}
}
