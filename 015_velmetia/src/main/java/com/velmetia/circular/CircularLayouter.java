/*
 * Places a graph's nodes on circles, one circle per partition, and then arranges the partitions
 * radially around a root partition. doLayoutCore stores the graph in a field. When the partition
 * style equals STYLE_TREE it lays out the whole graph as one circle; otherwise it calls
 * layoutNodes. layoutNodes builds a CircularLayouter2 group graph and lays out each partition's
 * members relative to the origin. It then computes edge angles, orients and places the partitions
 * with RadialNodePlacer, and shifts every member by its partition's center. Most loops read
 * CircularLayout.stopRequested once at method entry and end after their first pass when it is set.
 */
package com.velmetia.circular;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.graph.PathCursor;
import com.velmetia.obf.geom.Candidate;
import com.velmetia.obf.geometry.Angles;
import com.velmetia.obf.geom.IntersectionFinder;
import com.velmetia.obf.geometry.Ray;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.geometry.Vec;
import com.velmetia.obf.config.LayouterConfig;
import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.AbstractLayouter2;
import com.velmetia.obf.layout.ComponentStage;
import com.velmetia.labels.EdgeInfo;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LabelLayouter;
import com.velmetia.obf.layout.LabelingStage;
import com.velmetia.labels.OrthogonalRouter;
import com.velmetia.obf.transform.GraphTransformer;
import com.velmetia.obf.util.ArrayWrappers;
import com.velmetia.obf.util.ComparisonUtil;
import com.velmetia.obf.util.IntHolder;
import com.velmetia.obf.util.Log;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Configuration lives in the setters below, while graph and savedPositions are per-run state
 * written by doLayoutCore and read by the helpers, so two concurrent runs on one instance would
 * overwrite each other's state.
 */
public class CircularLayouter extends AbstractLayouter2 {
  /**
   * Added before Math.floor in applyPartitionBounds so that a half-extent landing just below a
   * whole number through rounding still floors to it, e.g. 9.999999 + 0.00001 = 10.000009 floors
   * to 10 instead of 9.
   */
  private static final double MIN_EPSILON = 0.00001d;

  /**
   * Data provider key whose values receive the index of the circle containing each node.
   */
  public final static Object CIRCLE_ID_HOLDER_KEY = "y.layout.circular.CircularLayouter.CIRCLE_ID_HOLDER_DPKEY";

  /**
   * Chooses which layouter setLayoutStyle creates: STYLE_CIRCLE gives a CircularLayout,
   * STYLE_ROUND an ExtendedCircularLayouter without tree mode and STYLE_RADIAL one with tree mode;
   * setLayoutStyle has no branch for STYLE_TREE.
   */
  public static final byte STYLE_CIRCLE = 0;
  public static final byte STYLE_ROUND = 1;
  public static final byte STYLE_RADIAL = 2;
  public static final byte STYLE_TREE = 3;

  public static final Object DEFAULT_PARTITION_KEY = CircularLayouter2.CUSTOM_GROUPS_KEY;

  /**
   * Passed unchanged to CircularLayouter2.layout in layoutNodes; doLayout compares against
   * PARTITION_TREE to decide whether to wrap the label stage.
   */
  public static final byte PARTITION_NONE = 0;
  public static final byte PARTITION_GROUP = 1;
  public static final byte PARTITION_TREE = 2;

  /**
   * Sets the step of the second shrinking pass in balanceOverlaps as 1 - 5 / initialDistance, so
   * each step pulls a circle in by about 5 units; a radius of 200 gives a factor of 0.975.
   */
  private static final int RADIUS_SHRINK_DISTANCE = 5;
  /**
   * Caps on the number of shrink steps in the fine and coarse passes of balanceOverlaps; a pass
   * also ends early at the first overlap.
   */
  private static final int MAX_ITERATIONS_SECOND = 10;
  private static final int MAX_ITERATIONS_FIRST = 20;
  /**
   * Factor of the coarse pass: each step scales a node's offset from the circle center by 0.9, so
   * a radius of 100 becomes 90, then 81.
   */
  private static final double OVERLAP_FACTOR = 0.9;

  private byte partitionStyle = PARTITION_NONE;

  /**
   * Set at the start of doLayoutCore and read by every helper, by getGraph and by ChildNodeInfo,
   * so these must not run before a layout has started.
   */
  private GraphLayoutBase graph;

  /**
   * Replaced by a fresh instance in setLayoutStyle, so settings made earlier through getLayouter()
   * are lost when the style changes.
   */
  private CircularLayout layouter;
  private RadialNodePlacer radialLayouter;

  private byte layoutStyle = STYLE_CIRCLE;

  private boolean balanceAngles = false;

  private boolean compactRadii = true;

  private boolean considerLabels = false;

  /**
   * Despite its name this map holds each node's original Size2, written by applyPartitionBounds
   * and read back by restorePositions; it is created and disposed within each doLayoutCore call.
   */
  private NodeMap savedPositions;

  public boolean isConsiderLabels() {
    return considerLabels;
  }

  public void setConsiderLabels(boolean considerLabels) {
    this.considerLabels = considerLabels;
  }

  public boolean isCompactRadii() {
    return compactRadii;
  }

  public void setCompactRadii(boolean compactRadii) {
    this.compactRadii = compactRadii;
  }

  public boolean isBalanceAngles() {
    return balanceAngles;
  }

  public void setBalanceAngles(boolean balanceAngles) {
    this.balanceAngles = balanceAngles;
  }

  public CircularLayouter() {
    super();
    // While layoutStyle still has its initial STYLE_CIRCLE value, only the first branch matches,
    // so a new instance always starts with a plain CircularLayout.
    boolean breakFlag = CircularLayout.stopRequested;
    setup:
    {
      if (layoutStyle == STYLE_CIRCLE) {
        layouter = new CircularLayout();
        if (!breakFlag) break setup;
      }
      if (layoutStyle == STYLE_ROUND) {
        layouter = new ExtendedCircularLayouter();
        ((ExtendedCircularLayouter) layouter).setTreeMode(false);
        if (!breakFlag) break setup;
      }
      if (layoutStyle == STYLE_RADIAL) {
        layouter = new ExtendedCircularLayouter();
        ((ExtendedCircularLayouter) layouter).setTreeMode(true);
      }
    }
    radialLayouter = new RadialNodePlacer();
    // The base starts without a component stage and with a plain label decorator; the casts here
    // and in doLayout take these two stages.
    setComponentStage(new ComponentStage());
    setLabelStage(new LabelingStage());
    ((ComponentStage) getComponentStage()).setStyle(ComponentStage.STYLE_ROW);
    LabelLayouter labeler = getLabelLayouter();
    // The label layouter is switched off through setEnabled(false) when it implements
    // LayouterConfig; any other type is left as it is.
    if (labeler instanceof LayouterConfig) {
      ((LayouterConfig) labeler).setEnabled(false);
    }
  }

  /**
   * Stored only in the radial placer as its node gap; applyNodePlacer copies it into the second
   * placer it creates.
   */
  public void setNodeDistance(int nodeDistance) {
    radialLayouter.setNodeGap(nodeDistance);
  }

  public int getNodeDistance() {
    return radialLayouter.getNodeGap();
  }

