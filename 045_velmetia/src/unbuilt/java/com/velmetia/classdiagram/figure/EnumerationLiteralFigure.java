/*
 * Compartment row for one enumeration literal. It shows an icon label from the plugin image
 * registry, then a value label that starts empty and is filled through getValueLabel.
 */
package com.velmetia.classdiagram.figure;

import com.velmetia.obf.nodes.AbstractCompartmentFigure;
import com.velmetia.palette.ImageKeys;
import com.velmetia.diagrams.plugin.DiagramPlugin;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Image;

public class EnumerationLiteralFigure
  extends AbstractCompartmentFigure
{
  private final Label valueLabel;
  
  public EnumerationLiteralFigure(GraphicalEditPart paramGraphicalEditPart)
  {
    super(paramGraphicalEditPart);
    // Horizontal layout with 2 pixels between icon and value. The icon is added first, so it comes
    // first in the row.
    ToolbarLayout localToolbarLayout = new ToolbarLayout(true);
    localToolbarLayout.setSpacing(2);
    setLayoutManager(localToolbarLayout);
    String str = ImageKeys.getImageKey("com.velmetia.diagrams.classdiagram.gef.PaletteEnumerationLiteral");
    Image localImage = DiagramPlugin.getInstance().getImageRegistry().get(str);
    add(new Label(localImage));
    valueLabel = new Label("");
    add(valueLabel);
  }
  
  public Label getValueLabel()
  {
    return valueLabel;
  }
}
