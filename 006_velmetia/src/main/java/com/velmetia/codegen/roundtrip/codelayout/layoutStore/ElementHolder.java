package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

/**
 * Common interface for elements or collections of Elements
 */
public interface ElementHolder extends LayoutItem {
	
	/**
	 * Stored at feature ID 0 in both TextElement and CompositeContainer.
	 */
	LayoutItem getElement();


	void setElement(LayoutItem value);

}