  public void setPartitionStyle(byte style) {
    partitionStyle = style;
  }

  public byte getPartitionStyle() {
    return partitionStyle;
  }

  public CircularLayout getLayouter() {
    return layouter;
  }

  public RadialNodePlacer getRadialLayouter() {
    return radialLayouter;
  }

  public byte getLayoutStyle() {
    return layoutStyle;
  }

  /**
   * With stopRequested clear, this returns after the branch that matches the new style; a style
   * with no branch keeps the current layouter.
   */
  public void setLayoutStyle(byte layoutStyle) {
    boolean breakFlag = CircularLayout.stopRequested;
    this.layoutStyle = layoutStyle;
    if (layoutStyle == STYLE_CIRCLE) {
      layouter = new CircularLayout();
      if (!breakFlag) return;
    }
    if (layoutStyle == STYLE_ROUND) {
      layouter = new ExtendedCircularLayouter();
      ((ExtendedCircularLayouter) layouter).setTreeMode(false);
      if (!breakFlag) return;
    }
    if (layoutStyle == STYLE_RADIAL) {
      layouter = new ExtendedCircularLayouter();
      ((ExtendedCircularLayouter) layouter).setTreeMode(true);
    }
  }

  public boolean canLayoutCore(GraphLayoutBase graphLayout) {
    return true;
  }

