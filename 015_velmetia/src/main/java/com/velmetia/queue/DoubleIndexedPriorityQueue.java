/*
 * Keeps graph nodes in a double-keyed min heap and finds each node's heap entry in constant time
 * through an array indexed by the node's index. Every operation that names a node reads its entry
 * from that array and passes it to the heap. Insert fills the slot, and removeMin and remove null
 * it, so a non-null slot is what marks membership. The array and the heap both start sized to the
 * graph's node count at construction.
 */
package com.velmetia.queue;

import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.queue.DoubleHeap.DoubleHeapNode;

/**
 * a double valued indexed priority queue
 */
public class DoubleIndexedPriorityQueue implements DoubleIndexedQueue {

  private DoubleHeap heap;
  private DoubleHeapNode[] nodes; // node index to DoubleHeapNode mapping
  private Graph graph;

  public DoubleIndexedPriorityQueue(Graph graph) {
    this.graph = graph;
    heap = new DoubleHeap(graph.numNodes());
    nodes = new DoubleHeapNode[graph.numNodes()];
  }

  public void insert(Node node, double priority) {

    DoubleHeapNode dn = heap.insert(priority, node);
    // The table grows when the index lies past its end, or on every insert while the shared
    // debugChecks flag is set; the new length is the larger of double the old length and index
    // plus one, so length 4 and index 9 give 10.
    if (node.getIndex() >= nodes.length || IntIndexedPriorityQueue.debugChecks) {
      DoubleHeapNode[] newdn = new DoubleHeapNode[Math.max(2 * nodes.length, node.getIndex() + 1)];
      System.arraycopy(nodes, 0, newdn, 0, nodes.length);
      nodes = newdn;
      nodes[node.getIndex()] = dn;
    } else
      nodes[node.getIndex()] = dn;
  }

  public void decreaseKey(Node node, double priority) {

    DoubleHeapNode dn = nodes[node.getIndex()];
    heap.decreaseKey(dn, priority);
  }

  public void increaseKey(Node node, double priority) {

    DoubleHeapNode dn = nodes[node.getIndex()];
    heap.increaseKey(dn, priority);
  }

  public void update(Node node, double priority) {
    heap.update(nodes[node.getIndex()], priority);
  }

  public Node removeMin() {
    DoubleHeapNode dn = heap.peek();
    heap.remove(dn);
    Node min = (Node) dn.node;
    nodes[min.getIndex()] = null;

    return min;
  }

  public Node peekMin() {
    DoubleHeapNode dn = heap.peek();
    return (Node) dn.node;
  }

  public double minPriority() {
    return heap.peek().priority;
  }

  public boolean contains(Node node) {
    return (node.getIndex() < nodes.length && nodes[node.getIndex()] != null);
  }

  public boolean isEmpty() {
    return heap.isEmpty();
  }

  public int size() {
    return heap.size();
  }

  public double getPriority(Node node) {
    // The node must be queued, since an empty slot is null and reading its priority throws.
    return nodes[node.getIndex()].priority;
  }

  public void remove(Node node) {
    DoubleHeapNode dn = nodes[node.getIndex()];
    heap.remove(dn);
    nodes[node.getIndex()] = null;
  }

  /**
   * Nulls the slot of every still-queued graph node, then empties the heap.
   */
  public void clear() {

    for (NodeCursor c = graph.nodeIterator(); c.hasNext();) {
      if (contains(c.current()))
        nodes[c.current().getIndex()] = null;
      c.next();
    }
    heap.clear();
  }

  public void dispose() {
  }
}
