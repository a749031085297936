package com.velmetia.labeling;

import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Rectangle2;

/**
 * Defines the interface of the labels passed to the label placement algorithm.
 */
public interface PlaceableLabel {

  /**
   * Gets the bounds of this label.
   * @return the bounds for this label
   */
  public Rectangle2 getLabelBounds();

  /**
   * Returns the label box of this label.
   * @return the label box of this label
   */
  public LabelBox getLabelBox();
  
  /**
   * Returns the label data of this label.
   * @return the label data for this label 
   */
  public Object getLabelData();
  
  /**
   * Applies the given label data to this label.
   * This method is invoked when a placement candidate is finally applied to this label.
   * @param content the label data to apply
   */
  public void applyLabelData(Object content);
}
