/*
 * Places a cell editor's control over the client area of a comment note figure, in absolute
 * coordinates.
 */
package com.velmetia.diagram.ui;

import com.velmetia.obf.figures.CommentNoteFigure;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;

public class TextCellEditorLocator implements CellEditorLocator {
    private final CommentNoteFigure owner;

    public TextCellEditorLocator(CommentNoteFigure owner) {
        this.owner = owner;
    }

    @Override
    public void relocate(CellEditor celleditor) {
        Rectangle rect = this.owner.getClientArea().getCopy();
        this.owner.translateToAbsolute(rect);
        // The width is reduced by the figure's scroll bar width and then widened by 3 pixels. For
        // example, a 200-pixel client area with a 15-pixel scroll bar gives 188.
        celleditor.getControl().setBounds(rect.x, rect.y, rect.width - this.owner.getScrollBarWidth() + 3, rect.height);
    }
}
