package com.velmetia.diagrams;

import com.velmetia.diagrams.util.Color;
import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util.Sized;

/**
 * The model object <b>VisualProperties</b> (EClass "VisualProperties").
 */
public interface VisualStyle extends Removable {
	Boolean getBold();
	void setBold(Boolean value);
	boolean isCollapsed();
	void setCollapsed(boolean value);
	String getFontFace();
	void setFontFace(String value);
	Integer getFontSize();
	void setFontSize(Integer value);
	Boolean getItalic();
	void setItalic(Boolean value);
	String getLineStyle();
	void setLineStyle(String value);
	Double getLineWidth();
	void setLineWidth(Double value);
	DiagramObject getOwner();
	void setOwner(DiagramObject value);
	Located getPositionRef();
	void setPositionRef(Located value);
	Sized getSizeRef();
	void setSizeRef(Sized value);
	Located getArrowStyle();
	void setArrowStyle(Located value);
	Sized getArrowPattern();
	void setArrowPattern(Sized value);
	boolean isVisible();
	void setVisible(boolean value);
	Color getColorRef();
	void setColorRef(Color value);
	Color getBackgroundColorRef();
	void setBackgroundColorRef(Color value);
	Color getLineColorRef();
	void setLineColorRef(Color value);
	Color getLineColor();
	void setLineColor(Color value);
	Color getFillColor();
	void setFillColor(Color value);
	Color getFontColor();
	void setFontColor(Color value);
	Color getGradientToColor();
	void setGradientToColor(Color value);
}
