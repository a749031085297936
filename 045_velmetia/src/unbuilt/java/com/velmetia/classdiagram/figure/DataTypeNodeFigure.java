/*
 * Node figure for a data type. Its header stacks a «name» stereotype label, the name figure and
 * the properties figure. The stereotype text comes from the name field, and setName keeps the
 * field and the label in step. setFont passes the label a font made from each new one by
 * DiagramUtils.copyFont.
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

public class DataTypeNodeFigure
  extends AbstractNodeFigure
{
  /**
   * Text shown between the guillemets of the stereotype label.
   */
  private String name;
  private Label stereotypeLabel;
  
  public DataTypeNodeFigure(GraphicalEditPart paramGraphicalEditPart, String paramString)
  {
    super(paramGraphicalEditPart);
    setName(paramString);
  }
  
  protected ContentPanelFigure createHeaderFigure()
  {
    ContentPanelFigure localContentPanelFigure = new ContentPanelFigure();
    ShrinkingToolbarLayout localFlowLayoutManager = new ShrinkingToolbarLayout();
    localFlowLayoutManager.setMinorAlignment(0);
    localFlowLayoutManager.setSpacing(2);
    localFlowLayoutManager.setObserveVisibility(true);
    localFlowLayoutManager.setStretchMinorAxis(false);
    localContentPanelFigure.setLayoutManager(localFlowLayoutManager);
    // Built from getName at the moment the header is created. setName rewrites it later.
    stereotypeLabel = new Label("«" + getName() + "»");
    localContentPanelFigure.add(stereotypeLabel);
    localContentPanelFigure.add(getNameFigure());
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
    return ImageKeys.getImageKey("com.velmetia.diagrams.classdiagram.gef.DataType");
  }
  
  @Override
  public void setFont(Font paramFont)
  {
    super.setFont(paramFont);
    stereotypeLabel.setFont(DiagramUtils.copyFont(paramFont));
  }
  
  @Override
  protected int adjustFlags(int paramInt)
  {
    return super.adjustFlags(paramInt) | 0x1;
  }
  
  public String getName()
  {
    return name;
  }
  
  /**
   * Like setFont, this method dereferences stereotypeLabel, so createHeaderFigure must have run
   * first. A name of "Decimal" gives the text «Decimal».
   */
  public void setName(String paramString)
  {
    name = paramString;
    stereotypeLabel.setText("«" + name + "»");
  }
  
  protected ContentFigure createContents()
  {
    // The contents are exactly the header panel. Nothing else is added below it.
    return createHeaderFigure();
  }
}
