package com.velmetia.obf.edit;

import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.editing.parse.ParseException;
import com.velmetia.editing.parse.ParseNode;
import com.velmetia.editing.parse.ProposalTextCellEditor;
import com.velmetia.obf.contentassist.ElementProposalProvider;
import com.velmetia.obf.util.ArrayFormatter;

import org.eclipse.uml2.uml.Type;

/**
 * Base class for parse-target handlers. canHandle selects the handler, and createEditSession turns
 * a node into a pending operation.
 */
public abstract class EditHandler {
	private final ProposalTextCellEditor editor;
	public EditHandler(ProposalTextCellEditor editor) {
		this.editor = editor;
	}
	public abstract boolean canHandle(ParseNode node);
	public abstract EditSession createEditSession(ParseNode node);
	protected ProposalTextCellEditor getEditor() {
		return editor;
	}
	protected void requireType(Type elementType, String message) {
		// A missing type raises a ParseException that lists the available items. The editor's
		// proposal provider must be an ElementProposalProvider.
		if (elementType == null) {
			ElementProposalProvider provider = (ElementProposalProvider) getEditor().getProposalAdapter().getProposalProvider();
			throw new ParseException(String.format(EditorMessages.CustomEditHandler_0 + EditorMessages.CustomEditHandler_1, message, ArrayFormatter.format(provider.getItems())), null);
		}
	}
	/**
	 * Gets the type associated with the type name of the given node.
	 * 
	 * @param node
	 *            the node holding the type name
	 * @return the type, or {@code null} if no such type is available
	 */
	public Type resolveType(ParseNode node) {
		// Lookup uses the editor's getNoItems, which is empty unless a subclass overrides it.
		return DiagramUtils.getSharedRegistry().resolveType(node.getTypeName(), editor.getProposalAdapter(), editor.getNoItems());
	}
}
