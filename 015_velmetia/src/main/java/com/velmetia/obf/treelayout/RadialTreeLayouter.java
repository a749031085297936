/*
 * Computes a radial layout of a tree: it picks a root, points every edge away from it, and places
 * each node's children in an angular wedge around that node. Placement runs bottom-up in
 * layoutSubtree. Each subtree's outline is a convex hull in that node's local frame.
 * computeChildSpan measures how many degrees each child outline covers as seen from the parent.
 * adjustWedges pushes children outward until they fit the wedge, then spreads the slack and orders
 * them. The resulting offsets are relative to the parent, whose outward direction is +x;
 * propagateOffsets rotates them top-down into world coordinates from a root at the origin. The
 * nodeData array and the weights map hold per-run state and are set up by doLayoutCore before any
 * other step runs.
 */
package com.velmetia.obf.treelayout;

import com.velmetia.obf.config.LayouterConfig;
import com.velmetia.obf.geometry.Angles;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.GraphException;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.graph.PathCursor;
import com.velmetia.obf.graph.PointList;
import com.velmetia.labels.AbstractLayouter2;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LabelLayouter;
import com.velmetia.labels.OrthogonalRouter;
import com.velmetia.obf.partition.TreeUtil;
import com.velmetia.obf.util.Log;
import com.velmetia.obf.util.ComparisonUtil;

import java.util.Comparator;

public class RadialTreeLayouter extends AbstractLayouter2
{
   /**
    * Weight difference, in squared world units, below which WeightComparator treats two subtrees
    * as equal and falls back to comparing their angles.
    */
   private static double compareTolerance = 1000.0;

   /**
    * Subtree area per node (sum of width times height over the node and all its descendants),
    * filled by accumulateWeight and disposed at the end of doLayoutCore.
    */
   private NodeMap weights;
   protected GraphLayoutBase graph;
   /**
    * Per-node layout state indexed by Node.index(), sized to the node count at the start of each
    * run.
    */
   private NodeData[] nodeData;
   private boolean averageNodeSize = false;
   private double spacingFactor = 0.5;
   /**
    * Default wedge for non-root nodes; the setter clamps to 1-359, so getChildAngle truncates to
    * int.
    */
   private double childAngle = 340.0;
   /**
    * Default wedge for the root is a full circle; setLeafAngle can only store 1-359, so 360 is
    * reachable only as this default.
    */
   private double leafAngle = 360.0;
   /**
    * Added to the parent's node radius to give each child's starting distance, before adjustWedges
    * enlarges it.
    */
   private double minRadius = 40;
   private byte rootSelection = 0;
   private boolean sortByAngle = false;
   private int nodeGap = 0;
   /**
    * 0 orders children by subtree weight; any other value orders them by alternating angle (see
    * orderChildren).
    */
   private byte sortMode = 0;
   private Comparator childComparator;

   public static final byte ROOT_MODE_A = 0;
   public static final byte ROOT_MODE_B = 1;
   public static final byte ROOT_MODE_DEFAULT = ROOT_MODE_A;
   public static final byte ROOT_MODE_ALT = ROOT_MODE_B;
   public static final byte ROOT_MODE_LEAF = 2;

   public RadialTreeLayouter()
   {
      // Label placement is switched off when the label layouter exposes LayouterConfig; other
      // label layouter types are left as they are.
      LabelLayouter labelLayouter = getLabelLayouter();
      if (labelLayouter instanceof LayouterConfig)
      {
         ((LayouterConfig)labelLayouter).setEnabled(false);
      }
   }

   /**
    * @return a custom child comparator meant to order the children
    * of a node, or <code>null</code>.
    */
   public Comparator getChildComparator()
   {
      return childComparator;
   }

   /**
    * Specifies a custom child comparator meant to order the children
    * of a node.
    * @param childComparator the new comparator, or <code>null</code>.
    */
   public void setChildComparator(final Comparator childComparator)
   {
      this.childComparator = childComparator;
   }

   /**
    *
    * @return byte
    */
   public byte getSortMode()
   {
      return this.sortMode;
   }

   /**
    *
    * @param sortMode byte
    */
   public void setSortMode(final byte sortMode)
   {
      this.sortMode = sortMode;
   }

   /**
    * @return The minimum gap, in world units, to ensure between connected nodes.
    */

   public int getNodeGap()
   {
      return this.nodeGap;
   }

   /**
    * @param gap The minimum gap, in world units, to ensure between connected nodes
    */

