/*
 * Declares gradient and border-line styling accessors. In AbstractNodeFigure the gradient calls go
 * to the content body, and the line calls go to its LineBorder and SeparatorLine children.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Color;

/**
 * Figure which can be styled by setting of gradient and line (boundary) properties. 
 * 
 */
public interface StyledFigure extends IFigure {
	
	public void setGradientFromColor(Color color);
	public Color getGradientFromColor();
	public void setGradientToColor(Color color);
	public Color getGradientToColor();
	public void setGradientVertical(boolean vertical);
	public boolean isGradientVertical();
	
	public void setBorderColor(Color color);
	public Color getBorderColor();
	public void setLineWidth(int width);
	public int getLineWidth();
	public void setLineStyle(int style);
	public int getLineStyle();
	
}
