/*
 * Orders the nodes inside each layer of a layered graph so that fewer edges cross. orderLayers is
 * the entry point. It builds one chain per layer and adds a temporary dummy node for each
 * same-layer edge. It then seeds an order by depth-first traversal and repeatedly sweeps the
 * layers both ways, sorting each layer by the average or median position of its neighbours and
 * swapping adjacent nodes, and it keeps the positions with the lowest crossing count that pairCost
 * reports. The helpers share their state through instance fields (chains, nodePositions,
 * nodeChainIndex, per-edge type and weight arrays, scratch lists), which orderLayers allocates
 * first and nulls in its finally block, so the helpers can only run inside an orderLayers call.
 * Optional constraints, fixed slot priorities and an ordering listener can block swaps, bias
 * scores and re-sort chains.
 */
package com.velmetia.obf.layout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.ChainLink;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.PointList;
import com.velmetia.layout2.SortKey;
import com.velmetia.obf.algo.AbortHandler;
import com.velmetia.obf.algo.DepthFirstSearch;
import com.velmetia.obf.util.ComparisonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * A single instance cannot serve two overlapping orderLayers calls, because both calls would share
 * the same working fields and one would null them under the other.
 */
public class LayerOrderer implements NodeOrderer {
   /**
    * Upper bound on the restart rounds that orderLayers runs after its first search. The loop also
    * stops early when the time budget is used up or the crossing cost reaches zero.
    */
   private int iterations = 50;
   /**
    * When false, orderLayers, randomizeLayer and the per-layer sweeps skip the adjacent-swap
    * refinement and rely on score sorting alone.
    */
   private boolean enabled = true;
   /**
    * Lets the swap refinement run even while the ordering listener reports itself active. Without
    * it, an active listener turns the refinement off in randomizeLayer and in the two sweep
    * methods.
    */
   private boolean alwaysRelayout = false;
   /**
    * Sorts nodes in ascending order of nodeScores. A new one is created in each orderLayers call,
    * around the score array of that call.
    */
   private Comparator scoreComparator;
   /**
    * Wall-clock milliseconds that orderLayers may spend on restarts, measured with
    * System.currentTimeMillis. It is checked only between restarts, so the last searchBest can run
    * past it.
    */
   private long timeBudget = 10000L;
   /**
    * Scoring rule for the sweeps: MODE_OFF (0) scores a node by the average of its neighbour
    * positions, MODE_ON (1) by their weighted median.
    */
   private byte mode = 0;
   /**
    * Score per node, indexed by node index. The sweeps, the shuffle and the restarts write it, and
    * ScoreComparator reads it.
    */
   private float[] nodeScores;
   /**
    * Scratch buffer for medianPosition, sized to the largest node degree plus two.
    */
   private float[] scratchScores;
   /**
    * Reordering buffer for sortChain and applyOrder, sized to the graph's node capacity so that
    * any chain fits.
    */
   private Node[] nodeBuffer;
   /**
    * Per-node score multipliers computed by the constraints; used only when constraints are
    * present.
    */
   private int[] scaleFactors;
   /**
    * Per-node additive score offsets, used together with scaleFactors.
    */
   private int[] offsets;
   /**
    * One reusable list cell per edge index. pairCost's sweeps move these cells between the
    * open-edge lists, and a null info on a cell means that edge is not currently open.
    */
   private ChainLink[] nodeLinks;
   /**
    * Open-edge lists for pairCost. A holds edges opened from the lower chain that the upper chain
    * must close, and B holds the reverse. C and D hold dummy partner edges for the upper and lower
    * side.
    */
   private PointList tmpSetA;
   private PointList tmpSetB;
   private PointList tmpSetC;
   private PointList tmpSetD;
   /**
    * Type code per edge, starting at FLAG_UNSET (-2). Values -1 to 1 nudge scores by 0.3 and,
    * after adding 2, select a slot in penaltyCounts.
    */
   private byte[] edgeTypesA;
   private byte[] edgeTypesB;
   /**
    * Weight per edge. Each unit adds 0.01 to scores, and weights break ties in the crossing
    * counts; zero means unweighted.
    */
   private int[] edgeWeightsA;
   private int[] edgeWeightsB;
   /**
    * Edge type codes stored in edgeTypesA and edgeTypesB. Adding 2 maps LEFT, NONE and RIGHT to
    * penaltyCounts slots 1 to 3 and UNSET to slot 0.
    */
   static final byte FLAG_LEFT = (byte) -1;
   static final byte FLAG_NONE = (byte) 0;
   static final byte FLAG_RIGHT = (byte) 1;
   static final byte FLAG_UNSET = (byte) -2;
   /**
    * Edge orders built by ComparatorFactory in orderLayers. The forward and backward orders drive
    * totalCost's edge sort. The left-to-right and right-to-left orders sort out-edges and in-edges
    * before swap passes.
    */
   private Comparator forwardComparator;
   private Comparator backwardComparator;
   private Comparator leftToRightComparator;
   private Comparator rightToLeftComparator;
   /**
    * The pair that totalCost hands to setComparators; orderLayers sets them to the forward and
    * backward orders.
    */
   private Comparator primaryComparator;
   private Comparator secondaryComparator;
   /**
    * Graph of the running call. It is set during orderLayers setup and cleared in its finally
    * block.
    */
   private GraphLayoutBase graph;
   /**
    * One node list per layer in the current order. orderLayers writes the lists back into the
    * layers at the end.
    */
   private PointList[] chains;
   /**
    * Layer index of each real node. A dummy node holds -(layer + 1), so any negative value marks a
    * dummy; for example, -3 is a dummy on layer 2.
    */
   private int[] nodeChainIndex;
   /**
    * Current position of each node inside its chain, counting from 0. Dummies hold -1.
    */
   private int[] nodePositions;
   /**
    * Slot index of each node as loaded by assignFixedNodes, or -1 for a free node. The field is
    * null when no slots apply.
    */
   int[] nodePriorities;
   /**
    * Per-chain factor used to scale the scores of free nodes. assignFixedNodes sets every entry to
    * the largest slot index.
    */
   int[] chainPriorities;
   /**
    * Orders chains by nodePriorities. It is non-null only when assignFixedNodes found usable
    * slots.
    */
   Comparator priorityComparator;
   /**
    * Optional constraint set taken from the graph's data provider. It can block swaps, and it
    * supplies a comparator, score bounds and a cleanup step.
    */
   private ConstraintSet constraints;
   private Comparator constraintComparator;
   /**
    * Ordering listener taken from the graph's data provider. While active, it limits swaps to
    * nodes of one group and may adjust scores.
    */
   private OrderingListener listener;
   /**
    * NodeInfo per node index. It is filled only while the listener is active, so that the swap
    * checks can compare groups and types.
    */
   private NodeInfo[] nodeInfos;
   /**
    * The two values that setMode accepts.
    */
   public static final byte MODE_OFF = 0;
   public static final byte MODE_ON = 1;
   private static final int SIDE_LEFT = 0;
   private static final int SIDE_RIGHT = 1;
   private static final int SIDE_BOTH = 2;
   /**
    * Counts, per node, the edges that leftCost or rightCost opened, indexed by edge type plus 2.
    * It is reset at the start of each node.
    */
   final int[] penaltyCounts = new int[4];
   /**
    * Bits of the byte returned by the swap passes: 1 when a swapped node has out-edges, 2 when one
    * has in-edges, and 4 when a swap cut crossings.
    */
   private static final byte CHANGED_MASK = (byte) 3;
   private static final byte CHANGED_LEFT = (byte) 1;
   private static final byte CHANGED_RIGHT = (byte) 2;
   private static final byte CHANGED_SWAP = (byte) 4;

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public void setAlwaysRelayout(boolean alwaysRelayout) {
      this.alwaysRelayout = alwaysRelayout;
   }

   public boolean isAlwaysRelayout() {
      return this.alwaysRelayout;
   }

   /**
    * Any value other than MODE_OFF or MODE_ON throws IllegalArgumentException and leaves the
    * current mode unchanged.
    */
   public void setMode(byte mode) {
      if (mode != MODE_OFF && mode != MODE_ON) {
         throw new IllegalArgumentException();
      } else {
         this.mode = mode;
      }
   }

   public byte getMode() {
      return this.mode;
   }

   public long getTimeBudget() {
      return this.timeBudget;
   }

   public int getIterations() {
      return this.iterations;
   }

   /**
    * Read by the next orderLayers call. A count of zero or less skips the restart loop, leaving
    * only the first search.
    */
   public void setIterations(int iterations) {
      this.iterations = iterations;
   }

   /**
    * Milliseconds. A budget of zero or less skips all restarts, because the elapsed time is never
    * below it.
    */
   public void setTimeBudget(long timeBudget) {
      this.timeBudget = timeBudget;
   }

   /**
    * Allocates the two pairs of per-edge type and weight arrays and presets the types to
    * FLAG_UNSET. The arrays are sized to the edge count at call time, which already includes the
    * dummy edges. They are handed to ComparatorFactory.fromLayout together with the positions and
    * chain indices. The returned factory builds the edge comparators, and this instance keeps the
    * arrays for scoring and crossing counts.
    */
   private ComparatorFactory createEdgeState(GraphLayoutBase graph, Layer layers, LayoutContext context, int[] positions, int[] chainIndices) {
      this.edgeTypesA = new byte[graph.edgeCount()];
      Arrays.fill(this.edgeTypesA, (byte) -2);
      this.edgeWeightsA = new int[graph.edgeCount()];
      this.edgeTypesB = new byte[graph.edgeCount()];
      Arrays.fill(this.edgeTypesB, (byte) -2);
      this.edgeWeightsB = new int[graph.edgeCount()];
      return ComparatorFactory.fromLayout(graph, layers, context, chainIndices, positions, this.edgeTypesA, this.edgeWeightsA, this.edgeTypesB, this.edgeWeightsB, (byte) 1, (byte) 0);
   }

   /**
    * Gives each node a random integer score in nodeScores, then sorts all edges by the scores of
    * their end nodes. This way runOrdering's traversal reaches neighbours in a random order.
    */
   private void shuffleNodes(Graph graph, RandomSource random) {
      int state = LayoutConfig.state;
      NodeCursor cursor = graph.nodes();

      while (cursor.ok()) {
         this.nodeScores[cursor.node().index()] = (float) random.nextInt();
         cursor.next();
         if (state != 0) {
            return;
         }

         if (state != 0) {
            break;
         }
      }

      // The first comparator orders edges by their source node's score, the second by their target
      // node's score. Both cast the float score to int before comparing.
      graph.sortEdges(new Comparator() {
         private final LayerOrderer owner;

         {
            this.owner = LayerOrderer.this;
         }

         public int compare(Object o1, Object o2) {
            return ComparisonUtil.compare((int) getScores(this.owner)[((Edge) o1).source().index()], (int) getScores(this.owner)[((Edge) o2).source().index()]);
         }
      }, new Comparator() {
         private final LayerOrderer owner;

         {
            this.owner = LayerOrderer.this;
         }

         public int compare(Object o1, Object o2) {
            return ComparisonUtil.compare((int) getScores(this.owner)[((Edge) o1).target().index()], (int) getScores(this.owner)[((Edge) o2).target().index()]);
         }
      });
   }

   // Sum of the crossing costs of all neighbouring chains.
   private int totalCost() {
      int state = LayoutConfig.state;
      // Every node's edges are sorted with the forward and backward orders first, because
      // pairCost's sweeps walk each node's edges in list order.
      this.setComparators(this.graph, this.primaryComparator, this.secondaryComparator);
      int cost = 0;
      // Pairs are visited from the last chain down, comparing chain i-1 against chain i. With one
      // chain or none the loop adds nothing and the cost is 0.
      int index = this.chains.length - 1;

      do {
         if (index <= 0) {
            break;
         }

         cost += this.pairCost(this.chains[index - 1], this.chains[index]);
         --index;
      } while (state == 0);

      return cost;
   }

   /**
    * Walks the upper and lower chain in step, alternating one upper node (its out-edges, through
    * leftCost) with one lower node (its in-edges, through rightCost). The four open-edge lists
    * start empty on each call and are shared by both cost methods, so an edge opened from one side
    * is closed from the other.
    */
   private int pairCost(PointList upper, PointList lower) {
      int state = LayoutConfig.state;
      ChainLink upperCell = upper.firstCell();
      ChainLink lowerCell = lower.firstCell();
      this.tmpSetA.clear();
      this.tmpSetB.clear();
      this.tmpSetC.clear();
      this.tmpSetD.clear();
      int cost = 0;

      while (true) {
         ChainLink pending = null;
         int draining;
         if (upperCell != null) {
            pending = lowerCell;
            if (state == 0) {
               // While both chains still have a node, both nodes are costed and both cursors
               // advance.
               if (pending != null) {
                  cost = cost + this.leftCost((Node) upperCell.getInfo(), this.tmpSetA, this.tmpSetC, this.tmpSetB)
                        + this.rightCost((Node) lowerCell.getInfo(), this.tmpSetB, this.tmpSetD, this.tmpSetA);
                  upperCell = upperCell.succ();
                  lowerCell = lowerCell.succ();
                  if (state == 0) {
                     continue;
                  }

                  draining = 0;
               } else {
                  draining = 0;
               }
            } else {
               draining = 1;
            }
         } else {
            draining = 0;
         }

         // Drain phase: the remaining upper nodes go through leftCost first, then the remaining
         // lower nodes through rightCost.
         while (true) {
            if (draining != 0) {
               if (pending != null) {
                  cost += this.leftCost((Node) upperCell.getInfo(), this.tmpSetA, this.tmpSetC, this.tmpSetB);
                  upperCell = upperCell.succ();
                  if (state != 0) {
                     return cost;
                  }

                  if (state == 0) {
                     draining = 0;
                     continue;
                  }
               }

               int result;
               while (lowerCell != null) {
                  result = cost + this.rightCost((Node) lowerCell.getInfo(), this.tmpSetB, this.tmpSetD, this.tmpSetA);
                  if (state != 0) {
                     return result;
                  }

                  cost = result;
                  lowerCell = lowerCell.succ();
                  if (state != 0) {
                     break;
                  }
               }

               result = cost;
               return result;
            }

            pending = upperCell;
            draining = 1;
         }
      }
   }

