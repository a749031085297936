package com.velmetia.labeling;

import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.LabelLayout;
import com.velmetia.obf.geometry.LocatedShape;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;

/**
 * Represents a label for which a placement candidate has
 * already been chosen but not necessarily applied to the label.
 * @see #isPropagated()
 * @see #propagate()
 */
public class PlacedLabel implements LocatedShape {
  
  /** The placement candidate box. */
  private LabelBox labelBox;
  /**
   * The value that propagate hands to the label's applyLabelData.
   */
  private Object data;
  /** The label this candidate belongs to. */
  private PlaceableLabel label;
  /** Flag which indicates whether the placement candidate has been applied. */
  private boolean propagated =  false;

  /** Offsets in x- and y-direction. */
  private double offsetX = 0;
  private double offsetY = 0;

  /** Flag whether this is an internal label */
  private boolean internal = false;

  /**
   * Creates a candidate whose label box has the given position shifted
   * vertically by the height of the given size.
   * 
   * @param position The position of the candidate
   * @param layout The size of the label
   * @param data The label's data
   * @param label the label this candidate belongs to
   */
  public PlacedLabel(Point position, LabelLayout layout, Object data, PlaceableLabel label) {
    this(position, layout, data, label, false);
  }
  
  /**
   * Creates a candidate whose label box has the given position shifted
   * vertically by the height of the given size.
   * 
   * @param position The position of the candidate
   * @param layout The size of the label
   * @param data The label's data
   * @param label the label this candidate belongs to
   * @param below whether this is an internal label
   */
  public PlacedLabel(Point position, LabelLayout layout, Object data, 
                     PlaceableLabel label, boolean below) {
    // The anchor sits one label height below the given position. For an up vector (0,-1),
    // computeBounds maps this back to a box whose top-left corner is the position.
    this.labelBox = new LabelBox(position.x, position.y + layout.getHeight(), layout.getWidth(), layout.getHeight());
    this.data = data;
    this.label = label;
    this.internal = below;
  }

  /**
   * Constructs a candidate based on the given box
   * 
   * @param labelBox the bounds
   * @param data the label's data
   * @param label the original label
   * @param below whether this is an internal label
   * @see #PlacedLabel(LabelBox, Object, PlaceableLabel)
   */
  public PlacedLabel(LabelBox labelBox, Object data, PlaceableLabel label, boolean below) {
    this.labelBox = labelBox;
    this.data = data;
    this.label = label;
    this.internal = below;
  }
  
  /**
   * Constructs a candidate based on the given box
   * 
   * @param box the bounds
   * @param data the label's data
   * @param label the original label
   * @see #PlacedLabel(Point, LabelLayout, Object, PlaceableLabel)
   */
  public PlacedLabel(LabelBox box, Object data, PlaceableLabel label) {
    this(box, data, label, false);
  }
  
  public Object getData() {
    return data;
  }

  /**
   * {@inheritDoc}
   */
  public Point getPosition() {
    // Axis-parallel up vectors use the computed rectangle; any other vector falls back to the
    // box's own bounds.
    Rectangle2 r = computeBounds(labelBox);
    if (r != null) {
      return r.origin();
    }
    return labelBox.getBounds().origin();
  }

  /**
   * {@inheritDoc}
   */
  public LabelLayout getSize() {
    // The size is the bounds rectangle, so width and height are swapped for the up vectors (1,0)
    // and (-1,0).
    return getBounds();
  }

  /**
   * {@inheritDoc}
   */
  public double getX() {
    return getPosition().getX();
  }

  /**
   * {@inheritDoc}
   */
  public double getY() {
    return getPosition().getY();
  }

  /**
   * {@inheritDoc}
   */
  public double getWidth() {
    return getSize().getWidth();
  }

  /**
   * {@inheritDoc}
   */
  public double getHeight() {
    return getSize().getHeight();
  }
  
  /**
   * {@inheritDoc}
   */
  public Rectangle2 getBounds() {
    Rectangle2 r = computeBounds(labelBox);
    if (r != null) {
      return r;
    }
    return labelBox.getBounds();
  }
  
  
  /**
   * Returns the label's bounding box
   */
  public LabelBox getLabelBox() {
    return labelBox;
  }

  // Bounds for boxes whose up vector is axis-parallel, null otherwise.
  private static Rectangle2 computeBounds(LabelBox labelBox) {
    // These are exact comparisons, so a vector that is only nearly axis-parallel falls through to
    // null. For up (0,-1) the anchor is the lower-left corner. Example: anchor (10,30) and 40x12
    // give (10,18,40,12).
    if (labelBox.getUpX() == 0 && labelBox.getUpY() == -1) {
      return new Rectangle2(
              labelBox.getAnchorX(),
              labelBox.getAnchorY() - labelBox.getHeight(),
              labelBox.getWidth(),
              labelBox.getHeight());
    }
    // For upside-down text the anchor is the upper-right corner.
    if (labelBox.getUpX() == 0 && labelBox.getUpY() == 1) {
      return new Rectangle2(
              labelBox.getAnchorX() - labelBox.getWidth(),
              labelBox.getAnchorY(),
              labelBox.getWidth(),
              labelBox.getHeight());
    }
    // Rotated text swaps width and height. Example: anchor (10,30) and 40x12 give (10,30,12,40).
    if (labelBox.getUpX() == 1 && labelBox.getUpY() == 0) {
      return new Rectangle2(
              labelBox.getAnchorX(),
              labelBox.getAnchorY(),
              labelBox.getHeight(),
              labelBox.getWidth());
    }
    if (labelBox.getUpX() == -1 && labelBox.getUpY() == 0) {
      return new Rectangle2(
              labelBox.getAnchorX() - labelBox.getHeight(),
              labelBox.getAnchorY() - labelBox.getWidth(),
              labelBox.getHeight(),
              labelBox.getWidth());
    }
    return null;
  }


  /** 
   * Returns the label this candidate belongs to.
   */
  public PlaceableLabel getLabel() {
    return label;
  }

  /**
   * Returns whether this is an internal label.
   * @return whether this is an internal label.
   */
  public boolean isInternal() {
    return internal;
  }

  /**
   * Applies the label data to the original label.
   */
  public void propagate() {
    // Nothing guards against a second call, which applies the data again.
    label.applyLabelData(data);
    propagated = true;
  }

  /**Sets the label's offset in x-direction.*/
  public void setOffsetX(double value){
    offsetX = value;
  }

  /**Sets the label's offset in y-direction.*/
  public void setOffsetY(double value){
    offsetY = value;
  }

  /**Returns the offset in x-direction.*/
  public double getOffsetX(){
    return offsetX;
  }

  /**Returns the offset in y-direction.*/
  public double getOffsetY(){
    return offsetY;
  }

  /**Returns offsetX plus offsetY.*/
  public double getTotalOffset(){
    // This is a plain sum, not a distance: offsets (3,-3) give 0.
    return offsetX + offsetY;
  }

  public Object getDataValue() {
    return data;
  }

  public boolean isPropagated() {
    return propagated;
  }

  public String toString(){
    StringBuffer buffer = new StringBuffer();
    buffer.append("Label: ").append(label.toString()).append(" Location: ").append(getPosition().toString());

    return buffer.toString();
  }
}
