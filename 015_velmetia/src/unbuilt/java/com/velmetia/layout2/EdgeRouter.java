/*
 * Turns edges that span several layers into chains of dummy nodes, and folds such chains back into
 * bend points. routeAllEdges splits long edges through insertDummyNodes, where the SplitStrategy
 * creates one dummy per skipped layer and one segment per hop. mergeBends copies the points along
 * each chain onto the representative edge and deletes the dummies. rerouteChain removes a single
 * node by joining its in-edge and out-edge. The loop notes follow the path taken when
 * HierarchicLayouter.mode is zero.
 */
package com.velmetia.layout2;

import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeList2;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;

final class EdgeRouter {
   public void routeAllEdges(GraphLayoutBase graph, ChainList layers, LayoutOptions options, SplitStrategy strategy) {
      boolean altMode = HierarchicLayouter.mode != 0;
      // The array is read once before any split. Only forward spans of two or more layers are
      // split; edges within a layer, between neighbouring layers or pointing backwards are left
      // alone.
      Edge[] edges = graph.getEdgeArray();

      for(int i = 0; i < edges.length; ++i) {
         Edge edge = edges[i];
         Layer sourceLayer = options.layerOf(edge.getSource());
         Layer targetLayer = options.layerOf(edge.getTarget());
         // edges spanning more than one layer get a chain of dummy nodes
         if (targetLayer.getLayerIndex() - sourceLayer.getLayerIndex() > 1) {
            this.insertDummyNodes(graph, edge, layers, options, strategy, false);
         }

         if (altMode) {
            break;
         }
      }
   }

   public void mergeBends(GraphLayoutBase graph, LayoutOptions options) {
      boolean altMode = HierarchicLayouter.mode != 0;
      NodeCursor cursor = graph.getNodeCursor();
      byte kind = 0;
      int dummyKind = 0;
      boolean pendingRemoval;

      // first pass: give each original edge the path through its chain of dummy nodes
      while(true) {
         if (cursor.isValid()) {
            Node node = cursor.current();
            Layer layer = options.layerOf(node);
            kind = layer.getKind();
            dummyKind = 1;
            if (altMode) {
               pendingRemoval = true;
               break;
            }

            // Kind 1 marks a dummy; a dummy whose representative edge is fixed is skipped, so that
            // edge keeps its current path.
            if (kind == dummyKind && !graph.isFixed(layer.getRepresentativeEdge())) {
               // Follows getInEdge and getOutEdge, so each dummy is expected to have one edge in
               // and one out along its chain.
               Node predecessor = node.getInEdge().getSource();

               // walk back to the first dummy node of the chain
               while(true) {
                  if (options.layerOf(predecessor).getKind() == 1) {
                     node = predecessor;
                     predecessor = node.getInEdge().getSource();
                     if (altMode) {
                        break;
                     }

                     continue;
                  }

                  break;
               }

               Edge edge = node.getInEdge();
               EdgeList2 path = new EdgeList2();
               Point sourcePoint;
               Point targetPoint;
               boolean samePoint;

               // Each segment adds its source point, its bends, then its target point unless that
               // equals its own source point. Since the next segment adds its source point again,
               // a dummy's location can appear twice.
               while(true) {
                  if (options.layerOf(edge.getTarget()).getKind() == 1) {
                     sourcePoint = graph.getSourcePoint(edge);
                     path.add(sourcePoint);
                     path.addAll(graph.getEdgePointList(edge));
                     targetPoint = graph.getTargetPoint(edge);
                     samePoint = targetPoint.equals(sourcePoint);
                     if (altMode) {
                        break;
                     }

                     if (!samePoint) {
                        path.add(targetPoint);
                     }

                     edge = edge.getTarget().getOutEdge();
                     continue;
                  }

                  sourcePoint = graph.getSourcePoint(edge);
                  path.add(sourcePoint);
                  path.addAll(graph.getEdgePointList(edge));
                  targetPoint = graph.getTargetPoint(edge);
                  samePoint = targetPoint.equals(sourcePoint);
                  break;
               }

               if (!samePoint) {
                  path.add(targetPoint);
               }

               // Every dummy of a chain walks back to the same first dummy, so each rebuilds the
               // same point list.
               graph.setEdgePath(layer.getRepresentativeEdge(), path);
            }

            cursor.advance();
            if (!altMode) {
               continue;
            }
         }

         // Dummies are removed only after the first pass has finished following edges through
         // them.
         cursor = graph.getNodeCursor();
         pendingRemoval = false;
         break;
      }

      // second pass: remove the dummy nodes
      while(true) {
         if (pendingRemoval) {
            if (kind == dummyKind) {
               graph.remove(cursor.current());
            }

            cursor.advance();
            if (!altMode) {
               pendingRemoval = false;
               continue;
            }
         } else if (cursor.isValid()) {
            // The kind is read first; the pendingRemoval step then removes the node if the kind is
            // 1 and advances the cursor.
            kind = options.layerOf(cursor.current()).getKind();
            dummyKind = 1;
            pendingRemoval = true;
            continue;
         }

         return;
      }
   }

