package com.velmetia.obf.treelayout;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.GraphException;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.labels.AbstractLayouter2;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LabelLayouter;
import com.velmetia.labels.OrthogonalRouter;
import com.velmetia.layout.RootFinder;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Size2;
import com.velmetia.obf.partition.TreeUtil;
import com.velmetia.obf.config.LayouterConfig;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

public class ARTreeLayouter extends AbstractLayouter2 {
  
  /**
   * Data provider key for the <CODE>width / height</CODE> ratio of the subtree rooted at a node.
   */
  public static final Object RATIO_KEY = "y.layout.tree.ARTreeLayouter.RATIO";
  
  
  /**
   * Data provider key for root placement policies of subtrees.
   */
  public static final Object ROOT_PLACEMENT_KEY = "y.layout.tree.ARTreeLayouter.ROOT_PLACEMENT";
  
  
  /**
   * Root placement policy for the root of a subtree. The root is placed centered above
   * its children.
   */
  public static final Object PLACEMENT_TOP = "y.layout.tree.ARTreeLayouter.PLACEMENT_TOP";
  
  
  /**
   * Root placement policy for the root of a subtree. The root is placed at the corner of its
   * children, either above or beside them, whichever yields the smaller area.
   */
  public static final Object PLACEMENT_CORNER = "y.layout.tree.ARTreeLayouter.PLACEMENT_CORNER";
  
  
  /**
   * Root placement policy for the root of a subtree. The root is placed beside its children
   * at the corner of the bounding box of the subtree.
   */
  public static final Object PLACEMENT_CORNER_SIDE = "y.layout.tree.ARTreeLayouter.PLACEMENT_CORNER_SIDE";
  
  
  /**
   * Root placement policy for the root of a subtree. The root is placed above its children
   * at the corner of the bounding box of the subtree.
   */
  public static final Object PLACEMENT_CORNER_TOP = "y.layout.tree.ARTreeLayouter.PLACEMENT_CORNER_TOP";
  
  
  /**
   * Data provider key for routing policies of subtrees.
   */
  public static final Object ROUTING_POLICY_KEY = "y.layout.tree.ARTreeLayouter.ROUTING_POLICY";
  
  
  /**
   * Horizontal routing policy. That is, the edge to a child bends on a horizontal
   * line above the child.
   */
  public static final Object ROUTING_HORIZONTAL = "y.layout.tree.ARTreeLayouter.ROUTING_HORIZONTAL";
  
  
  /**
   * Vertical routing policy. That is, the edge to a child bends on a vertical line
   * beside the child.
   */
  public static final Object ROUTING_VERTICAL = "y.layout.tree.ARTreeLayouter.ROUTING_VERTICAL";
  
  private NodeMap nodeInfos;
  private RootFinder subtreeTraversal;
  private double nodeDistance = 10;
  private double layerDistance = 10;
  private double edgeOffset = 5;
  private double ratio = 1.41;
  
  
  private Object rootPlacement = PLACEMENT_CORNER;
  private Object routingPolicy = ROUTING_HORIZONTAL;
  private double margin = 20;
  Comparator comparator;
  
  /**
   * Protected for internal purposes.
   */
  protected GraphLayoutBase graph;
  
  /**
   * Instantiates a layouter for trees.
   */
  public ARTreeLayouter() {
    LabelLayouter la = this.getLabelLayouter();
    if (la instanceof LayouterConfig) {
      ((LayouterConfig)la).setEnabled(false);
    }
  }
  
  /**
   * Sets the horizontal distance between subtrees.
   */
  public void setNodeDistance(double nodeDistance) {
    this.nodeDistance = nodeDistance;
  }
  
  /**
   * Gets the horizontal distance between subtrees.
   */
  public double getNodeDistance() {
    return nodeDistance;
  }
  
  /**
   * Sets the vertical distance between subtrees.
   */
  public void setLayerDistance(double layerDistance) {
    this.layerDistance = layerDistance;
  }
  
  /**
   * Gets the vertical distance between subtrees.
   */
  public double getLayerDistance() {
    return layerDistance;
  }
  
