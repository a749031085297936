package com.velmetia.queue;

import java.util.Comparator;

/**
 * A binary min-heap of entries ordered by a comparator over their values. Each entry keeps its place in the heap, so
 * an entry can be removed or given a new priority in logarithmic time.
 */
public class ObjectHeap {

  /**
   * An entry: the element, its priority and its place in the heap (-1 once it is removed).
   */
  public static class ObjectHeapNode {
    public Object node;
    public Object value;
    int index = -1;

    ObjectHeapNode(Object node, Object value) {
      this.node = node;
      this.value = value;
    }
  }

  private ObjectHeapNode[] entries;
  private int size;
  private final Comparator comparator;

  public ObjectHeap(int capacity, Comparator comparator) {
    entries = new ObjectHeapNode[Math.max(capacity, 1)];
    this.comparator = comparator;
  }

  public ObjectHeapNode insert(Object node, Object value) {
    ObjectHeapNode entry = new ObjectHeapNode(node, value);
    if (size == entries.length) {
      ObjectHeapNode[] grown = new ObjectHeapNode[2 * entries.length];
      System.arraycopy(entries, 0, grown, 0, size);
      entries = grown;
    }
    entry.index = size;
    entries[size++] = entry;
    siftUp(entry.index);
    return entry;
  }

  /**
   * The entry with the least priority, or null if the heap is empty.
   */
  public ObjectHeapNode peek() {
    return size == 0 ? null : entries[0];
  }

  public void remove(ObjectHeapNode entry) {
    int i = entry.index;
    entry.index = -1;
    ObjectHeapNode last = entries[--size];
    entries[size] = null;
    if (i < size) {
      entries[i] = last;
      last.index = i;
      siftDown(i);
      siftUp(last.index);
    }
  }

  public void decreaseKey(ObjectHeapNode entry, Object value) {
    entry.value = value;
    siftUp(entry.index);
  }

  public void increaseKey(ObjectHeapNode entry, Object value) {
    entry.value = value;
    siftDown(entry.index);
  }

  /**
   * Sets a priority that may be lower or higher than the old one.
   */
  public void update(ObjectHeapNode entry, Object value) {
    entry.value = value;
    siftDown(entry.index);
    siftUp(entry.index);
  }

  public int size() {
    return size;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public void clear() {
    for (int i = 0; i < size; i++) {
      entries[i].index = -1;
      entries[i] = null;
    }
    size = 0;
  }

  private boolean less(ObjectHeapNode a, ObjectHeapNode b) {
    return comparator.compare(a.value, b.value) < 0;
  }

  private void siftUp(int i) {
    ObjectHeapNode entry = entries[i];
    while (i > 0) {
      int parent = (i - 1) / 2;
      if (!less(entry, entries[parent])) {
        break;
      }
      entries[i] = entries[parent];
      entries[i].index = i;
      i = parent;
    }
    entries[i] = entry;
    entry.index = i;
  }

  private void siftDown(int i) {
    ObjectHeapNode entry = entries[i];
    while (2 * i + 1 < size) {
      int child = 2 * i + 1;
      if (child + 1 < size && less(entries[child + 1], entries[child])) {
        child++;
      }
      if (!less(entries[child], entry)) {
        break;
      }
      entries[i] = entries[child];
      entries[i].index = i;
      i = child;
    }
    entries[i] = entry;
    entry.index = i;
  }
}