   // Crossings caused by the out-edges of the node against the edges still open in the sweep.
   private int leftCost(Node node, PointList ownOpen, PointList dummyOpen, PointList otherOpen) {
      int state = LayoutConfig.state;
      int position = this.nodePositions[node.index()];
      // Reset per node, so that the subtraction at the end only removes edges that this node
      // opened in this call.
      this.penaltyCounts[0] = this.penaltyCounts[1] = this.penaltyCounts[2] = this.penaltyCounts[3] = 0;
      int crossings = 0;
      Edge edge = node.firstOutEdge();

      while (edge != null) {
         int index;
         ChainLink cell = this.nodeLinks[index = edge.index()];
         advance: {
            counted: {
               // A null info means the sweep has not met this edge yet. It is opened here and
               // closed when the sweep reaches the node at its other end.
               if (cell.getInfo() == null) {
                  // For an edge into a dummy, the dummy's other incoming edge (next in its
                  // in-list, or previous if none follows) is opened on the dummy list. The
                  // same-layer edge is then tracked at the node on its far end.
                  if (this.nodeChainIndex[edge.target().index()] < 0) {
                     Edge neighbor = edge.nextInEdge() == null ? edge.prevInEdge() : edge.nextInEdge();
                     ChainLink neighborCell = this.nodeLinks[neighbor.index()];
                     dummyOpen.appendCell(neighborCell);
                     neighborCell.setInfo(neighbor);
                     if (state != 0) {
                        crossings += dummyOpen.size();
                        otherOpen.appendCell(cell);
                        cell.setInfo(edge);
                     }
                  } else {
                     // A normal edge crosses every dummy edge currently open on this side, and is
                     // then parked on the other side's list.
                     crossings += dummyOpen.size();
                     otherOpen.appendCell(cell);
                     cell.setInfo(edge);
                  }

                  // Counts the opened edge by its type, for example slot 1 for type -1 and slot 0
                  // for FLAG_UNSET.
                  ++this.penaltyCounts[this.edgeTypesA[index] + 2];
                  if (state == 0) {
                     break counted;
                  }
               }

               // Closing a dummy edge: each open dummy edge after it in the list crosses it.
               if (this.nodeChainIndex[edge.target().index()] < 0) {
                  dummyOpen.removeCell(cell);
                  cell.setInfo(null);
                  ChainLink next = cell.succ();

                  do {
                     if (next == null) {
                        break counted;
                     }

                     ++crossings;
                     next = next.succ();
                     if (state != 0) {
                        break advance;
                     }
                  } while (state == 0);
               }

               // Closing a normal edge that was opened earlier from the other chain.
               ownOpen.removeCell(cell);
               cell.setInfo(null);
               // A weighted edge counts one crossing per cell before it. It then adds every edge
               // still open on the other side and every open dummy edge.
               if (this.edgeWeightsA[index] > 0) {
                  ChainLink previous = cell.pred();

                  while (true) {
                     if (previous != null) {
                        ++crossings;
                        previous = previous.pred();
                        if (state == 0) {
                           if (state == 0) {
                              continue;
                           }

                           crossings = crossings + otherOpen.size() + dummyOpen.size();
                        }
                     } else {
                        crossings = crossings + otherOpen.size() + dummyOpen.size();
                     }

                     if (state != 0) {
                        break;
                     }

                     break counted;
                  }
               }

               // An unweighted edge only crosses earlier open edges whose source position is
               // greater than this node's, or, when its own type is set, whose type ranks above
               // its own.
               byte type = this.edgeTypesA[index];
               ChainLink previous = cell.pred();

               scan:
               while (true) {
                  int base;
                  int extra;
                  if (previous != null) {
                     Edge other;
                     base = this.nodePositions[(other = (Edge) previous.getInfo()).source().index()];
                     extra = position;
                     if (state == 0) {
                        if (base > extra || type != FLAG_UNSET && this.edgeTypesA[other.index()] > type) {
                           ++crossings;
                        }

                        previous = previous.pred();
                        if (state == 0) {
                           continue;
                        }

                        base = crossings;
                        extra = otherOpen.size() + dummyOpen.size();
                     }
                  } else {
                     base = crossings;
                     extra = otherOpen.size() + dummyOpen.size();
                  }

                  crossings = base + extra;
                  adjust: {
                     // Edges of the same type that this node opened were included in the open-list
                     // sizes above and are taken back out here. A type 0 edge subtracts
                     // penaltyCounts[2]; FLAG_UNSET subtracts nothing.
                     switch (type) {
                        case -1:
                           crossings -= this.penaltyCounts[1];
                           if (state != 0) {
                              break;
                           }

                           break scan;
                        case 0:
                           break;
                        case 1:
                           break adjust;
                        default:
                           break scan;
                     }

                     crossings -= this.penaltyCounts[2];
                     if (state == 0) {
                        break;
                     }
                  }

                  crossings -= this.penaltyCounts[3];
                  break;
               }
            }

            edge = edge.nextOutEdge();
         }

         if (state != 0) {
            break;
         }
      }

      return crossings;
   }

   // Crossings caused by the in-edges of the node against the edges still open in the sweep.
   private int rightCost(Node node, PointList ownOpen, PointList dummyOpen, PointList otherOpen) {
      int state = LayoutConfig.state;
      // Mirror of leftCost for the lower chain. It walks in-edges, compares source positions, uses
      // the B type and weight arrays, and opens dummy partners through their out-lists.
      int position = this.nodePositions[node.index()];
      this.penaltyCounts[0] = this.penaltyCounts[1] = this.penaltyCounts[2] = this.penaltyCounts[3] = 0;
      int crossings = 0;
      Edge edge = node.firstInEdge();

      while (edge != null) {
         int index;
         ChainLink cell = this.nodeLinks[index = edge.index()];
         advance: {
            counted: {
               if (cell.getInfo() == null) {
                  if (this.nodeChainIndex[edge.source().index()] < 0) {
                     Edge neighbor = edge.nextOutEdge() == null ? edge.prevOutEdge() : edge.nextOutEdge();
                     ChainLink neighborCell = this.nodeLinks[neighbor.index()];
                     dummyOpen.appendCell(neighborCell);
                     neighborCell.setInfo(neighbor);
                     if (state != 0) {
                        crossings += dummyOpen.size();
                        otherOpen.appendCell(cell);
                        cell.setInfo(edge);
                     }
                  } else {
                     crossings += dummyOpen.size();
                     otherOpen.appendCell(cell);
                     cell.setInfo(edge);
                  }

                  ++this.penaltyCounts[this.edgeTypesB[index] + 2];
                  if (state == 0) {
                     break counted;
                  }
               }

               if (this.nodeChainIndex[edge.source().index()] < 0) {
                  dummyOpen.removeCell(cell);
                  cell.setInfo(null);
                  ChainLink next = cell.succ();

                  do {
                     if (next == null) {
                        break counted;
                     }

                     ++crossings;
                     next = next.succ();
                     if (state != 0) {
                        break advance;
                     }
                  } while (state == 0);
               }

               ownOpen.removeCell(cell);
               cell.setInfo(null);
               if (this.edgeWeightsB[index] > 0) {
                  ChainLink previous = cell.pred();

                  while (true) {
                     if (previous != null) {
                        ++crossings;
                        previous = previous.pred();
                        if (state == 0) {
                           if (state == 0) {
                              continue;
                           }

                           crossings += otherOpen.size() + dummyOpen.size();
                        }
                     } else {
                        crossings += otherOpen.size() + dummyOpen.size();
                     }

                     if (state != 0) {
                        break;
                     }

                     break counted;
                  }
               }

               byte type = this.edgeTypesB[index];
               ChainLink previous = cell.pred();

               scan:
               while (true) {
                  int base;
                  int extra;
                  if (previous != null) {
                     Edge other;
                     base = this.nodePositions[(other = (Edge) previous.getInfo()).target().index()];
                     extra = position;
                     if (state == 0) {
                        if (base > extra || type != FLAG_UNSET && this.edgeTypesB[other.index()] > type) {
                           ++crossings;
                        }

                        previous = previous.pred();
                        if (state == 0) {
                           continue;
                        }

                        base = crossings;
                        extra = otherOpen.size() + dummyOpen.size();
                     }
                  } else {
                     base = crossings;
                     extra = otherOpen.size() + dummyOpen.size();
                  }

                  crossings = base + extra;
                  adjust: {
                     switch (type) {
                        case -1:
                           crossings -= this.penaltyCounts[1];
                           if (state != 0) {
                              break;
                           }

                           break scan;
                        case 0:
                           break;
                        case 1:
                           break adjust;
                        default:
                           break scan;
                     }

                     crossings -= this.penaltyCounts[2];
                     if (state == 0) {
                        break;
                     }
                  }

                  crossings -= this.penaltyCounts[3];
                  break;
               }
            }

            edge = edge.nextInEdge();
         }

         if (state != 0) {
            break;
         }
      }

      return crossings;
   }

   /**
    * Runs optimizeRange over all chains, first to last, and returns the OR of their swap bits.
    */
   private byte optimizeAll(int[] positions) {
      return this.optimizeRange(0, this.chains.length - 1, positions);
   }

   // Repeats adjacent swaps over the chains from one index to the other until nothing changes or the round limit is hit.
   private byte optimizeRange(int from, int to, int[] positions) {
      int state = LayoutConfig.state;
      byte result = 0;
      int flag;
      if (from <= to) {
         int changed = 1;
         // Because rounds is decremented before the test, the range is swept at most 19 times.
         int rounds = 20;

         ascending:
         while (true) {
            flag = changed;

            ascendingSweep:
            while (flag != 0 && --rounds > 0) {
               changed = 0;
               int layer = from;

               do {
                  if (layer > to) {
                     continue ascending;
                  }

                  PointList chain = this.chains[layer];
                  // Each chain's in-edges and out-edges are re-sorted before its pass, so that the
                  // crossing counts see the current neighbour order.
                  this.sortNodes(chain, this.rightToLeftComparator, this.leftToRightComparator);
                  byte swapResult = this.optimizeChain(chain, true, true, positions);
                  flag = swapResult & 4;
                  if (state != 0) {
                     continue ascendingSweep;
                  }

                  if (state != 0) {
                     return (byte) flag;
                  }

                  // changed is overwritten per chain, so after a sweep it reflects the last chain
                  // in the range, while result collects the bits of every chain.
                  changed = flag != 0 ? 1 : 0;
                  result |= swapResult;
                  ++layer;
               } while (state == 0);

               break ascending;
            }

            int value = result;
            return (byte) value;
         }
      }

      // Variant for from greater than to. It walks chain indices downward with the same round
      // limit and bit merging.
      int changed = 1;
      int rounds = 20;

      descending:
      while (true) {
         flag = changed;

         descendingSweep:
         while (flag != 0 && --rounds > 0) {
            changed = 0;
            int layer = from;

            do {
               if (layer < to) {
                  continue descending;
               }

               PointList chain = this.chains[layer];
               this.sortNodes(chain, this.rightToLeftComparator, this.leftToRightComparator);
               byte swapResult = this.optimizeChain(chain, true, true, positions);
               flag = swapResult & 4;
               if (state != 0) {
                  continue descendingSweep;
               }

               if (state != 0) {
                  return (byte) flag;
               }

               changed = flag != 0 ? 1 : 0;
               result |= swapResult;
               --layer;
            } while (state == 0);

            break;
         }

         break;
      }

      flag = result;
      return (byte) flag;
   }

   /**
    * Runs a front-to-back pass and then a back-to-front adjacent-swap pass over the chain and
    * merges their bits. inSide and outSide choose whether in-edge crossings, out-edge crossings or
    * both are counted.
    */
   private byte optimizeChain(PointList chain, boolean inSide, boolean outSide, int[] positions) {
      return (byte) (this.swapForward(chain, inSide, outSide, positions) | this.swapBackward(chain, inSide, outSide, positions));
   }

