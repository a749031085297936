/*
 * Lays out a graph by components. A connected graph goes to the sub layouter, or to a
 * TreeReductionStage when it is not a tree, and a graph with cycles goes whole to the sub
 * layouter. Otherwise each component of more than two nodes is laid out by the sub layouter and
 * measured. A dummy node of that size is attached to the component's first node, and the main
 * layouter then places these dummies, which it can recognise through a data provider under
 * DUMMY_NODE_KEY. Each component is then shifted, and possibly mirrored, so its old bounding-box
 * center lands on its dummy's center. The dummy is removed, and when flipping is enabled a final
 * pass may mirror the whole drawing.
 */
package com.velmetia.obf.treelayout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.partition.CycleChecks;
import com.velmetia.obf.partition.ComponentCounter;
import com.velmetia.obf.partition.TreeUtil;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.geometry.Point;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.LabelLayouter;
import com.velmetia.labels.LayoutStage;
import com.velmetia.labels.NodeBox;
import com.velmetia.obf.util.ContourGroup;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A layout stage that lays out the graph components separately with a sub layouter,
 * replaces the larger components by dummy nodes for the main layouter
 * and finally moves the components into place.
 */
public class GroupLayouter implements LabelLayouter
{  
  /**
   * Key under which applyMainLayouter registers a SetDataProvider over the dummy nodes, so the
   * main layouter can ask getBool(node) to tell dummies from real nodes.
   */
  public static final Object DUMMY_NODE_KEY = "y.layout.tree.TreeComponentLayouter.DUMMY_NODE_DPKEY";
  
  private LayoutStage mainLayouter;
  private LayoutStage subLayouter;
  
  /**
   * When true, doLayout may finish by mirroring every node and edge point across an axis, chosen
   * by the xFlip/yFlip balance computed while placing components.
   */
  private boolean flipped;
  
  /**
   * Creates a new instance of <code>GroupLayouter</code>.
   * @param subLayouter The stage layouter that is used to layout 
   * the graph components.
   */
  public GroupLayouter(LayoutStage subLayouter)
  {
    this.subLayouter = subLayouter;
  }

  /**
   * Ignores the graph and only checks that both stages are set; the constructor sets just the sub
   * layouter, so this stays false until setMainLayouter is called.
   */
  public boolean canLayout(GraphLayoutBase graph)
  {
    return mainLayouter != null && subLayouter != null;
  }
  
