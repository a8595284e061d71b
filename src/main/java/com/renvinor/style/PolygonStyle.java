package com.renvinor.style;

/**
 * Style of polygons and 3D polygons: a fill colour and an optional outline style.
 */
public class PolygonStyle extends Style {
  /**
   * May be null, so check it before drawing an outline.
   */
  public final LineStyle lineStyle;

  /**
   * @param lineStyle style of the outline, or null for none
   */
  public PolygonStyle(int color, LineStyle lineStyle) {
    super(color);
    this.lineStyle = lineStyle;
  }
}
