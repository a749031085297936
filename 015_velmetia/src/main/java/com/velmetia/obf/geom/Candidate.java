package com.velmetia.obf.geom;

import com.velmetia.obf.geometry.Rectangle2;

/**
 * A box that the intersection finder tests against the others.
 */
public interface Candidate {
	Rectangle2 getBox();
}
