package com.velmetia.obf.solver;

import com.velmetia.obf.graph.NodeList;

/**
 * The candidates that block a label; a label with none is ready to be placed.
 */
public class Blocker extends NodeList {
}
