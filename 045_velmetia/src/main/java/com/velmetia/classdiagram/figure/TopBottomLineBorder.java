/*
 * Border that reserves the given widths as insets and paints only a top line and a bottom line in
 * one colour. A line whose width is zero or less is skipped.
 */
package com.velmetia.classdiagram.figure;

import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public class TopBottomLineBorder
  extends AbstractBorder
{
  private final Insets lineWidths;
  private final Color lineColor;
  
  public TopBottomLineBorder(Insets lineWidths, Color lineColor)
  {
    this.lineColor = lineColor;
    this.lineWidths = lineWidths;
  }
  
  public Insets getInsets(IFigure figure)
  {
    // Returns a copy, so callers cannot change the stored widths.
    return new Insets(lineWidths);
  }
  
  public void paint(IFigure figure, Graphics graphics, Insets insets)
  {
    Insets paintInsets = new Insets(insets);
    // Growing the bottom inset moves the bottom edge inside the figure. With zero incoming insets
    // and a 1-pixel bottom, the line is drawn at y + height - 1 and not one row below the figure.
    paintInsets.bottom += lineWidths.bottom;
    Rectangle paintRect = getPaintRectangle(figure, paintInsets);
    graphics.setForegroundColor(lineColor);
    if (lineWidths.top > 0)
    {
      graphics.setLineWidth(lineWidths.top);
      graphics.drawLine(paintRect.getTopLeft(), paintRect.getTopRight());
    }
    if (lineWidths.bottom > 0)
    {
      graphics.setLineWidth(lineWidths.bottom);
      graphics.drawLine(paintRect.getBottomLeft(), paintRect.getBottomRight());
    }
  }
}
