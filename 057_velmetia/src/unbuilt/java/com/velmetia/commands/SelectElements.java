/*
 * Selects a given collection of objects in one diagram editor by passing the editor, the objects
 * and the append and exclusive flags to ModelUtil.select. Parameters also offers a single-object
 * form, which wraps that object in a one-element list. A null editor turns execution into a no-op
 * that still returns OK.
 */
package com.velmetia.commands;

import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.diagrams.editparts.ModelUtil;
import com.velmetia.obf.operations.Commands;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Operation that selects elements in an editor.
 */
public class SelectElements extends Commands<SelectElements.Parameters> {

    /**
     * Static factory implementation for {@link SelectElements}.
     */
    public static class Factory extends Commands.Factory<SelectElements, Parameters> {
        @Override
        public SelectElements create(Parameters parameters) {
            return new SelectElements(parameters);
    }
    }

    /**
     * Parameters for the {@link SelectElements}.
     */
    public static class Parameters extends Commands.BaseParameters {

        public final Collection<Object> elements;
        public final DiagramEditor editor;
        /**
         * The append and exclusive flags are passed unchanged to ModelUtil.select and are not
         * interpreted in this class.
         */
        private final boolean append;
        private final boolean exclusive;

        public Parameters(DiagramEditor editor, Object element, boolean append, boolean exclusive) {
            // Collections.singletonList gives an immutable one-element list, and a null element is
            // kept as a single null entry.
            this(editor, Collections.singletonList(element), append, exclusive);
        }

        public Parameters(DiagramEditor editor, Collection<Object> elements, boolean append, boolean exclusive) {
            this.editor = editor;
            this.elements = elements;
            this.append = append;
            this.exclusive = exclusive;
        }
    }

    /**
     * Initializes me with my parameters.
     * @param parameters my parameters
     */
    public SelectElements(Parameters parameters) {
        super("Select Elements", parameters); //$NON-NLS-1$
    }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
        DiagramEditor editor = getParameters().editor;

        // Only the editor is checked for null; the elements collection is passed on as given, null
        // included.
        if (editor != null) {

            ModelUtil
                    .select(editor, getParameters().elements, getParameters().append, getParameters().exclusive);
        }

        return Status.OK_STATUS;
    }
}
