/*
 * Runs in-place text editing of a comment node's body. The constructor hands the host, editor type
 * and locator to the superclass. createCellEditorOn builds a validating editor on the comment
 * background color, and initCellEditor fills it with the figure's text or a default prompt. The
 * edit part and locator getters are narrowed to the comment types and throw IllegalStateException
 * when the superclass holds anything else. Every override that reaches the part or the locator
 * therefore fails fast on a mismatched setup.
 */
package com.velmetia.diagrams.editpolicies;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import com.velmetia.obf.contentassist.ValidatingTextCellEditor;
import com.velmetia.diagram.ui.ElementPart;
import com.velmetia.diagram.ui.TextCellEditorLocator;
import com.velmetia.diagrams.editparts.CommentEditPart;
import com.velmetia.obf.figures.CommentNoteFigure;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;

public class CommentDirectEditManager extends ZoomAwareTextEditPolicy {
	public CommentDirectEditManager(CommentEditPart host, Class<? extends TextCellEditor> editorType,
			CellEditorLocator locator, Object feature) {
		super(host, editorType, locator);
	}

	@Override
	protected CellEditor createCellEditorOn(Composite composite) {
		// SWT.MULTI together with SWT.WRAP lets comment text span several lines and wrap at the
		// control width.
		ValidatingTextCellEditor editor = new ValidatingTextCellEditor(composite, SWT.MULTI | SWT.WRAP,
				getCommentEditPart(), this);

		((Text) editor.getControl()).setBackground(DiagramsEditorPlugin.getDefault().getColorRegistry().get(
				"colorCommentBackground"));
		return editor;
	}

	protected CommentEditPart getCommentEditPart() {
		// Goes through super.getEditPart because this class overrides getEditPart to call this
		// method, and calling the override here would recurse without end.
		if (super.getEditPart() instanceof CommentEditPart) {
			return (CommentEditPart) super.getEditPart();
		} else {
			throw new IllegalStateException(String.format(EditorMessages.CommentDirectEditManager_0,
					CommentDirectEditManager.class.getSimpleName(), CommentEditPart.class.getSimpleName()));
		}
	}

	protected TextCellEditorLocator getCommentLocator() {
		// Calls super.getLocator for the same reason, since getLocator is overridden to call this
		// method.
		if (super.getLocator() instanceof TextCellEditorLocator) {
			return (TextCellEditorLocator) super.getLocator();
		} else {
			throw new IllegalStateException(String.format(EditorMessages.CommentDirectEditManager_1,
					CommentDirectEditManager.class.getSimpleName(), TextCellEditorLocator.class.getSimpleName()));
		}
	}

	@Override
	protected void initCellEditor() {
		super.initCellEditor();
		// The content figure is cast to CommentNoteFigure, so the part's content figure must be
		// one.
		CommentNoteFigure figure = ((CommentNoteFigure) getCommentEditPart()
				.getContentFigure());

		String initialLabelText = EditorMessages.AddComment;
		// A null figure text falls back to the localized AddComment prompt, while an empty string
		// is kept as it is.
		if (figure.getText() != null) {
			initialLabelText = figure.getText();
		}

		getCellEditor().setValue(initialLabelText);
	}

	@Override
	protected Object getDirectEditFeature() {
		// The edited feature is always the element body.
		return ElementPart.BODY;
	}

	@Override
	protected Font getDefaultFont() {
		return getCommentEditPart().getContentFigure()
				.getFont();
	}

	@Override
	protected CellEditorLocator getLocator() {
		return getCommentLocator();
	}

	@Override
	protected GraphicalEditPart getEditPart() {
		return getCommentEditPart();
	}
}
