/*
 * Lays out the graph through a delegate, then stretches the marked row nodes that have no parent
 * node over the full height of the result and lines them up side by side. Each row node gets a
 * LayoutSlot ordered by its centre x. Every other node is mapped to the slot of the row node it is
 * nested in, or to one shared slot. That map serves as the layer-slot attribute while the delegate
 * runs, and the parent-id map is swapped for one that skips row nodes; both are restored
 * afterwards. The slots' positions and widths then set each row node's box.
 */
package com.velmetia.obf.layout;

import com.velmetia.labels.NodeBox;
import com.velmetia.labeling.DelegatingLabelModel;
import com.velmetia.labeling.LabelUtils;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.hierarchic.HierarchicKeys;
import com.velmetia.obf.geometry.Margins;
import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.labels.LayoutKeys;
import com.velmetia.obf.util.ComparisonUtil;
import com.velmetia.obf.util.NodeFunction;
import com.velmetia.obf.util.TopologicalSorter;

import java.awt.Rectangle;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Places the marked nodes in a row.
 * The remaining nodes are laid out by the delegate, each one assigned to the slot
 * of the row node it is nested in, or to a shared slot.
 */
public class RowLayouter extends DelegatingLabelModel
{
  /**
   * When set, row nodes are sorted by centre x and row nodes with nothing nested in them are
   * packed next to those that have.
   */
  private boolean reversed;
  /**
   * Horizontal space after each row node; it is folded into each row slot's right offset.
   */
  private double nodeGap;

  public double getNodeGap()
  {
    return nodeGap;
  }

  public void setNodeGap(double nodeGap)
  {
    this.nodeGap = nodeGap;
  }

  public boolean getReversed()
  {
    return reversed;
  }

  public void setReversed(boolean reversed)
  {
    this.reversed = reversed;
  }

  /**
   * Layout is possible only with a delegate that accepts the graph.
   */
  public boolean accepts(GraphLayoutBase graph){
    return getDelegate() != null && getDelegate().accepts(graph);
  }

