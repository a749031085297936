package com.velmetia.directedit;

import com.velmetia.editing.parse.ParseNode;
import com.velmetia.editing.parse.ParseNodeKind;
import com.velmetia.obf.assist.ContentAssistException;
import com.velmetia.obf.assist.ProposalSource;
import com.velmetia.lexer.TextValue;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * A direct edit manager that does not allow an Operation to be changed in a Property.
 */
public class OperationToPropertyEditManager extends CustomDirectEditManager {
	
	/**
	 * Instantiates a new operation to property edit manager
	 * 
	 * @param source
	 *            the source
	 * @param editorType
	 *            the editor type
	 * @param locator
	 *            the locator
	 */
	public OperationToPropertyEditManager(GraphicalEditPart source,
			Class<? extends TextCellEditor> editorType, CellEditorLocator locator) {
		super(source, editorType, locator);
	}
	
	/**
	 * The same plain text value as the parent uses.
	 */
	@Override
	protected ProposalSource createParser(String editText) {
		return new TextValue(editText);
	}

	/**
	 * Builds the cell editor directly, without the listener the parent attaches.
	 */
	@Override
	protected CellEditor createCellEditorOn(Composite composite) {
		return new CustomTextCellEditor(composite, getEditPart(), this);
	}

	/**
	 * Only edits whose kind is OPERATION pass. Any other kind, such as turning the operation text
	 * into a property, throws a ContentAssistException, whose description the editor shows.
	 */
	@Override
	public void onParsed(ParseNode request) throws Exception {
		if (request.getKind() != ParseNodeKind.OPERATION) {
			throw new ContentAssistException("It is not allowed to convert an Operation in a Property."); //$NON-NLS-1$
		}
	}
}
