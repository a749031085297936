/*
 * Brings open diagram editors up to date by passing their model and diagram elements through each
 * editor's layout and then refreshing the edit parts. doExecute returns OK at once when the
 * workbench is not running. Otherwise it hands a nested UmlCommand to ModelUiRunner on the
 * standard display, and OperationExecutor runs it. That command revalidates either the editors in
 * the Parameters or, when they are null or empty, every DiagramEditor on the first workbench
 * window's active page. revalidate gathers elements and calls updateElement on each, then
 * refreshPart refreshes edit parts children-first.
 */
package com.velmetia.commands;


import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.mapper.DiagramMapper;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.saveables.ModelUiRunner;
import com.velmetia.obf.ui.DisplayUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.Element;

/**
 * Command to revalidate elements in open diagram editors.
 * 
 */
public class RevalidateEditors extends UmlCommand<RevalidateEditors.Parameters>
{

    public static final class Factory extends UmlCommand.UmlCommandFactory<RevalidateEditors, RevalidateEditors.Parameters>
    {

        @Override
        public RevalidateEditors create(RevalidateEditors.Parameters parameters)
        {
            return new RevalidateEditors(parameters);
        }

    }

    /**
     * Initializes me with some editing parameters.
     *
     * @param parameters
     *            editing parameters
     */
    protected RevalidateEditors(RevalidateEditors.Parameters parameters)
    {
        // The constructor is protected, so code outside the package and its subclasses obtains
        // instances through the Factory.
        super("Revalidate Editors", parameters);
    }

    /**
     * Revalidate Editors operation editing parameters.
     */
    public static final class Parameters extends UmlCommand.UmlCommandArguments
    {

        private final Collection<DiagramEditor> editors;

        /**
         * Initializes me.
         *
         * @param editors
         *            the diagram editors to revalidate
         */
        public Parameters(Collection<DiagramEditor> editors)
        {
            // A null or empty collection is allowed and selects every open diagram editor instead.
            this.editors = editors;
        }

    }

