/*
 * Assigns each node of a graph an integer layer by first reversing edges that close cycles,
 * recording them in the caller's list, and then computing layer numbers into a node map. The
 * layout entry point runs once per connected component, writing all of them into the same map and
 * returning the largest layer result. In compound mode, parallel edges are folded into one
 * weighted representative before cycles are searched; otherwise back edges found by CycleDetector
 * are reversed one by one. Each assignLayers call stores the edge-weight map in a field that
 * assignLayerNumbers, longestPathLayering and balanceLayers read later, so those helpers depend on
 * a prior assignLayers call. A longest-path layering and a balancing pass that lifts nodes to
 * higher layers are offered too.
 */
package com.velmetia.layout;

import com.velmetia.obf.partition.ComponentCounter;
import com.velmetia.obf.partition.CycleDetector;
import com.velmetia.obf.partition.GraphReducer;
import com.velmetia.obf.partition.LayerUtils;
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
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.layout2.Accumulator;
import com.velmetia.layout2.Layerer;
import com.velmetia.layout2.LayoutOptions;
import com.velmetia.layout2.PhaseRunner;
import com.velmetia.obf.util.ArrayWrappers;
import com.velmetia.obf.util.ContourGroup;
import com.velmetia.obf.util.CountedLoop;
import com.velmetia.obf.util.Log;

import java.util.HashSet;
import java.util.Set;

public class LayerAssigner implements LayerAssigner2, Layerer {
   /**
    * Passed unchanged to LayerUtils.computeLayers as its span limit; it stays Long.MAX_VALUE
    * unless setMaxSpan changes it.
    */
   private long maxSpan = Long.MAX_VALUE;
   /**
    * Set by every assignLayers call and read by the layering helpers afterwards, so it holds the
    * weights of the most recent call.
    */
   protected DataMap2 edgeWeights;
   /**
    * Key under which assignLayer looks up the weight provider; null means layering runs without
    * one.
    */
   protected Object weightKey;
   /**
    * Selects the folding reversal in runAcyclicPhase and makes assignLayers create the two maps
    * that step needs.
    */
   private boolean compound;

   public LayerAssigner() {
      this(null);
   }

   public LayerAssigner(Object weightKey) {
      this.weightKey = weightKey;
   }

   public boolean isCompound() {
      return compound;
   }

   public void setCompound(boolean compound) {
      this.compound = compound;
   }

   public long getMaxSpan() {
      return maxSpan;
   }

   public void setMaxSpan(long maxSpan) {
      this.maxSpan = maxSpan;
   }

   /**
    * With a null weightKey no provider is looked up and null is passed as the weight map.
    */
   public int assignLayer(GraphLayoutBase layout, NodeMap layerMap, EdgeList reversedEdges) {
      return weightKey != null ? this.assignLayers(layout, layerMap, reversedEdges, layout.getDataProvider(weightKey)) : this.assignLayers(layout, layerMap, reversedEdges, null);
   }

   public int assignLayers(GraphLayoutBase layout, NodeMap layerMap, EdgeList reversedEdges, DataMap2 edgeWeights) {
      int flag = AbstractLayout.flag;
      this.edgeWeights = edgeWeights;
      NodeMap layerBoundaries = null;
      EdgeMap layerEdges = null;
      boolean compoundMode = this.isCompound();
      // Both maps exist only in compound mode; they are shared across all components and released
      // after the loop.
      if (compoundMode) {
         layerBoundaries = layout.createNodeMap();
         layerEdges = layout.createEdgeMap();
         if (flag != 0) {
            layerBoundaries = null;
            layerEdges = null;
         }
      }

      // components receives a component index per node and count is the number of components;
      // parts is given each index in turn.
      NodeMap components = layout.createNodeMap();
      int count = ComponentCounter.count(layout, components);
      CountedLoop parts = new CountedLoop(layout, components);
      int maxlayer = 0;
      int part = 0;

      while(true) {
         if (part < count) {
            parts.setIteration(new Integer(part));
            Log.log(this, "Make acyclic");
            this.runAcyclicPhase(layout, reversedEdges, layerBoundaries, layerEdges);
            Log.log(this, "Assign layers");
            // Every component writes into the same layerMap, and the result is the maximum over
            // components, e.g. components giving 3 and 5 return 5.
            int layers = this.assignLayerNumbers(layout, layerMap);
            maxlayer = Math.max(maxlayer, layers);
            Log.log(this, "done");
            ++part;
            if (flag != 0) {
               break;
            }
            if (flag == 0) {
               continue;
            }
         }

         // Finishing parts and disposing the component map happens once, after the last index.
         parts.finish();
         layout.disposeNodeMap(components);
         break;
      }

      if (compoundMode) {
         layout.disposeEdgeMap(layerEdges);
         layout.disposeNodeMap(layerBoundaries);
      }

      return maxlayer;
   }

