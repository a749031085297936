/*
 * Collects the associations behind the selected diagram elements and, when at least two are found,
 * passes the first two to a MergeAssociationsOperation run by the OperationExecutor singleton.
 * With zero or one association nothing happens, and associations after the second are not used.
 * Executor failures are rethrown as ExecutionException.
 */
package com.velmetia.editor.handlers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.uml2.uml.Association;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.commands.MergeAssociationsOperation;
import com.velmetia.obf.common.AbstractDomainHandler;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.OperationExecutor;

public class ReconnectAssociationsHandler
extends AbstractDomainHandler
{

    /**
     * @see AbstractDomainHandler#onRefactor(ExecutionEvent, DiagramEditor)
     */
    @Override
    public void onRefactor (ExecutionEvent event, DiagramEditor refactoringDomain)
    throws ExecutionException
    {
        List<Association> elementsToReconnect = new ArrayList<Association>();

        // collect uml element to act upon
        for (DiagramElement element : this.<DiagramElement> getSelectedItems(event))
        {
            Object modelElement = refactoringDomain.getLayout().getElementFor(element);
            // Selected items whose model element is not an Association are skipped.
            if (modelElement instanceof Association)
            {
                elementsToReconnect.add((Association)modelElement);
            }
        }

        // Example: selecting associations A, B and C in that order merges A and B only; selecting
        // just A does nothing.
        if (elementsToReconnect.size() > 1)
        {
            try {
                // The parameters are passed with null as the second argument; no operation context
                // from the editor is attached here.
                OperationExecutor.getInstance()
                        .executeOperation(
                            new MergeAssociationsOperation.Parameters(
                                elementsToReconnect.get(0),
                                elementsToReconnect.get(1)),
                            null
                            );
            } catch (OperationExecutor.OperationException e) {
                // The executor's exception is kept as the cause of the ExecutionException.
                throw new ExecutionException(e.getMessage(), e);
            }
        }
    }

}