   /**
    * Walks adjacent pairs from the front. The node values move between cells while the cells stay
    * in place, so after a swap the moved node is compared again with its new right neighbour and
    * can travel several places in one pass.
    */
   private byte swapForward(PointList chain, boolean inSide, boolean outSide, int[] positions) {
      int state = LayoutConfig.state;
      int swapped = 0;
      int outChanged = 0;
      int inChanged = 0;
      ChainLink nextCell = chain.firstCell();
      int index = 0;
      int swapFlag;

      while (true) {
         step: {
            // A chain of n nodes has n - 1 pairs. A chain with one node or none compares nothing
            // and returns 0.
            if (index < chain.size() - 1) {
               ChainLink cell = nextCell;
               nextCell = cell.succ();
               Node first = (Node) cell.getInfo();
               Node second = (Node) nextCell.getInfo();
               if (state != 0) {
                  break step;
               }

               attempt: {
                  // Constraints take precedence, and priorities are checked only when there are
                  // none. Two fixed nodes with different slots never swap (for example slots 1 and
                  // 2), while a slot 1 node next to a free node (-1) may swap.
                  if (this.constraints != null) {
                     if (this.constraints.preventsSwap(this.graph, first, second)) {
                        break attempt;
                     }
                  } else if (this.nodePriorities != null) {
                     int firstPriority = this.nodePriorities[first.index()];
                     int secondPriority = this.nodePriorities[second.index()];
                     if (firstPriority >= 0 && secondPriority >= 0 && firstPriority != secondPriority) {
                        break attempt;
                     }
                  }

                  // With an active listener, nodes swap only inside one group and never when
                  // either node has type 12 or 13. A missing NodeInfo also blocks the swap.
                  if (this.listener.isActive()) {
                     if (this.nodeInfos[second.index()] == null || this.nodeInfos[first.index()] == null
                           || this.nodeInfos[first.index()].getGroup() != this.nodeInfos[second.index()].getGroup()) {
                        break attempt;
                     }

                     byte type = this.nodeInfos[first.index()].getType();
                     byte type1 = this.nodeInfos[second.index()].getType();
                     if (type == 12 || type == 13 || type1 == 12 || type1 == 13) {
                        break attempt;
                     }
                  }

                  // before counts crossings in the current order and after counts them with the
                  // pair swapped. When only one side is counted and before is 0, after is not
                  // computed, because no swap can improve on zero.
                  int before = 0;
                  int after = 0;
                  if (inSide) {
                     before = this.rightCrossingDelta(first, second, positions);
                     if (outSide || before > 0) {
                        after = this.rightCrossingDelta(second, first, positions);
                     }
                  }

                  if (outSide) {
                     before += this.leftCrossingDelta(first, second, positions);
                     if (inSide || before > 0) {
                        after += this.leftCrossingDelta(second, first, positions);
                     }
                  }

                  // A strict gain swaps and sets the swap bit. An equal count falls through to the
                  // edgeDelta tie-break, whose swaps leave the bit clear, so ties alone never
                  // cause another optimizeRange sweep.
                  if (before >= after) {
                     if (before > after) {
                        swapped = 1;
                        // Positions and cell contents are exchanged together, so the chain order
                        // and nodePositions stay consistent.
                        int swap = positions[first.index()];
                        positions[first.index()] = positions[second.index()];
                        positions[second.index()] = swap;
                        nextCell.setInfo(first);
                        cell.setInfo(second);
                        // Records which sides had their edge order disturbed: bit 1 if either node
                        // has out-edges, bit 2 if either has in-edges.
                        outChanged |= first.outDegree() <= 0 && second.outDegree() <= 0 ? 0 : 1;
                        inChanged |= first.inDegree() <= 0 && second.inDegree() <= 0 ? 0 : 1;
                        // Repairs only the edge lists of the two swapped nodes instead of
                        // re-sorting the whole chain. A null comparator leaves that side
                        // untouched.
                        this.updateEdges(first, inSide ? this.rightToLeftComparator : null, outSide ? this.leftToRightComparator : null, true);
                        this.updateEdges(second, inSide ? this.rightToLeftComparator : null, outSide ? this.leftToRightComparator : null, false);
                        if (state == 0) {
                           break attempt;
                        }
                     }

                     // Tie-break on where the nodes' same-layer partners lie. The pair swaps when
                     // the second node's sign sum is lower, or equal while both sides are counted.
                     int currentDelta = this.edgeDelta(first, second, true, true, positions);
                     int swappedDelta = this.edgeDelta(second, first, true, true, positions);
                     if (swappedDelta < currentDelta || swappedDelta == currentDelta && inSide && outSide) {
                        int swap = positions[first.index()];
                        positions[first.index()] = positions[second.index()];
                        positions[second.index()] = swap;
                        nextCell.setInfo(first);
                        cell.setInfo(second);
                        outChanged |= first.outDegree() <= 0 && second.outDegree() <= 0 ? 0 : 1;
                        inChanged |= first.inDegree() <= 0 && second.inDegree() <= 0 ? 0 : 1;
                        this.updateEdges(first, inSide ? this.rightToLeftComparator : null, outSide ? this.leftToRightComparator : null, true);
                        this.updateEdges(second, inSide ? this.rightToLeftComparator : null, outSide ? this.leftToRightComparator : null, false);
                     }
                  }
               }

               ++index;
               if (state == 0) {
                  continue;
               }
            }

            if (swapped != 0) {
               swapFlag = 4;
               break;
            }
         }

         swapFlag = 0;
         break;
      }

      return (byte) (swapFlag | (inChanged != 0 ? 2 : 0) | (outChanged != 0 ? 1 : 0));
   }

   /**
    * Applies the same rules as swapForward but walks pairs from the back, starting at index size -
    * 2 and counting down to 0. A node can therefore move several places toward the front in one
    * pass.
    */
   private byte swapBackward(PointList chain, boolean inSide, boolean outSide, int[] positions) {
      int state = LayoutConfig.state;
      int swapped = 0;
      int outChanged = 0;
      int inChanged = 0;
      ChainLink previousCell = chain.lastCell();
      int index = chain.size() - 2;
      int swapFlag;

      while (true) {
         step: {
            if (index >= 0) {
               ChainLink cell = previousCell;
               previousCell = previousCell.pred();
               Node first = (Node) previousCell.getInfo();
               Node second = (Node) cell.getInfo();
               if (state != 0) {
                  break step;
               }

               attempt: {
                  if (this.constraints != null) {
                     if (this.constraints.preventsSwap(this.graph, first, second)) {
                        break attempt;
                     }
                  } else if (this.nodePriorities != null) {
                     int firstPriority = this.nodePriorities[first.index()];
                     int secondPriority = this.nodePriorities[second.index()];
                     if (firstPriority >= 0 && secondPriority >= 0 && firstPriority != secondPriority) {
                        break attempt;
                     }
                  }

                  if (this.listener.isActive()) {
                     if (this.nodeInfos[second.index()] == null || this.nodeInfos[first.index()] == null
                           || this.nodeInfos[second.index()].getGroup() != this.nodeInfos[first.index()].getGroup()) {
                        break attempt;
                     }

                     byte type = this.nodeInfos[first.index()].getType();
                     byte type1 = this.nodeInfos[second.index()].getType();
                     if (type == 12 || type == 13 || type1 == 12 || type1 == 13) {
                        break attempt;
                     }
                  }

                  int before = 0;
                  int after = 0;
                  if (inSide) {
                     before = this.rightCrossingDelta(first, second, positions);
                     if (outSide || before > 0) {
                        after = this.rightCrossingDelta(second, first, positions);
                     }
                  }

                  if (outSide) {
                     before += this.leftCrossingDelta(first, second, positions);
                     if (inSide || before > 0) {
                        after += this.leftCrossingDelta(second, first, positions);
                     }
                  }

                  if (before >= after) {
                     if (before > after) {
                        swapped = 1;
                        int swap = positions[first.index()];
                        positions[first.index()] = positions[second.index()];
                        positions[second.index()] = swap;
                        cell.setInfo(first);
                        previousCell.setInfo(second);
                        outChanged |= first.outDegree() <= 0 && second.outDegree() <= 0 ? 0 : 1;
                        inChanged |= first.inDegree() <= 0 && second.inDegree() <= 0 ? 0 : 1;
                        this.updateEdges(first, inSide ? this.rightToLeftComparator : null, outSide ? this.leftToRightComparator : null, true);
                        this.updateEdges(second, inSide ? this.rightToLeftComparator : null, outSide ? this.leftToRightComparator : null, false);
                        if (state == 0) {
                           break attempt;
                        }
                     }

                     int currentDelta = this.edgeDelta(first, second, true, true, positions);
                     int swappedDelta = this.edgeDelta(second, first, true, true, positions);
                     if (swappedDelta < currentDelta || swappedDelta == currentDelta && inSide && outSide) {
                        int swap = positions[first.index()];
                        positions[first.index()] = positions[second.index()];
                        positions[second.index()] = swap;
                        cell.setInfo(first);
                        previousCell.setInfo(second);
                        outChanged |= first.outDegree() <= 0 && second.outDegree() <= 0 ? 0 : 1;
                        inChanged |= first.inDegree() <= 0 && second.inDegree() <= 0 ? 0 : 1;
                        this.updateEdges(first, inSide ? this.rightToLeftComparator : null, outSide ? this.leftToRightComparator : null, true);
                        this.updateEdges(second, inSide ? this.rightToLeftComparator : null, outSide ? this.leftToRightComparator : null, false);
                     }
                  }
               }

               --index;
               if (state == 0) {
                  continue;
               }
            }

            if (swapped != 0) {
               swapFlag = 4;
               break;
            }
         }

         swapFlag = 0;
         break;
      }

      return (byte) (swapFlag | (inChanged != 0 ? 2 : 0) | (outChanged != 0 ? 1 : 0));
   }

   // Restores the sorted order of the node's edges after a swap by moving misplaced boundary edges.
   private void updateEdges(Node node, Comparator inComparator, Comparator outComparator, boolean toFront) {
      int state = LayoutConfig.state;
      // In the toFront case, while the first in-edge sorts after the last one, the last in-edge is
      // handed to changeEdge with the first in-edge as reference and is then read again. Out-edges
      // follow with the same test.
      if (toFront) {
         Edge reference;
         Edge current;
         outEdges: {
            if (inComparator != null && node.inDegree() > 1) {
               reference = node.firstInEdge();
               Edge last = node.lastInEdge();

               do {
                  if (inComparator.compare(reference, last) <= 0) {
                     break;
                  }

                  current = last.nextOutEdge();
                  if (state != 0) {
                     break outEdges;
                  }

                  if (current != null) {
                     // The edge's neighbour in its source's out-list (next if present, else
                     // previous) is passed along, and the fourth argument differs between the two
                     // cases.
                     this.graph.changeEdge(last, last.nextOutEdge(), reference, 1, 1);
                     if (state != 0) {
                        this.graph.changeEdge(last, last.prevOutEdge(), reference, 0, 1);
                     }
                  } else {
                     this.graph.changeEdge(last, last.prevOutEdge(), reference, 0, 1);
                  }

                  last = node.lastInEdge();
               } while (state == 0);
            }

            if (outComparator == null || node.outDegree() <= 1) {
               return;
            }

            reference = node.firstOutEdge();
            current = node.lastOutEdge();
         }

         Edge last = current;

         do {
            if (outComparator.compare(reference, last) <= 0) {
               return;
            }

            if (last.nextInEdge() != null) {
               this.graph.changeEdge(last, reference, last.nextInEdge(), 1, 1);
               if (state != 0) {
                  this.graph.changeEdge(last, reference, last.prevInEdge(), 1, 0);
               }
            } else {
               this.graph.changeEdge(last, reference, last.prevInEdge(), 1, 0);
            }

            last = node.lastOutEdge();
         } while (state == 0);
      }

      // Otherwise the first in-edge is moved relative to the last one for as long as it sorts
      // after it, and then the out-edges are handled the same way.
      Edge reference;
      Edge current;
      outEdges: {
         if (inComparator != null && node.inDegree() > 1) {
            reference = node.lastInEdge();
            Edge first = node.firstInEdge();

            do {
               if (inComparator.compare(first, reference) <= 0) {
                  break;
               }

               current = first.nextOutEdge();
               if (state != 0) {
                  break outEdges;
               }

               if (current != null) {
                  this.graph.changeEdge(first, first.nextOutEdge(), reference, 1, 0);
                  if (state != 0) {
                     this.graph.changeEdge(first, first.prevOutEdge(), reference, 0, 0);
                  }
               } else {
                  this.graph.changeEdge(first, first.prevOutEdge(), reference, 0, 0);
               }

               first = node.firstInEdge();
            } while (state == 0);
         }

         if (outComparator == null || node.outDegree() <= 1) {
            return;
         }

         reference = node.lastOutEdge();
         current = node.firstOutEdge();
      }

      Edge first = current;

      while (outComparator.compare(first, reference) > 0) {
         if (first.nextInEdge() != null) {
            this.graph.changeEdge(first, reference, first.nextInEdge(), 0, 1);
            if (state != 0) {
               this.graph.changeEdge(first, reference, first.prevInEdge(), 0, 0);
            }
         } else {
            this.graph.changeEdge(first, reference, first.prevInEdge(), 0, 0);
         }

         first = node.firstOutEdge();
         if (state != 0) {
            break;
         }
      }
   }

   /**
    * Sum of leftEdgeDelta over in-edges and rightEdgeDelta over out-edges. The swap passes always
    * pass true for both sides.
    */
   private int edgeDelta(Node first, Node second, boolean inSide, boolean outSide, int[] positions) {
      int delta = 0;
      if (inSide) {
         delta = this.leftEdgeDelta(first, second, positions);
      }

      if (outSide) {
         delta += this.rightEdgeDelta(first, second, positions);
      }

      return delta;
   }

