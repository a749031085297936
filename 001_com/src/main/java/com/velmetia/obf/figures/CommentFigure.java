/*
 * Paints a note shape: a rectangle whose top-right corner is cut diagonally and drawn as a folded
 * triangle, over a gray translucent shadow offset one pixel down and right. Outline and fold point
 * lists are built from the bounds, passed through a scale transform and cached. Moves, resizes,
 * invalidate and setScale clear the caches, so the next paint recomputes them.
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

public class CommentFigure extends Figure {
	
	/** the size of the folded corner */
	private int cornerSize;
	private Color backgroundColor, borderColor, outlineColor;
	private PointList outlinePoints;
	private PointList foldPoints;
	private Transform transform = new Transform();
	
	public CommentFigure() {
		this(10);
	}
	
	public CommentFigure(int cornerSize) {
		this.cornerSize = cornerSize;
		backgroundColor = getDefaultBackgroundColor();
		borderColor = getDefaultBorderColor();
		outlineColor = getDefaultForegroundColor();
		setForegroundColor(outlineColor);
		// Draw2D fires figureMoved on resize as well as on move, so the cached points follow the
		// bounds.
		addFigureListener(new FigureListener() {
			public void figureMoved(IFigure source) {
				outlinePoints = null;
				foldPoints = null;
			}
		});
	}
	
	public int getCornerSize() {
		return cornerSize;
	}
	
	protected Color getDefaultBackgroundColor() {
		return DiagramsEditorPlugin.getDefault().getColorRegistry().get("colorCommentBackground");
	}
	
	protected Color getDefaultForegroundColor() {
		return ColorConstants.black;
	}
	
	protected Color getDefaultBorderColor() {
		return DiagramsEditorPlugin.getDefault().getColorRegistry().get("colorCommentBorder");
	}
	
	public void setCornerSize(int cs) {
		if (cornerSize != cs) {
			cornerSize = cs;
			invalidate();
			repaint();
		}
	}
	
	
	private PointList getOutlinePoints() {
		if (outlinePoints == null) {
			outlinePoints = createOutlinePoints();
			for (int idx = 0; idx < outlinePoints.size(); idx++)
				outlinePoints.setPoint(
						transform.getTransformed(outlinePoints.getPoint(idx)),idx);
		}
		return outlinePoints;
	}
	
	private PointList createOutlinePoints() {
		Rectangle bounds = getBounds();		
		PointList result = new PointList();
		result.addPoint(bounds.getTopLeft());				
		// Example: bounds (0,0,100,50) with corner 10 give (0,0), (89,0), (99,10), (99,49),
		// (0,49); the -1 keeps the right and bottom edges inside the bounds.
		result.addPoint(bounds.right() - cornerSize - 1, bounds.y);	
		result.addPoint(bounds.right() - 1, bounds.y + cornerSize);	
		result.addPoint(bounds.getBottomRight().translate(-1, -1)); 
		result.addPoint(bounds.getBottomLeft().translate(0, -1));		
		return result;
	}
	
	private PointList getFoldPoints() {
		if (foldPoints == null) {
			foldPoints = createFoldPoints();
			for (int idx = 0; idx < foldPoints.size(); idx++)
				foldPoints.setPoint(
						transform.getTransformed(foldPoints.getPoint(idx)),idx);
		}
		return foldPoints;
	}		
	
	public void invalidate() {
		foldPoints = null;
		outlinePoints = null;
		super.invalidate();
	}		
	
	private PointList createFoldPoints() {
		Rectangle bounds = getBounds();
		PointList result = new PointList();
		result.addPoint(bounds.right() - cornerSize - 1, bounds.y);
		result.addPoint(bounds.right() - 1, bounds.y + cornerSize);
		// With the same bounds the fold triangle is (89,0), (99,10), (89,10).
		result.addPoint(bounds.right() - cornerSize - 1, bounds.y + cornerSize);
		return result;
	}
	
	protected void paintFigure(Graphics g) {
		g.pushState();
		Rectangle r = getBounds();
		g.setBackgroundColor(ColorConstants.gray);
		g.setAlpha(140);
		g.setClip(new Rectangle(r.x, r.y, r.width + 1, r.height + 1));
		// A copy is shifted so the cached outline stays in place for the fill below; the clip is
		// widened by one pixel so the shifted shadow is not cut off.
		PointList points = getOutlinePoints().getCopy();
		points.translate(1, 1);
		g.fillPolygon(points);
		g.popState();
		g.pushState();
		// The outline and the fold are both drawn in the border color; only the fill uses the
		// background color.
		g.setForegroundColor(borderColor);
		g.setBackgroundColor(backgroundColor);		
		g.fillPolygon(getOutlinePoints());
		g.drawPolygon(getOutlinePoints());
		g.drawPolygon(getFoldPoints());
		g.popState();
	}

	/**
	 * Sets the scale applied to the outline and fold points.
	 *
	 * @param scale
	 */
	public void setScale(double scale) {
		transform.setScale(scale);
		// revalidate calls invalidate, which drops the cached points so the new scale applies at
		// the next paint.
		revalidate();		
	}

}
