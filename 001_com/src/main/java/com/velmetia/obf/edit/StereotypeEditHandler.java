/*
 * Turns a parsed stereotype node into an edit session that applies the named stereotype to the
 * classifier behind the editor's edit part. canHandle accepts only non-null nodes of stereotype
 * kind. createEditSession looks the node's name up among the classifier's applicable stereotypes.
 * It then wraps an apply-stereotype command together with the diagram editor and that editor's
 * shell.
 */
package com.velmetia.obf.edit;

import com.velmetia.editing.parse.ParseNode;
import com.velmetia.editing.parse.ParseNodeKind;
import com.velmetia.editing.parse.ProposalTextCellEditor;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.command.ApplyStereotypeOperation;

import java.util.Iterator;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Stereotype;

/**
 * Edit handler for stereotypes.
 */
public class StereotypeEditHandler extends EditHandler {
	public StereotypeEditHandler(ProposalTextCellEditor editor) {
		super(editor);
	}
	@Override
	public EditSession createEditSession(ParseNode node) {
		DiagramEditor editor = DiagramUtils.getEditorOf(getEditor().getEditPart());
		Shell shell = editor.getSite().getShell();
		// The edit part's model element must be a Classifier, or this cast throws
		// ClassCastException.
		Classifier classifier = (Classifier) DiagramUtils.getModelElementOf(getEditor().getEditPart());
		String name = node.getName();
		for (Iterator<?> it = classifier.getApplicableStereotypes().iterator(); it.hasNext();) {
			Stereotype stereotype = (Stereotype) it.next();
			// Matching ignores case and the first match wins, so "entity" selects a stereotype
			// named Entity.
			if (name.equalsIgnoreCase(stereotype.getName())) {
				UmlCommand<? extends UmlCommand.UmlCommandArguments> request = OperationExecutor.getInstance().createOperation(new ApplyStereotypeOperation.Parameters(classifier, stereotype));
				return new EditSession(editor, request, shell);
			}
		}
		// Returned when no applicable stereotype has that name, so callers must handle a null
		// session.
		return null;
	}
	@Override
	public boolean canHandle(ParseNode node) {
		if (node != null && node.getKind() == ParseNodeKind.STEREOTYPE) {
			return true;
		}
		return false;
	}
}
