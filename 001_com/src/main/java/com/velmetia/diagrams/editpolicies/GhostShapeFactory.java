/*
 * Provides one shared factory that either builds a new RectangleFigure or restyles an existing
 * Shape with the same look: non-XOR, dark gray, alpha 40, one-pixel dash-dot line.
 */
package com.velmetia.diagrams.editpolicies;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.graphics.Color;

public final class GhostShapeFactory {

  private static final int LINE_WIDTH = 1;

  private static final int ALPHA = 40;

  private static final int LINE_STYLE = Graphics.LINE_DASHDOT;

  private static final Color GHOST_COLOR = ColorConstants.darkGray;

  private static GhostShapeFactory instance;

  /**
   * Created lazily on the first call, without synchronization.
   */
  public static GhostShapeFactory getInstance() {
    if (instance == null) {
      instance = new GhostShapeFactory();
    }
    return instance;
  }

  private GhostShapeFactory() {
    // singleton
  }

  protected org.eclipse.draw2d.Shape createShape(org.eclipse.draw2d.geometry.Rectangle ref) {

    org.eclipse.draw2d.Shape figure = new org.eclipse.draw2d.RectangleFigure();

    // Bounds are applied only for a non-null ref; otherwise the figure keeps its default bounds.
    if (ref != null) {
      figure.setBounds(ref);
    }

    figure.setXOR(false);
    // A new rectangle gets the gray as its background fill.
    figure.setBackgroundColor(GHOST_COLOR);
    figure.setAlpha(ALPHA);
    figure.setLineWidth(LINE_WIDTH);
    figure.setLineStyle(LINE_STYLE);

    return figure;

  }

  protected org.eclipse.draw2d.Shape makeGhostShape(org.eclipse.draw2d.Shape fig) {
    if (fig != null) {
      fig.setXOR(false);
      // An existing shape gets the gray as its foreground instead, keeping its own fill; null
      // input is returned unchanged.
      fig.setForegroundColor(GHOST_COLOR);
      fig.setAlpha(ALPHA);
      fig.setLineWidth(LINE_WIDTH);
      fig.setLineStyle(LINE_STYLE);
    }

    return fig;
  }
}
