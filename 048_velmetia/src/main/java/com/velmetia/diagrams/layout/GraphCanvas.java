/*
 * Paints a layout graph onto an SWT canvas for inspection. Each repaint fits the graph's host
 * bounds into the client area and shades that area. It marks the graph origin with a red cross. It
 * draws each child as a numbered blue box with its bounds and anchor outlines, and each connection
 * as a polyline with anchor outlines. The original transform is restored before the info text is
 * drawn.
 */
package com.velmetia.diagrams.layout;

import com.velmetia.diagrams.util.Located;

import java.util.Collection;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Renders a graph using SWT Canvas.
 */
public class GraphCanvas<V, E> extends Canvas implements PaintListener {

	private com.velmetia.diagrams.connection.GraphPolicy<V, E> graph;
	
	/**
	 * Lets the type parameters be inferred from the given graph, since the constructor is private.
	 */
	public static <N, A> GraphCanvas<N, A> create(
			Composite parent, 
			com.velmetia.diagrams.connection.GraphPolicy<N, A> graph) {
	
		return new GraphCanvas<N, A>(parent, graph);
	}

	private GraphCanvas(
			Composite parent, 
			com.velmetia.diagrams.connection.GraphPolicy<V, E> graph) {
		
		super(parent, SWT.NONE);
		this.graph = graph;
		addPaintListener(this);
	}
	
	public void paintControl(PaintEvent event) {
		com.velmetia.diagrams.util.Rectangle graphBounds = graph.getHostBounds();
		Rectangle canvasBounds = getClientArea(); 
		
		// This ratio fits the graph on both axes: a 400x400 area and an 800x400 graph give
		// min(0.5, 1.0) = 0.5.
		float fScale = (float) Math.min(
				canvasBounds.width / graphBounds.getWidth(), 
				canvasBounds.height / graphBounds.getHeight());
		
		// keep the original transform to restore it afterwards
		Transform transform = new Transform(event.gc.getDevice());
		event.gc.getTransform(transform);

		Transform fitTransform = new Transform(event.gc.getDevice());
		// Scaling applies only below 1, so small graphs keep their natural size and are never
		// enlarged.
		if (fScale < 1.0f)
			fitTransform.scale(fScale, fScale);
		
		// The translation is in graph coordinates before scaling, so with a graph at (100,50) and
		// scale 0.5, (100,50) maps to (0,0) and (900,450) maps to (400,200).
		fitTransform.translate(-(int)graphBounds.getX(), -(int)graphBounds.getY());
		
		event.gc.setTransform(fitTransform);
		
		// This alpha stays in effect for every later draw until it is reset to 255 for the info
		// text.
		event.gc.setAlpha(150);
		event.gc.setBackground(ColorConstants.darkGray);
		event.gc.fillRectangle(
				(int) graphBounds.getX(), 
				(int) graphBounds.getY(), 
				(int) graphBounds.getWidth(), 
				(int) graphBounds.getHeight());
		
		event.gc.setForeground(ColorConstants.red);
		event.gc.drawLine(-100, 0, 100, 0);
		event.gc.drawLine(0, -100, 0, 100);
		
		/*
		 * Draw canvas elements
		 */
		int index = 0;
		for (V node : graph.getChildren()) {
			com.velmetia.diagrams.util.Rectangle nodeBounds = graph.getBounds(node);
			event.gc.setBackground(ColorConstants.blue);
			event.gc.fillRectangle(
					(int) nodeBounds.getX(), 
					(int) nodeBounds.getY(), 
					(int) nodeBounds.getWidth(), 
					(int) nodeBounds.getHeight());
			
			event.gc.setForeground(ColorConstants.white);
			String nodeInfo = String.valueOf(index++);
			// Centres the index: a node at (10,20) sized 40x30 has centre (30,35), so text
			// measuring 8x12 is drawn at (26,29).
			event.gc.drawString(nodeInfo, 
					(int) (nodeBounds.getX() + 0.5*nodeBounds.getWidth()) - event.gc.textExtent(nodeInfo).x / 2, 
					(int) (nodeBounds.getY() + 0.5*nodeBounds.getHeight()) - event.gc.textExtent(nodeInfo).y / 2);
			
			event.gc.setForeground(ColorConstants.white);
			event.gc.drawText("(" + nodeBounds.getX() + "," + nodeBounds.getY() + "," + nodeBounds.getWidth() + "," + nodeBounds.getHeight() + ")", (int)nodeBounds.getX() + 5, (int)nodeBounds.getY() + 5);
			event.gc.setForeground(ColorConstants.black);
			
			for (com.velmetia.diagrams.connection.Anchor<?> ports : graph.getChildAnchors(node)) {
				com.velmetia.diagrams.util.Rectangle portBounds = ports.getPoint();
				event.gc.drawRectangle((int) portBounds.getX(), (int) portBounds.getY(), (int) portBounds.getWidth(), (int) portBounds.getHeight());
			}
		}
		
		for (E edge : graph.getConnections()) {
			event.gc.setForeground(ColorConstants.black);
			
			Collection collection = graph.getConnectionPoints(edge);
			Located[] bendpoints = (Located[]) collection.toArray(new Located[collection.size()]);
			// Each pair of consecutive points is joined, so n points give n-1 segments and fewer
			// than two draw nothing.
			for (int i = 0; i + 1 < bendpoints.length; i++)
				event.gc.drawLine((int) bendpoints[i].getX(), (int) bendpoints[i].getY(), (int) bendpoints[i + 1].getX(), (int) bendpoints[i + 1].getY());
			
			for (com.velmetia.diagrams.connection.Anchor<?> label : graph.getConnectionAnchors(edge)) {
				com.velmetia.diagrams.util.Rectangle labelBounds = label.getPoint();
				event.gc.drawRectangle((int) labelBounds.getX(), (int) labelBounds.getY(), (int) labelBounds.getWidth(), (int) labelBounds.getHeight());
			}
		}
		
		/*
		 * Draw info text in top left corner
		 */
		
		StringBuilder sb = new StringBuilder();
		sb.append("Graph bounds: (");
		sb.append(graphBounds.getX());
		sb.append(",");
		sb.append(graphBounds.getY());
		sb.append(",");
		sb.append(graphBounds.getWidth());
		sb.append(",");
		sb.append(graphBounds.getHeight());
		sb.append(")");
		
		event.gc.setBackground(getParent().getBackground());
		event.gc.setForeground(ColorConstants.red);
		event.gc.setAlpha(255);
		// The original transform keeps the info text unscaled at (10,10). drawText fills behind
		// the text with the parent background set above.
		event.gc.setTransform(transform);
		event.gc.drawText(sb.toString(), 10, 10);
		// Transforms hold system resources, and each paint creates new ones.
		fitTransform.dispose();
		transform.dispose();
	}
}
