/*
 * A rectangle that fills with a gradient when either gradient color is set, using white in place
 * of a missing color. With neither color set, it uses the plain rectangle fill only while opaque.
 * The color setters keep opacity equal to whether any gradient color is set. The outline uses the
 * figure's own border color or, when that is null, a color read from a plugin preference on each
 * paint. A shadow flag and a 1 pixel shadow painter are also kept here.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

public class GradientRectangleFigure extends RectangleFigure implements
		StyledFigure
{

	/**
	 * When null, outlineShape falls back to the preference default.
	 */
	private Color borderColor;

	private Color gradientStart;

	private Color gradientEnd;

	private boolean shadowVisible;

	private boolean gradientVertical;

	public GradientRectangleFigure()
	{
		super();
		// Both colors are still null, so the figure starts non-opaque.
		setOpaque(hasAnyColor());
	}
	
	/**
	 * @see RectangleFigure#fillShape(Graphics)
	 */
	@Override
	protected void fillShape(Graphics graphics)
	{
		// Either color is enough; for example, start blue and end null paints blue to white.
		if (getGradientFromColor() != null || getGradientToColor() != null)
		{
			graphics.pushState();
			graphics.setForegroundColor(getGradientFromColor() != null ? getGradientFromColor() : ColorConstants.white);
			graphics.setBackgroundColor(getGradientToColor() != null ? getGradientToColor() : ColorConstants.white);
			// Fills the client area, inside the border insets, whereas GradientFigure fills its
			// whole bounds.
			graphics.fillGradient(this.getClientArea(), this
					.isGradientVertical());
			graphics.popState();
		}
		else if (isOpaque())
		{
			// Reached only if setOpaque(true) is called apart from the color setters, since they
			// keep opacity tied to hasAnyColor.
			super.fillShape(graphics);
		}
	}

	private void paintShadow(Graphics graphics)
	{
		int sd = 1;
		Rectangle r = getBounds();
		
		graphics.pushState();
		graphics.setBackgroundColor(ColorConstants.gray);
		
		graphics.setAlpha(140);
		// The clip extends the bounds by one pixel to the right and bottom, so the gray rectangle
		// shifted by (1,1) shows as a 1 pixel edge there. Alpha 140 of 255 makes that edge partly
		// transparent.
		graphics.setClip(new Rectangle(r.x, r.y, r.width + sd, r.height + sd));
		
		graphics.fillRectangle(r.getCopy().translate(sd, sd));
		
		graphics.popState();
		
	}

	@Override
	protected void outlineShape(Graphics graphics)
	{
		if (getBorderColor() != null)
		{
			graphics.pushState();
			graphics.setForegroundColor(getBorderColor());
			super.outlineShape(graphics);
			graphics.popState();
		}
		else
		{
			graphics.pushState();
			// The preference is read on every outline paint, so a changed default applies without
			// rebuilding the figure.
			String defaultBorderColor = DiagramsEditorPlugin.getDefault().getPreferenceStore().getString("com.velmetia.diagrams.editor.DefaultBorderColor");
			graphics.setForegroundColor(DiagramsEditorPlugin.getDefault().getColorRegistry().parseColor(defaultBorderColor));
			super.outlineShape(graphics);
			graphics.popState();
		}
	}

	protected boolean hasShadow()
	{
		return shadowVisible;
	}

	protected void setShadow(boolean flag)
	{
		shadowVisible = flag;
	}

	@Override
	public Color getGradientFromColor()
	{
		return gradientStart;
	}

	@Override
	public boolean isGradientVertical()
	{
		return gradientVertical;
	}

	@Override
	public void setGradientFromColor(Color gradientStart)
	{
		if (this.gradientStart != gradientStart)
		{
			this.gradientStart = gradientStart;
			// Opacity is updated together with the color so that fillShape picks the right branch.
			setOpaque(hasAnyColor());
			repaint();
		}
	}
	
	private boolean hasAnyColor()
	{
		if (gradientStart == null && gradientEnd == null)
			return false;
		return true;
	}

	@Override
	public void setGradientVertical(boolean vertical)
	{
		if (gradientVertical != vertical)
		{
			gradientVertical = vertical;
			repaint();
		}
	}

	@Override
	public Color getBorderColor()
	{
		return borderColor;
	}

	@Override
	public void setBorderColor(Color col)
	{
		if (borderColor != col)
		{
			borderColor = col;
			repaint();
		}
	}

	@Override
	public int getLineWidth()
	{
		// Unlike GradientFigure, a CompoundBorder is not unwrapped; the left inset of the whole
		// border is used.
		Border border = getBorder();
		if (border != null)
		{
			Insets insets = border.getInsets(this);
			return insets != null ? insets.left : 0;
		}
		return 0;
	}

	@Override
	public void setGradientToColor(Color gradientEnd)
	{
		if (this.gradientEnd != gradientEnd)
		{
			this.gradientEnd = gradientEnd;
			setOpaque(hasAnyColor());
			repaint();
		}
	}
	
	@Override
	public Color getGradientToColor() {
		return this.gradientEnd;
	}
}
