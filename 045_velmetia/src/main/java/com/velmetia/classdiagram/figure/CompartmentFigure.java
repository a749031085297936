/*
 * Draws a box with a dashed black border in a bold registry font. Its single grid cell holds a
 * comma-separated list, and every child added or removed from outside is sent on to that inner
 * list.
 */
package com.velmetia.classdiagram.figure;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.swt.SWT;

public class CompartmentFigure
  extends Figure
{
  private final IFigure contentFigure;
  
  public CompartmentFigure()
  {
    setOpaque(true);
    setBorder(new LineBorder(ColorConstants.black, 1, Graphics.LINE_DASH));
    setFont(DiagramsEditorPlugin.getDefault().getFontRegistry().get("fontArialBold9"));
   
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.makeColumnsEqualWidth = false;
    layout.marginWidth = 5;
    layout.marginHeight = 3;
    setLayoutManager(layout);
    contentFigure = new SeparatedListFigure();
    // This must be super.add, because the overridden add would forward the list into itself.
    super.add(contentFigure, new GridData(SWT.CENTER, SWT.CENTER, true, true), -1);
  }
  
  /**
   * The constraint and index are passed on unchanged, so the inner list places separators itself.
   */
  @Override
  public void add(IFigure figure, Object constraint, int index)
  {
    contentFigure.add(figure, constraint, index);
  }
  
  @Override
  public void remove(IFigure figure)
  {
    contentFigure.remove(figure);
  }
}
