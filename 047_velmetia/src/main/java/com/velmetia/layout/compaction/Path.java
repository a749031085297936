package com.velmetia.layout.compaction;

/**
 * A binary min-heap of the node entries of a shortest path search, keyed by pathLength; each
 * entry knows its place in the heap, so its key can be lowered.
 */
class Path {
	private QueueEntry[] entries;
	private int size;

	Path(int capacity) {
		entries = new QueueEntry[Math.max(1, capacity)];
	}

	void insert(int key, QueueEntry entry) {
		if (size == entries.length) {
			QueueEntry[] grown = new QueueEntry[2 * entries.length];
			System.arraycopy(entries, 0, grown, 0, size);
			entries = grown;
		}
		entry.pathLength = key;
		entry.heapPosition = size;
		entries[size++] = entry;
		up(entry.heapPosition);
	}

	/**
	 * Takes the entry with the smallest key out of the heap.
	 */
	QueueEntry pop() {
		QueueEntry min = entries[0];
		size--;
		if (size > 0) {
			entries[0] = entries[size];
			entries[0].heapPosition = 0;
			down(0);
		}
		entries[size] = null;
		return min;
	}

	/**
	 * Marks a popped entry as no longer in the heap.
	 */
	void finish(QueueEntry entry) {
		entry.heapPosition = -1;
	}

	void decrease(QueueEntry entry, int key) {
		entry.pathLength = key;
		up(entry.heapPosition);
	}

	boolean isEmpty() {
		return size == 0;
	}

	void clear() {
		for (int i = 0; i < size; i++) {
			entries[i].heapPosition = -1;
			entries[i] = null;
		}
		size = 0;
	}

	private void up(int i) {
		QueueEntry entry = entries[i];
		while (i > 0) {
			int parent = (i - 1) / 2;
			if (entries[parent].pathLength <= entry.pathLength) {
				break;
			}
			entries[i] = entries[parent];
			entries[i].heapPosition = i;
			i = parent;
		}
		entries[i] = entry;
		entry.heapPosition = i;
	}

	private void down(int i) {
		QueueEntry entry = entries[i];
		while (2 * i + 1 < size) {
			int child = 2 * i + 1;
			if (child + 1 < size && entries[child + 1].pathLength < entries[child].pathLength) {
				child++;
			}
			if (entry.pathLength <= entries[child].pathLength) {
				break;
			}
			entries[i] = entries[child];
			entries[i].heapPosition = i;
			i = child;
		}
		entries[i] = entry;
		entry.heapPosition = i;
	}
}
