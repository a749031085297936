/*
 * Node figure for a class. Its content panel stacks the stereotype, name and properties figures
 * supplied by the base class, in that child order. Its icon comes from the plugin image registry.
 */
package com.velmetia.classdiagram.figure;

import com.velmetia.diagram.locators.ShrinkingToolbarLayout;
import com.velmetia.obf.figures.AbstractNodeFigure;
import com.velmetia.obf.nodes.ContentFigure;
import com.velmetia.obf.nodes.ContentPanelFigure;
import com.velmetia.palette.ImageKeys;
import com.velmetia.diagrams.plugin.DiagramPlugin;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Image;

public class ClassNodeFigure
  extends AbstractNodeFigure
{
  public ClassNodeFigure(GraphicalEditPart paramGraphicalEditPart)
  {
    super(paramGraphicalEditPart);
  }
  
  protected ContentFigure createContents()
  {
    ContentPanelFigure localContentPanelFigure = new ContentPanelFigure();
    ShrinkingToolbarLayout localFlowLayoutManager = new ShrinkingToolbarLayout();
    // Sets spacing of 2 between children, observes visibility and turns off stretching across the
    // minor axis. The three children are added in display order.
    localFlowLayoutManager.setMinorAlignment(0);
    localFlowLayoutManager.setSpacing(2);
    localFlowLayoutManager.setObserveVisibility(true);
    localFlowLayoutManager.setStretchMinorAxis(false);
    localContentPanelFigure.setLayoutManager(localFlowLayoutManager);
    localContentPanelFigure.add(getStereotypeFigure());
    localContentPanelFigure.add(getNameFigure());
    localContentPanelFigure.add(getPropertiesFigure());
    return localContentPanelFigure;
  }
  
  protected Image getIconImage()
  {
    // ImageRegistry.get returns null when no image is registered under the key.
    String str = getIconKey();
    return DiagramPlugin.getInstance().getImageRegistry().get(str);
  }
  
  protected String getIconKey()
  {
    return ImageKeys.getImageKey("com.velmetia.diagrams.classdiagram.gef.Class");
  }
  
  @Override
  protected int adjustFlags(int paramInt)
  {
    // Sets the lowest flag bit on top of whatever the base class returns.
    return super.adjustFlags(paramInt) | 0x1;
  }
}
