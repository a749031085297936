/*
 * Stand-in for org.eclipse.draw2d.Shape (Draw2D): the served 3.2 jar has no alpha, antialiasing,
 * line dash and line cap on shapes (setAlpha, setAntialias, setLineDash, setLineDashOffset,
 * setLineCap and their getters), which the diagram editor's ghost, feedback and connection figures
 * use. Same members as the 3.2 class otherwise; these settings are applied to the graphics while
 * the shape paints itself (the 3.2 graphics take an int dash pattern, so a float pattern is
 * rounded, and have no dash offset).
 */
package org.eclipse.draw2d;

public abstract class Shape extends Figure {

	protected int lineWidth = 1;
	protected int lineStyle = Graphics.LINE_SOLID;
	private boolean fill = true;
	private boolean outline = true;
	private boolean xorFill;
	private boolean xorOutline;
	private Integer alpha;
	private Integer antialias;
	private float[] lineDash;
	private float lineDashOffset;
	private int lineCap = org.eclipse.swt.SWT.CAP_FLAT;

	public Shape() {
	}

	protected abstract void fillShape(Graphics graphics);

	protected abstract void outlineShape(Graphics graphics);

	public int getLineStyle() {
		return lineStyle;
	}

	public int getLineWidth() {
		return lineWidth;
	}

	public float[] getLineDash() {
		return lineDash == null ? null : lineDash.clone();
	}

	public float getLineDashOffset() {
		return lineDashOffset;
	}

	public int getLineCap() {
		return lineCap;
	}

	public boolean isOpaque() {
		return false;
	}

	public void paintFigure(Graphics graphics) {
		if (alpha != null) {
			graphics.setAlpha(alpha.intValue());
		}
		if (antialias != null) {
			graphics.setAntialias(antialias.intValue());
		}
		graphics.setLineWidth(lineWidth);
		graphics.setLineStyle(lineStyle);
		graphics.setLineCap(lineCap);
		if (lineDash != null) {
			int[] dash = new int[lineDash.length];
			for (int i = 0; i < dash.length; i++) {
				dash[i] = Math.max(1, Math.round(lineDash[i]));
			}
			graphics.setLineDash(dash);
		}
		if (fill) {
			graphics.setXORMode(xorFill);
			fillShape(graphics);
		}
		if (outline) {
			graphics.setXORMode(xorOutline);
			outlineShape(graphics);
		}
	}

	public void setAlpha(int value) {
		if (alpha == null || alpha.intValue() != value) {
			alpha = Integer.valueOf(value);
			repaint();
		}
	}

	public void setAntialias(int value) {
		if (antialias == null || antialias.intValue() != value) {
			antialias = Integer.valueOf(value);
			repaint();
		}
	}

	public void setFill(boolean b) {
		if (fill != b) {
			fill = b;
			repaint();
		}
	}

	public void setFillXOR(boolean b) {
		if (xorFill != b) {
			xorFill = b;
			repaint();
		}
	}

	public void setLineWidth(int w) {
		if (lineWidth != w && w >= 0) {
			lineWidth = w;
			repaint();
		}
	}

	public void setLineStyle(int s) {
		if (lineStyle != s) {
			lineStyle = s;
			repaint();
		}
	}

	public void setLineDash(float[] dash) {
		lineDash = dash == null ? null : dash.clone();
		repaint();
	}

	public void setLineDashOffset(float offset) {
		if (lineDashOffset != offset) {
			lineDashOffset = offset;
			repaint();
		}
	}

	public void setLineCap(int cap) {
		if (lineCap != cap) {
			lineCap = cap;
			repaint();
		}
	}

	public void setOutline(boolean b) {
		if (outline != b) {
			outline = b;
			repaint();
		}
	}

	public void setOutlineXOR(boolean b) {
		if (xorOutline != b) {
			xorOutline = b;
			repaint();
		}
	}

	public void setXOR(boolean b) {
		xorOutline = xorFill = b;
		repaint();
	}
}