  public void doLayout(GraphLayoutBase graph)
  {
    boolean doRegress = Flags.flag;
    
    // simple cases first
    NodeList[] nodeLists = ComponentCounter.components(graph);
    // One component covering every node means there is nothing to split, so the graph is laid out
    // in one piece.
    if ((nodeLists.length == 1) && (nodeLists[0].size() == graph.nodeCount()))
    {
      if (TreeUtil.isTree(graph))
      {
        subLayouter.layout(graph);
        if (!doRegress)
        {
          return;
        }
      }
      // A connected graph that is not a tree is passed to a TreeReductionStage built around the
      // same sub layouter instead of being split.
      new TreeReductionStage(subLayouter).layout(graph);
      return;
    }
    // Graphs with cycles are never split into dummy-node groups; the sub layouter handles them
    // whole.
    if (CycleChecks.hasCycles(graph))
    {
      subLayouter.layout(graph);
      return;
    }
    
    // graph is acyclic but (maybe) disconnected
    {
      // The edges stay in the graph: the partitions' edges are read from it below.
      removeEdges:
      {
        EdgeCursor edgeCursor = graph.edges();
        while (edgeCursor.hasNext())
        {
          if (doRegress)
          {
            break removeEdges;
          }
          edgeCursor.next();
        }
      }

      // Components are computed again; if they form a single component covering every node, the
      // same tree and non-tree split as above applies.
      NodeList[] nodeLists2 = ComponentCounter.components(graph);

      checkPartitions:
      {
        EdgeCursor edgeCursor = graph.edges();
        while (edgeCursor.hasNext())
        {
          edgeCursor.next();
          if (doRegress)
          {
            break checkPartitions;
          }
        }

        if (nodeLists2.length == 1 && nodeLists2[0].size() == graph.nodeCount())
        {
          if (TreeUtil.isTree(graph))
          {
            subLayouter.layout(graph);
            if (!doRegress)
            {
              return;
            }
          }
          new TreeReductionStage(subLayouter).layout(graph);
          return;
        }
      }

      // at least two sub layouts, need to generate dummy nodes and re-assemble
      ContourGroup originalLayouter = new ContourGroup(graph);
      
      // Filled with one dummy per replaced component and wrapped by SetDataProvider for the main
      // layouter.
      Set dummyNodes = new HashSet();
      // edgeLists[i] holds the edges of nodeLists[i], so both arrays are walked with the same
      // index below.
      EdgeList[] edgeLists = TreeUtil.getPartitionEdges(graph, nodeLists);
      List groups = new ArrayList();
      
      originalLayouter.open();
      partitionLoop:
      for (int i2 = 0; i2 < nodeLists.length; i2++)
      {
        final NodeList partition = nodeLists[i2];
        final EdgeList partitionEdges = edgeLists[i2];

        partition.firstNode();

        if (!doRegress)
        {
          
          // Components of one or two nodes get no dummy and no GroupInfo, so they are never
          // excluded, shifted or mirrored per component.
          if (partition.size() > 2)
          {
            ContourGroup.includeEdges(graph, partitionEdges.edges());
            
            // Taken before the sub layout runs; the dummy is later placed at this box's top-left
            // corner as its starting position.
            final Rectangle treeBox = graph.getBoundingBox();
          
            // The sub layouter runs on the graph as a whole; the extent below is measured only
            // over this partition's node boxes and edge points.
            subLayouter.layout(graph);
          
            // find min/max coord
            double min = Double.MAX_VALUE;
            double minX = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
          
            {
              NodeCursor partitionNodes = partition.nodeCursor();
              partitionNodes.next();
              while (partitionNodes.hasNext())
              {
                NodeBox nodeBox = graph.nodeBox(partitionNodes.current());
                minX = Math.min(minX, nodeBox.getX());
                min = Math.min(min, nodeBox.getY());
                maxX = Math.max(maxX, nodeBox.getX() + nodeBox.getWidth());
                max = Math.max(max, nodeBox.getY() + nodeBox.getHeight());
                partitionNodes.next();
                if (doRegress)
                {
                  break partitionLoop;
                }
              }
            }
          
            {
              EdgeCursor partitionEgdes = partitionEdges.edges();
              while (partitionEgdes.hasNext())
              {
                EdgeLayout edgePath = graph.edgePath(partitionEgdes.current());
                if (doRegress)
                {
                  continue partitionLoop;
                }
                // Edge points can stick out beyond the node boxes: nodes spanning x 10 to 50 plus
                // a bend at x 70 give a width of 60.
                for (int i = 0; i < edgePath.pointCount(); i++)
                {
                  Point point = edgePath.pointAt(i);
                  minX = Math.min(minX, point.x);
                  min = Math.min(min, point.y);
                  maxX = Math.max(maxX, point.x);
                  max = Math.max(max, point.y);
                }
                partitionEgdes.next();
              }
            }
            partition.nodeCursor().next();
            final Node dummyNode = graph.createNode();
            dummyNodes.add(dummyNode);
          
            final NodeBox dummyBox = graph.nodeBox(dummyNode);
            // The dummy takes the component's full extent, so the main layouter reserves exactly
            // that much room for it.
            dummyBox.setSize(maxX - minX, max - min);
            dummyBox.setLocation(treeBox.x, treeBox.y);

            // Links the component's first node to its placeholder; after main layout this edge's
            // direction decides mirroring and its first point is reused for edges entering that
            // node.
            final Edge dummyEdge = graph.createEdge(partition.firstNode(), dummyNode);
            originalLayouter.addPartition(partition);
            originalLayouter.open();
          
            final GroupInfo info = new GroupInfo();
            info.edge = dummyEdge;
            info.node = dummyNode;
            // Stored in the sub layout's coordinates; its center is the reference point mapped
            // onto the dummy's center later.
            info.bounds = new Rectangle2D.Double(minX, min, maxX - minX, max - min);
            info.partition = partition;
            info.partitionEdges = edgeLists[i2];
            groups.add(info);
          }
        }
      }
      originalLayouter.close();
      
      // exclude the nodes of each replaced component except its first node
      excludeLoop:
      for (int i = 0; i < groups.size(); i++)
      {
        // Only components recorded in groups are visited here.
        NodeCursor cur = ((GroupInfo) groups.get(i)).partition.nodeCursor();
        cur.next();
        while (cur.hasNext())
        {
          originalLayouter.excludeNode(cur.current());
          cur.next();
          if (doRegress)
          {
            break excludeLoop;
          }
        }
      }
      
      // lay out the dummy nodes with the main layouter
      applyMainLayouter(graph, new SetDataProvider(dummyNodes));
      originalLayouter.close();
      
      // align components
      int xFlip = 0;
      int yFlip = 0;
      groupLoop:
      for (int i2 = 0; i2 < groups.size(); i2++)
      {
        final GroupInfo info = (GroupInfo) groups.get(i2);
        // The dummy edge's first point after main layout; it is prepended to the paths of
        // component edges that end at the first node.
        final Point p = graph.edgePath(info.edge).firstPoint();
        EdgeLayout layout = graph.edgePath(info.edge);
      
        boolean horizontal;
        int pointCount = layout.pointCount();
        if (doRegress)
        {
          break groupLoop;
        }
      
        // horizontal compares the first segment's x and y spans: source (0,0) and first bend
        // (30,10) give true. Without bends, source and target points are compared instead.
        if (pointCount > 0)
        {
          Point startP = graph.getSourcePoint(info.edge);
          Point pThree = layout.pointAt(0);
          
          horizontal = Math.abs(startP.x - pThree.x) > Math.abs(startP.y - pThree.y);
          
          if (doRegress)
          {
            startP = graph.getSourcePoint(info.edge);
            Point endP = graph.getTargetPoint(info.edge);
            horizontal = Math.abs(startP.x - endP.x) > Math.abs(startP.y - endP.y);
          }
        }
        else
        {
          final Point sourceP = graph.getSourcePoint(info.edge);
          final Point targetP = graph.getTargetPoint(info.edge);
          horizontal = Math.abs(sourceP.x - targetP.x) > Math.abs(sourceP.y - targetP.y);
        }
      
        final NodeBox dummy = graph.nodeBox(info.node);
      
        // Old center of the component, in sub-layout coordinates.
        double oldRepX = info.bounds.getCenterX();
        double oldRepY = info.bounds.getCenterY();
      
        // New center is the dummy's center as placed by the main layouter.
        double newX = dummy.getX() + dummy.getWidth() / 2;
        double newY = dummy.getY() + dummy.getHeight() / 2;
        
        NodeCursor outerCur = info.partition.nodeCursor();
        graph.nodeBox(outerCur.current());

        // The component is mirrored on an axis when the main layouter put the dummy before its
        // representative on that axis, e.g. left of it for x.
        final boolean flipX = graph.getTargetPoint(info.edge).x < graph.getSourcePoint(info.edge).x;
        final boolean flipY = graph.getTargetPoint(info.edge).y < graph.getSourcePoint(info.edge).y;
      
        // The dummy edge is no longer needed once its direction and points have been read.
        graph.unlinkEdge(info.edge);

        // Signed node counts: a mirrored 5-node component adds -5 and an unmirrored 3-node one
        // adds 3, giving -2, which later triggers the global mirror.
        xFlip += flipX ? -info.partition.size() : info.partition.size();
        yFlip += flipY ? -info.partition.size() : info.partition.size();
        
        // Skipping the first node leaves the representative where the main layouter placed it.
        outerCur.next();
        while (outerCur.hasNext())
        {
          final NodeBox box = graph.nodeBox(outerCur.current());
          double centerX = box.getX() + box.getWidth() / 2;
          double centerY = box.getY() + box.getHeight() / 2;
      
          if (doRegress) continue groupLoop;
          
          // With oldRepX 100 and newX 400, a node centered at 120 moves to 420, or to 380 when
          // mirrored.
          if (flipX)
          {
            centerX = newX - (centerX - oldRepX);
            
            if (doRegress) centerX = newX + (centerX - oldRepX);
          }
          else
          {
            centerX = newX + (centerX - oldRepX);
          }
          if (flipY)
          {
            centerY = newY - (centerY - oldRepY);
            
            if (doRegress) centerY = newY + (centerY - oldRepY);
          }
          else
          {
            centerY = newY + (centerY - oldRepY);
          }
          box.setLocation(centerX - box.getWidth() / 2, centerY - box.getHeight() / 2);
          outerCur.next();
          if (doRegress)
          {
            break;
          }
        }
        
        double oldx;
        double oldy;
        double sx;
        double sy;
        // Each component edge's points are mapped into a list first, and only then is the path
        // cleared and rebuilt from it.
        final List points = new ArrayList(6);
        EdgeCursor partitionEgdes = info.partitionEdges.edges();
        while (partitionEgdes.hasNext())
        {
          points.clear();
          EdgeLayout edgePath = graph.edgePath(partitionEgdes.current());
          points.clear();
          if (doRegress) continue groupLoop;
          for (int i3 = 0; i3 < edgePath.pointCount(); ++i3)
          {
            final Point point = edgePath.pointAt(i3);
            oldx = point.x;
            oldy = point.y;
            if (doRegress) break;
            if (flipX)
            {
              sx = newX - (oldx - oldRepX);
              
              if (doRegress) sx = newX + (sx - oldRepX);
            }
            else
            {
              sx = newX + (oldx - oldRepX);
            }
            if (flipY)
            {
              sy = newY - (oldy - oldRepY);
              
              if (doRegress) sy = newY + (sy - oldRepY);
            }
            else
            {
              sy = newY + (oldy - oldRepY);
            }
            points.add(new Point(sx, sy));
          }
          edgePath.clearPoints();
          for (int i3 = 0; i3 < points.size(); ++i3)
          {
            final Point point2 = (Point) points.get(i3);
            edgePath.addPoint(point2.x, point2.y);
          }
          // edges into the representative take over the dummy edge's first point
          if (partitionEgdes.current().target() == info.partition.firstNode())
          {
            edgePath.addFirst(p);
            
            // add orthogonal segment to terminate edge horizontally or vertically
            Point terminatePoint;
            final Point sourceP = graph.getSourcePoint(partitionEgdes.current());
            if (edgePath.pointCount() > 0)
            {
              terminatePoint = edgePath.pointAt(0);
            }
            else
            {
              terminatePoint = graph.getTargetPoint(partitionEgdes.current());
            }
            EdgeList2 bendList = graph.getEdgePointList(partitionEgdes.current());
            if (horizontal)
            {
              // Adds a corner point so the edge leaves its source along one axis and then turns:
              // source (0,0), terminatePoint (40,30) and horizontal give the bend (40,0).
              bendList.add(new Point(terminatePoint.x, sourceP.y));
            }
            else
            {
              bendList.add(new Point(sourceP.x, terminatePoint.y));
            }
            graph.setEdgeBends(partitionEgdes.current(), bendList);
          }
          partitionEgdes.next();
          if (doRegress) break;
        }
        // The dummy is removed only after its edge and box have been read for this component.
        graph.removeNode(info.node);
      }
      
      // flip if necessary
      if (isFlipped())
      {
        // Mirroring happens only on an axis where more component nodes were placed mirrored than
        // not.
        if (xFlip < 0 || yFlip < 0)
        {
          // mirror all parts
          final NodeCursor nodes = graph.nodes();
          while (nodes.hasNext())
          {
            final Node n = nodes.current();
            final NodeBox box = graph.nodeBox(n);
            if (doRegress)
            {
              return;
            }
            if (xFlip < 0)
            {
              // Mirrors about x = 0 while keeping the width: a box at x 10 of width 20 moves to x
              // -30.
              box.setLocation(-box.getX() - box.getWidth(), box.getY());
            }
            if (yFlip < 0)
            {
              box.setLocation(box.getX(), -box.getY() - box.getHeight());
            }
            EdgeCursor ec = n.edges();
            while (ec.hasNext())
            {
              Edge cur = ec.current();
              // Only incoming edges are handled, so each edge is processed once, at its target
              // node.
              if (cur.target() != n)
              {
                ec.next();
                continue;
              }
              EdgeLayout layout = graph.edgePath(cur);
              Point p = layout.firstPoint();
              if (doRegress)
              {
                break;
              }
              // Mirrored copies of the first and last path points are added at the front and back;
              // the existing points stay in the path.
              layout.addFirst(new Point(xFlip < 0 ? -p.x : p.x, yFlip < 0 ? -p.y : p.y));
              Point last = layout.lastPoint();
              layout.addLast(new Point(xFlip < 0 ? -last.x : last.x, yFlip < 0 ? -last.y : last.y));
              
              // bend section
              EdgeList2 bendList = graph.getEdgePointList(cur);
              // Bends are mirrored in place through the list cells and then written back with
              // setEdgeBends.
              ListCell listCell = bendList.head();
              while (listCell != null)
              {
                Point bend = (Point) listCell.value();
                if (doRegress)
                {
                  break;
                }
                listCell.setValue(new Point(xFlip < 0 ? -bend.x : bend.x, yFlip < 0 ? -bend.y : bend.y));
                listCell = listCell.next();
              }
              graph.setEdgeBends(cur, bendList);
              ec.next();
            }
            nodes.next();
            if (doRegress)
            {
              break;
            }
          }
        }
      }
      groups.clear();
      return;
    }
  }
  
