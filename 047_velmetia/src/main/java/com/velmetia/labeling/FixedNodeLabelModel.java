package com.velmetia.labeling;

import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;

/**
 * Runs the delegate and afterwards moves the graph so that the reference point
 * of the fixed nodes keeps its location.
 */
public class FixedNodeLabelModel extends AbstractLayouter {
  /**
   * Data provider key that accesses a boolean value
   * for the fixed state of nodes.
   */
  public static final Object fixedNodeKey = "y.layout.FixNodeLayoutStage.FIXED_NODE_DPKEY";

  /**
   * Constant for a policy specifying that the center point
   * of the bounding box of the fixed nodes is used as reference point.
   */
  public static final byte POLICY_CENTER = 1;

  /**
   * Constant for a policy specifying that the upper left corner
   * of the bounding box of the fixed nodes is used as reference point.
   */
  public static final byte POLICY_CORNER = 2;

  private boolean considerEdges;
  private boolean preserveOrientation;
  private byte policy = POLICY_CENTER;

  /**
   * Creates a new instance of FixedNodeLabelModel.
   */
  public FixedNodeLabelModel() { }

  /**
   * Creates an instance with the given layout configuration.
   */
  public FixedNodeLabelModel(LayoutStage configuration) {
    super(configuration);
  }

  /**
   * Returns the operating policy.
   * @return the operating policy.
   * @see #setPolicy(byte)
   */
  public byte getPolicy() {
    return policy;
  }

  /**
   * Sets the operating policy used to determine the reference point of the
   * fixed nodes before and after the delegate runs.
   * @param policy the new operating policy.
   * This must be set to one of the following values: {@link #POLICY_CENTER},
   * {@link #POLICY_CORNER}
   */
  public void setPolicy(byte policy) {
    // An invalid value throws and leaves the previous policy in place.
    switch (policy) {
      case POLICY_CENTER:
      case POLICY_CORNER:
        this.policy = policy;
        break;
      default:
        throw new IllegalArgumentException("Invalid policy: " + policy);
    }
  }

  /**
   * Returns whether or not the edges should be considered when
   * getting the bounding boxes.
   * @return whether or not the edges should be considered when
   * getting the bounding boxes.
   * @see #setConsiderEdges(boolean)
   */
  public boolean isConsiderEdges() {
    return considerEdges;
  }

  /**
   * Sets whether or not edges between fixed nodes contribute to the
   * bounding box of the fixed nodes.
   * @param considerEdges the new value for considerEdges.
   */
  public void setConsiderEdges(boolean considerEdges) {
    this.considerEdges = considerEdges;
  }

  /**
   * Gets the flag that is passed on when computing the bounding box.
   * @return the preserve orientation flag
   * @see #setPreserveOrientation(boolean)
   */
  public boolean isPreserveOrientation() {
    return preserveOrientation;
  }

  /**
   * Sets the flag that is passed on when computing the bounding box
   * of the fixed nodes.
   * @param preserveOrientation the new flag value
   */
  public void setPreserveOrientation(boolean preserveOrientation) {
    this.preserveOrientation = preserveOrientation;
  }

  
  /**
   * Checks if this stage can be applied on the given graph.
   * This implementation delegates to {@link #canDelegatePlace(GraphLayoutBase)}.
   *
   * @param graph the graph to be examined
   * @return <code>true</code> if this stage can be applied to the given
   * graph
   */
  public boolean canLayout(GraphLayoutBase graph) {
    return canDelegatePlace(graph);
  }

  /** Runs the delegate and moves the graph back so that the fixed nodes
   keep their reference point.
  */
  public void doLayout(GraphLayoutBase graph) {
    // Without a fixed-node data provider the delegate runs and nothing is moved afterwards.
    final AttributeMap fixedNodeMap = graph.getDataProvider(fixedNodeKey);
    if (fixedNodeMap == null) {
      placeDelegated(graph);
      return;
    }
    // collect the fixed nodes
    NodeList fixedNodes = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (fixedNodeMap.getBool(nc.node())) {
        fixedNodes.add(nc.node());
      }
    }

