package com.velmetia.obf.py;

/**
 * Where a node sits within its layer band.
 */
public interface aw {
	/** The node's ratio within the band: 0 at its top, 1 at its bottom. */
	double aLf();

	/** The least extent of the layer band. */
	double aLh();
}
