/*
 * Looks up the ChainList that getLaneOf associates with a node.
 */
package com.velmetia.layout2;

import com.velmetia.obf.graph.Node;

interface NodeLaneLookup {
   ChainList getLaneOf(Node node);
}
