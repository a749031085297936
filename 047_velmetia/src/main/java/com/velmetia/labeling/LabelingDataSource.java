package com.velmetia.labeling;

import com.velmetia.labels.Bond;
import com.velmetia.labels.EdgeInfo;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.NodeBox;

import java.awt.Rectangle;

/**
 * Read access for node layouts, edge paths, labels and the scene bounds.
 */
public interface LabelingDataSource {

  /**
   * Returns the current layout of the given node.
   */
  NodeBox getNodeLayout(Object node);

  /**
   * Returns the path of the given edge.
   */
  EdgeLayout getEdgeContext(Object edge);

  EdgeInfo[] getNodeLabels(Object node);

  Bond[] getEdgeLabels(Object edge);

  /**Returns the outmost bounds of the current scene.*/
  Rectangle getBoundingBox();
}
