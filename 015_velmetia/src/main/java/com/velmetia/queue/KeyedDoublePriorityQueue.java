/*
 * Keeps arbitrary keys in a double-keyed min heap and stores each key's heap entry outside the
 * queue. Writes go through nodeStore and reads through nodeMap, so the two must reach the same
 * storage for lookups to see inserted entries. Insert stores the entry, removeMin and remove store
 * null, and contains treats a non-null entry as membership. The heap is created with room for
 * maxNumKeys keys.
 */
package com.velmetia.queue;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.IntSink;
import com.velmetia.queue.DoubleHeap.DoubleHeapNode;

/**
 * a double priority queue indexed by objects instead of Nodes (i.e. no Graph
 * required)
 */
public class KeyedDoublePriorityQueue {

  private DoubleHeap heap;
  private DataMap2 nodeMap;
  private IntSink nodeStore;

  public KeyedDoublePriorityQueue(int maxNumKeys, DataMap2 nodeMap, IntSink nodeStore) {
    this.nodeMap = nodeMap;
    this.nodeStore = nodeStore;
    heap = new DoubleHeap(maxNumKeys);
  }

  public void insert(Object key, double priority) {

    DoubleHeapNode dn = heap.insert(priority, key);
    nodeStore.set(key, dn);

  }

  public void decreaseKey(Object key, double priority) {

    DoubleHeapNode dn = (DoubleHeapNode) nodeMap.get(key);
    heap.decreaseKey(dn, priority);

  }

  public void increaseKey(Object key, double priority) {

    DoubleHeapNode dn = (DoubleHeapNode) nodeMap.get(key);
    heap.increaseKey(dn, priority);
  }

  public void update(Object key, double priority) {
    DoubleHeapNode dn = (DoubleHeapNode) nodeMap.get(key);
    heap.update(dn, priority);
  }

  /**
   * Nulling the stored entry after removal makes contains report false for the returned key.
   */
  public Object removeMin() {
    DoubleHeapNode dn = heap.peek();
    heap.remove(dn);
    Object min = dn.node;
    nodeStore.set(min, null);

    return min;
  }

  public Object peekMin() {
    DoubleHeapNode dn = heap.peek();
    return dn.node;
  }

  public double minPriority() {
    return heap.peek().priority;
  }

  public boolean contains(Object node) {
    return (nodeMap.get(node) != null);
  }

  public boolean isEmpty() {
    return heap.isEmpty();
  }

  public int size() {
    return heap.size();
  }

  public double getPriority(Object node) {
    DoubleHeapNode dn = (DoubleHeapNode) nodeMap.get(node);
    return dn.priority;
  }

  public void remove(Object node) {
    DoubleHeapNode dn = (DoubleHeapNode) nodeMap.get(node);
    heap.remove(dn);
    nodeStore.set(node, null);
  }

  /**
   * Drains one key at a time so every stored entry is reset.
   */
  public void clear() {
    // Draining through removeMin, rather than only clearing the heap, resets the stored entry of
    // each queued key.
    while (!isEmpty()) {
      removeMin();
    }
    heap.clear();
  }

  public void dispose() {
    // After dispose the fields are null, so any further call throws a NullPointerException.
    nodeMap = null;
    nodeStore = null;
    heap = null;
  }
}
