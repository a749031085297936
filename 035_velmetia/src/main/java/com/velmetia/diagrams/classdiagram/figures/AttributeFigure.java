/*
 * Shows one attribute as a row of six labels in fixed order: the final keyword, visibility, name,
 * a colon, type and multiplicity. The layout is told to observe visibility, so a label a caller
 * hides takes no room and the 3-pixel spacing closes up around it. Callers fill and hide the
 * labels through the getters; the figure sets only the fixed texts itself.
 */
package com.velmetia.diagrams.classdiagram.figures;

import com.velmetia.diagram.locators.ShrinkingToolbarLayout;

import org.eclipse.draw2d.Label;
import org.eclipse.gef.GraphicalEditPart;

public class AttributeFigure extends AbstractTypedFigure {

	/**
	 * Text of the final label, set once in the constructor.
	 */
	public static final String FINAL = "final"; //$NON-NLS-1$

	private final Label finalLabel;

	private final Label visibilityLabel;

	private final Label nameLabel;

	private final Label colonLabel;

	private final Label typeLabel;
	
	private final Label multiplicityLabel;

	public AttributeFigure(GraphicalEditPart owner) {
		super(owner);

		this.finalLabel = new Label(FINAL);
		this.visibilityLabel = new Label();
		this.nameLabel = new Label();
		this.colonLabel = new Label(":"); //$NON-NLS-1$
		this.typeLabel = new Label();
		this.multiplicityLabel = new Label();

		ShrinkingToolbarLayout layout = new ShrinkingToolbarLayout(true, false);
		layout.setObserveVisibility(true);
		layout.setSpacing(3);
		setLayoutManager(layout);

		this.add(finalLabel);
		this.add(visibilityLabel);
		this.add(nameLabel);
		this.add(colonLabel);
		this.add(typeLabel);
		this.add(multiplicityLabel);
	}

	public Label getVisibilityLabel() {
		return visibilityLabel;
	}

	public Label getNameLabel() {
		return nameLabel;
	}

	@Override
	public Label getTypeLabel() {
		return typeLabel;
	}

	public Label getColonLabel() {
		return colonLabel;
	}

	public Label getFinalLabel() {
		return finalLabel;
	}
	
	public Label getMultiplicityLabel() {
		return multiplicityLabel;
	}
}
