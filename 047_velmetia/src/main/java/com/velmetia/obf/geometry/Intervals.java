package com.velmetia.obf.geometry;

/**
 * Intervals of a line, the objects they stand for, and the index that finds those that overlap a
 * given interval.
 */
final class Intervals {

	private Intervals() {
	}

	/**
	 * An index of intervals (IntervalTree is one). No caller asks it through this type yet, so it
	 * names no members.
	 */
	interface Index {
	}

	/**
	 * The interval [start, end], the object it stands for and a number for it.
	 */
	static final class YIntervalPair {
		final double start;
		final double end;
		final Object data;
		final int id;

		YIntervalPair(double start, double end, Object data, int id) {
			this.start = start;
			this.end = end;
			this.data = data;
			this.id = id;
		}

		public String toString() {
			return "[" + start + ", " + end + "]";
		}
	}

	/**
	 * An element that covers an interval.
	 */
	interface Entry {
		YIntervalPair getInterval();
	}

	/**
	 * Receives what an index finds: the object of the interval searched for and the object of each
	 * interval found that overlaps it.
	 */
	interface Query {
		void report(Object searched, Object found);
	}
}
