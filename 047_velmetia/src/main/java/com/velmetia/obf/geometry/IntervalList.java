package com.velmetia.obf.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * The intervals stored at a node of an interval tree, kept in the given order; an interval equal
 * in order to others goes after them.
 */
final class IntervalList {
	private final IntervalOrder order;
	private final List items = new ArrayList();

	IntervalList(IntervalOrder order) {
		this.order = order;
	}

	void insert(Intervals.YIntervalPair interval) {
		int low = 0;
		int high = items.size();
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (order.compare(items.get(mid), interval) <= 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		items.add(low, interval);
	}

	Object get(int index) {
		return items.get(index);
	}

	int size() {
		return items.size();
	}

	int indexOf(Object interval) {
		return items.indexOf(interval);
	}

	void remove(int index) {
		items.remove(index);
	}
}
