package com.velmetia.obf.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gef.GraphicalEditPart;

/**
 * An abstract base class which adds a text figure.
 * 
 */
public abstract class DecoratedFigure extends Figure implements FigureTextControl {

	/**
	 * This is created lazily and becomes a child only through setExtraVisible(true). Text and
	 * tooltip can be set on it while it is hidden.
	 */
	private DecoratedLabel textFigure;
	private final GraphicalEditPart editPart;

	/**
	 * @param editPart the edit part providing model data to the figure.
	 */
	public DecoratedFigure(GraphicalEditPart editPart) {
		this.editPart = editPart;
	}

	public GraphicalEditPart getEditPart() {
		return editPart;
	}

	public DecoratedLabel getTextFigure() {
		if (textFigure == null)
			textFigure = new DecoratedLabel(editPart);
		return textFigure;
	}

	@Override
	public void setText(String text) {
		getTextFigure().getLabel().setText(text);
	}

	@Override
	public void setExtraVisible(boolean visible) {
		DecoratedLabel text = getTextFigure();
		if (visible) {
			// The containment checks make repeated calls with the same value do nothing.
			if (!getChildren().contains(text))
				add(text);
		} else {
			if (getChildren().contains(text))
				remove(text);
		}
	}

	/**
	 * @param tip the new text for the tooltip.
	 */
	@Override
	public void setToolTip(String tip) {
		Label label = new Label(tip);
		// Adds 5 pixels of padding left and right of the tooltip text, none above or below.
		label.setBorder(new MarginBorder(new Insets(0, 5, 0, 5)));
		getTextFigure().setToolTip(label);
	}
}
