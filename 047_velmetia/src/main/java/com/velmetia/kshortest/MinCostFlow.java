/*
 * Computes a minimum-cost flow that meets node supplies and edge lower and upper bounds, using
 * capacity scaling with shortest augmenting paths. solve loads the maps through initialize and
 * adds a temporary extra node joined to every node by costly edges. It moves lower bounds and
 * negative-cost edges into node excesses, then halves a scale each phase and pushes at least that
 * much flow along Dijkstra paths from findAugmentingPath, which also updates node potentials.
 * Afterwards it flips reversed edges back, removes the extra node, rejects the result if an extra
 * edge carries flow, and writes flows, potentials and total cost. The per-solve arrays and the
 * heap are fields shared by solve, findAugmentingPath and isValidPotential, so calls on one
 * instance must not overlap.
 */
package com.velmetia.kshortest;

import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeIntMap;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.GraphException;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.util.Stopwatch;
import com.velmetia.queue.IntIndexedPriorityQueue;
import com.velmetia.queue.IntIndexedQueue;

import java.util.ArrayList;

class MinCostFlow
{
  private Graph graph;
  /**
   * Read per edge from the maps; an upper bound of Integer.MAX_VALUE is replaced by
   * infiniteCapacity.
   */
  private int[] lowerBounds, upperBounds;
  private int[] costs;
  /**
   * Per-node supply: positive amounts must leave the node, negative amounts must arrive there.
   */
  private int[] supplies;
  /**
   * Scratch path lengths, reused by findAugmentingPath and by isValidPotential.
   */
  private int[] distances;
  /**
   * Kept across augmentations so that reduced costs, cost plus source potential minus target
   * potential, stay usable as Dijkstra weights.
   */
  private int[] potentials;
  private int[] flows;
  private int edgeCount;
  private int nodeCount;
  /**
   * One plus the sum of all positive supplies.
   */
  private int infiniteCapacity;
  private Statistics stats = new Statistics();
  private boolean checkNegativeCycles = false;
  private IntIndexedQueue heap;
  private boolean useDefaultHeap = true;


  public MinCostFlow() {}

  /**
   * Reports counters and time of the latest solve; the time reads 0 if that solve threw before
   * finishing.
   */
  public String getStatistics()
  { return stats.toString(); }

  public void setCheckNegativeCycles(boolean check)
  { checkNegativeCycles = check; }

  /**
   * From now on every solve uses this heap instead of building a new IntIndexedPriorityQueue.
   */
  public void setHeap(IntIndexedQueue heap)
  {
    // Stops initialize from building its own heap on later solves.
    useDefaultHeap = false;
    this.heap = heap;
  }

