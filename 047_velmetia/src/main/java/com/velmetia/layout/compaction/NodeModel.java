package com.velmetia.layout.compaction;

/**
 * The model of the nodes that a compaction works on: which nodes it may move, their borders,
 * spacing and weight. No caller asks it through this type yet, so it names no members.
 */
interface NodeModel {
}
