package com.velmetia.layout.compaction;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.GraphException;
import com.velmetia.obf.graph.Node;
import com.velmetia.queue.IntIndexedPriorityQueue;
import com.velmetia.queue.IntIndexedQueue;
import com.velmetia.obf.util.Diagnostics;
import com.velmetia.obf.util.Stopwatch;

import java.util.ArrayList;

/**
 * Calculates a minimum cost flow from one source to one sink by augmenting
 * along shortest paths with node potentials. Edges are grouped in bundles that
 * share a capacity. After every augmentation, intervals of the path groups may
 * be blocked by raising the costs of their reverse edges.
 */
public class MinCostFlowSolver implements FlowSolver {
  private static final boolean DEBUG = false;

  /** TEMPORARY FIELD FOR THE CURRENT GRAPH. */
  private com.velmetia.obf.graph.Graph graph;

  /** TEMPORARY FIELD FOR THE ARRAY OF CAPACITIES. */
  private int[] capacities;

  /** TEMPORARY FIELD FOR COSTS. */
  private int[] costs;

  /** TEMPORARY FIELD FOR THE DISTANCES OF THE NODES. */
  private int[] distances;

  /** TEMPORARY FIELD FOR THE POTENTIALS OF THE NODES. */
  private int[] potentials;

  /** TEMPORARY FIELD FOR THE CURRENT FLOW DISTRIBUTION. */
  private int[] flows;

  /** TEMPORARY FIELD FOR THE BUNDLE OF EACH EDGE. */
  private EdgeBundle[] edgeBundles;

  /** TEMPORARY FIELD FOR THE NUMBER OF NODES. */
  private int nodeCount;

  /** TEMPORARY FIELD FOR THE NUMBER OF EDGES. */
  private int edgeCount;

  /** TEMPORARY FIELD FOR THE STATISTICS. */
  private Statistics statistics = new Statistics();

  /** TEMPORARY FIELD FOR THE PRIORITY QUEUE. */
  private IntIndexedQueue queue;

  /** TEMPORARY FIELD FOR NODE NAMES. */
  private com.velmetia.obf.graph.DoubleMap nodeNames;

  /** TEMPORARY FIELD FOR THE VISITED NODES. */
  private ArrayList visitedNodes;

  /** TEMPORARY FIELD FOR PATH GROUPS FOR BLOCKING. */
  private ArrayList pathGroups;

  /** Predecessor edges. */
  private com.velmetia.obf.graph.Edge[] predecessors;

  /** Successor edges. */
  private com.velmetia.obf.graph.Edge[] successors;

  /** Array for low intervals. */
  private com.velmetia.obf.graph.Edge[][] lowIntervals;

  /** Array for high intervals. */
  private com.velmetia.obf.graph.Edge[][] highIntervals;

  /** Class for some statistics. */
  private static class Statistics {
    /** Time needed for the calculation. */
    private String time;

    /** Timer for measuring time. */
    private Stopwatch timer = new Stopwatch();

    /** Statistics how often the flow has been augmented. */
    int augmentations;

    /** Statistics how often extract minimum has been called. */
    int extractMins;

    /** Creates new statistics. */
    Statistics() {
    }

    /** Resets all values so that the next calculation can start. */
    public void reset() {
      augmentations = 0;
      extractMins = 0;
      time = "0";
      // The time string stays "0" until recordTime is called at the end of solve.
      timer.start();
      timer.reset();
    }

    /** Records the time for the statistics. */
    public void recordTime() {
      time = timer.toString();
    }

    /**
     * Returns a String representation of the time, the number of augmentations
     * and the number of extract minimum calls.
     */
    public String toString() {
      return "\nMinCostFlow-Statistics:\n" + "   Time: " + time
          + "\n   Augmentations : " + augmentations + "\n   ExtractMins: "
          + extractMins;
    }
  }

  /**
   * Returns the statistics.
   * 
   * @return Statistics as a string.
   */
  public String getStatistics() {
    return statistics.toString();
  }

