/*
 * Maps each given object to its diagram view through the editor's layout and looks up the matching
 * GraphicalEditPart in the editor's graphical viewer. The collected parts are sent as one
 * LayoutRequest through CommandHistory. Objects without a graphical edit part are dropped
 * silently, and nothing is executed when none remain. The request is never animated, and it is
 * partial whenever the diagram already shows content.
 */
package com.velmetia.commands;


import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.history.CommandHistory;
import com.velmetia.obf.layout.LayoutRequest;
import com.velmetia.umllab.operation.UmlCommand;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;

/**
 * An operation that relayouts a collection of diagram elements.
 */
public class LayoutElements extends UmlCommand<LayoutElements.Parameters>
{

    public static class Factory extends UmlCommand.UmlCommandFactory<LayoutElements, LayoutElements.Parameters>
    {

        @Override
        public LayoutElements create(LayoutElements.Parameters parameters)
        {
            return new LayoutElements(parameters);
        }

    }

    public static class Parameters extends UmlCommand.UmlCommandArguments
    {

        /**
         * The editor whose model is being edited.
         */
        private final DiagramEditor editor;
        /**
         * The elements to be laid out.
         */
        private final Collection<? extends Object> elements;

        /**
         * Initializes me.
         *
         * @param editor
         *            the editor whose model is being edited
         * @param elements
         *            the elements to lay out
         */
        public Parameters(DiagramEditor editor, Collection<? extends Object> elements)
        {
            this.editor = editor;
            this.elements = elements;
        }

    }

    /**
     * Initial constructor.
     *
     * @param parameters
     *            editing parameters
     */
    public LayoutElements(LayoutElements.Parameters parameters)
    {
        super("Layout diagram elements", parameters);
    }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException
    {
        Collection<?> elements = getData().elements;
        DiagramEditor editor = getData().editor;
        // Both this viewer and editor.getLayout() are dereferenced without null checks, so the
        // editor must provide a GraphicalViewer adapter and a layout.
        GraphicalViewer left = AdapterUtil.getAdapter(editor, GraphicalViewer.class);

        // A LinkedHashSet keeps input order while dropping duplicates. For example, two objects
        // that map to the same view yield a single edit part.
        Collection<GraphicalEditPart> gmfElements = new LinkedHashSet<GraphicalEditPart>();

        for (Object next : elements)
        {
            // Each object is mapped to the diagram element that the viewer's edit part registry
            // uses as its key.
            Object gmfElement = editor.getLayout().mapElement(next, null, false);
            Object part = left.getEditPartRegistry().get(gmfElement);

            if (part instanceof GraphicalEditPart)
            {
                gmfElements.add((GraphicalEditPart)part);
            }
        }

        if (!gmfElements.isEmpty())
        {
            LayoutRequest request = new LayoutRequest();
            // Partial is true when the root contents edit part has at least one child and false
            // only for an empty diagram. The viewer is fetched again here through the editor's own
            // getAdapter, not through AdapterUtil.
            request.setPartial(!((GraphicalViewer)editor.getAdapter(GraphicalViewer.class))
                .getRootEditPart()
                .getContents()
                .getChildren()
                .isEmpty());

            request.setAnimated(false);

            request.setEditParts(gmfElements);

            // The request is handed to CommandHistory.execute together with the editor. Its
            // outcome is not checked, and OK is returned either way.
            CommandHistory.execute(editor, request);
        }

        return org.eclipse.core.runtime.Status.OK_STATUS;
    }

}