   public void setNodeGap(int gap)
   {
      this.nodeGap = gap;
   }

   /**
    * @return boolean True if children are sorted by angle before being arranged
    */
   public boolean isSortByAngle()
   {
      return this.sortByAngle;
   }

   /**
    * @param sortByAngle boolean If true, children are sorted by angle before being arranged
    */
   public void setSortByAngle(final boolean sortByAngle)
   {
      this.sortByAngle = sortByAngle;
   }


   /**
    * Supported values:
    * ROOT_MODE_A,
    * ROOT_MODE_B
    * ROOT_MODE_LEAF
    * ROOT_MODE_DEFAULT - currently ROOT_MODE_A
    * @param rootSelection mode
    */
   public void setRootSelection(final byte rootSelection)
   {
      this.rootSelection = rootSelection;
   }

   /**
    * @return mode used to find root node
    */
   public byte getRootSelection()
   {
      return this.rootSelection;
   }

   /**
    * Sets the wedge angle used to split the children of non-root nodes.
    * Values are clamped to the range 1-359.
    * @param childAngle Angle, in degrees
    */
   public void setChildAngle(int childAngle)
   {
      // Out-of-range input is clamped rather than rejected, for example 0 becomes 1 and 400
      // becomes 359.
      if (childAngle < 1)
      {
         childAngle = 1;
      }
      if (childAngle > 359)
         childAngle = 359;
      this.childAngle = childAngle;
   }

   /**
    * Sets the wedge angle used for the children of the root node.
    * Values are clamped to the range 1-359.
    * @param angle Angle, in degrees
    */
   public void setLeafAngle(int angle)
   {
      if (angle < 1)
      {
         angle = 1;
      }

      if (angle > 359)
         angle = 359;

      leafAngle = angle;
   }

   /**
    * Returns the wedge angle used for the children of the root node.
    * @return Angle used for the selected root.
    */
   public int getLeafAngle()
   {
      return (int)leafAngle;
   }

   /**
    * Returns the wedge angle used for the children of non-root nodes.
    * @return Angle, in degrees
    */
   public int getChildAngle(){
      return (int)childAngle;
   }

   /**
    * Set to true to derive node radii from the mean of width and height
    * instead of the larger side.
    * @param state Flag
    */
   public void setAverageNodeSize(boolean state)
   {
      averageNodeSize = state;
   }

   /**
    * Checks whether node radii are derived from the mean of width and height.
    * @return Flag
    */
   public boolean isAverageNodeSize()
   {
      return averageNodeSize;
   }

   /**
    * Sets the spacing factor for child splitting. The default spacing factor
    * is 0.5, can be set in the range of 0.05-1.0
    * @param spacingFactor Factor
    */
   public void setSpacingFactor(double spacingFactor)
   {
      // Only non-positive values are raised to 0.05; a value such as 0.01 is stored as given, and
      // anything above 1.0 becomes 1.0.
      if (spacingFactor <= 0 )
      {
         spacingFactor = 0.05;
      }
      if (spacingFactor > 1.0)
      {
         spacingFactor = 1.0;
      }
      this.spacingFactor = spacingFactor;
   }

   /**
    * Gets the spacing factor for subsquent children splitting operations.
    * @return Factor
    */
   public double getSpacingFactor()
   {
      return spacingFactor;
   }

   /**
    * Set the minimum radius of outermost child nodes, from the parent node center, in pixels
    * @param radius Radius
    */
   public void setMinRadius(int radius)
   {
      // No clamping is applied; the value is stored as a double and truncated back to int by the
      // getter.
      minRadius = radius;
   }

   /**
    * Returns the minimum radius of outermost child nodes, from the parent node center, in pixels
    * @return Radius
    */
   public int getMinRadius()
   {
      return (int)minRadius;
   }