  /**
   * Calculates an orthogonal layout for the specified tree.
   * @param graph the specified graph. It must be a tree.
   */
  public void doLayoutCore(GraphLayoutBase graph) {
    // Throws GraphException rather than laying out a graph that is not a tree.
    if (!TreeUtil.isTree(graph)) {
      throw new GraphException("Graph is not a tree");
    }
    
    OrthogonalRouter.normalizeEdges(graph);
    
    this.graph = graph;
    
    // The edges in this list are reversed back after layout. Their bend points are reversed first,
    // so each path still runs from the edge's new source.
    EdgeList inEdge = TreeUtil.directTree(graph);
    
    subtreeTraversal = new RootFinder(graph);
    Node root = subtreeTraversal.getRoot();
    
    
    nodeInfos = graph.createNodeMap();
    // computeNodeInfo must run before assignCoordinates, which reads the sizes and offsets it
    // stores. The map is valid only until it is disposed below.
    computeNodeInfo(root);
    assignCoordinates(root);
    
    graph.disposeNodeMap(nodeInfos);
    
    while (!inEdge.isEmpty()) {
      Edge ie = inEdge.popEdge();
      EdgeLayout ep = graph.getEdgePath(ie);
      OrthogonalRouter.reverseEdgeLayout(ep);
      graph.reverseEdge(ie);
    }
    OrthogonalRouter.normalizeEdges(graph);
  }
  
  /**
   * Determines whether this layouter can layout a graph.
   * @return <code>true</code> if the graph is a tree.
   */
  public boolean canLayoutCore(GraphLayoutBase graph) {
    return TreeUtil.isTree(graph);
  }
  
  /**
   * Gets the aspect ratio of the subtree at the given node.
   * If the node does not have an aspect ratio assigned, the default ratio is returned.
   */
  protected double getRatioOf(Node node) {
    DataMap2 ratios = graph.getDataProvider(RATIO_KEY);
    if (ratios == null) {
      return getRatio();
    }
    Object ratio = ratios.get(node);
    // Values that are not Numbers, including null, fall back to the default ratio.
    if (ratio instanceof Number) {
      return ((Number)ratio).doubleValue();
    }
    return getRatio();
  }
  
  /**
   * Computes the node information for the given node.
   * Information regarding the completed subtree is derived from the placement of the node's children.
   */
  private NodeInfo computeNodeInfo(Node node) {
    NodeInfo ni = new NodeInfo();
    // The info is stored before the children are placed, because placeChildren writes childCount
    // into this same object.
    nodeInfos.set(node, ni);
    // Leaves take the node's own size and keep labelSize null, childCount 0 and cornerSide false.
    // assignCoordinates never recurses into them.
    if (subtreeTraversal.isLeaf(node)) {
      ni.width = graph.getWidth(node);
      ni.height = graph.getHeight(node);
    } else {
      double subtreeWidth = 0.0d;
      double subtreeHeight = 0.0d;
      
      Object placement = rootPlacementOf(node);
      Object routing = routingPolicyOf(node);
      
      // Children are measured first, since placeChildren reads their width and height.
      for (NodeCursor nc = node.successors(); nc.valid(); nc.next()) {
        Node child = nc.node();
        computeNodeInfo(child);
      }
      Rectangle2D cbox = null;
      Size2 size = placeChildren(node, getRatioOf(node));
      if (PLACEMENT_TOP.equals(placement)) {
        ni.height = graph.getHeight(node) + 2*margin + size.getHeight();
        ni.width = Math.max(graph.getWidth(node), size.getWidth());
      } else {
        double rw = graph.getWidth(node);
        double rh = graph.getHeight(node);
        // area with the root above the children and area with the root beside them
        double eh1 = Math.max(rw, size.getWidth() + 2*margin)
            * (rh + size.getHeight() + 2*margin);
        double eh2 = (rw + 2*margin + size.getWidth())
            * Math.max(rh, size.getHeight() + 2*margin);
        
        double h = 2*margin + size.getHeight();
        // childCount is the count packRectangles returned. The gap shrinks to layerDistance only
        // when that count is 1 and routing is not horizontal. assignCoordinates applies the same
        // test, so both must change together.
        if (ni.childCount > 1 || ROUTING_HORIZONTAL.equals(routing)) {
          h = 2*margin + size.getHeight();
        } else {
          h = layerDistance + size.getHeight();
        }
        double w = 0;
        // Children are indented 2*margin from the root's left edge when the root is wider than
        // margin, else margin+rw. assignCoordinates uses the same offsets.
        if (margin < rw) {
          w = Math.max(rw, size.getWidth() + 2*margin);
        }
        else {
          w = Math.max(rw, size.getWidth() + margin + rw);
        }
        // Picks the smaller area, and a tie puts the root beside the children. With rw 30, rh 20,
        // a packing of 100x60 and margin 20, eh1 = 140*120 = 16800 and eh2 = 170*100 = 17000, so
        // the root goes above.
        if (PLACEMENT_CORNER.equals(placement)) {
          if (eh1 < eh2) {
            h = h + rh;
            if (margin < rw)
              w = Math.max(rw, size.getWidth() + 2*margin);
            else
              w = Math.max(rw, size.getWidth() + margin + rw);
          } else {
            ni.cornerSide = true;
            h = Math.max(h, rh);
            w = rw + size.getWidth() + 2*margin;
          }
        } else if (PLACEMENT_CORNER_SIDE.equals(placement)) {
          ni.cornerSide = true;
          h = Math.max(h, rh);
          w = rw + size.getWidth() + 2*margin;
        } else {
          h = h + rh;
          if (margin < rw)
            w = Math.max(rw, size.getWidth() + 2*margin);
          else
            w = Math.max(rw, size.getWidth() + margin + rw);
        }
        ni.width = w;
        ni.height = h;
      }
      // The packing size is kept so assignCoordinates can center the children under a
      // PLACEMENT_TOP root.
      ni.labelSize = size;
    }
    return ni;
  }
  
