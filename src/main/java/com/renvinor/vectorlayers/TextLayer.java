package com.renvinor.vectorlayers;

import com.renvinor.geometry.Text;
import com.renvinor.projections.Projection;

/**
 * A layer of texts. Texts fade in when shown unless fading is off; TextRenderer also reads the
 * z-order flag.
 */
public class TextLayer extends VectorLayer<Text> {
  /**
   * Volatile so a change made on one thread is seen by readers on other threads without locking.
   * Fading is on by default.
   */
  private volatile boolean textFading = true;
  /**
   * Off by default.
   */
  private volatile boolean zOrdered;

  public TextLayer(Projection projection) {
    super(projection);
  }

  public boolean isTextFading() {
    return textFading;
  }

  public void setTextFading(boolean textFading) {
    this.textFading = textFading;
  }

  public boolean isZOrdered() {
    return zOrdered;
  }

  public void setZOrdered(boolean zOrdered) {
    this.zOrdered = zOrdered;
  }
}
