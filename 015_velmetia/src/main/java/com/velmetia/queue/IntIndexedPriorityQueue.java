package com.velmetia.queue;

import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.queue.IntHeap.IntHeapNode;

/**
 * a integer valued indexed priority queue
 */
public class IntIndexedPriorityQueue implements IntIndexedQueue {

  private IntHeap heap;
  private IntHeapNode[] nodes; // node index to IntHeapNode mapping
  private Graph graph;
  /**
   * Shared switch, also read by the double and object queues in this package.
   */
  public static boolean debugChecks = false;

  /**
   * The heap and the index table start sized to the graph's node count. The table grows on insert
   * for indices past it.
   */
  public IntIndexedPriorityQueue(Graph graph) {
    this.graph = graph;
    heap = new IntHeap(graph.numNodes());
    nodes = new IntHeapNode[graph.numNodes()];
  }

  public void insert(Node node, int priority) {

    IntHeapNode dn = heap.insert(priority, node);
    // New length is the larger of twice the old length and index plus one. For example, length 8
    // and index 3 give 16 when debugChecks forces a regrow.
    if (node.getIndex() >= nodes.length || debugChecks) {
      IntHeapNode[] newdn = new IntHeapNode[Math.max(2 * nodes.length, node.getIndex() + 1)];
      System.arraycopy(nodes, 0, newdn, 0, nodes.length);
      nodes = newdn;
      nodes[node.getIndex()] = dn;
    } else
      nodes[node.getIndex()] = dn;
  }

  public void decreaseKey(Node node, int priority) {

    IntHeapNode dn = nodes[node.getIndex()];
    heap.decreaseKey(dn, priority);
  }

  public void increaseKey(Node node, int priority) {
    IntHeapNode dn = nodes[node.getIndex()];
    heap.increaseKey(dn, priority);
  }

  public void update(Node node, int priority) {
    heap.update(nodes[node.getIndex()], priority);
  }

  /**
   * The slot is nulled after removal so contains turns false for the returned node.
   */
  public Node removeMin() {
    IntHeapNode dn = heap.peek();
    heap.remove(dn);
    Node min = (Node) dn.node;
    nodes[min.getIndex()] = null;
    return min;
  }

  public Node peekMin() {
    IntHeapNode dn = heap.peek();
    return (Node) dn.node;
  }

  public int minPriority() {
    return heap.peek().priority;
  }

  /**
   * Membership rests on the index table alone, not on the heap. A node past the table, added to
   * the graph after the queue was made and not inserted yet, is not contained.
   */
  public boolean contains(Node node) {
    return node.getIndex() < nodes.length && nodes[node.getIndex()] != null;
  }

  public boolean isEmpty() {
    return heap.isEmpty();
  }

  public int size() {
    return heap.size();
  }

  public int getPriority(Node node) {
    return nodes[node.getIndex()].priority;
  }

  public void remove(Node node) {
    IntHeapNode dn = nodes[node.getIndex()];
    heap.remove(dn);
    nodes[node.getIndex()] = null;
  }

  /**
   * Resets the slot of each queued graph node, then empties the heap.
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
