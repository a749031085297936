package com.velmetia.obf.treelayout;

import com.velmetia.obf.envelope.Envelope;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

/**
 * The configurable placer of the tree layouter: the children of a node stand in a row one level
 * below it, siblingSpacing apart, and the node stands over the row at ratioFactor between the
 * first and the last child (0.5: centered). The edges leave the node's lower side and run over a
 * common bus, spacingRatio of the level spacing below the node. With compactLeaves, a node whose
 * children are more than branchThreshold (at least two) leaves gets them in a column beside the
 * edge trunk instead. With label aware routing the row keeps the level spacing to the children's
 * whole shapes (their labels included); otherwise their node boxes are aligned at the level.
 */
public class TreeNodeLayouter extends Flags {
	private double siblingSpacing = 20;
	private double levelSpacing = 20;
	private int branchThreshold;
	private double spacingRatio = 0.3;
	private double ratioFactor = 0.5;
	private boolean labelAwareRouting;
	private boolean compactLeaves;

	public TreeNodeLayouter(LayoutOption orientation, LayoutOption childOrientation) {
		super(orientation);
	}

	public void setSiblingSpacing(double siblingSpacing) {
		this.siblingSpacing = siblingSpacing;
	}

	public void setLevelSpacing(double levelSpacing) {
		this.levelSpacing = levelSpacing;
	}

	public void setBranchThreshold(int branchThreshold) {
		this.branchThreshold = branchThreshold;
	}

	public void setSpacingRatio(double spacingRatio) {
		this.spacingRatio = spacingRatio;
	}

	public void setRatioFactor(double ratioFactor) {
		this.ratioFactor = ratioFactor;
	}

	public void setLabelAwareRouting(boolean labelAwareRouting) {
		this.labelAwareRouting = labelAwareRouting;
	}

	public void setCompactLeaves(boolean compactLeaves) {
		this.compactLeaves = compactLeaves;
	}

	/** The children stand below, their edges come in from above. */
	protected byte getSideIndex(Node child) {
		return TreeLayoutPhase.ORIENT_UP;
	}

	protected LayoutNode layoutSubtree(Node root, byte side) {
		LayoutNode parent = getNodeShape(root);
		if (root.outDegree() == 0) {
			return parent;
		}
		double cx = parent.getWidth() / 2;
		double level = parent.getHeight() + levelSpacing;
		if (compactLeaves && root.outDegree() > Math.max(branchThreshold, 1) && onlyLeaves(root)) {
			// a column right of the trunk that runs down from the node's center
			double y = level;
			for (Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge()) {
				LayoutNode child = getSubtreeShape(e.target());
				child.moveY(y - child.getY());
				child.setX(cx + siblingSpacing / 2);
				y += child.getHeight() + siblingSpacing / 2;
				PortLocator.Locator locator = createLocator(e, child);
				locator.setDownPort(0);
				locator.setLeftPort(1);
				locator.apply();
				child.commit();
			}
			return parent;
		}
		Envelope top = new Envelope(-Double.MAX_VALUE, Double.MAX_VALUE, parent.getHeight());
		Envelope row = new Envelope(-Double.MAX_VALUE, Double.MAX_VALUE, -siblingSpacing);
		double first = 0, last = 0;
		for (Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge()) {
			LayoutNode child = getSubtreeShape(e.target());
			if (labelAwareRouting) {
				child.placeBelow(top, levelSpacing);
			} else {
				child.moveY(level - child.getY());
			}
			child.placeRightOf(row, siblingSpacing);
			child.mergeRight(row);
			last = child.getX() + child.getWidth() / 2;
			if (e == root.firstOutEdge()) {
				first = last;
			}
		}
		double shift = cx - (first + ratioFactor * (last - first));
		PortLocator.Path bus = new PortLocator.Path(new Point(cx, parent.getHeight() + spacingRatio * levelSpacing));
		for (Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge()) {
			LayoutNode child = getSubtreeShape(e.target());
			child.moveX(shift);
			PortLocator.Locator locator = createLocator(e, child);
			locator.setDownPort(0);
			locator.setPath(bus);
			locator.apply();
			child.commit();
		}
		return parent;
	}

	private static boolean onlyLeaves(Node v) {
		for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
			if (e.target().outDegree() > 0) {
				return false;
			}
		}
		return true;
	}
}
