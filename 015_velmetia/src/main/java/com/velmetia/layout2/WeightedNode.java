package com.velmetia.layout2;

import com.velmetia.obf.graph.EdgeList2;

/**
 * Edge list with a package-visible weight field that is accessed directly, without getters.
 */
class WeightedNode extends EdgeList2 {
   double weight;
}
