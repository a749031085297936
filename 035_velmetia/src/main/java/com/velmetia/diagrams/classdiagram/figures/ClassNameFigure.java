/*
 * Builds the header of a class box as a two-column grid. The first cell stacks a stereotype label
 * above a row holding a hidden "/" separator and the name compartment. The second cell holds the
 * info compartment, and only while setInfoVisible(true) is in effect. Each label is created lazily
 * by its getter, so the constructor's getter calls create the instances it lays out.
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

import com.velmetia.obf.figures.ActionLabelFigure;
import com.velmetia.obf.figures.OwnedFigure;
import com.velmetia.obf.base.GradientFillable;
import com.velmetia.diagrams.figures.NameCompartment;
import com.velmetia.diagrams.figures.NameCompartmentFigure;

public class ClassNameFigure extends OwnedFigure implements
		GradientFillable {

	private Label separatorLabel;
	private Label stereotypeLabel;
	private Label nameLabel;

	private NameCompartment nameFigure;

	public ClassNameFigure(GraphicalEditPart editPart) {
		super(editPart);

		// Grid with two columns
		GridLayout ownLayout = new GridLayout(2, false);

		ownLayout.marginHeight = 0;
		ownLayout.marginWidth = 0;
		this.setLayoutManager(ownLayout);

		// Stereotype label area
		IFigure stereotypePanel = new Figure();

		// Passing false lays the children out vertically, so the stereotype label sits above the
		// name row.
		FlowLayout stereotypeLayout = new FlowLayout(false);

		stereotypeLayout.setMajorSpacing(10);
		stereotypeLayout.setMinorAlignment(FlowLayout.ALIGN_CENTER);

		stereotypePanel.setLayoutManager(stereotypeLayout);
		stereotypePanel.add(getStereotypeLabel());

		// Class name label area
		IFigure classNamePanel = new Figure();
		FlowLayout classNamePalneMLayout = new FlowLayout(true);

		classNamePanel.setLayoutManager(classNamePalneMLayout);
		classNamePanel.add(getSeparatorLabel());
		// The separator stays a child while hidden, so it can be shown later without being added
		// again.
		getSeparatorLabel().setVisible(false);
		getSeparatorLabel().setEnabled(false);
		classNamePanel.add(getNameFigure());

		// Add stereotype & class name
		stereotypePanel.add(classNamePanel);

		// First cell holds stereotype and class name
		this.add(stereotypePanel, new GridData(SWT.FILL,
				SWT.FILL, true, true));
	}

	public Label getNameLabel() {
		if (nameLabel == null) {
			nameLabel = new Label();
		}
		return nameLabel;
	}

	/**
	 * Created on the first call around whatever getNameLabel returns then; a later setNameLabel
	 * does not change the label already wrapped here.
	 */
	public NameCompartment getNameFigure() {
		if (nameFigure == null)
			nameFigure = new NameCompartmentFigure(getNameLabel());
		return nameFigure;
	}

	public Label getSeparatorLabel() {
		if (separatorLabel == null) {
			separatorLabel = new Label("/");
		}
		return separatorLabel;
	}

	public Label getStereotypeLabel() {
		if (stereotypeLabel == null)

		{
			stereotypeLabel = new Label();
		}
		return stereotypeLabel;
	}

	/**
	 * Only replaces the field; the label the constructor already placed in the layout stays there.
	 */
	public void setStereotypeLabel(Label stereotypeLabel) {
		this.stereotypeLabel = stereotypeLabel;
	}

	public void setNameLabel(Label nameLabel) {
		this.nameLabel = nameLabel;
	}

	/**
	 * Adds the info compartment as a top-aligned, non-growing cell at the right end, but only if
	 * it is not already a child. Hiding removes it only if present, so repeated calls with the
	 * same value change nothing.
	 */
	public void setInfoVisible(boolean isVisible) {
		ActionLabelFigure infoLabel = this.getCompartment();

		if (isVisible) {
			if (!this.getChildren().contains(infoLabel))
				this.add(infoLabel, new GridData(SWT.END,
						SWT.BEGINNING, false, false));
		} else if (this.getChildren().contains(infoLabel))
			this.remove(infoLabel);
	}

}
