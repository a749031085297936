/*
 * Cursor whose current element can be read as a Point.
 */
package com.velmetia.obf.geometry;

import com.velmetia.obf.graph.Cursor;

public interface PointCursor extends Cursor{
	
	public abstract Point currentPoint();

	default Point point() {
		return currentPoint();
	}

}
