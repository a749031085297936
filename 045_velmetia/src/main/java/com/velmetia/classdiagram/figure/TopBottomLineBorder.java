package com.velmetia.classdiagram.figure;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

/**
 * Border that draws only top and/or bottom lines, using the insets as line widths.
 */
public class TopBottomLineBorder
  extends AbstractBorder
{
  private final Insets lineWidths;
  private final Color lineColor;
  
  public TopBottomLineBorder(Insets paramInsets, Color paramColor)
  {
    lineColor = paramColor;
    lineWidths = paramInsets;
  }
  
  public Insets getInsets(IFigure paramIFigure)
  {
    // Returns a copy so callers cannot change the stored widths.
    return new Insets(lineWidths);
  }
  
  public void paint(IFigure paramIFigure, Graphics paramGraphics, Insets paramInsets)
  {
    Insets localInsets = new Insets(paramInsets);
    // Raises the bottom edge by the line width so the line stays inside the figure. With height 20
    // and width 1, the line is drawn at y 19 instead of 20.
    localInsets.bottom += lineWidths.bottom;
    Rectangle localRectangle = getPaintRectangle(paramIFigure, localInsets);
    paramGraphics.setForegroundColor(lineColor);
    if (lineWidths.top > 0)
    {
      paramGraphics.setLineWidth(lineWidths.top);
      paramGraphics.drawLine(localRectangle.getTopLeft(), localRectangle.getTopRight());
    }
    if (lineWidths.bottom > 0)
    {
      paramGraphics.setLineWidth(lineWidths.bottom);
      paramGraphics.drawLine(localRectangle.getBottomLeft(), localRectangle.getBottomRight());
    }
  }
}
