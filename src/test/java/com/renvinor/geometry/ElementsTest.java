/*
 * Checks the internal state that layers compute for vector elements once they are added: positions
 * in EPSG3857 internal units, envelopes, line edges, polygon triangles and outlines, extruded 3D
 * polygons, model transforms with proxies, text measurement and styles chosen by zoom. Each test
 * adds elements given in projected metres to a layer and compares the state with values worked out
 * from S, the internal units per metre. The last test culls with a fixed camera to see which
 * elements and styles each zoom selects.
 */
package com.renvinor.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.renvinor.components.CameraState;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.Vector;
import com.renvinor.nmlpackage.NMLPackage;
import com.renvinor.projections.EPSG3857;
import com.renvinor.style.LineStyle;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.style.TextStyle;
import com.renvinor.utils.Matrix;
import com.renvinor.vectorlayers.GeometryLayer;
import com.renvinor.vectorlayers.Polygon3DLayer;
import com.renvinor.vectorlayers.TextLayer;
import com.renvinor.vectorlayers.VectorLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElementsTest {
  /** EPSG3857 internal units per metre */
  private static final double S = 1000000 / (2 * 20037508.34);
  /**
   * Elements are given in projected metres, and this projection turns them into internal units
   */
  private final EPSG3857 proj = new EPSG3857();
  private final Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
  /**
   * Fill only, with no outline style
   */
  private final PolygonStyle polygonStyle = new PolygonStyle(0xff00ff00, null);

  private static MapPos m(double x, double y) {
    return new MapPos(x, y);
  }

  /**
   * Both coordinates must match to within 1e-6 internal units
   */
  private static void assertPos(double x, double y, double ax, double ay) {
    assertEquals(x, ax, 1e-6);
    assertEquals(y, ay, 1e-6);
  }

  /**
   * Checks the envelope's minimum corner, then its maximum corner
   */
  private static void assertEnvelope(double minX, double maxX, double minY, double maxY, Envelope e) {
    assertPos(minX, minY, e.minX, e.minY);
    assertPos(maxX, maxY, e.maxX, e.maxY);
  }

  @Test
  public void markerPointAndTextStates() {
    VectorLayer<VectorElement> layer = new VectorLayer<VectorElement>(proj);
    Marker marker = new Marker(m(1e6, 2e6), null, new MarkerStyle(bitmap, 0xffffffff, 8), null);
    layer.add(marker);
    // 1e6 m is 1e6 * S, about 24953 internal units; a single position's envelope shrinks to that
    // point
    assertPos(1e6 * S, 2e6 * S, marker.getInternalState().mapPos.x, marker.getInternalState().mapPos.y);
    assertEnvelope(1e6 * S, 1e6 * S, 2e6 * S, 2e6 * S, marker.getInternalState().envelope);
    // A change of position reaches the state through the layer
    marker.setMapPos(m(-3e6, 0));
    assertPos(-3e6 * S, 0, marker.getInternalState().mapPos.x, marker.getInternalState().mapPos.y);
    // Added again, it is held once, and one remove takes it out
    layer.add(marker);
    assertEquals(Arrays.asList(marker), layer.getAll());
    layer.remove(marker);
    assertTrue(layer.getAll().isEmpty());

    GeometryLayer geometryLayer = new GeometryLayer(proj);
    Point point = new Point(m(-1e6, 5e5), null, new PointStyle(bitmap, 0xffffffff, 8), null);
    geometryLayer.add(point);
    // Points keep their position as separate mapPosX and mapPosY fields
    assertPos(-1e6 * S, 5e5 * S, point.getInternalState().mapPosX, point.getInternalState().mapPosY);

    TextLayer textLayer = new TextLayer(proj);
    Text text = new Text(m(4e6, -2e6), "Helsinki", new TextStyle(0xff000000, Typeface.DEFAULT, 20, false, 0, 2, 0, 0, 0, 0, 0), null);
    textLayer.add(text);
    // Zoom 10 sets the style before the measurements below are read
    text.setActiveStyle(10);
    Text.TextInternalState state = text.getInternalState();
    assertPos(4e6 * S, -2e6 * S, state.mapPos.x, state.mapPos.y);
    // Measured text of 20 px, in internal units (px * 3000)
    assertTrue(state.textWidth > 40 * 3000 && state.textWidth > state.textHeight);
    assertTrue(state.textHeight > 20 * 3000);
    Bitmap textBitmap = state.getTextureInfo().bitmap;
    // Scaled back to pixels by 3000, the measured size fits inside the texture bitmap
    assertTrue(textBitmap.getWidth() >= state.textWidth / 3000 && textBitmap.getHeight() >= state.textHeight / 3000);
  }

  @Test
  public void modelStateAndProxyFollowingItsStyle() {
    // Model bounds in metres: x from -1 to 1, y from -2 to 2, z from 0 to 3
    NMLPackage.Bounds3 bounds = NMLPackage.Bounds3.newBuilder()
        .setMin(NMLPackage.Vector3.newBuilder().setX(-1).setY(-2).setZ(0))
        .setMax(NMLPackage.Vector3.newBuilder().setX(1).setY(2).setZ(3)).build();
    NMLPackage.Model data = NMLPackage.Model.newBuilder().setId("m").setBounds(bounds).build();
    StyleSet<ModelStyle> proxyStyles = new StyleSet<ModelStyle>();
    ModelStyle proxyStyle = new ModelStyle(0xff00ff00);
    proxyStyles.setZoomStyle(10, proxyStyle);
    // The proxy's only style starts at zoom 10, so below that zoom it has none
    NMLModel.Proxy proxy = new NMLModel.Proxy(m(0, 0), null, proxyStyles, null);
    Map<Integer, NMLModel.Proxy> proxyMap = Collections.singletonMap(1, proxy);
    NMLModel model = new NMLModel(new MapPos(1e6, 0, 5), null, new StyleSet<ModelStyle>(new ModelStyle(0xffffffff)),
        data, proxyMap, 7, new long[0], null);
    VectorLayer<VectorElement> layer = new VectorLayer<VectorElement>(proj);
    layer.add(model);
    layer.add(proxy);

    NMLModel.NMLModelInternalState state = model.getInternalState();
    assertPos(1e6 * S, 0, state.mapPos.x, state.mapPos.y);
    // Height passes through unscaled
    assertEquals(5, state.mapPos.z, 0);
    // At the equator a metre of the model is S internal units; the envelope holds its bounds
    assertEnvelope(1e6 * S - S, 1e6 * S + S, -2 * S, 2 * S, state.envelope);
    // The first diagonal entry scales metres by S, and entry 12, the x translation in a
    // column-major 4x4 matrix, is 0 because the position is kept in mapPos
    assertEquals(S, state.localTransform[0], 1e-6);
    assertEquals(0, state.localTransform[12], 0);

    // Styling the model reaches its proxy: zoom 10 gives the proxy's style, zoom 9 is below its
    // first zoom and leaves null
    model.setActiveStyle(10);
    assertSame(proxyStyle, proxy.getInternalState().activeStyle);
    model.setActiveStyle(9);
    assertNull(proxy.getInternalState().activeStyle);
  }

  @Test
  public void lineAndPolygonEdgesAndTriangles() {
    GeometryLayer layer = new GeometryLayer(proj);
    // Three points give two edges
    Line line = new Line(Arrays.asList(m(0, 0), m(1e6, 1e6), m(1e6, 0)), null,
        new LineStyle(bitmap, 0xffffffff, 8, 0, null), null);
    layer.add(line);
    List<Line.EdgeInfo> edges = line.getInternalState().edges;
    assertEquals(2, edges.size());
    assertPos(1e6 * S, 1e6 * S, edges.get(1).mapPosX1, edges.get(1).mapPosY1);
    assertPos(1e6 * S, 0, edges.get(1).mapPosX2, edges.get(1).mapPosY2);
    // The edge's direction less 90 degrees
    assertEquals(-45, edges.get(0).rotationDeg, 1e-3);
    // Edge 1 runs straight down, at -90 degrees, and less 90 gives -180; edge 0 at 45 gives -45
    assertEquals(-180, edges.get(1).rotationDeg, 1e-3);

    // An L of 3e12 m2 with a hole of 0.16e12 m2; the ring is left open
    List<MapPos> shell = Arrays.asList(m(1e6, 1e6), m(3e6, 1e6), m(3e6, 2e6), m(2e6, 2e6), m(2e6, 3e6), m(1e6, 3e6));
    List<MapPos> hole = Arrays.asList(m(1.2e6, 1.2e6), m(1.6e6, 1.2e6), m(1.6e6, 1.6e6), m(1.2e6, 1.6e6));
    Polygon polygon = new Polygon(shell, Collections.singletonList(hole), null, polygonStyle, null);
    layer.add(polygon);
    Polygon.PolygonInternalState state = polygon.getInternalState();
    // The origin matches the shell's first corner, which is also its lowest
    assertPos(1e6 * S, 1e6 * S, state.originPosX, state.originPosY);
    float[] v = state.vertices;
    // min and max start at 0, which the origin-relative vertices reach at the origin corner
    double area = 0, minX = 0, maxX = 0;
    // Each triangle takes 9 floats, three x, y, z vertices; half the 2D cross product of its two
    // edges from the first vertex is a signed area, positive when counter-clockwise
    for (int i = 0; i < v.length; i += 9) {
      area += ((v[i + 3] - v[i]) * (v[i + 7] - v[i + 1]) - (v[i + 4] - v[i + 1]) * (v[i + 6] - v[i])) / 2;
      for (int j = i; j < i + 9; j += 3) {
        minX = Math.min(minX, v[j]);
        maxX = Math.max(maxX, v[j]);
      }
    }
    // Counter-clockwise triangles covering the area but not the notch or the hole
    double expected = 2.84e12 * S * S;
    // Relative tolerance, since the vertices are floats
    assertEquals(expected, area, expected * 1e-5);
    // Vertices are relative to the origin
    assertEquals(0, minX, 0);
    // The shell reaches 2e6 m east of its origin
    assertEquals(2e6 * S, maxX, 1e-2);
    // Outline edges of both rings, each closed
    assertEquals(10, state.edges.size());
    Line.EdgeInfo closing = state.edges.get(5);
    assertPos(1e6 * S, 3e6 * S, closing.mapPosX1, closing.mapPosY1);
    assertPos(1e6 * S, 1e6 * S, closing.mapPosX2, closing.mapPosY2);
    assertPos(1.2e6 * S, 1.2e6 * S, state.edges.get(9).mapPosX2, state.edges.get(9).mapPosY2);
    // The envelope is the shell's, hole aside
    assertEnvelope(1e6 * S, 3e6 * S, 1e6 * S, 3e6 * S, state.envelope);
  }

  @Test
  public void polygon3DWallsAndRoof() {
    Polygon3DLayer layer = new Polygon3DLayer(proj);
    // A clockwise square footprint, 50 km high
    Polygon3D polygon = new Polygon3D(Arrays.asList(m(1e6, 1e6), m(1e6, 2e6), m(2e6, 2e6), m(2e6, 1e6)), 5e4f, null,
        polygonStyle, null);
    layer.add(polygon);
    Polygon3D.Polygon3DInternalState state = polygon.getInternalState();
    // Roof height in internal units
    float h = (float) (5e4 * S);
    double halfSide = 0.5e6 * S;
    // The label sits over the footprint's centre, on the roof
    assertPos(1e6 * S + halfSide, 1e6 * S + halfSide, state.labelMapPos.x, state.labelMapPos.y);
    assertEquals(h, state.labelMapPos.z, 1e-3);

    // Vertices are relative to the first corner, so the centre is at (halfSide, halfSide)
    float[] v = state.vertices;
    // One colour value per vertex float, so colors[i] lines up with the triangle starting at v[i]
    assertEquals(v.length, state.colors.length);
    double roofArea = 0;
    int walls = 0;
    Set<Float> wallShades = new HashSet<Float>();
    for (int i = 0; i < v.length; i += 9) {
      // Normal of the triangle (counter-clockwise faces)
      double ax = v[i + 3] - v[i], ay = v[i + 4] - v[i + 1], az = v[i + 5] - v[i + 2];
      double bx = v[i + 6] - v[i], by = v[i + 7] - v[i + 1], bz = v[i + 8] - v[i + 2];
      double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
      // All three z at roof height make a roof triangle; nz/2 is its area seen from above, so the
      // sum is positive only when the roof faces up
      if (Math.abs(v[i + 2] - h) < 1e-3 && Math.abs(v[i + 5] - h) < 1e-3 && Math.abs(v[i + 8] - h) < 1e-3) {
        roofArea += nz / 2;
      } else {
        walls++;
        // Walls face away from the centre
        double mx = (v[i] + v[i + 3] + v[i + 6]) / 3 - halfSide, my = (v[i + 1] + v[i + 4] + v[i + 7]) / 3 - halfSide;
        // The normal points the same way as the step from the centre, so the wall faces out
        assertTrue(nx * mx + ny * my > 0);
        assertEquals(0, nz, 1e-3);
        // A wall's shade is read at its triangle's first vertex
        wallShades.add(state.colors[i]);
      }
    }
    // The roof is the full square of side 2 * halfSide
    assertEquals(halfSide * halfSide * 4, roofArea, halfSide * halfSide * 1e-4);
    // Four sides of two triangles each
    assertEquals(8, walls);
    // Walls are not all shaded the same
    assertTrue(wallShades.size() > 1);
  }

  @Test
  public void styleSetByZoomHidesElementBelowFirstZoom() {
    PointStyle low = new PointStyle(bitmap, 0xffffffff, 8);
    PointStyle high = new PointStyle(bitmap, 0xff000000, 8);
    StyleSet<PointStyle> styles = new StyleSet<PointStyle>();
    // Set out of order; the results below pick by zoom, not by the order the styles were set
    styles.setZoomStyle(12, high);
    styles.setZoomStyle(10, low);
    GeometryLayer layer = new GeometryLayer(proj);
    Point near = new Point(m(0, 0), null, styles, null);
    // far lies 1e7 m east, about 249532 internal units, well outside the view, so culling drops it
    Point far = new Point(m(1e7, 0), null, styles, null);
    layer.add(near);
    layer.add(far);
    // The view spans 1000 internal units either side of the origin
    Envelope view = new Envelope(-1000, 1000, -1000, 1000);

    // At 9.5, below the first zoom of 10, no style applies and nothing is visible
    layer.calculateVisibleElements(new VectorLayer.CullState(view, camera(9.5f)));
    assertTrue(layer.getVisibleElements().isEmpty());
    // Zoom 11 takes the zoom-10 style, and only near is inside the view
    layer.calculateVisibleElements(new VectorLayer.CullState(view, camera(11)));
    assertEquals(Arrays.asList(near), layer.getVisibleElements());
    assertSame(low, near.getInternalState().activeStyle);
    // Zoom 13 passes 12 and switches to high
    layer.calculateVisibleElements(new VectorLayer.CullState(view, camera(13)));
    assertSame(high, near.getInternalState().activeStyle);
  }

  /**
   * A camera at (0, 0, 5000) over the origin, with only the zoom varied by the callers
   */
  private static CameraState camera(float zoom) {
    double[] modelview = new double[16];
    Matrix.setLookAtM(modelview, 0, 0, 5000, 0, 0, 0, 0, 1, 0);
    float[] projection = new float[16];
    Matrix.frustumReinitializeM(projection, -1, 1, -1, 1, 1, 10000);
    return new CameraState(new MapPos(0, 0, 5000), new Vector(0, 1, 0), modelview, projection, 0, 90, zoom);
  }
}
