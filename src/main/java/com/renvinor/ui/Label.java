package com.renvinor.ui;

/**
 * Text shown beside a vector element once it is selected.
 */
public class Label {
  /**
   * Stored as given. The constructor does not check for null.
   */
  private final String text;

  public Label(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