   private int leftEdgeDelta(Node node, Node other, int[] positions) {
      int state = LayoutConfig.state;
      int delta = 0;
      // For each in-edge from a dummy, the node at the dummy's far end adds the sign of its
      // position minus this node's position. The pair partner is skipped. For example, partners at
      // 5 and 1 around a node at 3 give +1 - 1 = 0.
      int basePosition = positions[node.index()];
      Edge edge = node.firstInEdge();
      int chainIndex;

      while (edge != null) {
         chainIndex = this.nodeChainIndex[edge.source().index()];
         if (state != 0) {
            return chainIndex;
         }

         // Edges from real sources add nothing here; only same-layer edges routed through dummies
         // count.
         if (chainIndex < 0) {
            Node opposite = edge.nextOutEdge() == null ? edge.prevOutEdge().target() : edge.nextOutEdge().target();
            if (opposite != other) {
               int diff = positions[opposite.index()] - basePosition;
               delta += diff > 0 ? 1 : diff < 0 ? -1 : 0;
            }
         }

         edge = edge.nextInEdge();
         if (state != 0) {
            break;
         }
      }

      chainIndex = delta;
      return chainIndex;
   }

   private int rightEdgeDelta(Node node, Node other, int[] positions) {
      int state = LayoutConfig.state;
      int delta = 0;
      // Mirror of leftEdgeDelta for out-edges into dummies. It finds the far node through the
      // dummy's other in-edge.
      int basePosition = positions[node.index()];
      Edge edge = node.firstOutEdge();
      int chainIndex;

      while (edge != null) {
         chainIndex = this.nodeChainIndex[edge.target().index()];
         if (state != 0) {
            return chainIndex;
         }

         if (chainIndex < 0) {
            Node opposite = edge.nextInEdge() == null ? edge.prevInEdge().source() : edge.nextInEdge().source();
            if (opposite != other) {
               int diff = positions[opposite.index()] - basePosition;
               delta += diff > 0 ? 1 : diff < 0 ? -1 : 0;
            }
         }

         edge = edge.nextOutEdge();
         if (state != 0) {
            break;
         }
      }

      chainIndex = delta;
      return chainIndex;
   }

   // Counts crossings among the out-edges of both nodes when the first is placed before the second.
   private int leftCrossingDelta(Node first, Node second, int[] positions) {
      int state = LayoutConfig.state;
      // Merges the two out-edge lists, which are assumed sorted in the same target order. passed
      // counts the second node's edges taken so far, and each of the first node's edges adds
      // passed. For example, with targets 2 and 5 against 1 and 3: 1 is taken (passed 1), 2 adds
      // 1, 3 is taken (passed 2), and the leftover 5 adds 2, for a total of 3.
      Edge firstEdge = first.firstOutEdge();
      Edge secondEdge = second.firstOutEdge();
      int passed = 0;
      int crossings = 0;
      int result;

      while (true) {
         Edge pending = null;
         int draining;
         merge: {
            if (firstEdge != null) {
               pending = secondEdge;
               if (state != 0) {
                  draining = 1;
                  break merge;
               }

               if (pending != null) {
                  int firstBefore = 1;
                  decide: {
                     // For an edge into a dummy, the comparison uses the same-layer node on the
                     // dummy's far end. The edge that joins the two nodes under test is skipped.
                     if (this.nodeChainIndex[firstEdge.target().index()] < 0) {
                        Edge firstNeighbor = firstEdge.nextInEdge() == null ? firstEdge.prevInEdge() : firstEdge.nextInEdge();
                        Node firstOpposite = firstNeighbor.source();
                        if (firstOpposite == second) {
                           firstEdge = firstEdge.nextOutEdge();
                           if (state == 0) {
                              continue;
                           }
                        }

                        // firstAbove is 1 when that far node lies before the first node in the
                        // chain.
                        int firstAbove = positions[firstOpposite.index()] < positions[first.index()] ? 1 : 0;
                        if (this.nodeChainIndex[secondEdge.target().index()] < 0) {
                           Edge secondNeighbor = secondEdge.nextInEdge() == null ? secondEdge.prevInEdge() : secondEdge.nextInEdge();
                           Node secondOpposite = secondNeighbor.source();
                           if (secondOpposite == first) {
                              secondEdge = secondEdge.nextOutEdge();
                              if (state == 0) {
                                 continue;
                              }
                           }

                           // When both dummy edges point the same way, far-node position decides,
                           // with ties broken by edgeTypesA and then by weight. When they point
                           // opposite ways, firstAbove alone decides.
                           if ((positions[secondOpposite.index()] < positions[second.index()] ? 1 : 0) == firstAbove) {
                              int diff = positions[firstOpposite.index()] - positions[secondOpposite.index()];
                              if (diff == 0) {
                                 int firstIndex;
                                 byte firstType = this.edgeTypesA[firstIndex = firstNeighbor.index()];
                                 int secondIndex;
                                 byte secondType = this.edgeTypesA[secondIndex = secondNeighbor.index()];
                                 if (firstType == FLAG_UNSET || secondType == FLAG_UNSET) {
                                    break decide;
                                 }

                                 if (firstType < secondType) {
                                    firstBefore = 0;
                                    if (state == 0) {
                                       break decide;
                                    }
                                 }

                                 if (firstType != secondType) {
                                    break decide;
                                 }

                                 int firstWeight = this.edgeWeightsA[firstIndex];
                                 int secondWeight = this.edgeWeightsA[secondIndex];
                                 if (firstWeight == 0 || secondWeight == 0 || firstWeight >= secondWeight) {
                                    break decide;
                                 }

                                 firstBefore = 0;
                                 if (state == 0) {
                                    break decide;
                                 }
                              }

                              firstBefore = diff > 0 ? 1 : 0;
                              if (state == 0) {
                                 break decide;
                              }
                           }

                           firstBefore = firstAbove;
                           if (state == 0) {
                              break decide;
                           }
                        }

                        firstBefore = firstAbove;
                        if (state == 0) {
                           break decide;
                        }
                     }

                     // When only the second edge goes to a dummy, the first edge goes first if
                     // that far node is at or after the first node.
                     if (this.nodeChainIndex[secondEdge.target().index()] < 0) {
                        Node opposite = secondEdge.nextInEdge() == null ? secondEdge.prevInEdge().source() : secondEdge.nextInEdge().source();
                        if (opposite == first) {
                           secondEdge = secondEdge.nextOutEdge();
                           if (state == 0) {
                              continue;
                           }
                        }

                        firstBefore = positions[opposite.index()] >= positions[first.index()] ? 1 : 0;
                        if (state == 0) {
                           break decide;
                        }
                     }

                     // For two real targets, the lower target position goes first. Equal targets
                     // fall back to type in edgeTypesB, then to weight, and otherwise keep the
                     // first edge first.
                     int firstPosition = positions[firstEdge.target().index()];
                     int secondPosition = positions[secondEdge.target().index()];
                     if (firstPosition == secondPosition) {
                        int firstIndex;
                        byte firstType = this.edgeTypesB[firstIndex = firstEdge.index()];
                        int secondIndex;
                        byte secondType = this.edgeTypesB[secondIndex = secondEdge.index()];
                        if (firstType != FLAG_UNSET && secondType != FLAG_UNSET) {
                           if (firstType > secondType) {
                              firstBefore = 0;
                              if (state == 0) {
                                 break decide;
                              }
                           }

                           if (firstType == secondType) {
                              int firstWeight = this.edgeWeightsB[firstIndex];
                              int secondWeight = this.edgeWeightsB[secondIndex];
                              if (firstWeight != 0 && secondWeight != 0 && firstWeight > secondWeight) {
                                 firstBefore = 0;
                                 if (state != 0) {
                                    firstBefore = firstPosition < secondPosition ? 1 : 0;
                                 }
                              }
                           }
                        }
                     } else {
                        firstBefore = firstPosition < secondPosition ? 1 : 0;
                     }
                  }

                  if (firstBefore != 0) {
                     crossings += passed;
                     firstEdge = firstEdge.nextOutEdge();
                     if (state == 0) {
                        continue;
                     }
                  }

                  ++passed;
                  secondEdge = secondEdge.nextOutEdge();
                  if (state == 0) {
                     continue;
                  }
               }
            }

            // If no second edge was ever passed, the remaining first edges add nothing and the
            // count is final.
            if (passed <= 0) {
               break;
            }

            draining = 0;
         }

         while (true) {
            // Drain: each remaining first edge adds passed, except a dummy edge whose far node is
            // the second node.
            if (draining != 0) {
               if (pending == null) {
                  break;
               }

               result = this.nodeChainIndex[firstEdge.target().index()];
               if (state != 0) {
                  return result;
               }

               if (result < 0) {
                  if ((firstEdge.nextInEdge() == null ? firstEdge.prevInEdge().source() : firstEdge.nextInEdge().source()) != second) {
                     crossings += passed;
                     if (state != 0) {
                        crossings += passed;
                     }
                  }
               } else {
                  crossings += passed;
               }

               firstEdge = firstEdge.nextOutEdge();
               if (state != 0) {
                  break;
               }

               draining = 0;
            } else {
               pending = firstEdge;
               draining = 1;
            }
         }

         break;
      }

      result = crossings;
      return result;
   }

   // Counts crossings among the in-edges of both nodes when the first is placed before the second.
   private int rightCrossingDelta(Node first, Node second, int[] positions) {
      int state = LayoutConfig.state;
      // Mirror of leftCrossingDelta on in-edges. It compares sources, finds dummy far nodes
      // through out-lists, and swaps the roles of the A and B type and weight arrays.
      Edge firstEdge = first.firstInEdge();
      Edge secondEdge = second.firstInEdge();
      int passed = 0;
      int crossings = 0;
      int result;

      while (true) {
         Edge pending = null;
         int draining;
         merge: {
            if (firstEdge != null) {
               pending = secondEdge;
               if (state != 0) {
                  draining = 1;
                  break merge;
               }

               if (pending != null) {
                  int firstBefore = 1;
                  decide: {
                     if (this.nodeChainIndex[firstEdge.source().index()] < 0) {
                        Edge firstNeighbor = firstEdge.nextOutEdge() == null ? firstEdge.prevOutEdge() : firstEdge.nextOutEdge();
                        Node firstOpposite = firstNeighbor.target();
                        if (firstOpposite == second) {
                           firstEdge = firstEdge.nextInEdge();
                           if (state == 0) {
                              continue;
                           }
                        }

                        int firstAbove = positions[firstOpposite.index()] < positions[first.index()] ? 1 : 0;
                        if (this.nodeChainIndex[secondEdge.source().index()] < 0) {
                           Edge secondNeighbor = secondEdge.nextOutEdge() == null ? secondEdge.prevOutEdge() : secondEdge.nextOutEdge();
                           Node secondOpposite = secondNeighbor.target();
                           if (secondOpposite == first) {
                              secondEdge = secondEdge.nextInEdge();
                              if (state == 0) {
                                 continue;
                              }
                           }

                           if ((positions[secondOpposite.index()] < positions[second.index()] ? 1 : 0) == firstAbove) {
                              int diff = positions[firstOpposite.index()] - positions[secondOpposite.index()];
                              if (diff == 0) {
                                 int firstIndex;
                                 byte firstType = this.edgeTypesB[firstIndex = firstNeighbor.index()];
                                 int secondIndex;
                                 byte secondType = this.edgeTypesB[secondIndex = secondNeighbor.index()];
                                 if (firstType == FLAG_UNSET || secondType == FLAG_UNSET) {
                                    break decide;
                                 }

                                 if (firstType < secondType) {
                                    firstBefore = 0;
                                    if (state == 0) {
                                       break decide;
                                    }
                                 }

                                 if (firstType != secondType) {
                                    break decide;
                                 }

                                 int firstWeight = this.edgeWeightsB[firstIndex];
                                 int secondWeight = this.edgeWeightsB[secondIndex];
                                 if (firstWeight == 0 || secondWeight == 0 || firstWeight >= secondWeight) {
                                    break decide;
                                 }

                                 firstBefore = 0;
                                 if (state == 0) {
                                    break decide;
                                 }
                              }

                              firstBefore = diff > 0 ? 1 : 0;
                              if (state == 0) {
                                 break decide;
                              }
                           }

                           firstBefore = firstAbove;
                           if (state == 0) {
                              break decide;
                           }
                        }

                        firstBefore = firstAbove;
                        if (state == 0) {
                           break decide;
                        }
                     }

                     if (this.nodeChainIndex[secondEdge.source().index()] < 0) {
                        Node opposite = secondEdge.nextOutEdge() == null ? secondEdge.prevOutEdge().target() : secondEdge.nextOutEdge().target();
                        if (opposite == first) {
                           secondEdge = secondEdge.nextInEdge();
                           if (state == 0) {
                              continue;
                           }
                        }

                        firstBefore = positions[opposite.index()] >= positions[first.index()] ? 1 : 0;
                        if (state == 0) {
                           break decide;
                        }
                     }

                     int firstPosition = positions[firstEdge.source().index()];
                     int secondPosition = positions[secondEdge.source().index()];
                     if (firstPosition == secondPosition) {
                        int firstIndex;
                        byte firstType = this.edgeTypesA[firstIndex = firstEdge.index()];
                        int secondIndex;
                        byte secondType = this.edgeTypesA[secondIndex = secondEdge.index()];
                        if (firstType != FLAG_UNSET && secondType != FLAG_UNSET) {
                           if (firstType > secondType) {
                              firstBefore = 0;
                              if (state == 0) {
                                 break decide;
                              }
                           }

                           if (firstType == secondType) {
                              int firstWeight = this.edgeWeightsA[firstIndex];
                              int secondWeight = this.edgeWeightsA[secondIndex];
                              if (firstWeight != 0 && secondWeight != 0 && firstWeight > secondWeight) {
                                 firstBefore = 0;
                                 if (state != 0) {
                                    firstBefore = firstPosition < secondPosition ? 1 : 0;
                                 }
                              }
                           }
                        }
                     } else {
                        firstBefore = firstPosition < secondPosition ? 1 : 0;
                     }
                  }

                  if (firstBefore != 0) {
                     crossings += passed;
                     firstEdge = firstEdge.nextInEdge();
                     if (state == 0) {
                        continue;
                     }
                  }

                  ++passed;
                  secondEdge = secondEdge.nextInEdge();
                  if (state == 0) {
                     continue;
                  }
               }
            }

            if (passed <= 0) {
               break;
            }

            draining = 0;
         }

         while (true) {
            if (draining != 0) {
               if (pending == null) {
                  break;
               }

               result = this.nodeChainIndex[firstEdge.source().index()];
               if (state != 0) {
                  return result;
               }

               if (result < 0) {
                  if ((firstEdge.nextOutEdge() == null ? firstEdge.prevOutEdge().target() : firstEdge.nextOutEdge().target()) != second) {
                     crossings += passed;
                     if (state != 0) {
                        crossings += passed;
                     }
                  }
               } else {
                  crossings += passed;
               }

               firstEdge = firstEdge.nextInEdge();
               if (state != 0) {
                  break;
               }

               draining = 0;
            } else {
               pending = firstEdge;
               draining = 1;
            }
         }

         break;
      }

      result = crossings;
      return result;
   }

