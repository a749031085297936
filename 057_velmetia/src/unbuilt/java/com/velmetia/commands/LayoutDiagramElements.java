/*
 * Lays out a chosen set of diagram elements in one editor. Each given object, either a model
 * element or a view, goes through the editor's mapper and is then looked up in the graphical
 * viewer's edit part registry. The matching graphical edit parts are gathered and passed to
 * LayoutRunner with non-animated LayoutOptions. When nothing resolves to a graphical edit part, no
 * layout runs and the operation still returns OK.
 */
package com.velmetia.commands;

import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.obf.layout.LayoutOptions;
import com.velmetia.obf.autolayout.LayoutRunner;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.adapters.AdapterLookup;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;

public class LayoutDiagramElements extends UmlCommand<LayoutDiagramElements.Parameters> {

    /**
     * Static factory implementation for {@link LayoutDiagramElements}.
     */
    public static class Factory extends UmlCommand.Factory<LayoutDiagramElements, Parameters> {
        @Override
        public LayoutDiagramElements create(Parameters parameters) {
            return new LayoutDiagramElements(parameters);
        }
    }

    /**
     * Parameters for the {@link LayoutDiagramElements}.
     */
    public static class Parameters extends UmlCommand.BaseParameters {
        private final DiagramEditor editor;
        /**
         * Both fields are read directly in doExecute, so a null editor or a null elements
         * collection fails there with a NullPointerException.
         */
        private final Collection<? extends Object> elements;

        /**
         * Initializes me with the editor whose elements are to be laid out.
         * 
         * @param editor the editor
         * @param elements collection of elements to lay out: diagram elements or views on them
         */
        public Parameters(DiagramEditor editor, Collection<? extends Object> elements) {
            this.editor = editor;
            this.elements = elements;
        }
    }

    /**
     * Initializes me with my parameters.
     * 
     * @param parameters my parameters
     */
    public LayoutDiagramElements(Parameters parameters) {
        super("Layout diagram elements", parameters);
    }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
            throws ExecutionException, CoreException {

        Collection<?> elements = getParameters().elements;
        DiagramEditor editor = getParameters().editor;
        GraphicalViewer viewer = (GraphicalViewer) AdapterLookup.getAdapter(editor, GraphicalViewer.class);
        // A LinkedHashSet keeps the input order and drops duplicates, so two inputs that resolve
        // to the same edit part give a single entry.
        Collection<GraphicalEditPart> parts = new LinkedHashSet<GraphicalEditPart>();
        for (Object next : elements) {
            Object view = editor.getMapper().map(next, null, false);
            Object candidate = viewer.getEditPartRegistry().get(view);
            // Inputs that have no registered edit part, or whose part is not a GraphicalEditPart,
            // are skipped without any error.
            if (candidate instanceof GraphicalEditPart) {
                parts.add((GraphicalEditPart) candidate);
            }
        }

        if (!parts.isEmpty()) {
            LayoutOptions layoutOptions = new LayoutOptions();

            // This tells the layout whether the diagram root already has content children, no
            // matter which parts were collected.
            layoutOptions.setContentsPresent(!((GraphicalViewer) editor.getAdapter(GraphicalViewer.class))
                    .getRootEditPart().getContents().getChildren().isEmpty());
            // Animation is switched off, and only the collected parts are handed to the layout
            // run.
            layoutOptions.setAnimated(false);
            layoutOptions.setParts(parts);

            LayoutRunner.run(editor, layoutOptions);
        }

        return Status.OK_STATUS;
    }
}
