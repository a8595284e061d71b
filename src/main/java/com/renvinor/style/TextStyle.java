package com.renvinor.style;

import android.graphics.Typeface;

/**
 * Style of text labels. Orientation 0 lies on the map and tilts with it, 1 faces the camera and
 * turns with the map, 2 faces the camera and is kept upright. Anchors are in half text sizes;
 * offsets are in internal units (pixels * 0.006 * 500000), scaled by zoom like text sizes.
 */
public class TextStyle extends Style {
  public final Typeface font;
  public final float size;
  public final boolean allowOverlap;
  public final int placementPriority;
  public final int orientation;
  /**
   * In half text sizes, so 1 shifts the text by half its size and 2 by its full size.
   */
  public final float anchorX, anchorY;
  /**
   * Offsets are in internal units, so 10 pixels are 10 * 0.006 * 500000 = 30000.
   */
  public final float offset2DX, offset2DY;
  public final float offset3DZ;

  /**
   * Orientation should be 0, 1 or 2 as listed above. No value is checked here.
   */
  public TextStyle(int color, Typeface font, float size, boolean allowOverlap, int placementPriority, int orientation,
      float anchorX, float anchorY, float offset2DX, float offset2DY, float offset3DZ) {
    super(color);
    this.font = font;
    this.size = size;
    this.allowOverlap = allowOverlap;
    this.placementPriority = placementPriority;
    this.orientation = orientation;
    this.anchorX = anchorX;
    this.anchorY = anchorY;
    this.offset2DX = offset2DX;
    this.offset2DY = offset2DY;
    this.offset3DZ = offset3DZ;
  }
}
