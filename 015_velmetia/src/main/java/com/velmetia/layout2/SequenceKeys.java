/*
 * Property keys for the sequence graph's item-to-node map and head/tail marker map.
 */
package com.velmetia.layout2;

class SequenceKeys {
   static final Object id2NodeKey = "y.layout.hierarchic.incremental.GraphBasedSequenceConstraintKeys.ID_2_NODE_DPKEY";
   static final Object headTailKey = "y.layout.hierarchic.incremental.GraphBasedSequenceConstraintKeys.HEAD_TAIL_DPKEY";
}
