package com.renvinor.style;

import android.graphics.Bitmap;

import com.renvinor.components.TextureInfo;

/**
 * Style of lines: the bitmap's width is the line width and its v axis runs along the line,
 * repeating. Line joins are 0 none, 1 bevel, 2 round; an optional point style marks the vertices.
 */
public class LineStyle extends Style {
  public final TextureInfo textureInfo;
  /** Width of the picking strip in internal units. */
  public final float pickingWidth;
  public final int lineJoinMode;
  public final PointStyle pointStyle;

  /**
   * @param pickingWidth width of the picking strip in pixels
   * @param pointStyle style of the line's points, or null
   */
  public LineStyle(Bitmap bitmap, int color, float pickingWidth, int lineJoinMode, PointStyle pointStyle) {
    super(color);
    // Unlike points and markers, v is not flipped, and wrapT 1 lets the bitmap repeat along the
    // line.
    this.textureInfo = texture(bitmap, new float[] { 0, 0, 1, 0, 0, 1, 1, 1 }, 1);
    // Converts pixels with the factor Style.texture uses, 3000 units a pixel, so 10 pixels give
    // 30000.
    this.pickingWidth = pickingWidth * 0.006f * 500000;
    this.lineJoinMode = lineJoinMode;
    this.pointStyle = pointStyle;
  }
}
