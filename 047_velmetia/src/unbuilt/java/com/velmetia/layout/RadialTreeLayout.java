/*
 * Computes a radial tree drawing in which each subtree is fitted into a wedge around its parent,
 * with children pushed outward until their wedges fit the allowed angle. layout rejects non-trees,
 * picks a root and orients every edge away from it, then gives each node a starting distance from
 * its parent. placeSubtree works bottom-up: it measures each child's angular extent as seen from
 * the parent, enlarges the distances until the extents fit, orders the children, rotates their
 * contours into place and merges them into the parent's convex contour. assignPositions then walks
 * top-down from the root at the origin and turns each child's stored offset into an absolute
 * position. The nodeData array and the subtreeWidths map are per-run state shared by these steps,
 * so placeSubtree must finish before assignPositions runs.
 */
package com.velmetia.layout;

import com.velmetia.obf.algorithms.TreeUtils;
import com.velmetia.obf.geometry.Angles;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.ChainLink;
import com.velmetia.obf.graph.Cursor;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.GraphException;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.PointList;
import com.velmetia.obf.labeling.LabelConfigImpl;
import com.velmetia.obf.layout.AbstractLayouter;
import com.velmetia.obf.layout.LabelConfig;
import com.velmetia.labeling.LabelUtils;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.util.ComparisonUtil;
import com.velmetia.obf.util.Diagnostics;

import java.util.Comparator;

public class RadialTreeLayout extends AbstractLayouter {
  /**
   * Only CHILD_ORDER_INTERLEAVED is tested; orderChildren treats any other value as the
   * alternating arrangement.
   */
  public static final byte CHILD_ORDER_SYMMETRIC = 0;
  public static final byte CHILD_ORDER_INTERLEAVED = 1;
  /**
   * selectRoot maps ROOT_MODE_LEAF and ROOT_MODE_RADIUS to their own root finders;
   * ROOT_MODE_CENTER and any other value use the center root.
   */
  public static final byte ROOT_MODE_CENTER = 0;
  public static final byte ROOT_MODE_LEAF = 1;
  public static final byte ROOT_MODE_RADIUS = 2;
  // tolerance when comparing subtree weights
  private static double EPSILON = 1000.0;
  /**
   * Degrees available to the children of a non-root node; placeSubtree centers this span on 0° in
   * the node's local frame, leaving the gap at 180° where the node's parent lies.
   */
  private double childAngleSpan;
  private double rootAngleSpan;
  private double padding;
  private boolean useAverageSize;
  /**
   * Each growth round in spreadChildren multiplies every child's radius by 1 + this factor.
   */
  private double compressionFactor;
  private byte rootMode;
  private boolean sortChildren;
  /**
   * Half of it is added to every node radius, and it is also a lower bound for the root's starting
   * radius.
   */
  private int margin;
  /**
   * Per node, the sum of width times height over its whole subtree; filled by computeSubtreeWidth,
   * read by SubtreeWidthComparator, and disposed when layout ends.
   */
  private DoubleMap subtreeWidths;
  private byte childOrder;
  /**
   * Indexed by node.index(), so it is reallocated with the graph's node count on each layout call.
   */
  private NodeData[] nodeData;
  protected GraphLayoutBase graph;
  private Comparator comparator;

  public RadialTreeLayout() {
    childAngleSpan = 340.0;
    rootAngleSpan = 360.0;
    padding = 40.0;
    useAverageSize = false;
    compressionFactor = 0.5;
    rootMode = 0;
    sortChildren = false;
    margin = 0;
    childOrder = 0;
    LabelConfig config = getLabelConfig();
    if (config instanceof LabelConfigImpl) {
      ((LabelConfigImpl) config).setOption(false);
    }
  }

  public Comparator getComparator() { return comparator; }

  public void setComparator(Comparator comparator) { this.comparator = comparator; }

  public byte getChildOrder() { return childOrder; }

  public void setChildOrder(byte childOrder) { this.childOrder = childOrder; }

  public int getMargin() { return margin; }

  public void setMargin(int margin) { this.margin = margin; }

  public boolean isSortChildren() { return sortChildren; }

  public void setSortChildren(boolean sortChildren) { this.sortChildren = sortChildren; }

  public void setRootMode(byte rootMode) { this.rootMode = rootMode; }

  public byte getRootMode() { return rootMode; }

