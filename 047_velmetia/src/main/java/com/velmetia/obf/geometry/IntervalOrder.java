package com.velmetia.obf.geometry;

import java.util.Comparator;

/**
 * The order of the intervals stored at a node of an interval tree: by rising start, or by falling
 * end.
 */
final class IntervalOrder implements Comparator {
	private final boolean byStart;

	/**
	 * @param byStart true to order by rising start, false by falling end
	 */
	IntervalOrder(boolean byStart) {
		this.byStart = byStart;
	}

	public int compare(Object o1, Object o2) {
		Intervals.YIntervalPair a = (Intervals.YIntervalPair) o1;
		Intervals.YIntervalPair b = (Intervals.YIntervalPair) o2;
		return byStart ? Double.compare(a.start, b.start) : Double.compare(b.end, a.end);
	}
}
