package com.velmetia.obf.focus;

import com.velmetia.command.InsertIntoDiagramCommand;
import com.velmetia.command.OperationCommand;
import com.velmetia.command.RefreshDiagramCommand;
import com.velmetia.command.LayoutDiagramCommand;
import com.velmetia.command.SetVisibilityCommand;
import com.velmetia.commands.ShapeOperation;
import com.velmetia.diagram.editorutil.DiagramEditorUtil;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.ClassifierNode;
import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.mylyn.focus.FocusDecoration;
import com.velmetia.mylyn.focus.FocusState;
import com.velmetia.mylyn.focus.FocusState.ElementFocus;
import com.velmetia.mylyn.uml.ContextUriHandler;
import com.velmetia.obf.layout.LayoutRequest;
import com.velmetia.obf.layoutjob.EditorSchedulingRule;
import com.velmetia.obf.queue.WorkQueue;
import com.velmetia.obf.restore.RestoreViewCommand;
import com.velmetia.obf.saveables.ModelUiRunner;
import com.velmetia.obf.ui.DisplayUtil;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.obf.workbench.EditorLookup;

import java.util.Arrays;
import java.util.Collections;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.Command;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.core.IInteractionContext;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.RegistryToggleState;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;

/**
 * Utility class for creating focused diagrams from selected elements.
 */
public class FocusDiagramUtil {
    /**
     * This listener reveals the given {@link #editParts} in the given
     * {@link #diagramEditor} once a layout job has completed so that the user
     * can oversee the set of all objects that are part of this focused diagram.
     */
    private static class RevealJobListener extends JobChangeAdapter {
        private DiagramEditor diagramEditor;
        private List<GraphicalEditPart> editParts;

