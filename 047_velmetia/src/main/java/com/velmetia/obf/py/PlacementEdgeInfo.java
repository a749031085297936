package com.velmetia.obf.py;

import com.velmetia.obf.layout.Element;

/**
 * An edge's layering data with what the node placer reads beyond it.
 */
public interface PlacementEdgeInfo extends Element {
	/** For a same-layer edge: whether it leaves its node on the source side. */
	boolean isAtSourceSide();
}
