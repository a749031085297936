/*
 * Builds one input for each selected AssociationEndPair whose model element is an Association. It
 * then runs either a single SwapReadingDirectionCommand operation or, for several inputs, one
 * composite operation, so the whole selection is swapped in one executor operation. The editor's
 * operation context is attached when there is one, and executor failures are rethrown as
 * ExecutionException.
 */
package com.velmetia.editor.handlers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.uml2.uml.Association;

import com.velmetia.obf.commands.SwapReadingDirectionCommand;
import com.velmetia.obf.common.AbstractDomainHandler;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.CompositeOperation;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.uml.diagrams.classifier.AssociationEndPair;

/**
 * Handles the swapping of the reading direction of Associations.
 */
public class SwapReadingDirectionHandler
extends AbstractDomainHandler
{

    /**
     * @see AbstractDomainHandler#onRefactor(ExecutionEvent, DiagramEditor)
     */
    @Override
    public void onRefactor (ExecutionEvent event, DiagramEditor refactoringDomain)
            throws ExecutionException
    {

        List<?> selectedItems = getSelectedItems(event);
        List<SwapReadingDirectionCommand.Input> commandInputs = new ArrayList<SwapReadingDirectionCommand.Input>();

        for (Object selectedItem : selectedItems)
        {
            // Only AssociationEndPair items are considered; other selected items are skipped even if
            // they would resolve to an association.
            if (selectedItem instanceof AssociationEndPair)
            {
                Object modelElement =
                    refactoringDomain.getLayout().getElementFor((AssociationEndPair)selectedItem);

                // An end pair that does not map to an Association adds no input.
                if (modelElement instanceof Association)
                {
                    commandInputs.add(
                        new SwapReadingDirectionCommand.Input((Association)modelElement));
                }
            }
        }

        UmlCommand<?> command = null;

        // Example: one pair runs its own input directly, avoiding a one-entry composite; two or
        // more pairs are wrapped in a composite labelled with the message entry; none leaves
        // command null, so nothing runs.
        switch (commandInputs.size())
        {
        case 0:
            break;
        case 1:
            command = OperationExecutor.getInstance().createOperation(commandInputs.get(0));
            break;
        default:
            command =
                OperationExecutor.getInstance()
                .createOperation(
                    new CompositeOperation.Data(
                        Messages.SwapReadingDirectionHandler_0,
                        commandInputs));
        }

        if (command != null)
        {
            // The context is added only when present, so addContext never receives null.
            if (refactoringDomain.getOperationContext() != null)
            {
                command.addContext(refactoringDomain.getOperationContext());
            }
            try {
                OperationExecutor.getInstance().runOperation(command, null, null);
            } catch (OperationExecutor.OperationException e) {
                // The executor's exception is kept as the cause of the ExecutionException.
                throw new ExecutionException(e.getMessage(), e);
            }
        }
    }

}
