package com.velmetia.obf.py;

import com.velmetia.obf.layout.Element;
import com.velmetia.obf.layout.NodeInfo;

/**
 * A node's layering data with what the node placer reads beyond it.
 */
public interface PlacementNodeInfo extends NodeInfo {
	/** The node's fixing: its type 4 fixes both coordinates, 5 the horizontal, 6 the vertical one. */
	Element getFixing();

	/** The node's placement within its layer band, or null. */
	BandPlacement getBandPlacement();

	/** The node's lane, or null. */
	Lane getLane();
}
