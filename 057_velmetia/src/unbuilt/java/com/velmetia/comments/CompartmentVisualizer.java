package com.velmetia.comments;

import com.velmetia.diagrams.VisualStyle;
import com.velmetia.obf.figures.BorderedFigure;
import com.velmetia.obf.figures.AbstractNodeFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;

/**
 * Visualizer for a compartment. Presentation preferences for text as well as
 * for the boundary shapes will be applied to the figure.
 */
final class CompartmentVisualizer extends VisualizerBase {
	/**
	 * Apply style from VisualStyle to compartment figure.
	 * 
	 * @param editPart
	 * @param figure
	 * @param styleProvider
	 */
	public void applyCompartmentStyle(CompartmentEditPart editPart, AbstractNodeFigure figure, VisualStyle styleProvider) {
		// Header and accent colors are set on the figure's container, not on the AbstractNodeFigure
		// itself.
		figure.getContainer().setHeaderColor(getHeaderColor( styleProvider));
		figure.getContainer().setAccentColor(getAccentColor( styleProvider));
	}
	/**
	 * Apply style from StyleProvider to text.
	 * 
	 * @param editPart
	 * @param figure
	 * @param styleProvider
	 */
	public void applyTextStyle(CompartmentEditPart editPart, AbstractNodeFigure figure, VisualStyle styleProvider) {
		// Base styling runs first, so the text color set on the container afterwards takes
		// precedence.
		super.applyStyle(editPart, figure, styleProvider);
		figure.getContainer().setForegroundColor(getTextColor(styleProvider));
	}
	@Override
	public void applyStyle(GraphicalEditPart editPart, IFigure figure, VisualStyle styleProvider) {
		// Requires a CompartmentEditPart and a AbstractNodeFigure. Any other type fails with
		// ClassCastException.
		applyTextStyle((CompartmentEditPart) editPart, (AbstractNodeFigure) figure, styleProvider);
	}
	@Override
	public void applyItemStyle(AbstractDiagramItemEditPart editPart, BorderedFigure figure, VisualStyle styleProvider) {
		// The BorderedFigure is cast to AbstractNodeFigure, so this only works for compartment
		// figures.
		applyCompartmentStyle((CompartmentEditPart ) editPart, (AbstractNodeFigure ) figure, styleProvider);
	}
}
