package com.velmetia.obf.curves;

import com.velmetia.obf.geometry.Rectangle2;

/**
 * What the layout knows of one group of nodes: its bounds.
 */
public class GroupInfo {
	public Rectangle2 bounds;

	public GroupInfo(Rectangle2 bounds) {
		this.bounds = bounds;
	}
}