   public void orderLayers(GraphLayoutBase graph, Layer layers, LayoutContext context, EdgeListener edgeListener) {
      int state = LayoutConfig.state;
      // The listener provider must yield an object, since isActive is called on it below without a
      // null check. The constraints may be null.
      this.listener = (OrderingListener) graph.getDataProvider(LayoutConfig.ORDERING_LISTENER_KEY).get(graph);
      this.constraints = (ConstraintSet) graph.getDataProvider(LayoutConfig.CONSTRAINTS_KEY).get(graph);
      this.chains = new PointList[layers.size()];
      int maxDegree = 0;
      List dummyNodes = new ArrayList<>();
      int sameLayerEdges = 0;
      NodeCursor cursor = graph.nodes();

      // Sums the same-layer edge counts over all nodes. The position and chain-index arrays get
      // half that sum on top of the node count to make room for the dummy nodes created below.
      while (true) {
         if (cursor.ok()) {
            sameLayerEdges += context.getNodeInfo(cursor.node()).sameLayerEdgeCount();
            cursor.next();
            if (state != 0) {
               break;
            }

            if (state == 0) {
               continue;
            }
         }

         this.nodeChainIndex = new int[graph.nodeCount() + sameLayerEdges / 2];
         this.nodePositions = new int[graph.nodeCount() + sameLayerEdges / 2];
         break;
      }

      // NodeInfos are cached only for an active listener, because only then do the swap passes
      // read them.
      if (this.listener.isActive()) {
         this.nodeInfos = new NodeInfo[graph.nodeCount() + sameLayerEdges / 2];
         NodeCursor infoCursor = graph.nodes();

         do {
            if (!infoCursor.ok()) {
               break;
            }

            NodeInfo info = context.getNodeInfo(infoCursor.node());
            this.nodeInfos[infoCursor.node().index()] = info;
            infoCursor.next();
         } while (state == 0);
      }

      int layerIndex = 0;

      // Builds one chain per layer, numbering real nodes 0, 1, 2 in layer order and recording
      // their layer index.
      layerLoop:
      while (true) {
         int bound = layerIndex;
         PointList layerNodes;

         fillLoop:
         while (true) {
            if (bound < layers.size()) {
               this.chains[layerIndex] = new PointList();
               int position = 0;
               layerNodes = layers.get(layerIndex).getPoints();
               if (state != 0) {
                  break;
               }

               ChainLink cell = ((NodeList) layerNodes).firstCell();

               while (cell != null) {
                  Node candidate = (Node) cell.getInfo();
                  Node node;

                  nodeLoop:
                  while (true) {
                     node = candidate;
                     NodeInfo info = context.getNodeInfo(node);
                     bound = info.sameLayerEdgeCount();
                     if (state != 0) {
                        continue fillLoop;
                     }

                     if (bound <= 0) {
                        break;
                     }

                     // Each same-layer edge listed at this node is examined, but only edges whose
                     // source is this node create a dummy. An edge listed at both of its ends
                     // therefore gets one dummy.
                     ChainLink edgeCell = info.sameLayerEdges();

                     do {
                        if (edgeCell == null) {
                           break;
                        }

                        Edge edge = (Edge) edgeCell.getInfo();
                        Element edgeData = context.getElement(edge);
                        candidate = edge.source();
                        if (state != 0) {
                           continue nodeLoop;
                        }

                        // each same-layer edge starting at this node gets a dummy node
                        if (candidate == node) {
                           Node dummy = graph.createNode();
                           dummyNodes.add(dummy);
                           // For a reversed edge the two dummy edges are created in swapped roles.
                           // In both cases maxDegree is raised to cover the other end's new degree
                           // and to at least 2.
                           if (edgeData.isReversed()) {
                              edgeListener.createTargetEdge(dummy, node, edge, false, true);
                              edgeListener.createSourceEdge(dummy, edge.target(), edge, false, true);
                              maxDegree = Math.max(maxDegree, edge.target().inDegree());
                              if (state != 0) {
                                 edgeListener.createSourceEdge(node, dummy, edge, true, false);
                                 edgeListener.createTargetEdge(edge.target(), dummy, edge, true, false);
                                 maxDegree = Math.max(maxDegree, edge.target().outDegree());
                              }
                           } else {
                              edgeListener.createSourceEdge(node, dummy, edge, true, false);
                              edgeListener.createTargetEdge(edge.target(), dummy, edge, true, false);
                              maxDegree = Math.max(maxDegree, edge.target().outDegree());
                           }

                           maxDegree = Math.max(2, maxDegree);
                           // A dummy gets no position and a negative chain index (for example -1
                           // on layer 0). Later checks rely on that sign to recognise it.
                           this.nodePositions[dummy.index()] = -1;
                           this.nodeChainIndex[dummy.index()] = -(layerIndex + 1);
                        }

                        edgeCell = edgeCell.succ();
                     } while (state == 0);

                     break;
                  }

                  // maxDegree sizes scratchScores, so medianPosition has room for any node's
                  // edges.
                  maxDegree = Math.max(maxDegree, Math.max(node.inDegree(), node.outDegree()));
                  this.chains[layerIndex].addLast(node);
                  this.nodePositions[node.index()] = position;
                  this.nodeChainIndex[node.index()] = layerIndex;
                  ++position;
                  cell = cell.succ();
                  if (state != 0) {
                     break;
                  }
               }

               ++layerIndex;
               if (state == 0) {
                  continue layerLoop;
               }
            }

            // The working lists and the capacity-sized arrays are allocated once, after every
            // chain exists.
            this.tmpSetA = new PointList();
            this.tmpSetB = new PointList();
            this.tmpSetC = new PointList();
            this.tmpSetD = new PointList();
            this.nodeBuffer = new Node[graph.nodeCapacity()];
            this.nodeScores = new float[graph.nodeCapacity()];
            this.nodeLinks = new ChainLink[graph.edgeCapacity()];
            layerNodes = new PointList();
            break;
         }

         // detached cells, one per edge, used by the crossing sweeps
         PointList cellSource = layerNodes;
         int edgeIndex = graph.edgeCapacity() - 1;

         while (true) {
            if (edgeIndex >= 0) {
               // Keeps the cell that push returned and pops it straight off the list, leaving it
               // unlinked for later use by the sweeps.
               this.nodeLinks[edgeIndex] = cellSource.push(null);
               cellSource.pop();
               --edgeIndex;
               if (state != 0) {
                  break;
               }

               if (state == 0) {
                  continue;
               }
            }

            // The median buffer gets two slots beyond maxDegree.
            this.scratchScores = new float[maxDegree + 2];
            this.scoreComparator = new LayerOrderer.ScoreComparator(this.nodeScores);
            break;
         }

         setup: {
            presort: {
               // With constraints, each chain is first sorted by the constraint comparator.
               // Otherwise slot priorities are loaded and the chains are sorted by slot.
               if (this.constraints != null) {
                  this.scaleFactors = new int[graph.nodeCapacity()];
                  this.offsets = new int[graph.nodeCapacity()];
                  this.constraints.prepare(graph, context, false);
                  this.constraints.computeScoreBounds(graph, this.offsets, this.scaleFactors);
                  this.constraintComparator = this.constraints.createComparator(graph, this.chains, this.nodePositions);
                  int index = 0;

                  do {
                     if (index >= this.chains.length) {
                        break presort;
                     }

                     this.sortChain(this.chains[index], this.nodePositions, this.constraintComparator);
                     ++index;
                     if (state != 0) {
                        break setup;
                     }
                  } while (state == 0);
               }

               // Reached only without constraints. A true result means nodePriorities and
               // chainPriorities are set.
               if (this.assignFixedNodes(graph, this.chains, context)) {
                  this.priorityComparator = new ComparatorFactory.RunOrder(this.nodePriorities);
                  int index = 0;

                  do {
                     if (index >= this.chains.length) {
                        break;
                     }

                     this.sortChain(this.chains[index], this.nodePositions, this.priorityComparator);
                     ++index;
                     if (state != 0) {
                        break setup;
                     }
                  } while (state == 0);
               }
            }

            this.graph = graph;
         }

         try {
            // The edge type arrays and comparators must exist before runOrdering, which sorts
            // edges by type.
            ComparatorFactory factory = this.createEdgeState(graph, layers, context, this.nodePositions, this.nodeChainIndex);
            this.forwardComparator = factory.getCharOrder(false);
            this.backwardComparator = factory.getCharOrder(true);
            this.leftToRightComparator = factory.getLineOrder(true);
            this.rightToLeftComparator = factory.getLineOrder(false);
            this.primaryComparator = this.forwardComparator;
            this.secondaryComparator = this.backwardComparator;
            // Start of the time budget. The first traversal and the first search below run
            // regardless of it.
            long startTime = System.currentTimeMillis();
            // Constant seed for the single random source used by every randomized step in this
            // call.
            RandomSource random = new RandomSource(666L);
            // First order: a plain depth-first traversal starting from the first chain's first
            // node, with no randomness.
            this.runOrdering(graph, this.chains, this.nodePositions, null);
            this.listener.updatePositions(this.chains, this.nodePositions, true);
            int[] bestPositions = new int[this.nodePositions.length];
            // searchBest leaves nodePositions at the best order it found, and that order is saved
            // as the overall best so far.
            int bestCost = this.searchBest(random);
            this.copyArray(this.nodePositions, bestPositions);
            int optimize;
            search: {
               // Restarts run only while time remains and crossings remain; a cost of 0 skips them
               // at once.
               if (System.currentTimeMillis() - startTime < this.timeBudget && bestCost > 0) {
                  int iteration = 0;

                  while (iteration < this.iterations) {
                     optimize = bestCost;
                     if (state != 0) {
                        break search;
                     }

                     if (optimize <= 0 || System.currentTimeMillis() - startTime >= this.timeBudget) {
                        break;
                     }

                     int counter;
                     evaluate: {
                        reorder: {
                           // alternate between a randomized sweep and random scores
                           if ((iteration & 3) < 2) {
                              // Iterations 0, 1, 4, 5 and so on (iteration & 3 below 2) restart
                              // from a randomized traversal. Iterations 2, 3, 6, 7 and so on
                              // restart from random scores.
                              this.runOrdering(graph, this.chains, this.nodePositions, random);
                              if (state == 0) {
                                 break reorder;
                              }
                           }

                           sortScores: {
                              scored: {
                                 // Without priorities or constraints, each node simply gets a
                                 // score in [0, 1).
                                 if (this.nodePriorities == null && this.constraints == null) {
                                    counter = 0;

                                    do {
                                       if (counter >= this.nodeScores.length) {
                                          break scored;
                                       }

                                       this.nodeScores[counter] = random.nextFloat();
                                       ++counter;
                                       if (state != 0) {
                                          break sortScores;
                                       }
                                    } while (state == 0);
                                 }

                                 if (this.nodePriorities != null) {
                                    counter = 0;

                                    chainLoop:
                                    while (true) {
                                       int check = counter;

                                       checkLoop:
                                       while (check < this.chains.length) {
                                          // The inner loop walks the chain at counter, and each
                                          // chain's score range depends on its chainPriorities
                                          // entry.
                                          PointList chain = this.chains[counter];
                                          if (state != 0) {
                                             break sortScores;
                                          }

                                          ChainLink cell = chain.firstCell();

                                          while (cell != null) {
                                             int index = ((Node) cell.getInfo()).index();
                                             int priority = this.nodePriorities[index];
                                             check = priority;
                                             if (state != 0) {
                                                continue checkLoop;
                                             }

                                             // A free node gets a score in [0, 2(c + 1)) for chain
                                             // factor c, and a fixed node a score in [2(p + 1),
                                             // 2(p + 1) + 1) for slot p. For example, slot 1 gives
                                             // [4, 5), which keeps fixed nodes in slot order.
                                             if (check < 0) {
                                                this.nodeScores[index] = random.nextFloat() * (this.chainPriorities[counter] + 1) * 2.0F;
                                                if (state != 0) {
                                                   this.nodeScores[index] = random.nextFloat() + (priority + 1) * 2;
                                                }
                                             } else {
                                                this.nodeScores[index] = random.nextFloat() + (priority + 1) * 2;
                                             }

                                             cell = cell.succ();
                                             if (state != 0) {
                                                break;
                                             }
                                          }

                                          ++counter;
                                          if (state != 0) {
                                             break chainLoop;
                                          }

                                          continue chainLoop;
                                       }

                                       break scored;
                                    }
                                 }

                                 // With constraints, the random score is scaled by scaleFactors
                                 // and shifted by offsets per node.
                                 counter = 0;

                                 while (counter < this.nodeScores.length) {
                                    this.nodeScores[counter] = random.nextFloat() * this.scaleFactors[counter] + this.offsets[counter];
                                    ++counter;
                                    if (state != 0) {
                                       break sortScores;
                                    }

                                    if (state != 0) {
                                       break;
                                    }
                                 }
                              }

                              counter = 0;
                           }

                           // Each chain is then sorted by its new scores, which also renumbers
                           // positions.
                           while (counter < this.chains.length) {
                              this.sortChain(this.chains[counter], this.nodePositions, this.scoreComparator);
                              ++counter;
                              if (state != 0) {
                                 break evaluate;
                              }

                              if (state != 0) {
                                 break;
                              }
                           }
                        }

                        // The listener sees the new order before searchBest refines it.
                        this.listener.updatePositions(this.chains, this.nodePositions, true);
                        counter = this.searchBest(random);
                     }

                     // Only a strict improvement replaces the saved best.
                     if (counter < bestCost) {
                        this.copyArray(this.nodePositions, bestPositions);
                        bestCost = counter;
                     }

                     ++iteration;
                     if (state != 0) {
                        break;
                     }
                  }

                  // The chains are rebuilt from the best positions, because the last restart may
                  // have left a worse order.
                  this.restorePositions(bestPositions);
               }

               // After the restarts, a final swap pass over all chains runs if swaps are enabled.
               optimize = this.enabled ? 1 : 0;
            }

            if (optimize != 0) {
               this.optimizeAll(this.nodePositions);
            }
         } finally {
            // Runs even when the search throws. It re-sorts the chains by the constraint or slot
            // comparator, removes the dummies and drops the working arrays.
            int index;
            cleanup: {
               resort: {
                  if (this.constraints != null) {
                     this.constraintComparator = this.constraints.createComparator(graph, this.chains, this.nodePositions);
                     int chainIndex = 0;

                     while (true) {
                        if (chainIndex < this.chains.length) {
                           this.sortChain(this.chains[chainIndex], this.nodePositions, this.constraintComparator);
                           ++chainIndex;
                           if (state == 0) {
                              if (state == 0) {
                                 continue;
                              }

                              // The constraints get their cleanup call once every chain has been
                              // re-sorted.
                              this.constraints.cleanup(graph, context, false);
                           }
                        } else {
                           this.constraints.cleanup(graph, context, false);
                        }

                        if (state != 0) {
                           break;
                        }

                        break resort;
                     }
                  }

                  // Without constraints, the chains are re-sorted by slot when slots were in use.
                  if (this.priorityComparator != null) {
                     index = 0;

                     do {
                        if (index >= this.chains.length) {
                           break;
                        }

                        this.sortChain(this.chains[index], this.nodePositions, this.priorityComparator);
                        ++index;
                        if (state != 0) {
                           break cleanup;
                        }
                     } while (state == 0);
                  }
               }

               index = 0;
            }

            // Each dummy created for same-layer edges is removed from the graph again.
            while (true) {
               if (index < dummyNodes.size()) {
                  graph.removeNode((Node) dummyNodes.get(index));
                  ++index;
                  if (state != 0) {
                     break;
                  }

                  if (state == 0) {
                     continue;
                  }
               }

               // The working state is released; chains and listener remain until the results are
               // stored below.
               this.graph = null;
               this.nodePositions = null;
               this.nodeChainIndex = null;
               this.tmpSetC = null;
               this.tmpSetD = null;
               this.tmpSetA = null;
               this.tmpSetB = null;
               this.nodeScores = null;
               this.nodeLinks = null;
               this.scratchScores = null;
               this.nodeBuffer = null;
               this.edgeTypesA = null;
               this.edgeTypesB = null;
               this.scoreComparator = null;
               this.edgeWeightsA = null;
               this.edgeWeightsB = null;
               this.forwardComparator = null;
               this.backwardComparator = null;
               this.leftToRightComparator = null;
               this.rightToLeftComparator = null;
               this.primaryComparator = null;
               this.secondaryComparator = null;
               this.priorityComparator = null;
               this.nodePriorities = null;
               break;
            }
         }

         // Reached only when the try block finished without an exception. Each layer receives its
         // final chain, and then the listener is told the layers are done.
         store: {
            if (this.chains != null) {
               int index = 0;

               while (index < layers.size()) {
                  layers.get(index).setPoints(this.chains[index]);
                  ++index;
                  if (state != 0) {
                     break store;
                  }

                  if (state != 0) {
                     break;
                  }
               }

               this.listener.finish(layers);
            }

            this.chains = null;
            this.listener = null;
         }

         if (PointList.tracking) {
            ++state;
            LayoutConfig.state = state;
         }

         return;
      }
   }