  /**
   * Clamps to 1..359 degrees; a value of 0 or below becomes 1.
   */
  public void setChildAngleSpan(int span) {
    if (span < 1) {
      span = 1;
      if (!Flags.enabled) {
        childAngleSpan = span;
        return;
      }
    }
    if (span > 359) {
      span = 359;
    }
    childAngleSpan = span;
  }

  /**
   * Same clamp to 1..359 as the child span, so the constructor's default of 360 cannot be set
   * again through this method.
   */
  public void setRootAngleSpan(int span) {
    if (span < 1) {
      span = 1;
      if (!Flags.enabled) {
        rootAngleSpan = span;
        return;
      }
    }
    if (span > 359) {
      span = 359;
    }
    rootAngleSpan = span;
  }

  public int getRootAngleSpan() { return (int) rootAngleSpan; }

  public int getChildAngleSpan() { return (int) childAngleSpan; }

  public void setUseAverageSize(boolean useAverageSize) { this.useAverageSize = useAverageSize; }

  public boolean isUseAverageSize() { return useAverageSize; }

  /**
   * Non-positive factors become 0.05 and factors above 1 become 1, so the growth step 1 + factor
   * stays above 1 and at most 2.
   */
  public void setCompressionFactor(double factor) {
    if (factor <= 0.0) {
      factor = 0.05;
    }
    if (factor > 1.0) {
      factor = 1.0;
    }
    compressionFactor = factor;
  }

  public double getCompressionFactor() { return compressionFactor; }

  public void setPadding(int padding) { this.padding = padding; }

  public int getPadding() { return (int) padding; }

  /**
   * Runs the whole pass on layoutGraph: setup, bottom-up contour building, top-down positioning,
   * then edge restoration.
   */
  public void layout(GraphLayoutBase layoutGraph) {
    boolean enabled = Flags.enabled;
    if (!TreeUtils.isTree(layoutGraph)) {
      throw new GraphException("Graph is not a tree");
    }
    graph = layoutGraph;
    subtreeWidths = layoutGraph.createDoubleMap();
    Node root = selectRoot();
    // orientEdges returns the edges it had to reverse so that every edge points away from root;
    // they are restored after positions are set.
    EdgeList reversedEdges = TreeUtils.orientEdges(layoutGraph, root);
    // Called after orientation because it follows out-edges, which must all lead away from the
    // root.
    computeSubtreeWidth(root, subtreeWidths);
    LabelUtils.prepareGraph(layoutGraph);
    // Each non-root node starts at padding plus its parent's node radius from that parent.
    nodeData = new NodeData[layoutGraph.nodeCount()];
    NodeCursor nodes = layoutGraph.nodes();
    while (true) {
      if (nodes.isValid()) {
        Node node = nodes.node();
        if (enabled) {
          break;
        }
        assign: {
          if (node != root) {
            // a child starts at the padding plus its parent's radius
            setNodeData(node, new NodeData(padding + getNodeRadius(node.parents().node())));
            if (!enabled) {
              break assign;
            }
          }
          // The root has no parent, so its radius is the larger of padding and margin.
          setNodeData(node, new NodeData(Math.max(padding, margin)));
        }
        nodes.next();
        if (!enabled) {
          continue;
        }
      }
      // Builds all contours and parent-relative offsets; fixing the root at the origin then gives
      // assignPositions its starting point.
      placeSubtree(root);
      graph.setPosition(root, 0.0, 0.0);
      break;
    }
    assignPositions(root);
    while (!reversedEdges.isEmpty()) {
      graph.restoreEdge(reversedEdges.pop());
      if (enabled) {
        return;
      }
      if (enabled) {
        break;
      }
    }
    graph.disposeDoubleMap(subtreeWidths);
  }

  /**
   * Returns the sum of width times height over node's subtree and stores each node's sum in
   * widths, recursing through out-edges. Example: a 30×20 node with two 10×10 leaf children gets
   * 600 + 100 + 100 = 800.
   */
  private double computeSubtreeWidth(Node node, DoubleMap widths) {
    boolean enabled = Flags.enabled;
    double width = graph.getWidth(node) * graph.getHeight(node);
    Edge edge = node.firstOutEdge();
    while (edge != null) {
      width += computeSubtreeWidth(edge.getTarget(), widths);
      edge = edge.getNext();
      if (enabled) {
        return width;
      }
      if (enabled) {
        break;
      }
    }
    widths.setDouble(node, width);
    return width;
  }

