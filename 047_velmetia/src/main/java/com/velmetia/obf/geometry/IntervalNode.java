package com.velmetia.obf.geometry;

/**
 * A node of an interval tree: its split value, the intervals that contain the value (by rising
 * start and by falling end), and its two subtrees. A leaf has no lists.
 */
final class IntervalNode {
	double value;
	IntervalList starts;
	IntervalList ends;
	IntervalNode left;
	IntervalNode right;

	void addInterval(Intervals.YIntervalPair interval) {
		starts.insert(interval);
		ends.insert(interval);
	}

	void removeInterval(Intervals.YIntervalPair interval) {
		int i = starts.indexOf(interval);
		if (i >= 0) {
			starts.remove(i);
		}
		i = ends.indexOf(interval);
		if (i >= 0) {
			ends.remove(i);
		}
	}

	public String toString() {
		return starts == null ? String.valueOf(value) : value + " (" + starts.size() + ")";
	}
}
