/*
 * Places the labels of a node's parent edge around that node's shape, and widens the shape's four
 * side ranges so that each label counts as part of the shape. placeLabels does nothing when the
 * node has no parent edge, when the graph has no edge-label map, or when the edge has no labels or
 * a single zero-width label. Label locations are stored relative to the node's bounding-box
 * corner. includeLabels separately grows the shape's bounds to cover the node's own labels.
 */
package com.velmetia.layout;

import com.velmetia.labeling.BoundingBox;
import com.velmetia.labeling.DiagramKey;
import com.velmetia.labeling.EdgeLabel;
import com.velmetia.labeling.EdgeLabel2;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.envelope.Envelope;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.layout.Path.Shape;

import java.awt.geom.Point2D;

class LabelPlacer
{
	private Node node;
	private GraphLayoutBase graph;

	LabelPlacer(final Node node,
		final GraphLayoutBase graph)
	{
		this.node= node;
		this.graph= graph;
	}

	void placeLabels(
		final Shape shape,
		final byte preferredSide,
		final double margin)
	{
		byte side= preferredSide;
		final Edge parentEdge= node.getParentEdge();
		if( parentEdge == null) {
			return;
		}
		final AttributeMap parentEdgeLabels= graph.getMap(DiagramKey.EDGE_LABELS);
		if( parentEdgeLabels == null) {
			return;
		}
		final EdgeLabel[] labels= (EdgeLabel[])parentEdgeLabels.get(parentEdge);
		if( labels== null) {
			return;
		} else if( labels.length== 0) {
			return;
		} else if( labels.length == 1 && labels[0].getWidth() == 0) {
			return;
		}
		// A negative side means there is no preference, so the edge's placement decides; a missing
		// placement is treated as code 0. Codes 2, 4 and 8 map to bottom, right and left, and any
		// other code maps to top. A non-negative side above 3 reaches the default case and throws.
		if( side < 0) {
			// derive the side from the edge's label placement: 0 top, 1 right, 2 bottom, 3 left
			final EdgeLabel2 placement= EdgeLabel2.forEdge(graph, parentEdge);
			final EdgeLabel2 stat= (placement == null ? EdgeLabel2.create((byte)0) : placement);
			switch(stat.getPlacement()) {
			case 2:
				side= 2;
				break;
			case 4:
				side= 1;
				break;
			case 8:
				side= 3;
				break;
			default:
				side= 0;
			}
		}
		final double anchorX= shape.getAnchorX();
		final double anchorY= shape.getAnchorY();
		Point2D labelLocation;
		final BoundingBox bb= graph.getBoundingBox(node);
		for( int q= 0; q < labels.length; ++ q) {
			EdgeLabel label= labels[q];
			Rectangle2 rect= label.getBounds().asRectangle();
			final double labelW= rect.getWidth();
			final double labelH= rect.getHeight();
			switch(side) {
			case 0: // top
				// On top, flag 0x10 puts the label right of the anchor and otherwise left of it,
				// margin above the shape. With anchor x 50, label width 20 and margin 4, x is 54
				// or 26.
				if( label.getFlags() == 0x10) {
					labelLocation= new Point2D.Double(anchorX + margin,
						shape.getMinY() - labelH - margin);
				} else {
					labelLocation= new Point2D.Double(anchorX - labelW - margin,
							shape.getMinY() - labelH - margin);
				}
				shape.setOrigin(anchorX, shape.getMinY() - labelH - margin);
				break;
			case 2: // bottom
				// On the bottom the flag test is mirrored, so 0x10 puts the label left of the
				// anchor.
				if( label.getFlags() == 0x10) {
					labelLocation= new Point2D.Double(anchorX - labelW - margin, shape.getMaxY() + margin);
				} else {
					labelLocation= new Point2D.Double(anchorX + margin, shape.getMaxY() + margin);
				}
				shape.setOrigin(anchorX, shape.getMaxY() + labelH + margin);
				break;
			case 3: // left
				// On the left side, 0x10 puts the label above the anchor and any other flag below
				// it.
				if( label.getFlags() == 0x10) {
					labelLocation= new Point2D.Double(shape.getMinX() - labelW - margin,
							anchorY - labelH - margin);
				} else {
					labelLocation= new Point2D.Double(shape.getMinX() - labelW - margin,
							anchorY + margin);
				}
				shape.setOrigin(shape.getMinX() - labelW - margin, anchorY);
				break;
			case 1: // right
				// On the right side, 0x10 puts the label below the anchor and any other flag above
				// it.
				if( label.getFlags() == 0x10) {
					labelLocation= new Point2D.Double(shape.getMaxX() + margin,
						anchorY + margin);
				} else {
					labelLocation= new Point2D.Double(shape.getMaxX() + margin,
						anchorY - labelH - margin);
				}
				shape.setOrigin(shape.getMaxX() + labelW + margin, anchorY);
				break;
			default:
				throw new IllegalStateException("Should not reach");
			}
			// A label at x 120 on a node whose box starts at x 100 is stored at x 20.
			label.setLocation(labelLocation.getX() - bb.getX(), labelLocation.getY() - bb.getY());
			final Point2D topRight= new Point2D.Double(labelLocation.getX() + labelW, labelLocation.getY() + labelH);
			// Each envelope is one side of the label, a span plus that side's coordinate: top,
			// right, bottom, left. Each one extends the shape range of the matching side.
			final Envelope horz= new Envelope(labelLocation.getX(), topRight.getX(), labelLocation.getY());
			final Envelope vert= new Envelope(labelLocation.getY(), topRight.getY(), topRight.getX());
			final Envelope horzB= new Envelope(labelLocation.getX(), topRight.getX(), topRight.getY());
			final Envelope vertB= new Envelope(labelLocation.getY(), topRight.getY(), labelLocation.getX());
			shape.getRange(0).extendMin(horz);
			shape.getRange(1).extendMax(vert);
			shape.getRange(2).extendMax(horzB);
			shape.getRange(3).extendMin(vertB);
		}
	}
	
	/**
	 * Label bounds are offsets from the center of the node's bounding box, held here in width and
	 * height. Each label widens the shape's bounds to its union with that label: center x 100 with
	 * label x -10 and width 30 covers 90 to 120. A missing map or missing labels leave the shape
	 * unchanged.
	 */
	void includeLabels(Shape shape) {
		final BoundingBox bbounds = graph.getBoundingBox(node);
		final AttributeMap nodeLabels= graph.getMap(DiagramKey.NODE_LABELS);
		if(nodeLabels!= null) {
			final EdgeLabel[] labels= (EdgeLabel[]) nodeLabels.get(node);
			if(labels!= null) {
				double width= bbounds.getX() + bbounds.getWidth() / 2.0;
				double height= bbounds.getY() + bbounds.getHeight() / 2.0;
				for(int i= 0; i< labels.length; ++i) {
					Rectangle2 labelBounds= labels[i].getBounds().asRectangle();
					double x0 = labelBounds.x + width;
					double y0 = labelBounds.y + height;
					final double minX= Math.min(shape.getMinX(), x0);
					final double minY= Math.min(shape.getMinY(), y0);
					final double maxX= Math.max(shape.getMaxX(), x0 + labelBounds.width);
					final double maxY= Math.max(shape.getMaxY(), y0 + labelBounds.height);
					shape.setBounds(minX, minY, maxX - minX, maxY - minY);
				}
			}
		}
	}

}
