package com.velmetia.obf.treelayout;

/**
 * A node's box as a placer of the given orientation sees it: width and height change places where
 * the orientation turns the x axis onto the y axis.
 */
class NodeBox {
	private final double width;
	private final double height;

	NodeBox(Flags.LayoutOption orientation, com.velmetia.labels.NodeBox box) {
		boolean turned = orientation.getAxis(0).get(0) == 0;
		width = turned ? box.getHeight() : box.getWidth();
		height = turned ? box.getWidth() : box.getHeight();
	}

	double getWidth() {
		return width;
	}

	double getHeight() {
		return height;
	}
}
