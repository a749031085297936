package com.velmetia.obf.planar;

import com.velmetia.obf.graph.DataMap2;

/**
 * Values of the faces of a planar embedding.
 */
public interface FaceSet extends DataMap2 {
}
