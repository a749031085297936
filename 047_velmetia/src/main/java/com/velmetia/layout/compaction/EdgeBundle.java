package com.velmetia.layout.compaction;

import com.velmetia.obf.graph.EdgeList;

/**
 * Groups edges that share one capacity in the flow network.
 */
public class EdgeBundle {
  /** Empty mode. */
  public static final int MODE_NONE = 0;

  /** Forward mode. */
  public static final int MODE_FORWARD = 1;

  /** Backward mode. */
  public static final int MODE_BACKWARD = 2;

  /** Edges of the bundle. */
  public EdgeList edgeList = new EdgeList();

  /** Edges in an array representation. */
  public com.velmetia.obf.graph.Edge[] edgeArray;

  /** Capacity of the bundle. */
  public int capacity;

  /** Flow on the bundle. */
  public int flow;

  /** Used flow on the bundle. */
  public int used = 0;

  /**
   * Creates a new bundle.
   * 
   * @param capacity Capacity of the new bundle.
   */
  public EdgeBundle(int capacity) {
    // edgeArray stays null until addEdge is called, so getEdges returns null for a bundle made
    // with this constructor.
    this.capacity = capacity;
  }

  /**
   * Creates a new bundle with one edge.
   * 
   * @param edge Edge that goes in the bundle.
   * @param capacity Capacity of the bundle.
   */
  public EdgeBundle(com.velmetia.obf.graph.Edge edge, int capacity) {
    this.capacity = capacity;
    edgeList.add(edge);
    // The one-element array exactly fits the single edge, so edgeArray has length one here.
    edgeArray = (com.velmetia.obf.graph.Edge[]) edgeList.toArray(new com.velmetia.obf.graph.Edge[1]);
  }

  /**
   * Returns the capacity.
   * 
   * @return Capacity of the bundle.
   */
  public int getCapacity() {
    return capacity;
  }

  /**
   * Set capacity.
   * 
   * @param capacity New capacity of the bundle.
   */
  public void setCapacity(int capacity) {
    this.capacity = capacity;
  }

  /**
   * Adds an edge to the bundle.
   * 
   * @param edge Edge to be added.
   */
  public void addEdge(com.velmetia.obf.graph.Edge edge) {
    edgeList.add(edge);
    // The array is rebuilt on every add so that getEdges and getOpposite always see all edges. It
    // is sized to the list, so it holds exactly the list's edges.
    edgeArray = (com.velmetia.obf.graph.Edge[]) edgeList.toArray(new com.velmetia.obf.graph.Edge[edgeList.size()]);
  }

  /**
   * Returns an iterator over all edges of the bundle.
   * 
   * @return Iterator over the edges of the bundle.
   */
  public com.velmetia.obf.graph.EdgeCursor edgeIterator() {
    return edgeList.edges();
  }

  /**
   * @return An array representation of all edges of the bundle.
   */
  public com.velmetia.obf.graph.Edge[] getEdges() {
    return edgeArray;
  }

  /**
   * @return Flow on the bundle.
   */
  public int getFlow() {
    return flow;
  }

  /**
   * Set the flow on this bundle.
   * 
   * @param flow New flow.
   */
  public void setFlow(int flow) {
    this.flow = flow;
  }

  /**
   * Returns the opposite edge belonging to the bundle.
   * 
   * @param edge Edge of the bundle that goes into one direction.
   * @return Edge of the bundle that goes into the other direction.
   */
  public com.velmetia.obf.graph.Edge getOpposite(com.velmetia.obf.graph.Edge edge) {
    // This assumes the first two array entries are the bundle's two directions. It returns the
    // first edge unless that is the given one, and otherwise the second. An edge not in the bundle
    // yields the first edge.
    if (edgeArray[0] != edge) {
      return edgeArray[0];
    } else {
      return edgeArray[1];
    }
  }
}
