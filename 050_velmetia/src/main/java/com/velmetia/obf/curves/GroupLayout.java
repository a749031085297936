package com.velmetia.obf.curves;

import com.velmetia.obf.layout.Layer;

/**
 * The layout of the graph's groups: their bounds, brought up to date after the nodes of the
 * segments have moved.
 */
public interface GroupLayout {
	GroupInfo getGroupInfo(Object group);

	void update(Layer segments);
}
