/*
 * Checks TextPlacementGenerator with a fixed straight-down camera built by hand, so no renderer
 * runs. add registers each text with a TextLayer and activates its style for ZOOM before any
 * generator sees it. The generator then accepts or refuses texts by overlap with those already
 * placed, and fitAndAdd positions text along a base line.
 */
package com.renvinor.renderers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import com.renvinor.components.CameraState;
import com.renvinor.components.MapPos;
import com.renvinor.components.Vector;
import com.renvinor.geometry.Text;
import com.renvinor.projections.EPSG3857;
import com.renvinor.projections.Projection;
import com.renvinor.style.TextStyle;
import com.renvinor.utils.Matrix;
import com.renvinor.vectorlayers.TextLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextPlacementGeneratorTest {
  private static final int ZOOM = 10;
  private final TextLayer layer = new TextLayer(new EPSG3857());
  private final Projection proj = layer.getProjection();

  /** A camera 5000 units above the origin looking straight down; it sees -5000..5000. */
  private static CameraState camera() {
    double[] modelview = new double[16];
    Matrix.setLookAtM(modelview, 0, 0, 5000, 0, 0, 0, 0, 1, 0);
    float[] projection = new float[16];
    Matrix.frustumReinitializeM(projection, -1, 1, -1, 1, 1, 10000);
    return new CameraState(new MapPos(0, 0, 5000), new Vector(0, 1, 0), modelview, projection, 0, 90, ZOOM);
  }

  private Text add(Text text) {
    layer.add(text);
    text.setActiveStyle(ZOOM);
    return text;
  }

  /** A text about 250 x 80 internal units at ZOOM, centred at (x, y) internal. */
  private Text text(double x, double y, boolean allowOverlap) {
    TextStyle style = new TextStyle(0xff000000, Typeface.DEFAULT, 20, allowOverlap, 0, 2, 0, 0, 0, 0, 0);
    return add(new Text(proj.fromInternal(x, y), "Helsinki", style, null));
  }

  @Test
  public void overlappingTextRefusedUnlessBothAllowOverlap() {
    TextPlacementGenerator generator = new TextPlacementGenerator(camera());
    // The second text, 10 units off, overlaps the first and is refused; one 3000 units up clears
    // the text's height of about 80 and is accepted.
    assertTrue(generator.add(text(0, 0, false)));
    assertFalse(generator.add(text(10, 10, false)));
    assertTrue(generator.add(text(0, 3000, false)));

    // clear forgets the texts placed so far, so the next round starts empty.
    generator.clear();
    assertTrue(generator.add(text(0, 0, true)));
    // An overlap is refused when either text forbids it; here the first allows it but the new one
    // does not.
    assertFalse(generator.add(text(10, 10, false)));
    // Accepted when both allow overlap.
    assertTrue(generator.add(text(10, 10, true)));
  }

  @Test
  public void textOnBaseLinePlacedAlongIt() {
    TextStyle style = new TextStyle(0xff000000, Typeface.DEFAULT, 20, false, 0, 2, 0, 0, 0, 0, 0);
    // Runs from (1000, -1000) to (3000, 1000) internal: midpoint (2000, 0) and slope 1, hence 45
    // degrees.
    Text.BaseLine line = new Text.BaseLine(Arrays.asList(proj.fromInternal(1000, -1000), proj.fromInternal(3000, 1000)));
    Text text = add(new Text(line, "Road", style, null));

    // fitAndAdd puts the text at the line's midpoint and turns it to the line's direction.
    assertTrue(new TextPlacementGenerator(camera()).fitAndAdd(text));
    Text.TextInternalState state = text.getInternalState();
    assertEquals(2000, state.mapPos.x, 1e-6);
    assertEquals(0, state.mapPos.y, 1e-6);
    assertEquals(45, state.rotationDeg, 1e-3);
  }
}
