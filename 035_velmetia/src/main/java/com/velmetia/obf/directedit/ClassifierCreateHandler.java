package com.velmetia.obf.directedit;


import com.velmetia.editing.parse.ParseNodeKind;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.editrequest.ConversionRequest;
import com.velmetia.editing.parse.ParseNodeKind;
import com.velmetia.obf.editrequest.EditRequestContext;
import com.velmetia.obf.edithandler.DirectEditHandler;
import com.velmetia.obf.edithandler.DirectEditResult;
import com.velmetia.obf.namecommands.ClassifierCommand;
import com.velmetia.obf.namecommands.NameCommands;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;

import org.eclipse.uml2.uml.Classifier;

/**
 * Handles classifier requests by renaming the classifier shown by the edit part.
 */
public class ClassifierCreateHandler
        extends DirectEditHandler {

    public ClassifierCreateHandler(EditRequestContext requestContext) {
        super(requestContext);
    }

    @Override
    public DirectEditResult createCommand(ConversionRequest request) {
        Classifier classifier =
            (Classifier) DiagramUtils.getModelElementOf(getRequestContext().getEditPart());
        DiagramEditor editingDomain = DiagramUtils.getEditorOf(getRequestContext().getEditPart());

        // set name of the (new) classifier
        NameCommands.SetNameCommand setNameCommand = new NameCommands.SetNameCommand(classifier, request.getName());

        // The name command runs at once. Its result is cast to ClassifierCommand so the editing
        // domain's context can be attached after execution, and then handed on as a UmlCommand.
        ClassifierCommand cmd = (ClassifierCommand) OperationExecutor.getInstance().executeOperation(setNameCommand, null);
        cmd.addContext(editingDomain.getContext());
        return new DirectEditResult(editingDomain, (UmlCommand) cmd, editingDomain.getSite().getShell());
    }

    @Override
    public boolean canHandle(ConversionRequest request) {
        if (request != null) {
            if (request.getKind() == ParseNodeKind.CLASSNAME) { return true; }
        }
        return false;
    }
}
