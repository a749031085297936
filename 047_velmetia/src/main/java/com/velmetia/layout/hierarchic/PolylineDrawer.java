/*
 * Computes horizontal positions for a layered drawing in three stages. First every row is laid out
 * side by side and centered. Then runs of adjacent nodes are grouped into clusters and shifted
 * towards their neighbours in the row above (downward sweep) or the row below (upward sweep).
 * Finally each node is moved on its own while a per-node step size adapts. All stages share
 * per-node arrays indexed by node.index(), so computeLayout must fill rows and columnIndex before
 * any other method runs, and computeCost decides when the cluster sweeps stop.
 */
package com.velmetia.layout.hierarchic;

import com.velmetia.layout.AbstractLayout;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Cursor;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.PointList;
import com.velmetia.obf.util.Diagnostics;

/**
 * Places the nodes of each layer in a row and then shifts them horizontally
 * towards the mean position of their neighbours.
 */
public class PolylineDrawer extends AbstractLayout
{
  /**
   * Mean horizontal offset of each node to its predecessors or successors; computeLeftMeans and
   * computeRightMeans refill it for the current row, and Cluster.averageOffset reads it.
   */
  double[] averageOffsets;
  /**
   * Maps each node index to the cluster that currently holds it; tryMerge rewrites the entries of
   * the absorbed cluster.
   */
  Cluster[] clusters;
  /**
   * Position of each node inside its row, so row[columnIndex[n] - 1] and row[columnIndex[n] + 1]
   * are its left and right neighbours.
   */
  int[] columnIndex;
  /**
   * Per-node step size updated by adjustSteps and clamped to 0..100.
   */
  int[] stepSizes;
  /**
   * Last horizontal move of each node; adjustSteps compares its sign with the new move.
   */
  double[] lastMoves;
  /**
   * Reset to 50 by initSteps; each adjustSteps update adds (newStep - s) / nodeCount using integer
   * division, so with 10 nodes a change from 50 to 75 adds 2.
   */
  int totalStep;
  int minStep;
  /**
   * With 0.5 a step grows to 1.5 times or shrinks to 0.5 times its size.
   */
  double damping;
  /**
   * Upper bound on the number of downward/upward sweep pairs in optimizeClusters.
   */
  int outerIterations = 5;
  /**
   * Number of adjustSteps passes run by relaxPositions.
   */
  int innerIterations = 10;
  /**
   * rows[i] holds the nodes of layer i in the order of the layer list.
   */
  Node[][] rows;
  /**
   * Clusters of the row being processed, in left-to-right order; buildClusters replaces it for
   * each row.
   */
  PointList clusterList;
  static final boolean VERBOSE = false;

  /**
   * The per-node arrays are sized by graph.nodeCount(), so node indices must lie in
   * 0..nodeCount-1. The three stages run in a fixed order: later stages only translate nodes
   * horizontally from the coordinates placeRows sets.
   */
  protected void computeLayout(NodeList[] layers, DataMap2 layerAttr)
  {
    int flag = AbstractLayout.flag;
    Diagnostics.trace(this, "Polyline Drawer");

    this.rows = new Node[layers.length][];
    this.columnIndex = new int[this.graph.nodeCount()];
    this.averageOffsets = new double[this.graph.nodeCount()];
    this.clusters = new Cluster[this.graph.nodeCount()];
    this.lastMoves = new double[this.graph.nodeCount()];
    this.stepSizes = new int[this.graph.nodeCount()];

    for (int i = 0; i < layers.length; i++) {
      NodeList layer = layers[i];
      Node[] row = this.rows[i] = new Node[layer.size()];
      int j = 0;
      if (flag != 0) {
        return;
      }
      Cursor c = layer.cursor();
      while (c.ok())
      {
        Node node = (Node)c.current();
        // j is the node's position in its layer, which later becomes its index in row.
        this.columnIndex[node.index()] = j;
        row[j] = node;
        c.next();

        j++;
        if (flag != 0) {
          break;
        }
      }
      if (flag != 0) {
        break;
      }
    }
    placeRows();
    optimizeClusters();
    relaxPositions();
  }

