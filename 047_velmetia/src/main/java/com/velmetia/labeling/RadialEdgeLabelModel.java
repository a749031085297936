package com.velmetia.labeling;

import com.velmetia.labels.Bond;
import com.velmetia.labels.BondLine;
import com.velmetia.labels.EdgeLabelPlacer;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.NodeBox;

import com.velmetia.obf.geometry.Angles;
import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.PointList;

/**
 * Edge label model that describes a label position by a radius and an angle theta,
 * i.e. in polar coordinates around the source node center.
 * <p>
 * Theta is measured relative to the line through the source node center and the first edge bend,
 * or, if there is no bend, the center of the target node.
 * </p>
 */
public class RadialEdgeLabelModel implements EdgeLabelPlacer {
 
  /**Returns the default parameter for edge labeling.*/
  public Object getDefaultPosition() {
    // Radius 20, theta 20 and rotation 0. Theta is in radians, as it goes straight into Math.cos
    // and Math.sin.
    return new RadialParameters(20, 20, 0);
  }
 
  /**
   * Returns the parameter that describes the position of the given label box.
   */
  public Object createModelParameter(LabelBox label, EdgeLayout edgePath, 
                                NodeBox sourceBox, NodeBox targetBox) {
    if (LabelUtils.isInvalidBounds(label))
      throw new IllegalArgumentException("Invalid label bounds: " + label);
   
    // Source center = first path point + box origin + half box size. Example: point (0,0) and box
    // (10,20) of size 40x20 give (30,30).
    Point srcCenter = edgePath.getFirstPoint();
    final Point sourceCenter = new Point(srcCenter.getX() + sourceBox.getX() + sourceBox.getWidth() / 2,
            srcCenter.getY() + sourceBox.getY() + sourceBox.getHeight() / 2);

    Point relBendCoords;
    // With no bends the reference direction points at the target center, built the same way from
    // the last path point.
    if (edgePath.pointCount() == 0) {
      relBendCoords = edgePath.getLastPoint();
      Point tgtCenter = new Point(relBendCoords.getX() + targetBox.getX() + targetBox.getWidth() / 2,
          relBendCoords.getY() + targetBox.getY() + targetBox.getHeight() / 2);
      relBendCoords = tgtCenter;
    }//then target center
    else relBendCoords = edgePath.getPoint(0);
   
    // Theta is stored relative to this direction, so the label turns with the edge when its first
    // segment turns.
    double baseAngle = angleBetween(sourceCenter, relBendCoords);
    Rectangle2 b = label.getBounds();
    final Point labelCenter = new Point(b.getX() + b.getWidth() / 2, b.getY() + b.getHeight() / 2);
    // The difference is not normalized and may lie anywhere in (-2π, 2π).
    double angle = angleBetween(sourceCenter, labelCenter) - baseAngle;
    double dx = labelCenter.getX() - sourceCenter.getX();
    double dy = labelCenter.getY() - sourceCenter.getY();
    // Coincident centers give radius 0.
    double radius = dx == 0 && dy == 0 ? 0 : Math.sqrt(dx * dx + dy * dy);
    return createRadialParameter(radius, angle, label.getAngle());
  }
 
  /**Returns a parameter with the given radius, angle and rotation.*/
  private Object createRadialParameter(double radius, double theta, double rotation){
    return new RadialParameters(radius, theta, rotation);
  }
 
  /**
   * Returns the angle of the line from p1 to p2, or 0 if both points are equal.
   */
  private double angleBetween(Point p1, Point p2){
    double x = p2.getX() - p1.getX();
    double y = p2.getY() - p1.getY();
    // Equal points give angle 0 instead of depending on atan2 of two zeros.
    if( x == 0 && y == 0 ){
      return 0;
    }
    return Math.atan2(y,x);
  }

