package com.velmetia.obf.layout;

/**
 * Holds layout settings.
 */
public class Settings 
{
	/**
	 * The spacing.
	 */
	private double spacing = 10.0;
	
	/**
	 * The padding.
	 */
	private double padding = 15.0;
	
	/**
	 * The margin.
	 */
	private double margin = 20.0;
	
	/**
	 * The visibility flag.
	 */
	private boolean visible = false;
	
	/**
	 * The ratio.
	 */
	private double ratio = 0.3;
	
	/**
	 * The weight.
	 */
	private double weight = 10.0;
	
	/**
	 * The expanded flag.
	 */ 
	private boolean expanded = false;
	
	/**
	 * The locked flag.
	 */ 
	private boolean locked = false;
	
	/**
	 * A new instance starts with spacing 10, padding 15, margin 20, ratio 0.3 and weight 10, with
	 * visible, expanded and locked all false.
	 */
	public Settings() { }
	
	/**
	 * @param spacing The spacing to set.
	 */
	public void setSpacing(double spacing) {
		// The setters store values as given, with no range check, so negative, zero or NaN values
		// are kept.
		this.spacing = spacing;
	}
	
	/**
	 * @return Returns the spacing.
	 */
	public double getSpacing() {
		return spacing;
	}
	
	/**
	 * @param padding The padding to set.
	 */
	public void setPadding(double padding) {
		this.padding = padding;
	}
	
	/**
	 * @return Returns the padding.
	 */
	public double getPadding() {
		return padding;
	}
	
	/**
	 * @param margin The margin to set.
	 */
	public void setMargin(double margin) {
		this.margin = margin;
	}
	
	/**
	 * @return Returns the margin.
	 */
	public double getMargin() {
		return margin;
	}
	
	/**
	 * @param weight The weight to set.
	 */
	public void setWeight(double weight) {
		this.weight = weight;
	}
	
	/**
	 * @return Returns the weight.
	 */
	public double getWeight() {
		return weight;
	}
	
	/**
	 * @param ratio The ratio to set.
	 */
	public void setRatio(double ratio) {
		this.ratio = ratio;
	}
	
	/**
	 * @return Returns the ratio.
	 */
	public double getRatio() {
		return ratio;
	}
	
	/**
	 * @return Returns the expanded.
	 */
	public boolean isExpanded() {
		return expanded;
	}
	
	/**
	 * @param expanded The expanded to set.
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
	/**
	 * @return Returns the locked.
	 */
	public boolean isLocked() {
		return locked;
	}
	
	/**
	 * @param locked The locked to set.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	
	/**
	 * @param visible The visible to set.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	/**
	 * @return Returns the visible.
	 */
	public boolean isVisible() {
		return visible;
	}
}
