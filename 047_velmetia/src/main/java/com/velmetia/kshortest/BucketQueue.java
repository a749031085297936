package com.velmetia.kshortest;

import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;

/**
 * Nodes kept in buckets by their key, 0 to maxKey; poll takes a node of the highest key, so the
 * push-relabel loop works on the active node with the highest label first.
 */
class BucketQueue implements NodeQueue
{
  private NodeList[] buckets;
  private int top = -1;

  public BucketQueue(int maxKey)
  {
    buckets = new NodeList[maxKey + 1];
    for (int i = 0; i < buckets.length; i++)
      buckets[i] = new NodeList();
  }

  public Node poll()
  {
    while (top >= 0 && buckets[top].isEmpty())
      top--;
    if (top < 0)
      return null;
    return buckets[top].popNode();
  }

  public void push(Node node, int key)
  {
    buckets[key].add(node);
    if (key > top)
      top = key;
  }

  public void pushWithKey(Node node, int key)
  {
    push(node, key);
  }

  public boolean isEmpty()
  {
    while (top >= 0 && buckets[top].isEmpty())
      top--;
    return top < 0;
  }

  public void clear()
  {
    for (int i = 0; i <= top; i++)
      buckets[i].clear();
    top = -1;
  }
}
