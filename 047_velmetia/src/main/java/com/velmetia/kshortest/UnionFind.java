/*
 * Tracks which graph nodes are joined by wrapping a DisjointSets forest: the constructor makes one
 * singleton set per node, stored by node index, and find maps a set's representative back to its
 * node, so connected just compares the nodes that find returns for both arguments.
 */
package com.velmetia.kshortest;

import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;

class UnionFind
{
  DisjointSets.SetNode[] sets;
  DisjointSets forest;

  public UnionFind(Graph bg)
  {
    sets = new DisjointSets.SetNode[bg.nodeArraySize()];
    forest = new DisjointSets();

    NodeCursor nc;
    nc = bg.nodes();
    while(nc.ok()){
      sets[nc.node().index()] = forest.makeSet(nc.node());
      nc.next();
    }
  }

  public void union(Node n1, Node n2)
  { forest.union(nodeSet(n1), nodeSet(n2)); }

  public Node find(Node n)
  { return rootNode(forest.find(nodeSet(n))); }

  public boolean connected(Node n1, Node n2)
  { return find(n1) == find(n2); }

  private DisjointSets.SetNode nodeSet(Node n)
  { return sets[n.index()]; }

  private Node rootNode(DisjointSets.SetNode ds)
  {
    // A null set yields null instead of a node.
    if(ds != null)
      return (Node)forest.getData(ds);
    else
      return null;
  }

}
