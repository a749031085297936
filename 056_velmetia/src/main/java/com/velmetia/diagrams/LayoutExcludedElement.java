package com.velmetia.diagrams;

/**
 * Marks a diagram model element that the layout leaves where it is: a selected part whose model
 * implements this interface is not handed to the layout.
 */
public interface LayoutExcludedElement {
}
