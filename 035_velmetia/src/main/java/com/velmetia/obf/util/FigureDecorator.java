package com.velmetia.obf.util;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;

import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.AttributeCompartment;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.filters.FilterManager;
import com.velmetia.obf.filters.StereotypeFilter;

/**
 * Decorates the property strings of an attribute or operation row, which hold the figures of the
 * row's stereotype applications: hidden while the editor hides stereotype applications or the
 * element shows none, else visible with the applied stereotypes as tooltip.
 */
public class FigureDecorator {

	public static void decorate(DiagramEditor editor, AttributeCompartment element, IFigure figure) {
		FilterManager filters = (FilterManager) editor.getAdapter(FilterManager.class);
		String stereotypes = DiagramUtils.buildStereotypeText(element);
		boolean hide = filters.isFilterActive(StereotypeFilter.ID) || stereotypes == null;
		figure.setVisible(!hide);
		figure.setToolTip(hide ? null : new Label(stereotypes));
	}
}
