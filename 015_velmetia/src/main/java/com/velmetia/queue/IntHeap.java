package com.velmetia.queue;

/**
 * A binary min-heap of entries with int priorities. Each entry keeps its place in the heap, so
 * an entry can be removed or given a new priority in logarithmic time.
 */
public class IntHeap {

  /**
   * An entry: the element, its priority and its place in the heap (-1 once it is removed).
   */
  public static class IntHeapNode {
    public Object node;
    public int priority;
    int index = -1;

    IntHeapNode(Object node, int priority) {
      this.node = node;
      this.priority = priority;
    }
  }

  private IntHeapNode[] entries;
  private int size;

  public IntHeap(int capacity) {
    entries = new IntHeapNode[Math.max(capacity, 1)];
  }

  public IntHeapNode insert(int priority, Object node) {
    IntHeapNode entry = new IntHeapNode(node, priority);
    if (size == entries.length) {
      IntHeapNode[] grown = new IntHeapNode[2 * entries.length];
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
  public IntHeapNode peek() {
    return size == 0 ? null : entries[0];
  }

  public void remove(IntHeapNode entry) {
    int i = entry.index;
    entry.index = -1;
    IntHeapNode last = entries[--size];
    entries[size] = null;
    if (i < size) {
      entries[i] = last;
      last.index = i;
      siftDown(i);
      siftUp(last.index);
    }
  }

  public void decreaseKey(IntHeapNode entry, int priority) {
    entry.priority = priority;
    siftUp(entry.index);
  }

  public void increaseKey(IntHeapNode entry, int priority) {
    entry.priority = priority;
    siftDown(entry.index);
  }

  /**
   * Sets a priority that may be lower or higher than the old one.
   */
  public void update(IntHeapNode entry, int priority) {
    entry.priority = priority;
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

  private boolean less(IntHeapNode a, IntHeapNode b) {
    return a.priority < b.priority;
  }

  private void siftUp(int i) {
    IntHeapNode entry = entries[i];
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
    IntHeapNode entry = entries[i];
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
