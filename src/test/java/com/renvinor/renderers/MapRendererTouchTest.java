/*
 * Feeds hand-built MotionEvents to a MapRenderer drawn on a StubGL and checks the camera and
 * listener results of drags, two-finger zoom, rotate and tilt, taps, long presses, double taps,
 * flings and setLookAtParams. The time field is each gesture's down time; tap, twoFingers and
 * fling advance it by 1000 ms, and each event of a gesture sits dt ms after it. setUp gives an 800
 * x 480 surface at zoom 10 with one frame drawn, and tearDown stops mapping.
 */
package com.renvinor.renderers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.ViewConfiguration;

import com.renvinor.components.Components;
import com.renvinor.components.MapPos;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.VectorElement;
import com.renvinor.projections.Projection;
import com.renvinor.stubs.StubGL;
import com.renvinor.style.MarkerStyle;
import com.renvinor.ui.MapListener;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapRendererTouchTest {
	/**
	 * ACTION_POINTER_DOWN with pointer index 1 packed into the index bits marks the second finger
	 * going down; POINTER2_UP marks it lifting.
	 */
	private static final int POINTER2_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	private static final int POINTER2_UP = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	private final Components components = new Components();
	private final MapRenderer renderer = components.mapRenderers.getMapRenderer();
	/**
	 * Positions built from WGS84 in this projection share units with the click coordinates the
	 * listener receives.
	 */
	private final Projection proj = components.layers.getBaseProjection();
	private final StubGL gl = StubGL.create();
	/**
	 * Down time of the current gesture in ms; it only grows, starting at 1000.
	 */
	private long time = 1000;

	/** Records clicks as {element or null, x, y, longClick}. */
	static class Recorder extends MapListener {
		final List<Object[]> clicks = new ArrayList<Object[]>();

		@Override
		public void onVectorElementClicked(VectorElement element, double x, double y, boolean longClick) {
			clicks.add(new Object[] { element, x, y, longClick });
		}

		@Override
		public void onMapClicked(double x, double y, boolean longClick) {
			clicks.add(new Object[] { null, x, y, longClick });
		}

		@Override
		public void onMapMoved() {
		}

		@Override
		public void onBackgroundTasksStarted() {
		}

		@Override
		public void onBackgroundTasksFinished() {
		}
	}

	@Before
	public void setUp() {
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		renderer.setZoom(10, 0);
		renderer.onDrawFrame(gl);
	}

	@After
	public void tearDown() {
		renderer.onStopMapping();
	}

	/** Sends an event at time + dt with one pointer per (x, y) pair. */
	private void touch(int action, long dt, float... xy) {
		// Pointer ids follow pair order, so the first pair is always pointer 0 and stays the same
		// finger from event to event.
		int n = xy.length / 2;
		PointerProperties[] props = new PointerProperties[n];
		PointerCoords[] coords = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Meta and button state, device, edge flags, source and flags are zero, and the x and y
		// precisions are 1; the event is recycled once onTouchEvent returns.
		MotionEvent event = MotionEvent.obtain(time, time + dt, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		renderer.onTouchEvent(event);
		event.recycle();
	}

	/** A tap or hold of holdMs at (x, y), well after the last gesture. */
	private void tap(float x, float y, long holdMs) {
		time += 1000;
		touch(MotionEvent.ACTION_DOWN, 0, x, y);
		touch(MotionEvent.ACTION_UP, holdMs, x, y);
	}

	/** Two taps at the centre 100 ms apart. */
	private void doubleTap() {
		tap(400, 240, 50);
		// Reuses the first tap's down time, so this tap goes down 150 ms after it, 100 ms after
		// its release at 50 ms.
		touch(MotionEvent.ACTION_DOWN, 150, 400, 240);
		touch(MotionEvent.ACTION_UP, 200, 400, 240);
	}

	/** Two fingers put down at from (x0, y0, x1, y1), moved to to and lifted. */
	private void twoFingers(float[] from, float[] to) {
		time += 1000;
		touch(MotionEvent.ACTION_DOWN, 0, from[0], from[1]);
		// The move carries both pointers; after POINTER2_UP the first finger lifts where its to
		// pair put it.
		touch(POINTER2_DOWN, 10, from);
		touch(MotionEvent.ACTION_MOVE, 30, to);
		touch(POINTER2_UP, 40, to);
		touch(MotionEvent.ACTION_UP, 50, to[0], to[1]);
	}

	/** Draws frames until done or maxMs pass. */
	private void frames(long maxMs, BooleanSupplier done) throws InterruptedException {
		// The body runs at least once, so frames(400, () -> false) simply draws frames for 400 ms.
		long end = System.currentTimeMillis() + maxMs;
		do {
			renderer.onDrawFrame(gl);
			Thread.sleep(5);
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
	}

	private MapPos internal(double lon, double lat) {
		MapPos p = proj.fromWgs84(lon, lat);
		return proj.toInternal(p.x, p.y);
	}

	private static void assertPos(MapPos expected, MapPos actual, double delta) {
		assertEquals(expected.x, actual.x, delta);
		assertEquals(expected.y, actual.y, delta);
	}

	@Test
	public void dragKeepsGroundUnderFingerAndTwoFingersZoomRotateAndTilt() {
		// Drag under a rotated, tilted camera: the ground point that starts under (400, 300) must
		// end under (450, 200).
		renderer.setRotation(20, 0);
		renderer.setTilt(60, 0);
		MapPos focus = renderer.getFocusPoint();
		MapPos from = renderer.screenToWorld(400, 300), to = renderer.screenToWorld(450, 200);
		touch(MotionEvent.ACTION_DOWN, 0, 400, 300);
		touch(MotionEvent.ACTION_MOVE, 20, 430, 260);
		touch(MotionEvent.ACTION_MOVE, 40, 450, 200);
		touch(MotionEvent.ACTION_UP, 300, 450, 200);
		assertPos(from, renderer.screenToWorld(450, 200), 0.01);
		// The focus shifts by from - to, the ground difference between start and end.
		assertPos(new MapPos(focus.x + from.x - to.x, focus.y + from.y - to.y), renderer.getFocusPoint(), 0.01);

		renderer.setRotation(0, 0);
		renderer.setTilt(90, 0);
		float[] flat = { 300, 240, 500, 240 };
		// Spreading the fingers from 200 to 400 pixels about the centre doubles the scale: zoom 10
		// becomes 11, with no rotation.
		twoFingers(flat, new float[] { 200, 240, 600, 240 });
		assertEquals(11, renderer.getZoom(), 1e-4);
		assertEquals(0, renderer.getRotation(), 1e-4);
		// Turned 30 degrees about the screen centre (the focus): the ground under each finger follows it
		float c = 100 * (float) Math.cos(Math.PI / 6);
		// Fingers 100 pixels from (400, 240), turned 30 degrees: y is 240 ∓ 50 and x is 400 ∓
		// 100·cos 30° ≈ 86.6.
		float[] turned = { 400 - c, 190, 400 + c, 290 };
		MapPos ground = renderer.screenToWorld(300, 240);
		twoFingers(flat, turned);
		assertEquals(30, renderer.getRotation(), 1e-3);
		assertEquals(11, renderer.getZoom(), 1e-4);
		assertPos(ground, renderer.screenToWorld(turned[0], turned[1]), 0.01);
		// With rotation locked, the same turn leaves 30.
		components.constraints.setRotatable(false);
		twoFingers(flat, turned);
		assertEquals(30, renderer.getRotation(), 1e-3);

		// Both fingers 50 pixels up tilt from straight down (90) to 80; far up stops at the range minimum 30
		twoFingers(flat, new float[] { 300, 190, 500, 190 });
		assertEquals(80, renderer.getTilt(), 1e-3);
		// Both fingers move 450 pixels up.
		twoFingers(new float[] { 300, 460, 500, 460 }, new float[] { 300, 10, 500, 10 });
		assertEquals(30, renderer.getTilt(), 1e-3);
		// Parallel movement changes tilt only; zoom stays 11.
		assertEquals(11, renderer.getZoom(), 1e-4);
	}

	@Test
	public void clicksReachListenerInBaseProjectionAndSelectMarkers() throws InterruptedException {
		Recorder listener = new Recorder();
		components.options.setMapListener(listener);
		// place is in base-projection units, which the listener reports; focus is the same spot in
		// internal units, which setFocusPoint takes.
		MapPos place = proj.fromWgs84(24.94, 60.17), focus = internal(24.94, 60.17);
		renderer.setFocusPoint(focus.x, focus.y, 0);
		VectorLayer<Marker> layer = new VectorLayer<Marker>(proj);
		Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		// 10 km east in EPSG3857 metres: about 85 pixels right of the centre at zoom 10
		Marker marker = new Marker(new MapPos(place.x + 10000, place.y), null, new MarkerStyle(bitmap, 0xffffffff, 0), null);
		layer.add(marker);
		components.layers.addLayer(layer);
		renderer.onStartMapping();
		// Waits up to 5 s for the marker to be among the visible elements before tapping it.
		frames(5000, () -> layer.getVisibleElements() != null && layer.getVisibleElements().contains(marker));
		assertTrue(layer.getVisibleElements().contains(marker));

		// The marker's internal position turned into pixels gives where to tap.
		MapPos onMarker = renderer.worldToScreen(marker.getInternalState().mapPos.x, marker.getInternalState().mapPos.y, 0);
		// Expected calls in order: a click on the marker at its own position, a map click at the
		// centre, then a long click there; x and y are in base-projection units and match within
		// one unit.
		Object[][] expected = { { marker, place.x + 10000, place.y, false }, { null, place.x, place.y, false },
				{ null, place.x, place.y, true } };
		tap((float) onMarker.x, (float) onMarker.y, 50);
		renderer.onDrawFrame(gl);
		assertSame(marker, renderer.getSelectedVectorElement());
		// A tap on empty map clears the selection.
		tap(400, 240, 50);
		renderer.onDrawFrame(gl);
		assertNull(renderer.getSelectedVectorElement());
		// Holding past the long-press timeout reports longClick true.
		tap(400, 240, ViewConfiguration.getLongPressTimeout() + 100);
		renderer.onDrawFrame(gl);
		assertEquals(expected.length, listener.clicks.size());
		for (int i = 0; i < expected.length; i++) {
			Object[] call = listener.clicks.get(i);
			assertSame(expected[i][0], call[0]);
			assertEquals((double) expected[i][1], (double) call[1], 1);
			assertEquals((double) expected[i][2], (double) call[2], 1);
			assertEquals(expected[i][3], call[3]);
		}
	}

	@Test
	public void doubleTapZoomsInByOneOnlyWhenEnabled() throws InterruptedException {
		// Double-click zoom is off until set, so the double tap changes nothing over 400 ms of
		// frames.
		doubleTap();
		frames(400, () -> false);
		assertEquals(10, renderer.getZoom(), 1e-4);

		components.options.setDoubleClickZoomIn(true);
		doubleTap();
		// Once enabled, the zoom does not jump but animates to 11 over frames.
		assertEquals(10, renderer.getZoom(), 1e-4);
		frames(2000, () -> renderer.getZoom() >= 11 - 1e-4);
		assertEquals(11, renderer.getZoom(), 1e-4);
	}

	/** A drag of 100 pixels right released while moving; returns the focus at release. */
	private MapPos fling() {
		time += 1000;
		// Moves of 50 pixels every 16 ms, released at 40 ms, leave the gesture still moving when
		// lifted.
		touch(MotionEvent.ACTION_DOWN, 0, 400, 240);
		touch(MotionEvent.ACTION_MOVE, 16, 450, 240);
		touch(MotionEvent.ACTION_MOVE, 32, 500, 240);
		touch(MotionEvent.ACTION_UP, 40, 500, 240);
		return renderer.getFocusPoint();
	}

	@Test
	public void flingGoesOnAndStopsOnlyWithKineticPanning() {
		// Without kinetic panning the focus stays where it was released.
		MapPos released = fling();
		for (int i = 0; i < 5; i++) {
			renderer.onDrawFrame(gl);
		}
		assertPos(released, renderer.getFocusPoint(), 0);

		components.options.setKineticPanning(true);
		released = fling();
		MapPos last = released, now;
		int moving = 0;
		// Counts frames until the focus stops changing, up to 1000. More than 10 moving frames
		// shows a gradual slowdown, and fewer than 1000 shows that it ends.
		for (int i = 0; i < 1000; i++, last = now) {
			renderer.onDrawFrame(gl);
			now = renderer.getFocusPoint();
			if (now.x == last.x && now.y == last.y) {
				break;
			}
			moving++;
		}
		assertTrue("moved in " + moving + " frames", moving > 10 && moving < 1000);
		// Dragging right moves the focus left, and the move goes on that way
		assertTrue(last.x < released.x - 100);
		// The drag was horizontal, so y never changes.
		assertEquals(released.y, last.y, 1e-6);
	}

	@Test
	public void lookAtParamsSetFocusAndFlyThere() throws InterruptedException {
		// Latitude comes before longitude; then zoom 12 and tilt 60. Judging by the two calls, the
		// sixth argument chooses between setting at once (false) and flying there (true).
		renderer.setLookAtParams(60.17, 24.94, 0, 12, 60, false, true, false);
		MapPos helsinki = internal(24.94, 60.17);
		assertPos(helsinki, renderer.getFocusPoint(), 1e-6);
		assertEquals(12, renderer.getZoom(), 1e-4);
		assertEquals(60, renderer.getTilt(), 1e-4);

		MapPos tallinn = internal(24.75, 59.44);
		renderer.setLookAtParams(59.44, 24.75, 0, 14, 90, true, true, false);
		// Right after the animated call the focus has not yet moved.
		assertPos(helsinki, renderer.getFocusPoint(), 1e-6);
		// On the way it passes points between the two places
		double full = Math.hypot(helsinki.x - tallinn.x, helsinki.y - tallinn.y);
		boolean[] between = { false };
		// Frames run until the focus reaches Tallinn at zoom 14; between records any focus more
		// than one unit from Tallinn and closer than the full distance less one, that is, a point
		// on the way.
		frames(3000, () -> {
			MapPos f = renderer.getFocusPoint();
			double d = Math.hypot(f.x - tallinn.x, f.y - tallinn.y);
			between[0] |= d > 1 && d < full - 1;
			return d <= 1e-6 && renderer.getZoom() == 14;
		});
		assertTrue(between[0]);
		assertPos(tallinn, renderer.getFocusPoint(), 1e-6);
		assertEquals(14, renderer.getZoom(), 1e-4);
		assertEquals(90, renderer.getTilt(), 1e-4);
	}
}
