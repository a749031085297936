/*
 * Deletes the UML elements in the current selection. run asks the user to confirm on the active
 * view's shell, and only then passes a delete command to the operation runner. The icon comes from
 * the options map, which setInitializationData stores and setActivePart reads each time the part
 * changes.
 */
package com.velmetia.umllab.ui.actions;

import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.obf.command.ModelCommand;
import com.velmetia.obf.save.OperationRunner;
import com.velmetia.obf.ui.IconUtils;
import com.velmetia.obf.ui.UiHelper;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.uml2.uml.Element;

public class ElementCommandAction extends ElementSelectionAction implements
        IExecutableExtension {
    private Map<?, ?> options;

    @Override
    public void run(IAction action) {
        try {
            Element[] toDelete =
                    selectedElements
                            .toArray(new Element[selectedElements.size()]);
            // The shell comes from getActiveView, so the stored part must be a view for the dialog
            // to open.
            if (UiHelper.confirmNamespaceDeletion(this.getActiveView()
                    .getSite().getShell(), toDelete)) {
                OperationRunner.getInstance().runAndGet(
                        new ModelCommand.DeleteElementsCommand(toDelete));
            }
        } catch (OperationExecutor.OperationException e) {
            // run cannot declare checked exceptions, so an operation failure is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        super.setActivePart(action, targetPart);
        action.setImageDescriptor(IconUtils.iconFromProperties(options));
    }
    public void setInitializationData(IConfigurationElement config,
            String propertyName, Object data) throws CoreException {
        // Data that is not a Map is ignored and leaves options as it was.
        if (data instanceof Map<?, ?>) {
            options = (Map<?, ?>) data;
        }
    }
}