  /**
   * Places the subtrees of the children of the root node.
   * @return the dimensions of the children's packing.
   */
  private Size2 placeChildren(Node root, double ratio) {
    double nodeDistance = this.nodeDistance;
    double layerDistance = this.layerDistance;
    Object routing = routingPolicyOf(root);
    Rectangle2D.Double rboxes[] = new Rectangle2D.Double[root.outDegree()];
    Rectangle2D boundingBox = new Rectangle2D.Double();
    int size = 0;
    
    // The children are copied into a list so the cursor can be rewound. Both loops must visit them
    // in the same order, because rboxes is indexed by position.
    NodeList roc = new NodeList(sortedChildren(root));
    NodeCursor nc = roc.nodes();
    if (ROUTING_HORIZONTAL.equals(routing)) {
      // Only the local copy grows. The extra margin leaves room above each child for the bend line
      // that routeEdge places margin above the target.
      layerDistance += margin;
      for (; nc.valid(); nc.next()) {
        Node child = nc.node();
        NodeInfo ni = (NodeInfo)nodeInfos.get(child);
        // Each box carries a trailing gap of nodeDistance and layerDistance, and the returned size
        // subtracts it again. For example, a packing 250 wide with nodeDistance 10 reports 240.
        rboxes[size++] = new Rectangle2D.Double(0, 0, ni.width + nodeDistance, ni.height + layerDistance);
      }
      int cc = OrthogonalRouter.packRectangles(rboxes, boundingBox, ratio, OrthogonalRouter.LAYOUT_DEFAULT);
      
      size = 0;
      for (nc.toFirst(); nc.valid(); nc.next()) {
        Node child = nc.node();
        NodeInfo ni = (NodeInfo)nodeInfos.get(child);
        Rectangle2D.Double rc = rboxes[size++];
        ni.x = rc.x;
        ni.y = rc.y;
      }
      NodeInfo rootInfo = (NodeInfo)nodeInfos.get(root);
      rootInfo.childCount = cc;
      return new Size2(boundingBox.getWidth() - boundingBox.getX() - nodeDistance,
          boundingBox.getHeight() - boundingBox.getY() - layerDistance);
    } else {
      // The extra margin beside each child leaves room for the vertical bend line that routeEdge
      // places margin left of the target.
      nodeDistance = nodeDistance + margin;
      // pack with swapped dimensions and swap the result back afterwards
      for (NodeCursor ppp = nc; ppp.valid(); ppp.next()) {
        Node child = ppp.node();
        NodeInfo ni = (NodeInfo)nodeInfos.get(child);
        
        // Vertical routing packs the boxes with width and height swapped, so the packer builds
        // along the other axis. The ratio is inverted to match, e.g. 1.41 becomes about 0.71.
        rboxes[size++] = new Rectangle2D.Double(0, 0, ni.height + layerDistance, ni.width + nodeDistance);
      }
      int cc = OrthogonalRouter.packRectangles(rboxes, boundingBox, 1.0 / ratio, OrthogonalRouter.LAYOUT_DEFAULT);
      
      // Swaps the bounding box back to normal orientation. Each child's rc.x and rc.y are swapped
      // the same way below.
      boundingBox.setFrame(boundingBox.getY(), boundingBox.getX(),
          boundingBox.getHeight(), boundingBox.getWidth());
      
      size = 0;
      for (nc.toFirst(); nc.valid(); nc.next()) {
        Node child = nc.node();
        NodeInfo ni = (NodeInfo)nodeInfos.get(child);
        Rectangle2D.Double rc = rboxes[size++];
        ni.x = rc.y;
        ni.y = rc.x;
        
      }
      NodeInfo rootInfo = (NodeInfo)nodeInfos.get(root);
      rootInfo.childCount = cc;
      return new Size2(boundingBox.getWidth() - boundingBox.getX() - nodeDistance,
          boundingBox.getHeight() - boundingBox.getY() - layerDistance);
    }
  }
  