  /**
   * Inserts the dp_cir_id data, specifying the index of the circle which contains each node.
   */
  private void assignCircleIds(GraphLayoutBase graph, CircularLayouter2 groupLayouter) {
    boolean breakFlag = CircularLayout.stopRequested;
    DataMap2 dpCirId = graph.getDataProvider(CIRCLE_ID_HOLDER_KEY);
    if (dpCirId != null) {
      int circleID = 0;
      if (groupLayouter != null) {
        groupLayouter.applyPartitions();
        for (NodeCursor superNodes = groupLayouter.nodes(); superNodes.ok(); superNodes
                .next()) {
          Node superNode = superNodes.node();
          groupLayouter.addToPartition(superNode);
          if (breakFlag) break;
          for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Object holder = dpCirId.get(nc.node());
            if (holder instanceof IntHolder) {
              ((IntHolder) holder).setValue(circleID);
            }
            if (breakFlag) break;
          }
          circleID++;
          groupLayouter.removeFromPartition(superNode);
          if (breakFlag) break;
        }
        // Partitions are reset once all have been visited, so that later code sees the full graph
        // again.
        groupLayouter.resetPartitions();
        if (!breakFlag) return;
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Object holder = dpCirId.get(nc.node());
        if (holder instanceof IntHolder) {
          ((IntHolder) holder).setValue(circleID);
        }
        if (breakFlag) break;
      }
    }
  }

  public void doLayoutCore(GraphLayoutBase graph) {
    // A graph with zero or one node is left untouched, and the graph field keeps its previous
    // value.
    if (graph.nodeCount() < 2)
      return;

    this.graph = graph;
    // Both the per-partition layouter and the radial placer take the balanceAngles setting, so
    // angle sorting is on or off in both at once.
    layouter.setAngleSortEnabled(balanceAngles);
    radialLayouter.setSortByAngle(balanceAngles);
    savedPositions = graph.createNodeMap();
    // This compares the partition style with STYLE_TREE; in this branch, the configured layouter
    // places the whole graph as a single circle and every node receives circle id 0.
    if (getPartitionStyle() == STYLE_TREE) {
      NodeMap partitionBounds = null;
      // Node sizes are temporarily grown to cover outside labels, so that the circle layouter
      // leaves room for them.
      if (considerLabels) {
        partitionBounds = collectPartitionBounds();
        applyPartitionBounds(partitionBounds);
      }
      layouter.doLayout(graph);
      if (considerLabels) {
        // Original sizes must be back before balancing, because the overlap test measures real
        // node boxes and adds label boxes separately.
        restorePositions();
        NodeList partitionNodes = new NodeList(graph.nodes());
        NodeList partitionList = partitionNodes;
        // With an ExtendedCircularLayouter, only its circle nodes may move while balancing, but
        // all nodes still take part in the overlap test.
        if (layouter instanceof ExtendedCircularLayouter) {
          partitionList = ((ExtendedCircularLayouter) layouter).getCircleNodes();
        }
        balanceOverlaps(partitionList, partitionNodes, partitionBounds);
      }
      assignCircleIds(graph, null);
      if (CircularLayout.stopRequested) {
        layoutNodes();
      }
    } else {
      layoutNodes();
    }
    graph.disposeNodeMap(savedPositions);
  }

  /**
   * Determines for all nodes the set of NodeInfos describing the labels.
   */
  private NodeMap collectPartitionBounds() {
    boolean breakFlag = CircularLayout.stopRequested;
    NodeMap partitionBounds = ArrayWrappers.newNodeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      Rectangle2 nodeBox = graph.getBoundingBox(node);
      EdgeInfo[] labels = graph.getNodeLabels(node);
      EdgeList2 bounds = new EdgeList2();
      for (int i = 0; i < labels.length; i++) {
        Rectangle2 labelBox = labels[i].getBox();
        boolean inside = nodeBox.contains(labelBox);
        if (breakFlag)
          break;
        if (!inside) {
          bounds.add(new ChildNodeInfo(null, node, labelBox));
        }
      }
      partitionBounds.set(node, bounds);
      if (breakFlag)
        break;
    }
    return partitionBounds;
  }

  /**
   * Shrinks a circle toward its center in steps until a step causes an overlap, then reverts that
   * last step. The nodes in superNodeIDs may move, while every node in nodes is checked. With
   * fewer than two movable nodes there is no circle to shrink, and nothing changes.
   */
  private void balanceOverlaps(NodeList superNodeIDs, NodeList nodes,
                               NodeMap partitionBounds) {
    boolean breakFlag = CircularLayout.stopRequested;
    if (superNodeIDs.size() < 2)
      return;

    NodeMap trafo = ArrayWrappers.newNodeMap();
    for (NodeCursor nc = superNodeIDs.nodes(); nc.ok(); nc.next()) {
      trafo.setBool(nc.node(), true);
      if (breakFlag)
        break;
    }

    // The center comes from the first movable nodes (their circumcenter, or their midpoint when
    // there are two), and the radius is measured to the first one before any shrinking.
    Point center = computeCenter(superNodeIDs.nodes(), graph);
    double initialDistance = Point.distance(center, graph
            .getCenter(superNodeIDs.firstNode()));
    NodeMap nodeShifts = ArrayWrappers.newNodeMap();
    // Each pass records the centers before its shrink in nodeShifts, so applyPositions afterwards
    // restores the last positions that passed the test; if no overlap occurs in 20 passes, this
    // undoes only the 20th step.
    for (int i = 0; i < MAX_ITERATIONS_FIRST; i++) {
      boolean adjusted = tryOverlapPass(nodes, trafo, partitionBounds,
              center, OVERLAP_FACTOR, nodeShifts);
      if (adjusted)
        break;
    }
    applyPositions(superNodeIDs, nodeShifts);
    // Second pass with a finer shrink factor derived from the initial distance
    double longstFac = 1.0 - RADIUS_SHRINK_DISTANCE / initialDistance;
    for (int i = 0; i < MAX_ITERATIONS_SECOND; i++) {
      boolean adjusted = tryOverlapPass(nodes, trafo, partitionBounds,
              center, longstFac, nodeShifts);
      if (adjusted)
        break;
    }
    applyPositions(superNodeIDs, nodeShifts);
  }

  /**
   * Moves each listed node to the center stored for it; each node is expected to have a Point
   * entry from tryOverlapPass.
   */
  private void applyPositions(NodeList nodes, NodeMap nodePositions) {
    boolean breakFlag = CircularLayout.stopRequested;
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      Point pos = (Point) nodePositions.get(n);
      graph.setCenter(n, pos);
      if (breakFlag)
        break;
    }
  }

  /**
   * Grows a rectangle by spacing on every side; a 10 by 20 box at (0,0) with spacing 3 becomes 16
   * by 26 at (-3,-3).
   */
  private static Rectangle2 enlargeBox(Rectangle2 rect, double spacing) {
    return new Rectangle2(rect.getX() - spacing, rect.getY() - spacing, rect
            .getWidth() + 2 * spacing, rect.getHeight() + 2 * spacing);
  }

  /**
   * Performs one shrink step and tests it. Movable nodes first have their current center saved in
   * nodeShifts and are then scaled toward center by tmpfactor. Every node then adds its box, grown
   * by half the node spacing, plus its outside label boxes, grown by half the label distance.
   * IntersectionFinder reports the pairs whose grown boxes meet, and OverlapChecker measures the
   * real distance between the unenlarged boxes. The method returns true when any pair is closer
   * than allowed.
   */
  private boolean tryOverlapPass(NodeList nodes, NodeMap trafo,
                                 NodeMap partitionBounds, Point center, double tmpfactor,
                                 NodeMap nodeShifts) {
    boolean breakFlag = CircularLayout.stopRequested;
    GraphLayoutBase graph = this.graph;

    double nodeDistance = layouter.getNodeSpacing();
    // The label distance never exceeds 2: a node spacing of 10 gives 2, and a spacing of 1 gives
    // 1.
    double labelDistance = Math.min(nodeDistance, 2);

    EdgeList2 localBoxes = new EdgeList2();
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if (trafo.getBool(node)) {
        Point pos = graph.getCenter(node);
        nodeShifts.set(node, pos);
        // Scales the offset from center; with center (0,0), factor 0.9 and node (100,50), the node
        // moves to (90,45).
        pos = new Point((pos.getX() - center.getX()) * tmpfactor + center.getX(),
                (pos.getY() - center.getY()) * tmpfactor + center.getY());
        graph.setCenter(node, pos);
      }
      Rectangle2 rect = graph.getBoundingBox(node);
      localBoxes.add(new NodeCandidate(
              enlargeBox(rect, nodeDistance * 0.5), rect, node,
              NodeCandidate.SIDE_INNER));
      EdgeList2 childInfos = (EdgeList2) partitionBounds.get(node);
      if (childInfos != null) {
        for (PathCursor pc = childInfos.cursor(); pc.ok(); pc.next()) {
          ChildNodeInfo info = (ChildNodeInfo) pc.current();
          // getBounds is computed from the owner's current center, so label boxes follow the node
          // that was just moved.
          rect = info.getBounds();
          localBoxes.add(new NodeCandidate(
                  enlargeBox(rect, labelDistance * 0.5), rect, node,
                  NodeCandidate.SIDE_OUTER));
          if (breakFlag)
            break;
        }
      }
      if (breakFlag)
        break;
    }
    OverlapChecker checker = new OverlapChecker(nodeDistance,
            labelDistance, trafo);
    IntersectionFinder.findOverlaps(localBoxes, checker);
    return checker.hasOverlap();
  }

  /**
   * Returns null for fewer than two nodes and the midpoint for exactly two. Otherwise it returns
   * the intersection of the perpendicular bisectors of the first three points, i.e. their
   * circumcenter: (1,0), (0,1) and (-1,0) give (0,0). The passed cursor is advanced, so callers
   * must supply a fresh one.
   */
  private static Point computeCenter(NodeCursor nc, GraphLayoutBase graph) {
    if (nc.size() < 2)
      return null;
    if (nc.size() == 2) {
      Point first = graph.getCenter(nc.node());
      nc.next();
      return Point.midpoint(first, graph.getCenter(nc.node()));
    }
    Point p0 = graph.getCenter(nc.node());
    nc.next();
    Point p1 = graph.getCenter(nc.node());
    nc.next();
    Point p2 = graph.getCenter(nc.node());
    return Ray.intersection(new Ray(Point.midpoint(p0, p1), Vec.orthogonal(
            new Vec(p0, p1))), new Ray(Point.midpoint(p1, p2), Vec
            .orthogonal(new Vec(p1, p2))));
  }

  /**
   * Runs the partitioned layout. During the per-partition phase and the radial phase, member
   * coordinates are offsets from their partition's center; only the arrange loop near the end
   * turns them into final positions.
   */
  void layoutNodes() {
    boolean breakFlag = CircularLayout.stopRequested;
    GraphLayoutBase graph = this.graph;

    // Edges are normalized and their paths reset before the partitions are built, so no earlier
    // bends remain in the result.
    OrthogonalRouter.normalizeEdges(graph);
    OrthogonalRouter.resetPaths(graph);

    // Create partition graph
    CircularLayouter2 groupLayouter = new CircularLayouter2(graph);
    groupLayouter.layout(partitionStyle);

    assignCircleIds(graph, groupLayouter);

    NodeMap partitionBounds = null;
    if (considerLabels) {
      partitionBounds = collectPartitionBounds();
      applyPartitionBounds(partitionBounds);
    }

    Node rootNode = groupLayouter.getRootNode();

    // When balancing, this map receives per-edge angles in radians from assignEdgeAngles; it is
    // later used as start-angle input and as the tie-breaking distances in EdgeComparator.
    EdgeMap angles = groupLayouter.createEdgeMap();
    if (balanceAngles) {
      assignEdgeAngles(groupLayouter, angles);
    }

    NodeMap rotations = groupLayouter.createNodeMap();
    groupLayouter.applyPartitions();
    for (NodeCursor nc = groupLayouter.nodes(); nc.ok(); nc
            .next()) {
      Node superNode = nc.node();
      groupLayouter.addToPartition(superNode);
      if (breakFlag)
        break;
      {
        // graph.getNodeCount() is read while the partition is active: more than one node gets a
        // circle, one node is centered at the origin, and an empty partition becomes a 1 by 1
        // group node.
        if (graph.getNodeCount() > 1) {
          if (layouter instanceof ExtendedCircularLayouter) {
            ((ExtendedCircularLayouter) layouter).setNodeOrder(groupLayouter.getNodeSet(superNode));
          }
          startAngle:
          if (balanceAngles) {
            if (superNode == rootNode) {
              layouter.setStartAngle(0);
              if (!breakFlag) break startAngle;
              EdgeList2.breakFlag = !EdgeList2.breakFlag;
            }
            double start = normalizeAngle(angles.getDouble(superNode
                    .firstInEdge()));
            if (start > 0.0) {
              start = Math.PI - start;
              if (breakFlag) {
                start = -Math.PI - start;
              }
            } else {
              start = -Math.PI - start;
            }
            layouter.setStartAngle(start);
          }
          // Rotation of π divided by the node count is half the spacing between neighbors: 4 nodes
          // sit π/2 apart and are turned by π/4.
          double arcangle = Math.PI / graph.getNodeCount();
          layouter.setRotation(arcangle);
          layouter.doLayout(graph);
          // The group node takes the integer bounds of the freshly laid-out circle, which the
          // radial placer then uses as the partition's size.
          Rectangle bounds = graph.getBoundingBox();
          groupLayouter.setSize(superNode, bounds.width, bounds.height);
          // The circle nodes are kept so that label balancing later moves only them.
          if (layouter instanceof ExtendedCircularLayouter) {
            rotations.set(superNode,
                    ((ExtendedCircularLayouter) layouter).getCircleNodes());
          }
        } else if (graph.getNodeCount() == 1) {
          Node node = graph.firstNode();
          groupLayouter.setSize(superNode, graph.getSize(node));
          // Centering at the origin makes the node land exactly on its group node's center in the
          // arrange loop.
          graph.setCenter(node, 0.0d, 0.0d);
          if (breakFlag) {
            groupLayouter.setSize(superNode, 1.0d, 1.0d);
          }
        } else {
          groupLayouter.setSize(superNode, 1.0d, 1.0d);
        }
      }
      groupLayouter.removeFromPartition(superNode);
      if (breakFlag)
        break;
    }
    groupLayouter.resetPartitions();

    // saveShifts receives each partition's out-angle in degrees from assignNodeIndices and later
    // serves as the extra rotation in rotateChildren; inAngles holds the matching edge in-angles.
    NodeMap saveShifts = groupLayouter.createNodeMap();
    EdgeMap inAngles = groupLayouter.createEdgeMap();

    assignNodeIndices(groupLayouter, inAngles, saveShifts);

    // Out-edges are ordered by in-angle before alignRoot, which walks the root's edges in that
    // order to find the widest gap.
    sortEdges(groupLayouter, inAngles, angles, rootNode);
    // The returned angle (degrees, 0 when the root has at most one member) is undone at the end by
    // rotating the whole graph back.
    double angle = alignRoot(groupLayouter, rootNode, inAngles, angles);

    radialLayouter.init(inAngles, saveShifts);

    if (balanceAngles) {
      radialLayouter.setDistances(angles);
    }

    radialLayouter.doLayout(groupLayouter);

    rotateChildren(groupLayouter, rootNode, saveShifts);

    // The original sizes return first, then each partition with several members is shrunk as far
    // as its labels allow, and group nodes are then refitted to their members.
    if (considerLabels) {
      restorePositions();
      for (NodeCursor ncsg = groupLayouter.nodes(); ncsg.ok(); ncsg
              .next()) {
        Node superNode = ncsg.node();
        NodeList superNodes = groupLayouter.getNodeSet(superNode);
        int size = superNodes.size();
        if (breakFlag)
          break;
        if (size > 1) {
          NodeList shifts = (NodeList) rotations.get(superNode);
          if (shifts == null) {
            shifts = superNodes;
          }
          balanceOverlaps(shifts, superNodes, partitionBounds);
        }
        if (breakFlag)
          break;
      }
      // Fit each partition node to the bounds of its members
      fitPartitionBounds(groupLayouter);
    }

    groupLayouter.disposeNodeMap(rotations);

    // Without compact radii, the group graph is placed a second time, with three temporary data
    // providers: a shape flag (1 for partitions with several members, 0 otherwise), a list of
    // label boxes per group node, and per-edge lists of member edge end points.
    if (!compactRadii) {
      NodeMap nodeshapes = groupLayouter.createNodeMap();
      groupLayouter.addDataProvider("NODE_SHAPE_DP", nodeshapes);
      NodeMap labelMap = groupLayouter.createNodeMap();
      groupLayouter.addDataProvider("NODE_TO_LABEL_BOXES", labelMap);
      for (NodeCursor nc = groupLayouter.nodes(); nc.ok(); nc
              .next()) {
        Node superNode = nc.node();
        if (breakFlag)
          break;
        if (groupLayouter.getNodeSet(superNode).size() > 1) {
          nodeshapes.setInt(superNode, 1);
          if (breakFlag) {
            nodeshapes.setInt(superNode, 0);
          }
        } else {
          nodeshapes.setInt(superNode, 0);
        }
        labelMap.set(superNode, new EdgeList2());
        if (breakFlag)
          break;
      }

      EdgeMap edgeMultiMap = groupLayouter.createEdgeMap();
      groupLayouter.addDataProvider("EDGE_TO_MULTI_EDGES", edgeMultiMap);
      for (EdgeCursor ec = groupLayouter.edges(); ec.ok(); ec
              .next()) {
        Edge meta = ec.edge();
        EdgeList meths = groupLayouter.getEdgeSet(meta);
        if (breakFlag)
          break;
        if (meths != null && !meths.isEmpty()) {
          // Member centers are still offsets from their partitions here, so these end points are
          // also relative to the group node centers.
          Edge representative = meths.firstEdge();
          // The first member edge determines the source and target point.
          Node src = meta.source();
          Node tgt = groupLayouter.getGroupOf(representative
                  .source());
          Node repSrc;
          Node repTgt;
          // The end in the meta edge's source group is used as source. A member edge a→b, with a
          // in the meta target group and b in the source group, gives source b and target a.
          repSrc = (src == tgt) ? representative.source()
                  : representative.target();
          repTgt = (meta.target() == groupLayouter.getGroupOf(representative
                  .target())) ? representative.target() : representative
                  .source();
          groupLayouter.setSourcePoint(meta, graph.getCenter(repSrc));
          groupLayouter.setTargetPoint(meta, graph.getCenter(repTgt));
          EdgeList2 origInfos = new EdgeList2();
          for (EdgeCursor innerEdges = meths.edges(); innerEdges
                  .ok(); innerEdges.next()) {
            Edge edgex = innerEdges.edge();
            // We now get the source and target node specific for each
            // member edge
            src = meta.source();
            tgt = groupLayouter.getGroupOf(edgex.source());
            if (breakFlag)
              break;
            repSrc = (src == tgt) ? edgex.source() : edgex.target();
            repTgt = (meta.target() == groupLayouter.getGroupOf(edgex
                    .target())) ? edgex.target() : edgex.source();
            origInfos
                    .add(new RadialNodePlacer.MultiEdge(meta, graph.getCenter(repSrc), graph
                            .getCenter(repTgt)));
          }
          edgeMultiMap.set(meta, origInfos);
        }
        if (breakFlag)
          break;
      }

      // Add member labels
      if (considerLabels) {
        // Each outside label's offset is added to its node's relative center and filed under the
        // node's group node, so the placer sees label boxes in group-local coordinates.
        for (NodeCursor ns = graph.nodes(); ns.ok(); ns.next()) {
          Node node = ns.node();
          EdgeList2 bounds = (EdgeList2) partitionBounds.get(node);
          if (breakFlag)
            break;
          if (bounds != null) {
            Point selfOffset = graph.getCenter(node);
            Node superNode = groupLayouter.getGroupOf(node);
            for (PathCursor pc = bounds.cursor(); pc.ok(); pc.next()) {
              Rectangle2 b = ((ChildNodeInfo) pc.current())
                      .getOffset();
              b = new Rectangle2(b.getX() + selfOffset.getX(), b
                      .getY()
                      + selfOffset.getY(), b.getWidth(), b.getHeight());
              EdgeList2 labelInfo = (EdgeList2) labelMap.get(superNode);
              labelInfo.add(b);
              if (breakFlag)
                break;
            }
          }
          if (breakFlag)
            break;
        }
      }

      applyNodePlacer(groupLayouter, radialLayouter);

      // The temporary providers and their maps are removed right after placement, so they cannot
      // affect a later run.
      groupLayouter.removeDataProvider("NODE_SHAPE_DP");
      groupLayouter.disposeNodeMap(nodeshapes);
      groupLayouter.removeDataProvider("NODE_TO_LABEL_BOXES");
      groupLayouter.disposeNodeMap(labelMap);
      groupLayouter.removeDataProvider("EDGE_TO_MULTI_EDGES");
      groupLayouter.disposeEdgeMap(edgeMultiMap);
    }

    // Arrange nodes
    for (NodeCursor ncsg = groupLayouter.nodes(); ncsg.ok(); ncsg
            .next()) {
      Node superNode = ncsg.node();
      Point superShift = groupLayouter.getCenter(superNode);
      if (breakFlag)
        break;
      for (NodeCursor nc = groupLayouter.getNodeSet(superNode).nodes(); nc
              .ok(); nc.next()) {
        Node n = nc.node();
        graph.setCenter(n, superShift.getX() + graph.getCenterX(n), superShift
                .getY()
                + graph.getCenterY(n));
        if (breakFlag)
          break;
      }
      if (breakFlag)
        break;
    }

    // Rotate the graph back by the angle used to align the root partition
    if (balanceAngles && angle != 0.0) {
      Rectangle2D rootBounds = OrthogonalRouter.nodeBounds(graph, groupLayouter.getNodeSet(rootNode)
              .nodes());
      double centerX = rootBounds.getCenterX();
      double centerY = rootBounds.getCenterY();
      GraphTransformer trafo = new GraphTransformer();
      GraphTransformer.translate(graph, -centerX, -centerY);
      trafo.setOperation(GraphTransformer.ROTATE);
      trafo.setRotationAngle(-angle);
      trafo.doLayout(graph);
      GraphTransformer.translate(graph, centerX, centerY);
    }

    groupLayouter.dispose();
  }

  /**
   * Saves each node's size, then grows the node symmetrically about its center so that it covers
   * the union of its box and its outside labels. Each half-extent is the larger distance from the
   * center to either side of the union, floored: center x 50 with a union from 30 to 80.4 gives
   * max(20, 30.4) = 30.4, floored to 30, width 60. The center is set again after setSize to keep
   * the node in place.
   */
  private void applyPartitionBounds(NodeMap partitionBounds) {
    boolean breakFlag = CircularLayout.stopRequested;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      Rectangle2 bounds = graph.getBoundingBox(node);
      for (Iterator iter = ((EdgeList2) partitionBounds.get(node))
              .iterator(); iter.hasNext();) {
        bounds = RectangleUtil.union(bounds,
                ((ChildNodeInfo) iter.next()).getBounds());
        if (breakFlag)
          break;
      }
      savedPositions.set(node, graph.getSize(node));
      Point center = graph.getCenter(node);
      double px = Math.floor(Math.max(center.getX()
              - bounds.getX(), bounds.getX() + bounds.getWidth()
              - center.getX())
              + MIN_EPSILON);
      double py = Math.floor(Math.max(center.getY()
              - bounds.getY(), bounds.getY() + bounds.getHeight()
              - center.getY())
              + MIN_EPSILON);
      graph.setSize(node, 2 * px, 2 * py);
      graph.setCenter(node, center);
      if (breakFlag)
        break;
    }
  }

  /**
   * Puts back the sizes saved by applyPartitionBounds while keeping the current centers, so
   * positions found with enlarged nodes are preserved.
   */
  private void restorePositions() {
    boolean breakFlag = CircularLayout.stopRequested;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      Point center = graph.getCenter(n);
      graph.setSize(n, (Size2) savedPositions.get(n));
      graph.setCenter(n, center);
      if (breakFlag)
        break;
    }
  }

  /**
   * Resizes each group node to the union of its members' boxes placed around the group center,
   * then shifts the members by the old center minus the new center. Because the arrange loop later
   * adds the new center, a member ends up at old center plus its offset, as before. Partitions
   * with no members are skipped.
   */
  private void fitPartitionBounds(CircularLayouter2 groupLayouter) {
    boolean breakFlag = CircularLayout.stopRequested;
    for (NodeCursor ncsg = groupLayouter.nodes(); ncsg.ok(); ncsg
            .next()) {
      Node superNode = ncsg.node();
      Point superPos = groupLayouter.getCenter(superNode);
      NodeList superMembers = groupLayouter.getNodeSet(superNode);
      Rectangle2 bounds = null;
      for (NodeCursor inner = superMembers.nodes(); inner.ok(); inner
              .next()) {
        bounds = RectangleUtil.union(bounds, nodeBoundsAt(inner
                .node(), superPos));
        if (breakFlag)
          break;
      }
      if (bounds == null)
        continue;
      groupLayouter.setSize(superNode, bounds.getWidth(), bounds.getHeight());
      groupLayouter.setLocation(superNode, bounds.getX(), bounds.getY());
      double dx = superPos.getX()
              - groupLayouter.getCenterX(superNode);
      double dy = superPos.getY()
              - groupLayouter.getCenterY(superNode);
      for (NodeCursor innera = superMembers.nodes(); innera.ok(); innera
              .next()) {
        Node n = innera.node();
        Point pos = graph.getCenter(n);
        graph
                .setCenter(n, pos.getX() + dx, pos.getY() + dy);
        if (breakFlag)
          break;
      }
      if (breakFlag)
        break;
    }
  }

  /**
   * Turns a node's box, taken in partition-local coordinates, into a box around pos by adding pos
   * to its corner.
   */
  private Rectangle2 nodeBoundsAt(Node node, Point pos) {
    Rectangle2 bounds = graph.getBoundingBox(node);
    return new Rectangle2(pos.getX() + bounds.getX(), pos
            .getY()
            + bounds.getY(), bounds.getWidth(), bounds.getHeight());
  }

  /**
   * Uses a fresh placer that takes only the minimum radius and node gap from radLayouter; angle
   * sorting and balance distances from the first placement are not carried over.
   */
  private void applyNodePlacer(CircularLayouter2 groupLayouter, RadialNodePlacer radLayouter) {
    RadialNodePlacer placer = new RadialNodePlacer();
    placer.setMinRadius(radLayouter.getMinRadius());
    placer.setNodeGap(radLayouter.getNodeGap());
    placer.doLayout(groupLayouter);
    placer.doLayout(groupLayouter);
  }

  /**
   * Gives each group node a representative point, the average of its member centers, or for an
   * empty partition the average of its neighbors' points. It then stores, for every out-edge, the
   * direction of the child's point seen from the parent. These directions use atan2(dy, -dx), i.e.
   * with x mirrored, and are measured from the direction of the node's own parent, or π for a node
   * without in-edges. An angle below that reference gets 2π added, so children follow the parent
   * direction in increasing order.
   */
  private void assignEdgeAngles(CircularLayouter2 groupLayouter,
                                EdgeMap edgeAngles) {
    boolean breakFlag = CircularLayout.stopRequested;
    Point[] points = new Point[groupLayouter.getNodeCount()];
    Node node = null;
    Point lastPos = null;
    for (NodeCursor ncsg = groupLayouter.nodes(); ncsg.ok(); ncsg
            .next()) {
      node = ncsg.node();
      NodeList superNodes = groupLayouter.getNodeSet(node);
      lastPos = points[node.index()];
      if (breakFlag)
        break;
      if (lastPos == null) {
        if (superNodes.size() > 0) {
          points[node.index()] = averagePosition(superNodes);
        } else {
          double avX = 0;
          double avY = 0;
          int i = 0;
          for (EdgeCursor ec = node.edges(); ec.ok(); ec
                  .next()) {
            Node opposite = ec.edge().opposite(node);
            lastPos = points[opposite.index()];
            if (breakFlag)
              break;
            if (lastPos == null) {
              points[opposite.index()] = averagePosition(groupLayouter
                      .getNodeSet(opposite));
            }
            avX += points[opposite.index()].getX();
            avY += points[opposite.index()].getY();
            i++;
            if (breakFlag)
              break;
          }
          points[node.index()] = new Point(avX / i, avY / i);
        }
      }
      if (breakFlag)
        break;
    }

    for (NodeCursor ncsga = groupLayouter.nodes(); ncsga.ok(); ncsga
            .next()) {
      node = ncsga.node();
      lastPos = points[node.index()];
      double originX = lastPos.getX();
      double originY = points[node.index()].getY();
      for (Edge child = node.firstOutEdge(); child != null; child = child
              .nextOutEdge()) {
        EdgeList origEdges = groupLayouter.getEdgeSet(child);
        NodeList super1 = new NodeList();
        if (breakFlag)
          break;
        for (EdgeCursor ec = origEdges.edges(); ec.ok(); ec
                .next()) {
          Edge edge = ec.edge();
          Node srcNode = edge.source();
          Node tgtNode = edge.target();
          Node node1 = groupLayouter.getGroupOf(srcNode);
          if (breakFlag)
            break;
          if (node1 == node) {
            super1.add(srcNode);
            if (breakFlag)
              super1.add(tgtNode);
          } else {
            super1.add(tgtNode);
          }
        }
        Point lastChild = node.inDegree() > 0 ? points[node
                .firstInEdge().source().index()] : null;
        double lastAngle = (lastChild == null) ? Math.PI
                : Math.atan2(lastChild.getY() - originY,
                -(lastChild.getX() - originX));
        // Worked case: origin (0,0), parent at (10,0) gives a reference of π; a child at (0,10)
        // gives π/2, which is below π and becomes 5π/2.
        double afterAngle = Math.atan2(points[child.target().index()]
                .getY()
                - originY, -(points[child.target().index()]
                .getX() - originX));
        if (afterAngle < lastAngle)
          afterAngle += 2 * Math.PI;
        edgeAngles.setDouble(child, afterAngle);
      }
      if (breakFlag)
        break;
    }
  }

  /**
   * Sorts every group node's out-edges with EdgeComparator, by in-angle and, when balancing, by
   * distance.
   */
  void sortEdges(Graph subgraph, EdgeMap angleMap,
                 EdgeMap distanceMap, Node rootNode) {
    boolean breakFlag = CircularLayout.stopRequested;
    Comparator comp = new EdgeComparator(angleMap, distanceMap, rootNode);
    for (NodeCursor nc = subgraph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      n.sortOutEdges(comp);
      if (breakFlag)
        break;
    }
  }

  /**
   * Finds the widest gap between the root's consecutive in-angles (degrees, with 0 and 360 as
   * limits), rotates the root partition by the middle of that gap and shifts every in-angle by the
   * same amount. For angles 30, 100 and 200, the inner gaps are 30, 70 and 100, but the closing
   * gap of 160 wins, giving 280. A root without out-edges gets 180. Roots with at most one member
   * are left unchanged and return 0.
   */
  double alignRoot(CircularLayouter2 subgraph, Node root,
                   EdgeMap angleMap, EdgeMap distanceMap) {
    boolean breakFlag = CircularLayout.stopRequested;
    if (subgraph.getNodeSet(root).size() > 1) {
      double lastAngle = 0.0d;
      double rotangle2 = 0.0d;
      double angle = 0.0d;
      for (EdgeCursor ec = root.outEdges(); ec.ok(); ec
              .next()) {
        Edge edge = ec.edge();
        double anglex = angleMap.getDouble(edge);
        if (anglex - lastAngle > rotangle2) {
          rotangle2 = anglex - lastAngle;
          angle = (lastAngle + anglex) / 2;
        }
        lastAngle = anglex;
        if (breakFlag)
          break;
      }
      // The closing gap to 360 wins only over the widest inner gap, and the angle is then the
      // middle of that closing gap.
      if (360 - lastAngle > rotangle2) {
        angle = (lastAngle + 360) / 2;
      }
      rotatePartition(subgraph, root, angle);
      for (EdgeCursor ecb = root.outEdges(); ecb.ok(); ecb
              .next()) {
        Edge edge = ecb.edge();
        double edgeAngle = angleMap.getDouble(edge) - angle;
        // Wraps negative results into [0, 360), e.g. 30 - 280 = -250 becomes 110.
        while (edgeAngle < 0) {
          edgeAngle += 360;
          if (breakFlag)
            break;
        }
        angleMap.setDouble(edge, edgeAngle);
        // The balance distances are in radians, so the same rotation is subtracted after
        // conversion.
        if (balanceAngles) {
          distanceMap.setDouble(edge, distanceMap.getDouble(edge)
                  - Angles.toRadians(angle));
        }
        if (breakFlag)
          break;
      }
      root.sortOutEdges(new EdgeComparator(angleMap, distanceMap, root));
      return angle;
    }
    return 0.0d;
  }

  /**
   * Walks the group tree from root along out-edges. Each child partition is turned by the
   * direction from its parent's center to its own center (degrees), plus the child's stored
   * out-angle when one exists, and the same is then done for its children.
   */
  void rotateChildren(CircularLayouter2 subgraph, Node root,
                      NodeMap rotationMap) {
    boolean breakFlag = CircularLayout.stopRequested;
    Point rootPos = subgraph.getCenter(root);
    for (EdgeCursor ec = root.outEdges(); ec.ok(); ec
            .next()) {
      Edge edge = ec.edge();
      Node targetNode = edge.target();
      Point targetPos = subgraph.getCenter(targetNode);
      double angle = Angles.toDegrees(Math.atan2(targetPos
              .getY()
              - rootPos.getY(), targetPos.getX()
              - rootPos.getX()));
      if (rotationMap.get(targetNode) != null) {
        angle += rotationMap.getDouble(targetNode);
      }
      rotatePartition(subgraph, targetNode, angle);
      rotateChildren(subgraph, targetNode, rotationMap);
      if (breakFlag)
        break;
    }
  }

  /**
   * Rotates every member center about the origin by angle degrees; since members are still offsets
   * from their partition center, this turns the circle in place. For 90 degrees, (1,0) becomes
   * (0,1). Partitions with at most one member are left unchanged.
   */
  void rotatePartition(CircularLayouter2 subgraph, Node root, double angle) {
    boolean breakFlag = CircularLayout.stopRequested;
    double localAngle = Angles.toRadians(angle);
    NodeList superNodes = subgraph.getNodeSet(root);
    if (superNodes.size() <= 1)
      return;
    NodeCursor nc = superNodes.nodes();

    for (; nc.ok(); nc.next()) {
      Node n = nc.node();
      double x = graph.getCenterX(n);
      double y = graph.getCenterY(n);
      double cosangle = Math.cos(localAngle);
      double sinangle = Math.sin(localAngle);
      graph.setCenter(n, x * cosangle - sinangle * y, x * sinangle
              + cosangle * y);
      if (breakFlag)
        break;
    }
  }

  /**
   * Writes the node count, each node's in-angle and the out-angle of each of its out-edges to the
   * trace log.
   */
  private void debugDumpAngles(
          Graph graph,
          Object crc,
          EdgeMap outAngleDP,
          NodeMap inAngleDP) {
    boolean breakFlag = CircularLayout.stopRequested;
    Log.trace(crc);
    Log
            .trace("nodes: " + graph.nodeCount());
    for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
      Node n = c.node();
      Log.trace(n + " inAngle: "
              + inAngleDP.get(n));
      for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        Node nn = edge.target();
        Log.trace(" >edge to " + nn + " outAngle: "
                + outAngleDP.get(edge));
        if (breakFlag) {
          break;
        }
      }
      if (breakFlag) {
        break;
      }
    }
  }

  /**
   * Writes the node and edge counts and every node and edge to the trace log.
   */
  private void debugDumpGraph(Graph graph,
                              Object crc) {
    boolean breakFlag = CircularLayout.stopRequested;
    Log.trace(crc);
    Log
            .trace("nodes: " + graph.nodeCount());
    for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
      Log.trace(c.node());
      if (breakFlag) {
        break;
      }
    }
    Log
            .trace("edges: " + graph.edgeCount());
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec
            .next()) {
      Log.trace(ec.edge());
      if (breakFlag) {
        break;
      }
    }
  }

  /**
   * Records for each original node the index of the group node containing it, then computes the
   * angles recursively from the root. The array is sized by graph.nodeCount(), so all partitions
   * must be reset at this point, as they are in layoutNodes.
   */
  void assignNodeIndices(CircularLayouter2 subgraph,
                         EdgeMap inAngles, NodeMap outAngles) {
    boolean breakFlag = CircularLayout.stopRequested;
    int[] superNodeIndices = new int[graph.nodeCount()];
    for (NodeCursor nc = subgraph.nodes(); nc.ok(); nc.next()) {
      Node superNode = nc.node();
      if (breakFlag)
        break;
      for (NodeCursor nodeIt = subgraph.getNodeSet(superNode).nodes(); nodeIt
              .ok(); nodeIt.next()) {
        Node n = nodeIt.node();
        superNodeIndices[n.index()] = superNode.index();
        if (breakFlag)
          break;
      }
      if (breakFlag)
        break;
    }
    assignEdgeAnglesRec(subgraph, subgraph.getRootNode(),
            superNodeIndices, inAngles, outAngles);
  }

  /**
   * For each out-edge of current, sums the centers of the member edges' ends in this partition and
   * in the child partition, with x mirrored; atan2 of a sum has the same direction as the mean.
   * The current-side direction minus current's out-angle, wrapped to [0, 360), becomes the edge's
   * in-angle. The child-side direction becomes the child's out-angle. A zero sum leaves the entry
   * unset. The method then recurses into the child.
   */
  void assignEdgeAnglesRec(CircularLayouter2 subgraph,
                           Node current, int[] superNodeIndices, EdgeMap inAngles,
                           NodeMap outAngles) {
    boolean breakFlag = CircularLayout.stopRequested;
    int currentIndex = current.index();
    double cAngle = outAngles.getDouble(current);

    for (EdgeCursor ec = current.outEdges(); ec.ok(); ec
            .next()) {
      Edge edge = ec.edge();
      EdgeList edgeNodes = subgraph.getEdgeSet(edge);
      int maxSize = subgraph.getNodeSet(edge.target()).size();
      // When a child partition has more than five members and the link has as many member edges as
      // the child has members, the first member edge is left out of the sums.
      if (maxSize > 5 && edgeNodes.size() == maxSize) {
        edgeNodes.remove(0);
      }
      double x0 = 0.0;
      double y0 = 0.0;
      double x1 = 0.0;
      double y1 = 0.0;
      for (EdgeCursor ec2 = edgeNodes.edges(); ec2.ok(); ec2
              .next()) {
        Edge en = ec2.edge();
        Node src = null;
        Node dest = null;
        if (superNodeIndices[en.source().index()] == currentIndex) {
          src = en.source();
          dest = en.target();
        } else {
          src = en.target();
          dest = en.source();
        }
        x1 = x1 - graph.getCenterX(src);
        y1 = y1 + graph.getCenterY(src);
        x0 = x0 - graph.getCenterX(dest);
        y0 = y0 + graph.getCenterY(dest);
        if (breakFlag)
          break;
      }
      if (x1 != 0.0 || y1 != 0.0) {
        // Worked case: one member edge with its current-side end at (10,0) gives x1 = -10, y1 = 0,
        // so 180 degrees; with cAngle 90 the in-angle is 90.
        double angle = Angles.toDegrees(Math.atan2(y1, x1));
        angle -= cAngle;
        while (angle < 0.0) {
          angle += 360.0;
          if (breakFlag)
            break;
        }
        inAngles.setDouble(edge, angle);
      }
      // The child's out-angle is set unless its summed vector is zero. It later also serves as
      // the child's extra rotation in rotateChildren.
      if (x0 != 0.0 || y0 != 0.0) {
        double angle = Angles.toDegrees(Math.atan2(y0, x0));
        if (angle < 0.0) {
          angle += 360.0;
        }
        outAngles.setDouble(edge.target(), angle);
      }
      assignEdgeAnglesRec(subgraph, edge.target(),
              superNodeIndices, inAngles, outAngles);
      if (breakFlag)
        break;
    }
  }

  /**
   * When balancing with layoutUsesGraph set, the label stage updates both node and edge labels.
   * For the tree partition style, the base layout runs with the label stage wrapped in a merged
   * MergeLayout and with the inner layouter's layoutUsesGraph turned off. Both settings are
   * restored once that run returns.
   */
  public void doLayout(GraphLayoutBase graph) {
    if (balanceAngles && isLayoutUsesGraph()) {
      ((LabelingStage) getLabelStage()).setMode((byte) (LabelingStage.UPDATE_NODE_LABELS | LabelingStage.UPDATE_EDGE_LABELS));
    }
    if (isLayoutUsesGraph() && partitionStyle == PARTITION_TREE) {
      LabelLayouter nli = getLabelStage();
      boolean mLooseNodes = layouter.isLayoutUsesGraph();
      {
        MergeLayout ala = new MergeLayout((AbstractLayouter) nli);
        ala.setMerged(true);
        setLabelStage(ala);
        layouter.setLayoutUsesGraph(false);
        super.doLayout(graph);
        layouter.setLayoutUsesGraph(mLooseNodes);
        setLabelStage(nli);
        if (!CircularLayout.stopRequested)
          return;
      }
    }
    super.doLayout(graph);
  }

  /**
   * Mean of the members' centers; an empty list gives (0,0).
   */
  Point averagePosition(NodeList nodes) {
    boolean breakFlag = CircularLayout.stopRequested;
    double avX = 0;
    double avY = 0;
    if (nodes.size() > 0) {
      for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        avX += graph.getCenterX(n);
        avY += graph.getCenterY(n);
        if (breakFlag)
          break;
      }
      avX /= nodes.size();
      avY /= nodes.size();
    }
    return new Point(avX, avY);
  }

  /**
   * Brings an angle into [0, 2π) by adding or subtracting full turns, e.g. -π/2 becomes 3π/2 and
   * 7π becomes π; with stopRequested set, at most one turn is applied.
   */
  static double normalizeAngle(double angle) {
    boolean breakFlag = CircularLayout.stopRequested;
    if (angle < 0.0) {
      while (angle < 0.0) {
        angle += 2 * Math.PI;
        if (breakFlag) {
          return angle;
        }
      }
      return angle;
    }
    while (angle >= 2 * Math.PI) {
      angle -= 2 * Math.PI;
      if (breakFlag) {
        return angle;
      }
    }
    return angle;
  }

  /**
   * Static accessors that let the inner classes read the current graph and the balancing setting
   * of their enclosing layouter.
   */
  static GraphLayoutBase getGraph(CircularLayouter l) {
    return l.graph;
  }

  static boolean isBalanced(CircularLayouter l) {
    return l.balanceAngles;
  }

  /**
   * Orders edges by ascending angle. Ties are broken by the distance map only when balancing;
   * otherwise tied edges compare as equal.
   */
  class EdgeComparator implements Comparator {
    EdgeMap angles;

    EdgeMap distances;

    Node root;

    EdgeComparator(EdgeMap angles,
                   EdgeMap distances,
                   Node root) {
      this.angles = angles;
      this.distances = distances;
      this.root = root;
    }

    public int compare(Object o1, Object o2) {
      int result;
      Edge e1 = (Edge) o1;
      Edge e2 = (Edge) o2;
      result = ComparisonUtil.compare(angles.getDouble(e1), angles.getDouble(e2));
      if (result != 0)
        return result;
      if (isBalanced(CircularLayouter.this)) {
        double dis1 = distances.getDouble(e1);
        double dis2 = distances.getDouble(e2);
        // For root edges, distances are normalized, and those below the direction opposite the
        // edge are moved up a full turn, so the order starts there. For angle 0 the reference is
        // π: distance 1 becomes about 7.28 and sorts after 4.
        if (e1.source() == root) {
          // reference angle opposite to the edge direction
          double minRef = normalizeAngle(Angles
                  .toRadians(angles.getDouble(e1)) + Math.PI);
          dis1 = normalizeAngle(dis1);
          dis2 = normalizeAngle(dis2);
          if (dis1 < minRef) {
            dis1 += 2 * Math.PI;
          }
          if (dis2 < minRef) {
            dis2 += 2 * Math.PI;
          }
        }
        return dis1 > dis2 ? 1 : (dis2 > dis1 ? -1 : 0);
      }
      return 0;
    }
  }

  /**
   * Keeps a label box as an offset from its owner's center at creation time, so that getBounds
   * follows the owner when it moves. A label at (60,40), size 20 by 10, on a node centered at
   * (50,50) has offset (10,-10); after the node moves to (0,0), getBounds returns (10,-10).
   */
  class ChildNodeInfo {
    private Rectangle2 offset;

    private Node sourceNode;

    private Node owner;

    public ChildNodeInfo(Node sourcenode, Node owner, Rectangle2 bounds) {
      this.sourceNode = sourcenode;
      this.owner = owner;
      Point center = getGraph(CircularLayouter.this).getCenter(owner);
      offset = new Rectangle2(bounds.getX() - center.getX(),
              bounds.getY() - center.getY(), bounds.getWidth(), bounds
              .getHeight());
    }

    public Node getOwner() {
      return owner;
    }

    public Rectangle2 getOffset() {
      return offset;
    }

    public Rectangle2 getBounds() {
      Point center = CircularLayouter.getGraph(CircularLayouter.this)
              .getCenter(owner);
      return new Rectangle2(center.getX() + offset.getX(),
              center.getY() + offset.getY(), offset.getWidth(), offset
              .getHeight());
    }

    public Node getSourceNode() {
      return sourceNode;
    }

  }

  /**
   * Overlap candidate: box is the enlarged rectangle that IntersectionFinder tests, while center,
   * despite its name, is the unenlarged rectangle used to measure real distance. SIDE_INNER marks
   * node boxes and SIDE_OUTER marks label boxes.
   */
  static class NodeCandidate implements Candidate {
    static final byte SIDE_INNER = 0;

    static final byte SIDE_OUTER = 1;

    private Rectangle2 box;

    private Rectangle2 center;

    private Node node;

    private byte side;

    NodeCandidate(Rectangle2 box, Rectangle2 center, Node node,
                  byte side) {
      this.box = box;
      this.center = center;
      this.node = node;
      this.side = side;
    }

    public boolean isInnerSide() {
      return side == SIDE_INNER;
    }

    public Node getNode() {
      return node;
    }

    public Rectangle2 getCenter() {
      return center;
    }

    public Rectangle2 getBox() {
      return box;
    }

  }

  /**
   * Sets its flag when a reported pair is too close. Pairs from the same node, and pairs in which
   * neither node may move, are ignored. Two node boxes must be at least innerMinDist apart; any
   * pair involving a label box must be at least minDist apart. With spacing 10 and label distance
   * 2, node boxes 6 apart overlap, while a label 3 from a node box does not.
   */
  static class OverlapChecker implements IntersectionFinder.PairHandler {
    private boolean overlap = false;

    private double innerMinDist;

    private double minDist;

    private NodeMap movable;

    OverlapChecker(double innerMinDist, double minDist, NodeMap movable) {
      this.innerMinDist = innerMinDist;
      this.minDist = minDist;
      this.movable = movable;
    }

    public boolean hasOverlap() {
      return overlap;
    }

    public void checkPair(Object source, Object target) {
      NodeCandidate a = (NodeCandidate) source;
      NodeCandidate b = (NodeCandidate) target;
      if (a.getNode() != b.getNode()
              && (movable.getBool(a.getNode()) || movable
              .getBool(b.getNode()))) {
        double d = RectangleUtil.distance(a.getCenter(), b
                .getCenter());
        if (a.isInnerSide() && b.isInnerSide()) {
          // A node pair at or beyond the node spacing returns here and is not checked against the
          // smaller label distance.
          if (!(d < innerMinDist))
            return;
          overlap = true;
          if (!CircularLayout.stopRequested)
            return;
        }
        if (d < minDist) {
          overlap = true;
        }
      }
    }

  }
}
