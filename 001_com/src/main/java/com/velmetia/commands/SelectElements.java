package com.velmetia.commands;


import com.velmetia.editor.DiagramEditor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.diagram.ui.DiagramUtils;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Operation to select elements in the diagram.
 */
public class SelectElements extends UmlCommand<SelectElements.Parameters>
{

    public static class Factory extends UmlCommand.UmlCommandFactory<SelectElements, SelectElements.Parameters>
    {

        @Override
        public SelectElements create(SelectElements.Parameters parameters)
        {
            return new SelectElements(parameters);
        }

    }

    /**
     * The editing parameters for the operation.
     */
    public static class Parameters extends UmlCommand.UmlCommandArguments
    {

        /**
         * The editor whose diagram is the target of the selection.
         */
        public final DiagramEditor editor;
        /**
         * The elements to select in the {@link #editor}'s diagram.
         */
        public final Collection<Object> elements;

        /**
         * Whether to add to the current selection instead of replacing it; passed unchanged to
         * DiagramUtils.
         */
        private final boolean extendSelection;
        /**
         * Whether to reveal the selection; passed unchanged to DiagramUtils.
         */
        private final boolean reveal;

        /**
         * A convenience constructor for the cases when I have a single element to select.
         *
         * @param editor
         *            the editor whose diagram should be target of the selection
         * @param element
         *            an element to select
         * @param extendSelection
         *            whether to extend the current selection
         * @param reveal
         *            whether to reveal the selection
         * 
         * @see #Parameters(DiagramEditor, Collection, boolean, boolean)
         */
        public Parameters(DiagramEditor editor, Object element, boolean extendSelection, boolean reveal)
        {
            // The single element is wrapped in an immutable one-entry list; a null element gives a
            // list holding one null.
            this(editor, Collections.singletonList(element), extendSelection, reveal);
        }

        /**
         * Initializes me with the editor and elements to be selected.
         *
         * @param editor
         *            the editor whose diagram should be target of the selection
         * @param elements
         *            elements to select
         * @param extendSelection
         *            whether to extend the current selection
         * @param reveal
         *            whether to reveal the selection
         */
        public Parameters(DiagramEditor editor, Collection<Object> elements, boolean extendSelection, boolean reveal)
        {
            this.editor = editor;
            // The caller's collection itself is kept, so changes the caller makes before execution
            // are seen by the selection.
            this.elements = elements;
            this.extendSelection = extendSelection;
            this.reveal = reveal;
        }

    }

    /**
     * Initializes me.
     *
     * @param parameters
     *            my parameters
     */
    public SelectElements(SelectElements.Parameters parameters)
    {
        super("Select Elements", parameters);
    }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
    {
        DiagramEditor editor = getData().editor;

        // A null editor makes this a no-op that still returns OK.
        if (editor != null)
        {
            // The elements, extend flag and reveal flag are passed straight through, so how
            // unmatched elements are treated rests with DiagramUtils.
            DiagramUtils.selectEditParts(editor,
                getData().elements,
                getData().extendSelection,
                getData().reveal);
        }

        return org.eclipse.core.runtime.Status.OK_STATUS;
    }

}