  /**
   * Puts every layer into a horizontally centered row; the rows are stacked
   * from top to bottom.
   */
  void placeRows()
  {
    int flag = AbstractLayout.flag;

    double gridWidth = 0.0D;
    double[] rowWidths = new double[this.rows.length];
    double[] rowHeights = new double[this.rows.length];
    for (int i = 0; i < this.rows.length; i++) {
      double width = 0.0D;
      double height = 0.0D;
      if (flag != 0) {
        break;
      }
      Node[] row = this.rows[i];
      for (int j = 0; j < row.length; j++) {
        width += this.graph.getSize(row[j]).getWidth();
        height = Math.max(height, this.graph.getSize(row[j]).getHeight());
      }
      // Adds nodeDistance between each pair of neighbours; widths 30 and 50 with nodeDistance 20
      // give a row width of 100.
      width += (row.length - 1) * this.nodeDistance;
      gridWidth = Math.max(gridWidth, width);
      rowHeights[i] = height;
      rowWidths[i] = width;
    }

    double y = 0.0D;
    for (int i = 0; i < this.rows.length; i++) {
      // Centers the row in the widest row: gridWidth 200 and row width 100 start the row at x =
      // 50.
      double x = (gridWidth - rowWidths[i]) / 2.0D;
      Node[] row = this.rows[i];
      for (int j = 0; j < row.length; j++) {
        Node node = row[j];
        // Centers the node vertically in its row; row height 40 and node height 20 put it 10 below
        // the row top.
        double newY = y + (rowHeights[i] - this.graph.getSize(node).getHeight()) / 2.0D;
        this.graph.setLocation(node, new Point(x, newY));
        x += this.graph.getSize(node).getWidth() + this.nodeDistance;
        if (flag != 0) {
          return;
        }
      }
      // The next row starts below the tallest node of this row plus layerDistance.
      y += rowHeights[i] + this.layerDistance;
      if (flag != 0) {
        return;
      }
    }
  }

  /**
   * Repeats a downward and an upward cluster sweep while each pair lowers the cost, at most
   * outerIterations times.
   */
  void optimizeClusters()
  {
    int flag = AbstractLayout.flag;
    double minCost = 1.7976931348623157E+308D;
    double cost = computeCost();
    if (cost >= minCost) {
      minCost = cost + 1.0D;
    }
    // minCost holds the cost before the pass, so the loop continues only on a strict decrease:
    // costs 120, then 90, then 90 stop after the second pass.
    for (int i = 0; (i < this.outerIterations) && (cost < minCost); i++) {
      minCost = cost;
      mergeLeft();
      mergeRight();
      cost = computeCost();

      if (flag != 0)
        break;
    }
  }

  /**
   * Sums, over all nodes, the absolute horizontal offset of the node to its
   * predecessors and successors.
   */
  double computeCost()
  {
    int flag = AbstractLayout.flag;
    double total = 0.0D;
    for (NodeCursor c = this.graph.nodes(); c.ok(); c.next()) {
      Node node = c.node();
      double node_x = this.graph.getCenter(node).getX();
      double sum_l = 0.0D;
      double sum_r = 0.0D;
      if (flag != 0) {
        return 0.0D;
      }
      for (NodeCursor f = node.predecessors(); f.ok(); f.next()) {
        sum_l += this.graph.getCenter(f.node()).getX() - node_x;
      }
      for (NodeCursor f = node.successors(); f.ok(); f.next()) {
        sum_r += this.graph.getCenter(f.node()).getX() - node_x;
      }
      // Predecessor and successor offsets are summed before the absolute value, so opposite pulls
      // cancel: offsets -10 and +10 add nothing to the total.
      total += Math.abs(sum_l + sum_r);
    }
    return total;
  }

  /**
   * Sweeps downwards over the rows, merges touching clusters and moves them
   * towards their predecessors.
   */
  void mergeLeft()
  {
    int flag = AbstractLayout.flag;
    // The downward sweep starts at the second row, so nodes in the first row are not moved here.
    int i = 1;
    outer: while (true) {
      int value = i;
      int bound = this.rows.length;
      rowLoop: while (value < bound) {
        Node[] row = this.rows[i];
        // Means are taken from positions before any cluster in this row moves, so shifts within
        // the row do not change them.
        computeLeftMeans(row);
        buildClusters(row);
        // Merge passes over the cluster list repeat until a pass merges nothing; only then are the
        // clusters moved and the sweep goes on to the next row.
        mergeLoop: while (true) {
          int removed = 0;
          Cursor cc = this.clusterList.cursor();
          while (cc.ok()) {
            value = tryMerge((Cluster)cc.current(), row) ? 1 : 0;
            bound = 1;
            if (flag != 0) {
              continue rowLoop;
            }
            if (value == bound) {
              removed = 1;
            }
            cc.next();
            if (flag != 0) {
              break;
            }
          }
          do {
            if (removed != 0) {
              continue mergeLoop;
            }
            moveClusters(row);
            i++;
          } while (flag != 0);
          if (flag != 0) {
            return;
          }
          continue outer;
        }
      }
      return;
    }
  }

