/*
 * A name label figure showing the given text, or "noName" when no text is given, in the bold font
 * registered as fontArialBold9 in the plugin's font registry.
 */
package com.velmetia.obf.decorations;

import com.velmetia.obf.figures.NameLabelFigure;
import com.velmetia.diagrams.plugin.DiagramPlugin;

import org.eclipse.gef.GraphicalEditPart;

public class NamedLabelFigure extends NameLabelFigure {

	public NamedLabelFigure(GraphicalEditPart editPart) {
		this(editPart, null);
	}

	public NamedLabelFigure(GraphicalEditPart editPart, String text) {
		super(editPart);

		if (text == null)
			getNameLabel().setText("noName");
		else
			getNameLabel().setText(text);

		getNameLabel().setFont(DiagramPlugin.getInstance().getFontRegistry().get("fontArialBold9"));
	}

}
