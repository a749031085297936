package com.velmetia.obf.stages;

import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.graph.DataAcceptor;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.util.Comparators;

/**
 * <code>NormalizingOrderStage</code> normalizes the order of nodes
 * and edges before the core layout algorithm is invoked.
 * Graphs with identical topologies but a different insertion order of
 * nodes and edges are thereby presented to the core layout in the same order.
 * Prior to applying this stage, the graph to layout must
 * provide {@link DataProvider} instances for its nodes and edges under
 * {@link #comparableNodeKey}
 * and {@link #comparableEdgeKey}, which are looked up
 * using {@link GraphLayoutBase#getDataProvider(Object)}.
 * The values of these providers determine the new sequence of the nodes and edges.
 * If one of them is missing, an <code>IllegalStateException</code> is thrown.
 * <p>
 * Note that this stage has <code>canLayout</code> always return <code>true</code>.
 * </p>
 */
public class NormalizingOrderStage extends AbstractLayouter {

  /** Specifies a key for obtaining an Object for ordering nodes.*/
  public static final Object comparableNodeKey =
      "y.layout.NormalizingGraphElementOrderStage.COMPARABLE_NODE_DPKEY";

  /** Specifies a key for obtaining an Object for ordering edges.*/
  public static final Object comparableEdgeKey =
      "y.layout.NormalizingGraphElementOrderStage.COMPARABLE_EDGE_DPKEY";


  /**
   * Creates a new instance of NormalizingOrderStage without a core layout
   * algorithm.
   */
  public NormalizingOrderStage() {
    // The core layout stays unset until one is assigned; doLayout still runs doLayoutCore without
    // checking for it.
    super();
  }

  /**
   * Creates a new instance of NormalizingOrderStage.
   * @param coreLayouter the layout algorithm to use as the core layout
   */
  public NormalizingOrderStage(final LayoutStage coreLayouter) {
    super(coreLayouter);
  }

  /**
   * Always returns <code>true</code>, regardless
   * of what the graph contains.
   * @param graph ignored.
   * @return <code>true</code>.
   */
  public boolean canLayout(final GraphLayoutBase graph) {
    return true;
  }

  /**
   * Performs the following steps:
   * <ul>
   * <li>sort the nodes of the graph using {@link NormalizingOrderStage#comparableNodeKey}</li>
   * <li>sort the edges of the graph using {@link NormalizingOrderStage#comparableEdgeKey}</li>
   * <li>hide all edges and nodes and unhide them in the sorted order</li>
   * <li>move each edge to the end in the sorted order</li>
   * <li>invoke the core layout algorithm</li>
   * </ul>
   * @throws IllegalStateException if one of the required <code>DataProvider</code>s is missing.
   */
  public void doLayout(final GraphLayoutBase rawGraph) {
    // The arrays are taken before any hiding, so they hold every element even after the graph is
    // emptied below.
    final Node[] nodes = rawGraph.getNodeArray();
    final Edge[] edges = rawGraph.getEdgeArray();
    final DataProvider nodeDP = rawGraph.getDataProvider(comparableNodeKey);
    final DataProvider edgeDP = rawGraph.getDataProvider(comparableEdgeKey);

    // Both providers are checked before anything is sorted or hidden, so a missing one throws
    // while the graph is still unchanged.
    if (nodeDP == null) {
      throw new IllegalStateException("Required DataProvider not registered with graph using key COMPARABLE_NODE_DPKEY.");
    }
    if (edgeDP == null) {
      throw new IllegalStateException("Required DataProvider not registered with graph using key COMPARABLE_EDGE_DPKEY.");
    }

    // The comparators are built from the provider values, so the order depends only on those
    // values and not on insertion order.
    Comparators.sort(nodes, Comparators.createComparator(nodeDP));
    Comparators.sort(edges, Comparators.createComparator(edgeDP));
    // Edges are hidden before nodes, so no node leaves while a visible edge still refers to it.
    for (int i = 0; i < edges.length; i++) {
      rawGraph.hideEdge(edges[i]);
    }
    for (int i = 0; i < nodes.length; i++) {
      rawGraph.hideNode(nodes[i]);
    }
    for (int i = 0; i < nodes.length; i++) {
      rawGraph.unhideNode(nodes[i]);
    }
    // Edges come back only after every node, so both endpoints of each edge are in the graph again
    // when it is unhidden.
    for (int i = 0; i < edges.length; i++) {
      rawGraph.unhideEdge(edges[i]);
    }
    // Moving each edge to the end in sorted order leaves the graph's edge sequence equal to the
    // sorted array, e.g. sorted [e2, e0, e1] ends as e2, e0, e1.
    for (int i = 0; i < edges.length; i++) {
      rawGraph.moveToLast(edges[i]);
    }
    doLayoutCore(rawGraph);
  }

  /**
   * Stores the indices of the nodes and edges of the given graph inside the 
   * given <code>DataAcceptor</code>s.
   * @param g the graph to process.
   * @param nodeDP a <code>DataAcceptor</code> that receives Integer indices
   * for every node.
   * @param edgeDP a <code>DataAcceptor</code> that receives Integer indices
   * for every edge.
   */
  public static void storeIndices(Graph g,
                                   DataAcceptor nodeDP,
                                   DataAcceptor edgeDP) {
    // Each value is the element's current index as an Integer, e.g. nodes at indices 0, 1, 2
    // receive 0, 1, 2.
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      final Node node = nc.node();
      nodeDP.set(node, new Integer(node.index()));
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      edgeDP.set(edge, new Integer(edge.index()));
    }
  }

}
