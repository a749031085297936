package com.velmetia.editor.handlers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.uml2.uml.Element;

import com.velmetia.diagrams.DiagramElement;
import com.velmetia.obf.common.AbstractDomainHandler;
import com.velmetia.diagrams.plugin.DiagramPlugin;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.refactoring.CompoundRefactoringCommand;
import com.velmetia.obf.refactoring.EditorLauncher;
import com.velmetia.obf.refactoring.RefactoringCommand;

/**
 * Base for refactoring handlers that act only on selected diagram elements whose resolved model
 * element is of the subclass's type T.
 */
public abstract class AbstractRefactoringHandler<T extends Element>
extends AbstractDomainHandler
{
    /**
     * @see AbstractDomainHandler#onRefactor(ExecutionEvent, DiagramEditor)
     */
    public void onRefactor (ExecutionEvent event, DiagramEditor refactoringDomain)
            throws ExecutionException
    {
        // All inputs are gathered first so they launch together as one compound refactoring, not
        // one per element.
        List<RefactoringCommand.Input> commands = new ArrayList<RefactoringCommand.Input>();

        for (DiagramElement element : this.<DiagramElement> getSelectedItems(event))
        {

            Object modelElement = refactoringDomain.getResolver().resolveModelElement(element);

            Class<T> elementType = getElementType();

            // isAssignableFrom also accepts subtypes of T; elements of other types are skipped
            // silently.
            if (elementType.isAssignableFrom(modelElement.getClass()))
            {
                commands.add(createRefactoring(refactoringDomain, element, elementType.cast(modelElement)));
            }
        }

        // With no matching element nothing is launched.
        if (!commands.isEmpty())
        {
            CompoundRefactoringCommand.Input command =
                new CompoundRefactoringCommand.Input("Refactoring Model", commands);

            EditorLauncher.launch(DiagramPlugin.getInstance(), command);
        }
    }

    /**
     * The cast in the loop relies on this class object matching T.
     */
    protected abstract Class<T> getElementType();

    protected abstract RefactoringCommand.Input createRefactoring(
            DiagramEditor refactoringDomain,
            DiagramElement referencingEelement,
            T element);

}
