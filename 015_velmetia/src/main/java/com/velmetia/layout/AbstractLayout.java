/*
 * Base class for layered layouts that holds spacing settings and gives subclasses node bounds
 * enlarged by per-node insets. applyLayout stores the graph, fills a per-node coordinate table in
 * computeCoordinates, hands control to the subclass's computeLayout, and then clears the table in
 * dispose. The coordinate table is taken from a preferred-position data map if the graph has one,
 * or from a CoordinateAssigner if not. The inset getters read data maps from the stored graph, so
 * they are only meaningful once applyLayout has set it and setFixedNodes has supplied a map.
 * Separately, layoutNodeLists stacks whole layers vertically.
 */
package com.velmetia.layout;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.geometry.Point;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.util.ArrayWrappers;

public abstract class AbstractLayout implements Layout
{
  /**
   * Default gaps: 20 between neighbouring nodes, 60 between layers and 5 at the border;
   * edgeSpacing is only stored and returned here.
   */
  protected double nodeDistance = 20 ;
  protected double layerDistance = 60 ;
  protected double borderDistance = 5 ;
  protected double edgeSpacing = 0 ;

  //keys
  protected NodeMap fixedNodes;
  /**
   * Data map key whose per-edge doubles can widen the gap below a layer beyond layerDistance; null
   * means the plain layerDistance is used.
   */
  protected Object layerKey;

  /**
   * Set by applyLayout and read by every bound and inset getter.
   */
  protected GraphLayoutBase graph;
  protected NodeMap coordinates;
  /**
   * Each loop copies this value when its method starts and stops early when it is nonzero.
   */
  public static int flag;
  public static int stopFlag;

  public AbstractLayout()
    {
    }

  public void setBorderDistance(double d)
    {
      borderDistance = d;
    }

  public void setEdgeSpacing(double d)
    {
      edgeSpacing = d;
    }

  public double getBorderDistance(){
  return borderDistance;
}

public double getEdgeSpacing(){
  return edgeSpacing;
}

  public void setNodeDistance(double d)
    {
      nodeDistance = d;
    }

  public void setLayerDistance(double d)
    {
      layerDistance = d;
    }

  public void setFixedNodes(NodeMap fixedNodes)
    {
      this.fixedNodes = fixedNodes;
    }

  public double getNodeDistance(){
  return nodeDistance;
}

public double getLayerDistance(){
  return layerDistance;
}

  public void setLayerKey(Object layerKey)
    {
      this.layerKey = layerKey;
    }

  /**
   * Rearranges the nodes in a graph such that the nodes in nodeLists[i] have
   * a smaller y value than the nodes in nodeLists[i+1].
   */
  public void layoutNodeLists(GraphLayoutBase graph,NodeList[] nodeLists){
      // A nonzero flag returns before assignXPositions runs, so no node is moved.
      int flag = AbstractLayout.flag;
      NodeCursor[] cursors = new NodeCursor[nodeLists.length];
      for (int i = 0 ; i < nodeLists.length ; i++)
        {
          cursors[i] = nodeLists[i].nodes();
          if (flag != 0) {
            return;
          }
          if (flag != 0) break;
        }
      assignXPositions(graph,cursors);
    }

