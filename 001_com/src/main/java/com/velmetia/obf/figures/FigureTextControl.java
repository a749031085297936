/*
 * Contract for figures with an active state, indicator text and tooltip.
 */
package com.velmetia.obf.figures;

public interface FigureTextControl
{
	
	public void setActive(boolean isActive);
	
	public void setIndicatorText(String text);
	
	public void setToolTipText(String text);

}