  protected NodeCursor sortedChildren(Node node) {
    if (comparator != null) {
      // Reorders the node's out-edges, which also fixes the order in which assignCoordinates
      // visits them.
      node.sortOutEdges(comparator);
    }
    return node.successors();
  }
  
  /**
   * Gets the child comparator that is used to sort the children of a node.
   */
  public Comparator getComparator() {
    return comparator;
  }
  
  /**
   * Sets the child comparator that is used to sort the children of a node.
   */
  public void setComparator(Comparator comparator) {
    this.comparator = comparator;
  }
  
  /**
   * Assigns coordinates for a tree.
   * @param root the root of the tree
   */
  private void assignCoordinates(Node root) {
    NodeInfo ni = (NodeInfo)nodeInfos.get(root);
    
    double x = 0.0d;
    double y = 0.0d;
    
    Object placement = rootPlacementOf(root);
    Object routing = routingPolicyOf(root);
    
    // x and y become the top-left of the children's packing. They must match the offsets that
    // computeNodeInfo added to the subtree's width and height.
    if (PLACEMENT_TOP.equals(placement)) {
      graph.setLocation(root, graph.getX(root) + (ni.width - graph.getWidth(root)) / 2, graph.getY(root));
      y = graph.getY(root) + graph.getHeight(root) + 2*margin;
      x = graph.getCenterX(root) - ni.labelSize.getWidth() / 2;
    } else {
      double hp = graph.getWidth(root);
      if (ni.cornerSide) {
        if (ni.childCount > 1 || ROUTING_HORIZONTAL.equals(routing)) {
          y = graph.getY(root) + 2*margin;
        } else {
          y = graph.getY(root) + layerDistance;
        }
        x = graph.getX(root) + hp + 2*margin;
      } else {
        if (ni.childCount > 1 || ROUTING_HORIZONTAL.equals(routing)) {
          y = graph.getY(root) + graph.getHeight(root) + 2*margin;
        } else {
          y = graph.getY(root) + graph.getHeight(root) + layerDistance;
        }
        if (margin < hp)
          x = graph.getX(root) + 2*margin;
        else
          x = graph.getX(root) + margin + hp;
      }
    }
    for (EdgeCursor ec = root.outEdges(); ec.valid(); ec.next()) {
      Edge e = ec.edge();
      Node child = e.target();
      NodeInfo cni = (NodeInfo)nodeInfos.get(child);
      // Each child is offset from the packing origin. Its location is set before recursing,
      // because the recursive call reads this child's position.
      graph.setLocation(child, x + cni.x, y + cni.y);
      if (!subtreeTraversal.isLeaf(child)) {
        assignCoordinates(child);
      }
      EdgeLayout ep = graph.getEdgePath(e);
      ep.clearPoints();
      
      routeEdge(ep, root, child, placement, routing);
    }
  }
  