  public boolean isTree(GraphLayoutBase layoutGraph) { return TreeUtils.isTree(layoutGraph); }

  protected NodeData getNodeData(Node node) { return nodeData[node.index()]; }

  protected Node selectRoot() {
    switch (rootMode) {
    case ROOT_MODE_LEAF:
      return TreeUtils.leafRoot(graph);
    case ROOT_MODE_RADIUS:
      return TreeUtils.radiusRoot(graph);
    default:
      return TreeUtils.centerRoot(graph);
    }
  }

  /**
   * Measures the children's angular extents with computeAngleSum and, while their sum exceeds the
   * node's span, multiplies every child's radius by 1 + compressionFactor and measures again,
   * since a farther child subtends a smaller angle.
   */
  protected void spreadChildren(Node node) {
    boolean enabled = Flags.enabled;
    double span = getAngleSpan(node);
    measure:
    while (true) {
      double angleSum = computeAngleSum(node);
      // push the children outwards until they fit into the span
      grow:
      while (angleSum > span) {
        NodeCursor children = node.children();
        do {
          if (!children.isValid()) {
            continue measure;
          }
          Node child = children.node();
          getNodeData(child);
          getNodeData(child).radius *= 1.0 + compressionFactor;
          children.next();
          if (enabled) {
            continue grow;
          }
        } while (!enabled);
        break;
      }
      // Leftover angle is shared evenly on both sides of every child. Example: span 340, sum 240,
      // 4 children gives 12.5° per side, so each child gains 25° and the sum becomes exactly 340.
      double extra = (span - angleSum) / (2 * node.childCount());
      double total = 0.0;
      NodeCursor children = node.children();
      while (children.isValid()) {
        NodeData data = getNodeData(children.node());
        data.leftAngle += extra;
        data.rightAngle += extra;
        total += data.leftAngle + data.rightAngle;
        children.next();
        if (enabled) {
          return;
        }
        if (enabled) {
          break;
        }
      }
      // Ordering runs after the angles are final because the comparators used there read
      // getTotalAngle.
      orderChildren(node);
      return;
    }
  }

  /**
   * Applies only the first matching strategy: angle sort, then the custom comparator, then the
   * interleaved width order, and otherwise the alternating order.
   */
  protected void orderChildren(Node node) {
    boolean enabled = Flags.enabled;
    if (sortChildren) {
      sortChildrenByAngle(node);
      if (!enabled) {
        return;
      }
    }
    if (comparator != null) {
      node.sortOutEdges(comparator);
      if (!enabled) {
        return;
      }
    }
    if (childOrder == CHILD_ORDER_INTERLEAVED) {
      arrangeByWidth(node);
      if (!enabled) {
        return;
      }
    }
    arrangeAlternating(node);
  }

  /**
   * Direction of the vector from from to to, in radians within (-π, π] as returned by atan2.
   */
  static double angleBetween(Point from, Point to) {
    double dx = to.x - from.x;
    return Math.atan2(to.y - from.y, dx);
  }

  /**
   * Orders node's out-edges by the current graph positions of the children, measured as angles
   * around node starting from the direction of its parent.
   */
  private void sortChildrenByAngle(Node node) {
    GraphLayoutBase nodeGraph = (GraphLayoutBase) node.getGraph();
    Point center = nodeGraph.getPoint(node);
    Point parentCenter = node.getInDegree() > 0 ? nodeGraph.getPoint(node.getFirstInEdge().getSource()) : null;
    // A root has no parent, so π serves as the reference direction.
    double startAngle = parentCenter == null ? Math.PI : angleBetween(center, parentCenter);
    node.sortOutEdges(new Comparator() {
      private final GraphLayoutBase graph = nodeGraph;
      private final Point origin = center;
      private final double referenceAngle = startAngle;

      public int compare(Object first, Object second) {
        Point firstPoint = graph.getPoint(((Edge) first).getTarget());
        Point secondPoint = graph.getPoint(((Edge) second).getTarget());
        double firstAngle = RadialTreeLayout.angleBetween(origin, firstPoint);
        if (firstAngle < referenceAngle) {
          // Adding a full turn puts every angle in [referenceAngle, referenceAngle + 2π), so
          // children are ranked by their sweep from the parent's direction.
          firstAngle += 6.283185307179586;
        }
        double secondAngle = RadialTreeLayout.angleBetween(origin, secondPoint);
        if (secondAngle < referenceAngle) {
          secondAngle += 6.283185307179586;
        }
        // Returns 1 when the first angle is smaller, so larger angles sort first.
        return firstAngle < secondAngle ? 1 : firstAngle > secondAngle ? -1 : 0;
      }
    });
  }

