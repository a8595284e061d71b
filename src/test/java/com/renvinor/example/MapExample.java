/*
 * Runs the map library end to end under Robolectric, with StubGL as the GL: a base raster layer of
 * labelled tiles, vector layers with a point, a line, a polygon, texts and a marker, a camera over
 * a city, and then two taps. The test calls the renderer's GL callbacks itself, drawing frames
 * until the tiles have reached the texture cache and a text is placed, and then prints what was
 * requested, drawn and visible. Each tile fetch runs as a fetch task and reports back by adding to
 * textureMemoryCache, removing from retrievingTiles and asking for a redraw.
 */
package com.renvinor.example;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.components.MapTile;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.Polygon;
import com.renvinor.geometry.Text;
import com.renvinor.geometry.VectorElement;
import com.renvinor.projections.EPSG3857;
import com.renvinor.projections.Projection;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.renderers.MapRenderer3DFlat;
import com.renvinor.stubs.StubGL;
import com.renvinor.style.LineStyle;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.TextStyle;
import com.renvinor.ui.Label;
import com.renvinor.ui.MapListener;
import com.renvinor.vectorlayers.GeometryLayer;
import com.renvinor.vectorlayers.TextLayer;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The library in its host, as an app runs it: Robolectric plays Android and StubGL the GL thread.
 * Run with {@code mvn -q test -Dtest=MapExample}; it prints what the map did.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapExample {
	/**
	 * One EPSG3857 projection serves every layer and the WGS84 conversions in the printout
	 */
	static final Projection PROJ = new EPSG3857();

	/** The app's base layer: each tile is drawn as its zoom/x/y and delivered from the raster pool. */
	static class LabelTiles extends RasterLayer {
		/**
		 * Full tile id to zoom/x/y name, in request order; synchronizedMap lets fetchTile and the
		 * reads in drawn share it
		 */
		final Map<Long, String> requested = Collections.synchronizedMap(new LinkedHashMap<>());

		LabelTiles() {
			super(PROJ, 0, 19, 1, "app");
		}

		@Override
		public void fetchTile(MapTile tile) {
			// The layer's tile id offset is added, giving the same full id that drawn later reads
			// as fullTileId and looks up in the cache
			long id = getTileIdOffset() + tile.id;
			String name = tile.zoom + "/" + tile.x + "/" + tile.y;
			requested.put(id, name);
			executeFetchTask(() -> {
				Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(0xffeeeedd);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setTextSize(16);
				canvas.drawText(name, 8, 68, paint);
				Components c = getComponents();
				// The bitmap goes to the texture cache, which uploads it on a later frame; then
				// the id leaves retrievingTiles, and a redraw is requested because the view draws
				// only when dirty
				c.textureMemoryCache.add(id, bitmap);
				c.retrievingTiles.remove(id);
				c.mapRenderers.getMapRenderer().requestRenderView();
			});
		}

		@Override
		public void flush() {
		}
	}

	final Components components = new Components();
	final MapRenderer3DFlat renderer = (MapRenderer3DFlat) components.mapRenderers.getMapRenderer();
	final StubGL gl = StubGL.create();
	/**
	 * volatile so that counts written by the listener are seen by the frames loop in tap
	 */
	volatile int clicks;

	/**
	 * Longitude and latitude to projected EPSG3857 coordinates, the ones the elements take
	 */
	static MapPos wgs(double lon, double lat) {
		return PROJ.fromWgs84(lon, lat);
	}

	/**
	 * A projected position back to longitude,latitude with four decimals, for the printout
	 */
	static String lonLat(MapPos projected) {
		MapPos p = PROJ.toWgs84(projected.x, projected.y);
		return String.format("%.4f,%.4f", p.x, p.y);
	}

	/**
	 * A white square used as the image for points, lines and the marker
	 */
	static Bitmap dot(int size) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xffffffff);
		return bitmap;
	}

	@Test
	public void run() throws Exception {
		// The view the renderer draws into
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GLSurfaceView view = new GLSurfaceView(activity);
		view.setRenderer(renderer);
		// With RENDERMODE_WHEN_DIRTY the view draws only on request; here the frames loop draws
		// regardless
		view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		renderer.setView(view);

		// Each callback prints; the two click callbacks also raise clicks, which tap waits on
		components.options.setMapListener(new MapListener() {
			public void onBackgroundTasksStarted() {
				System.out.println("listener: background tasks started");
			}

			public void onBackgroundTasksFinished() {
				System.out.println("listener: background tasks finished");
			}

			public void onVectorElementClicked(VectorElement element, double x, double y, boolean longClick) {
				System.out.println("listener: clicked " + element.userData + " at " + lonLat(new MapPos(x, y)));
				clicks++;
			}

			public void onMapClicked(double x, double y, boolean longClick) {
				System.out.println("listener: map clicked at " + lonLat(new MapPos(x, y)));
				clicks++;
			}

			public void onMapMoved() {
				System.out.println("listener: map moved");
			}
		});

		// Layers: Tallinn old town
		LabelTiles tiles = new LabelTiles();
		components.layers.setBaseLayer(tiles);
		GeometryLayer geometry = new GeometryLayer(PROJ);
		// One line style, used by the line and again as the polygon's outline
		LineStyle lineStyle = new LineStyle(dot(8), 0xff0000ff, 10, 1, null);
		// The last constructor argument is the userData that the listener and the printout show
		geometry.add(new Point(wgs(24.7453, 59.4372), null, new PointStyle(dot(16), 0xffff0000, 20), "point Town Hall"));
		geometry.add(new Line(List.of(wgs(24.7430, 59.4400), wgs(24.7480, 59.4380), wgs(24.7520, 59.4370)), null, lineStyle, "line Pikk street"));
		geometry.add(new Polygon(List.of(wgs(24.7440, 59.4330), wgs(24.7470, 59.4330), wgs(24.7470, 59.4345), wgs(24.7440, 59.4345)),
				null, null, new PolygonStyle(0x8000ff00, lineStyle), "polygon Freedom Square"));
		components.layers.addLayer(geometry);
		TextLayer texts = new TextLayer(PROJ);
		texts.add(new Text(wgs(24.7453, 59.4372), "Tallinn", new TextStyle(0xff000000, Typeface.DEFAULT, 28, false, 2, 2, 0, 0, 0, 0, 0), "text Tallinn"));
		texts.add(new Text(wgs(24.7458, 59.4374), "Vanalinn", new TextStyle(0xff333333, Typeface.DEFAULT, 20, false, 1, 2, 0, 0, 0, 0, 0), "text Vanalinn"));
		components.layers.addLayer(texts);
		VectorLayer<Marker> markers = new VectorLayer<>(PROJ);
		Marker marker = new Marker(wgs(24.7363, 59.4352), new Label("Toompea Castle"), new MarkerStyle(dot(32), 0xffffffff, 40), "marker Toompea");
		markers.add(marker);
		components.layers.addLayer(markers);

		// Camera
		MapPos focus = wgs(24.7420, 59.4360);
		// The renderer takes its focus in internal units, so the projected position goes through
		// toInternal first
		MapPos internal = PROJ.toInternal(focus.x, focus.y);
		renderer.setFocusPoint(internal.x, internal.y, 0);
		renderer.setZoom(14, 0);

		// Mapping starts before the surface callbacks and ends with onStopMapping after the taps
		renderer.onStartMapping();
		// The GL thread: surface, then frames until the tiles have arrived and the texts are placed
		renderer.onSurfaceCreated(gl, null);
		// An 800x480 viewport decides which tiles are visible and so which get requested
		renderer.onSurfaceChanged(gl, 800, 480);
		// Stops once every requested tile is drawn from its own texture, at least one was
		// requested, and some visible text has textVisible; without the non-empty check the first
		// frame would pass at once, since 0 drawn equals 0 requested
		frames(() -> drawn(tiles).size() == tiles.requested.size() && !tiles.requested.isEmpty()
				&& texts.getVisibleElements() != null && texts.getVisibleElements().stream().anyMatch(t -> t.getInternalState().textVisible));

		System.out.println("tiles requested " + tiles.requested.size() + ": " + new ArrayList<>(tiles.requested.values()));
		System.out.println("tiles drawn     " + drawn(tiles).size() + ": " + drawn(tiles));
		// Prints the userData of each vector layer's visible elements as the last frame left them
		for (VectorLayer<VectorElement> layer : components.layers.getVectorLayers()) {
			List<String> names = new ArrayList<>();
			for (VectorElement element : layer.getVisibleElements()) {
				names.add(String.valueOf(element.userData));
			}
			System.out.println("visible in " + layer.getClass().getSimpleName() + ": " + names);
		}
		for (Text text : texts.getVisibleElements()) {
			System.out.println("text " + text.getText() + (text.getInternalState().textVisible ? " shown" : " hidden"));
		}
		MapPos f = renderer.getFocusPoint();
		System.out.println("camera: focus " + lonLat(PROJ.fromInternal(f.x, f.y)) + " zoom " + renderer.getZoom()
				+ " tilt " + renderer.getTilt() + " rotation " + renderer.getRotation());

		// Taps: the marker, then an empty spot
		MapPos m = marker.getInternalState().mapPos, screen = renderer.worldToScreen(m.x, m.y, m.z);
		// The marker's internal position is projected to screen pixels so the tap lands on it;
		// frames run until clicks reaches 1
		tap(1000, (float) screen.x, (float) screen.y, 1);
		System.out.println("selected: " + renderer.getSelectedVectorElement().userData);
		// A spot away from the elements, waited on until clicks reaches 2; the time of 3000 keeps
		// this tap apart from the first
		tap(3000, 700, 400, 2);
		System.out.println("selected: " + renderer.getSelectedVectorElement());
		renderer.onStopMapping();
		// The tiles are still all drawn after the taps
		assertTrue(drawn(tiles).size() == tiles.requested.size());
	}

	/** Draws frames as GLSurfaceView's thread would, until done (bounded). */
	void frames(BooleanSupplier done) throws InterruptedException {
		// At most 500 frames, 10 ms apart, about five seconds; done is checked before each frame,
		// and the loop ends without failing if done never turns true
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			// Called on the test thread, in place of GLSurfaceView's own render thread
			renderer.onDrawFrame(gl);
			Thread.sleep(10);
		}
	}

	void tap(long time, float x, float y, int expectedClicks) throws InterruptedException {
		System.out.println(String.format("tap at %.0f,%.0f", x, y));
		// A down and an up at one spot, 50 ms apart, make a short tap
		renderer.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		renderer.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Frames run so the renderer handles the touch and calls the listener
		frames(() -> clicks == expectedClicks);
	}

	/** The visible tiles drawn from their own texture. */
	List<String> drawn(LabelTiles tiles) {
		List<String> names = new ArrayList<>();
		// visible may be null, which the loop condition treats as no tiles
		List<RasterLayer.TileDrawData> visible = tiles.getVisibleTiles();
		for (int i = 0; visible != null && i < visible.size(); i++) {
			long id = visible.get(i).fullTileId;
			// getWithoutMod is used rather than get, which TextureCachesTest shows marks a texture
			// as used in the frame
			if (components.textureMemoryCache.getWithoutMod(id) != 0 && tiles.requested.containsKey(id)) {
				names.add(tiles.requested.get(id));
			}
		}
		return names;
	}
}