  /**
   * Layout all the nodes in the cursor array vertically.
   * @see #getLayerDistance()
   * @see #layoutNodeLists(GraphLayoutBase, NodeList[]) layoutNodeList
   */
  public void assignXPositions(GraphLayoutBase graph,NodeCursor[] cursors){
      // Only y is changed; each node keeps its current x.
      int flag = AbstractLayout.flag;
      double y = 0 ;
      double[] heights = new double[cursors.length];
      for (int i = 0 ; i < cursors.length ; i++)
        {
          double height = 0 ;
          NodeCursor c = cursors[i];
          c.toFirst();
          if (!c.ok())
            { //empty list
            }
          else
            {
              for(;c.ok();c.next()) {
                // The layer's band height is its tallest node, e.g. nodes of height 30 and 10 give
                // 30.
                height = Math.max(height,graph.getNodeHeight(c.node()));
                if (flag != 0) {
                  break;
                }
              }

            }
          heights[i] = height;
          double dy ;
          c.toFirst();
          if (!c.ok()) //empty list
            dy = getLayerDistance();
          else
            {
              for(;c.ok();c.next()) {
                // Centres the node in the band: a node of height 10 in a band of 30 gets yy = 10.
                double yy = (heights[i] - graph.getNodeHeight(c.node()))/2;

                graph.setNodeLocation(c.node(),new Point(graph.getNodeX(c.node()),
                                                 y+yy));
                if (flag != 0) {
                  break;
                }
              }
              // The base gap; the per-edge values below can only enlarge it, never shrink it.
              dy = getLayerDistance();

              Object key = this.layerKey;

             if (key != null){
                DataMap2 dm = graph.getDataMap(this.layerKey);
                if (dm != null)
                  {
                    for (c.toFirst(); c.ok(); )
                      { // node loop
                      for(EdgeCursor e = c.node().edges();
                      e.ok();e.next()) {
                      // Takes the largest value over every edge of every node in the layer, so one
                      // edge with 80 widens a 60 gap to 80.
                      dy = Math.max(dy,dm.getDouble(e.edge()));
                      if (flag != 0) {
                        break; // for
                      }
                    }
                        c.next();
                      }
                  }
              // else: no data for the layer key -> use plain layerDistance
              }
            }

            // With height 30 and gap 60, a layer starting at 0 places the next one at 90; an empty
            // layer adds only the gap.
            y += heights[i] +dy;
            c.toFirst();
          if (flag != 0) {
            break;
          }
        }
    }


  /**
   * Creates a node coordinate layout.
   * @see #layoutNodeLists(GraphLayoutBase, NodeList[]) layoutNodeList
   */
  public void applyLayout(GraphLayoutBase graph,NodeList[] nodeLists,DataMap2 layerID){
      this.graph = graph;
      // Must run before computeLayout, because subclasses read the table through getCoordinate.
      computeCoordinates(nodeLists);

      computeLayout(nodeLists,layerID);
      // Clears the coordinate table, so getCoordinate works only while computeLayout runs.
      dispose();
    }

  /**Called by applyLayout. Methods of this class can be used to get information about the nodes.
   * @see #applyLayout(GraphLayoutBase, NodeList[], DataMap2)
   */
  protected abstract void computeLayout(NodeList[] nodeLists,DataMap2 layerID);

  public double getLeft(Node n){
      // Bounds include insets: x = 100, width 40, left inset 5 and right inset 3 give left 95,
      // right 143 and getWidth 48.
      return graph.getNodeX(n)-getLeftInset(n);
    }

  public double getRight(Node n){
      return graph.getNodeX(n)+graph.getNodeWidth(n)+getRightInset(n);
    }

  public double getTop(Node n){

      return graph.getNodeY(n)-getTopInset(n);
    }

  public double getBottom(Node n){
      return graph.getNodeY(n)+graph.getNodeHeight(n)+getBottomInset(n);
    }

  public double getWidth(Node n){
      return graph.getNodeWidth(n)+getLeftInset(n)+getRightInset(n);
    }

  public double getHeight(Node n){
      return graph.getNodeHeight(n)+getTopInset(n)+getBottomInset(n);
    }

  public double getLeftInset(Node n){
      // Any non-null entry in the fixed-node map counts as fixed; the map itself must have been
      // set, because it is read without a null check.
      if (fixedNodes.get(n)!=null) return 0;//do not expand fixed nodes
      DataMap2 dm = graph.getDataMap(Layout.LEFT_INSET_KEY);
      // A missing inset data map gives 0, so the insets are optional.
      return dm!=null?dm.getDouble(n):0d;
    }

  public double getRightInset(Node n){
      if (fixedNodes.get(n)!=null) return 0;//do not expand fixed nodes
      DataMap2 dm = graph.getDataMap(Layout.RIGHT_INSET_KEY);
      return dm!=null?dm.getDouble(n):0d;
    }

