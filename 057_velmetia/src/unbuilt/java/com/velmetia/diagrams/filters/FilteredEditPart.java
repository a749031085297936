package com.velmetia.diagrams.filters;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagram.ui.AbstractFigureStyler;
import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;

/**
 * EditPart seam for diagram style filters.
 * <p>
 * Applies filters on the DiagramObject style before it's applied to the figure:
 * </p>
 * <p>
 * Queries the model style as well as all active and applicable filters of the editor and returns the resulting style
 * this diagram element should get, with the filters' style changes applied on top of the model style.
 * </p>
 */
public abstract class FilteredEditPart<T extends GraphicalEditPart, F extends IFigure> extends AbstractFigureStyler<T, F> {
	
	/**
	 * Gets the current view style for the given EditPart mixed with all active and applicable filters that are
	 * registered for the EditPart's editor.
	 * 
	 * @param part
	 *            the EditPart this filtered style is queried for
	 * @return the VisualStyle instance with the calculated filtered style for this EditPart
	 */
	@Override
	protected VisualStyle getFilteredView(T part) {
		// Starts from the unfiltered base style, and filters are layered on top.
		VisualStyle style = super.getFilteredView(part);
		
		// apply active filters to style
		DiagramEditor editor = DiagramUtils.getEditorOf(part);
		// Without an editor the base style is returned unchanged.
		if (editor != null) {
			FilterManager controller = (FilterManager)editor.getAdapter(FilterManager.class);
			DiagramObject node = (DiagramObject)part.getModel();
			// computeView returns a new style object, so the model's own style is not modified.
			style = controller.computeView(node, style);
		}
		return style;
	}
	
}