  /**
   * Sets the name map needed for output.
   * 
   * @param names Name map.
   */
  public void setNodeNames(com.velmetia.obf.graph.DoubleMap names) {
    nodeNames = names;
  }

  /**
   * Calculates the minimum cost flow. Edges that belong to the same bundle share
   * one capacity.
   * @param graph Directed flow network.
   * @param source Source node of the graph.
   * @param sink Sink node of the graph.
   * @param cost Edge costs.
   * @param flow Receives the resulting flow of every edge.
   * @param maxFlow Amount of flow to send.
   * @param bundles Edge bundles with their capacities.
   * @param pathGroups Lists of bundles whose intervals may be blocked.
   * @param nextToLeft Embedding.
   * @param nextToRight Embedding.
   * @throws GraphException If a bundle has a negative capacity.
   * @return The cost of the flow.
   */
  public int solve(com.velmetia.obf.graph.Graph graph,
      com.velmetia.obf.graph.Node source, com.velmetia.obf.graph.Node sink,
      com.velmetia.obf.graph.EdgeIntMap cost, com.velmetia.obf.graph.EdgeIntMap flow,
      int maxFlow, ArrayList bundles, ArrayList pathGroups,
      com.velmetia.obf.graph.EdgeIntMap nextToLeft,
      com.velmetia.obf.graph.EdgeIntMap nextToRight) {
    edgeCount = graph.edgeCount();
    nodeCount = graph.nodeCount();
    this.graph = graph;
    capacities = new int[edgeCount];
    this.costs = new int[edgeCount];
    this.distances = new int[nodeCount];
    this.edgeBundles = new EdgeBundle[edgeCount];
    this.potentials = new int[nodeCount];
    this.flows = new int[edgeCount];
    Object[] labeles = new Object[nodeCount];
    int[] currentCaps = new int[edgeCount];
    this.predecessors = new com.velmetia.obf.graph.Edge[edgeCount];
    this.successors = new com.velmetia.obf.graph.Edge[edgeCount];
    // Side index 0 or 1 by interval index 0 to 3. blockIntervals throws before the interval index
    // could pass 3.
    this.lowIntervals = new com.velmetia.obf.graph.Edge[2][4];
    this.highIntervals = new com.velmetia.obf.graph.Edge[2][4];
    this.pathGroups = pathGroups;

    visitedNodes = new ArrayList(graph.nodeCount());

    statistics.reset();

    // Priority queue over the nodes of the graph
    queue = new IntIndexedPriorityQueue(graph);
    Node start = source;
    Node end = sink;

    int fl;
    int overall;

    int j = 0;
    com.velmetia.obf.graph.EdgeCursor euc = null;
    // Each edge gets its bundle's full capacity as its own limit. The shared limit is enforced
    // through the bundle's used counter. Every edge must lie in some bundle, because augmentPath
    // reads the bundle of every edge it scans. A negative capacity throws before any flow is sent.
    for (int i = 0; i < bundles.size(); i++) {
      EdgeBundle eub = (EdgeBundle) bundles.get(i);
      for (euc = eub.edgeIterator(); euc.ok();) {
        Edge ed = (euc.edge());
        edgeBundles[ed.index()] = eub;
        j = ed.index();
        capacities[j] = eub.getCapacity();
        if (capacities[j] < 0) {
          throw new GraphException("found negative capacity");
        }
        euc.next();
      }
    }
    euc = graph.edges();
    for (euc = euc; euc.ok();) {
      int index = euc.edge().index();
      this.costs[index] = cost.getInt(euc.edge());
      currentCaps[index] = capacities[index];
      // The predecessor of an edge comes from nextToRight and its successor from nextToLeft.
      // blockIntervals walks these two chains.
      predecessors[euc.edge().index()] = (Edge) nextToRight.get(euc.edge());
      successors[euc.edge().index()] = (Edge) nextToLeft.get(euc.edge());
      euc.next();
    }

    // Main loop
    while (maxFlow >= 1) {
      statistics.augmentations++;
      augmentPath(start, end, costs, currentCaps, flows, labeles);

      // The bottleneck is capped by the remaining demand, by the residual capacity of forward
      // edges and their bundles, and by the flow on backward edges. Example: demand 5, forward residuals 3 and 4,
      // backward flow 2 gives 2.
      fl = maxFlow;
      Node p = end;
      // Find maximum flow which can be augmented on the path
      while (p != start) {
        Object o = labeles[p.index()];
        if (o instanceof Edge) {
          Edge l = (Edge) o;
          int i = l.index();
          if (p == l.target()) {
            if (currentCaps[i] < fl)
              fl = currentCaps[i];
            if (edgeBundles[i].capacity - edgeBundles[i].used < fl)
              fl = edgeBundles[i].capacity - edgeBundles[i].used;
            p = l.source();
          } else {
            if (flows[i] < fl)
              fl = flows[i];
            p = l.target();
          }
        } else
          throw new RuntimeException("Unknown predecesor type !");

      }

      // Augment the flow and update capacities
      p = end;
      while (p != start) {
        if (labeles[p.index()] instanceof Edge) {
          Edge l = (Edge) labeles[p.index()];
          int i = l.index();
          if (p == l.target()) {
            flows[i] = flows[i] + fl;
            // used grows here and is lowered when flow is sent back along an edge.
            edgeBundles[i].used += fl;
            currentCaps[i] = currentCaps[i] - fl;
            p = l.source();
          } else {
            flows[i] = flows[i] - fl;
            edgeBundles[i].used -= fl;
            currentCaps[i] = currentCaps[i] + fl;
            p = l.target();
          }
        }
      }

      maxFlow -= fl;

      // Block intervals of the path groups
      blockIntervals();
    } // end main loop

    overall = 0;

    // Calculate cost of flow setup and set flow
    EdgeCursor ec = graph.edges();
    for (ec = ec; ec.ok();) {
      Edge e = ec.edge();
      int i = e.index();
      // This sums over the given edge costs, so any cost raised by blocking is not counted in the
      // returned total.
      overall += flows[i] * cost.getInt(e);
      flow.setInt(e, flows[i]);
      ec.next();
    }
    statistics.recordTime();

    return overall;
  }

