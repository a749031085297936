/*
 * Places a text cell editor 3 pixels below a figure, at least as wide as the figure, using the
 * figure's font when it has one.
 */
package com.velmetia.diagrams.editpolicies;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;

/**
 * Places a text cell editor directly below the given figure.
 */
public class FigureCellEditorLocator implements CellEditorLocator {

	private IFigure figure;

	public FigureCellEditorLocator(IFigure figure) {
		Assert.isNotNull(figure);
		this.figure = figure;
	}

	public void relocate(CellEditor celleditor) {
		if (celleditor == null)
			return;
		Text text = (Text) celleditor.getControl();
		if (figure.getFont() != null)
			text.setFont(figure.getFont());
		// The bounds are copied so translateToAbsolute leaves the figure's own bounds unchanged.
		// Example: absolute bounds at (10, 20) sized 80x30 with text sized 120x18 give control
		// bounds (10, 53, 120, 18).
		Rectangle rect = figure.getBounds().getCopy();
		Point size= text.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		this.figure.translateToAbsolute(rect);

		text.setBounds(rect.x, rect.y + rect.height + 3, (size.x > rect.width ? size.x : rect.width), size.y);
	}

}
