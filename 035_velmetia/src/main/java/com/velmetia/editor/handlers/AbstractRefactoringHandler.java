/*
 * Collects the selected diagram elements whose model element has the type named by the subclass,
 * and asks the subclass for one command argument per element. All arguments then run as a single
 * composite operation labelled "Refactoring Model", so one execution covers the whole selection.
 * Subclasses provide getElementType and createController; onRefactor calls both once for each
 * matching item. Executor failures are rethrown as ExecutionException.
 */
package com.velmetia.editor.handlers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.uml2.uml.Element;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.common.AbstractDomainHandler;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.CompositeOperation;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UmlCommand;

public abstract class AbstractRefactoringHandler<T extends Element>
extends AbstractDomainHandler
{
    /**
     * @see AbstractDomainHandler#onRefactor(ExecutionEvent, DiagramEditor)
     */
    public void onRefactor (ExecutionEvent event, DiagramEditor refactoringDomain)
            throws ExecutionException
    {
        List<UmlCommand.UmlCommandArguments> commands = new ArrayList<UmlCommand.UmlCommandArguments>();

        for (DiagramElement element : this.<DiagramElement> getSelectedItems(event))
        {

            Object modelElement = refactoringDomain.getLayout().getElementFor(element);

            Class<T> elementType = getElementType();

            // isAssignableFrom on the runtime class also accepts subtypes of T; items whose model
            // is not a T are skipped silently.
            if (elementType.isAssignableFrom(modelElement.getClass()))
            {
                commands.add(createController(refactoringDomain, element, elementType.cast(modelElement)));
            }
        }

        // If no item matched, nothing runs; an empty composite is never built.
        if (!commands.isEmpty())
        {
            CompositeOperation.Data command =
                new CompositeOperation.Data("Refactoring Model", commands);

            // undone and redone with the editor's other changes
            UmlCommand<?> operation = OperationExecutor.getInstance().createOperation(command);
            // The context is added only when the editor has one, so addContext never receives
            // null.
            if (refactoringDomain.getOperationContext() != null)
            {
                operation.addContext(refactoringDomain.getOperationContext());
            }
            try {
                OperationExecutor.getInstance().runOperation(operation, null, null);
            } catch (OperationExecutor.OperationException e) {
                // The executor's exception is kept as the cause so its details reach the command
                // framework.
                throw new ExecutionException(e.getMessage(), e);
            }
        }
    }

    /**
     * Defines which model elements this handler acts on; other selected items are ignored.
     */
    protected abstract Class<T> getElementType();

    /**
     * Called once per matching element, in selection order; each result becomes one entry of the
     * composite operation.
     */
    protected abstract UmlCommand.UmlCommandArguments createController(
            DiagramEditor refactoringDomain,
            DiagramElement referencingEelement,
            T element);

}
