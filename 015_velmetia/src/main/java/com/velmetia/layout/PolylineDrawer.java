/*
 * Computes x and y positions for nodes that arrive already split into ordered layers.
 * computeLayout copies the layers into arrays and records each node's position in its layer;
 * placeBlocks then gives a first placement, optimize runs sweeps that move blocks of touching
 * nodes, and runPasses makes the final per-node moves. The per-node arrays are indexed by
 * Node.getIndex() and sized from graph.nodeCount(), so every index must be below that count. All
 * three stages move nodes only along x after placeBlocks, and they read and write positions
 * through this.graph.
 */
package com.velmetia.layout;

import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.PathCursor;
import com.velmetia.obf.util.Log;

/**
 * Places nodes layer by layer. Within a layer nodes run along x using their width as extent, and
 * layers stack along y.
 */
public class PolylineDrawer extends AbstractLayout {
  /**
   * Mean x offset from a node's centre to the centres of its predecessors or successors, depending
   * on the sweep direction, with 0 for a node without such neighbours. Block.averageBarycenter
   * reads it.
   */
  double[] barycenters;
  
  /**
   * Maps a node index to the block that holds the node now; tryMerge repoints the entries of a
   * merged block.
   */
  Block[] blocks;
  
  /**
   * The node's position within its own layer, used to find its left and right neighbours in
   * layers.
   */
  int[] rankOf;
  
  /**
   * Per-node step, starting at 50 and kept within 0 to 100 by adjustSteps.
   */
  int[] stepSizes;
  
  /**
   * Shift applied to each node in the previous adjustSteps pass, whose sign shows whether the node
   * has turned back.
   */
  double[] previousShifts;
  
  int totalStep;
  
  int iterationCount;
  
  /**
   * With 0.5 a step is halved when it shrinks and raised by half when it grows.
   */
  double damping;
  
  int maxRounds = 5;
  
  int passes = 10;
  
  Node[][] layers;
  
  /**
   * Blocks of the layer being swept, in left-to-right order; buildBlocks rebuilds it for each
   * layer.
   */
  EdgeList2 blockQueue;
  
  static final boolean DEBUG = false;
  
  protected void computeLayout(NodeList[] layers, DataMap2 fixedNodeLocations) {
    int k = AbstractLayout.flag;
    Log.begin(this, "Polyline Drawer");
    this.layers = new Node[layers.length][];
    // These arrays must exist before the per-layer loop below writes rankOf.
    this.rankOf = new int[this.graph.nodeCount()];
    this.barycenters = new double[this.graph.nodeCount()];
    this.blocks = new Block[this.graph.nodeCount()];
    this.previousShifts = new double[this.graph.nodeCount()];
    this.stepSizes = new int[this.graph.nodeCount()];
    for (int i = 0; i < layers.length; i++) {
      NodeList layer = layers[i];
      Node[] nodes = this.layers[i] = new Node[layer.size()];
      int j = 0;
      if (k != 0)
        return; 
      PathCursor cursor = layer.cursor();
      while (true) {
        if (cursor.valid()) {
          Node node = (Node)cursor.current();
          this.rankOf[node.getIndex()] = j;
          nodes[j] = node;
          cursor.next();
          j++;
          if (k == 0)
            continue; 
        } 
        if (k != 0)
          break; 
        break;
      } 
    } 
    // Order matters: blocks and cost need the positions set by placeBlocks, and all stages need
    // layers and rankOf.
    placeBlocks();
    optimize();
    runPasses();
  }
  
