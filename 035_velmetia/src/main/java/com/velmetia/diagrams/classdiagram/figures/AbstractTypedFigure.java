package com.velmetia.diagrams.classdiagram.figures;

import java.util.List;

import org.eclipse.draw2d.Label;
import org.eclipse.gef.GraphicalEditPart;

import com.velmetia.obf.figures.OwnedFigure;

/**
 * Super class for all figures that represent features from the UML meta model.
 * As far as the parent class a extended these kinds of features can have a
 * default value.
 */
public abstract class AbstractTypedFigure extends OwnedFigure {

	/** The label containing the equals sign. */
	private final Label assignLabel = new Label("=");

	/**
	 * The label containing the value of the feature. Used to display default
	 * values and literals of enumerations.
	 */
	private Label valueLabel;

	/**
	 * Creates a new typed figure with the specified edit part controlling it.
	 * 
	 * @param owner
	 *            The controlling edit part.
	 */
	public AbstractTypedFigure(GraphicalEditPart owner) {
		super(owner);
	}

	/**
	 * Returns the label that contains the type of the feature represented by
	 * this figure.
	 * 
	 * @return The type label.
	 */
	public abstract Label getTypeLabel();

	/**
	 * Returns the label containing the value of the feature represented by this
	 * figure. A literal of an enumeration or a default value can have such a
	 * value.
	 * 
	 * @return The value label.
	 */
	public Label getValueLabel() {
		if (valueLabel == null) {
			valueLabel = new Label();
		}
		return valueLabel;
	}

	/**
	 * Shows the value section consisting of the assign label and the value
	 * label. The value section is shown or refreshed behind the figure returned
	 * by {@link #getTypeLabel()}.
	 * 
	 * @param offset
	 *            Offset to the position of the type figure.
	 */
	public void showValueSection(int offset) {
		// getChildren is the live list, so the second indexOf already sees the assign label added
		// just before it.
		List ch = getChildren();
		if (!ch.contains(assignLabel)) {
			// The assign label goes 1 + offset after the type label. With the type at index 4,
			// offset 0 puts "=" at 5 and offset 1 puts it at 6.
			add(assignLabel, ch.indexOf(getTypeLabel()) + 1 + offset);
		}
		if (!ch.contains(getValueLabel())) {
			add(getValueLabel(), ch.indexOf(assignLabel) + 1);
		}
	}

	/**
	 * Hides the value section. If the value section is shown it will be removed
	 * in case this method is called.
	 */
	public void hideValueSection() {
		// The assign label is removed only while a value label is shown. If the value label was
		// never created, valueLabel is null and nothing is removed.
		if (getChildren().contains(valueLabel)) {
			remove(assignLabel);
		}
		if (getChildren().contains(getValueLabel())) {
			remove(getValueLabel());
		}
	}

}