   boolean assignFixedNodes(Graph graph, PointList[] chains, LayoutContext context) {
      int state = LayoutConfig.state;
      // Indexed by node index and sized to the node count at call time; -1 marks a free node.
      int[] priorities = new int[graph.nodeCount()];
      int count = 0;

      while (true) {
         if (count < priorities.length) {
            priorities[count] = -1;
            ++count;
            if (state != 0) {
               break;
            }

            if (state == 0) {
               continue;
            }
         }

         count = 0;
         break;
      }

      int maxPriority = -1;
      int chainIndex = 0;

      while (chainIndex < chains.length) {
         PointList chain = chains[chainIndex];
         if (state != 0) {
            return false;
         }

         ChainLink cell = chain.firstCell();

         while (true) {
            if (cell != null) {
               Node node = (Node) cell.getInfo();
               // A node whose info has a slot takes the slot's index as its priority and raises
               // the maximum.
               SortKey slot = context.getNodeInfo(node).getSlot();
               if (state != 0) {
                  break;
               }

               if (slot != null) {
                  ++count;
                  int slotIndex = slot.getIndex();
                  priorities[node.index()] = slotIndex;
                  maxPriority = Math.max(maxPriority, slotIndex);
               }

               cell = cell.succ();
               if (state == 0) {
                  continue;
               }
            }

            ++chainIndex;
            break;
         }

         if (state != 0) {
            break;
         }
      }

      // Priorities are kept only when some node has a slot and the largest index is above 0. If
      // the only slots have index 0, both arrays end up null and false is returned.
      if (count > 0 && maxPriority > 0) {
         this.nodePriorities = priorities;
         this.chainPriorities = new int[chains.length];
         int index = 0;

         while (index < this.chainPriorities.length) {
            // Every chain gets the same factor, the largest slot index, which the scoring code
            // uses to spread out free nodes.
            this.chainPriorities[index] = maxPriority;
            ++index;
            if (state != 0) {
               return true;
            }

            if (state != 0) {
               break;
            }
         }

         // The listener receives the chains and both arrays only while it is active.
         if (this.listener != null && this.listener.isActive()) {
            this.listener.assignPriorities(chains, priorities, this.chainPriorities);
         }

         return true;
      }

      this.nodePriorities = null;
      this.chainPriorities = null;
      return false;
   }

   void runOrdering(Graph graph, PointList[] chains, int[] positions, RandomSource random) {
      int state = LayoutConfig.state;
      Node startNode = null;
      // cells and chainIndices are indexed by node index. chainIndices stores layer + 1, so the
      // default 0 marks nodes in no chain, such as dummies, and the visitor skips them.
      ChainLink[] cells = new ChainLink[graph.nodeCount()];
      int[] chainIndices = new int[graph.nodeCount()];
      int index = 0;

      while (true) {
         if (index < chains.length) {
            PointList chain = chains[index];
            if (state != 0) {
               break;
            }

            if (startNode == null) {
               startNode = (Node) chain.first();
            }

            ChainLink cell = chain.firstCell();

            while (true) {
               if (cell != null) {
                  Node node = (Node) cell.getInfo();
                  cells[node.index()] = cell;
                  chainIndices[node.index()] = index + 1;
                  cell = cell.succ();
                  if (state != 0) {
                     break;
                  }

                  if (state == 0) {
                     continue;
                  }
               }

               ++index;
               break;
            }

            if (state == 0) {
               continue;
            }
         }

         // a random start node and random edge order for the traversal
         if (random != null) {
            // Picks the start node by skipping a random number of nodes in cursor order; for
            // example, a draw of 3 starts at the fourth node.
            int skip = random.nextInt(graph.nodeCount());
            NodeCursor cursor = graph.nodes();

            while (true) {
               pick: {
                  if (cursor.ok()) {
                     Node node = cursor.node();
                     if (state != 0) {
                        break;
                     }

                     if (skip == 0) {
                        startNode = node;
                        if (state == 0) {
                           break pick;
                        }
                     }

                     cursor.next();
                     --skip;
                     if (state == 0) {
                        continue;
                     }
                  }
               }

               // The edges are then shuffled by random node scores.
               this.shuffleNodes(graph, random);
               break;
            }

            // Positions are cleared for a randomized run; the sorts or assignPositions below
            // rebuild them.
            Arrays.fill(positions, 0);
         }

         // The edges are sorted by type code before the traversal, with the first comparator
         // reading edgeTypesB and the second edgeTypesA.
         graph.sortEdges(new ComparatorFactory.ModeOrder(this.edgeTypesB), new ComparatorFactory.ModeOrder(this.edgeTypesA));
         break;
      }

      // moves every visited node to the end of its chain
      DepthFirstSearch visitor = new DepthFirstSearch() {
         // The visitor captures the lookup arrays and chains of this call, so preVisit can find a
         // node's cell and chain in constant time.
         private final ChainLink[] linkByNode;
         private final int[] chainIndexByNode;
         private final PointList[] chainsSnapshot;
         private final LayerOrderer owner;

         {
            this.owner = LayerOrderer.this;
            this.linkByNode = cells;
            this.chainIndexByNode = chainIndices;
            this.chainsSnapshot = chains;
         }

         // Moving each visited node's cell to the end of its chain builds the chain in discovery
         // order. A node with no chain (stored index 0, read as -1) is left alone.
         protected void preVisit(Node visited, int number) {
            ChainLink cell = this.linkByNode[visited.index()];
            int chainIndex = this.chainIndexByNode[visited.index()] - 1;
            if (chainIndex >= 0) {
               PointList chain = this.chainsSnapshot[chainIndex];
               chain.removeCell(cell);
               chain.appendCell(cell);
            }
         }
      };
      // The search is undirected and visits all nodes, so every component is reached and each
      // chained node is moved once.
      visitor.setDirected(false);
      visitor.setVisitAll(true);
      visitor.start(graph, startNode);
      // Sorting by the constraint or slot comparator also assigns positions, so those branches
      // return without the plain renumbering.
      if (this.constraints != null) {
         this.constraintComparator = this.constraints.createComparator(graph, chains, positions);
         int chainIndex = 0;

         do {
            if (chainIndex >= chains.length) {
               return;
            }

            this.sortChain(chains[chainIndex], positions, this.constraintComparator);
            ++chainIndex;
         } while (state == 0);
      }

      if (this.priorityComparator != null) {
         int chainIndex = 0;

         do {
            if (chainIndex >= chains.length) {
               return;
            }

            this.sortChain(chains[chainIndex], positions, this.priorityComparator);
            ++chainIndex;
         } while (state == 0);
      }

      int chainIndex = 0;

      while (chainIndex < chains.length) {
         this.assignPositions(chains[chainIndex], positions);
         ++chainIndex;
         if (state != 0) {
            break;
         }
      }
   }

   // Runs randomized sweeps until they stop improving and keeps the best positions found.
   private int searchBest(RandomSource random) {
      int state = LayoutConfig.state;
      AbortHandler.check();
      int improved = 0;
      int best = Integer.MAX_VALUE;
      int cost = Integer.MAX_VALUE;
      // Holds the positions of the best round so far.
      int[] snapshot = new int[this.nodePositions.length];
      // The strategy alternates between 0 and 1 each round, starting from a random choice.
      int strategy = random.nextInt(2);
      int stableRounds = 0;
      int worseRounds = 0;
      int left;
      int right;

      while (true) {
         // Stops after 2 rounds worse than the best, 6 rounds equal to it, or a best of 0. For
         // example, costs 10, 8, 9, 11 stop after 11 with best 8.
         if (worseRounds < 2) {
            left = stableRounds;
            right = 6;
            if (state != 0) {
               break;
            }

            if (left < right && best > 0) {
               cost = this.randomizeLayer(strategy, random);
               compare: {
                  if (cost < best) {
                     best = cost;
                     improved = 1;
                     this.copyArray(this.nodePositions, snapshot);
                     if (state == 0) {
                        break compare;
                     }
                  }

                  if (cost > best) {
                     ++worseRounds;
                     if (state != 0) {
                        ++stableRounds;
                     }
                  } else {
                     ++stableRounds;
                  }
               }

               strategy = (strategy + 1) % 2;
               if (state == 0) {
                  continue;
               }
            }
         }

         if (improved == 0) {
            return best;
         }

         left = cost;
         right = best;
         break;
      }

      // If the last round ended worse than the best, the snapshot of the best order is restored;
      // in the example above, 11 > 8 triggers this.
      if (left > right) {
         this.restorePositions(snapshot);
      }

      return best;
   }

