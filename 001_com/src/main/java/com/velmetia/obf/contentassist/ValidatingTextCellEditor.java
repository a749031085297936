package com.velmetia.obf.contentassist;

import com.velmetia.obf.decorations.ControlTooltip;
import com.velmetia.diagrams.editpolicies.DecoratedDirectEditManager;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

public class ValidatingTextCellEditor extends TextCellEditor {

	protected final EditPart editPart;
	private DecoratedDirectEditManager owner;

	/**
	 * Creates a new ValidatingTextCellEditor inside of the composite with default styles.
	 * 
	 * @param composite
	 *            the parent widget
	 * @param editPart
	 *            the edit part to which this edit policy applies.
	 * @param owner
	 *            direct edit manager that handles the process of editing; provides access to error handle.
	 */
	public ValidatingTextCellEditor(Composite composite, EditPart editPart, DecoratedDirectEditManager owner) {
		super(composite);
		// The edit part is required, while the owner is not checked here but must be non-null
		// before validate or handleDefaultSelection runs.
		if (editPart == null) {
			throw new IllegalArgumentException(EditorMessages.ValidatingTextCellEditor_0);
		}
		this.owner = owner;
		this.editPart = editPart;
	}

	/**
	 * Creates a new ValidatingTextCellEditor inside of the composite.
	 * 
	 * @param composite
	 *            the parent widget
	 * @param style
	 *            the style of the cell editor, such as SWT.SINGLE or SWT.MULTI.
	 * @param editPart
	 *            the edit part to which this edit policy applies.
	 * @param owner
	 *            direct edit manager that handles the process of editing; provides access to error handle.
	 */
	public ValidatingTextCellEditor(Composite composite, int style, EditPart editPart, DecoratedDirectEditManager owner) {
		super(composite, style);
		if (editPart == null) {
			throw new IllegalArgumentException(EditorMessages.ValidatingTextCellEditor_0);
		}
		this.owner = owner;
		this.editPart = editPart;
	}

	/**
	 * Getter for edit part.
	 * 
	 * @return edit part
	 */
	public EditPart getEditPart() {
		return this.editPart;
	}

	protected DecoratedDirectEditManager getOwner() {
		return owner;
	}

	@Override
	protected void handleDefaultSelection(SelectionEvent event) {
		// Invalid text keeps the editor open and shows the error; only valid text reaches the
		// superclass, which applies the value.
		String error = validate((String) doGetValue());
		if (error != null) {
			ControlTooltip tooltip = getOwner().getErrorHandle();
			if (tooltip != null) {
				tooltip.setTooltipText(error);
				getOwner().showError();
			}
		} else {
			super.handleDefaultSelection(event);
		}
	}

	/**
	 * Checks if passed string is valid using established validator.
	 * 
	 * @param text
	 *            string to be validated
	 * @return string containing error message or <code>null</code> if string is correct. It is suitable to pass this string to tooltip to be displayed
	 *         as an error message.
	 */
	protected String validate(String text) {
		// Any earlier error is hidden first, so it disappears once the text becomes valid. Without
		// a validator every text is accepted.
		getOwner().hideError();
		if (getValidator() != null) {
			String error = getValidator().isValid(text);
			if (error != null) {
				ControlTooltip tooltip = getOwner().getErrorHandle();
				if (tooltip != null) {
					tooltip.setTooltipText(error);
					tooltip.show();
				}
			}
			return error;
		}
		return null;
	}

	/**
	 * Accepts every value; checking happens in validate when the entry is confirmed.
	 */
	protected boolean isCorrect(Object value) {

		return true;
	}
}