  /**
   * Sorts the children by subtree weight and interleaves light and heavy ones.
   */
  private void arrangeByWidth(Node node) {
    boolean enabled = Flags.enabled;
    Edge[] edges = new Edge[node.childCount()];
    int count = 0;
    EdgeCursor cursor = node.outEdges();
    while (true) {
      if (cursor.isValid()) {
        edges[count] = cursor.edge();
        cursor.next();
        count++;
        if (enabled) {
          break;
        }
        if (!enabled) {
          continue;
        }
      }
      ComparisonUtil.sort(edges, new SubtreeWidthComparator());
      break;
    }
    int index = 0;
    while (true) {
      if (index < edges.length) {
        graph.moveToFront(edges[index]);
        index++;
        if (enabled) {
          break;
        }
        if (!enabled) {
          continue;
        }
      }
      index = 0;
      break;
    }
    // move edges to the back pairwise from both ends of the sorted array
    while (index < edges.length) {
      // The sequence of moves to the back alternates ends: sorted a, b, c, d, e yields a, e, b, d,
      // c, and because every edge is moved to the back once, this sequence fixes their relative
      // order.
      int opposite = edges.length - 1 - index;
      if (opposite < index) {
        break;
      }
      graph.moveToBack(edges[index]);
      if (opposite == index) {
        break;
      }
      graph.moveToBack(edges[opposite]);
      index++;
      if (enabled) {
        break;
      }
    }
  }

  /**
   * Sorts the children by total angle and places the widest toward the middle of the sequence.
   */
  private void arrangeAlternating(Node node) {
    boolean enabled = Flags.enabled;
    Edge[] edges = new Edge[node.childCount()];
    int count = 0;
    EdgeCursor cursor = node.outEdges();
    while (true) {
      if (cursor.isValid()) {
        edges[count] = cursor.edge();
        cursor.next();
        count++;
        if (enabled) {
          break;
        }
        if (!enabled) {
          continue;
        }
      }
      ComparisonUtil.sort(edges, new SubtreeAngleComparator());
      break;
    }
    int index = 0;
    while (true) {
      if (index < edges.length) {
        graph.moveToFront(edges[index]);
        index++;
        if (enabled) {
          break;
        }
        if (!enabled) {
          continue;
        }
      }
      index = 0;
      break;
    }
    // even positions first, then odd positions in reverse order
    while (true) {
      if (index < edges.length) {
        graph.moveToBack(edges[index]);
        index += 2;
        if (enabled) {
          break;
        }
        if (!enabled) {
          continue;
        }
      }
      count = edges.length - 1;
      break;
    }
    // Makes count the last odd index. Example: five sorted edges a..e move to the back as a, c, e,
    // then d, b; for zero or one edge count ends negative and nothing more moves.
    if (count % 2 == 0) {
      count--;
    }
    while (count > 0) {
      graph.moveToBack(edges[count]);
      count -= 2;
      if (enabled) {
        break;
      }
    }
  }

  /**
   * Result is in degrees.
   */
  protected double getAngleSpan(Node node) {
    if (node.getInDegree() == 0) {
      return rootAngleSpan;
    }
    // A node with two children is limited to 180° so that they do not wrap around toward its
    // parent.
    if (node.childCount() == 2) {
      return Math.min(180.0, childAngleSpan);
    }
    return childAngleSpan;
  }

