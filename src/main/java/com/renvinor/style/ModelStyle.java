package com.renvinor.style;

/**
 * Style of 3D models: a colour.
 */
public class ModelStyle extends Style {
  /**
   * Models have no texture or picking size, so only the colour applies.
   */
  public ModelStyle(int color) {
    super(color);
  }
}
