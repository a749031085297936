/*
 * Reorders the nodes inside chains so that nodes carrying sort keys appear in key order.
 * collectSequences must run first: it gathers and ranks the keys and sets sorted, and without that
 * orderNodesInSequences does nothing. orderNodesInSequences maps each node to its key's rank and
 * re-sorts any chain that holds an out-of-order neighbouring pair. getSequence returns the
 * distinct key for a rank. The loop notes follow the path taken when HierarchicLayouter.mode is
 * zero.
 */
package com.velmetia.layout2;

import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.util.ComparisonUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class SequenceOrderer {
   private boolean sorted = false;
   /**
    * One representative key per rank, in ascending order; null until keys are collected.
    */
   private SortKey[] sequences = null;

   public SequenceOrderer() {
   }

   public void orderNodesInSequences(GraphLayoutBase graph, ChainList layers, LayoutOptions options) {
      boolean altMode = HierarchicLayouter.mode != 0;
      if (!this.sorted) {
         return;
      }

      // Indexed by node index; holds each node's rank, or -1 for a node without a key.
      int[] sequenceIndex = new int[graph.getNodeCount()];
      // Reads sequenceIndex live, so the inheritance step below changes what it compares.
      Comparator byIndex = new Comparator() {
         private final int[] indices;

         {
            this.indices = sequenceIndex;
         }

         public int compare(Object first, Object second) {
            Node firstNode = (Node)first;
            Node secondNode = (Node)second;
            return ComparisonUtil.compare(this.indices[firstNode.getIndex()], this.indices[secondNode.getIndex()]);
         }
      };
      NodeCursor cursor = graph.getNodeCursor();

      while(cursor.isValid()) {
         Node node = cursor.current();
         SortKey key = options.layerOf(node).getSortKey();
         if (key != null) {
            sequenceIndex[node.getIndex()] = key.getIndex();
            if (altMode) {
               sequenceIndex[node.getIndex()] = -1;
            }
         } else {
            sequenceIndex[node.getIndex()] = -1;
         }

         cursor.advance();
         if (altMode) {
            break;
         }
      }

      Node[] nodes = null;
      int i = 0;

      // Handles chain i on each pass and resumes here with i one higher, until i reaches
      // layers.size().
      chains:
      while(true) {
         int limit = i;

         while(limit < layers.size()) {
            AbstractEdge chain = layers.get(i);
            ListCell last = chain.getNodeList().getSentinel();
            ListCell unsorted = null;
            ListCell cell = chain.getNodeList().getFirst();

            while(true) {
               // look for a neighbouring pair that is out of sequence order
               if (cell != last) {
                  int index = ((Node)cell.getItem()).getIndex();
                  int nextIndex = ((Node)cell.getNext().getItem()).getIndex();
                  limit = sequenceIndex[index];
                  if (altMode) {
                     break;
                  }

                  // Only a pair in which both nodes have a rank and the first rank is higher
                  // triggers a resort; a pair with an unranked node never does.
                  if (limit < 0 || sequenceIndex[nextIndex] < 0 || sequenceIndex[index] <= sequenceIndex[nextIndex]) {
                     cell = cell.getNext();
                     continue;
                  }

                  unsorted = cell;
               }

               resort: {
                  if (unsorted != null) {
                     int previous = -1;
                     // The buffer is shared across chains and only ever grows.
                     if (nodes == null || nodes.length < chain.getNodeList().size()) {
                        nodes = new Node[chain.getNodeList().size()];
                     }

                     int count = 0;
                     ListCell current = chain.getNodeList().getFirst();
                     int start;

                     // nodes without a sequence inherit the one of their predecessor
                     while(true) {
                        if (current != null) {
                           int nodeIndex = ((Node)current.getItem()).getIndex();
                           int value = sequenceIndex[nodeIndex];
                           start = value;
                           if (altMode) {
                              break;
                           }

                           // Example: ranks [1, -1, 0, -1] become [1, 1, 0, 0], so an unranked
                           // node sorts with its nearest ranked predecessor. Unranked nodes at the
                           // head keep -1 and sort to the front. The change to sequenceIndex is
                           // kept.
                           if (start < 0) {
                              sequenceIndex[nodeIndex] = previous;
                              if (altMode) {
                                 previous = value;
                              }
                           } else {
                              previous = value;
                           }

                           nodes[count] = (Node)current.getItem();
                           current = current.getNext();
                           ++count;
                           if (!altMode) {
                              continue;
                           }
                        }

                        // Sorts the copied nodes by rank; the existing list cells are reused and
                        // receive the sorted nodes in order below.
                        ComparisonUtil.sort(nodes, 0, count, byIndex);
                        start = 0;
                        break;
                     }

                     int position = start;
                     ListCell target = chain.getNodeList().getFirst();

                     while(target != null) {
                        target.setItem(nodes[position]);
                        target = target.getNext();
                        ++position;
                        if (altMode) {
                           break resort;
                        }

                        if (altMode) {
                           break;
                        }
                     }

                     // Hands the rewritten list back to the chain once all its cells hold the
                     // sorted nodes.
                     chain.setNodes(chain.getNodeList());
                  }

                  ++i;
               }

               if (altMode) {
                  return;
               }

               continue chains;
            }
         }

         return;
      }
   }

   /**
    * Gathers the keys of the nodes in all chains, in chain order. Nodes whose layer has no key are
    * skipped, and a key shared by several nodes is added once per node.
    */
   public void collectSequences(GraphLayoutBase graph, ChainList layers, LayoutOptions options) {
      boolean altMode = HierarchicLayouter.mode != 0;
      List keys = new ArrayList();
      int i = 0;

      while(i < layers.size()) {
         AbstractEdge chain = layers.get(i);
         if (altMode) {
            return;
         }

         ListCell cell = chain.getNodeList().getFirst();

         while(true) {
            if (cell != null) {
               SortKey key = options.layerOf((Node)cell.getItem()).getSortKey();
               if (altMode) {
                  break;
               }

               if (key != null) {
                  keys.add(key);
               }

               cell = cell.getNext();
               if (!altMode) {
                  continue;
               }
            }

            ++i;
            break;
         }

         if (altMode) {
            break;
         }
      }

      // With no keys, sorted stays false and sequences keeps its previous value.
      if (keys.size() > 0) {
         SortKey[] distinct = new SortKey[keys.size()];
         this.sorted = true;
         ComparisonUtil.sort(keys, (Comparator)null);
         int count = 0;
         SortKey previous = (SortKey)keys.get(0);
         distinct[count] = previous;
         previous.setIndex(count);
         int j = 1;

         // equal keys share one index, greater keys open a new one
         while(true) {
            if (j < keys.size()) {
               SortKey key = (SortKey)keys.get(j);
               if (altMode) {
                  break;
               }

               // Example: sorted keys A, A, B, C, C get ranks 0, 0, 1, 2, 2 and sequences becomes
               // [A, B, C]. This depends on the list being ascending, because only a greater key
               // opens a new rank.
               if (key.compareTo(previous) > 0) {
                  ++count;
                  distinct[count] = key;
               }

               key.setIndex(count);
               previous = key;
               ++j;
               if (!altMode) {
                  continue;
               }
            }

            // count is the highest rank, so count + 1 is the number of distinct keys; distinct was
            // sized for the case where every key differs.
            this.sequences = new SortKey[count + 1];
            break;
         }

         System.arraycopy(distinct, 0, this.sequences, 0, this.sequences.length);
      }
   }

   /**
    * Returns null for a negative or too large rank, or before any keys were collected.
    */
   SortKey getSequence(int index) {
      SortKey sequence = null;
      if (this.sequences != null && index >= 0 && index < this.sequences.length) {
         sequence = this.sequences[index];
      }

      return sequence;
   }
}
