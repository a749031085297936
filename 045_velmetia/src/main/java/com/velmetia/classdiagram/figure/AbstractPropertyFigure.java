/*
 * Inserts and removes an "=" label and a lazily created default-value label right after the type
 * label that each subclass supplies through getTypeLabel, so a property can show "name : Type =
 * value" when needed.
 */
package com.velmetia.classdiagram.figure;

import com.velmetia.obf.figures.OwnedFigure;

import java.util.List;

import org.eclipse.draw2d.Label;
import org.eclipse.gef.GraphicalEditPart;

public abstract class AbstractPropertyFigure
  extends OwnedFigure
{
  private final Label equalsLabel = new Label("=");
  private Label defaultValueLabel;
  
  public AbstractPropertyFigure(GraphicalEditPart owner)
  {
    super(owner);
  }
  
  public abstract Label getTypeLabel();
  
  public Label getDefaultValueLabel()
  {
    if (defaultValueLabel == null) {
      defaultValueLabel = new Label();
    }
    return defaultValueLabel;
  }
  
  /**
   * getChildren is the live child list, so the second indexOf already sees the "=" that was just
   * added. With the type label at child 4 and offset 0, "=" goes to 5 and the value to 6. A label
   * that is already present is not added a second time.
   */
  public void addDefaultValueFigure(int offset)
  {
    List children = getChildren();
    if (!children.contains(equalsLabel)) {
      add(equalsLabel, children.indexOf(getTypeLabel()) + 1 + offset);
    }
    if (!children.contains(getDefaultValueLabel())) {
      add(getDefaultValueLabel(), children.indexOf(equalsLabel) + 1);
    }
  }
  
  public void removeDefaultValueFigure()
  {
    if (getChildren().contains(defaultValueLabel)) {
      remove(equalsLabel);
    }
    if (getChildren().contains(getDefaultValueLabel())) {
      remove(getDefaultValueLabel());
    }
  }
}
