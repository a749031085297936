package com.velmetia.obf.command;

import com.velmetia.umllab.operation.UmlCommand;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Relationship;

/**
 * Deletes the given model elements together with their contents and the relationships that
 * involve them.
 */
public class ModelCommand extends UmlCommand<ModelCommand.DeleteElementsCommand> {

    /**
     * Creates the delete operation for its arguments.
     */
    public static class Factory extends UmlCommand.UmlCommandFactory<ModelCommand, DeleteElementsCommand> {
        @Override
        public ModelCommand create(DeleteElementsCommand arguments) {
            return new ModelCommand(arguments);
        }
    }

    /**
     * The elements to delete.
     */
    public static class DeleteElementsCommand extends UmlCommand.UmlCommandArguments {
        public final EObject[] elements;

        public DeleteElementsCommand(EObject... elements) {
            this.elements = elements;
        }

        public DeleteElementsCommand(Collection<? extends EObject> elements) {
            this.elements = elements.toArray(new EObject[elements.size()]);
        }
    }

    public ModelCommand(DeleteElementsCommand commandObject) {
        super("Delete", commandObject);
    }

    public DeleteElementsCommand getCommandObject() {
        return getData();
    }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
        // Each element comes before its contents, and the contents before the relationships, so
        // an element reached twice is deleted once.
        Set<EObject> toDelete = new LinkedHashSet<EObject>();
        for (EObject element : getCommandObject().elements) {
            collect(element, toDelete);
        }
        for (EObject next : toDelete) {
            if (next instanceof Element) {
                ((Element) next).destroy();
            } else {
                EcoreUtil.delete(next);
            }
        }
        return Status.OK_STATUS;
    }

    private static void collect(EObject root, Set<EObject> toDelete) {
        if (toDelete.add(root)) {
            for (EObject child : root.eContents()) {
                collect(child, toDelete);
            }
            if (root instanceof Element && !(root instanceof Comment)) {
                for (Relationship relationship : ((Element) root).getRelationships()) {
                    collect(relationship, toDelete);
                }
            }
        }
    }
}
