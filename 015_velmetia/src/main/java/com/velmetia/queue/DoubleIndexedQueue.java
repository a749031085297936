/*
 * Declares the contract of a node priority queue with double keys: membership, insert, minimum
 * lookup and removal, key lowering, clearing and priority reads.
 */
package com.velmetia.queue;

import com.velmetia.obf.graph.Node;

/**
 * specification of a double valued indexed queue
 */
public interface DoubleIndexedQueue {

  boolean isEmpty();

  boolean contains(Node node);

  void insert(Node node, double priority);

  Node removeMin();

  Node peekMin();

  void decreaseKey(Node node, double priority);

  void clear();

  double getPriority(Node node);

  void dispose();
}
