package com.velmetia.layout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.util.ComparisonUtil;

import java.util.Comparator;

/**
 * Orders edges by decreasing depth of their source nodes: the center y, as the tree layouts draw
 * deeper levels lower
 */
class DepthComparator implements ComparisonUtil.Marker, Comparator {
	public int compare(
		final Object o1,
		final Object o2)
	{
		final Node s1= ((Edge)o1).getSource();
		final Node s2= ((Edge)o2).getSource();
		final GraphLayoutBase g= (GraphLayoutBase)s1.getGraph();
		// Deeper sources sort first; scaling by 100 then truncating makes depth differences under
		// 0.01 compare equal.
		int r= (int)(100.0 * (g.centerY(s2) - g.centerY(s1)));
		return r;
	}
}