    @Override
    protected UmlCommand.AccessMode defaultAccessMode()
    {
        // NONE applies to this outer operation, which only schedules work on the display. The
        // nested command does not override defaultAccessMode, so it uses UmlCommand's default.
        return UmlCommand.AccessMode.NONE;
    }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
    {
        // When the workbench is not running, all work is skipped and OK is still reported.
        if (!PlatformUI.isWorkbenchRunning())
        {
            return org.eclipse.core.runtime.Status.OK_STATUS;
        }

        // run the revalidation on the standard display
        ModelUiRunner.runOnDisplay(DisplayUtil.getStandardDisplay(), new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    // The revalidation runs as its own UmlCommand with null parameters through
                    // OperationExecutor, using this operation's monitor.
                    OperationExecutor.getInstance()
                        .runOperation(new UmlCommand<UmlCommand.UmlCommandArguments>("Revalidate Editors",
                            null)
                        {

                            @Override
                            protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
                            {
                                // SubMonitor.convert accepts a null monitor, so the nested command
                                // also works without progress reporting.
                                SubMonitor submon = SubMonitor.convert(monitor);

                                // The nested command was created with null data, so the parameters
                                // are read from the enclosing operation.
                                RevalidateEditors.Parameters params = RevalidateEditors.this.getData();

                                if ((params.editors == null) || params.editors.isEmpty())
                                {
                                    // revalidate all open diagram editors
                                    IEditorReference[] editors = PlatformUI.getWorkbench()
                                        .getWorkbenchWindows()[0]
                                        .getActivePage()
                                        .getEditorReferences();
                                    // One work unit is allotted per editor reference, including
                                    // references that turn out not to be diagram editors. Those
                                    // units are never consumed and are covered by submon.done.
                                    submon.beginTask("Revalidating Editors",
                                        editors.length);

                                    for (IEditorReference next : editors)
                                    {
                                        // getEditor(true) restores editors that have not been
                                        // created yet, so editors in background tabs are
                                        // revalidated too.
                                        IEditorPart editor = next.getEditor(true);
                                        if ((editor != null) && (editor instanceof DiagramEditor))
                                        {
                                            RevalidateEditors.this.revalidate(
                                                (DiagramEditor)editor,
                                                submon.newChild(1));
                                        }
                                    }
                                }
                                else
                                {
                                    // revalidate the explicitly specified open editors
                                    submon.beginTask("Revalidating Editors",
                                        params.editors.size());

                                    for (DiagramEditor next : params.editors)
                                    {
                                        RevalidateEditors.this.revalidate(next, submon.newChild(1));
                                    }
                                }

                                submon.done();

                                return org.eclipse.core.runtime.Status.OK_STATUS;
                            }

                        }, monitor, null);
                }
                catch (OperationExecutor.OperationException e)
                {
                    // Runnable.run cannot declare the checked OperationException, so it is wrapped
                    // in a RuntimeException.
                    throw new RuntimeException(e);
                }
            }

        });

        // OK is returned without inspecting the nested command's outcome.
        return org.eclipse.core.runtime.Status.OK_STATUS;
    }


    @SuppressWarnings("unchecked")
    private void revalidate(DiagramEditor editor, IProgressMonitor monitor)
    {
        monitor.setTaskName("Revalidating " + editor.getTitle());

        // A single layout per editor receives every gathered element.
        DiagramMapper layout = editor.getLayout();

        // gather the set of validatable elements that are in the model of this editor
        Set<EObject> validatables = new LinkedHashSet<EObject>();
        Iterator<EObject> iter = editor.getResolvedDiagram().eAllContents();
        while (iter.hasNext())
        {
            EObject next = iter.next();
            // Every object in the diagram's contents is added, whatever its type, so nested
            // contents that are not DiagramObjects are updated as well.
            validatables.add(next);

            if (next instanceof DiagramObject)
            {
                DiagramObject dElem = (DiagramObject)next;
                EObject modelElem = dElem.getModelElement();

                if (modelElem == null)
                {
                    // add the diagram element itself
                    validatables.add(dElem);
                }
                else
                {
                    // The set absorbs repeats. For example, two views of the same class add that
                    // class and its owner only once, so each is updated a single time.
                    validatables.add(modelElem);

                    // UML elements use their owner, other elements their container
                    EObject owner;
                    if (modelElem instanceof Element)
                    {
                        owner = ((Element)modelElem).getOwner();
                    }
                    else
                    {
                        owner = modelElem.eContainer();
                    }

                    if (owner != null)
                    {
                        // validate the owner
                        validatables.add(owner);
                    }
                }
            }
        }

        // validate the gathered elements
        for (EObject next : validatables)
        {
            // Updates run in insertion order, which follows the depth-first eAllContents
            // traversal, with each model element and owner placed right after the first view that
            // reached it.
            layout.updateElement(next);
        }

        // refresh the edit parts
        Object viewer = editor.getAdapter(GraphicalViewer.class);
        // Edit parts are refreshed only after all updates have run, so each refresh sees the
        // updated state. An editor without a GraphicalViewer adapter skips the refresh.
        if (viewer != null)
        {
            Map<?, ?> registry = ((GraphicalViewer)viewer).getEditPartRegistry();

            // The diagram's edit part is refreshed with its whole child tree. Edges are handled
            // separately below because connection edit parts are not in a GEF part's children
            // list.
            refreshPart((EditPart)registry.get(editor.getResolvedDiagram()));

            Iterator<EdgeElement> connections = editor.getResolvedDiagram()
                .getEdges()
                .iterator();
            while (connections.hasNext())
            {
                EdgeElement next = connections.next();
                // Edges with no registered edit part are skipped.
                AbstractGraphicalEditPart part = (AbstractGraphicalEditPart)registry.get(next);
                if (part != null)
                {
                    refreshPart(part);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void refreshPart(EditPart part)
    {
        // Children are refreshed before their parent. For a diagram with one shape holding one
        // label, the order is label, then shape, then diagram.
        for (EditPart next : (List<EditPart>)part.getChildren())
        {
            refreshPart(next);
        }
        part.refresh();
    }
}
