/*
 * Declares the same node priority queue contract with int priorities: membership, insert, minimum
 * lookup and removal, key lowering, clearing.
 */
package com.velmetia.queue;

import com.velmetia.obf.graph.Node;

/**
 * specification of integer valued indexed queue
 */
public interface IntIndexedQueue {

  boolean isEmpty();

  boolean contains(Node node);

  void insert(Node node, int priority);

  Node peekMin();

  Node removeMin();

  void decreaseKey(Node node, int priority);

  void clear();

  int getPriority(Node node);

  void dispose();
}