  /**
   * Searches a shortest path with Dijkstra on the residual network, using the
   * reduced costs given by the potentials. Forward edges are used while they
   * have capacity left and their bundle is not used up, backward edges while
   * they carry flow and their bundle has at most one edge. Afterwards the
   * potentials of the visited nodes are adapted.
   * 
   * @param start Start node.
   * @param dest Destination node.
   * @param length Edge lengths.
   * @param capacitiy Current capacities (flow insertable).
   * @param flow Current flow on the edges.
   * @param labels Labels of the nodes, the edge by which a node was reached.
   */
  private void augmentPath(Node start, Node dest, int[] length, int[] capacitiy,
      int[] flow, Object[] labels) {
    Node dev;
    Node w;
    int dist;
    int deviation;
    int nodeindex;
    int wIndex;

    queue.clear();

    // Integer.MAX_VALUE marks a node not yet reached. It is tested below to choose between insert
    // and decreaseKey.
    for (int i = 0; i < this.nodeCount; i++) {
      this.distances[i] = Integer.MAX_VALUE;
      labels[i] = null;
    }

    visitedNodes.clear();
    this.distances[start.index()] = 0;

    queue.insert(start, 0); // Insert

    while (!queue.isEmpty()) { // Main loop
      statistics.extractMins++;
      dev = queue.removeMin(); // Extract Min
      nodeindex = dev.index();
      visitedNodes.add(dev);
      // The search stops at the destination. Only nodes extracted up to that point get their
      // potentials adapted.
      if (dest == dev)
        break;
      // Real distance is distance from start plus potential
      deviation = distances[nodeindex] + potentials[nodeindex];
      for (Edge bannedEdge = dev.firstOutEdge(); bannedEdge != null; bannedEdge = bannedEdge
          .nextOutEdge()) { // Forward
        // A forward edge needs a residual of at least 1, and its bundle's used count must differ
        // from the bundle capacity.
        if (capacitiy[bannedEdge.index()] >= 1
            && edgeBundles[bannedEdge.index()].used != edgeBundles[bannedEdge
                .index()].capacity) { // Edge ok
          int ba = (bannedEdge.index());
          w = bannedEdge.target();
          wIndex = w.index();
          int cl = deviation - potentials[wIndex] + length[ba];
          if (cl < distances[wIndex]) { // New way shorter?
            if (distances[wIndex] == Integer.MAX_VALUE) { // First visit
              // A negative key is logged but not queued. The distance and label below are still
              // recorded. The log reads nodeNames, so setNodeNames must have been called.
              if (cl < 0) {
                Diagnostics.log("insert: Out edges smaller 0: "
                    + nodeNames.get(dev) + " -> " + nodeNames.get(w) + " : "
                    + cl);
              } else {
                queue.insert(w, cl);
              }
            } else { // Not first visit
              if (cl < 0) {
                Diagnostics.log("decrease: Out edges smaller 0: "
                    + nodeNames.get(dev) + " -> " + nodeNames.get(w) + " : "
                    + cl);
              } else {
                queue.decreaseKey(w, cl);
              }
            }
            distances[wIndex] = cl;
            labels[wIndex] = bannedEdge;
          }
        }
      }
      for (Edge bannedEdge = dev.firstInEdge(); bannedEdge != null; bannedEdge = bannedEdge
          .nextInEdge()) { // Backward
        // Edges of bundles with more than one edge are only used forward
        if (flow[bannedEdge.index()] >= 1 && edgeBundles[bannedEdge.index()]
            .edgeIterator().size() <= 1) { // Edge ok
          int ba = (bannedEdge.index());
          w = bannedEdge.source();
          wIndex = w.index();
          // The cost of a backward edge counts negatively, because it cancels flow.
          int cl = deviation - potentials[wIndex] - length[ba];
          if (cl < 0) {
            Diagnostics.log("In edges smaller 0: " + cl);
          }
          if (cl < distances[wIndex]) { // New way shorter?
            if (distances[wIndex] == Integer.MAX_VALUE) { // First visit
              // Unlike forward edges, a negative key here is still queued.
              queue.insert(w, cl);
            } else { // Not first visit
              queue.decreaseKey(w, cl);
            }
            distances[wIndex] = cl;
            labels[wIndex] = bannedEdge;
          }
        }
      }
    }

    dist = (distances[dest.index()]);
    // Adapt the potentials of the visited nodes
    if (dist != 0) { // Otherwise no change needed
      for (int i = 0; i < visitedNodes.size(); i++) {
        Node v = (Node) visitedNodes.get(i);
        nodeindex = v.index();
        potentials[nodeindex] += distances[nodeindex] - dist;
      }
    }
  }

