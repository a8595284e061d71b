package com.renvinor.style;

import android.graphics.Bitmap;

import com.renvinor.components.Color;
import com.renvinor.components.TextureInfo;

/**
 * Base of all element styles. Styles are immutable and compare by identity, since renderers use
 * them as map keys.
 */
public abstract class Style {
  public final Color color;

  public Style(int color) {
    // Each style wraps the int in its own Color. Since Style keeps identity equality, two styles
    // with equal colours remain distinct keys.
    this.color = new Color(color);
  }

  /**
   * Wraps a bitmap in a texture whose size is the bitmap's pixel size in internal units, with the
   * factor Text uses.
   */
  static TextureInfo texture(Bitmap bitmap, float[] texCoords, int wrapT) {
    // The factor 0.006 * 500000 is 3000 units a pixel, so a 32-pixel-wide bitmap is 96000 units
    // wide.
    return new TextureInfo(bitmap, texCoords, bitmap.getWidth() * 0.006f * 500000,
        bitmap.getHeight() * 0.006f * 500000, 0, wrapT);
  }
}
