/*
 * Node figure for a component, built as a two-column grid with no margins. The left cell stacks a
 * fixed «component» label, the name, the stereotype and the properties figures. The right cell
 * holds a small drawn component symbol. No icon image is supplied.
 */
package com.velmetia.classdiagram.figure;

import com.velmetia.diagram.locators.ShrinkingToolbarLayout;
import com.velmetia.obf.figures.AbstractNodeFigure;
import com.velmetia.obf.nodes.ContentFigure;
import com.velmetia.obf.nodes.ContentPanelFigure;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Image;

public class ComponentNodeFigure
  extends AbstractNodeFigure
{
  public ComponentNodeFigure(GraphicalEditPart paramGraphicalEditPart)
  {
    super(paramGraphicalEditPart);
  }
  
  @Override
  protected int adjustFlags(int paramInt)
  {
    // Sets the lowest flag bit on top of the base class flags.
    return super.adjustFlags(paramInt) | 0x1;
  }
  
  protected Image getIconImage()
  {
    return null;
  }
  
  protected ContentFigure createContents()
  {
    ContentPanelFigure localContentPanelFigure = new ContentPanelFigure();
    GridLayout localGridLayout = new GridLayout(2, false);
    localContentPanelFigure.setLayoutManager(localGridLayout);
    localGridLayout.marginHeight = 0;
    localGridLayout.marginWidth = 0;
    Figure localFigure = new Figure();
    ShrinkingToolbarLayout localFlowLayoutManager = new ShrinkingToolbarLayout();
    localFlowLayoutManager.setMinorAlignment(0);
    localFlowLayoutManager.setSpacing(2);
    localFlowLayoutManager.setObserveVisibility(true);
    localFlowLayoutManager.setStretchMinorAxis(false);
    localFigure.setLayoutManager(localFlowLayoutManager);
    localFigure.add(new Label("«component»"));
    localFigure.add(getNameFigure());
    localFigure.add(getStereotypeFigure());
    localFigure.add(getPropertiesFigure());
    localContentPanelFigure.add(localFigure, new GridData(4, 4, true, true));
    localContentPanelFigure.add(new ComponentIconFigure(), new GridData(16777216, 128, false, true));
    return localContentPanelFigure;
  }
  
  /**
   * The symbol is a 12 by 16 white box with a black one-pixel border, plus two small tabs on its
   * left edge.
   */
  private static class ComponentIconFigure
    extends Figure
  {
    public ComponentIconFigure()
    {
      setBorder(new LineBorder(ColorConstants.black, 1));
      setPreferredSize(12, 16);
      setOpaque(true);
      setBackgroundColor(ColorConstants.white);
    }
    
    @Override
    protected void paintBorder(Graphics paramGraphics)
    {
      super.paintBorder(paramGraphics);
      paramGraphics.pushState();
      // The clip is widened by 10 on each side so the tabs, which stick 3 pixels out past the left
      // edge, can be drawn. pushState and popState restore the earlier clip afterwards.
      paramGraphics.setClip(getBounds().getCopy().expand(10, 0));
      // Each tab is 6 by 3 and straddles the left edge. For bounds at (100, 50), the first tab
      // sits at (97, 53) and the second, 6 lower, at (97, 59). Each tab is filled in the current
      // background colour before it is outlined.
      Rectangle localRectangle = new Rectangle(bounds.x - 3, bounds.y + 3, 6, 3);
      paramGraphics.fillRectangle(localRectangle);
      paramGraphics.drawRectangle(localRectangle);
      localRectangle = localRectangle.getTranslated(0, 6);
      paramGraphics.fillRectangle(localRectangle);
      paramGraphics.drawRectangle(localRectangle);
      paramGraphics.popState();
    }
  }
}
