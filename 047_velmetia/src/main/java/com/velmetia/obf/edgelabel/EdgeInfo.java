package com.velmetia.obf.edgelabel;

/**
 * What the host knows of an edge's run in the orthogonal drawing.
 */
public interface EdgeInfo {

	boolean isHorizontal();
}
