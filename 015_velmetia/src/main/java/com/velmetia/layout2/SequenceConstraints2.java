/*
 * Records ordering constraints between items as a separate directed graph. Each distinct item gets
 * one node, found through a HashMap keyed by the item. Every before or after relation becomes an
 * edge from the earlier item to the later one. Items pinned to the start or the end are marked
 * true or false in a node map. The graph carries the item map and the marker map as properties and
 * is itself published on the parent graph under MEMENTO_KEY, which dispose removes.
 */
package com.velmetia.layout2;

import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.util.DataProviders;

import java.util.HashMap;

class SequenceConstraints2 extends SequenceKeys implements SequenceConstraints {
   private Graph parentGraph;
   private final Graph sequenceGraph;
   private final HashMap nodeToRef;
   private final NodeMap headTailMarker;

   SequenceConstraints2(Graph parentGraph) {
      this.parentGraph = parentGraph;
      this.sequenceGraph = new Graph();
      this.nodeToRef = new HashMap();
      this.headTailMarker = this.sequenceGraph.createNodeMap();
      this.sequenceGraph.setProperty(id2NodeKey, DataProviders.createConstant(this.nodeToRef));
      this.sequenceGraph.setProperty(headTailKey, this.headTailMarker);
      if (parentGraph != null) {
         parentGraph.setProperty(MEMENTO_KEY, DataProviders.createConstant(this.sequenceGraph));
      }

   }

   public Object getConstraints() {
      return this.sequenceGraph;
   }

   public void dispose() {
      if (this.parentGraph != null) {
         this.parentGraph.removeProperty(MEMENTO_KEY);
         this.parentGraph = null;
      }

      this.sequenceGraph.removeProperty(headTailKey);
      this.sequenceGraph.clear();
      this.sequenceGraph.disposeNodeMap(this.headTailMarker);
   }

   public void addBefore(Object reference, Object before) {
      if (reference == null) {
         throw new IllegalArgumentException("reference == null");
      } else if (before == null) {
         throw new IllegalArgumentException("before == null");
      } else {
         // addBefore(reference, before) yields the edge before -> reference, the same direction
         // addAfter uses, so edges always point from the earlier item to the later one. Nothing
         // checks for an existing edge.
         this.sequenceGraph.addEdge(this.getOrCreateNode(before), this.getOrCreateNode(reference));
      }
   }

   public void addAfter(Object reference, Object after) {
      if (reference == null) {
         throw new IllegalArgumentException("reference == null");
      } else if (after == null) {
         throw new IllegalArgumentException("after == null");
      } else {
         this.sequenceGraph.addEdge(this.getOrCreateNode(reference), this.getOrCreateNode(after));
      }
   }

   public void addFirst(Object item) {
      if (item == null) {
         throw new IllegalArgumentException("null");
      } else {
         // Head items are marked true and tail items false, in the same map.
         this.markNode(this.getOrCreateNode(item), true);
      }
   }

   public void addLast(Object item) {
      if (item == null) {
         throw new IllegalArgumentException("null");
      } else {
         this.markNode(this.getOrCreateNode(item), false);
      }
   }

   private Node getOrCreateNode(Object key) {
      // The lookup uses the item's equals and hashCode, so equal items share one node.
      Node node = (Node)this.nodeToRef.get(key);
      if (node == null) {
         node = this.sequenceGraph.createNode();
         this.nodeToRef.put(key, node);
      }

      return node;
   }

   private void markNode(Node node, boolean head) {
      this.headTailMarker.setMarked(node, head);
   }
}