  /**
   * Runs the main layouter while the dummy nodes are registered under {@link #DUMMY_NODE_KEY}.
   */
  protected void applyMainLayouter(final GraphLayoutBase graph, DataMap2 dataMap)
  {
    final LayoutStage layouter = this.getMainLayouter();
    // The provider is registered only for the duration of the main layout and removed right after
    // it returns.
    graph.putDataProvider(GroupLayouter.DUMMY_NODE_KEY, dataMap);
    layouter.layout(graph);
    graph.removeDataProvider(GroupLayouter.DUMMY_NODE_KEY);
  }

  /**
   * Retrieves the main layout stage.
   */
  public LayoutStage getMainLayouter()
  {
    return mainLayouter;
  }
  
  /**
   * Sets the layouter that establishes the layout of the
   * component descriptors.
   */
  public void setMainLayouter(LayoutStage mainLayouter)
  {
    // Must be set before doLayout; canLayout reports false while it is null.
    this.mainLayouter = mainLayouter;
  }
  
  /**
   * Retrieves the sub layout stage.
   */
  public LayoutStage getSubLayouter()
  {
    return subLayouter;
  }
  
  /**
   * Sets the layouter that is applied to each component of the
   * current graph individually.
   */
  public void setSubLayouter(LayoutStage subLayouter)
  {
    this.subLayouter = subLayouter;
  }