  /**
   * Returns the sum of flow times cost over the original edges and writes every edge's flow into
   * flowMap; potentialMap may be null. Throws if costs could overflow, if no feasible flow exists,
   * or, when checking is on, if a negative cycle remains.
   */
  public int solve(Graph graph, AttributeMap lowerMap, AttributeMap upperMap,
                   AttributeMap costMap, AttributeMap supplyMap,
                   EdgeIntMap flowMap, DoubleMap potentialMap)
  {
    stats.reset();
    initialize(graph, lowerMap, upperMap, costMap, supplyMap);

    // maxPathCost becomes the largest absolute edge cost times nodeCount, a bound on any simple
    // path; the division test rejects values whose product would overflow int, e.g. costs up to 7
    // with nodeCount 5 give 35.
    int maxPathCost = 0;
    int maxCapacity = 0;
    EdgeCursor ecA = this.graph.edges();
    int cost;
    while(ecA.ok()){
      cost = Math.abs(costs[ecA.edge().index()]);
      if(cost > maxPathCost)
        maxPathCost = cost;
      if(upperBounds[ecA.edge().index()] > maxCapacity)
        maxCapacity = upperBounds[ecA.edge().index()];
      ecA.next();
    }
    if(Integer.MAX_VALUE / nodeCount < maxPathCost)
      throw new RuntimeException("MinCostFlow Error: maxPathCost overflow!");
    maxPathCost *= nodeCount;

    // auxiliary edges in both directions between every node and an extra node
    EdgeList ns2n = new EdgeList();
    Node node;
    // The edges through n2 cost maxPathCost each, more than any simple path, so excess uses them
    // only when no real route is left; flow still on them at the end means the supplies cannot be
    // met.
    Node n2 = this.graph.createNode();

    NodeCursor nc = this.graph.nodes();
    while(nc.ok()){
      node = nc.node();
      if(node != n2){
        ns2n.add(this.graph.createEdge(node, n2));
        ns2n.add(this.graph.createEdge(n2, node));
      }
      nc.next();
    }

    // Recounted so the arrays below also cover the auxiliary edges.
    edgeCount = this.graph.edgeCount();
    potentials = new int[nodeCount];
    flows = new int[edgeCount];
    int[] excess = new int[nodeCount];
    Edge[] parents = new Edge[nodeCount];
    // capacities is each edge's capacity after its lower bound, forwardRes its cost (made
    // nonnegative below), backwardRes the capacity still free, and flows the flow pushed; flows
    // plus backwardRes always equals capacities.
    int[] capacities = new int[edgeCount];
    int[] forwardRes = new int[edgeCount];
    int[] backwardRes = new int[edgeCount];

    int scale = 1;
    int epsilon = 0;

    // Excess starts at each supply, and maxCapacity also grows to the largest absolute supply,
    // which feeds the starting scale.
    NodeCursor nodeCursor = this.graph.nodes();
    while(nodeCursor.ok()){
      Node n1 = nodeCursor.node();
      int idx = n1.index();
      int sup = supplies[idx];
      int absSup = Math.abs(sup);

      if (absSup > maxCapacity)
        maxCapacity = absSup;
      excess[idx] = sup;

      nodeCursor.next();
    }

    // Capacity Integer.MAX_VALUE marks auxiliary edges, and the next loop skips them by that
    // value.
    EdgeCursor ns2nCursor = ns2n.edges();
    while(ns2nCursor.ok()){
      Edge ec = ns2nCursor.edge();
      int idx = ec.index();
      capacities[idx] = Integer.MAX_VALUE;
      forwardRes[idx] = maxPathCost;
      backwardRes[idx] = Integer.MAX_VALUE;
      ns2nCursor.next();
    }

    Edge ec, ne;
    EdgeList negs = new EdgeList();
    EdgeCursor ecube = this.graph.edges();
    while(ecube.ok()){
      ec = ecube.edge();
      int idx = ec.index();
      int node1 = ec.source().index();
      int node2 = ec.target().index();
      if(capacities[idx] != Integer.MAX_VALUE){
        capacities[idx] = upperBounds[idx];
        forwardRes[idx] = costs[idx];

        // The lower bound is routed in advance: it leaves the source's excess, enters the target's
        // and comes off the capacity; it is added back to flows at the end.
        int lB = lowerBounds[idx];
        if(lB != 0){
          excess[node1] -= lB;
          excess[node2] += lB;
          capacities[idx] -= lB;
        }
        backwardRes[idx] = capacities[idx];
        // A negative-cost edge starts saturated: its whole capacity moves between the endpoint
        // excesses, the edge is reversed with negated cost, and negs remembers it, e.g. capacity 4
        // and cost -3 become a reversed edge of cost 3 with the 4 units already sent.
        if(forwardRes[idx] < 0){
          negs.add(ec);
          excess[node1] -= backwardRes[idx];
          excess[node2] += backwardRes[idx];
          forwardRes[idx] = -forwardRes[idx];
          this.graph.reverseEdge(ec);
        }
      }
      ecube.next();
    }

    // The starting scale is the first power of two above
    // maxCapacity*edgeCount/(nodeCount*nodeCount); e.g. 10*20/(5*5) = 8 gives scale 16.
    int exed = maxCapacity * edgeCount / (nodeCount * nodeCount);
    while(exed >= scale)
      scale *= 2;

    // Each phase moves flow in units of at least scale, then halves it; the last phase runs with
    // scale 1.
    do{
      stats.scalings++;

      // Makes reduced costs nonnegative on every arc with at least scale residual: an edge with
      // negative reduced cost and free capacity of at least scale is filled, one with positive
      // reduced cost and flow of at least scale is emptied, and the change goes into the endpoint
      // excesses.
      EdgeCursor update = this.graph.edges();
      while(update.ok()){
        ec =  update.edge();
        int idx = ec.index();
        int node1 = ec.source().index();
        int node2 = ec.target().index();
        cost = forwardRes[idx] + potentials[node1] - potentials[node2];
        if(backwardRes[idx] >= scale && cost < 0){
          excess[node2] += backwardRes[idx];
          excess[node1] -= backwardRes[idx];
          flows[idx] = capacities[idx];
          backwardRes[idx] = 0;
        }
        else if(flows[idx] >= scale && cost > 0){
          excess[node1] += flows[idx];
          excess[node2] -= flows[idx];
          flows[idx] = 0;
          backwardRes[idx] = capacities[idx];
        }
        update.next();
      }

      Node newNode;
      NodeCursor nc2 = this.graph.nodes();
      while(nc2.ok()){
        node = nc2.node();
        int idx = node.index();

        // Augments from this node until its excess falls below scale or no path is found;
        // augmentations counts searches, failed ones included.
        while(excess[idx] >= scale){
          stats.augmentations++;
          // The cost array, free capacities and flows arrive in findAugmentingPath as its costs,
          // forwardRes and backwardRes.
          newNode = findAugmentingPath(node, scale, forwardRes, backwardRes, flows, excess, parents);
          // Null means no node with a deficit of at least scale is reachable, and the loop then
          // stops for this node in this phase.
          if(newNode != null){
            int endIdx = newNode.index();
            // The first walk back along parents makes delta the smallest of the start's excess,
            // each arc's residual and the end's deficit, e.g. excess 5, residuals 3 and 7 and end
            // excess -2 give delta 2.
            int delta = excess[idx];
            Node curNode = newNode;
            do{
              ne = parents[curNode.index()];
              int neIdx = ne.index();
              int value;
              // An edge reached at its target was used forward and is limited by its free
              // capacity; otherwise it was used backward and is limited by its flow.
              if(curNode == ne.target()){
                value = backwardRes[neIdx];
                curNode = ne.source();
              }
              else{
                value = flows[neIdx];
                curNode = ne.target();
              }
              if(value < delta)
                delta = value;
            }while(curNode != node);

            if(delta > -excess[endIdx])
              delta = -excess[endIdx];

            // The second walk applies delta: forward use adds flow and takes free capacity,
            // backward use does the reverse.
            curNode = newNode;
            do{
              ne = parents[curNode.index()];
              int neIdx = ne.index();
              if(curNode == ne.target()){
                flows[neIdx] += delta;
                backwardRes[neIdx] -= delta;
                curNode = ne.source();
              }
              else{
                flows[neIdx] -= delta;
                backwardRes[neIdx] += delta;
                curNode = ne.target();
              }
            }while(curNode != node);
            excess[idx] -= delta;
            excess[endIdx] += delta;
          }	// endPath
          else break;
        } 	// endWhile excess
        nc2.next();
      } // endWhile nodes

      scale = scale / 2;
      epsilon = scale;
    }while(epsilon > 0);

    // Flow on a reversed edge is capacity given back, so the original edge carries capacity minus
    // that flow.
    EdgeCursor setItUp= negs.edges();
    while(setItUp.ok()){
      ne = setItUp.edge();
      int idx = ne.index();
      flows[idx] = capacities[idx] - flows[idx];
      this.graph.reverseEdge(ne);
      setItUp.next();
    }

    //--- check if max feasible flow ----------
    boolean flowExists = true;
    int tempFlow = 0;
    // Any flow left on an auxiliary edge means some supply could not be met through real edges.
    EdgeCursor ns2nC = ns2n.edges();
    while(ns2nC.ok()){
      ne = ns2nC.edge();
      tempFlow = flows[ne.index()];
      if(tempFlow != 0)
        flowExists = false;
      ns2nC.next();
    }
    // n2 and its edges are removed before the feasibility error is thrown, so the graph is
    // restored either way.
    ns2nC = ns2n.edges();
    while(ns2nC.ok()){
      ne = ns2nC.edge();
      this.graph.removeEdge(ne);
      ns2nC.next();
    }
    this.graph.removeNode(n2);
    if(flowExists == false)
      throw new RuntimeException("MinCostFlow Error: no feasible flow found!");

    //--- now add Lower BDs and calc cost & potentials ----- 
    cost = 0;
    EdgeCursor final_ec = this.graph.edges();
    while(final_ec.ok()){
      ne = final_ec.edge();
      int idx = ne.index();
      // Adds back the lower bound routed in advance and sums cost with the original signed costs.
      flows[idx] = flows[idx] + lowerBounds[idx];
      cost = cost + flows[idx] * costs[idx];
      flowMap.setInt(ne, flows[idx]);
      final_ec.next();
    }

    // Potentials are shifted so the smallest becomes 0, leaving out the last array slot, e.g. 3,
    // 1, 4 are written as 2, 0, 3.
    int minPot = Integer.MAX_VALUE;
    for (int i = 0; i < nodeCount - 1; i++)
      if (potentials[i] < minPot)
        minPot = potentials[i];
    if (potentialMap != null) {
      NodeCursor nodeC = this.graph.nodes();
      while(nodeC.ok()){
        node = nodeC.node();
        potentialMap.setInt(node, potentials[node.index()] - minPot);
        nodeC.next();
      }
    }

    // Runs Bellman-Ford from each node not reached by an earlier run; isMarked collects reached
    // nodes so each run starts in a new region.
    if (checkNegativeCycles) {
      int[] isMarked = new int[nodeCount];
      for (int i = 0; i < nodeCount; i++) {
        if (isMarked[i] == 0 && !isValidPotential(i, isMarked))
          throw new RuntimeException("MinCostFlow check Error: found negative cost cycle!");
      }
    }

    stats.stop();
    return cost;
  }

