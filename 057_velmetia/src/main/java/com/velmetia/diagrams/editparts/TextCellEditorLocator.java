package com.velmetia.diagrams.editparts;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;

/**
 * A locator for <code>TextCellEditors</code>.
 *
 */
public class TextCellEditorLocator
	implements CellEditorLocator
{
	/**
	 * label of current editpart
	 */
	private final Label label;

	/**
	 * cell editor locator of <code>TextCellEditor</code> for current editpart
	 * 
	 * @param label label of current editpart
	 */
	public TextCellEditorLocator(Label label) {
		this.label = label;
	}

	/**
	 * Adjust the bounds of the editor based on figure size, scrolling, and the given zoom level.
	 * 
	 * @param celleditor
	 *            the <code>CellEditor</code>
	 * @see CellEditorLocator#relocate(CellEditor)
	 */
	@Override
	public void relocate(CellEditor celleditor) {
		// Assumes the cell editor's control is a Text.
		final Text text = (Text) celleditor.getControl();
        // The selection is saved here and re-applied at the end, after resetting it to 0.
        final Point selection = text.getSelection();
		Point pref = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);

		// The label bounds are converted to absolute coordinates with zoom and scroll applied. The
		// editor sits 3 pixels left of the label and takes the text's preferred size, not the
		// label's.
		Rectangle reViewPort = label.getBounds().getCopy();
		label.translateToAbsolute(reViewPort);
		org.eclipse.swt.graphics.Rectangle itExist = text.getBounds();
		org.eclipse.swt.graphics.Rectangle itWillBe = new org.eclipse.swt.graphics.Rectangle(reViewPort.x-3, reViewPort.y, pref.x, pref.y);
        // Bounds are set only when they differ, so an unchanged editor is not resized again.
        if(itExist == null || !itWillBe.equals(itExist)) {
        	text.setBounds(reViewPort.x-3, reViewPort.y, pref.x, pref.y);
        }

        // One-shot listener: on the first paint it removes itself and re-aligns the editor with
        // the label, whose position may have moved since.
        text.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                text.removePaintListener(this);

                final Rectangle reViewPort = label.getBounds().getCopy();
                label.translateToAbsolute(reViewPort);
                text.setLocation(reViewPort.x-3, reViewPort.y);
            }
        });
        
        text.setSelection(0);
        text.setSelection(selection);
	}

}