  /**
   * For each child, finds the two tangent rays from the parent's center to the child's contour and
   * stores their angles in leftAngle and rightAngle, returning the summed extents in degrees.
   */
  protected double computeAngleSum(Node node) {
    boolean enabled = Flags.enabled;
    double sum = 0.0;
    getNodeRadius(node);
    EdgeCursor edges = node.outEdges();
    double result;
    while (edges.isValid()) {
      NodeData data = getNodeData(edges.edge().getTarget());
      // Apex is the parent's center in the child's contour frame: radius to the left of the
      // contour's left edge, level with the child's center.
      double apexX = -data.radius;
      double apexY = data.offsetY;
      PointList contour = data.contour;
      double edgeSlope = 0.0;
      // A ray slope of 1 against an edge slope of 0 makes the forward walk take at least one step.
      result = edgeSlope + 1.0;
      if (enabled) {
        return result;
      }
      double raySlope = result;
      ChainLink link = contour.getFirst();
      Point current = (Point) link.getPoint();
      // walk forward along the contour to find the left tangent
      while (true) {
        if (raySlope > edgeSlope) {
          Point previous = current;
          link = contour.next(link);
          current = (Point) link.getPoint();
          edgeSlope = (current.getY() - previous.getY()) / (current.getX() - previous.getX());
          raySlope = (previous.getY() - apexY) / (previous.getX() - apexX);
          if (enabled) {
            break;
          }
          if (!enabled) {
            continue;
          }
        }
        // Example: a leaf square of side 20 with offsetY 10 and radius 50 has apex (-50, 10); the
        // walk stops at once with ray slope -0.2 toward (0, 0), giving leftAngle about 11.31°.
        data.leftAngle = -Angles.toDegrees(Math.atan(raySlope));
        edgeSlope = 0.0;
        // A ray slope of -1 against an edge slope of 0 makes the backward walk take at least one
        // step.
        raySlope = edgeSlope - 1.0;
        link = contour.getFirst();
        break;
      }
      Point point = (Point) link.getPoint();
      while (true) {
        // Skips ahead past following points that share this x, so the backward walk starts at the
        // last point of that vertical run.
        if (((Point) link.getNext().getPoint()).getX() == point.getX()) {
          link = link.getNext();
          point = (Point) link.getPoint();
          if (enabled) {
            break;
          }
          if (!enabled) {
            continue;
          }
        }
        // walk backward along the contour to find the right tangent
        while (true) {
          if (raySlope < edgeSlope) {
            Point last = point;
            link = contour.previous(link);
            point = (Point) link.getPoint();
            edgeSlope = (point.getY() - last.getY()) / (point.getX() - last.getX());
            raySlope = (last.getY() - apexY) / (last.getX() - apexX);
            if (enabled) {
              break;
            }
            if (!enabled) {
              continue;
            }
          }
          // For the same leaf square the walk starts at (0, 20), ray slope 0.2, so rightAngle is
          // also about 11.31° and the child spans about 22.62°.
          data.rightAngle = Angles.toDegrees(Math.atan(raySlope));
          sum += data.leftAngle + data.rightAngle;
          edges.next();
          break;
        }
        break;
      }
      if (enabled) {
        break;
      }
    }
    result = sum;
    return result;
  }

  void setNodeData(Node node, NodeData data) { nodeData[node.index()] = data; }

  /**
   * Gives a leaf a square contour of side twice its node radius, corner at the origin, and records
   * its center as the offset.
   */
  void setLeafBounds(Node node) {
    NodeData data = getNodeData(node);
    PointList contour = new PointList();
    double size = 2.0 * getNodeRadius(node);
    contour.add(new Point(0.0, 0.0));
    contour.add(new Point(0.0, size));
    contour.add(new Point(size, size));
    contour.add(new Point(size, 0.0));
    data.contour = contour;
    data.offsetX = size / 2.0;
    data.offsetY = size / 2.0;
  }

  /**
   * Builds node's contour: the convex hull of its own square and its children's contours, shifted
   * so the bounding box starts at the origin, with offsetX and offsetY recording where node's
   * center lands.
   */
  void computeNodeBounds(Node node) {
    boolean enabled = Flags.enabled;
    if (node.childCount() == 0) {
      setLeafBounds(node);
      if (!enabled) {
        return;
      }
    }
    NodeData data = getNodeData(node);
    double radius = getNodeRadius(node);
    PointList points = new PointList();
    // Square of side 2·radius centered on node, so the contour always covers node itself.
    points.add(new Point(-radius, -radius));
    points.add(new Point(-radius, radius));
    points.add(new Point(radius, -radius));
    points.add(new Point(radius, radius));
    NodeCursor children = node.children();
    while (true) {
      if (children.isValid()) {
        // These child contours were already rotated into node's frame by placeSubtree, so they can
        // be merged directly.
        points.addAll(getNodeData(children.node()).contour);
        children.next();
        if (enabled) {
          break;
        }
        if (!enabled) {
          continue;
        }
      }
      PointList hull = Angles.convexHull(points);
      double minX = Double.MAX_VALUE;
      double minY = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE;
      double maxY = -Double.MAX_VALUE;
      Cursor cursor = hull.cursor();
      double right;
      double left;
      while (true) {
        if (cursor.isValid()) {
          Point point = (Point) cursor.current();
          right = point.getX();
          left = minX;
          if (enabled) {
            break;
          }
          if (right < left) {
            minX = point.getX();
          }
          if (point.getX() > maxX) {
            maxX = point.getX();
          }
          if (point.getY() < minY) {
            minY = point.getY();
          }
          if (point.getY() > maxY) {
            maxY = point.getY();
          }
          cursor.next();
          if (!enabled) {
            continue;
          }
        }
        right = maxX;
        left = minX;
        break;
      }
      double width = right - left;
      double height = maxY - minY;
      // move the hull so that its bounding box starts at the origin
      PointList contour = new PointList();
      Cursor hullCursor = hull.cursor();
      while (true) {
        if (hullCursor.isValid()) {
          Point point = (Point) hullCursor.current();
          contour.add(new Point(point.getX() - minX, point.getY() - minY));
          hullCursor.next();
          if (enabled) {
            break;
          }
          if (!enabled) {
            continue;
          }
        }
        data.contour = contour;
        // Node's center was the origin before the shift, so the negated minimum is its new
        // position inside the contour.
        data.offsetX = -minX;
        break;
      }
      data.offsetY = -minY;
      break;
    }
  }