  public void layoutGraph(final GraphLayoutBase graph){
    if(graph.isEmpty()) return;
    AttributeMap inLayout = graph.getAttributeMap(LayoutKeys.ROW_NODE);
    AttributeMap groupKey = graph.getAttributeMap(LayoutKeys.NODE_ID);
    AttributeMap groupOf = graph.getAttributeMap(LayoutKeys.PARENT_ID);
    // Without all three maps no rows can be formed, so the delegate lays out the whole graph as
    // is.
    if(inLayout == null || groupKey == null || groupOf == null){
      getDelegate().layoutGraph(graph);
      return;
    }
    HashSet groups = new HashSet();
    NodeCursor nodes;
    // groups holds every node id, so a parent id outside it means the node is nested in no node.
    for(nodes = graph.nodes(); nodes.isValid(); nodes.next())
      groups.add(groupKey.get(nodes.node()));
    NodeList rowNodes = new NodeList();
    final Map orders = new HashMap();
    Map nodeByGroup = new HashMap();
    int orderIndex = 0;
    AttributeMap margins = graph.getAttributeMap(LayoutKeys.NODE_MARGINS);
    for(nodes = graph.nodes(); nodes.isValid(); nodes.next()){
      Node node = nodes.node();
      nodeByGroup.put(groupKey.get(node), node);
      if(inLayout.getBool(node) && !groups.contains(groupOf.get(node)) /*not attached to any group*/ && !rowNodes.contains(node)){
        rowNodes.add(node);
        // orderIndex breaks ties between row nodes with equal centre x by visiting order.
        NodeOrder order = new NodeOrder(graph, node, orderIndex++);
        OffsetNode offset = new OffsetNode(order);
        offset.setRightOffset(0);
        offset.setLeftOffset(0);
        if(margins != null){
          Margins margin = Margins.of(margins.get(node));
          if(margin != null){
            offset.setLeftOffset(margin.left);
            offset.setRightOffset(margin.right);
          }
        }
        // The margin offsets are saved before nodeGap is added, so placement can subtract exactly
        // what was added on top of the margins.
        offset.initialLeft = offset.getLeftOffset();
        offset.initialRight = offset.getRightOffset();
        offset.setRightOffset(offset.getRightOffset() + nodeGap);
        offset.setReversed(reversed);
        orders.put(node, offset);
      }
    }

    // The sorter is given the row nodes, each of its edges goes through LabelUtils.processEdge,
    // and sorter.restore is called after the layout.
    TopologicalSorter sorter = new TopologicalSorter(graph);
    final Comparator comparator = new Comparator() {
      public int compare(Object obj1, Object obj2)
      {
        return ((Comparable) orders.get(obj1)).compareTo(orders.get(obj2));
      }
    };
    sorter.addNodes(rowNodes);
    for(EdgeCursor i = sorter.edges(); i.isValid(); i.next())
      LabelUtils.processEdge(graph, i.edge());

    if(!graph.isEmpty()){
      /* nodes nested in a row node use the slot of that row node, all others a shared slot */
      LayoutSlot slot = new LayoutSlot(new NodeOrder(graph, null, ++orderIndex));
      slot.setReversed(false);
      slot.setLeftOffset(0);
      slot.setRightOffset(nodeGap);
      // For the delegate, a node nested directly in a row node reports the row node's parent, so
      // row nodes do not act as groups; other nodes keep their parent.
      NodeFunction groupFn = new NodeFunction() {
        public Object get(Object nodeKey)
        {
          Object group = groupOf.get(nodeKey);
          Object groupNode = nodeByGroup.get(group);
          if(rowNodes.contains(groupNode))
            return groupOf.get(groupNode);
          else
            return group;
        }
      };
      graph.removeAttributeMap(LayoutKeys.PARENT_ID);
      graph.addAttributeMap(LayoutKeys.PARENT_ID, groupFn);
      DoubleMap slots = graph.createNodeMap();
      Set placed = new HashSet();
      // Climb the parent chain until it leaves the node ids (shared slot) or reaches a row node
      // (its slot). Example: C inside B inside row node A gets A's slot and marks A as placed. Row
      // nodes themselves get the shared slot at once.
      for(NodeCursor i = graph.nodes(); i.isValid(); i.next()){
        Node node = i.node();
        Object group = groupOf.get(node);
        while(true)
        {
          if(!groups.contains(group)){
            slots.set(node, slot);
            break;
          }
          Node groupNode = (Node) nodeByGroup.get(group);
          if(rowNodes.contains(groupNode)){
            slots.set(node, (LayoutSlot) orders.get(groupNode));
            placed.add(groupNode);
            break;
          }
          group = groupOf.get(groupNode);
        }
      }

      if(placed.size() != rowNodes.size() && reversed){
        /* the width of a row node that no node is nested in is added to the right offset
                    of the previous used row node, or else to the left offset of the next one */
        rowNodes.sort(comparator);
        double width0 = 0;
        LayoutSlot prevOffset = null;

        NodeCursor i;
        Node node;
        LayoutSlot nodeOffset;
        // Example with nodeGap 10 in sorted order: unused U1 of width 30, used P, unused U2 of
        // width 20 give P 40 more left offset and 30 more right offset.
        for(i = rowNodes.nodeCursor(); i.isValid(); i.next()){
          node = i.node();
          nodeOffset = (LayoutSlot) orders.get(node);
          if(!placed.contains(node)){
            double width = graph.getNodeBounds(node).getWidth();
            if(prevOffset != null){
              prevOffset.setRightOffset(prevOffset.getRightOffset() + width + nodeGap);
            } else
            {
              width0 += width + nodeGap;
            }
          } else
          {
            nodeOffset.setLeftOffset(nodeOffset.getLeftOffset() + width0);
            width0 = 0;
            prevOffset = nodeOffset;
          }
        }

      }


      //default delgated layout
      AttributeMap savedKey = graph.getAttributeMap(HierarchicKeys.LAYER_SLOT);
      // An existing layer-slot map is taken off for the delegate run and put back afterwards.
      if(savedKey != null)
        graph.removeAttributeMap(savedKey);
      graph.addAttributeMap(HierarchicKeys.LAYER_SLOT, slots);
      getDelegate().layoutGraph(graph);
      // The original parent map is restored before the row nodes are placed.
      graph.removeAttributeMap(LayoutKeys.PARENT_ID);
      graph.addAttributeMap(LayoutKeys.PARENT_ID, groupOf);
      graph.removeAttributeMap(HierarchicKeys.LAYER_SLOT);
      if(savedKey != null)
        graph.addAttributeMap(HierarchicKeys.LAYER_SLOT, savedKey);
      graph.disposeNodeMap(slots);
      /* the upper and lower edge of the row, considering margins */
      Rectangle boundingBox = graph.getBoundingBox();
      sorter.restore();
      double top = boundingBox.y;
      double bottom = boundingBox.y + boundingBox.height;
      // With a margin map, row nodes without margins add nothing; without one, a fixed 10 is added
      // on each side.
      if(margins != null){
        for(NodeCursor i = rowNodes.nodeCursor(); i.isValid(); i.next()){
          Margins margin = Margins.of(margins.get(i.node()));
          if(margin != null){
            top = Math.min(boundingBox.y - margin.top, top);
            bottom = Math.max(boundingBox.y + boundingBox.height + margin.bottom, bottom);
          }
        }

      } else
      {
        top -= 10;
        bottom += 10;
      }
      /* place the row nodes over the full height, following their slots */
      boolean leftAssigned = false;
      double prevRight = Double.NaN;
      double maxRight = -1.7976931348623157E+308;
      // With no nested nodes at all, placement starts at the right end of the shared slot.
      if(placed.isEmpty()){
        leftAssigned = true;
        prevRight = maxRight = slot.getPosition() + slot.getWidth();
      }
      Node node;
      NodeCursor i;
      for(i = rowNodes.nodeCursor(); i.isValid(); i.next()){
        node = i.node();
        LayoutSlot cur = (LayoutSlot) orders.get(node);
        NodeBox box = graph.getNodeLayout(node);
        int side = cur.getSide();
        if(side >= 0){
          double dLeft = 0;
          double dTop = 0;
          if(cur instanceof OffsetNode){
            OffsetNode ob = (OffsetNode) cur;
            // dLeft and dTop are the offsets added beyond the saved margins; both are cut from the
            // slot width and dLeft shifts the box right. Example: slot at 100, width 80, left
            // offset equal to its margin, right offset margin plus gap 10: a box of width 70 at x
            // 100.
            dLeft = cur.getLeftOffset() - ob.initialLeft;
            dTop = cur.getRightOffset() - ob.initialRight;
          }
          box.setSize((cur.getWidth() - (dLeft + dTop)), bottom - top);
          box.setLocation(cur.getPosition() + dLeft, top);
          prevRight = box.getX() + box.getWidth();
          maxRight = Math.max(prevRight, maxRight);
          /* on the first such node, the row nodes before it are stacked to its left */
          if(!leftAssigned && reversed)
          {
            NodeCursor j = rowNodes.nodeCursor();
            for(; j.isValid(); j.next())
            {
              if(j.current() == node)
                break;
            }

            // Step back to the node before it and place each earlier row node nodeGap to the left
            // of the one after it.
            j.prev();
            for(double x = box.getX(); j.isValid(); j.prev()){
              NodeBox box2 = graph.getNodeLayout(j.node());
              box2.setSize(box2.getWidth(), bottom - top);
              box2.setLocation((x - box2.getWidth()) - nodeGap, top);
              x -= box2.getWidth() + nodeGap;
            }
          }
          leftAssigned = true;
        } else if(leftAssigned && reversed)
        {
          box.setSize(box.getWidth(), bottom - top);
          box.setLocation(prevRight + nodeGap, top);
          prevRight = box.getX() + box.getWidth();
        }
      }
      if(reversed)
        return;
      /* unless reversed, row nodes with a negative side are appended after the rightmost one */
      for(i = rowNodes.nodeCursor(); i.isValid(); i.next()){
        node = i.node();
        if(((LayoutSlot) orders.get(node)).getSide() < 0){
          NodeBox box = graph.getNodeLayout(node);
          box.setSize(box.getWidth(), bottom - top);
          // maxRight moves on so each appended node lands nodeGap after the last.
          box.setLocation(maxRight + nodeGap, top);
          maxRight = box.getX() + box.getWidth();
        }
      }
      return;
    }
    // Reached only when the graph is empty after the sorter steps; row nodes are then placed
    // directly.
    sorter.restore();
    if(reversed)
      rowNodes.sort(comparator);
    double height = 0.0D;
    //Compute the greatest height of the row nodes
    for(NodeCursor nodes2 = rowNodes.nodeCursor(); nodes2.isValid(); nodes2.next())
      height = Math.max(height, graph.getNodeBounds(nodes2.node()).getHeight());

    // Example with widths 40 and 60 and nodeGap 10: x positions 0 and 50, both at the tallest
    // height.
    double left = 0.0D;
    //Place the row nodes side by side at Y = 0 with that height
    for(NodeCursor nodes2 = rowNodes.nodeCursor(); nodes2.isValid(); nodes2.next())
    {

      NodeBox box = graph.getNodeBounds(nodes2.node());
      box.setSize(box.getWidth(), height);
      box.setLocation(left, 0.0D);
      left += box.getWidth() + nodeGap;
    }

  }

