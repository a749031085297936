/*
 * Keeps nodes in insertion order in a NodeList: both push methods append and ignore the distance,
 * and poll takes from the front or returns null when empty.
 */
package com.velmetia.kshortest;

import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;

class FifoNodeQueue implements NodeQueue
{
  private NodeList nodes = new NodeList();

  public FifoNodeQueue() {}

  public Node poll()
  {
    if (!nodes.isEmpty())
      return nodes.popNode();    // entferne den ersten Knoten und liefere ihn als RWert
    else
      return null;
  }

  public void push(Node node, int dist) 
  { nodes.add(node); }

  public void pushWithKey(Node node, int dist)
  { nodes.add(node); }

  public boolean isEmpty()
  { return nodes.isEmpty(); }

  public void clear()
  { nodes.clear(); }

}
