/*
 * Paints a note-like polygon whose top-right corner is cut off by a radius-sized diagonal, with a
 * triangle drawn over the cut to show a fold, plus a translucent shadow offset by one pixel. The
 * corner and fold points are computed from the current bounds and mapped through a scaling
 * transform. They stay cached until the figure moves, is invalidated, or changes scale, since
 * setScale revalidates and that invalidates. paintFigure draws the shadow first and the body over
 * it, so only the shadow's lower-right edge shows.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.geometry.Transform;
import org.eclipse.swt.graphics.Color;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

/**
 * A figure with a folded upper right corner.
 *
 * 
 */
public class CalloutFigure extends Figure {

	/**
	 * Side length in pixels of the cut corner, and also the length of both legs of the fold
	 * triangle.
	 */
	private int radius;
	private Color fillColor;
	private Color borderColor;
	private Color outlineColor;
	private PointList bodyPoints;
	private PointList tailPoints;
	private Transform transform;

	public CalloutFigure() {
		this(10);
	}

	public CalloutFigure(int i) {
		transform = new Transform();

		radius = i;

		fillColor = getDefaultFillColor();
		borderColor = getDefaultBorderColor();
		outlineColor = getDefaultOutlineColor();

		// The outline colour only becomes the figure's foreground; paintFigure draws the edges in
		// borderColor instead.
		setForegroundColor(outlineColor);

		// Moving changes the bounds, and the cached points are absolute, so both lists are dropped
		// and rebuilt on the next paint.
		addFigureListener(new FigureListener() {
			@Override
			public void figureMoved(IFigure source) {
				bodyPoints = null;
				tailPoints = null;
			}
		});
	}

	public int getRadius() {
		return radius;
	}

	protected Color getDefaultFillColor() {
		return DiagramsEditorPlugin.getDefault().getColorRegistry().get("colorCommentBackground"); //$NON-NLS-1$
	}

	protected Color getDefaultOutlineColor() {
		return ColorConstants.black;
	}

	protected Color getDefaultBorderColor() {
		return DiagramsEditorPlugin.getDefault().getColorRegistry().get("colorCommentBorder"); //$NON-NLS-1$
	}

	public void setRadius(int i) {
		if (radius != i) {
			radius = i;
			invalidate();
			repaint();
		}
	}

	private PointList getBodyPoints() {
		if (bodyPoints == null) {
			bodyPoints = computeBodyPoints();
			for (int j = 0; j < bodyPoints.size(); j++) {
				bodyPoints.setPoint(transform.getTransformed(bodyPoints.getPoint(j)), j);
			}
		}
		return bodyPoints;
	}

	/**
	 * Example: bounds (0,0,100,50) with radius 10 give (0,0), (89,0), (99,10), (99,49), (0,49);
	 * the right and bottom edges sit one pixel inside the bounds.
	 */
	private PointList computeBodyPoints() {
		Rectangle r = getBounds();
		PointList pointlist = new PointList();
		pointlist.addPoint(r.getTopLeft());
		pointlist.addPoint(r.right() - radius - 1, r.y);
		pointlist.addPoint(r.right() - 1, r.y + radius);
		pointlist.addPoint(r.getBottomRight().translate(-1, -1));
		pointlist.addPoint(r.getBottomLeft().translate(0, -1));
		return pointlist;
	}

	private PointList getTailPoints() {
		if (tailPoints == null) {
			tailPoints = computeTailPoints();
			for (int j = 0; j < tailPoints.size(); j++) {
				tailPoints.setPoint(transform.getTransformed(tailPoints.getPoint(j)), j);
			}
		}
		return tailPoints;
	}

	@Override
	public void invalidate() {
		tailPoints = null;
		bodyPoints = null;
		super.invalidate();
	}

	/**
	 * With the same example this gives the fold triangle (89,0), (99,10), (89,10).
	 */
	private PointList computeTailPoints() {
		Rectangle r = getBounds();
		PointList pointlist = new PointList();
		pointlist.addPoint(r.right() - radius - 1, r.y);
		pointlist.addPoint(r.right() - 1, r.y + radius);
		pointlist.addPoint(r.right() - radius - 1, r.y + radius);
		return pointlist;
	}

	@Override
	protected void paintFigure(Graphics g) {
		g.pushState();
		Rectangle r = getBounds();
		g.setBackgroundColor(ColorConstants.gray);
		g.setAlpha(140);
		// The clip is one pixel wider and taller than the bounds so the shadow, shifted by (1,1),
		// can show past the body's right and bottom edges.
		g.setClip(new Rectangle(r.x, r.y, r.width + 1, r.height + 1));
		// The copy keeps the translate from moving the cached body points.
		PointList pl1 = getBodyPoints().getCopy();
		pl1.translate(1, 1);
		g.fillPolygon(pl1);
		g.popState();
		g.pushState();
		g.setForegroundColor(borderColor);
		g.setBackgroundColor(fillColor);
		g.fillPolygon(getBodyPoints());
		g.drawPolygon(getBodyPoints());
		g.drawPolygon(getTailPoints());
		g.popState();
	}
	
	public void setScale(double d) {
		transform.setScale(d);
		revalidate();
	}
}
