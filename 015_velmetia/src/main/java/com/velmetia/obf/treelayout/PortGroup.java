package com.velmetia.obf.treelayout;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Node;

/**
 * A placer for nodes whose children hang at numbered ports of a compacted group. The margins that
 * the layout computes for a node are kept in its PortInfo and widen the node's subtree shape to the
 * left and right.
 */
public class PortGroup extends TreeLayout {
	/** Data: the PortInfo of each node. */
	public static final Object PORT_INFO_KEY = "PortGroup.PORT_INFO_KEY";

	/**
	 * The settings that the layout hands to the port infos of this placer's nodes: the placer itself.
	 */
	public PortGroup getSettings() {
		return this;
	}

	protected TreeLayouter2.SubtreeShape createInfo(Node root, byte side) {
		TreeLayouter2.SubtreeShape shape = super.createInfo(root, side);
		DataMap2 infos = graph.getDataProvider(PORT_INFO_KEY);
		PortInfo info = infos == null ? null : (PortInfo) infos.get(root);
		if (info != null && (info.leftMargin > 0 || info.rightMargin > 0)) {
			java.awt.geom.Rectangle2D box = shape.getBounds();
			shape.setBorderRect(box.getX() - info.leftMargin, box.getY(),
					box.getWidth() + info.leftMargin + info.rightMargin, box.getHeight());
		}
		return shape;
	}

	/**
	 * The port a node hangs at, and the margins the layout gave it.
	 */
	public static class PortInfo {
		private final int portIndex;
		private double leftMargin;
		private double rightMargin;

		public PortInfo(int portIndex) {
			this.portIndex = portIndex;
		}

		public int getPortIndex() {
			return portIndex;
		}

		public double getLeftMargin() {
			return leftMargin;
		}

		public double getRightMargin() {
			return rightMargin;
		}

		/**
		 * Takes the margins that the layout computed for the node under the placer's settings.
		 */
		public void apply(Node node, TreeLayouter2 layouter, PortGroup settings, double left, double right) {
			this.leftMargin = left;
			this.rightMargin = right;
		}
	}
}