  /**
   * Sweeps upwards over the rows, merges touching clusters and moves them
   * towards their successors.
   */
  void mergeRight()
  {
    int flag = AbstractLayout.flag;
    // The upward sweep starts at the second-to-last row and ends at row 0, so nodes in the last
    // row are not moved here.
    int i = this.rows.length - 2;
    outer: while (i >= 0) {
      Node[] row = this.rows[i];
      // Uses successor offsets, mirroring mergeLeft, which uses predecessors.
      computeRightMeans(row);
      buildClusters(row);
      mergeLoop: while (true) {
        boolean removed = false;
        Cursor cc = this.clusterList.cursor();
        while (true) {
          boolean merged = false;
          int phase;
          if (cc.ok()) {
            merged = tryMerge((Cluster)cc.current(), row);
            if (flag == 0) {
              if (merged) {
                removed = true;
              }
              cc.next();
              if (flag == 0) {
                continue;
              }
              phase = 0;
            } else {
              phase = 1;
            }
          } else {
            phase = 0;
          }
          while (true) {
            if (phase != 0) {
              if (merged) {
                continue mergeLoop;
              }
              moveClusters(row);
              i--;
              if (flag == 0) {
                if (flag != 0) {
                  return;
                }
                continue outer;
              }
              phase = 0;
            } else {
              merged = removed;
              phase = 1;
            }
          }
        }
      }
    }
  }

  /**
   * Resets all step sizes, then runs innerIterations passes of adjustSteps over every row.
   */
  void relaxPositions()
  {
    int flag = AbstractLayout.flag;
    initSteps();
    double minCost = 1.7976931348623157E+308D;
    double cost = computeCost();
    if (cost >= minCost) {
      minCost = cost + 1.0D;
    }

    for (int i = 0; i < this.innerIterations; i++) {
      adjustSteps();
      double newCost = computeCost();
      if (flag != 0)
        break;
    }
  }