   /**
    * Exactly one of the two reversal strategies runs: folding in compound mode, plain back-edge
    * reversal otherwise.
    */
   private void runAcyclicPhase(GraphLayoutBase graph, EdgeList reversedEdges, NodeMap layerBoundaries, EdgeMap layerEdges) {
      if (this.isCompound()) {
         this.reverseCycleEdges(graph, reversedEdges, layerBoundaries, layerEdges);
         if (AbstractLayout.flag == 0) {
            return;
         }
      }

      this.breakCycles(graph, reversedEdges);
   }

   // Folds parallel edges into the first edge between the same two nodes (summing their weights),
   // hides the folded edges while cycles are searched, then reverses every edge whose
   // representative lies on a cycle.
   private void reverseCycleEdges(GraphLayoutBase graph, EdgeList reversedEdges, NodeMap layerBoundaries, EdgeMap layerEdges) {
      int flag = AbstractLayout.flag;
      // With fewer than two nodes or fewer than two edges nothing is reversed.
      if (graph.nodeCount() >= 2 && graph.edgeCount() >= 2) {
         ContourGroup boundaryGroup = new ContourGroup(graph);
         NodeCursor stepOne = graph.nodes();

         outer:
         while(true) {
            boolean cond = stepOne.valid();

            inner:
            while(cond) {
               Node v = stepOne.node();
               EdgeCursor edges = v.outEdges();

               while(edges.valid()) {
                  Edge w = edges.edge();
                  cond = w.isSelfLoop();
                  if (flag != 0) {
                     continue inner;
                  }

                  merged: {
                     if (cond) {
                        // Self-loops go into boundaryGroup and never get a representative or a
                        // weight.
                        boundaryGroup.add(w);
                        if (flag == 0) {
                           break merged;
                        }
                     }

                     // layerBoundaries maps a target node to the last edge recorded into it; since
                     // all out-edges of v are scanned together, an entry whose source is v means w
                     // is parallel to it.
                     Edge source = (Edge)layerBoundaries.get(w.target());
                     if (source != null && source.source() == v) {
                        // The representative accumulates weight, e.g. three edges a to b give it
                        // 1, then 2, then 3, since edgeWeight returns 1.0.
                        layerEdges.setWeight(source, layerEdges.getWeight(source) + this.edgeWeight(w));
                        layerEdges.set(w, source);
                        boundaryGroup.add(w);
                        if (flag != 0) {
                           layerBoundaries.set(w.target(), w);
                           layerEdges.setWeight(w, this.edgeWeight(w));
                        }
                     } else {
                        // A new representative overwrites any entry left by an earlier source node
                        // for the same target.
                        layerBoundaries.set(w.target(), w);
                        layerEdges.setWeight(w, this.edgeWeight(w));
                     }
                  }

                  edges.next();
                  if (flag != 0) {
                     break;
                  }
               }

               stepOne.next();
               if (flag == 0) {
                  continue outer;
               }
               break;
            }

            Set outEdgesOfPredecssorEdges = new HashSet();
            // Cycle edges are flagged into the set through SetFlags, with layerEdges passed
            // alongside; boundaryGroup is finished only after this search.
            CycleDetector.findCycleEdges(graph, new LayerAssigner.SetFlags(outEdgesOfPredecssorEdges), layerEdges);
            boundaryGroup.finish();
            EdgeCursor stepTwo = graph.edges();

            while(stepTwo.valid()) {
               Edge edge = stepTwo.edge();
               // A folded edge is reversed when its representative is flagged, so all parallel
               // edges between two nodes turn together and stay parallel.
               if (outEdgesOfPredecssorEdges.contains(edge) || outEdgesOfPredecssorEdges.contains(layerEdges.get(edge))) {
                  graph.reverseEdge(edge);
                  reversedEdges.add(edge);
               }

               stepTwo.next();
               if (flag != 0) {
                  break;
               }
            }

            return;
         }
      }
   }

