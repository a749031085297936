/*
 * Places a text cell editor just below a given figure, in absolute canvas coordinates, using the
 * figure's font and at least the figure's width.
 */
package com.velmetia.diagram.editpolicies;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;

/**
 * The Class CommentCellEditorLocator
 * 
 */
public class CommentCellEditorLocator implements CellEditorLocator {

	/** The figure. */
	private IFigure figure;

	/**
	 * Instantiates a new comment cell editor locator.
	 * 
	 * @param figure the figure
	 */
	public CommentCellEditorLocator(IFigure figure) {
		// The figure is read on every relocate call, so a null figure is rejected when the locator
		// is built.
		Assert.isNotNull(figure);
		this.figure = figure;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.gef.tools.CellEditorLocator#relocate(org.eclipse.jface.viewers.CellEditor)
	 */
	@Override
	public void relocate(CellEditor celleditor) {
		if (celleditor == null)
			return;
		Text text = (Text) celleditor.getControl();
		if (figure.getFont() != null)
			text.setFont(figure.getFont());
		// A copy is taken so that translating to absolute coordinates does not change the figure's
		// own bounds.
		Rectangle rect = figure.getBounds().getCopy();
		Point size = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		figure.translateToAbsolute(rect);
		// Example: for a figure 80 wide, a preferred text width of 120 gives an editor 120 wide,
		// and 50 gives 80. Either way the top sits 3 pixels below the figure's bottom edge.
		if (size.x > rect.width)
			text.setBounds(rect.x, rect.y + rect.height + 3, size.x, size.y);
		else
			text.setBounds(rect.x, rect.y + rect.height + 3, rect.width, size.y);
	}

}
