package com.velmetia.diagram.editpolicies;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;

import com.velmetia.classifier.editparts.ClassifierEditPart;
import com.velmetia.obf.creation.CreateAttributeCommand;
import com.velmetia.obf.creation.CreateOperationCommand;
import com.velmetia.obf.creation.CreateTemplateSignatureCommand;
import com.velmetia.obf.commands.AdjustHeightCommand;
import com.velmetia.obf.types.ElementTypes;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.execution.CommandContainer;
import com.velmetia.obf.execution.CommandContext;
import com.velmetia.obf.policies.CreateEditPolicyBase;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.uml.diagrams.classifier.Classifier2;

/**
 * Create edit policy for classifier element that knows how to create its members.
 */
public class ClassifierCreateEditPolicy extends CreateEditPolicyBase {

    /* (non-Javadoc)
     * @see com.velmetia.obf.policies.CreateEditPolicyBase#getCreateCommand(org.eclipse.gef.requests.CreateRequest)
     */
    @Override
    protected Command getCreateCommand(CreateRequest request) {
        Object requestType = request.getNewObjectType();

        ClassifierEditPart host = (ClassifierEditPart) getHost();
        DiagramEditor domain = DiagramUtils.getEditorOf(host);
        Command result = null;

        // Only a Classifier2 host builds member commands here; any other model, or an unlisted
        // request type, ends up with the superclass command.
        Object hostModel = getHost().getModel();
        if (hostModel instanceof Classifier2) {
            Classifier2 classifier = (Classifier2) hostModel;

            if (requestType == ElementTypes.ATTRIBUTE) {
                result = prepareCommand(new CreateAttributeCommand(domain, classifier));
                // Chaining makes the height adjustment run after the member is created, inside the
                // same command; template signatures get no such step.
                result = result.chain(new AdjustHeightCommand(domain, host));
            } else if (requestType == ElementTypes.OPERATION) {
                result = prepareCommand(new CreateOperationCommand(domain, classifier));
                result = result.chain(new AdjustHeightCommand(domain, host));
            } else if (requestType == ElementTypes.NOTE || requestType == ElementTypes.COMMENT_LINK) {
                // left to the superclass
            } else if (requestType == ElementTypes.TEMPLATE_SIGNATURE) {
                result = prepareCommand(new CreateTemplateSignatureCommand(domain, classifier, null));
            }
        }

        // Notes and comment links leave the result null here, so they are delegated to the
        // superclass like any other unhandled type.
        return (result != null) ? result : super.getCreateCommand(request);
    }

    /**
     * Sets a context for the host's editing domain on a command container.
     * 
     * @param command
     *            the command to configure
     * @return the configured command
     */
    protected Command prepareCommand(Command command) {
        // Commands that are not a CommandContainer are returned unchanged.
        if (command instanceof CommandContainer) {
            ((CommandContainer) command).setContext(new CommandContext(DiagramUtils.getEditorOf(getHost())));
        }

        return command;
    }
}
