/*
 * Sets up a parsing direct-edit session for diagram text: the scopes content assist may search,
 * the text widget, the parser for typed text and the messages for parse failures.
 * createCellEditorOn builds a CustomTextCellEditor that keeps this manager, and createParser wraps
 * the edited string in a TextValue. errorMessage reads the widget of that cell editor, so it needs
 * the editor to exist already.
 */
package com.velmetia.directedit;

import com.velmetia.editing.parse.ParsingCellEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.editpolicies.TextDirectEditManager;
import com.velmetia.obf.assist.ProposalSource;
import com.velmetia.lexer.LexException;
import com.velmetia.lexer.ParseException;
import com.velmetia.lexer.TextValue;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.scope.ScopeRequest;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class CustomDirectEditManager extends ParsingCellEditor {

	public CustomDirectEditManager(GraphicalEditPart source,
			Class<? extends TextCellEditor> editorType, CellEditorLocator locator) {
		super(source, editorType, locator);
	}
	
	@Override
	public ScopeRequest[] createEditItems(GraphicalEditPart editPart) {
		// Adds a template-parameter scope for the edited model element after the shared scopes, so
		// 3 shared scopes give 4 entries with the new one at index 3. If there is no model
		// element, the failure is logged and an empty array is returned instead of the shared
		// scopes.
		ScopeRequest[] filters = TextDirectEditManager.createEditItems(editPart);
		Object element = DiagramUtils.getModelElementOf(editPart);
		if (element != null) {
			ScopeRequest[] ff = new ScopeRequest[filters.length + 1];
			System.arraycopy(filters, 0, ff, 0, filters.length);
			ff[ff.length - 1] = new ScopeRequest(ScopeRequest.TEMPLATE_PARAMETERS, element, Messages.CustomDirectEditManager_0);
			return ff;
		} else {
			UmlLabLogger.getInstance().log(Messages.CustomDirectEditManager_1, new IllegalStateException(), 
					editPart.getClass().getSimpleName());
			return new ScopeRequest[0];
		}
	}

	@Override
	protected CellEditor createCellEditorOn(Composite composite) {
		CustomTextCellEditor cellEditor = new CustomTextCellEditor(composite, getEditPart(), this);
		cellEditor.addListener(new ICellEditorListener() {
			public void editorValueChanged(boolean oldValidState, boolean newValidState) {
			}
			public void cancelEditor() {
			}
			public void applyEditorValue() {
			}
		});
		return cellEditor;
	}

	@Override
	protected String errorMessage(Throwable t, boolean select) {
		Text text = (Text) getCellEditor().getControl();
		// A lexer error selects from one before errorColumn up to the caret, so errorColumn 5
		// selects from offset 4. A parse error selects from the current token's end column. With
		// select false only the message is returned.
		if (t instanceof LexException) {
			if (select) {
				text.setSelection(((LexException)t).errorColumn - 1,
						text.getCaretPosition());
			}
            return Messages.CustomEdit_TokenMgrError1;
		} else if (t instanceof ParseException) {
			if (select) {
				text.setSelection(((ParseException)t).currentToken.endColumn,
						text.getCaretPosition());
			}
			return Messages.CustomEdit_ParseException1;
		} else {
			return super.errorMessage(t, select);
		}
	}

	@Override
	protected ProposalSource createParser(String editText) {
		return new TextValue(editText);
	}
}
