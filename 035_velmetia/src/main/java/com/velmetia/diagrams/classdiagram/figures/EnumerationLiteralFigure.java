/*
 * Shows an enumeration literal as one horizontal row: an icon label looked up in the plugin image
 * registry, then a name label that starts empty and is filled in by callers through
 * getNameLabel().
 */
package com.velmetia.diagrams.classdiagram.figures;

import com.velmetia.diagrams.classdiagram.editor.IconPaths;
import com.velmetia.obf.figures.OwnedFigure;
import com.velmetia.diagrams.plugin.DiagramPlugin;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Image;

public class EnumerationLiteralFigure extends OwnedFigure {

	private final Label nameLabel;

	public EnumerationLiteralFigure(GraphicalEditPart owner) {
		super(owner);

		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setSpacing(2);
		setLayoutManager(layout);

		String iconPath = IconPaths
				.getIconPath("com.velmetia.diagrams.classdiagram.gef.PaletteEnumerationLiteral");
		Image icon = DiagramPlugin.getInstance().getImageRegistry()
				.get(iconPath);
		add(new Label(icon));

		// Created once here and final, so getNameLabel() always returns this same label, placed
		// after the icon in the row.
		nameLabel = new Label("");
		add(nameLabel);
	}

	public Label getNameLabel() {
		return nameLabel;
	}
}
