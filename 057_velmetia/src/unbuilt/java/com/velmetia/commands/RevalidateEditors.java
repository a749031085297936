/*
 * Brings diagram editors back in line with the model. For each target editor, every object in its
 * resolved diagram, each shape's element and that element's owner are invalidated in the editor's
 * mapper, and then the edit parts of the diagram and of its child entries are refreshed bottom up.
 * The targets are the given editors or, when that collection is null or empty, every diagram
 * editor open on the active page of the first workbench window. The work runs on the UI display
 * through ThreadUtils.runSync as a nested anonymous operation executed by OperationService, and it
 * is skipped entirely when no workbench is running.
 */
package com.velmetia.commands;

import com.velmetia.diagrams.ChildEntry;
import com.velmetia.diagrams.ChildModel;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.obf.mapping.DiagramMapper;
import com.velmetia.obf.operations.Commands;
import com.velmetia.obf.operations.OperationService;
import com.velmetia.obf.ui.UiExecutor;
import com.velmetia.obf.threading.ThreadUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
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
 * Invalidates the mapped elements and refreshes the edit parts of the given diagram editors, or of all
 * editors of the active workbench page if none are given.
 * 
 */
public class RevalidateEditors extends Commands<RevalidateEditors.Parameters> {

    /**
     * Static factory implementation for {@link RevalidateEditors}.
     */
    public static final class Factory extends Commands.Factory<RevalidateEditors, Parameters> {
        @Override
        public RevalidateEditors create(Parameters parameters) {
            // The constructor is protected, so code outside this package and its subclasses
            // creates instances through this factory.
            return new RevalidateEditors(parameters);
        }
    }

    /**
     * Initializes me with my parameters.
     * 
     * @param parameters
     *            my parameters
     */
    protected RevalidateEditors(Parameters parameters) {
        super("Revalidate Editors", parameters); //$NON-NLS-1$
    }

    /**
     * Parameters for the {@link RevalidateEditors}.
     */
    public static final class Parameters extends Commands.BaseParameters {
        private final Collection<DiagramEditor> editors;

        /**
         * Initializes me with the editors to revalidate.
         * 
         * @param editors
         *            editors to revalidate
         */
        public Parameters(Collection<DiagramEditor> editors) {
            // The collection is stored as given; a null collection and an empty one both select
            // the workbench fallback.
            this.editors = editors;
        }
    }

    @Override
    protected ExecutionMode getExecutionMode() {
        // The outer operation always declares DIRECT mode, while the actual revalidation runs in
        // the inner operation created below.
        return ExecutionMode.DIRECT;
    }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
        if (!PlatformUI.isWorkbenchRunning()) {
            // nothing to be done
            return Status.OK_STATUS;
        }

        ThreadUtils.runSync(UiExecutor.getDisplay(), new Runnable() {
            @Override
            public void run() {
                try {
                    // The inner operation is given null parameters and reads the outer ones
                    // through RevalidateEditors.this; it receives the outer monitor and a null
                    // info.
                    OperationService.getInstance().execute(new Commands<BaseParameters>("Revalidate Editors", null) { //$NON-NLS-1$
                        @Override
                        protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
                            // SubMonitor.convert accepts a null monitor, so progress calls stay
                            // valid even when no monitor was supplied.
                            SubMonitor sub = SubMonitor.convert(monitor);
                            Parameters params = RevalidateEditors.this.getParameters();

                            if ((params.editors == null) || params.editors.isEmpty()) {
                                // fall back to the workbench
                                IEditorReference[] allEditors = PlatformUI.getWorkbench()
                                        .getWorkbenchWindows()[0].getActivePage().getEditorReferences();
                                // Work is one tick per editor reference. A reference that does not
                                // yield a DiagramEditor consumes no tick, and sub.done() completes
                                // whatever work is left.
                                sub.beginTask("Revalidating Editors", allEditors.length); //$NON-NLS-1$

                                for (IEditorReference next : allEditors) {
                                    // Passing true lets the workbench restore an editor that has
                                    // not been instantiated yet, so open diagram editors that were
                                    // never shown are revalidated too.
                                    IEditorPart nextEditor = next.getEditor(true);
                                    if ((nextEditor != null) && (nextEditor instanceof DiagramEditor)) {
                                        revalidateEditor((DiagramEditor) nextEditor, sub.newChild(1));
                                    }
                                }
                            } else {
                                sub.beginTask("Revalidating Editors", params.editors.size()); //$NON-NLS-1$

                                for (DiagramEditor next : params.editors) {
                                    revalidateEditor(next, sub.newChild(1));
                                }
                            }

                            sub.done();
                            return Status.OK_STATUS;
                        }
                    }, monitor, null);
                } catch (OperationService.OperationException e) {
                    // Runnable.run cannot throw the checked OperationException, so it is wrapped
                    // in a RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        });

        // The status returned by the inner operation is not inspected here; the outer operation
        // reports OK once runSync returns.
        return Status.OK_STATUS;
    }

    /**
     * Collects the objects to invalidate in a LinkedHashSet, so each one is invalidated only once
     * and in traversal order. For example, a shape showing a Property owned by a Class contributes
     * the shape, the Property and the Class, while a second shape for the same Property adds only
     * itself.
     */
    private void revalidateEditor(DiagramEditor next, IProgressMonitor monitor) {
        monitor.setTaskName("Revalidating " + next.getTitle()); //$NON-NLS-1$
        DiagramMapper mapper = next.getMapper();

        Set<EObject> elements = new LinkedHashSet<EObject>();
        for (Iterator<EObject> iter = next.getResolvedDiagram().eAllContents(); iter.hasNext();) {
            EObject view = iter.next();
            elements.add(view);

            if (view instanceof ChildModel) {
                ChildModel shape = (ChildModel) view;
                EObject element = shape.getElement();
                // The shape is already in the set from the add above, so adding it again changes
                // nothing; continue skips the owner lookup.
                if (element == null) {
                    // no element? Strange, but just in case...
                    elements.add(shape);
                    continue;
                }

                elements.add(element);
                EObject container;
                // UML elements use getOwner, which follows UML ownership, and any other EObject
                // uses its EMF container; a null container, as for a root object, adds nothing.
                if (element instanceof Element) {
                    container = ((Element) element).getOwner();
                } else {
                    container = element.eContainer();
                }

                if (container != null) {
                    elements.add(container);
                }
            }
        }

        for (EObject next2 : elements) {
            mapper.invalidate(next2);
        }

        // Without a GraphicalViewer adapter the mapper is still invalidated, but no edit part is
        // refreshed.
        Object adapter = next.getAdapter(GraphicalViewer.class);
        if (adapter != null) {
            Map<?, ?> partsByModel = ((GraphicalViewer) adapter).getEditPartRegistry();

            refreshPartTree((EditPart) partsByModel.get(next.getResolvedDiagram()));
            // The parts of child entries are refreshed as separate trees, and entries without a
            // registered part are skipped.
            for (ChildEntry next2 : next.getResolvedDiagram().getChildEntries()) {
                AbstractGraphicalEditPart nextPart = (AbstractGraphicalEditPart) partsByModel.get(next2);
                if (nextPart != null) {
                    refreshPartTree(nextPart);
                }
            }
        }
    }

    /**
     * Refreshes depth first, so every child subtree finishes its refresh before the parent part's
     * refresh runs.
     */
    private void refreshPartTree(EditPart part) {
        for (EditPart next : (List<EditPart>) part.getChildren()) {
            refreshPartTree(next);
        }

        part.refresh();
    }
}
