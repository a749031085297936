/*
 * Keeps arbitrary keys in an int-keyed min heap, with each key's heap entry held outside the
 * queue. Entries are written through nodeStore and read back through nodeMap, so both must address
 * the same storage. Insert stores the entry, and removeMin or remove store null, which is how
 * contains tells membership. The heap has room for maxNumKeys keys.
 */
package com.velmetia.queue;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.IntSink;
import com.velmetia.queue.IntHeap.IntHeapNode;

/**
 * an int priority queue indexed by objects instead of Nodes (i.e. no Graph
 * required)
 */
public class KeyedIntPriorityQueue {

  private IntHeap heap;
  private DataMap2 nodeMap;
  private IntSink nodeStore;

  public KeyedIntPriorityQueue(int maxNumKeys, DataMap2 nodeMap, IntSink nodeStore) {
    this.nodeMap = nodeMap;
    this.nodeStore = nodeStore;
    heap = new IntHeap(maxNumKeys);
  }

  public void insert(Object key, int priority) {

    IntHeapNode dn = heap.insert(priority, key);
    nodeStore.set(key, dn);

  }

  /**
   * The key must already be queued, since its heap entry is read from nodeMap and passed straight
   * to the heap.
   */
  public void decreaseKey(Object key, int priority) {

    IntHeapNode dn = (IntHeapNode) nodeMap.get(key);
    heap.decreaseKey(dn, priority);

  }

  public void increaseKey(Object key, int priority) {

    IntHeapNode dn = (IntHeapNode) nodeMap.get(key);
    heap.increaseKey(dn, priority);
  }

  public void update(Object key, int priority) {
    IntHeapNode dn = (IntHeapNode) nodeMap.get(key);
    heap.update(dn, priority);
  }

  public Object removeMin() {
    IntHeapNode dn = heap.peek();
    heap.remove(dn);
    Object min = dn.node;
    nodeStore.set(min, null);

    return min;
  }

  public Object peekMin() {
    IntHeapNode dn = heap.peek();
    return dn.node;
  }

  public int minPriority() {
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

  public int getPriority(Object node) {
    IntHeapNode dn = (IntHeapNode) nodeMap.get(node);
    return dn.priority;
  }

  public void remove(Object node) {
    IntHeapNode dn = (IntHeapNode) nodeMap.get(node);
    heap.remove(dn);
    nodeStore.set(node, null);
  }

  /**
   * Removes keys one by one so each stored entry is cleared.
   */
  public void clear() {
    // Each removeMin nulls one stored entry, so after the loop no key reads as contained.
    while (!isEmpty()) {
      removeMin();
    }
    heap.clear();
  }

  public void dispose() {
    // Once disposed, the queue holds no heap or maps, and every other call fails with a
    // NullPointerException.
    nodeMap = null;
    nodeStore = null;
    heap = null;
  }
}