  void placeBlocks() {
    int i = AbstractLayout.flag;
    double maxLength = 0.0D;
    double width = 0.0D;
    double[] layerLengths = new double[this.layers.length];
    double[] layerWidths = new double[this.layers.length];
    // First pass: per layer, the total length along x and the layer's thickness, which is its
    // tallest node.
    for (int j = 0; j < this.layers.length; j++) {
      double length = 0.0D;
      width = 0.0D;
      if (i != 0)
        break; 
      Node[] layer = this.layers[j];
      int k = 0;
      while (true) {
        if (k < layer.length) {
          length += this.graph.getNodeSize(layer[k]).getWidth();
          width = Math.max(width, this.graph.getNodeSize(layer[k]).getHeight());
          k++;
          if (i == 0)
            continue; 
        } 
        // Adds the gaps between nodes. Example: three nodes of width 10 with nodeDistance 5 give
        // 40.
        length += (layer.length - 1) * this.nodeDistance;
        maxLength = Math.max(maxLength, length);
        layerWidths[j] = width;
        layerLengths[j] = length;
        if (i != 0)
          break; 
        break;
      } 
      if (i != 0)
        break; 
    } 
    double count = 0.0D;
    for (int k = 0; k < this.layers.length; k++) {
      // Centres each layer on the longest one. Example: maxLength 100 and a layer length of 40
      // start the layer at x=30.
      double pos = (maxLength - layerLengths[k]) / 2.0D;
      Node[] layer = this.layers[k];
      int m = 0;
      while (true) {
        if (m < layer.length) {
          Node node = layer[m];
          // Centres the node vertically inside its layer band. Example: band thickness 20 and node
          // height 10 put it 5 below the band's top.
          double w = count + (layerWidths[k] - this.graph.getNodeSize(node).getHeight()) / 2.0D;
          this.graph.setNodeLocation(node, new Point(pos, w));
          pos += this.graph.getNodeSize(node).getWidth() + this.nodeDistance;
          m++;
          if (i == 0)
            continue; 
        } 
        // The next layer starts below this band plus layerDistance.
        count += layerWidths[k] + this.layerDistance;
        if (i != 0)
          return; 
        break;
      } 
      if (i != 0)
        break; 
    } 
  }
  
  void optimize() {
    int i = AbstractLayout.flag;
    double last_cost = Double.MAX_VALUE;
    double cost = computeCost();
    if (cost >= last_cost)
      last_cost = cost + 1.0D; 
    int j = 0;
    // Runs up to maxRounds rounds and stops once a round no longer lowers the cost.
    while (j < this.maxRounds) {
      if (cost >= last_cost)
        break; 
      last_cost = cost;
      clusterLeftToRight();
      clusterRightToLeft();
      cost = computeCost();
      j++;
      if (i != 0)
        break; 
    } 
  }
  
  /**
   * Sums, over all nodes, the absolute value of the summed x offsets to its predecessors and
   * successors. Example: predecessors at +4 and -6 and a successor at +1 add |−1| = 1.
   */
  double computeCost() {
    int i = AbstractLayout.flag;
    double result = 0.0D;
    NodeCursor cursor = this.graph.nodeCursor();
    while (cursor.valid()) {
      Node node = cursor.node();
      double nx = this.graph.getNodeCenter(node).getX();
      double left = 0.0D;
      double right = 0.0D;
      if (i != 0)
        return 0.0D; 
      for (NodeCursor nc = node.predecessors(); nc.valid(); ) {
        left += this.graph.getNodeCenter(nc.node()).getX() - nx;
        nc.next();
        if (i != 0)
          break; 
      } 
      for (NodeCursor nc = node.successors(); nc.valid(); ) {
        right += this.graph.getNodeCenter(nc.node()).getX() - nx;
        nc.next();
        if (i != 0)
          break; 
      } 
      result += Math.abs(left + right);
      cursor.next();
      if (i != 0)
        break; 
    } 
    return result;
  }
  
  // Merges touching neighbours into blocks and moves each block towards the barycenter of its left neighbours.
  void clusterLeftToRight() {
    int i = AbstractLayout.flag;
    // Starts at layer 1 because layer 0 has no layer above it to pull from; each layer sees the
    // positions already set for the layer before it.
    int l = 1;
    while (true) {
      if (l < this.layers.length) {
        Node[] layer = this.layers[l];
        computeBarycentersDown(layer);
        buildBlocks(layer);
        PathCursor cursor;
        boolean merged;
        // Repeats over the queue until a whole pass merges nothing, since one merge can let the
        // grown block touch its next neighbour.
        do {
          merged = false;
          for (cursor = this.blockQueue.cursor(); cursor.valid(); ) {
            int r = tryMerge((Block)cursor.current(), layer) ? 1 : 0;
            if (i != 0)
              break; 
            if (r == 1)
              merged = true; 
            cursor.next();
            if (i != 0)
              break; 
          } 
          if (i != 0)
            break; 
        } while (merged);
        updateBlockPositions(layer);
        l++;
        if (i != 0)
          break; 
        continue;
      } 
      if (i != 0)
        break; 
      break;
    } 
  }
  
