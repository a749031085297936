/*
 * Paints a debug preview of a GraphPolicy: the host bounds as a translucent gray area, each child
 * as a numbered blue box with its bounds text and anchor outlines, and each connection as a
 * polyline with anchor outlines. create builds the canvas, which registers itself as its own paint
 * listener, so drawing reruns on every SWT paint event. paintControl draws in graph coordinates
 * under a fit-to-size transform, then restores the previous transform for the bounds caption.
 */
package com.velmetia.diagrams.layout;

import java.util.Collection;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.connection.Anchor;
import com.velmetia.diagrams.connection.GraphPolicy;

/**
 * A canvas that displays the current state of a graph policy instance.
 */
public class GraphPreviewCanvas<V, E> extends Canvas implements PaintListener {

	private GraphPolicy<V, E> graph;

	public static <N, A> GraphPreviewCanvas<N, A> create(Composite parent, GraphPolicy<N, A> graph) {
		return new GraphPreviewCanvas<N, A>(parent, graph);
	}

	private GraphPreviewCanvas(Composite parent, GraphPolicy<V, E> graph) {
		super(parent, SWT.NONE);
		this.graph = graph;
		addPaintListener(this);
	}

	@Override
	public void paintControl(PaintEvent e) {
		com.velmetia.diagrams.util.Rectangle illustrationBounds = this.graph.getHostBounds();
		Rectangle controlBounds = getClientArea();
		// Takes the smaller of the two axis ratios so the whole graph fits: a 400x300 client area
		// and an 800x400 graph give 0.5 and 0.75, so the scale is 0.5.
		float scale = (float) Math.min(controlBounds.width / illustrationBounds.getWidth(),
				controlBounds.height / illustrationBounds.getHeight());
		Transform oldTransform = new Transform(e.gc.getDevice());
		e.gc.getTransform(oldTransform);
		Transform myTransform = new Transform(e.gc.getDevice());
		// Graphs that already fit are drawn at their own size and never enlarged.
		if (scale < 1f) {
			// scale down to fit
			myTransform.scale(scale, scale);
		}
		// Shifts by the negative bounds origin so graphs far from (0,0) still land in view.
		myTransform.translate((int) -illustrationBounds.getX(), (int) -illustrationBounds.getY());
		e.gc.setTransform(myTransform);
		// Fills stay translucent until alpha is reset to fully opaque before the caption.
		e.gc.setAlpha(150);
		e.gc.setBackground(ColorConstants.darkGray);
		e.gc.fillRectangle((int) illustrationBounds.getX(), (int) illustrationBounds.getY(),
				(int) illustrationBounds.getWidth(), (int) illustrationBounds
						.getHeight());

		e.gc.setForeground(ColorConstants.red);
		// draw origin for layout
		e.gc.drawLine(-100, 0, 100, 0);
		// With the line above, draws a red cross at layout coordinate (0,0), which shows where the
		// layout origin sits relative to the bounds.
		e.gc.drawLine(0, -100, 0, 100);

		// Nodes are numbered from 0 in the order getChildren returns them.
		int vertexCount = 0;

		//
		// draw nodes
		//

		for (Object node : graph.getChildren()) {
			com.velmetia.diagrams.util.Rectangle bounds = graph.getBounds((V) node);
			e.gc.setBackground(ColorConstants.blue);
			e.gc.fillRectangle((int) bounds.getX(), (int) bounds.getY(), (int) bounds.getWidth(), (int) bounds
					.getHeight());

			// draw as label
			e.gc.setForeground(ColorConstants.white);
			String text = String.valueOf(vertexCount);
			// Centers the label: for a box at x 10 with width 60 and a text 8 wide, 10 plus 30
			// minus 4 puts x at 36.
			e.gc.drawString(text, (int) (bounds.getX() + 0.5f * bounds
					.getWidth())
					- e.gc.textExtent(text).x / 2,
					(int) (bounds.getY() + 0.5f * bounds.getHeight())
							- e.gc.textExtent(text).y / 2);

			// draw corner values
			e.gc.setForeground(ColorConstants.white);
			String loc = "(" + bounds.getX() + "," + bounds.getY() + ","
					+ bounds.getWidth() + "," + bounds.getHeight() + ")";
			e.gc.drawText(loc,
					(int) bounds.getX() + 5, (int) bounds
							.getY() + 5);

			// draw ports
			e.gc.setForeground(ColorConstants.black);
			for (Anchor anchor : graph.getChildAnchors((V) node)) {
				com.velmetia.diagrams.util.Rectangle boundsAnchor = anchor.getPoint();
				e.gc.drawRectangle((int) boundsAnchor.getX(), (int) boundsAnchor
						.getY(), (int) boundsAnchor.getWidth(),
						(int) boundsAnchor.getHeight());
			}
			vertexCount++;
		}

		//
		// draw edges
		//

		for (Object edge : graph.getConnections()) {
			// draw edges
			e.gc.setForeground(ColorConstants.black);
			Collection<Located> bendpoints = graph.getConnectionPoints((E) edge);
			Located[] bendpointArray = new Located[bendpoints.size()];
			bendpointArray = bendpoints.toArray(bendpointArray);

			// Joins consecutive points, so 3 points give 2 segments and fewer than 2 draw nothing.
			for (int i = 0; i + 1 < bendpointArray.length; i++) {
				e.gc.drawLine((int) bendpointArray[i].getX(),
						(int) bendpointArray[i].getY(),
						(int) bendpointArray[i + 1].getX(),
						(int) bendpointArray[i + 1].getY());
			}

			// draw ports
			for (Anchor anchor : graph.getConnectionAnchors((E) edge)) {
				com.velmetia.diagrams.util.Rectangle boundsAnchor = anchor.getPoint();
				e.gc.drawRectangle((int) boundsAnchor.getX(), (int) boundsAnchor
						.getY(), (int) boundsAnchor.getWidth(),
						(int) boundsAnchor.getHeight());
			}
		}

		// draw graph size values
		StringBuilder builder = new StringBuilder("Graph bounds: (")
				.append(illustrationBounds.getX()).append(",")
				.append(illustrationBounds.getY()).append(",")
				.append(illustrationBounds.getWidth()).append(",")
				.append(illustrationBounds.getHeight()).append(")");
		e.gc.setBackground(getParent().getBackground());
		e.gc.setForeground(ColorConstants.red);
		e.gc.setAlpha(255);
		// The old transform is restored first so the caption sits at the fixed control position
		// (10,10), unscaled and opaque. Both Transforms are SWT resources and are disposed here.
		e.gc.setTransform(oldTransform);
		oldTransform.dispose();
		myTransform.dispose();
		e.gc.drawText(builder.toString(), 10, 10);
	}
}