  void initSteps() {
    int flag = AbstractLayout.flag;
    this.totalStep = 50;
    this.minStep = 10;
    this.damping = 0.5D;
    // Every node starts with step totalStep (50) and no previous move.
    for (int i = this.graph.nodeCount() - 1; i >= 0; i--) {
      this.stepSizes[i] = this.totalStep;
      this.lastMoves[i] = 0.0D;
      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * Moves every node towards the mean position of its neighbours without
   * overlapping its row neighbours, and updates its step size.
   */
  void adjustSteps()
  {
    int flag = AbstractLayout.flag;
    int i = 0;
    outer: while (true) {
      int value = i;
      while (value < this.rows.length) {
        Node[] row = this.rows[i];
        int j = 0;
        while (true) {
          if (j < row.length) {
            Node node = row[j];
            // move is the mean offset to all neighbours, in both rows, from averageDisplacement.
            double move = averageDisplacement(node);
            double dis = move;
            int s = this.stepSizes[node.index()];
            value = move < 0.0D ? -1 : move == 0.0D ? 0 : 1;
            if (flag != 0) {
              break;
            }
            bounds: {
              if (value < 0) {
                if (this.columnIndex[node.index()] <= 0) {
                  break bounds;
                }
                // A left move stops nodeDistance short of the left neighbour: gap 35, nodeDistance
                // 20 and move -40 give dis = max(-40, -15) = -15. A node in column 0 has no left
                // limit.
                dis = Math.max(dis, -(gap(row[(this.columnIndex[node.index()] - 1)], node) - this.nodeDistance));
                if (flag == 0) {
                  break bounds;
                }
              }
              // A right move is capped by the gap to the right neighbour minus nodeDistance; the
              // last node in a row has no right limit.
              if (this.columnIndex[node.index()] < row.length - 1) {
                dis = Math.min(move, gap(node, row[(this.columnIndex[node.index()] + 1)]) - this.nodeDistance);
              }
            }
            int newStep;
            // The step shrinks when the node cannot move or reverses its last move, otherwise it
            // grows; with s = 50 and damping 0.5 the new step is 25 or 75.
            if ((dis == 0.0D) || (dis * this.lastMoves[node.index()] < 0.0D)) {
              newStep = (int)((1.0D - this.damping) * s);
              if (flag != 0) {
                newStep = (int)((1.0D + this.damping) * s);
              }
            }
            else
            {
              newStep = (int)((1.0D + this.damping) * s);
            }
            // Keeps the step inside 0..100.
            clamp: {
              if (newStep < 0) {
                newStep = 0;
                if (flag == 0) {
                  break clamp;
                }
              }
              if (newStep > 100) {
                newStep = 100;
              }
            }
            this.totalStep += (newStep - s) / this.graph.nodeCount();
            this.graph.setLocation(node, this.graph.getLocation(node).translate(dis, 0.0D));
            this.lastMoves[node.index()] = dis;
            this.stepSizes[node.index()] = newStep;

            j++;
            if (flag == 0) {
              continue;
            }
          }
          i++;
          if (flag != 0) {
            return;
          }
          continue outer;
        }
      }
      return;
    }
  }

  /** Returns the mean horizontal offset of the node to all of its neighbours. */
  double averageDisplacement(Node node)
  {
    int flag = AbstractLayout.flag;
    double sum = 0.0D;
    double node_x = this.graph.getCenter(node).getX();
    // A node without edges gets 0, which also avoids dividing by a zero degree.
    if (node.degree() > 0) {
      for (NodeCursor c = node.neighbors(); c.ok(); c.next())
      {
        // Neighbours at offsets +10 and -30 give a mean of -10.
        sum += this.graph.getCenter(c.node()).getX() - node_x;
        if (flag != 0) {
          return sum;
        }
      }
      return sum / node.degree();
    }
    return sum;
  }

  /** Shifts each cluster by its mean offset, limited by the gaps to its row neighbours. */
  void moveClusters(Node[] row)
  {
    int flag = AbstractLayout.flag;
    Cursor cc = this.clusterList.cursor();
    while (cc.ok())
    {
      Cluster c = (Cluster)cc.current();
      // The cluster moves by the mean offset of its members, limited by the free space next to its
      // first and last node.
      double minDis = c.averageOffset();
      double d = minDis;
      bounds: {
        // Only the first node can hit the left neighbour, because members keep their order inside
        // the cluster.
        if (minDis < 0.0D) {
          Node first = (Node)c.nodes.first();
          if (this.columnIndex[first.index()] <= 0) {
            break bounds;
          }
          Node d2 = row[(this.columnIndex[first.index()] - 1)];
          Cluster c2 = this.clusters[d2.index()];
          d = Math.max(d, -(gap(d2, first) - this.nodeDistance));
          if (flag == 0) {
            break bounds;
          }
        }
        // Only the last node can hit the right neighbour.
        Node last = (Node)c.nodes.last();
        if (this.columnIndex[last.index()] < row.length - 1) {
          Node d2 = row[(this.columnIndex[last.index()] + 1)];
          Cluster c2 = this.clusters[d2.index()];
          d = Math.min(minDis, gap(last, d2) - this.nodeDistance);
        }
      }
      c.shift(d);

      cc.next();
      if (flag != 0) {
        break;
      }
    }
  }

  void computeLeftMeans(Node[] row)
  {
    int flag = AbstractLayout.flag;
    for (int i = 0; i < row.length; i++) {
      mean: {
        // A node without predecessors gets offset 0, so it neither pulls its cluster nor divides
        // by zero.
        if (row[i].inDegree() == 0) {
          this.averageOffsets[row[i].index()] = 0.0D;
          if (flag == 0) {
            break mean;
          }
        }
        double x = this.graph.getCenter(row[i]).getX();
        double sum = 0.0D;
        for (NodeCursor c = row[i].predecessors(); c.ok(); c.next())
        {
          sum += this.graph.getCenter(c.node()).getX() - x;
          if (flag != 0) {
            return;
          }
        }
        // Predecessors at offsets +20 and +40 give a mean of +30.
        this.averageOffsets[row[i].index()] = (sum / row[i].inDegree());
      }
      if (flag != 0) {
        break;
      }
    }
  }

  void computeRightMeans(Node[] row)
  {
    int flag = AbstractLayout.flag;
    for (int i = 0; i < row.length; i++) {
      mean: {
        // A node without successors gets offset 0, as in computeLeftMeans.
        if (row[i].outDegree() == 0) {
          this.averageOffsets[row[i].index()] = 0.0D;
          if (flag == 0) {
            break mean;
          }
        }
        double x = this.graph.getCenter(row[i]).getX();
        double sum = 0.0D;
        for (NodeCursor c = row[i].successors(); c.ok(); c.next())
        {
          sum += this.graph.getCenter(c.node()).getX() - x;
          if (flag != 0) {
            return;
          }
        }
        this.averageOffsets[row[i].index()] = (sum / row[i].outDegree());
      }
      if (flag != 0) {
        break;
      }
    }
  }

  void buildClusters(Node[] row)
  {
    int flag = AbstractLayout.flag;
    // Each node starts as its own single-node cluster, and its entry in clusters is replaced for
    // this row.
    this.clusterList = new PointList();
    for (int i = 0; i < row.length; i++) {
      Node node = row[i];
      Cluster cluster = new Cluster(node);
      this.clusters[node.index()] = cluster;
      this.clusterList.add(cluster);
      if (flag != 0)
        break;
    }
  }

  /**
   * Merges the cluster with its right neighbour if they touch and the
   * neighbour does not want to move further to the right.
   */
  boolean tryMerge(Cluster c1, Node[] row)
  {
    int flag = AbstractLayout.flag;
    Node right = (Node)c1.nodes.last();
    boolean removed = false;

    if (this.columnIndex[right.index()] < row.length - 1) {
      Node right2 = row[(this.columnIndex[right.index()] + 1)];
      Cluster c2 = this.clusters[right2.index()];
      // Merges only if the clusters touch (gap at most nodeDistance) and the left cluster wants to
      // move at least as far right as the right one, so they would push into each other. Offsets 5
      // and -3 merge; -3 and 5 do not.
      if ((gap(right, right2) <= this.nodeDistance) && (c1.averageOffset() >= c2.averageOffset()))
      {
        removed = true;
        // Members of c2 are appended after those of c1, so nodes.last() stays the rightmost node
        // of the merged cluster.
        for (Cursor cc2 = c2.nodes.cursor(); cc2.ok(); cc2.next()) {
          Node n = (Node)cc2.current();
          c1.nodes.add(n);
          this.clusters[n.index()] = c1;
          if (flag != 0) {
            return removed;
          }
        }
        // Removing c2 and returning true makes the caller run another merge pass.
        this.clusterList.remove(c2);
        return removed;
      }
    }
    return removed;
  }

  /** Returns the horizontal free space between two nodes of a row. */
  double gap(Node first, Node second)
  {
    // The location gives the left edge, so location x plus width is the right edge; a negative
    // result means the nodes overlap.
    double end = this.graph.getLocation(first).getX() + this.graph.getSize(first).getWidth();
    double start = this.graph.getLocation(second).getX();
    return start - end;
  }

  private void printLine(String line)
  {
    System.out.println(line);
  }

  /** A run of adjacent nodes of one row that are moved together. */
  class Cluster
  {
    /**
     * Member nodes in left-to-right row order; the list holds at least one node, because the
     * constructor adds one and members are only ever appended.
     */
    PointList nodes;
    PointList pending;
    PointList frozen;
    int row;
    int column;
    boolean merged;

  Cluster(Node node)
  {
    this.nodes = new PointList();
    this.nodes.add(node);
  }

  /**
   * Mean of the members' averageOffsets entries: members with offsets 4 and -2 give 1.
   */
  double averageOffset()
  {
    int flag = AbstractLayout.flag;
    double sum = 0.0D;
    for (Cursor cc = this.nodes.cursor(); cc.ok(); cc.next())
    {
      Node node = (Node)cc.current();
      sum += PolylineDrawer.this.averageOffsets[node.index()];
      if (flag != 0) {
        return sum;
      }
    }
    return sum / this.nodes.size();
  }

  /**
   * Translates every member by the same distance, so the spacing inside the cluster is kept.
   */
  void shift(double dis)
  {
    int flag = AbstractLayout.flag;
    for (Cursor cc = this.nodes.cursor(); cc.ok(); cc.next())
    {
      Node node = (Node)cc.current();
      PolylineDrawer.this.graph.setLocation(node, PolylineDrawer.this.graph.getLocation(node).translate(dis, 0.0D));
      if (flag != 0) {
        break;
      }
    }
  }
  }
}