  /**
   * Full solve with no lower-bound map, so every lower bound is 0.
   */
  public int solve(Graph graph, AttributeMap uBMap,
                   AttributeMap costM, AttributeMap supM, EdgeIntMap fBMap, DoubleMap potentialMap)
  { return solve(graph, null, uBMap, costM, supM, fBMap, potentialMap); }

  /**
   * Routes a maximum src-to-trgt flow at least cost: PushRelabel finds the largest amount, which
   * becomes src's supply and trgt's demand, and solve then overwrites fBMap with the cheapest such
   * flow.
   */
  public int solveBetween(Graph graph, Node src, Node trgt,
                          AttributeMap uBMap, AttributeMap costM, EdgeIntMap fBMap, DoubleMap potentialMap)
  {
    int s_flow = new PushRelabel().maxFlow(graph, src, trgt, uBMap, fBMap);
    DoubleMap supM = graph.createNodeMap();
    supM.setInt(src, s_flow);
    supM.setInt(trgt, -s_flow);
    return solve(graph, uBMap, costM, supM, fBMap, potentialMap);
  }

  /**
   * Loads supplies, bounds and costs into arrays indexed by node and edge index and builds the
   * default heap unless setHeap was called. A nonzero supply total is only reported on standard
   * error; negative bounds, a lower above its upper bound and an infinite lower bound throw
   * GraphException.
   */
  private void initialize(Graph graph, AttributeMap lowerMap, AttributeMap upperMap,
                          AttributeMap costMap, AttributeMap supplyMap)
  {
    this.graph = graph;
    edgeCount = this.graph.edgeCount();
    // one more slot for the extra node that solve adds
    nodeCount = this.graph.nodeCount() + 1;
    lowerBounds = new int[edgeCount];
    upperBounds = new int[edgeCount];
    costs = new int[edgeCount];
    supplies = new int[nodeCount];
    distances = new int[nodeCount];

    if(useDefaultHeap)
      heap = new IntIndexedPriorityQueue(this.graph);

    // cS sums all supplies, and infiniteCapacity becomes 1 plus the positive ones, e.g. supplies
    // 3, -1, -2 give 4.
    int cS = 0;
    infiniteCapacity = 1;

    NodeCursor ncB = this.graph.nodes();
    while(ncB.ok()){
      Node node = ncB.node();
      int idx = node.index();
      supplies[idx] = supplyMap.getInt(node);
      cS += supplies[idx];

      if (supplies[idx] > 0)
        infiniteCapacity += supplies[idx];
      ncB.next();
    }

    if (cS != 0)
      System.err.println("Warning: supply constraint broken!");

    EdgeCursor ec = this.graph.edges();
    while(ec.ok()){
      Edge edge = ec.edge();
      int idx = edge.index();
      costs[idx] = costMap.getInt(edge);
      if (lowerMap != null)
        lowerBounds[idx] = lowerMap.getInt(edge);
      upperBounds[idx] = upperMap.getInt(edge);
      if (lowerBounds[idx] < 0 || upperBounds[idx] < 0)
        throw new GraphException("found negative capacity");
      if (lowerBounds[idx] > upperBounds[idx])
        throw new GraphException("found lCap > uCap");
      if (upperBounds[idx] == Integer.MAX_VALUE) {
        upperBounds[idx] = infiniteCapacity;
        // A lower bound of Integer.MAX_VALUE passes the lCap > uCap test only when the upper bound
        // was Integer.MAX_VALUE too, so it is caught here.
        if (lowerBounds[idx] == Integer.MAX_VALUE) {
          throw new GraphException("found infinite lCap");
        }
      }
      ec.next();
    }
  }

