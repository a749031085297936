/*
 * Asks the user, through a ReplaceOccurrencesDialog built on the model's root package, for the
 * type that should take the place of the selected one. It then runs a ReplaceOccurrencesCommand
 * with the old and the new type. getSelectedType resolves the selection either by adapting it to a
 * UML Element or by taking it directly when it is a Type. Cancelling leaves the model unchanged,
 * and executor failures become ExecutionException.
 */
package com.velmetia.editor.handlers;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Type;

import com.velmetia.obf.common.AbstractDomainHandler;
import com.velmetia.diagrams.filter.ReplaceOccurrencesDialog;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.ReplaceOccurrencesCommand;
import com.velmetia.obf.util.ModelUtil;

/**
 * Handler that opens a Dialog for the user to select a Type to which he wants to replace all occurrences of the
 * currently selected type to.
 */
public class ReplaceTypeHandler
extends AbstractDomainHandler
{
    /**
     * @see AbstractDomainHandler#onRefactor(ExecutionEvent, DiagramEditor)
     */
    @Override
    public void onRefactor (ExecutionEvent event, DiagramEditor refactoringDomain)
            throws ExecutionException
    {
        Shell shell = HandlerUtil.getActiveShell(event);

        // Precondition: the selection must resolve to a Type, because getQualifiedName is called
        // on the result with no null check.
        Type selectedType = getSelectedType(event);

        String message =
            String.format(
                "Select a type to replace all occurrences of '%s'.",
                selectedType.getQualifiedName());

        // The dialog gets the root of the model that contains the editor's resolved package, not
        // that package itself.
        Package rootPackage = ModelUtil.getRootPackage(refactoringDomain.getResolvedPackage());

        ReplaceOccurrencesDialog typeSelectionDialog =
            new ReplaceOccurrencesDialog(rootPackage, message, shell);

        // Any result other than OK, including closing the dialog, skips the replacement.
        if (typeSelectionDialog.open() == IDialogConstants.OK_ID)
        {
            try
            {
                // The old type comes from the selection and the new one from the dialog's choice.
                ReplaceOccurrencesCommand.Parameters command =
                    new ReplaceOccurrencesCommand.Parameters(selectedType, typeSelectionDialog.getSelectedType());

                // The parameters go straight to runOperation; no operation context from the editor
                // is attached.
                OperationExecutor.getInstance().runOperation(command, null, null);
            }
            catch (OperationExecutor.OperationException e)
            {
                throw new ExecutionException(e.getMessage(), e);
            }

        }

    }

    /**
     * Returns the element selected from the current user selection represented by the argument <code>ExecutionEvent</code>
     *
     * @param event   a <code>ExecutionEvent</code> containing information on the current user selection <strong>(Required)</strong>
     *
     * @return  a <code>Type</code> element or <code>null</code>
     */
    protected Type getSelectedType (ExecutionEvent event)
    {
        ISelection selection = HandlerUtil.getCurrentSelection(event);
        // Only a StructuredSelection is recognized; any other selection returns null.
        if (selection instanceof StructuredSelection)
        {
            Object firstElement = ((StructuredSelection)selection).getFirstElement();
            // Adaptable objects are checked first. An adaptable whose Element adapter is not a
            // Type returns null, even if the object itself is a Type, because the else branch is
            // never reached.
            if (firstElement instanceof IAdaptable)
            {
                Object typeElement = ((IAdaptable)firstElement).getAdapter(Element.class);
                if (typeElement instanceof Type)
                    return (Type)typeElement;
            }
            else if (firstElement instanceof Type)
            {
                return (Type)firstElement;
            }
        }
        // Reached for an empty selection, an unrecognized selection or a first element that does
        // not resolve to a Type.
        return null;
    }
}
