package com.velmetia.obf.curves;

/**
 * A step of the layered layout run on the whole layout graph.
 */
interface LayoutAlgorithm {
}
