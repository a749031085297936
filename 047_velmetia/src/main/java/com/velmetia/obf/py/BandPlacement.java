package com.velmetia.obf.py;

/**
 * Where a node sits within its layer band.
 */
public interface BandPlacement {
	/** The node's ratio within the band: 0 at its top, 1 at its bottom. */
	double getRatio();

	/** The least extent of the layer band. */
	double getMinExtent();
}