  /**
   * Calculates the intervals of each path group and blocks them by raising the
   * costs of their reverse edges when there are exactly four.
   */
  public void blockIntervals() {
    ArrayList g = null;
    Edge lowBound;
    Edge upBound;
    for (int i = 0; i < pathGroups.size(); i++) {
      g = (ArrayList) pathGroups.get(i);
      // Empty groups are skipped. The search starts from the first edge of the group's first
      // bundle.
      if (g.size() != 0) {
        EdgeBundle eub = (EdgeBundle) g.get(0);
        lowBound = eub.edgeIterator().edge();

        upBound = null;
        Edge flowEdge = null;
        int steps = 0;

        // Walk back until, after an edge with flow, a reverse edge with flow is found
        do {
          if (flows[lowBound.index()] > 0) {
            flowEdge = lowBound;
          }
          if (flowEdge != null && flows[getReverseEdge(lowBound).index()] > 0) {
            upBound = getReverseEdge(lowBound);
          }
          lowBound = predecessors[lowBound.index()];
          steps++;
        } while (upBound == null && steps < g.size() + 3);

        if (upBound != null) {
          // Make intervals
          int ib = 0;
          lowIntervals[0][0] = upBound;
          highIntervals[0][0] = upBound;
          int b = 0;
          Edge tmpEdge = successors[upBound.index()];
          // This needs the successor chain to lead back to upBound, otherwise the loop won't end.
          while (tmpEdge != upBound) {
            Edge highEdge;
            Edge lowEdge;
            // On side 0 the current edge is the high edge and its reverse the low edge. On side 1
            // the roles swap.
            if (b == 0) {
              highEdge = tmpEdge;
              lowEdge = getReverseEdge(tmpEdge);
            } else {
              lowEdge = tmpEdge;
              highEdge = getReverseEdge(tmpEdge);
            }
            if (flows[highEdge.index()] > 0) {
              highIntervals[b][ib] = highEdge;
            }
            // If side changes new interval
            if (flows[lowEdge.index()] > 0) {
              // ib grows only when switching from side 1 back to side 0. So sides 0,1,0,1,0,1,0,1
              // give ib values 0,0,1,1,2,2,3,3, and four intervals end with ib equal to 3.
              ib = ib + b;
              if (ib > 3) {
                throw new RuntimeException("Too many intervals !!!!");
              }
              b = 1 - b;
              lowIntervals[b][ib] = lowEdge;
              highIntervals[b][ib] = lowEdge;
            }
            tmpEdge = successors[tmpEdge.index()];
          }

          // Block only if there are exactly four intervals
          if (ib == 3) {
            for (int i1 = 0; i1 < 4; i1++) {
              // interval: lowIntervals[0][i1] ... highIntervals[0][i1]
              for (Edge tmpEdge2 = lowIntervals[0][i1]; tmpEdge2 != highIntervals[0][i1]; tmpEdge2 = successors[tmpEdge2
                  .index()]) {
                // A cost of 10000 on the reverse edges makes later paths avoid cancelling flow
                // inside these intervals.
                costs[getReverseEdge(tmpEdge2).index()] = 10000;
              }
              // interval: highIntervals[1][i1] ... lowIntervals[1][i1]
              for (Edge tmpEdge2 = highIntervals[1][i1]; tmpEdge2 != lowIntervals[1][i1]; tmpEdge2 = predecessors[tmpEdge2
                  .index()]) {
                costs[getReverseEdge(tmpEdge2).index()] = 10000;
              }
            }
          }
        }
      }
    } // each pathgroup
  }