   /**
    * Extends the in-edge over node. It gains the in-edge's target point, the out-edge's source
    * point when that differs, and all bends of the out-edge, then takes the out-edge's port offset
    * and target. Example: an in-edge ending at (5,10) and an out-edge starting at (5,10) with bend
    * (5,20) add (5,10) and (5,20).
    */
   public void rerouteChain(GraphLayoutBase graph, ChainList layers, Node node, LayoutOptions options, SplitStrategy strategy) {
      boolean altMode = HierarchicLayouter.mode != 0;

      Edge inEdge = node.getInEdge();
      Edge outEdge = node.getOutEdge();
      EdgeLayout inLayout = graph.edgePath(inEdge);
      EdgeLayout outLayout = graph.edgePath(outEdge);
      Point inTarget = graph.getTargetPoint(inEdge);
      inLayout.addPoint(inTarget.x, inTarget.y);
      Point outSource = graph.getSourcePoint(outEdge);
      if (outSource.x != inTarget.x || outSource.y != inTarget.y) {
         inLayout.addPoint(outSource.x, outSource.y);
      }

      for(int i = 0; i < outLayout.pointCount(); ++i) {
         Point point = outLayout.pointAt(i);
         inLayout.addPoint(point.x, point.y);
         if (altMode) {
            return;
         }

         if (altMode) {
            break;
         }
      }

      inLayout.setPortOffset(outLayout.getPortOffset());
      // The in-edge is moved to the out-edge's target before node is removed, so it no longer ends
      // at node by then.
      graph.reconnectEdge(inEdge, inEdge.getSource(), outEdge.getTarget());
      graph.detachEdge(outEdge);
      graph.remove(node);
   }

   /**
    * Returns null without changes when the span is one layer or less. Otherwise it returns the new
    * segments in order when collect is true, and null when it is false. Example: source layer 2
    * and target layer 5 give dummies on layers 3 and 4 and three segments. layers.get(i) is
    * indexed by layer index.
    */
   public EdgeList insertDummyNodes(GraphLayoutBase graph, Edge edge, ChainList layers, LayoutOptions options, SplitStrategy strategy, boolean collect) {
      boolean altMode = HierarchicLayouter.mode != 0;
      Layer sourceLayer = options.layerOf(edge.getSource());
      Layer targetLayer = options.layerOf(edge.getTarget());
      Container container = options.getContainerOf(edge);
      if (sourceLayer.getLayerIndex() + 1 >= targetLayer.getLayerIndex()) {
         return null;
      } else {
         EdgeList created = null;
         if (collect) {
            created = new EdgeList();
         }

         // When this option exists, each dummy gets a sort key: the source layer's key if the
         // option is true for this edge, otherwise the target layer's key. The two are swapped
         // when the container is reversed. Without the option, createNode is called with no key.
         DataProvider assignToSourceLane = graph.getOption("com.yworks.yfiles.bpmn.layout.BpmnLayouter.ASSIGN_DUMMIES_TO_SOURCE_LANE");
         Node previous = edge.getSource();

         for(int i = sourceLayer.getLayerIndex() + 1; i < targetLayer.getLayerIndex(); ++i) {
            Node dummy;
            placement: {
               if (assignToSourceLane != null) {
                  if (assignToSourceLane.getBoolean(edge)) {
                     dummy = strategy.createNodeAt(layers.get(i), edge, container.isReversed() ? targetLayer.getSortKey() : sourceLayer.getSortKey());
                     if (!altMode) {
                        break placement;
                     }
                  }

                  dummy = strategy.createNodeAt(layers.get(i), edge, container.isReversed() ? sourceLayer.getSortKey() : targetLayer.getSortKey());
                  if (altMode) {
                     dummy = strategy.createNode(layers.get(i), edge);
                  }
               } else {
                  dummy = strategy.createNode(layers.get(i), edge);
               }
            }

            boolean isLast = false;
            // Only the segment leaving the original source is flagged first, and only the closing
            // segment below is flagged last.
            boolean isFirst = previous == edge.getSource();
            Edge segment = strategy.splitEdge(previous, dummy, edge, isFirst, isLast);
            if (created != null) {
               created.add(segment);
            }

            previous = dummy;
            if (altMode) {
               break;
            }
         }

         boolean isFirst = false;
         boolean isLast = true;
         Edge lastSegment = strategy.splitEdge(previous, edge.getTarget(), edge, isFirst, isLast);
         if (created != null) {
            created.add(lastSegment);
         }

         // A fixed edge is released once it has been split.
         if (graph.isFixed(edge)) {
            graph.releaseEdge(edge);
         }

         return created;
      }
   }
}
