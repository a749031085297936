package com.velmetia.obf.curves;

/**
 * A step of the layered layout that places nodes after the edges are routed.
 */
interface LayoutStage {
}
