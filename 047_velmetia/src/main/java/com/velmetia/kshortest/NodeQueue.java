/*
 * Queue of graph nodes whose insert methods also carry an integer distance.
 */
package com.velmetia.kshortest;

import com.velmetia.obf.graph.Node;

interface NodeQueue
{
  Node poll();

  boolean isEmpty();

  void clear();

  void push(Node node, int distance);

  void pushWithKey(Node node, int distance);

}