  /**
   * Compares by the x coordinate of the node centers, then by index;
   * an order without a node comes first.
   */
  private static class NodeOrder
    implements Comparable
  {

    /**
     * Orders without a node come first and equal each other; node orders compare centre x, and
     * equal centres fall back to index.
     */
    public int compareTo(Object obj)
    {
      NodeOrder nodeorder = (NodeOrder) obj;
      if(node == null)
        return obj != this && nodeorder.node != null ? -1 : 0;
      if(nodeorder.node == null)
        return 1;
      NodeBox boundingbox = graph.getNodeBounds(node);
      NodeBox boundingbox1 = graph.getNodeBounds(nodeorder.node);
      int i = ComparisonUtil.compare(boundingbox.getX() + boundingbox.getWidth() * 0.5D, boundingbox1.getX() + boundingbox1.getWidth() * 0.5D);
      if(i == 0)
        return ComparisonUtil.compare(index, nodeorder.index);
      else
        return i;
    }

    private final GraphLayoutBase graph;
    private final Node node;
    /**
     * Ties between equal centre x values are broken by this index.
     */
    private int index;

    public NodeOrder(GraphLayoutBase graph, Node node, int index)
    {
      this.graph = graph;
      this.node = node;
      this.index = index;
    }
  }

  /**
   * A LayoutSlot that also keeps the margin offsets a row node started with.
   */
  private static class OffsetNode extends LayoutSlot
  {

    /**
     * Left and right offsets from the margins, saved before nodeGap or packed widths are added.
     */
    double initialLeft;
    double initialRight;

    private OffsetNode(Comparable comparable)
    {
      super(comparable);
    }
  }

}