  /**
   * Returns the label box for the given label size and edge path as described by
   * the given parameter. If <code>parameterValue</code> is null, the default
   * parameter is used.
   */
  public LabelBox getLabelPlacement(Size2 labelLayout, EdgeLayout edgePath, 
                                   NodeBox sourceBox, NodeBox targetBox, 
                                   Object parameterValue) {
   
    Point sourceCenter;
    Point srcCenter = edgePath.getFirstPoint();
    sourceCenter = new Point(srcCenter.getX() + sourceBox.getX() + sourceBox.getWidth() / 2,
            srcCenter.getY() + sourceBox.getY() + sourceBox.getHeight() / 2);

    Point relBendCoords;
    if (edgePath.pointCount() == 0) {
      relBendCoords = edgePath.getLastPoint();
      Point tgtCenter = new Point(relBendCoords.getX() + targetBox.getX() + targetBox.getWidth() / 2,
          relBendCoords.getY() + targetBox.getY() + targetBox.getHeight() / 2);
      relBendCoords = tgtCenter;
    }//then target center
    else relBendCoords = edgePath.getPoint(0);
   
    double baseAngle = angleBetween(sourceCenter, relBendCoords);
   
    RadialParameters basePara;
    // Null falls back to the default parameter. Any other type than RadialParameters throws
    // ClassCastException.
    if(parameterValue != null){
      basePara = (RadialParameters)parameterValue;
    }else{
      basePara = (RadialParameters)getDefaultPosition();
    }
   
    // The absolute direction is the reference angle plus the stored theta.
    double la = baseAngle + basePara.theta;
   
    double cosa = Math.cos(la);
    double sina = Math.sin(la);
   
    LabelBox retval = new LabelBox(0,0,labelLayout.getWidth(),labelLayout.getHeight());
    retval.setAngle(basePara.getRotation());
   
    Rectangle2 r = retval.getBounds();
    // seed is the top-left corner of the rotated label bounds. Adding half the size back in
    // setCenter puts the label center at radius along la. Example: center (0,0), radius 20, la 0
    // and bounds 10x6 give seed (15,-3) and center (20,0).
    Point seed = new Point(sourceCenter.getX() + cosa*basePara.radius - r.getWidth()/2,
                           sourceCenter.getY() + sina*basePara.radius - r.getHeight()/2);
   
   
    retval.setCenter(seed.x + r.getWidth()*.5,seed.y + r.getHeight()*.5);
   
    return retval;
  }

  /**
   * Returns a list containing a single {@link BondLine} for the given label.
   */
  public PointList getLabelCandidates(Bond loc, EdgeLayout path, 
                                 NodeBox sourceBox, NodeBox targetBox) {
    PointList result = new PointList();
    result.add(new BondLine(loc.getRoute(), 
                                   loc.getValue(), loc));
    return result;
  }

  public static class RadialParameters {
    /**
     * Theta is in radians; toString shows it in degrees.
     */
    double radius, theta, rotation;

    public RadialParameters(){
      this(50,0,0);
    }

    public RadialParameters(double radius, double theta){
      this(radius, theta, 0);
    }

    public RadialParameters(double radius, double theta, double rotation){
      this.radius = radius;
      this.theta = theta;
      this.rotation = rotation;
    }

    /**
     * Returns rotation of the label-layout.
     */
    public double getRotation(){
      return rotation;
    }

    /**
     * Sets rotation of the label-layout.
     */
    public void setRotation(double rotation){
      this.rotation = rotation;
    }

    public Point toPoint(){
      // The point holds radius as x and theta as y, not Cartesian coordinates.
      return new Point(radius, theta);
    }

    public void setPolar(double radius, double theta){
      this.radius = radius;
      this.theta = theta;
    }

    public String toString(){
      StringBuffer buffer = new StringBuffer();
      buffer.append(getClass())
            .append(" radius=").append(radius).append("  theta(deg)=").append(Angles.toDegrees(theta));

      return buffer.toString();
    }
  }
}
