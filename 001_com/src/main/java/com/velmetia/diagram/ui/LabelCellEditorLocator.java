/*
 * Places a Text cell editor over a draw2d Label, converting the label's bounds to absolute
 * coordinates and sizing the text to its own preferred size.
 */
package com.velmetia.diagram.ui;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;

public class LabelCellEditorLocator implements CellEditorLocator {
    
    private final Label label;

    public LabelCellEditorLocator(Label label) {
        this.label = label;
    }

    @Override
    public void relocate(CellEditor celleditor) {
        Text text = (Text) celleditor.getControl();
        Point selection = text.getSelection();
        // Using the text's preferred size lets the editor grow with its content rather than keep
        // the label's size; it sits 3 pixels left of the label.
        Point size = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        Rectangle rect = label.getBounds().getCopy();
        label.translateToAbsolute(rect);
        org.eclipse.swt.graphics.Rectangle bounds = text.getBounds();
        org.eclipse.swt.graphics.Rectangle rec = new org.eclipse.swt.graphics.Rectangle(rect.x - 3, rect.y, size.x, size.y);
        // Bounds are set only when they differ, so repeated relocate calls with unchanged text do
        // not resize the control.
        if (bounds == null || !rec.equals(bounds)) {
            text.setBounds(rect.x - 3, rect.y, size.x, size.y);
        }
        // Each call adds a listener that, on the next paint, moves the text to the label's current
        // position and then removes itself.
        text.addPaintListener(new PaintListener() {
                public void paintControl(PaintEvent e){
                    text.removePaintListener(this);
                    Rectangle rect = label.getBounds().getCopy();
                    label.translateToAbsolute(rect);
                    text.setLocation(rect.x - 3, rect.y);      
                }
            });
        text.setSelection(0);
        text.setSelection(selection);
    }    
}