   /**
    * Constant 1.0 per edge, so a representative's folded weight equals its number of parallel
    * edges; being protected, it can be overridden.
    */
   protected double edgeWeight(Edge edge) {
      return 1.0;
   }

   /**
    * Single-pass variant for a plain graph, without splitting into components or compound folding.
    */
   public int assignLayers(Graph g, NodeMap layerMap, EdgeList reversedEdges, DataMap2 edgeWeights) {
      this.edgeWeights = edgeWeights;
      Log.log(this, "Make acyclic");
      this.makeAcyclic(g, reversedEdges);
      Log.log(this, "Assign layers");
      int maxlayer = this.assignLayerNumbers(g, layerMap);
      Log.log(this, "done");
      return maxlayer;
   }

   public void breakCycles(GraphLayoutBase subgraph, EdgeList reversedEdges) {
      this.makeAcyclic(subgraph, reversedEdges);
   }

   /**
    * Reverses each edge that CycleDetector marks as a back edge and appends it to reversedEdges,
    * so the caller can restore directions later.
    */
   public void makeAcyclic(Graph g, EdgeList reversedEdges) {
      int flag = AbstractLayout.flag;
      // The flag array is sized by edgeCapacity so every edge index fits.
      EdgeMap backEdges = ArrayWrappers.wrap(new boolean[g.edgeCapacity()]);
      CycleDetector.findBackEdges(g, backEdges);
      EdgeCursor ec = g.edges();

      while(ec.valid()) {
         Edge e = ec.edge();
         if (backEdges.hasFlag(e)) {
            g.reverseEdge(e);
            reversedEdges.add(e);
         }

         ec.next();
         if (flag != 0) {
            break;
         }
      }

   }

   /**
    * Delegates to LayerUtils with the stored weights and maxSpan; its return value is passed
    * through as the layer result.
    */
   public int assignLayerNumbers(Graph g, NodeMap layerMap) {
      return LayerUtils.computeLayers(g, layerMap, this.edgeWeights, null, this.maxSpan);
   }

   /**
    * Longest-path layering: each node starts at 0 and pushes every successor to at least its own
    * layer plus the edge's integer weight.
    */
   public int longestPathLayering(Graph g, NodeMap layerMap) {
      int flag = AbstractLayout.flag;
      // A target's layer is final only if all its predecessors were handled before it, so the
      // reversed order of guide matters.
      NodeList guide = GraphReducer.reduce(g);
      guide.reverse();
      NodeCursor nc = guide.nodes();

      while(nc.valid()) {
         layerMap.setInt(nc.node(), 0);
         nc.next();
         if (flag != 0) {
            break;
         }
      }

      int maxLayer = 0;
      nc = guide.nodes();

      int lhs;
      int rhs;
      label62:
      while(true) {
         label60: {
            if (nc.valid()) {
               Node v = nc.node();
               int hlayer = layerMap.getInt(v);
               lhs = hlayer;
               rhs = maxLayer;
               if (flag == 0) {
                  if (lhs > rhs) {
                     maxLayer = hlayer;
                  }

                  EdgeCursor outgoing = v.outEdges();

                  while(true) {
                     if (outgoing.valid()) {
                        Edge ee = outgoing.edge();
                        // Relaxation reads edgeWeights as ints, so the field must hold a map from
                        // a prior assignLayers call.
                        lhs = hlayer + this.edgeWeights.getInt(ee);
                        rhs = layerMap.getInt(ee.target());
                        if (flag != 0) {
                           break;
                        }

                        if (lhs > rhs) {
                           layerMap.setInt(ee.target(), hlayer + this.edgeWeights.getInt(ee));
                        }

                        outgoing.next();
                        if (flag == 0) {
                           continue;
                        }
                     }

                     nc.next();
                     if (flag != 0) {
                        break label60;
                     }
                     continue label62;
                  }
               }
               break;
            }
         }

         // Returns the highest layer plus one, e.g. a chain a to b to c with weight 1 gives layers
         // 0, 1, 2 and returns 3.
         lhs = maxLayer;
         rhs = 1;
         break;
      }

      return lhs + rhs;
   }