  // Same as clusterLeftToRight, walking the layers backwards and using the right neighbours.
  void clusterRightToLeft() {
    int i = AbstractLayout.flag;
    // Starts at the second-to-last layer, the last one having no layer below it.
    int l = this.layers.length - 2;
    while (true) {
      if (l >= 0) {
        Node[] layer = this.layers[l];
        computeBarycentersUp(layer);
        buildBlocks(layer);
        PathCursor cursor;
        boolean merged;
        do {
          merged = false;
          for (cursor = this.blockQueue.cursor(); cursor.valid(); ) {
            boolean r = tryMerge((Block)cursor.current(), layer);
            if (i != 0)
              break; 
            if (r)
              merged = true; 
            cursor.next();
            if (i != 0)
              break; 
          } 
          if (i != 0)
            break; 
        } while (merged);
        updateBlockPositions(layer);
        l--;
        if (i == 0) {
          if (i != 0)
            break; 
          continue;
        } 
        break;
      } 
      if (i != 0)
        break; 
      break;
    } 
  }
  
  void updateBlockPositions(Node[] layer) {
    int i = AbstractLayout.flag;
    // Blocks are moved in left-to-right order, so a left neighbour's slack already reflects its
    // own move.
    PathCursor cursor = this.blockQueue.cursor();
    while (cursor.valid()) {
      Block block = (Block)cursor.current();
      double average = block.averageBarycenter();
      double shift = average;
      // The shift is limited by the free space towards the neighbour in the direction of movement.
      clamp: {
        if (average < 0.0D) {
          Node first = (Node)block.nodes.first();
          if (this.rankOf[first.getIndex()] <= 0)
            break clamp; 
          Node left = layer[this.rankOf[first.getIndex()] - 1];
          Block leftb = this.blocks[left.getIndex()];
          double slack = slack(left, first);
          // Example: slack 12, nodeDistance 5 and average -10 give a shift of -7, leaving exactly
          // nodeDistance.
          shift = Math.max(average, -(slack - this.nodeDistance));
          if (i == 0)
            break clamp; 
        } 
        Node last = (Node)block.nodes.last();
        if (this.rankOf[last.getIndex()] < layer.length - 1) {
          Node right = layer[this.rankOf[last.getIndex()] + 1];
          Block rightb = this.blocks[right.getIndex()];
          double slack = slack(last, right);
          // Example: slack 8, nodeDistance 5 and average 6 give a shift of 3.
          shift = Math.min(average, slack - this.nodeDistance);
        } 
      }
      block.shiftBy(shift);
      cursor.next();
      if (i != 0)
        break; 
    } 
  }
  
  void computeBarycentersDown(Node[] layer) {
    int i = AbstractLayout.flag;
    int k = 0;
    while (k < layer.length) {
      Node node = layer[k];
      done: {
        // A node with no predecessors gets 0 so it does not pull its block.
        if (node.inDegree() == 0) {
          this.barycenters[node.getIndex()] = 0.0D;
          if (i == 0) {
            k++;
            continue;
          } 
        } 
        double p = this.graph.getNodeCenter(node).getX();
        double diff = 0.0D;
        NodeCursor nc = node.predecessors();
        while (nc.valid()) {
          diff += this.graph.getNodeCenter(nc.node()).getX() - p;
          nc.next();
          if (i != 0)
            break done; 
        } 
        // Example: centre 10 with predecessors at 4 and 20 gives (-6 + 10) / 2 = 2.
        this.barycenters[node.getIndex()] = diff / node.inDegree();
        k++;
      }
      if (i != 0)
        break; 
    } 
  }
  