   /**
    * Sorts the in-edges, the out-edges or both for every node in the chain; a null comparator
    * skips that side.
    */
   private void sortNodes(PointList chain, Comparator inComparator, Comparator outComparator) {
      int state = LayoutConfig.state;
      if (inComparator != null || outComparator != null) {
         ChainLink cell = chain.firstCell();

         do {
            if (cell == null) {
               return;
            }

            Node node = (Node) cell.getInfo();
            if (inComparator != null) {
               node.sortInEdges(inComparator);
            }

            if (outComparator != null) {
               node.sortOutEdges(outComparator);
            }

            cell = cell.succ();
         } while (state == 0);
      }
   }

   /**
    * Sorts every edge list in the graph in one call; if both comparators are null, nothing
    * happens.
    */
   private void setComparators(Graph graph, Comparator inComparator, Comparator outComparator) {
      if (inComparator != null || outComparator != null) {
         graph.sortEdges(inComparator, outComparator);
      }
   }

   // Sweeps outwards in both directions from a start chain chosen by the strategy.
   private int randomizeLayer(int strategy, Random random) {
      int state = LayoutConfig.state;
      int start = 0;
      choose: {
         // Strategy 0 starts in the lower half of the chain indices and strategy 1 in the upper
         // half. With 10 chains, strategy 0 gives 0 to 4 and strategy 1 gives 5 to 9.
         if (strategy == 0) {
            start = random.nextInt(this.chains.length) / 2;
            if (state == 0) {
               break choose;
            }
         }

         if (strategy == 1) {
            start = (this.chains.length + random.nextInt(this.chains.length)) / 2;
            if (state == 0) {
               break choose;
            }
         }

         if (strategy == 2) {
            start = random.nextInt(this.chains.length);
         }
      }

      this.listener.setStartLayer(start);
      // Chains before the start are reordered against their successor, walking down to 0. The
      // start chain itself keeps its order.
      int index = start - 1;

      while (true) {
         if (index >= 0) {
            this.optimizeBackward(this.chains, index, this.nodePositions);
            --index;
            if (state != 0) {
               break;
            }

            if (state == 0) {
               continue;
            }
         }

         // Then the chains after the start are reordered against their predecessor, walking up to
         // the last chain.
         index = start + 1;
         break;
      }

      while (true) {
         if (index < this.chains.length) {
            this.optimizeForward(this.chains, index, this.nodePositions);
            ++index;
            if (state != 0) {
               break;
            }

            if (state == 0) {
               continue;
            }
         }

         if (this.enabled && (!this.listener.isActive() || this.alwaysRelayout)) {
            this.optimizeAll(this.nodePositions);
         }

         break;
      }

      // The cost is measured on the order reached at the end of this round.
      return this.totalCost();
   }

   /**
    * Reorders chain layerIndex by its in-edge neighbours in chain layerIndex - 1, so layerIndex
    * must be at least 1.
    */
   void optimizeForward(PointList[] chains, int layerIndex, int[] positions) {
      int state = LayoutConfig.state;
      PointList neighbor = chains[layerIndex - 1];
      PointList layer = chains[layerIndex];
      int neighborSize = neighbor.size();
      int layerSize = layer.size();
      float maxScore = 1.0F;
      ChainLink cell = layer.firstCell();

      while (true) {
         sorting: {
            int adjust;
            scoring: {
               if (cell != null) {
                  Node node = (Node) cell.getInfo();
                  int index = node.index();
                  // The mode picks average or median scoring; any other mode value leaves the
                  // previous score in place.
                  adjust = this.mode;
                  if (state != 0) {
                     break scoring;
                  }

                  switch (adjust) {
                     case 0:
                        this.nodeScores[index] = this.averagePosition(node, layerSize, false, neighborSize, positions);
                        if (state != 0) {
                           this.nodeScores[index] = this.medianPosition(node, layerSize, false, neighborSize, positions);
                        }
                        break;
                     case 1:
                        this.nodeScores[index] = this.medianPosition(node, layerSize, false, neighborSize, positions);
                        break;
                     default:
                        break;
                  }

                  // A small bias from the current position breaks ties in favour of the present
                  // order. For example, position 3 with 5 neighbours adds 3 / 1000 = 0.003.
                  this.nodeScores[index] += (float) positions[index] / (neighborSize * 200);
                  // Free nodes are scaled by 2(c + 1) for chain factor c. Fixed nodes get 2(p +
                  // 1)(n + 1) added for slot p and neighbour count n; for example, slot 1 with 4
                  // neighbours adds 20, which spaces slots further apart than a plain score spans.
                  if (this.nodePriorities != null) {
                     int priority = this.nodePriorities[index];
                     if (priority < 0) {
                        this.nodeScores[index] = 2.0F * this.nodeScores[index] * (this.chainPriorities[layerIndex] + 1);
                        if (state != 0) {
                           this.nodeScores[index] += (float) ((priority + 1) * ((neighborSize + 1) * 2));
                        }
                     } else {
                        this.nodeScores[index] += (float) ((priority + 1) * ((neighborSize + 1) * 2));
                     }
                  }

                  // maxScore starts at 1, so the normalization below never divides by less than 1.
                  if (maxScore < this.nodeScores[index]) {
                     maxScore = this.nodeScores[index];
                  }

                  cell = cell.succ();
                  if (state == 0) {
                     continue;
                  }
               }

               // With constraints, each score is divided by the layer's largest score and then
               // scaled and shifted. For example, score 3 with maximum 6, scale 10 and offset 100
               // gives 105.
               if (this.constraints != null) {
                  ChainLink scaleCell = layer.firstCell();

                  do {
                     if (scaleCell == null) {
                        break;
                     }

                     int index = ((Node) scaleCell.getInfo()).index();
                     this.nodeScores[index] = this.nodeScores[index] / maxScore * this.scaleFactors[index] + this.offsets[index];
                     scaleCell = scaleCell.succ();
                     if (state != 0) {
                        break sorting;
                     }
                  } while (state == 0);
               }

               adjust = this.listener.isActive() ? 1 : 0;
            }

            if (adjust != 0) {
               // An active listener may rewrite the scores before sorting; true marks this forward
               // sweep.
               this.listener.adjustScores(layer, layerIndex, this.nodeScores, positions, true);
               if (state == 0) {
                  break;
               }
            }
         }

         this.sortChain(layer, positions, this.scoreComparator);
         break;
      }

      // The swap pass then counts only in-edge crossings. Afterwards the neighbour's out-edges are
      // re-sorted with the backward order, ready for the next layer.
      if (this.enabled && (!this.listener.isActive() || this.alwaysRelayout)) {
         this.sortNodes(layer, this.rightToLeftComparator, null);
         this.optimizeChain(layer, true, false, positions);
         this.sortNodes(neighbor, (Comparator) null, this.backwardComparator);
      }
   }

   /**
    * Mirror of optimizeForward. It scores by out-edge neighbours in chain layerIndex + 1, so
    * layerIndex must be below the last chain, counts only out-edge crossings, and re-sorts the
    * neighbour's in-edges with the forward order.
    */
   void optimizeBackward(PointList[] chains, int layerIndex, int[] positions) {
      int state = LayoutConfig.state;
      PointList neighbor = chains[layerIndex + 1];
      PointList layer = chains[layerIndex];
      int neighborSize = neighbor.size();
      int layerSize = layer.size();
      float maxScore = 1.0F;
      ChainLink cell = layer.firstCell();

      while (true) {
         sorting: {
            int adjust;
            scoring: {
               if (cell != null) {
                  Node node = (Node) cell.getInfo();
                  int index = node.index();
                  adjust = this.mode;
                  if (state != 0) {
                     break scoring;
                  }

                  switch (adjust) {
                     case 0:
                        this.nodeScores[index] = this.averagePosition(node, layerSize, true, neighborSize, positions);
                        if (state != 0) {
                           this.nodeScores[index] = this.medianPosition(node, layerSize, true, neighborSize, positions);
                        }
                        break;
                     case 1:
                        this.nodeScores[index] = this.medianPosition(node, layerSize, true, neighborSize, positions);
                        break;
                     default:
                        break;
                  }

                  this.nodeScores[index] += (float) positions[index] / (neighborSize * 200);
                  if (this.nodePriorities != null) {
                     int priority = this.nodePriorities[index];
                     if (priority < 0) {
                        this.nodeScores[index] = 2.0F * this.nodeScores[index] * (this.chainPriorities[layerIndex] + 1);
                        if (state != 0) {
                           this.nodeScores[index] += (float) ((priority + 1) * ((neighborSize + 1) * 2));
                        }
                     } else {
                        this.nodeScores[index] += (float) ((priority + 1) * ((neighborSize + 1) * 2));
                     }
                  }

                  if (maxScore < this.nodeScores[index]) {
                     maxScore = this.nodeScores[index];
                  }

                  cell = cell.succ();
                  if (state == 0) {
                     continue;
                  }
               }

               if (this.constraints != null) {
                  ChainLink scaleCell = layer.firstCell();

                  do {
                     if (scaleCell == null) {
                        break;
                     }

                     int index = ((Node) scaleCell.getInfo()).index();
                     this.nodeScores[index] = this.nodeScores[index] / maxScore * this.scaleFactors[index] + this.offsets[index];
                     scaleCell = scaleCell.succ();
                     if (state != 0) {
                        break sorting;
                     }
                  } while (state == 0);
               }

               adjust = this.listener.isActive() ? 1 : 0;
            }

            if (adjust != 0) {
               this.listener.adjustScores(layer, layerIndex, this.nodeScores, positions, false);
               if (state == 0) {
                  break;
               }
            }
         }

         this.sortChain(layer, positions, this.scoreComparator);
         break;
      }

      if (this.enabled && (!this.listener.isActive() || this.alwaysRelayout)) {
         this.sortNodes(layer, (Comparator) null, this.leftToRightComparator);
         this.optimizeChain(layer, false, true, positions);
         this.sortNodes(neighbor, this.forwardComparator, null);
      }
   }

   // Weighted median of the neighbour positions of the node.
   private float medianPosition(Node node, int layerSize, boolean outgoing, int neighborSize, int[] positions) {
      int state = LayoutConfig.state;
      int count = 0;
      LayerOrderer orderer;
      collect: {
         int chainIndex;
         counted: {
            incoming: {
               // outgoing reads the targets of out-edges; otherwise the sources of in-edges are
               // read. Each value is nudged by edge type (-0.3 for -1, +0.3 for 1) and by 0.01 per
               // weight unit; for example, position 4, type 1 and weight 5 give 4.35.
               if (outgoing) {
                  Edge edge = node.firstOutEdge();

                  do {
                     if (edge == null) {
                        break incoming;
                     }

                     float value = positions[edge.target().index()];
                     orderer = this;
                     if (state != 0) {
                        break collect;
                     }

                     if (orderer.edgeTypesB != null) {
                        int index;
                        switch (this.edgeTypesB[index = edge.index()]) {
                           case -1:
                              value -= 0.3F;
                              break;
                           case 1:
                              value += 0.3F;
                              if (state != 0) {
                                 value -= 0.3F;
                              }
                              break;
                           default:
                              break;
                        }

                        value += this.edgeWeightsB[index] * 0.01F;
                     }

                     this.scratchScores[count] = value;
                     edge = edge.nextOutEdge();
                     ++count;
                  } while (state == 0);
               }

               Edge edge = node.firstInEdge();

               while (edge != null) {
                  int index = edge.source().index();
                  chainIndex = this.nodeChainIndex[index];
                  if (state != 0) {
                     break counted;
                  }

                  stored: {
                     // An in-edge from a dummy uses the position of the dummy's far same-layer
                     // node instead of the dummy's -1.
                     if (chainIndex < 0) {
                        float value = positions[(edge.nextOutEdge() == null ? edge.prevOutEdge().target() : edge.nextOutEdge().target()).index()];
                        if (this.edgeTypesA != null) {
                           int edgeIndex;
                           switch (this.edgeTypesA[edgeIndex = edge.index()]) {
                              case -1:
                                 value -= 0.3F;
                                 break;
                              case 1:
                                 value += 0.3F;
                                 if (state != 0) {
                                    value -= 0.3F;
                                 }
                                 break;
                              default:
                                 break;
                           }

                           value += this.edgeWeightsA[edgeIndex] * 0.01F;
                        }

                        this.scratchScores[count] = value;
                        if (state == 0) {
                           break stored;
                        }
                     }

                     float value = positions[index];
                     if (this.edgeTypesA != null) {
                        int edgeIndex;
                        switch (this.edgeTypesA[edgeIndex = edge.index()]) {
                           case -1:
                              value -= 0.3F;
                              break;
                           case 1:
                              value += 0.3F;
                              if (state != 0) {
                                 value -= 0.3F;
                              }
                              break;
                           default:
                              break;
                        }

                        value += this.edgeWeightsA[edgeIndex] * 0.01F;
                     }

                     this.scratchScores[count] = value;
                  }

                  edge = edge.nextInEdge();
                  ++count;
                  if (state != 0) {
                     break;
                  }
               }
            }

            chainIndex = count;
         }

         // With no neighbours, the node's own position is scaled into the neighbour chain's range.
         // For example, position 1 in a chain of 3 against 5 neighbours gives 4 * 1 / 2 = 2.
         if (chainIndex == 0) {
            return (float) ((neighborSize - 1) * positions[node.index()]) / (layerSize - 1);
         }

         orderer = this;
      }

      Arrays.sort(orderer.scratchScores, 0, count);
      // An odd count returns the middle value and two values return their mean. Otherwise the two
      // middle values are weighted by the spread on the opposite side: sorted 0, 1, 2, 6 gives (1
      // * 4 + 2 * 1) / 5 = 1.2, pulled toward the tighter lower half.
      int half = count >> 1;
      if (count % 2 == 1) {
         return this.scratchScores[half];
      }

      if (count == 2) {
         return (this.scratchScores[0] + this.scratchScores[1]) * 0.5F;
      }

      float lowerSpread = this.scratchScores[half - 1] - this.scratchScores[0];
      float upperSpread = this.scratchScores[count - 1] - this.scratchScores[half];
      // Two zero spreads would divide by zero, so the plain mean of the middle pair is used
      // instead.
      if (lowerSpread == 0.0F && upperSpread == 0.0F) {
         return (this.scratchScores[half - 1] + this.scratchScores[half]) * 0.5F;
      }

      return (this.scratchScores[half - 1] * upperSpread + this.scratchScores[half] * lowerSpread) / (lowerSpread + upperSpread);
   }

