package com.velmetia.obf.graph;

import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.PointCursor;

/**
 * The cursor of an {@link ObjectList}, for whatever the list holds.
 */
public interface PathCursor extends ObjectCursor, ItemCursor, PointCursor {

	default Point currentPoint() {
		return (Point) current();
	}

	default Point point() {
		return currentPoint();
	}

	default Node node() {
		return (Node) current();
	}

	default Edge edge() {
		return (Edge) current();
	}

	default Object key() {
		return current();
	}

	default void cyclicNext() {
		next();
		if (!ok()) {
			toFirst();
		}
	}

	default void cyclicPrev() {
		prev();
		if (!ok()) {
			toLast();
		}
	}
}
