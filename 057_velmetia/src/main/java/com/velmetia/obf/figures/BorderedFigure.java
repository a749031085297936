/*
 * Declares the styling contract for draw2d figures with a border: getter and setter pairs for
 * header, accent and border colours, an expanded flag, and integer line width and style.
 */
package com.velmetia.obf.figures;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Color;

public interface BorderedFigure extends IFigure {

	public abstract void setHeaderColor(Color color);

	public abstract Color getHeaderColor();

	public abstract void setAccentColor(Color c);

	public abstract Color getAccentColor();

	public abstract void setExpanded(boolean flag);

	public abstract boolean isExpanded();

	public abstract void setBorderColor(Color color);

	public abstract Color getBorderColor();

	public abstract void setLineWidth(int i);

	public abstract int getLineWidth();

	public abstract void setLineStyle(int i);

	public abstract int getLineStyle();

}
