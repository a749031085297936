/*
 * Stores a node label's position as an offset from the node's origin plus the label box's up
 * vector, and turns that back into a label box. createModelParameter and getLabelPlacement are
 * exact inverses: one adds the label height along the up vector to the anchor and subtracts the
 * node location, the other undoes both steps.
 */
package com.velmetia.labeling;

import com.velmetia.labels.EdgeInfo;
import com.velmetia.labels.NodeBox;
import com.velmetia.labels.NodeLabelPlacer;

import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.PointList;

/**
 * Simple label model for rotated text assigned to nodes.
 */
public class RotatedNodeLabelModel implements NodeLabelPlacer {

  public Object createDefaultParameter() {
    return new PositionParameters(-20, -20);
  }

  public LabelBox getLabelPlacement(Size2 labelLayout, NodeBox bounds, Object key) {
    // A key that is not a PositionParameters throws ClassCastException, and a null key throws
    // NullPointerException at the first field read.
    final PositionParameters pp = (PositionParameters)key;
    double shift = labelLayout.getHeight();
    // This is the inverse of createModelParameter. Example: up (0,-1), height 10, parameter (5,-20)
    // and node at (100,100) give anchor (105,90).
    return new LabelBox(
            pp.x - shift * pp.dirX + bounds.getX(),
            pp.y - shift * pp.dirY + bounds.getY(),
            labelLayout.getWidth(), shift, pp.dirX, pp.dirY);
  }

  public PointList createNodeLabelPlacements(EdgeInfo info, NodeBox bounds) {
    PointList retval = new PointList();
    retval.add(new NodeLabelPlacement(info.getRoute(), info.getValue(), info, false));
    return retval;
  }

  public Object createModelParameter(LabelBox labelBox, NodeBox bounds) {
    if (LabelUtils.isInvalidBounds(labelBox)) {
      throw new IllegalArgumentException("Invalid label bounds: " + labelBox);
    }

    double dirX = labelBox.getUpX();
    double dirY = labelBox.getUpY();
    double shift = labelBox.getHeight();

    // Example: anchor (105,90), up (0,-1), height 10 and a node at (100,100) give (105+0-100,
    // 90-10-100) = (5,-20).
    return new PositionParameters(
            labelBox.getAnchorX() + shift * dirX - bounds.getX(),
            labelBox.getAnchorY() + shift * dirY - bounds.getY(), dirX, dirY);
  }

  public static class PositionParameters {
    double x, y, dirX, dirY;
    
    /**Creates a new PositionParameters with default values (0,0,0,-1). */
    public PositionParameters(){
      this(0,0,0,-1);
    }
    
    /**
     * The up vector defaults to (0,-1), so the default parameter (-20,-20) describes an unrotated
     * label.
     */
    public PositionParameters(double x, double y){
      this(x,y,0,-1);
    }
    
    /**Creates a new PositionParameters with the given values.*/
    PositionParameters(double x, double y, double dirX, double dirY){
      this.x = x; this.y = y; this.dirX = dirX; this.dirY = dirY;
    }
    
    /**The label-location relative to the node location.
     */
    public Point getLocation(){
      return new Point(x,y);
    }
    
    /**
     * Only the offset changes; the stored up vector is kept.
     */
    public void setLocation(double x, double y){
      this.x = x;
      this.y = y;
    }
  }
}
