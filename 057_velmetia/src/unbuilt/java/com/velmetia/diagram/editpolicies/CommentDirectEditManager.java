/*
 * Runs in-place editing of a comment's text. It builds a multi-line, wrapping editor on the
 * comment background colour, fills it with the figure's current text and reports the body as the
 * feature being edited. The edit part and locator overrides require comment-specific types and
 * throw IllegalStateException otherwise. The manager therefore only works when it is built with a
 * comment edit part and a CommentLocator.
 */
package com.velmetia.diagram.editpolicies;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import com.velmetia.obf.celleditors.CommentTextCellEditor;
import com.velmetia.comments.CommentEditPart;
import com.velmetia.obf.editsupport.CommentLocator;
import com.velmetia.diagrams.editparts.ElementPart;
import com.velmetia.obf.figures.CommentNoteFigure;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;

/**
 * The class CommentDirectEditManager
 * 
 */
public class CommentDirectEditManager extends com.velmetia.diagram.editpolicies.DirectEditManagerBase {

	public CommentDirectEditManager(CommentEditPart source, Class<? extends TextCellEditor> editorType, CellEditorLocator locator, Object featureHint ) {
		super(source, editorType, locator);
	}

	@Override
	protected CellEditor createCellEditorOn(Composite composite) {
		// The editor is given this manager and the comment edit part, so the edit part type check
		// runs, and may throw, before the editor exists.
		CommentTextCellEditor tce = new CommentTextCellEditor(composite, SWT.MULTI | SWT.WRAP, getCommentEditPart(), this);
		Text t = (Text) tce.getControl();
		t.setBackground(DiagramsEditorPlugin.getDefault().getColorRegistry().get("colorCommentBackground")); //$NON-NLS-1$
		return tce;
	}


	protected CommentEditPart getCommentEditPart() {
		if (super.getEditPart() instanceof CommentEditPart)
			return (CommentEditPart) super.getEditPart();
		
		// Reached when the base edit part is of another type. The message is formatted with this
		// manager's class name and the expected class name.
		throw new IllegalStateException(String.format(EditorMessages.CommentDirectEditManager_0, CommentDirectEditManager.class.getSimpleName(), CommentEditPart.class.getSimpleName()) );
	}
	
	protected CommentLocator getCommentLocator() {
		if (super.getLocator() instanceof CommentLocator)
			return (CommentLocator) super.getLocator();
		
		throw new IllegalStateException(String.format(EditorMessages.CommentDirectEditManager_1, CommentDirectEditManager.class.getSimpleName(), CommentLocator.class.getSimpleName() ));
	}


	@Override
	protected void initCellEditor() {
		super.initCellEditor();
		
		// The comment figure must be a CommentNoteFigure. A null text falls back to the
		// EditorMessages.AddComment text. The value is set after super.initCellEditor so it replaces any
		// value set there.
		CommentNoteFigure figure = (CommentNoteFigure) getCommentEditPart().getCommentFigure();
		String initialLabelText = EditorMessages.AddComment;
		if (figure.getText() != null) {
			initialLabelText = figure.getText();
		}
		getCellEditor().setValue(initialLabelText);
	}

	@Override
	protected Object getDirectEditFeature() {
		return ElementPart.BODY;
	}
	
	/**
	 * Gets the font.
	 * 
	 * @return the font
	 */
	@Override
	protected Font getFont2() {
		// Reads the comment figure's font, so the editor text matches how the note is drawn.
		return getCommentEditPart().getCommentFigure().getFont();
	}

	/**
	 * This override and the locator one below send the base class's lookups through the typed
	 * checks. Any base call that uses them throws if the types do not match.
	 */
	@Override
	protected GraphicalEditPart getEditPart() {
		return getCommentEditPart();
	}
	
	@Override
	protected CellEditorLocator getLocator() {
		return getCommentLocator();
	}
}
