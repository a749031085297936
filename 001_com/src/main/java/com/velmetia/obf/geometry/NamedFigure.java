package com.velmetia.obf.geometry;

import java.util.List;

import com.velmetia.diagrams.geometry.Line;

/**
 * A figure whose outline is not its bounding box: anchors place connection ends on these edges.
 */
public interface NamedFigure {

	/**
	 * The edges of the figure's outline, in absolute coordinates.
	 */
	List<Line> getOutline();
}
