package com.velmetia.layout.hierarchic;

import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.labels.EdgeInfo;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.layout.AbstractLayout;
import com.velmetia.layout.Layout;

/**
 * Wraps another layout algorithm and, while it runs, widens the left and right
 * space of each node so that the node's labels fit.
 */
public class SpacingAdjuster implements Layout {

	private Layout wrapped;
	private GraphLayoutBase context;

	public SpacingAdjuster(Layout wrapped) {
		this.wrapped = wrapped;
	}

	public void applyLayout(GraphLayoutBase graph, NodeList[] layers, DataMap2 layerAttr) {
		AttributeMap leftMap = graph.getAttributeMap(Layout.LEFT_INSET_KEY);
		PaddedAccessor left = new PaddedAccessor(leftMap, true);
		AttributeMap rightMap = graph.getAttributeMap(Layout.RIGHT_INSET_KEY);
		PaddedAccessor right = new PaddedAccessor(rightMap, false);
		// Must be set before the wrapped layout runs, because every PaddedAccessor.getDouble call
		// reads it through computeOverlap.
		this.context = graph;
		// The wrapped algorithm reads the spaces through these keys, so the replacement maps must
		// be in place before it starts.
		graph.setAttributeMap(Layout.LEFT_INSET_KEY, left);
		graph.setAttributeMap(Layout.RIGHT_INSET_KEY, right);
		try {
			this.wrapped.applyLayout(graph, layers, layerAttr);
		} finally {
			// restore the original maps
			this.context = null;
			graph.setAttributeMap(Layout.LEFT_INSET_KEY, leftMap);
			graph.setAttributeMap(Layout.RIGHT_INSET_KEY, rightMap);
		}
	}

	/**
	 * Returns how far the labels of the node reach beyond its bounds on the left
	 * or on the right side.
	 */
	protected double computeOverlap(Node node, boolean leftSide)
	{
		int flag = AbstractLayout.flag;
		Rectangle2 bbox = this.context.getBoundingBox(node);
		EdgeInfo[] liList = this.context.getNodeLabels(node);
		// A node without labels needs no extra space on either side.
		if ((liList != null) && (liList.length > 0)) {
			double overlap = 0.0D;
			for (int i = 0; i < liList.length; i++) {
				Rectangle2 rect = liList[i].getBox();
				if (leftSide) {
					// Positive only when the label starts left of the node. For example, node x 10
					// and label x 4 give 6. Labels inside the node leave the overlap at 0.
					overlap = Math.max(overlap, bbox.getX() - rect.getX());
					if (flag != 0) {
						overlap = Math.max(overlap, rect.getX() + rect.getWidth() - (bbox.getX() + bbox.getWidth()));
					}
				}
				else {
					overlap = Math.max(overlap, rect.getX() + rect.getWidth() - (bbox.getX() + bbox.getWidth()));
				}
				if (flag != 0) {
					break;
				}
			}
			return overlap;
		}
		return 0.0D;
	}

	public void setFixedNodes(NodeMap options)
	{
		this.wrapped.setFixedNodes(options);
	}

	public void setLayerDistance(double stepY)
	{
		this.wrapped.setLayerDistance(stepY);
	}

	public void setEdgeSpacing(double marginX)
	{
		this.wrapped.setEdgeSpacing(marginX);
	}

	public void setBorderDistance(double marginY)
	{
		this.wrapped.setBorderDistance(marginY);
	}

	public void setNodeDistance(double stepX)
	{
		this.wrapped.setNodeDistance(stepX);
	}

	/**
	 * Delegates to the original map, but never returns less space than the
	 * labels of the node need on its side.
	 */
	final class PaddedAccessor implements AttributeMap {
		AttributeMap delegate;
		boolean leftSide;

		PaddedAccessor(AttributeMap delegate, boolean leftSide) {
			this.delegate = delegate;
			this.leftSide = leftSide;
		}

		public Object get(Object node) {
			return delegate.get(node);
		}

		public boolean getBool(Object node) {
			return delegate.getBool(node);
		}

		public double getDouble(Object node) {
			// Takes the larger value, so the padding can only widen the configured space, never
			// narrow it. A graph without the original map has no configured space, as the drawer
			// reads it.
			double configured = delegate != null ? delegate.getDouble(node) : 0.0D;
			return Math.max(configured, SpacingAdjuster.this.computeOverlap((Node) node, leftSide));
		}

		public int getInt(Object node) {
			return delegate.getInt(node);
		}
	}
}
