/*
 * Shows a "source -> target" line of text as the first cell of a two-column grid. setInfoVisible
 * adds or removes an info compartment in the second cell. The two text labels are made once in the
 * constructor, and later calls change only their text.
 */
package com.velmetia.diagrams.classdiagram.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.SWT;

import com.velmetia.obf.figures.OwnedFigure;

public class DirectedLabelFigure extends OwnedFigure {

	private final Label sourceLabel;
	private final Label targetLabel;

	public DirectedLabelFigure(GraphicalEditPart editPart) {
		super(editPart);

		// Grid with two columns
		GridLayout ownLayout = new GridLayout(2, false);

		ownLayout.marginWidth = 0;
		ownLayout.marginHeight = 0;
		setLayoutManager(ownLayout);

		// Source -> target label area
		IFigure contentPanel = new Figure();
		contentPanel.setLayoutManager(new FlowLayout());
		sourceLabel = new Label();
		contentPanel.add(sourceLabel);
		contentPanel.add(new Label("->"));
		targetLabel = new Label();
		contentPanel.add(targetLabel);

		this.add(contentPanel, new GridData(SWT.FILL,
				SWT.FILL, true, true));
	}

	public void setSourceText(String name) {
		// A null name becomes empty text, so only the arrow and the other side remain visible.
		sourceLabel.setText(name != null ? name : "");
	}

	public void setTargetText(String name) {
		targetLabel.setText(name != null ? name : "");
	}

	public Label getTargetLabel() {
		return targetLabel;
	}

	/**
	 * Adding happens only when the compartment is absent and removing only when it is present, so
	 * calling twice with the same value has no further effect.
	 */
	public void setInfoVisible(boolean isVisible) {
		if (isVisible) {
			if (!this.getChildren().contains(getCompartment()))
				this.add(getCompartment(), new GridData(SWT.END,
						SWT.BEGINNING, false, false));
		} else if (this.getChildren().contains(getCompartment()))
			this.remove(getCompartment());
	}

}