        /**
         * Only jobs scheduled with a LayoutRule are handled. Other job completions leave the
         * listener registered.
         */
        @Override
        public void done(IJobChangeEvent event) {
            if (event.getJob().getRule() instanceof EditorSchedulingRule) {
                try {
                    // Revealing is posted to the viewer's display thread, because done() is called
                    // on the job's thread.
                    final GraphicalViewer viewer = AdapterUtil.adapt(diagramEditor, GraphicalViewer.class);
                    final List<GraphicalEditPart> parts = editParts;
                    viewer.getControl().getDisplay().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            for (GraphicalEditPart part : parts) {
                                viewer.reveal(part);
                            }
                        }
                    });
                } catch (Exception e) {
                    UmlLabLogger.getInstance().log("Unable to reveal elements", e);
                } finally {
                    // The listener removes itself after the first layout job completes, even if
                    // revealing failed.
                    Job.getJobManager().removeJobChangeListener(this);
                }
            }
        }

        public void setDiagramEditor(DiagramEditor diagramEditor) {
            this.diagramEditor = diagramEditor;
        }

        public void setEditParts(List<GraphicalEditPart> editParts) {
            this.editParts = editParts;
        }
    }

    /**
     * One shared instance: each focus run sets its editor and parts just before registering it.
     */
    private static final RevealJobListener revealListener = new RevealJobListener();

    /** The context diagram file name */
    public static final String CONTEXT_FILE_NAME = "context.umlcd"; // $NON-NLS-1$

    /**
     * Flushes the pending work of the work queue
     */
    public static void flushPendingWork() {
        // Failures while flushing are printed, not rethrown, so callers always continue.
        WorkQueue flusher = WorkQueue.getInstance();
        try {
            flusher.flush();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns the package that should provide ownership for the main focus of the given diagram
     *
     * @param diagram the diagram to compute focused package for
     * @return the dominant package of the diagram
     */
    public static Package getFocusedPackage(DiagramGraph diagram) {
        // Hidden nodes and hidden edges don't count. Edges without view info count as visible.
        EList<DiagramNode> nodes = diagram.getNodes();
        EList<EdgeElement> edges = diagram.getEdges();
        Set<EObject> elements = new HashSet<EObject>();
        for (DiagramNode node : nodes) {
            if (!DiagramUtils.isShown(node)) {
                // presentation node which is hidden
                continue;
            }
            elements.add(node.getModelElement());
        }

        for (EdgeElement edge : edges) {
            if (edge.getStyle() != null && !edge.getStyle().isVisible()) {
                // connection edge which is hidden
                continue;
            }

            elements.add(edge.getModelElement());
        }

        return findDominantPackage(elements);
    }

    /**
     * Returns the package that most of the given elements belong to. Each
     * package also adds a share of its count to its nearest counted parent
     * package, halved for every level in between.
     *
     * @param objects the objects to compute the dominant package for, where the
     *            objects are either part of a package, or the package itself
     * @return the package that is dominant in the collection, or null
     */
    public static Package findDominantPackage(Collection<? extends EObject> objects) {
        // Each element adds 1 to its package. Each counted package then adds a fixed 1/16 to its
        // nearest counted ancestor, halved for each uncounted level skipped. Example: a has 2
        // elements, a.b has 3 and a.c has 3. Then a gets 2 + 1/16 + 1/16 = 2.125, and a.b and a.c
        // tie at 3.
        Map<Package, Double> packages = new HashMap<Package, Double>();
        for (EObject object : objects) {
            tallyElementPackage(object, packages);
        }

        // Only values change while iterating, so the key set is not modified. A bonus is never
        // passed further up than the nearest counted ancestor.
        for (Package p : packages.keySet()) {
            Package parent = p.getNestingPackage();
            double weight = 1.0 / 16;
            while (parent != null) {
                Double d = packages.get(parent);
                if (d != null) {
                    packages.put(parent, d + weight);
                    break;
                }

                weight *= 0.5;
                parent = parent.getNestingPackage();
            }
        }

        // Now find the winner.
        @SuppressWarnings("unchecked")
        java.util.Map.Entry<Package, Double>[] sorted = packages.entrySet().toArray(new Map.Entry[0]);
        // Ascending by weight, so the winner is last. Ties are decided by the map's iteration
        // order, which is undefined.
        Arrays.sort(sorted, new Comparator<Map.Entry<Package, Double>>() {
            @Override
            public int compare(Map.Entry<Package, Double> p1, Map.Entry<Package, Double> p2) {
                double value1 = p1.getValue();
                double value2 = p2.getValue();
                return Double.compare(value1, value2);
            }
        });

        // No countable elements gives null.
        return sorted.length == 0 ? null : sorted[sorted.length - 1].getKey();
    }

    /**
     * Tallies the given element for the nearest package it belongs to (if it belongs to any package)
     *
     * @param element the element to tally
     * @param packages the map from package to tally, to add the element to
     */
    private static void tallyElementPackage(EObject element, Map<Package, Double> packages) {
        // Non-UML objects, including null model elements, are skipped.
        if (element instanceof Element) {
            Element e = (Element) element;
            Package p = e.getNearestPackage();
            // A package counts toward its nesting package, not itself. A top-level package is not
            // counted at all.
            if (p == e) {
                p = p.getNestingPackage();
            }
            if (p == null) {
                return;
            }

            Double count = packages.get(p);
            if (count == null) {
                count = 0.0;
            }
            packages.put(p, count + 1);
        }
    }

    /**
     * Returns the diagram of the active diagram editor
     *
     * @return the current diagram, or null if there is no active diagram editor
     */
    public static DiagramGraph getCurrentDiagram() {
        DiagramEditor editor = DiagramEditorUtil.getActiveDiagramEditor();
        if (editor == null) {
            return null;
        }
        return editor.getDiagram();
    }

    /**
     * Runs as a UI job on the standard display. The order matters: missing classifiers are added
     * first, so their nodes exist when the diagram's nodes are walked. Then come visibility and
     * style changes, then layout, then the callback.
     */
    public static void focusDiagramContents(final FocusState focusState, final boolean unfocusElements,
            final Runnable runnable) {
        ModelUiRunner.runAsJob(new Runnable() {
            @Override
            public void run() {
                DiagramEditor editor = focusState.getEditor();
                DiagramGraph diagram = focusState.getDiagram();
                Collection<Element> focusedElements = focusState.getFocusedElements();

                CompoundCommand command = new CompoundCommand();
                for (Iterator<Element> it = focusedElements.iterator(); it.hasNext();) {
                    Element element = it.next();
                    boolean focused = DiagramUtils.isDisplayedInDiagram(editor, element, false);
                    // Absent elements are added only when unfocusElements is set, and only for
                    // non-behavior classifiers.
                    if (!focused && unfocusElements) {
                        if (element instanceof Classifier && !(element instanceof Behavior)) {
                            command.add(new InsertIntoDiagramCommand(editor, element, true));
                        }
                    } else if (focused) {
                        // Present elements only have a hidden classifier shape made visible again.
                        ClassifierNode clazz = editor.getLayout().findVisual(element, ClassifierNode.class);
                        if (clazz != null && !DiagramUtils.isShown(clazz)) {
                            command.add(new SetVisibilityCommand(editor, clazz, false));
                        }
                    }
                }

                // add missing classifiers and show hidden ones
                executeCommand(editor, command, true);

                // If the active part can't be determined (for example, with no active window), the
                // editor is assumed to be the active part.
                boolean isFocused = true;

                // when the editor is the active part, its primary selected node is left unchanged
                try {
                    isFocused = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                            .getActivePart() == editor;
                } catch (Exception e) {
                    // isFocused stays true
                }

                // The node modeled by the primary selection is skipped entirely: it isn't hidden,
                // restyled or arranged. It is matched by identity against diagram nodes.
                Object ignore = null;
                if (isFocused) {
                    for (Iterator<?> it = ((GraphicalViewer) editor.getAdapter(GraphicalViewer.class))
                            .getSelectedEditParts().iterator(); it.hasNext();) {
                        EditPart part = (EditPart) it.next();
                        if (part.getSelected() == EditPart.SELECTED_PRIMARY) {
                            ignore = part.getModel();
                            break;
                        }
                    }
                }

                List<DiagramNode> nodes = new LinkedList<DiagramNode>();
                List<DiagramNode> parents = new LinkedList<DiagramNode>();
                CompoundCommand updateCommand = new CompoundCommand();
                for (Object diagramNode : diagram.getNodes()) {
                    DiagramNode node = (DiagramNode) diagramNode;
                    if (focusedElements.contains(node.getModelElement())) {
                        if (ignore == node) {
                            continue;
                        }

                        boolean updateToFocused = false;
                        // Only Shape children are considered. Unfocused ones are hidden, and
                        // focused ones are shown and restyled every time.
                        for (Iterator<?> it = node.eContents().iterator(); it.hasNext(); ) {
                            Object child = it.next();
                            if (child instanceof DiagramObject) {
                                DiagramObject shape = (DiagramObject) child;
                                EObject element = shape.getModelElement();
                                if (element != null) {
                                    ElementFocus focus = focusState.getElementFocus(element);
                                    if (focus == null) {
                                        // element is not focused, so hide the shape
                                        if (DiagramUtils.isShown(shape)) {
                                            updateCommand.add(new SetVisibilityCommand(editor, shape, true));
                                            // Only visibility changes mark the node as changed.
                                            // Style commands alone do not.
                                            updateToFocused = true;
                                        }
                                    } else {
                                        if (!DiagramUtils.isShownOrNull(shape, false)) {
                                            updateCommand.add(new SetVisibilityCommand(editor, shape, false));
                                            updateToFocused = true;
                                        }

                                        FocusDecoration style = focus.getFocus();
                                        updateCommand.add(new OperationCommand(editor, new ShapeOperation(new ShapeOperation.Parameters(editor,
                                                Collections.singletonList(shape), Collections.<Integer, Object>singletonMap(16, style.getColor())))));
                                        updateCommand.add(new OperationCommand(editor, new ShapeOperation(new ShapeOperation.Parameters(editor,
                                                Collections.singletonList(shape), Collections.<Integer, Object>singletonMap(0, style.isLandmark())))));
                                    }
                                }
                            } else {
                                continue;
                            }
                        }

                        // Nested nodes (with a container) are never arranged themselves. Top-level
                        // focused nodes always are.
                        if (!(node.eContainer() instanceof DiagramGraph)) {
                            // nested nodes only get their connections re-arranged, and only when their contents changed
                            if (updateToFocused) {
                                parents.add(node);
                            }
                        } else {
                            nodes.add(node);
                        }
                    } else {
                        // node is not included in context, so hide
                        updateCommand.add(new SetVisibilityCommand(editor, node, true));
                    }
                }

                // apply visibility and style changes
                try {
                    // Refresh is off during the batch and is always turned back on. A failure is
                    // logged and the layout steps still run.
                    editor.setSelectionEnabled(false);
                    executeCommand(editor, updateCommand, true);
                } catch (Exception ex) {
                    UmlLabLogger.getInstance().log("Unable to focus editor correctly", ex);
                } finally {
                    editor.setSelectionEnabled(true);
                }

                CompoundCommand layoutCommand = new CompoundCommand();
                if (!nodes.isEmpty()) {
                    List<GraphicalEditPart> parts = EditorLookup.getEditParts(nodes);
                    // Top-level nodes are arranged as parts. For changed nested nodes, only their
                    // connections are passed on.
                    LayoutRequest state = new LayoutRequest(true, false);
                    state.setEditParts(parts);
                    layoutCommand.add(new LayoutDiagramCommand(editor, state));

                    // Reveal is registered only when top-level nodes are arranged. It fires when
                    // the next layout job finishes.
                    revealListener.setEditParts(parts);
                    revealListener.setDiagramEditor(editor);
                    Job.getJobManager().addJobChangeListener(revealListener);
                }

                if (!parents.isEmpty()) {
                    List<GraphicalEditPart> parts = EditorLookup.getEditParts(parents);
                    // A linked set drops connections shared by two changed nodes and keeps a
                    // stable order.
                    Set<GraphicalEditPart> connections = new LinkedHashSet<GraphicalEditPart>();
                    for (GraphicalEditPart part : parts) {
                        connections.addAll(part.getSourceConnections());
                        connections.addAll(part.getTargetConnections());
                    }
                    LayoutRequest state = new LayoutRequest(false, true);
                    state.setConnections(connections);
                    layoutCommand.add(new LayoutDiagramCommand(editor, state));
                }

                // An empty compound command cannot execute, so nothing is run when no node needs
                // layout.
                if (layoutCommand.canExecute()) {
                    executeCommand(editor, layoutCommand, true);
                }

                // The callback runs on the same UI job after all commands were submitted, even if
                // the update failed.
                if (runnable != null) {
                    runnable.run();
                }
            }
        }, "Focus diagram contents", DisplayUtil.getStandardDisplay(), null);
    }

    public static void applyFocusFilter(final FocusState focusState) {
        ModelUiRunner.runAsJob(new Runnable() {
            @Override
            public void run() {
                DiagramEditor editor = DiagramUtils.getEditorForDiagram(focusState.getDiagram());
                Map<DiagramObject, VisualStyle> initialStates = focusState.getInitialStates();

                CompoundCommand command = new CompoundCommand();
                // Only shapes with a recorded initial state are restored. Others keep their
                // current state.
                for (DiagramObject shape : DiagramUtils.collectElements(editor, DiagramUtils.ViewMode.ALL)) {
                    if (initialStates.containsKey(shape)) {
                        command.add(new RestoreViewCommand(editor, shape, initialStates.get(shape)));
                    }
                }

                executeCommand(editor, command, true);
            }
        }, "Focus diagram contents", DisplayUtil.getStandardDisplay(), null);
    }

    /**
     * Returns true if the given editor is for a context diagram or the given
     * command Id is toggled
     *
     * @param commandId the command Id to check
     * @param activeEditor the currently active editor
     * @return true if the given command is toggled
     */
    public static boolean isCommandToggled(String commandId, IEditorPart activeEditor) {
        // Context diagram editors count as toggled regardless of the command state, so they are
        // always focused and extend-focused.
        if (isContextDiagram(activeEditor)) {
            return true;
        }

        Command focusDiagramCommand = getCommand(commandId);
        // The command must define a toggle state holding a Boolean.
        return (Boolean) focusDiagramCommand.getState(RegistryToggleState.STATE_ID).getValue();
    }

    /**
     * Returns true if the strict Focus Diagram or Extend Focus Diagram filter is enabled by the given editor part
     */
    public static boolean isFocused(IEditorPart activeEditor) {
        // Extend Focus alone is enough to count as focused.
        return isCommandToggled("com.velmetia.diagrams.classdiagram.mylyn.toggleFocusDiagram", activeEditor) //$NON-NLS-1$
                || isExtendFocus(activeEditor);
    }

    /**
     * Returns true if the Extend Focus Diagram filter is enabled (which implies that Focus Diagram should be enabled as well)
     */
    public static boolean isExtendFocus(IEditorPart activeEditor) {
        return isCommandToggled("com.velmetia.diagrams.classdiagram.mylyn.toggleExtendFocus", activeEditor); //$NON-NLS-1$
    }

    /**
     * Returns the command of the given Id
     */
    public static Command getCommand(String commandId) {
        ICommandService commandService = PlatformUI.getWorkbench().getService(
                ICommandService.class);
        return commandService.getCommand(commandId);
    }

    private static void executeCommand(DiagramEditor diagramEditor,
            org.eclipse.gef.commands.Command command, boolean relayout) {
        // Null or non-executable commands are silently dropped. No refresh layout runs then
        // either.
        if (command == null || !command.canExecute()) {
            return;
        }

        CommandStack stack = (CommandStack) diagramEditor.getAdapter(CommandStack.class);

        if (relayout) {
            org.eclipse.gef.commands.Command layoutCommand = new RefreshDiagramCommand(
                    diagramEditor);
            // Chaining makes the refresh layout part of the same stack entry as the change, so a
            // single undo reverts both.
            command = command.chain(layoutCommand);
        }

        stack.execute(command);
    }

    /**
     * Returns true if the given editor part is for a context diagram
     *
     * @param part the editor part to check
     * @return true if the editor is editing a context diagram
     */
    public static boolean isContextDiagram(IEditorPart part) {
        // A null part, or an input that doesn't adapt to a URI, is not a context diagram.
        if (part != null) {
            URI uri = AdapterUtil.adapt(part.getEditorInput(), URI.class);
            if (uri != null) {
                return ContextUriHandler.isSchemeUri(uri);
            }
        }

        return false;
    }

    /**
     * Returns the URI of the context diagram for the current context (or null
     * if there is no active context)
     *
     * @return the URI of the context diagram, or null if there is no active
     *         context
     */
    public static org.eclipse.emf.common.util.URI getActiveContextUri() {
        IInteractionContext ac = ContextCore.getContextManager().getActiveContext();
        if (ac == null) {
            return null;
        }

        // The URI is returned whether or not the file exists.
        return ContextUriHandler.getContextUri(ac, new String[] {FocusDiagramUtil.CONTEXT_FILE_NAME});
    }
}