  /**
   * Whether to allow mirroring on axis.
   */
  public boolean isFlipped()
  {
    return flipped;
  }
  
  /**
   * Whether to allow mirroring on axis.
   */
  public void setFlipped(boolean flipped)
  {
    this.flipped = flipped;    
  }

  /**
   * An internal wrapper class for representing a graph component layout.
   */
  static final class GroupInfo
  {
    /**
     * The dummy node standing in for the component.
     */
    public Node node;
    /**
     * The edge from the component's representative to the dummy node.
     */
    public Edge edge;
    /**
     * The bounds of the component's layout.
     */
    public Rectangle2D bounds;
    /**
     * The component's nodes.
     */
    public NodeList partition;
    /**
     * The component's edges.
     */
    public EdgeList partitionEdges;
  }

  /**
   * A data provider backed by a set; only contains() is supported,
   * all other queries throw an {@link java.lang.UnsupportedOperationException}.
   */
  static final class SetDataProvider implements DataMap2
  {
    /**
     * The set is kept by reference, so nodes added to it later are also reported by getBool.
     */
    private Set nodes;

    SetDataProvider(Set nodes)
    {
      this.nodes = nodes;
    }

    @Override
    public Object get(Object key)
    {
      throw new UnsupportedOperationException("Objects not supported!");
    }

    @Override
    public boolean getBool(Object key)
    {
      // Membership in the shared dummy set, so this returns true exactly for nodes added to that
      // set.
      return nodes.contains(key);
    }

    @Override
    public double getDouble(Object key)
    {
      throw new UnsupportedOperationException("doubles not supported!");
    }

    @Override
    public int getInt(Object key)
    {
      throw new UnsupportedOperationException("ints not supported!");
    }
  }
  
}
