/*
 * A figure that holds a stereotype tag box followed by a horizontal row containing the name label,
 * both created lazily through their getters during construction.
 */
package com.velmetia.diagrams.editparts;

import com.velmetia.obf.figures.StereotypeLabelBox;
import com.velmetia.diagram.locators.ShrinkingToolbarLayout;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;

public class NameLabelFigure extends Figure {
	private Label nameLabel;
	private StereotypeLabelBox tagLabelFigure;

	public NameLabelFigure() {
		ToolbarLayout layout = new ShrinkingToolbarLayout();
		layout.setSpacing(2);
		layout.setObserveVisibility(true);
		// Children keep their preferred size across the minor axis instead of stretching to the
		// widest one.
		layout.setStretchMinorAxis(false);
		setLayoutManager(layout);
		add(getTagLabelFigure());
		Figure areaListFigure = new Figure();
		// The inner row is a horizontal toolbar with top-left alignment and 3-pixel spacing.
		layout = new ToolbarLayout(true);
		layout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
		layout.setSpacing(3);
		areaListFigure.setLayoutManager(layout);
		areaListFigure.add(getNameLabel());
		add(areaListFigure);
	}

	/**
	 * Get the Label that shows the name.
	 */
	public Label getNameLabel() {
		// The constructor calls this, so the label already exists once construction ends.
		if (nameLabel == null) {
			nameLabel = new Label();
		}
		return nameLabel;
	}

	public StereotypeLabelBox getTagLabelFigure() {
		if (tagLabelFigure == null) {
			tagLabelFigure = new StereotypeLabelBox(true);
		}
		return tagLabelFigure;
	}
}