  protected void routeEdge(EdgeLayout ep, Node root, Node target, Object
      placement, Object routing) {
    NodeInfo ni = (NodeInfo)nodeInfos.get(root);
    double x;
    double y;
    double rRatio = graph.getWidth(root);
    double rBendR = graph.getHeight(root);
    if (PLACEMENT_TOP.equals(placement)) {
      x = graph.getCenterX(root);
      y = graph.getY(root) + rBendR + margin;
      ep.addPoint(x, y);
      if (ROUTING_HORIZONTAL.equals(routing)) {
        double by = graph.getY(target) - margin;
        ep.addPoint(x, by);
        ep.addPoint(graph.getCenterX(target), by);
      } else {
        double bx;
        // The vertical bend line lies margin beyond whichever side of the target faces the root's
        // center.
        if (graph.getCenterX(target) < x)
          bx = graph.getX(target) + graph.getWidth(target) + margin;
        else
          bx = graph.getX(target) - margin;
        ep.addPoint(bx, y);
        ep.addPoint(bx, graph.getCenterY(target));
      }
    } else {
      if (ni.cornerSide) {
        // The source point is relative to the node center. The edge leaves edgeOffset below the
        // root's top, and the first bend lies margin to the right of the root.
        ep.setSourcePoint(new Point(0, -rBendR/2 + edgeOffset));
        x = graph.getX(root) + rRatio + margin;
        y = graph.getY(root) + edgeOffset;
      } else {
        // The edge leaves edgeOffset right of the root's left edge, and the first bend lies margin
        // below the root.
        ep.setSourcePoint(new Point(-rRatio / 2 + edgeOffset, 0));
        x = graph.getX(root) + edgeOffset;
        y = graph.getY(root) + rBendR + margin;
      }
      ep.addPoint(x, y);
      if (ROUTING_HORIZONTAL.equals(routing)) {
        double sum3 = graph.getY(target) - margin;
        ep.addPoint(x, sum3);
        ep.addPoint(graph.getCenterX(target), sum3);
      } else {
        double by = graph.getX(target) - margin;
        ep.addPoint(by, y);
        ep.addPoint(by, graph.getCenterY(target));
      }
    }
  }
  
  protected Object routingPolicyOf(Object node) {
    DataMap2 routes = graph.getDataProvider(ROUTING_POLICY_KEY);
    if (routes == null) {
      return getRoutingPolicy();
    }
    Object policy = routes.get(node);
    // A null entry falls back to the global policy, as does a missing provider.
    if (policy != null) {
      return policy;
    }
    return getRoutingPolicy();
  }
  
  protected Object rootPlacementOf(Object node) {
    DataMap2 placements = graph.getDataProvider(ROOT_PLACEMENT_KEY);
    if (placements == null) {
      return getRootPlacement();
    }
    Object placement = placements.get(node);
    // A null entry falls back to the global placement, as does a missing provider.
    if (placement != null) {
      return placement;
    }
    return getRootPlacement();
  }
  
  /**
   * Gets the default aspect ratio for a subtree.
   */
  
  public double getRatio() {
    return ratio;
  }
  
  /**
   * Sets the default aspect ratio for a subtree.
   * @see #getRatio
   */
  
  public void setRatio(double aspectRatio) {
    this.ratio = aspectRatio;
  }
  
  /**
   * Gets the global root placement policy. This policy determines where the root of a
   * subtree is placed relative to its children.
   */
  public Object getRootPlacement() {
    return rootPlacement;
  }
  
  /**
   * Sets the global root placement policy. This policy determines where the root of a
   * subtree is placed relative to its children.
   * @see #PLACEMENT_TOP
   * @see #PLACEMENT_CORNER
   *  @see #PLACEMENT_CORNER_SIDE
   * @see #PLACEMENT_CORNER_TOP
   */
  public void setRootPlacement(Object rootPlacement) {
    this.rootPlacement = rootPlacement;
  }
  
  /**
   * Gets the global routing policy of the edges between subtrees.
   */
  public Object getRoutingPolicy() {
    return routingPolicy;
  }
  
  /**
   * Sets the global routing policy of the edges between subtrees.
   * @see #ROUTING_HORIZONTAL
   * @see #ROUTING_VERTICAL
   */
  public void setRoutingPolicy(Object routingPolicy) {
    this.routingPolicy = routingPolicy;
  }
  
  /**
   * Returns the distance between the root of a subtree and its children.
   */
  public double getMargin() {
    return margin;
  }
  
  /**
   * Sets the distance between the root of a subtree and its children.
   */
  public void setMargin(double margin) {
    this.margin = margin;
  }
  
  
  /**
   * Per-node layout data: the subtree's width and height, its x and y offset inside the parent's
   * packing, the packing size, the count from packRectangles, and whether the root sits beside its
   * children.
   */
  static final class NodeInfo {
    double width;
    double height;
    double x;
    double y;
    Size2 labelSize;
    int childCount;
    boolean cornerSide;
  }
  
  
  
}