   /**
    * Moves nodes to higher layers, walking from layer layers-1 down to 0, where every value in
    * layerMap must lie in 0..layers for the buckets.
    */
   protected void balanceLayers(Graph g, NodeMap layerMap, int layers) {
      int flag = AbstractLayout.flag;
      EdgeList2[] nodesOnLayer = new EdgeList2[layers + 1];
      int li = 0;

      while(true) {
         if (li <= layers) {
            nodesOnLayer[li] = new EdgeList2();
            ++li;
            if (flag != 0) {
               break;
            }
            if (flag == 0) {
               continue;
            }
         }

         NodeCursor itr = g.nodes();

         while(itr.valid()) {
            // Nodes are bucketed once by their starting layer; a node moved later is not
            // rebucketed.
            nodesOnLayer[layerMap.getInt(itr.node())].append(itr.node());
            itr.next();
            if (flag != 0) {
               break;
            }
         }

         li = layers - 1;
         break;
      }

      label65:
      while(true) {
         // current starts at li so the loop stops once li drops below 0; inside, current is reused
         // for in-degree.
         int current = li;
         while(current >= 0) {
            PathCursor pc = nodesOnLayer[li].cursor();

            while(true) {
               if (pc.valid()) {
                  Node v = (Node)pc.current();
                  current = v.inDegree();
                  if (flag != 0) {
                     break;
                  }

                  handled: {
                     if (current != 0) {
                        // The highest allowed layer is the minimum over out-edges of target layer
                        // minus weight, capped at layers; with no out-edges it stays layers.
                        int maxLayer = layers;
                        EdgeCursor in = v.outEdges();

                        while(in.valid()) {
                           Edge ee = in.edge();
                           maxLayer = Math.min(maxLayer, layerMap.getInt(ee.target()) - this.edgeWeights.getInt(ee));
                           in.next();
                           if (flag != 0) {
                              break handled;
                           }

                           if (flag != 0) {
                              break;
                           }
                        }

                        // Example: v on layer 1, in-degree 1, one out-edge of weight 1 to a node
                        // on layer 4 gives min(layers, 3) = 3, so v moves to 3.
                        if (maxLayer > layerMap.getInt(v) && v.inDegree() >= v.outDegree()) {
                           layerMap.setInt(v, maxLayer);
                        }
                     }

                     pc.next();
                  }

                  if (flag == 0) {
                     continue;
                  }
               }

               --li;
               if (flag != 0) {
                  return;
               }
               continue label65;
            }
         }

         return;
      }
   }

   /**
    * Runs the layering through a PhaseRunner built around this assigner.
    */
   public void assignLayers(GraphLayoutBase graph, Accumulator accumulator, LayoutOptions options) {
      LayerAssigner reducedGraphLayerer = this;
      PhaseRunner reducedGraphLayer = new PhaseRunner(reducedGraphLayerer);
      reducedGraphLayer.run(graph, accumulator, options);
   }

   // Edge map that only records boolean flags, backed by a set of flagged elements.
   private static final class SetFlags implements EdgeMap {
      /**
       * The caller's set itself, stored by reference; the caller reads the flags from it after the
       * search.
       */
      private final Set marked;

      SetFlags(Set marked) {
         this.marked = marked;
      }

      public Object get(Object key) {
         throw new UnsupportedOperationException();
      }

      public void set(Object key, Object value) {
         throw new UnsupportedOperationException();
      }

      /**
       * True adds the element and false removes it, so flagging twice leaves one entry.
       */
      public void setBool(Object elem, boolean value) {
         if (value) {
            this.marked.add(elem);
            if (AbstractLayout.flag == 0) {
               return;
            }
         }

         this.marked.remove(elem);
      }

      public boolean getBool(Object elem) {
         return this.marked.contains(elem);
      }

      public void setDouble(Object k, double weight) {
         throw new UnsupportedOperationException();
      }

      public double getDouble(Object k) {
         throw new UnsupportedOperationException();
      }

      public void setInt(Object k, int rank) {
         throw new UnsupportedOperationException();
      }

      public int getInt(Object k) {
         throw new UnsupportedOperationException();
      }
   }
}