  /**
   * Dijkstra search by reduced cost from start over arcs whose residual is at least epsilon; it
   * stops at the first settled node with excess at most -epsilon, and parents holds the edge each
   * node was reached by. Each settled node's potential then changes by its distance minus the
   * end's distance, so the next search can again use reduced costs. Returns the end node, or null
   * with potentials unchanged if the heap empties first.
   */
  private Node findAugmentingPath(Node start, int epsilon,
                                  int[] costs, int[] forwardRes, int[] backwardRes, int[] excess, Edge[] parents)
  {
    int neighIdx, distNeigh;
    Edge e;
    Node curNode, n1;
    heap.clear();

    // Integer.MAX_VALUE marks unreached nodes, which decides insert versus decreaseKey below.
    for(int i = 0; i < nodeCount; i++) distances[i] = Integer.MAX_VALUE;

    Node endNode = null;	// Ende des aufzubauenden Weges
    int potNode = 0;		// kap. red. Potential des Anfangsknotens
    ArrayList nodeSet = new ArrayList(200);    

    distances[start.index()] = 0; 
    heap.insert(start,0);

    weg: while(!heap.isEmpty()){
      stats.extractMins++;
      curNode = heap.removeMin();
      int idx = curNode.index();
      nodeSet.add(curNode);

      if(excess[idx] <= -epsilon){	// wenn -e(k) >= e,
        endNode = curNode;            // dann ist k der Endknoten
        break weg;
      }
      potNode = distances[idx] + potentials[idx];
      e = curNode.firstOutEdge();		// nutze VORWaertskanten

      while (e != null) {
        int idxE = e.index();		// ist e nicht gesaettigt gehe entspr. Vorw.-Kanten
        if (forwardRes[idxE] >= epsilon) {
          n1 = e.target();
          neighIdx = n1.index();// find new dist.:
          distNeigh = potNode - potentials[neighIdx] + costs[idxE];// c'= c + phi(i) - phi(j)
          if(distNeigh < distances[neighIdx]){
            if(distances[neighIdx] == Integer.MAX_VALUE)
              heap.insert(n1, distNeigh);
            else
              heap.decreaseKey(n1, distNeigh);
            distances[neighIdx] = distNeigh;
            parents[neighIdx] = e;
          }
        }
        e = e.nextOutEdge();
      }
      e = curNode.firstInEdge();// und RUeckwaertskanten!

      while (e != null) {
        int idxE = e.index();
        if (backwardRes[idxE] >= epsilon) {
          n1 = e.source();
          neighIdx = n1.index();
          // A backward arc runs against the edge, so its cost enters negated.
          distNeigh = potNode - potentials[neighIdx] - costs[idxE];
          if(distNeigh < distances[neighIdx]){
            if(distances[neighIdx] == Integer.MAX_VALUE)
              heap.insert(n1, distNeigh);
            else
              heap.decreaseKey(n1, distNeigh);
            distances[neighIdx] = distNeigh;
            parents[neighIdx] = e;
          }
        }
        e = e.nextInEdge();
      }

    } // Ende der Whileschleife

    // Potentialaenderung fuer besuchte Knoten
    if (endNode != null) {
      int dist = distances[endNode.index()];
      // Example: end distance 9, node distance 4 and potential 10 give a new potential of 5.
      for (int i = 0; i < nodeSet.size(); i++) {
        Node n = (Node) nodeSet.get(i);
        int idx = n.index();
        potentials[idx] = potentials[idx] + distances[idx] - dist;
      }
    }
    return endNode;
  }