   // Average of the neighbour positions of the node.
   private float averagePosition(Node node, int layerSize, boolean outgoing, int neighborSize, int[] positions) {
      int state = LayoutConfig.state;
      float sum = 0.0F;
      // The divisor counts every edge on the chosen side, including edges that lead to dummies.
      int degree = outgoing ? node.outDegree() : node.inDegree();
      // With no neighbours, the node's own position is scaled into the neighbour chain's range,
      // just as in medianPosition.
      if (degree == 0) {
         sum = (float) ((neighborSize - 1) * positions[node.index()]) / (layerSize - 1);
         if (state == 0) {
            return sum;
         }
      }

      if (outgoing) {
         Edge edge = node.firstOutEdge();

         do {
            if (edge == null) {
               sum /= (float) degree;
               return sum;
            }

            int index = edge.target().index();
            if (state != 0) {
               return sum;
            }

            added: {
               // A dummy target contributes its far node's position, scaled into the neighbour
               // range, with the nudges reversed: +0.3 for type -1, and 0.01 per weight unit
               // subtracted.
               if (this.nodeChainIndex[index] < 0) {
                  Edge neighbor = edge.nextInEdge() == null ? edge.prevInEdge() : edge.nextInEdge();
                  sum += (float) ((neighborSize - 1) * positions[neighbor.source().index()]) / (layerSize - 1);
                  if (this.edgeTypesA == null) {
                     break added;
                  }

                  int edgeIndex;
                  switch (this.edgeTypesA[edgeIndex = neighbor.index()]) {
                     case -1:
                        sum += 0.3F;
                        break;
                     case 1:
                        sum -= 0.3F;
                        if (state != 0) {
                           sum += 0.3F;
                        }
                        break;
                     default:
                        break;
                  }

                  sum -= this.edgeWeightsA[edgeIndex] * 0.01F;
                  if (state == 0) {
                     break added;
                  }
               }

               // A real target adds its position plus the usual nudge; for example, targets at 1
               // and 4 with unset types average to 2.5.
               sum += (float) positions[index];
               if (this.edgeTypesB != null) {
                  int edgeIndex;
                  switch (this.edgeTypesB[edgeIndex = edge.index()]) {
                     case -1:
                        sum -= 0.3F;
                        break;
                     case 1:
                        sum += 0.3F;
                        if (state != 0) {
                           sum -= 0.3F;
                        }
                        break;
                     default:
                        break;
                  }

                  sum += this.edgeWeightsB[edgeIndex] * 0.01F;
               }
            }

            edge = edge.nextOutEdge();
         } while (state == 0);
      }

      // In-edges mirror the out-edge case: a dummy source stands for its far node, with edgeTypesB
      // nudges reversed, and a real source adds its position with edgeTypesA nudges.
      Edge edge = node.firstInEdge();

      while (edge != null) {
         int index = edge.source().index();
         if (state != 0) {
            return sum;
         }

         added: {
            if (this.nodeChainIndex[index] < 0) {
               Edge neighbor = edge.nextOutEdge() == null ? edge.prevOutEdge() : edge.nextOutEdge();
               sum += (float) ((neighborSize - 1) * positions[neighbor.target().index()]) / (layerSize - 1);
               if (this.edgeTypesB == null) {
                  break added;
               }

               int edgeIndex;
               switch (this.edgeTypesB[edgeIndex = neighbor.index()]) {
                  case -1:
                     sum += 0.3F;
                     break;
                  case 1:
                     sum -= 0.3F;
                     if (state != 0) {
                        sum += 0.3F;
                     }
                     break;
                  default:
                     break;
               }

               sum -= this.edgeWeightsB[edgeIndex] * 0.01F;
               if (state == 0) {
                  break added;
               }
            }

            sum += (float) positions[index];
            if (this.edgeTypesA != null) {
               int edgeIndex;
               switch (this.edgeTypesA[edgeIndex = edge.index()]) {
                  case -1:
                     sum -= 0.3F;
                     break;
                  case 1:
                     sum += 0.3F;
                     if (state != 0) {
                        sum -= 0.3F;
                     }
                     break;
                  default:
                     break;
               }

               sum += this.edgeWeightsA[edgeIndex] * 0.01F;
            }
         }

         edge = edge.nextInEdge();
         if (state != 0) {
            break;
         }
      }

      sum /= (float) degree;
      return sum;
   }

   /**
    * Renumbers positions from 0 in chain order.
    */
   private final void assignPositions(PointList chain, int[] positions) {
      int state = LayoutConfig.state;
      int position = 0;
      ChainLink cell = chain.firstCell();

      while (cell != null) {
         positions[((Node) cell.getInfo()).index()] = position++;
         cell = cell.succ();
         if (state != 0) {
            break;
         }
      }
   }

   /**
    * Copies source.length entries, so target must be at least that long.
    */
   private final void copyArray(int[] source, int[] target) {
      System.arraycopy(source, 0, target, 0, source.length);
   }

   /**
    * Adopts the given positions and reorders each chain's cells to match them.
    */
   private final void restorePositions(int[] positions) {
      int state = LayoutConfig.state;
      this.copyArray(positions, this.nodePositions);
      int index = 0;

      while (index < this.chains.length) {
         this.applyOrder(this.chains[index], this.nodePositions);
         ++index;
         if (state != 0) {
            break;
         }
      }
   }

   /**
    * Places each node at nodeBuffer[position], then refills the cells front to back. Positions
    * within a chain must run 0 to size - 1 without repeats; otherwise cells would receive stale or
    * duplicate nodes.
    */
   private final void applyOrder(PointList chain, int[] positions) {
      int state = LayoutConfig.state;
      ChainLink cell = chain.firstCell();

      while (cell != null) {
         Node node = (Node) cell.getInfo();
         this.nodeBuffer[positions[node.index()]] = node;
         cell = cell.succ();
         if (state != 0) {
            break;
         }
      }

      int position = 0;
      ChainLink target = chain.firstCell();

      while (target != null) {
         target.setInfo(this.nodeBuffer[position]);
         target = target.succ();
         ++position;
         if (state != 0) {
            break;
         }
      }
   }

   /**
    * Copies the nodes out, sorts them with the comparator, writes them back and renumbers
    * positions 0, 1, 2 in the new order.
    */
   private final void sortChain(PointList chain, int[] positions, Comparator comparator) {
      int state = LayoutConfig.state;
      int position = 0;
      ChainLink cell = chain.firstCell();

      while (true) {
         if (cell != null) {
            this.nodeBuffer[position] = (Node) cell.getInfo();
            cell = cell.succ();
            ++position;
            if (state != 0) {
               break;
            }

            if (state == 0) {
               continue;
            }
         }

         ComparisonUtil.sort(this.nodeBuffer, 0, chain.size(), comparator);
         position = 0;
         break;
      }

      ChainLink target = chain.firstCell();

      while (target != null) {
         Node node = this.nodeBuffer[position];
         target.setInfo(node);
         positions[node.index()] = position;
         target = target.succ();
         ++position;
         if (state != 0) {
            break;
         }
      }
   }

   /**
    * Lets the anonymous comparators in shuffleNodes read the current score array.
    */
   static float[] getScores(LayerOrderer orderer) {
      return orderer.nodeScores;
   }

   /**
    * Orders edges by kind first. Then an edge with positive depth comes before one without,
    * smaller depth first. Then come the source's group id, the type, and a positive rank before
    * none. For example, depths 3 and 0 return -1 without looking further.
    */
   static class EdgeTypeComparator implements Comparator {
      final byte[] edgeTypes;
      final byte[] edgeKinds;
      final int[] edgeRanks;
      final int[] edgeDepths;
      final int[] groupIds;

      EdgeTypeComparator(int[] groupIds, byte[] edgeTypes, int[] edgeRanks, byte[] edgeKinds, int[] edgeDepths) {
         this.groupIds = groupIds;
         this.edgeTypes = edgeTypes;
         this.edgeKinds = edgeKinds;
         this.edgeRanks = edgeRanks;
         this.edgeDepths = edgeDepths;
      }

      public int compare(Object o1, Object o2) {
         Edge first = (Edge) o1;
         Edge second = (Edge) o2;
         int firstIndex = first.index();
         int secondIndex = second.index();
         int result = ComparisonUtil.compare(this.edgeKinds[firstIndex], this.edgeKinds[secondIndex]);
         if (result != 0) {
            return result;
         } else {
            int firstDepth = this.edgeDepths[firstIndex];
            int secondDepth = this.edgeDepths[secondIndex];
            if (firstDepth > 0) {
               return secondDepth > 0 ? ComparisonUtil.compare(firstDepth, secondDepth) : -1;
            } else if (secondDepth > 0) {
               return 1;
            } else {
               result = ComparisonUtil.compare(this.groupIds[first.source().index()], this.groupIds[second.source().index()]);
               if (result != 0) {
                  return result;
               } else {
                  result = ComparisonUtil.compare(this.edgeTypes[firstIndex], this.edgeTypes[secondIndex]);
                  if (result != 0) {
                     return result;
                  } else {
                     int firstRank = this.edgeRanks[firstIndex];
                     int secondRank = this.edgeRanks[secondIndex];
                     if (firstRank > 0) {
                        return secondRank > 0 ? ComparisonUtil.compare(firstRank, secondRank) : -1;
                     } else if (secondRank > 0) {
                        return 1;
                     } else {
                        return 0;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Uses the same keys in a different order: type, rank, the target's group id, kind and then
    * depth, with positive ranks and depths ahead of non-positive ones.
    */
   static final class EdgeKindComparator implements Comparator {
      final byte[] edgeTypes;
      final byte[] edgeKinds;
      final int[] edgeRanks;
      final int[] edgeDepths;
      final int[] groupIds;

      EdgeKindComparator(int[] groupIds, byte[] edgeTypes, int[] edgeRanks, byte[] edgeKinds, int[] edgeDepths) {
         this.groupIds = groupIds;
         this.edgeTypes = edgeTypes;
         this.edgeKinds = edgeKinds;
         this.edgeRanks = edgeRanks;
         this.edgeDepths = edgeDepths;
      }

      public int compare(Object o1, Object o2) {
         Edge first = (Edge) o1;
         Edge second = (Edge) o2;
         int firstIndex = first.index();
         int secondIndex = second.index();
         int result = ComparisonUtil.compare(this.edgeTypes[firstIndex], this.edgeTypes[secondIndex]);
         if (result != 0) {
            return result;
         } else {
            int firstRank = this.edgeRanks[firstIndex];
            int secondRank = this.edgeRanks[secondIndex];
            if (firstRank > 0) {
               return secondRank > 0 ? ComparisonUtil.compare(firstRank, secondRank) : -1;
            } else if (secondRank > 0) {
               return 1;
            } else {
               result = ComparisonUtil.compare(this.groupIds[first.target().index()], this.groupIds[second.target().index()]);
               if (result != 0) {
                  return result;
               } else {
                  result = ComparisonUtil.compare(this.edgeKinds[firstIndex], this.edgeKinds[secondIndex]);
                  if (result != 0) {
                     return result;
                  } else {
                     int firstDepth = this.edgeDepths[firstIndex];
                     int secondDepth = this.edgeDepths[secondIndex];
                     if (firstDepth > 0) {
                        return secondDepth > 0 ? ComparisonUtil.compare(firstDepth, secondDepth) : -1;
                     } else if (secondDepth > 0) {
                        return 1;
                     } else {
                        return 0;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Sorts in ascending order of node score. It keeps the array reference, so later writes to that
    * array are seen by later sorts.
    */
   static final class ScoreComparator implements Comparator {
      final float[] scores;

      ScoreComparator(float[] scores) {
         this.scores = scores;
      }

      public int compare(Object o1, Object o2) {
         return ComparisonUtil.compare(this.scores[((Node) o1).index()], this.scores[((Node) o2).index()]);
      }
   }
}
