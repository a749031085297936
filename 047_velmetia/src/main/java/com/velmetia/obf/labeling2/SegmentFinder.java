/*
 * Builds candidate horizontal and vertical segments, kept in a set sorted by
 * Segments.Segment.COMPARATOR. For each pair of an other node and a mapped node, their center
 * offset applied to the center of the others' bounding box gives one horizontal and one vertical
 * line; each distinct offset is used once and lines outside visRect are dropped. Segments span the
 * mapped nodes' bounds widened by the extension factor times the others' extent, and carry a
 * distance from the mapped node to corner.
 */
package com.velmetia.obf.labeling2;

import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.labels.OrthogonalRouter;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.index.SiteIndex;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

class SegmentFinder {
	public SortedSet findSegments(GraphLayoutBase lg, NodeList mapped, NodeList others, ViewArea.Bounds visRect, Point corner,
      boolean topmost)
	{
		SortedSet result = new TreeSet(Segments.Segment.COMPARATOR);

		SiteIndex quadTree = new SiteIndex(lg);

		Rectangle2D otherRect = OrthogonalRouter.nodeBounds(lg, others.nodes());


		Rectangle2D mappedRect = OrthogonalRouter.nodeBounds(lg, mapped.nodes());
		HashSet xOffsets = new HashSet();
		HashSet yOffsets = new HashSet();

		// the segments reach beyond the mapped nodes by a multiple of the other nodes' extent
		double segminx = mappedRect.getMinX() - lg.getExtensionFactor() * otherRect.getWidth();

		double segmaxx = mappedRect.getMaxX() + lg.getExtensionFactor() * otherRect.getWidth();

		double segminy = mappedRect.getMinY() - lg.getExtensionFactor() * otherRect.getHeight();

		double segmaxy = mappedRect.getMaxY() + lg.getExtensionFactor() * otherRect.getHeight();

		boolean assignedSpecial = false;

		Node mappedNode, otherNode;
		for (NodeCursor curs = others.nodes(); curs.ok(); curs.next()) {
			otherNode = curs.node();
			for (NodeCursor curs2 = mapped.nodes(); curs2.ok(); curs2.next()) {
				mappedNode = curs2.node();
				// horizontal segment for each new vertical offset
				double dy = lg.getCenterY(mappedNode) - lg.getCenterY(otherNode);
				// An offset is recorded even when its line falls outside visRect, so a repeated
				// offset is not tested again; e.g. others' center y 50, mapped center 120 and
				// other center 40 give dy 80 and posy 130.
				if (yOffsets.add(new Double(dy))) {
					double posy = otherRect.getCenterY() + dy;
					if (posy >= visRect.getY() && posy <= visRect.getY() + visRect.getHeight()) {
						int dist;
						// With topmost only the vertical distance to corner counts, otherwise the
						// Euclidean distance; vertical segments always use the Euclidean one.
						if (topmost) {
							dist = (int) Math.abs(lg.getCenterY(mappedNode) - corner.getY());
						} else {
							dist = (int) Point.distanceBetween(lg.getCenter(mappedNode), corner);
						}
						assignedSpecial = true;
						result.add(new Segments.Segment(new Point(segminx, posy), new Point(segmaxx, posy), dist));
					}
				}
				// vertical segment for each new horizontal offset
				double dx = lg.getCenterX(mappedNode) - lg.getCenterX(otherNode);
				if (xOffsets.add(new Double(dx))) {
					double posx = otherRect.getCenterX() + dx;
					if (posx >= visRect.getX() && posx <= visRect.getX() + visRect.getWidth()) {
						int dist = (int) Point.distanceBetween(lg.getCenter(mappedNode), corner);
						result.add(new Segments.Segment(new Point(posx, segminy), new Point(posx, segmaxy), dist));
					}
				}
			}
		}

		// did we find any segment?
		if (!assignedSpecial && topmost) {
			// When topmost is set and no horizontal segment fell inside visRect, one is added at
			// the y of visRect's corner, so the result is never empty in that case.
			double posy = visRect.getCorner().getY();
			int dist = (int) Math.abs(posy - corner.getY());
			result.add(new Segments.Segment(new Point(segminx, posy), new Point(segmaxx, posy), dist));
		} quadTree.dispose();
		return result;
	}
}
