package com.velmetia.labeling;

import com.velmetia.labels.NodeBox;
import com.velmetia.obf.geometry.Point;

/**
 * Interface for an intersection calculator that calculates the intersection
 * of an edge path with a node.
 */
public interface IntersectionCalculator {
  /**
   * Data provider key for {@link IntersectionCalculator} instances
   * for the source end of an edge.
   */
  public static final Object sourceIntersectionCalculatorKey = "y.layout.IntersectionCalculator.SOURCE_INTERSECTION_CALCULATOR_DPKEY";

  /**
   * Data provider key for {@link IntersectionCalculator} instances
   * for the target end of an edge.
   */
  public static final Object targetIntersectionCalculatorKey = "y.layout.IntersectionCalculator.TARGET_INTERSECTION_CALCULATOR_DPKEY";
 
  /**
   * Calculates the intersection of the line segment between a source and a target point
   * with the given node bounds.
   * 
   * @param nodeBounds the bounds of the node
   * @param sourceX the x-coordinate of the source
   * @param sourceY the y-coordinate of the source
   * @param targetX the x-coordinate of the target
   * @param targetY the y-coordinate of the target
   * 
   * @return the intersection point
   */
  Point calculateIntersection(NodeBox nodeBounds, double sourceX, double sourceY, double targetX, double targetY);
}
