package com.velmetia.queue;

import com.velmetia.obf.graph.Node;

/**
 * specification of object valued indexed queue
 */
public interface ObjectIndexedQueue {

  boolean isEmpty();

  boolean contains(Node node);

  void insert(Node node, Object value);

  Node peekMin();

  Node removeMin();

  /**
   * Lowers the value of a node that is already queued.
   */
  void decreaseKey(Node node, Object value);

  void clear();
}