   /**
    * Runs the whole layout: validate, pick and orient a root, compute weights and initial radii,
    * lay out bottom-up, then place top-down and restore edge directions.
    */
   public void doLayoutCore(GraphLayoutBase graph)
   {
      boolean donttrash = Flags.opaque;
      // Any non-tree input fails here, before any graph state is touched.
      if (!TreeUtil.isTree(graph))
         throw new GraphException("Graph is not a tree");
      this.graph = graph;
      weights = graph.newNodeMap();
      Node root = selectRoot();
      // Orients every edge away from the root; the returned list holds the edges that had to be
      // flipped, so they can be flipped back after placement.
      EdgeList reversed = TreeUtil.directTree(graph, root);
      // Weights must exist before layoutSubtree, because orderChildren may sort children with
      // WeightComparator, which reads this map.
      accumulateWeight(root, weights);
      OrthogonalRouter.normalizeEdges(graph);
      double radius;
      // Must be allocated before the loop below, because setNodeData and getNodeData index into it
      // by node index.
      nodeData = new NodeData[graph.nodeCount()];
      NodeCursor nc = graph.nodes();
      while (true)
      {
         if (nc.valid())
         {
            Node n = nc.node();
            if (donttrash)
               break;
            if (n != root)
            {
               // Starting distance of a child is minRadius plus its parent's node radius, for
               // example 40 + 1.41 * 10 = 54.1 for a 20 by 20 parent with no gap.
               radius = minRadius + getNodeRadius(n.parents().node());
               setNodeData(n, new NodeData(radius));
            } else
            {
               // The root has no parent to be placed around, so it simply gets the larger of
               // minRadius and nodeGap.
               setNodeData(n, new NodeData(Math.max(minRadius, nodeGap)));
            }
            nc.next();
            continue;
         }
         // Bottom-up pass: afterwards each child's offsetX/offsetY is its center relative to its
         // parent in the parent's local frame.
         layoutSubtree(root);
         // Anchors the root at the origin; propagateOffsets builds every other center from this
         // one.
         graph.setNodeCenter(root, 0, 0);
         break;
      }

      propagateOffsets(root);
      // Edges that directTree reversed get their direction back after placement.
      while (!reversed.isEmpty()) {
         graph.reverseEdge(reversed.removeFirst());
         if (donttrash)
            return;
      }
      // Weights are only needed while ordering children inside layoutSubtree, so the map is
      // released once placement is done.
      graph.disposeNodeMap(weights);
   }

