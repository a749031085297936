package com.velmetia.obf.filters;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.AbstractFigureStyler;
import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;

/**
 * Convenient base class for filtered edit-parts.
 *
 * @param <T> The concrete edit part type.
 * @param <F> The type of figure.
 */
public abstract class FilteredEditPart<T extends GraphicalEditPart, F extends IFigure> extends AbstractFigureStyler<T, F> {
  
  //================= Impl: AbstractFigureStyler
  
  
  @Override
  protected VisualStyle resolveStyle(T part) {
    // Obtain the effective style object
    VisualStyle effectiveStyle = super.resolveStyle(part);
    
    // Get the owner editor of the part
    DiagramEditor editor = DiagramUtils.getEditorOf(part);
    // Parts without an editor keep their unfiltered style.
    if(editor != null) {
      // Apply the filters
      FilterManager filters = (FilterManager)editor.getAdapter(FilterManager.class);
      // The part's model must be a DiagramObject, and the editor must supply a FilterManager
      // adapter.
      return filters.filterDiagram((DiagramObject)part.getModel(), effectiveStyle);
    }
    return effectiveStyle;
  }
}
