package com.velmetia.obf.treelayout;

import com.velmetia.obf.graph.DataMap;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.labels.GraphLayoutBase;

/**
 * Abstract base class for creating node assigners.
 */
public abstract class TreeNodeAssigner implements TreeLayoutPhase, Cloneable {
  
  /**
   * Protected for internal purposes.
   */
  protected GraphLayoutBase graph;
  
  private DataMap2 entryMap;
  
  private DataMap2 exitMap;
  
  public TreeNodeAssigner() {
  }
  
  public BendRouter createRouter(TreeLayouter2 layouter,
      GraphLayoutBase g, Node rootNode) {
    // The base assigner supplies no router.
    return null;
  }
  
  /**
   * Returns the entry info associated with the given node.
   * @param node the given subtree root.
   * @return the entry info associated with the node.
   */
  protected TreeLayouter2.SubtreeShape getEntryInfo(Node node) {
    return (TreeLayouter2.SubtreeShape)entryMap.get(node);
  }
  
  /**
   * Returns the exit info associated with the given node.
   * @param node the given subtree root.
   * @return the exit info associated with the node.
   */
  protected TreeLayouter2.SubtreeShape getExitInfo(Node node) {
    return (TreeLayouter2.SubtreeShape)exitMap.get(node);
  }
  
  /**
   * Assigns sides to the children of the given root node.
   * @param root the given subtree root.
   * @param side the map where sides can be stored.
   */
  public void assignSides(Node root, DataMap side) {
    // graph is set only while computeSide runs. It is cleared in finally, even if computeSide
    // throws.
    graph = (GraphLayoutBase)root.getGraph();
    try {
      Edge ce = root.firstOutEdge();
      while (ce != null) {
        Node child = ce.target();
        side.set(child, Byte.valueOf(computeSide(child)));
        ce = ce.nextOutEdge();
      }
    } finally {
      graph = null;
    }
  }
  
  /**
   * Create a side for the given child node.
   */
  protected abstract byte computeSide(Node node);
  
  /**
   * Create an entry info for this phase.
   */
  protected abstract TreeLayouter2.SubtreeShape createInfo(Node root, byte side);
  
  /**
   * Creates the info for the given root, using the given exit and entry maps.
   */
  public TreeLayouter2.SubtreeShape createBinding(DataMap2 exitMap, DataMap2 entryMap, GraphLayoutBase g, Node root, byte side) {
    // These maps must be bound before getEntryInfo or getExitInfo is used. Unlike in assignSides,
    // graph stays set after this returns.
    this.entryMap = entryMap;
    this.exitMap = exitMap;
    
    graph = g;
    return createInfo(root, side);
  }
  
  public Object clone() {
    try {
      // The copy is shallow, so graph and both maps are shared with the original.
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      // This cannot occur because the class is Cloneable. It is wrapped so clone need not declare
      // the checked exception.
      throw new RuntimeException(ex.toString());
    }
  }
  
}