  /**
   * Post-order pass: children are placed first so their contours exist when node's angles are
   * measured and its own contour is built.
   */
  void placeSubtree(Node node) {
    boolean enabled = Flags.enabled;
    if (node.childCount() == 0) {
      computeNodeBounds(node);
      if (!enabled) {
        return;
      }
    }
    NodeCursor children = node.children();
    while (true) {
      if (!children.isValid()) {
        spreadChildren(node);
        break;
      }
      placeSubtree(children.node());
      children.next();
      if (enabled) {
        break;
      }
      if (enabled) {
        spreadChildren(node);
        break;
      }
    }
    double usedAngle = 0.0;
    NodeCursor placed = node.children();
    while (placed.isValid()) {
      NodeData data = getNodeData(placed.node());
      // rotate the child's contour into its wedge of the angle span
      double angle = 180.0 - (360.0 - getAngleSpan(node)) / 2.0 - usedAngle - (data.rightAngle + data.extraAngle);
      usedAngle += data.getTotalAngle();
      double radians = Angles.toRadians(angle);
      double sin = Math.sin(radians);
      double cos = Math.cos(radians);
      if (enabled) {
        return;
      }
      ChainLink link = data.contour.getFirst();
      while (true) {
        if (link != null) {
          Point point = (Point) link.getPoint();
          // Shifts the contour so the parent's center is the origin and the child's center lies on
          // the x axis, ready for rotation.
          double x = point.getX() + data.radius;
          double y = point.getY() - data.offsetY;
          link.setPoint(new Point(x * cos - sin * y, x * sin + cos * y));
          link = link.getNext();
          if (enabled) {
            break;
          }
          if (!enabled) {
            continue;
          }
        }
        // The child's center lies on the x axis at offsetX + radius before rotation, so its
        // rotated offset relative to the parent is that distance along the chosen angle.
        double x = data.offsetX + data.radius;
        double y = 0.0;
        data.offsetX = x * cos;
        data.offsetY = x * sin;
        placed.next();
        break;
      }
      if (enabled) {
        break;
      }
    }
    computeNodeBounds(node);
  }

  /**
   * Places node's children from node's position, then recurses; node must already have its final
   * position when this is called.
   */
  void assignPositions(Node node) {
    boolean enabled = Flags.enabled;
    Point center = graph.getPoint(node);
    double rotation = 0.0;
    if (node.getInDegree() > 0) {
      Node parent = node.parents().node();
      Point parentCenter = graph.getPoint(parent);
      // Direction from parent to node; each local frame puts the parent at 180°, so rotating by
      // this direction aligns the frame's 0° with the outward direction.
      rotation = Math.PI + Math.atan2(parentCenter.getY() - center.getY(), parentCenter.getX() - center.getX());
    }
    NodeCursor children = node.children();
    while (children.isValid()) {
      Node child = children.node();
      NodeData data = getNodeData(child);
      // Overwrites the stored offsets with their rotated values.
      if (rotation != 0.0) {
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        double x = data.offsetX * cos - sin * data.offsetY;
        double y = data.offsetX * sin + cos * data.offsetY;
        data.offsetX = x;
        data.offsetY = y;
      }
      graph.setPosition(child, center.getX() + data.offsetX, center.getY() + data.offsetY);
      assignPositions(child);
      children.next();
      if (enabled) {
        break;
      }
    }
  }