  /**
   * Returns the arc with the reverse direction of a bundle.
   * 
   * @param rev Edge we want to reverse.
   * @return Edge of the bundle that goes into the other direction.
   */
  private Edge getReverseEdge(Edge rev) {
    // The bundle must hold at least two edges. The result is whichever of the first two is not the
    // given edge.
    com.velmetia.obf.graph.Edge[] revEdges = edgeBundles[rev.index()].getEdges();
    if (revEdges[0] != rev) {
      return (revEdges[0]);
    } else {
      return (revEdges[1]);
    }
  }

  /**
   * Checks that the flow of every edge is neither negative nor above its
   * capacity.
   * @param graph Graph whose edges are checked.
   * @throws RuntimeException If the invariant is violated.
   */
  public void checkInvariant(com.velmetia.obf.graph.Graph graph) {
    Diagnostics.log("");
    Diagnostics.log("Check invariant");
    int length;
    int i;

    // This checks the arrays of the last solve call. nodeNames is read for every edge, so
    // setNodeNames must be called first.
    EdgeCursor ec = graph.edges();
    for (ec = ec; ec.ok();) {
      Edge e = ec.edge();
      String edgeName = nodeNames.get(e.source()) + " -> "
          + nodeNames.get(e.target());
      i = e.index();
      length = costs[e.index()] + potentials[e.source().index()]
          - potentials[e.target().index()];

      if (flows[i] < 0) {
        Diagnostics.log("Negative flow");
        throw new RuntimeException("Negative flow: " + edgeName);
      }
      if (flows[i] > capacities[i]) {
        Diagnostics.log("Flow > capacity");
        throw new RuntimeException("flow > capacity: " + edgeName);
      }
      ec.next();
    }

  }
}
