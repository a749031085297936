package com.velmetia.obf.layout;

/**
 * Data provider keys for sequence constraints.
 */
class SequenceKeys {
    /**
     * Key for the mapping from IDs to nodes.
     */
    static final Object id2NodeKey =
            "y.layout.hierarchic.incremental.GraphBasedSequenceConstraintKeys.ID_2_NODE_DPKEY";

    /**
     * Key for the map marking head and tail nodes.
     */
    static final Object headTailKey =
            "y.layout.hierarchic.incremental.GraphBasedSequenceConstraintKeys.HEAD_TAIL_DPKEY";
}
