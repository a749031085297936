/*
 * Shows one attribute as a row of six labels, added in the order modifier, visibility, name,
 * colon, type and a second default value label. The modifier label starts with the text "final"
 * and the colon label with ":". The getters return the very labels placed in the row, so callers
 * set text or visibility on them directly.
 */
package com.velmetia.classdiagram.figure;

import com.velmetia.diagram.locators.ShrinkingToolbarLayout;

import org.eclipse.draw2d.Label;
import org.eclipse.gef.GraphicalEditPart;

public class AttributeFigure extends MemberFigure {
	
	public static final String FINAL_KEYWORD = "final"; //$NON-NLS-1$
	
	private final Label modifierLabel = new Label(FINAL_KEYWORD);

	private final Label visibilityLabel = new Label();

	private final Label nameLabel = new Label();

	private final Label colonLabel = new Label(":"); //$NON-NLS-1$

	private final Label typeLabel = new Label();
	
	private final Label defaultValueLabel2 = new Label();
	
	public AttributeFigure(GraphicalEditPart editPart) {
		super(editPart);
		
		ShrinkingToolbarLayout layout = new ShrinkingToolbarLayout(true, false);
		// Visibility is observed, so a label hidden through its getter takes no room in the row.
		layout.setObserveVisibility(true);
		layout.setSpacing(3);
		setLayoutManager(layout);
        
		add(modifierLabel);
		add(visibilityLabel);
		add(nameLabel);
		add(colonLabel);
		add(typeLabel);
		add(defaultValueLabel2);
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
	
	public Label getModifierLabel() {
		return modifierLabel;
	}
	
	public Label getDefaultValueLabel2() {
		return defaultValueLabel2;
	}
}
