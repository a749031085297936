/*
 * Polyline connection that ends in a 14 by 6 open arrow at the target and keeps a text label at
 * the middle of the line.
 */
package com.velmetia.classdiagram.figure;

import com.velmetia.classdiagram.decoration.OpenArrowDecoration;
import com.velmetia.diagram.locators.OffsetConnectionLocator;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PolylineDecoration;

public class LabeledConnection
  extends PolylineConnection
{
  private Label nameLabel;
  
  public LabeledConnection()
  {
    this(null);
  }
  
  public LabeledConnection(String text)
  {
    PolylineDecoration decoration = new OpenArrowDecoration();
    decoration.setScale(14.0D, 6.0D);
    setTargetDecoration(decoration);
    // The label must exist before setLabel runs, because setLabel writes into it. The no-argument
    // constructor passes null text.
    nameLabel = new Label();
    setLabel(text);
    OffsetConnectionLocator locator = new OffsetConnectionLocator(this, OffsetConnectionLocator.MIDDLE);
    add(nameLabel, locator, 1);
  }
  
  public void setLabel(String text)
  {
    nameLabel.setText(text);
  }
}
