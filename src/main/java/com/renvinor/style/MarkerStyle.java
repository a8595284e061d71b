package com.renvinor.style;

import android.graphics.Bitmap;

import com.renvinor.components.TextureInfo;

/**
 * Style of markers: an upright, camera-facing image of the bitmap's pixel size.
 */
public class MarkerStyle extends Style {
  public final TextureInfo textureInfo;
  /** Side of the picking square in internal units. */
  public final float pickingSize;

  /**
   * @param pickingSize side of the picking square in pixels
   */
  public MarkerStyle(Bitmap bitmap, int color, float pickingSize) {
    super(color);
    // Same corners as PointStyle, with v flipped so the top-down bitmap rows keep the image
    // upright.
    this.textureInfo = texture(bitmap, new float[] { 0, 1, 1, 1, 0, 0, 1, 0 }, 0);
    // Converts at 3000 internal units a pixel, so 8 pixels give 24000.
    this.pickingSize = pickingSize * 0.006f * 500000;
  }
}