   /**
    * Post-order sum of node areas; a leaf's weight is its own width times height, and each parent
    * adds its children's totals to its own area.
    */
   private double accumulateWeight(Node v, NodeMap weights) {
      double w = graph.getNodeWidth(v) * graph.getNodeHeight(v);
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
         w += accumulateWeight(e.target(), weights);
         if (Flags.opaque)
            return w;
      }
      weights.put(v, w);
      return w;
   }

   public boolean canLayoutCore(GraphLayoutBase graph)
   {
      return TreeUtil.isTree(graph);
   }

   /**
    * Valid only during a layout run, after doLayoutCore has created the array and filled the entry
    * for this node.
    */
   protected NodeData getNodeData(Node node)
   {
      return nodeData[node.index()];
   }

   /**
    * ROOT_MODE_B and ROOT_MODE_LEAF pick their own root finders; every other value, including
    * ROOT_MODE_A, uses the default finder.
    */
   protected Node selectRoot(){
      switch (rootSelection)
      {
         case ROOT_MODE_B: return TreeUtil.findAlternativeRoot(graph);
         case ROOT_MODE_LEAF: return TreeUtil.findLeafRoot(graph);
         default: return TreeUtil.findRootDefault(graph);
      }
   }

   /**
    * Makes the children of a node fit its wedge. First, while the summed child span is too large,
    * it scales every child radius by (1 + spacingFactor) and measures again. Moving a child
    * farther away shrinks the angle its outline covers, so the loop ends once the span no longer
    * exceeds the wedge. Then it hands out the remaining slack and orders the children. Callers
    * only invoke it for nodes with at least one child, since the slack is divided by outDegree.
    */
   protected void adjustWedges(Node node) {
      boolean donttrash = Flags.opaque;
      double wedgeAngle = getWedgeAngle(node);
outer:
      while (true) {
         double childSpan = computeChildSpan(node);
inner:
         while (childSpan > wedgeAngle) {
            for (NodeCursor children = node.childNodes(); children.valid();) {
               Node child = children.node();
               NodeData childData = getNodeData(child);
               // With the default factor 0.5, each pass multiplies every child's distance by 1.5,
               // for example 54.1 becomes 81.15.
               childData.radius *= 1.0 + spacingFactor;
               children.next();
               if (donttrash)
                  continue inner;
               if (donttrash)
                  break inner;
            }
            childSpan = computeChildSpan(node);
         }
         // The slack is split evenly over both sides of every child, so the spans add up to the
         // full wedge. For example, wedge 340, span 300 and 4 children give 40 / 8 = 5 degrees per
         // side.
         double extraAngle = (wedgeAngle - childSpan) / (2 * node.outDegree());
         childSpan = 0.0;
         for (NodeCursor children = node.childNodes(); children.valid();) {
            NodeData childData = getNodeData(children.node());
            childData.leftAngle += extraAngle;
            childData.rightAngle += extraAngle;
            childSpan += childData.leftAngle + childData.rightAngle;
            children.next();
            if (donttrash)
              break outer;
            if (donttrash)
              break;
         }

         // Children are ordered only after their angles are final, because the weight and angle
         // comparators read getTotalAngle.
         orderChildren(node);
         return;
      }
   }

   /**
    * A node with no incoming edge is the root and uses leafAngle; every other node uses
    * childAngle, capped at 180 when it has exactly two children.
    */
   protected double getWedgeAngle(Node node) {
      if (node.inDegree() == 0) {
         return leafAngle;
      }
      // Nodes with two children use at most 180 degrees.
      if (node.outDegree() == 2){
         return Math.min(180.0, childAngle);
      }else {
         return childAngle;
      }
   }

   /**
    * For each child, finds the two tangent lines from the parent center to the child's outline. It
    * returns the sum of the left and right half-angles over all children and stores them in each
    * child's NodeData. In the child's bounds frame the parent center sits at (-radius, offsetY),
    * because layoutSubtree later shifts the outline by radius along x and moves the child center
    * to y = 0.
    */
   protected double computeChildSpan(Node node) {
      boolean donttrash = Flags.opaque;
      double span = 0.0;
      double radius = getNodeRadius(node);
      for (EdgeCursor ec = node.outEdges(); ec.valid();) {
         NodeData data = getNodeData(ec.edge().target());
         // Parent center in the child's outline coordinates: radius to the left of the outline's x
         // origin, on the child's center line.
         double ox = -data.radius;
         double oy = data.offsetY;
         PointList outline = data.bounds;
         double slope = 0;
         // Seeds left above slope so the forward walk below runs at least once.
         double right = slope + 1;
         if (donttrash)
            return right;
         double left = right;
         ListCell c = outline.firstCell();
         Point pt1 = (Point)c.info();
         while (true) {
           // The walk stops once the slope of the ray from the parent to a vertex no longer
           // exceeds the slope of the outline edge leaving it, meaning that vertex touches the
           // tangent.
           if (!(left > slope))
               break;
            Point pt2 = pt1;
            c = outline.nextCell(c);
            pt1 = (Point)c.info();
            slope = (pt1.getY() - pt2.getY()) / (pt1.getX() - pt2.getX());
            left = (pt2.getY() - oy) / (pt2.getX() - ox);
            if (donttrash)
               continue;
            if (donttrash)
               break;
         }
         if (donttrash)
            break;
         // The ray slope is turned into an angle in degrees and negated, so the stored left
         // half-angle is measured on the opposite side from the right one.
         data.leftAngle = -Angles.toDegrees(Math.atan(left));
         slope = 0;
         // Seeds right below slope so the backward walk runs at least once.
         right = slope - 1;
         c = outline.firstCell();
         pt1 = (Point)c.info();
         do {
            // Skips forward over successive vertices with the same x as the first one, so the
            // backward walk starts past a vertical edge, where the slope would divide by zero.
            if (((Point)c.next().info()).getX() == pt1.getX())
            {
               c = c.next();
               pt1 = (Point)c.info();
               continue;
            } else
            {
               break;
            }
         } while (!donttrash);
         if (donttrash)
            break;
         while (true) {
            // Mirror of the left walk: it steps backwards along the outline until the ray slope is
            // no longer below the edge slope.
            if (!(right < slope))
               break;
            Point pt2 = pt1;
            c = outline.prevCell(c);
            pt1 = (Point)c.info();
            slope = (pt1.getY() - pt2.getY()) / (pt1.getX() - pt2.getX());
            right = (pt2.getY() - oy) / (pt2.getX() - ox);
            if (donttrash)
               continue;
            if (donttrash)
               break;
         }
         if (donttrash)
            break;
         data.rightAngle = Angles.toDegrees(Math.atan(right));
         span += data.leftAngle + data.rightAngle;
         ec.next();
      }
      return span;
   }

   void setNodeData(Node node, NodeData nodeData)
   {
      this.nodeData[node.index()] = nodeData;
   }

   /**
    * Gives a leaf a square outline of side twice its node radius with its center in the middle.
    * For example, node radius 10 gives the corners (0,0) to (20,20) and offsets (10,10).
    */
   void setDefaultBounds(Node node) {
      NodeData data = getNodeData(node);
      PointList list = new PointList();
      double radius = 2.0 * getNodeRadius(node);
      list.add(new Point(0.0, 0.0));
      list.add(new Point(0.0, radius));
      list.add(new Point(radius, radius));
      list.add(new Point(radius, 0.0));
      data.bounds = list;
      data.offsetX = radius / 2;
      data.offsetY = radius / 2;
   }

   /**
    * Builds a node's outline as the convex hull of a square around its own center plus all child
    * outlines, which layoutSubtree has already rotated into this node's frame. The hull is then
    * shifted so its minimum corner is (0,0), and the shift is recorded in offsetX/offsetY as the
    * node center's position inside the outline.
    */
   void computeBounds(Node node) {
      boolean donttrash = Flags.opaque;
      if (node.outDegree() == 0) {
         setDefaultBounds(node);
         if (!donttrash)
            return;
      }
      NodeData data = getNodeData(node);
      double size = getNodeRadius(node);
      PointList polygon = new PointList();
      // The corner order does not matter, because only the convex hull of all points is kept.
      polygon.add(new Point(-size, -size));
      polygon.add(new Point(-size, size));
      polygon.add(new Point(size, -size));
      polygon.add(new Point(size, size));
      for (NodeCursor children = node.childNodes(); children.valid();) {
         polygon.addAll(getNodeData(children.node()).bounds);
         children.next();
         if (donttrash)
            break;
         if (donttrash)
            break;
      }

      PointList polygon2 = Angles.convexHull(polygon);
      double x1 = java.lang.Double.MAX_VALUE;
      double y1 = java.lang.Double.MAX_VALUE;
      double x2 = -java.lang.Double.MAX_VALUE;
      double y2 = -java.lang.Double.MAX_VALUE;
      for (PathCursor pc = polygon2.cursor(); pc.valid();){
         Point vertex = (Point)pc.current();
         if (donttrash || vertex.getX() < x1)
            x1 = vertex.getX();
         if (donttrash || vertex.getX() > x2)
            x2 = vertex.getX();
         if (donttrash || vertex.getY() < y1)
            y1 = vertex.getY();
         if (donttrash || vertex.getY() > y2)
            y2 = vertex.getY();
         if (donttrash)
            break;
         pc.next();
         if (donttrash)
            break;
      }

      double w = x2 - x1;
      double h = y2 - y1;
      PointList translate = new PointList();
      for (PathCursor vertices = polygon2.cursor(); vertices.valid();) {
         Point vertex = (Point)vertices.current();
         translate.add(new Point(vertex.getX() - x1, vertex.getY() - y1));
         vertices.next();
         if (donttrash)
            break;
         if (donttrash)
            break;
      }

      data.bounds = translate;
      // The node's own center was at (0,0) before the shift, so after it the center is at (-x1,
      // -y1). For example, a hull from (-30,-10) gives offsets (30,10).
      data.offsetX = -x1;
      data.offsetY = -y1;
   }

   /**
    * Recursively lays out children first, then fixes their wedge sizes and order, then rotates
    * each child's outline and offset into this node's frame. Finally it builds this node's outline
    * from them. Leaves only get a default outline.
    */
   void layoutSubtree(Node node) {
      boolean donttrash = Flags.opaque;
      if (node.outDegree() == 0) {
         computeBounds(node);
         if (!donttrash)
            return;
      }

      for (NodeCursor children = node.childNodes(); children.valid();){
         layoutSubtree(children.node());
         children.next();
         if (donttrash)
            break;
         if (donttrash)
            break;
      }

      adjustWedges(node);
      double angle = 0.0;
      for (NodeCursor children = node.childNodes(); children.valid();) {
         NodeData data = getNodeData(children.node());
         // The wedge is centered on +x, the direction pointing away from this node's own parent,
         // so it starts at half the wedge. For example, 340 gives 170 and 360 gives 180.
         double startAngle = 180.0 - (360.0 - getWedgeAngle(node)) / 2.0;
         // Children are laid out clockwise from startAngle. For example, with startAngle 170, the
         // first child with rightAngle 20 is rotated to 150; if its total is 40, a second child
         // with rightAngle 15 goes to 170 - 40 - 15 = 115.
         double rotation = startAngle - angle - (data.rightAngle + data.spareAngle);
         angle += data.getTotalAngle();
         double a = Angles.toRadians(rotation);
         double sin = Math.sin(a);
         double cos = Math.cos(a);
         if (donttrash)
            return;
         ListCell cell = data.bounds.firstCell();
         for(; cell != null; cell = cell.next()){
            Point point = (Point)cell.info();
            // Moves the outline so that the parent center is the origin, the child center lies on
            // the +x axis at offsetX + radius, and then rotates it.
            double x = point.getX() + data.radius;
            double y = point.getY() - data.offsetY;
            // Standard 2D rotation by the child's angle about the parent center.
            cell.setInfo(new Point(x * cos - sin * y, x * sin + cos * y));
            if (donttrash)
               break;
            if (donttrash)
               break;
         }
         // The child center before rotation is (offsetX + radius, 0), so rotating it gives the
         // child center relative to the parent. This replaces the in-outline offset, and
         // propagateOffsets reads it in this form.
         double ox = data.offsetX + data.radius;
         double oy = 0.0;
         data.offsetX = ox * cos;
         data.offsetY = ox * sin;
         children.next();
         if (donttrash)
            break;
      }
      computeBounds(node);
   }

   /**
    * Top-down pass that turns each child's parent-relative offset into a world position. A node's
    * frame has +x pointing away from its parent, so offsets are rotated by the parent-to-node
    * direction before being added to the node's center. Offsets are rotated in place, so this runs
    * once per layout after layoutSubtree.
    */
   void propagateOffsets(Node node)
   {
      boolean donttrash = Flags.opaque;
      Point nodeCenter = graph.getNodeCenter(node);
      double a = 0;
      if (node.inDegree() > 0)
      {
         Node parent = node.parents().node();
         Point parentCenter = graph.getNodeCenter(parent);
         // Adding pi to the direction toward the parent gives the direction from the parent to
         // this node, which is the world direction of this node's local +x axis.
         a = Math.PI + Math.atan2(parentCenter.getY() - nodeCenter.getY(), parentCenter.getX() - nodeCenter.getX());
      }
      for (NodeCursor children = node.childNodes(); children.valid();) {
         Node child = children.node();
         NodeData data = getNodeData(child);
         // The root keeps a = 0, so its children's offsets are already in world orientation and
         // are used as they are.
         if (a != 0)
         {
            double cos = Math.cos(a);
            double sin = Math.sin(a);
            double x = data.offsetX * cos - sin * data.offsetY;
            double y = data.offsetX * sin + cos * data.offsetY;
            data.offsetX = x;
            data.offsetY = y;
         }
         graph.setNodeCenter(child, nodeCenter.getX() + data.offsetX, nodeCenter.getY() + data.offsetY);
         propagateOffsets(child);
         children.next();
         if (donttrash)
            break;
      }
   }

   /**
    * Returns the radius of a node.
    * This depends on the averageNodeSize option
    * and the size of the given node.
    * @param n a node.
    * @return the given node's radius, according to the
    *         averageNodeSize option.
    */
   double getNodeRadius(Node n)
   {
      // Mean mode returns half the mean side length; the default returns about the half-diagonal
      // of a square with the longer side. For example, a 40 by 20 node gives 15 or 28.2, plus half
      // of nodeGap in both cases.
      if (averageNodeSize)
         return (graph.getNodeWidth(n) + graph.getNodeHeight(n)) / 4.0 + nodeGap * 0.5;
      else
      {
         double h = Math.max(graph.getNodeWidth(n), graph.getNodeHeight(n)) / 2.0;
         return 1.41 * h + nodeGap * 0.5;
      }
   }

   /**
    * Dumps layout information.
    * Just for experimental or debugging purposes.
    * @param graph graph description
    * @param label desired label of the output
    * @param outAngle edge map of edge angles
    * @param inAngle node map of arrive angles
    */
   void dumpLayout(Graph graph, Object label, EdgeMap outAngle, NodeMap inAngle)
   {
      boolean donttrash = Flags.opaque;                 
      Log.log(String.valueOf(label));
      Log.log("nodes: " + graph.nodeCount());
      for (NodeCursor nc = graph.nodes(); nc.valid();)
      {
         Node n = nc.node();
         // Each node's entry in inAngle, then one line per outgoing edge with its outAngle value.
         Log.log(n + " inAngle: " + inAngle.get(n));
         for (EdgeCursor ec = n.outEdges(); ec.valid();)
         {
            Edge e = ec.edge();
            Node en = e.target();
            Log.log(" >edge to " + en + " outAngle: " + outAngle.get(e));
            ec.next();
            if (donttrash)
               break;
            if (donttrash)
               break;
         }
         nc.next();
         if (donttrash)
            break;
      }
   }

   /**
    * Sorts children of nodes according to subtree area.
    */
   class WeightComparator implements ComparisonUtil.Marker, Comparator
   {
      /**
       * Orders edges by the weight of their targets, lighter first. Weights closer than the
       * tolerance count as equal and are ordered by total angle instead. For example, 5000 and
       * 5800 differ by less than 1000, so the narrower child comes first.
       */
      public int compare(final Object keyL, final Object keyR)
      {
         Node nL = ((Edge)keyL).target();
         Node nR = ((Edge)keyR).target();
         double weightL = RadialTreeLayouter.getWeights(RadialTreeLayouter.this).getDouble(nL);
         double weightR = RadialTreeLayouter.getWeights(RadialTreeLayouter.this).getDouble(nR);
         if (weightL > weightR + RadialTreeLayouter.getCompareTolerance())
         {
            return 1;
         } else if (weightL + RadialTreeLayouter.getCompareTolerance() < weightR)
         {
            return -1;
         } else
         {
            return ComparisonUtil.compareDoubles(RadialTreeLayouter.this.getNodeData(nL).getTotalAngle(), RadialTreeLayouter.this.getNodeData(nR).getTotalAngle());
         }
      }
   }

   static NodeMap getWeights(RadialTreeLayouter radialTreeLayouter)
   {
      return radialTreeLayouter.weights;
   }

   static double getCompareTolerance()
   {
      return compareTolerance;
   }

   /**
    * Sorts children of nodes according to edge angle.
    */
   class AngleComparator implements Comparator
   {
      /**
       * Orders edges by the total angle of their target's wedge, narrower first.
       */
      public int compare(final Object keyL, final Object keyR)
      {
         Node nL = ((Edge)keyL).target();
         Node nR = ((Edge)keyR).target();
         return ComparisonUtil.compareDoubles(RadialTreeLayouter.this.getNodeData(nL).getTotalAngle(), RadialTreeLayouter.this.getNodeData(nR).getTotalAngle());
      }
   }

   /**
    * Direction from p1 to p2 in radians, in the range -pi to pi.
    */
   static double angleBetween(final Point p1, final Point p2)
   {
      return Math.atan2(p2.y - p1.y, p2.x - p1.x);
   }

   /**
    * Orders a node's out-edges by the direction of each child as seen from the node, using the
    * node centers currently stored in the graph. Directions are measured starting from the
    * direction toward the parent, or from pi for the root.
    */
   private void sortByAngle(final Node node)
   {
      // sort by angle
      final GraphLayoutBase nodeGraph = (GraphLayoutBase)node.getGraph();
      final Point center = nodeGraph.getNodeCenter(node);
      final Point parentCenter;
      if (node.inDegree() > 0)
      {
         parentCenter = nodeGraph.getNodeCenter(node.firstInEdge().source());
      } else
      {
         parentCenter = null;
      }
      final double baseAngle = parentCenter == null ? Math.PI : angleBetween(center, parentCenter);

      node.sortOutEdges(new Comparator()
            {
               public int compare(final Object keyL, final Object keyR)
               {
                  final Point pl = nodeGraph.getNodeCenter(((Edge)keyL).target());
                  final Point pr = nodeGraph.getNodeCenter(((Edge)keyR).target());
                  double angleL = angleBetween(center, pl);
                  // Angles below the base get a full turn added, so every direction falls in one
                  // continuous range starting at the base.
                  if (angleL < baseAngle)
                     angleL += 2 * Math.PI;
                  double angleR = angleBetween(center, pr);
                  if (angleR < baseAngle)
                     angleR += 2 * Math.PI;
                  // Returning 1 when the left angle is smaller sorts larger angles first.
                  if (angleL < angleR)
                  {
                     return 1;
                  } else if (angleL > angleR)
                  {
                     return -1;
                  } else
                  {
                     return 0;
                  }
               }
            });
   }




   /**
    * Sorts children lighter first by subtree weight and rebuilds the edge list in that order. It
    * then repeatedly moves the i-th lightest and then the i-th heaviest edge to the head. With
    * five edges e0 to e4, lightest to heaviest, the final order is e2 e3 e1 e4 e0.
    */
   private void arrangeChildrenByWeight(final Node node)
   {
      boolean donttrash = Flags.opaque;
      // sort children by weight and angle
      Edge[] outEdges = new Edge[node.outDegree()];
      int index = 0;
      for (EdgeCursor ec = node.outEdges(); ec.valid();)
      {
         outEdges[index] = ec.edge();
         ec.next();
         index++;
         if (donttrash)
            break;
         if (donttrash)
            break;
      }
      ComparisonUtil.sort(outEdges, new WeightComparator());

      // build list of nodes, sorted by weight and angle
      for (int i = 0; i < outEdges.length; i++)
      {
         // Moving each edge to the tail in turn leaves the out-edges in sorted order before
         // rearranging.
         graph.moveEdgeToTail(outEdges[i]);
         if (donttrash)
            break;
         if (donttrash)
            break;
      }

      // arrange children according to weight

      for (int i = 0; i < outEdges.length; i++)
      {
         // Walks in from both ends; with an odd count the middle edge is moved once and the loop
         // stops.
         int j = outEdges.length - 1 - i;
         if (j < i)
            break;
         graph.moveEdgeToHead(outEdges[i]);
         if (j == i)
            break;
         graph.moveEdgeToHead(outEdges[j]);
         if (donttrash)
            break;
      }
   }

   /**
    * Sorts children by total angle, narrower first. It moves the even-indexed edges to the head,
    * then the odd-indexed ones from the high end down. With five edges e0 to e4, the final order
    * is e1 e3 e4 e2 e0, so the widest child sits in the middle and narrower ones alternate
    * outward.
    */
   private void arrangeChildrenAlternating(final Node node)
   {
      boolean donttrash = Flags.opaque;
      Edge[] outEdges = new Edge[node.outDegree()];
      int index = 0;
      for (EdgeCursor ec = node.outEdges(); ec.valid();)
      {
         outEdges[index] = ec.edge();
         ec.next();
         index++;
         if (donttrash)
            break;
         if (donttrash)
            break;
      }
      ComparisonUtil.sort(outEdges, new AngleComparator());

      // build list of nodes, sorted by angle
      for (int i = 0; i < outEdges.length; i++)
      {
         graph.moveEdgeToTail(outEdges[i]);
         if (donttrash)
            break;
         if (donttrash)
            break;
      }

      // arrange children alternating between both ends

     for (int i = 0; i < outEdges.length; i += 2)
      {
         graph.moveEdgeToHead(outEdges[i]);
         if (donttrash)
            break;
         if (donttrash)
            break;
      }

      index = outEdges.length - 1;
      // Starts from the highest odd index, because even indices were placed by the previous loop.
      if (index % 2 == 0) index--;
      for (; index > 0; index -= 2)
      {
         graph.moveEdgeToHead(outEdges[index]);
         if (donttrash)
            break;
         if (donttrash)
            break;
      }
   }

   /**
    * Orders the outgoing edges of the given node.
    */

   protected void orderChildren(final Node node)
   {
      // Only one ordering applies, tried in this order: sort by stored positions if sortByAngle is
      // set, then the custom comparator, then weight order when sortMode is 0, else alternating
      // angle order.
      boolean donttrash = Flags.opaque;

      if (sortByAngle){
         sortByAngle(node);
         if (!donttrash)
            return;
      }

      if (childComparator != null)
      {
         node.sortOutEdges(childComparator);
         if (!donttrash)
            return;
      }

      if (sortMode == 0){
         arrangeChildrenByWeight(node);
         if (!donttrash)
            return;

      }

      arrangeChildrenAlternating(node);
   }

   /**
    * Per-node layout state. The left and right half-angles say how far the outline reaches on each
    * side of the ray from the parent. spareAngle adds to the total width. radius is the distance
    * from the parent center to the outline's x origin. bounds is the outline. offsetX/offsetY
    * first give the node center inside the outline, then the center relative to the parent after
    * layoutSubtree rotates it.
    */
   public static class NodeData
   {
      public double rightAngle;
      public double leftAngle;
      public double spareAngle;
      public double radius;
      PointList bounds;
      double offsetX;
      double offsetY;

      NodeData(double rad)
      {
         radius = rad;
         bounds = new PointList();
      }

      /**
       * Full angular width this child takes up in its parent's wedge; layoutSubtree advances by it
       * from one child to the next.
       */
      public double getTotalAngle(){
         return rightAngle + leftAngle + spareAngle;
      }
   }

}