    // reference point before the delegate runs
    Point lb = getLabelsAnchorPoint(graph, fixedNodes);

    // The delegate must run between the two anchor samples. Both samples use the same policy and
    // flags, so the difference measures only the delegate's shift.
    placeDelegated(graph);

    // reference point after the delegate has run
    Point la = getLabelsAnchorPoint(graph, fixedNodes);

    // Both anchors are null when no node is fixed, because getNodeBounds then returns a
    // negative-sized box; the graph is left where the delegate put it.
    if (lb != null && la != null) {
      // Example: an anchor at (100,50) before and (130,40) after gives dx=-30 and dy=10, which
      // restores (100,50).
      double dx = lb.getX() - la.getX();
      double dy = lb.getY() - la.getY();

      // move all nodes back by the offset
      LabelUtils.moveNodes(graph, graph.nodes(), dx, dy);
    }
  }

  /**
   * Returns a representative anchor point for the bounds
   * of the given nodes following the policy set with {@link #setPolicy(byte)}.
   * @param graph the graph any query shall be performed for
   * @param nodeSet the list of nodes that should be considered
   * @return the anchor point of the bounds of the nodes from nodeSet
   * according to the current policy, or null if there are no valid bounds.
   */
  protected Point getLabelsAnchorPoint(GraphLayoutBase graph, NodeList nodeSet) {
    return getAnchorPoint(getNodeBounds(graph, nodeSet));
  }

  /**
   * Returns a representative point for the given node bounds depending on the
   * current policy.
   * @return a representative point for the given node bounds
   */
  protected Point getAnchorPoint(Rectangle2D nodeBounds) {
    // A negative width or height marks the empty result of getNodeBounds. A zero-sized box still
    // yields a point.
    if (nodeBounds == null || nodeBounds.getWidth() < 0 || nodeBounds.getHeight() < 0)
      return null;
    // setPolicy stores only the two constants, so the default branch is reached only if getPolicy
    // is overridden to return another value.
    byte policy = getPolicy();
    switch (policy) {
      case POLICY_CENTER:
        return new Point(nodeBounds.getCenterX(), nodeBounds.getCenterY());
      case POLICY_CORNER:
        return new Point(nodeBounds.getX(), nodeBounds.getY());
      default:
        throw new IllegalArgumentException("Invalid policy: " + policy);
    }
  }

  /**
   * Returns the bounds of the nodes of the given <code>nodeList</code>.
   * @return the bounds of the nodes of the given <code>nodeList</code>,
   * or an empty rectangle with negative size if the list is empty.
   */
  protected Rectangle2D getNodeBounds(GraphLayoutBase graph, NodeList nodeList) {
    if (nodeList.isEmpty()) {
      // Width and height of -1 mark an empty node list, which getAnchorPoint maps to null.
      return new Rectangle2D.Double(0, 0, -1, -1);
    }
    boolean considerEdges = isConsiderEdges();
    // This list stays empty when edges are not considered, so only the nodes define the box.
    EdgeList consideredEdges = new EdgeList();
    if (considerEdges) {
      // Set lookup keeps the endpoint test constant per edge.
      HashSet nodeSet = new HashSet(nodeList);
      HashSet processedEdges = new HashSet();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        // add returns false for an edge seen before, so no edge enters the list twice.
        if (processedEdges.add(e)) {
          // Only edges with both ends fixed count. An edge from a fixed node to a free node is
          // ignored.
          if (nodeSet.contains(e.source()) && nodeSet.contains(e.target())) {
            consideredEdges.add(e);
          }
        }
      }
    }
    return LabelUtils.getBoundingBox(graph, nodeList.nodes(), consideredEdges.edges(), isPreserveOrientation());
  }
}
