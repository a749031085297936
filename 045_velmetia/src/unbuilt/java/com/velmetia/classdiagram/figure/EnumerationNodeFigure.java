/*
 * Node figure for an enumeration. Its header stacks a fixed «enumeration» label, the name, the
 * stereotype and the properties figures, in that child order. The fixed label follows font changes
 * through setFont. The icon is looked up under the Interface image key.
 */
package com.velmetia.classdiagram.figure;

import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.locators.ShrinkingToolbarLayout;
import com.velmetia.obf.figures.AbstractNodeFigure;
import com.velmetia.obf.nodes.ContentFigure;
import com.velmetia.obf.nodes.ContentPanelFigure;
import com.velmetia.palette.ImageKeys;
import com.velmetia.diagrams.plugin.DiagramPlugin;

import org.eclipse.draw2d.Label;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class EnumerationNodeFigure
  extends AbstractNodeFigure
{
  private Label stereotypeLabel;
  
  public EnumerationNodeFigure(GraphicalEditPart paramGraphicalEditPart)
  {
    super(paramGraphicalEditPart);
  }
  
  protected ContentPanelFigure createHeaderFigure()
  {
    ContentPanelFigure localContentPanelFigure = new ContentPanelFigure();
    // Spacing of 2, visibility observed and minor axis not stretched, the same settings as the
    // other node figures.
    ShrinkingToolbarLayout localFlowLayoutManager = new ShrinkingToolbarLayout();
    localFlowLayoutManager.setMinorAlignment(0);
    localFlowLayoutManager.setSpacing(2);
    localFlowLayoutManager.setObserveVisibility(true);
    localFlowLayoutManager.setStretchMinorAxis(false);
    localContentPanelFigure.setLayoutManager(localFlowLayoutManager);
    stereotypeLabel = new Label("«enumeration»");
    localContentPanelFigure.add(stereotypeLabel);
    localContentPanelFigure.add(getNameFigure());
    localContentPanelFigure.add(getStereotypeFigure());
    localContentPanelFigure.add(getPropertiesFigure());
    return localContentPanelFigure;
  }
  
  protected Image getIconImage()
  {
    String str = getIconKey();
    return DiagramPlugin.getInstance().getImageRegistry().get(str);
  }
  
  protected String getIconKey()
  {
    return ImageKeys.getImageKey("com.velmetia.diagrams.classdiagram.gef.Interface");
  }
  
  @Override
  public void setFont(Font paramFont)
  {
    super.setFont(paramFont);
    // stereotypeLabel is only assigned in createHeaderFigure, so setFont needs the header to have
    // been built first.
    stereotypeLabel.setFont(DiagramUtils.copyFont(paramFont));
  }
  
  @Override
  protected int adjustFlags(int paramInt)
  {
    // Sets the lowest flag bit on top of the base class flags.
    return super.adjustFlags(paramInt) | 0x1;
  }
  
  protected ContentFigure createContents()
  {
    // The contents are exactly the header panel.
    return createHeaderFigure();
  }
}