  void computeBarycentersUp(Node[] layer) {
    int i = AbstractLayout.flag;
    int k = 0;
    while (k < layer.length) {
      Node node = layer[k];
      done: {
        // Mirrors computeBarycentersDown, with successors in place of predecessors.
        if (node.outDegree() == 0) {
          this.barycenters[node.getIndex()] = 0.0D;
          if (i == 0) {
            k++;
            continue;
          } 
        } 
        double p = this.graph.getNodeCenter(node).getX();
        double diff = 0.0D;
        NodeCursor nc = node.successors();
        while (nc.valid()) {
          diff += this.graph.getNodeCenter(nc.node()).getX() - p;
          nc.next();
          if (i != 0)
            break done; 
        } 
        this.barycenters[node.getIndex()] = diff / node.outDegree();
        k++;
      }
      if (i != 0)
        break; 
    } 
  }
  
  /**
   * Starts each node in its own block, so every sweep over a layer begins without merges.
   */
  void buildBlocks(Node[] layer) {
    int i = AbstractLayout.flag;
    this.blockQueue = new EdgeList2();
    int k = 0;
    while (k < layer.length) {
      Node node = layer[k];
      Block block = new Block(node);
      this.blocks[node.getIndex()] = block;
      this.blockQueue.add(block);
      k++;
      if (i != 0)
        break; 
    } 
  }
  
  boolean tryMerge(Block block, Node[] layer) {
    int j = AbstractLayout.flag;
    boolean merged = false;
    Node last = (Node)block.nodes.last();
    if (this.rankOf[last.getIndex()] < layer.length - 1) {
      Node right = layer[this.rankOf[last.getIndex()] + 1];
      Block rightb = this.blocks[right.getIndex()];
      double slack = slack(last, right);
      // Merges when the gap is below nodeDistance and this block wants to move at least as far
      // right as its right neighbour, since moving them apart would close the gap. Example: gap 3,
      // nodeDistance 5, averages 2 and 1 merge.
      if (slack < this.nodeDistance && block.averageBarycenter() >= rightb.averageBarycenter()) {
        merged = true;
        for (PathCursor cursor = rightb.nodes.cursor(); cursor.valid(); ) {
          Node node = (Node)cursor.current();
          // The right block's nodes are appended after this block's last node, keeping the block's
          // nodes in layer order.
          block.nodes.add(node);
          this.blocks[node.getIndex()] = block;
          cursor.next();
          if (j != 0)
            return merged; 
        } 
        this.blockQueue.remove(rightb);
      } 
    } 
    return merged;
  }
  
  /**
   * Horizontal gap from the right edge of from to the left edge of to; it is negative when they
   * overlap.
   */
  double slack(Node from, Node to) {
    double fx = this.graph.getNodeLocation(from).getX() + this.graph.getNodeSize(from).getWidth();
    double tx = this.graph.getNodeLocation(to).getX();
    return tx - fx;
  }
  
  private void log(String s) {
    System.out.println(s);
  }
  
  /**
   * Resets the steps, then runs up to passes rounds of per-node moves.
   */
  void runPasses() {
    initSteps();
    double last_cost = Double.MAX_VALUE;
    double cost = computeCost();
    if (cost >= last_cost)
      last_cost = cost + 1.0D; 
    for (int i = 0; i < this.passes; i++) {
      adjustSteps();
      cost = computeCost();
      if (AbstractLayout.flag != 0)
        break; 
    } 
  }
  
  void initSteps() {
    int i = AbstractLayout.flag;
    // Walks indices from nodeCount-1 down to 0, resetting each node's step to totalStep and its
    // previous shift to 0.
    int j = this.graph.nodeCount() - 1;
    this.totalStep = 50;
    this.iterationCount = 10;
    this.damping = 0.5D;
    while (true) {
      if (j >= 0) {
        this.stepSizes[j] = this.totalStep;
        this.previousShifts[j] = 0.0D;
        j--;
        if (i == 0)
          continue; 
      } 
      if (i != 0)
        break; 
      break;
    } 
  }
  
