package com.velmetia.obf.labeling2;

import com.velmetia.obf.geometry.Point;

import java.util.Comparator;

/**
 * Candidate segments that a label may be slid along.
 */
class Segments {

	static class Segment {
		/** By distance, the nearest first; then by start and end point, so distinct segments stay apart. */
		static final Comparator COMPARATOR = new Comparator() {
			public int compare(Object o1, Object o2) {
				Segment a = (Segment) o1, b = (Segment) o2;
				int c = Integer.compare(a.dist, b.dist);
				if (c == 0) c = Double.compare(a.start.getX(), b.start.getX());
				if (c == 0) c = Double.compare(a.start.getY(), b.start.getY());
				if (c == 0) c = Double.compare(a.end.getX(), b.end.getX());
				if (c == 0) c = Double.compare(a.end.getY(), b.end.getY());
				return c;
			}
		};

		final Point start;
		final Point end;
		final int dist;

		Segment(Point start, Point end, int dist) {
			this.start = start;
			this.end = end;
			this.dist = dist;
		}
	}
}
