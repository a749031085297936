package com.velmetia.labeling;

import java.awt.Rectangle;

/**
 * Read access for node layouts, edge paths, labels and the scene bounds.
 */
public interface LabelingDataSource {

  /**
   * Returns the current layout of the given node.
   */
  BoundingBox getNodeLayout(Object node);

  /**
   * Returns the path of the given edge.
   */
  PathPointList getEdgeContext(Object edge);

  NodeLabelInfo[] getNodeLabels(Object node);

  LabelModelParameter[] getEdgeLabels(Object edge);

  /**Returns the outmost bounds of the current scene.*/
  Rectangle getBoundingBox();
}
