/*
 * Applies a parsed class-name text to the classifier behind the edited edit part by wrapping a
 * rename in an edit session. createEditSession builds the rename arguments, turns them into a
 * command through OperationExecutor, and hands it to an EditSession together with the editor and
 * its shell. canHandle accepts only CLASSNAME requests.
 */
package com.velmetia.obf.directedit;


import com.velmetia.editing.parse.ParseNodeKind;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.editing.parse.ParseNode;
import com.velmetia.editing.parse.ParseNodeKind;
import com.velmetia.editing.parse.ProposalTextCellEditor;
import com.velmetia.obf.edit.EditHandler;
import com.velmetia.obf.edit.EditSession;
import com.velmetia.obf.commands.TextEditCommand;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;

import org.eclipse.uml2.uml.Classifier;

public class ClassifierCreateHandler
        extends EditHandler {

    public ClassifierCreateHandler(ProposalTextCellEditor requestContext) {
        super(requestContext);
    }

    @Override
    public EditSession createEditSession(ParseNode request) {
        // The cast assumes the edit part shows a classifier; any other element fails here with a
        // ClassCastException.
        Classifier classifier =
            (Classifier) DiagramUtils.getModelElementOf(getEditor().getEditPart());
        DiagramEditor editingDomain = DiagramUtils.getEditorOf(getEditor().getEditPart());

        // set name of the (new) classifier
        TextEditCommand.TextEditParams setNameCommand = new TextEditCommand.TextEditParams(classifier, request.getName());

        // The rename operation runs when the direct edit policy's command executes. The editing
        // domain's context is attached to it, and it is handed on as a UmlCommand.
        TextEditCommand cmd = OperationExecutor.getInstance().createOperation(setNameCommand);
        cmd.addContext(editingDomain.getOperationContext());
        return new EditSession(editingDomain, (UmlCommand) cmd, editingDomain.getSite().getShell());
    }

    @Override
    public boolean canHandle(ParseNode request) {
        if (request != null) {
            // Only CLASSNAME nodes are handled; a null request returns false.
            if (request.getKind() == ParseNodeKind.CLASSNAME) { return true; }
        }
        return false;
    }
}