  /**
   * With average size, half the mean of width and height; otherwise 1.41 times half the larger
   * side, close to the half-diagonal of a square. Example: 40×20 gives 15 or 28.2, each plus half
   * the margin.
   */
  double getNodeRadius(Node node) {
    if (useAverageSize) {
      return (graph.getWidth(node) + graph.getHeight(node)) / 4.0 + 0.5 * margin;
    }
    return 1.41 * (Math.max(graph.getWidth(node), graph.getHeight(node)) / 2.0) + 0.5 * margin;
  }

  /**
   * Prints each node's value from inAngles and each out-edge's value from outAngles through
   * Diagnostics.
   */
  void dumpDebug(Graph debugGraph, Object title, EdgeMap outAngles, DoubleMap inAngles) {
    boolean enabled = Flags.enabled;
    Diagnostics.print(title);
    Diagnostics.print("nodes: " + debugGraph.nodeCount());
    NodeCursor nodes = debugGraph.nodes();
    while (nodes.isValid()) {
      Node node = nodes.node();
      Diagnostics.print(node + " inAngle: " + inAngles.get(node));
      EdgeCursor edges = node.outEdges();
      while (true) {
        if (edges.isValid()) {
          Edge edge = edges.edge();
          Node target = edge.getTarget();
          Diagnostics.print(" >edge to " + target + " outAngle: " + outAngles.get(edge));
          edges.next();
          if (enabled) {
            break;
          }
          if (!enabled) {
            continue;
          }
        }
        nodes.next();
        break;
      }
      if (enabled) {
        return;
      }
    }
  }

  static DoubleMap getSubtreeWidths(RadialTreeLayout layout) {
    return layout.subtreeWidths;
  }

  static double getEpsilon() { return EPSILON; }

  /**
   * Orders edges by their targets' total angle.
   */
  class SubtreeAngleComparator implements Comparator {
    private final RadialTreeLayout outer;

    SubtreeAngleComparator() {
      outer = RadialTreeLayout.this;
    }

    public int compare(Object first, Object second) {
      Node firstNode = ((Edge) first).getTarget();
      Node secondNode = ((Edge) second).getTarget();
      return ComparisonUtil.compare(
          outer.getNodeData(firstNode).getTotalAngle(),
          outer.getNodeData(secondNode).getTotalAngle());
    }
  }

  /**
   * Orders edges by their targets' subtree weight, treating weights within EPSILON as equal and
   * breaking such ties by total angle.
   */
  class SubtreeWidthComparator implements ComparisonUtil.Marker, Comparator {
    private final RadialTreeLayout outer;

    SubtreeWidthComparator() {
      outer = RadialTreeLayout.this;
    }

    public int compare(Object first, Object second) {
      Node firstNode = ((Edge) first).getTarget();
      Node secondNode = ((Edge) second).getTarget();
      double firstWidth = RadialTreeLayout.getSubtreeWidths(outer).getDouble(firstNode);
      double secondWidth = RadialTreeLayout.getSubtreeWidths(outer).getDouble(secondNode);
      // Example: 5000 against 5800 differ by less than 1000, so the angles decide; 5000 against
      // 6500 returns -1.
      if (firstWidth > secondWidth + RadialTreeLayout.getEpsilon()) {
        return 1;
      }
      if (firstWidth + RadialTreeLayout.getEpsilon() < secondWidth) {
        return -1;
      }
      return ComparisonUtil.compare(
          outer.getNodeData(firstNode).getTotalAngle(),
          outer.getNodeData(secondNode).getTotalAngle());
    }
  }

  /**
   * Per-node working data; contour and offsets start in the node's own frame and are rewritten
   * into the parent's frame by placeSubtree and again by assignPositions.
   */
  public static class NodeData {
    PointList contour;
    public double leftAngle;
    public double rightAngle;
    public double extraAngle;
    /**
     * Distance from the parent's center to the near edge of this node's contour.
     */
    public double radius;
    double offsetX;
    double offsetY;

    NodeData(double radius) {
      this.radius = radius;
      contour = new PointList();
    }

    /**
     * Full angle in degrees that the child occupies in its parent's span.
     */
    public double getTotalAngle() {
      return leftAngle + rightAngle + extraAngle;
    }
  }
}
