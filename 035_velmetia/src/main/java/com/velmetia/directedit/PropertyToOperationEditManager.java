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
 * The direct edit manager that does not allow a
 * Property to be converted into an Operation
 */
public class PropertyToOperationEditManager extends CustomDirectEditManager {
	
	/**
	 * Instantiates a new property to operation edit manager
	 * 
	 * @param source
	 *            the source
	 * @param editorType
	 *            the editor type
	 * @param locator
	 *            the locator
	 */
	public PropertyToOperationEditManager(GraphicalEditPart source,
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
	 * Only edits whose kind is PROPERTY pass. Any other kind, such as turning the property text
	 * into an operation, throws a ContentAssistException, whose description the editor shows.
	 */
	@Override
	public void onParsed(ParseNode request) throws Exception {
		if (request.getKind() != ParseNodeKind.ATTRIBUTE) {
			throw new ContentAssistException("It is not allowed to convert a Property in an Operation."); //$NON-NLS-1$
		}
	}
}
