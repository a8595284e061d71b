package com.renvinor.style;

import android.graphics.Bitmap;

import com.renvinor.components.TextureInfo;

/**
 * Style of points: an upright image of the bitmap's pixel size and a square picking area.
 */
public class PointStyle extends Style {
  public final TextureInfo textureInfo;
  /** Side of the picking square in internal units. */
  public final float pickingSize;

  /**
   * @param pickingSize side of the picking square in pixels
   */
  public PointStyle(Bitmap bitmap, int color, float pickingSize) {
    super(color);
    // Bitmap rows run top-down, so v is flipped to keep the image upright.
    this.textureInfo = texture(bitmap, new float[] { 0, 1, 1, 1, 0, 0, 1, 0 }, 0);
    // Converts at 3000 internal units a pixel, the factor of the texture size, so 8 pixels give
    // 24000.
    this.pickingSize = pickingSize * 0.006f * 500000;
  }
}