  // Moves every node towards the barycenter of its neighbours and adapts its step size.
  void adjustSteps() {
    int i = AbstractLayout.flag;
    for (int l = 0; l < this.layers.length; l++) {
      Node[] layer = this.layers[l];
      for (int j = 0; j < layer.length; j++) {
        Node node = layer[j];
        // Unlike the block sweeps, each node moves alone and uses neighbours on both sides.
        double offset = barycenterOffset(node);
        double shift = offset;
        int oldStep = this.stepSizes[node.getIndex()];
        int direction = (offset < 0.0D) ? -1 : ((offset == 0.0D) ? 0 : 1);
        if (i != 0)
          break; 
        clamp: {
          if (direction < 0) {
            // The first node in a layer moves left without limit, as the block sweep does.
            if (this.rankOf[node.getIndex()] <= 0)
              break clamp; 
            Node left = layer[this.rankOf[node.getIndex()] - 1];
            shift = slack(left, node);
            shift = Math.max(offset, -(shift - this.nodeDistance));
            if (i == 0)
              break clamp; 
          } 
          if (this.rankOf[node.getIndex()] < layer.length - 1) {
            Node right = layer[this.rankOf[node.getIndex()] + 1];
            shift = slack(node, right);
            shift = Math.min(offset, shift - this.nodeDistance);
          } 
        }
        int newStep = 0;
        // A zero shift or a sign change from the previous pass shrinks the step, any other shift
        // grows it. Example: step 50 becomes 25 or 75; because of the int cast a step of 1 drops
        // to 0, and a zero step then stays 0.
        if (shift == 0.0D || shift * this.previousShifts[node.getIndex()] < 0.0D) {
          newStep = (int)((1.0D - this.damping) * oldStep);
          if (i != 0)
            newStep = (int)((1.0D + this.damping) * oldStep); 
        } else {
          newStep = (int)((1.0D + this.damping) * oldStep);
        } 
        if (newStep < 0)
          newStep = 0; 
        if (newStep > 100)
          newStep = 100; 
        // Integer division spreads the change over all nodes. Example: a change of +25 with 10
        // nodes adds 2.
        this.totalStep += (newStep - oldStep) / this.graph.nodeCount();
        this.graph.setNodeLocation(node, this.graph.getNodeLocation(node).translate(shift, 0.0D));
        this.previousShifts[node.getIndex()] = shift;
        this.stepSizes[node.getIndex()] = newStep;
      } 
      if (i != 0)
        break; 
    } 
  }
  
  double barycenterOffset(Node node) {
    int j = AbstractLayout.flag;
    double offset = 0.0D;
    double p = this.graph.getNodeCenter(node).getX();
    // A node without neighbours gets offset 0 and does not move.
    if (node.degree() > 0) {
      NodeCursor nc = node.neighbors();
      while (true) {
        if (nc.valid()) {
          Node ngh = nc.node();
          double q = this.graph.getNodeCenter(ngh).getX();
          offset += q - p;
          nc.next();
          if (j != 0)
            return offset; 
          if (j == 0)
            continue; 
        } 
        // Example: centre 10 with neighbours at 6 and 18 gives (-4 + 8) / 2 = 2.
        offset /= node.degree();
        break;
      } 
    } 
    return offset;
  }
  
  /**
   * A run of adjacent nodes in one layer that is moved as one, so the gaps inside it do not
   * change.
   */
  class Block {
    EdgeList2 nodes;
    
    EdgeList2 members;
    
    EdgeList2 predecessors;
    
    int minimum;
    
    int maximum;
    
    boolean dirty;
    
    Block(Node node) {
      this.nodes = new EdgeList2();
      this.nodes.add(node);
    }
    
    /**
     * Mean of the members' barycenters. Example: members with 2 and -4 give -1.
     */
    double averageBarycenter() {
      int i = AbstractLayout.flag;
      double total = 0.0D;
      PathCursor cursor = this.nodes.cursor();
      while (cursor.valid()) {
        Node node = (Node)cursor.current();
        total += PolylineDrawer.this.barycenters[node.getIndex()];
        cursor.next();
        if (i != 0)
          return total; 
      } 
      return total / this.nodes.size();
    }
    
    /**
     * Moves every member by the same x offset; y stays unchanged.
     */
    void shiftBy(double offset) {
      int i = AbstractLayout.flag;
      PathCursor cursor = this.nodes.cursor();
      while (cursor.valid()) {
        Node node = (Node)cursor.current();
        PolylineDrawer.this.graph.setNodeLocation(node, PolylineDrawer.this.graph.getNodeLocation(node).translate(offset, 0.0D));
        cursor.next();
        if (i != 0)
          break; 
      } 
    }
  }
}