  /**
   * Bellman-Ford from startNode over the residual graph: an edge counts forward at its cost while
   * flow is below the upper bound and backward at negated cost while flow is above the lower
   * bound. After graph.nodeCount() passes, an edge that still shortens a distance shows a negative
   * cycle and false is returned; every node reached is marked in isMarked.
   */
  private boolean isValidPotential(int startNode, int[] isMarked)
  {
    for (int i = 0; i < nodeCount; i++)
      distances[i] = Integer.MAX_VALUE;
    distances[startNode] = 0;
    isMarked[startNode] = 1;

    for (int i = 0; i <= graph.nodeCount()-1; i++) {
      EdgeCursor ec = graph.edges();
      while (ec.ok()) {
        Edge edge = ec.edge();
        int idx = edge.index();
        int srcIdx = edge.source().index();
        int trgtIdx = edge.target().index();

        if (flows[idx] < upperBounds[idx] && distances[srcIdx] != Integer.MAX_VALUE) {
          int dist = distances[srcIdx] + costs[idx];
          if (distances[trgtIdx] > dist) {
            distances[trgtIdx] = dist;
            isMarked[trgtIdx] = 1;
          }
        }

        // An edge carrying flow above its lower bound can return it at negated cost.
        if (flows[idx] > lowerBounds[idx] && distances[trgtIdx] != Integer.MAX_VALUE) {
          int dist = distances[trgtIdx] - costs[idx];
          if (distances[srcIdx] > dist) {
            distances[srcIdx] = dist;
            isMarked[srcIdx] = 1;
          }
        }
        ec.next();
      }
    }
    
    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
      Edge edge = ec.edge();
      int idx = edge.index();
      int srcIdx = edge.source().index();
      int trgtIdx = edge.target().index();

      if (distances[srcIdx] != Integer.MAX_VALUE && flows[idx] < upperBounds[idx])
        if (distances[trgtIdx] > distances[srcIdx] + costs[idx])
          return false;
      if (distances[trgtIdx] != Integer.MAX_VALUE && flows[idx] > lowerBounds[idx])
        if (distances[srcIdx] > distances[trgtIdx] - costs[idx])
          return false;
      ec.next();
    }
    return true;
  }

  /**
   * Counters and timer for the latest solve.
   */
  private static class Statistics
  {
    private String elapsedTime;
    private Stopwatch timer = new Stopwatch();
    int scalings;
    int augmentations;
    int extractMins;

    Statistics() {}
      
    /**
     * Restarts the timer at zero along with the counters.
     */
    public void reset() {
      scalings = 0;
      augmentations = 0;
      extractMins = 0;
      elapsedTime = "0";
      timer.start();
      timer.reset();
    }
      
    /**
     * Freezes the elapsed time as text; until then toString shows 0.
     */
    public void stop() {
      elapsedTime = timer.toString();    
    }
      
    public String toString() {
      return new StringBuffer(
                              "\nMinCostFlow-Statistics:\n"
                              + "   Time: " + elapsedTime + "\n" 
                              + "   Scalings: " + scalings + "\n"
                              + "   Augmentations : " + augmentations + "\n"
                              + "   ExtractMins: " + extractMins).toString();
    }
  }

}