  public double getTopInset(Node n){
      if (fixedNodes.get(n)!=null) return 0;//do not expand fixed nodes
      DataMap2 dm = graph.getDataMap(Layout.TOP_INSET_KEY);
      return dm!=null?dm.getDouble(n):0d;
    }

  public double getBottomInset(Node n){
      if (fixedNodes.get(n)!=null) return 0;//do not expand fixed nodes
      DataMap2 dm = graph.getDataMap(Layout.BOTTOM_INSET_KEY);
      return dm!=null?dm.getDouble(n):0d;
    }

  /**
   * The space kept after the node along its layer: the node distance and its right inset.
   */
  protected double offsetOf(Node n){
      // With the default gap 20 and a right inset of 3 this gives 23.
      return nodeDistance+getRightInset(n);
    }

  public double getCenterXFromLeft(Node n){
      // Distance from the left edge of the enlarged box to the node's centre.
      return graph.getNodeWidth(n)/2+getLeftInset(n);
    }

  public double getCenterXFromRight(Node n){
      return graph.getNodeWidth(n)/2+getRightInset(n);
    }

  public double getCenterYFromTop(Node n){
      return graph.getNodeHeight(n)/2+getTopInset(n);
    }

  public double getCenterYFromBottom(Node n){
      return graph.getNodeHeight(n)/2+getBottomInset(n);
    }

  /**Initializes the field coordinates. Can be overriden
  *in subclasses.
  */
  protected void computeCoordinates(NodeList[] nodeLists){
      int flag = AbstractLayout.flag;
      DataMap2 right = graph.getDataMap(Layout.RIGHT_INSET_KEY);
      DataMap2 left = graph.getDataMap(Layout.LEFT_INSET_KEY);
      DataMap2 pos = graph.getDataMap(Layout.PREFERRED_POSITION_KEY);

      // One double for each node of the graph, filled by one of the two branches below.
      coordinates = ArrayWrappers.wrap(new double[graph.nodeCount()]);

      //first we assign positions to the nodes
      if (pos == null)
        {
          CoordinateAssigner handler = new CoordinateAssigner();
          handler.setBorderDistance(getBorderDistance());
          handler.setNodeDistance(getNodeDistance());
          // With no preferred-position map, positions come from the assigner using the border and
          // node distances.
          handler.assign(graph,nodeLists,fixedNodes,coordinates);
        }
      else
        {
          //apply position from posmap
          NodeCursor nc = graph.nodes();
          for(;nc.ok();nc.next()) {
            Node n = nc.node();
            // Each node takes its coordinate from the preferred-position map as given.
            coordinates.setDouble(n,pos.getDouble(n));
            if (flag != 0) {
              break;
            }
          }
        }
      //add the insets between neighbouring nodes to the coordinate of the left one
      for (int i = 0 ; i < nodeLists.length ; i++)
        {
          NodeCursor c = nodeLists[i].nodes();
          // An empty layer is skipped because it has no first node to start the pair walk.
          if (!c.ok()) continue;
          Node last = c.node();
          // Walks adjacent pairs (last, cur) in layer order, so each node except the last in its
          // layer is updated once.
          for(c.next();c.ok();last=c.node(),c.next()) {
            Node cur = c.node();
            double cc = coordinates.getDouble(last);
            if (flag != 0) {
              break; // for
            }
            // Unlike getRightInset, these maps are read directly without a fixed-node check: a
            // coordinate of 50 with a right inset of 4 on last and a left inset of 6 on cur
            // becomes 60.
            if (right != null) cc+=right.getDouble(last);
            if (left != null) cc+=left.getDouble(cur);
            coordinates.setDouble(last,cc);
            if (flag != 0) {
              break;
            }
          }
          if (flag != 0) {
            break;
          }
        }
    }

  protected double getCoordinate(Node n){
      // Throws NullPointerException if called after dispose or before computeCoordinates.
      return coordinates.getDouble(n);
    }

  protected void dispose(){
      coordinates = null;
    }


}
