/*
 * Holds rendering style for an owning Element2: background, foreground, border, shadow, text, line
 * and fill colors, font name, size and weight, text alignment, opacity, stroke and fill paints,
 * location and size points, and visibility.
 */
package com.velmetia.diagrams;

import com.velmetia.diagrams.util.Color;
import com.velmetia.diagrams.util.Paint;
import com.velmetia.diagrams.util.Point;

public interface StyledElement extends Renderable
{
	Color getBackground();
	void setBackground(Color value);
	/**
	 * Bold, underline, font size and opacity use boxed types and so can hold null, unlike italic
	 * and visible, which are primitive booleans with no null state.
	 */
	Boolean getBold();
	void setBold(Boolean value);
	boolean isItalic();
	void setItalic(boolean value);
	Color getForeground();
	void setForeground(Color value);
	String getFontName();
	void setFontName(String value);
	Integer getFontSize();
	void setFontSize(Integer value);
	Boolean getUnderline();
	void setUnderline(Boolean value);
	Color getBorderColor();
	void setBorderColor(Color value);
	Color getShadowColor();
	void setShadowColor(Color value);
	String getTextAlign();
	void setTextAlign(String value);
	Double getOpacity();
	void setOpacity(Double value);
	Element2 getOwner();
	void setOwner(Element2 value);
	Point getLocation();
	void setLocation(Point value);
	Paint getStroke();
	void setStroke(Paint value);
	Point getSize();
	void setSize(Point value);
	Paint getFill();
	void setFill(Paint value);
	boolean isVisible();
	void setVisible(boolean value);
	Color getTextColor();
	void setTextColor(Color value);
	Color getLineColor();
	void setLineColor(Color value);
	Color getFillColor();
	void setFillColor(Color value);
}
