/*
 * Keeps graph nodes in a min heap ordered by the given comparator over arbitrary values, with each
 * node's heap entry held in a NodeMap. Insert sets the entry, removeMin and remove reset it to
 * null, and contains treats a non-null entry as membership. The key-change methods read the entry
 * and pass it to the heap. Heap capacity is the graph's node array size.
 */
package com.velmetia.queue;

import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.queue.ObjectHeap.ObjectHeapNode;
import com.velmetia.obf.util.ArrayWrappers;

import java.util.Comparator;

/**
 * an object valued indexed priority queue
 */
public class ObjectIndexedPriorityQueue implements ObjectIndexedQueue {
  private ObjectHeap heap;
  private NodeMap valueMap;
  private Graph graph;

  public ObjectIndexedPriorityQueue(Graph graph, Comparator objectComparator) {
    // Without a supplied map, a plain array of graph.nodeArraySize() entries is wrapped as the
    // NodeMap.
    this(graph, objectComparator, ArrayWrappers.wrap(new ObjectHeapNode[graph.nodeArraySize()]));
  }

  public ObjectIndexedPriorityQueue(Graph graph, Comparator objectComparator, NodeMap nodeMap) {
    this.graph = graph;
    heap = new ObjectHeap(graph.nodeArraySize(), objectComparator);
    valueMap = nodeMap;
  }

  public void insert(Node node, Object o) {

    // The heap's insert takes the node first and its value second, unlike the numeric heaps.
    ObjectHeapNode dn = heap.insert(node, o);
    valueMap.set(node, dn);
  }

  public void decreaseKey(Node node, Object o) {
    heap.decreaseKey((ObjectHeapNode) valueMap.get(node), o);
  }

  public void update(Node node, Object o) {
    heap.update((ObjectHeapNode) valueMap.get(node), o);
  }

  public void increaseKey(Node node, Object o) {
    heap.increaseKey((ObjectHeapNode) valueMap.get(node), o);
  }

  public Node removeMin() {
    ObjectHeapNode dn = heap.peek();
    heap.remove(dn);
    Node min = (Node) dn.node;
    // Resetting the entry makes contains report false for the returned node.
    valueMap.set(min, null);
    return min;
  }

  public Node peekMin() {
    ObjectHeapNode dn = heap.peek();
    return (Node) dn.node;
  }

  public Object minValue() {
    return heap.peek().value;
  }

  public void remove(Node node) {
    ObjectHeapNode on = (ObjectHeapNode) valueMap.get(node);
    heap.remove(on);
    valueMap.set(node, null);
  }

  /**
   * Resets the entry of each queued graph node, then empties the heap. With debugChecks set, the
   * entry of every graph node is reset.
   */
  public void clear() {

    boolean debug = IntIndexedPriorityQueue.debugChecks;
    for (NodeCursor c = graph.nodeIterator(); c.hasNext();) {
      if (debug || contains(c.current()))
        valueMap.set(c.current(), null);
      c.next();
    }
    heap.clear();
  }

  public boolean contains(Node node) {
    return (valueMap.get(node) != null);
  }

  public boolean isEmpty() {
    return heap.isEmpty();
  }

  public int size() {
    return heap.size();
  }

  /**
   * The node must be queued, since an absent node has a null entry and reading its value throws.
   */
  public Object getValue(Node node) {
    ObjectHeapNode dn = (ObjectHeapNode) valueMap.get(node);
    return dn.value;
  }
}
