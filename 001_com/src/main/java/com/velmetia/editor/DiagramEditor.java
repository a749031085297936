/*
 * Hosts a GEF graphical editor for one diagram whose nodes and edges map to elements of a UML
 * model held in the shared transactional editing domain. init acquires a license, replaces the
 * edit domain's command stack, and loads the diagram and its model package inside an operation
 * that locks the workspace. It then resolves each diagram object against the model through the
 * DiagramMapper and builds the undo contexts that the undo/redo actions use. createGraphicalViewer
 * configures the viewer and sets the diagram as its contents. After that, resource-set listeners,
 * the command-stack forwarder and preference listeners schedule mapper processing and
 * RefreshDiagramCommand runs on the display. Saving runs a validation save participant and saves
 * package and diagram, and dispose waits briefly for editor jobs, unloads the diagram and removes
 * every listener and undo history it added.
 */
package com.velmetia.editor;

import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.EdgeElement;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.MappingPlugin;
import com.velmetia.diagrams.util.Positioned;
import com.velmetia.editor.actions.DeleteElementAction;
import com.velmetia.editor.actions.GraphicalContextMenuProvider;
import com.velmetia.obf.actions.ExportDiagramImageAction;
import com.velmetia.editor.actions.PrintDiagramAction;
import com.velmetia.umllab.adapters.EditorAdapter;
import com.velmetia.diagrams.layout.LayoutPlugin;
import com.velmetia.command.RefreshDiagramCommand;
import com.velmetia.command.InsertIntoDiagramCommand;
import com.velmetia.obf.constraintvisuals.ConstraintStyleCache;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.ui.DisplayUtil;
import com.velmetia.obf.dnd.FileDropListener;
import com.velmetia.obf.dnd.EmfDropListener;
import com.velmetia.obf.dnd.JavaElementDropListener;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.editing.CompositeUndoContext;
import com.velmetia.editing.ResourceSetUndoContext;
import com.velmetia.diagrams.editparts.AbstractDiagramEditPart;
import com.velmetia.diagrams.editparts.AbstractModelElementEditPart;
import com.velmetia.diagrams.editparts.BaseConnectionEditPart;
import com.velmetia.diagrams.editparts.ShadowedEditPart;
import com.velmetia.obf.filters.StereotypeFilter;
import com.velmetia.obf.filters.CommentIconsFilter;
import com.velmetia.obf.filters.FilterManager;
import com.velmetia.umllab.hints.HintProvider;
import com.velmetia.obf.contentassist.ProposalHistory;
import com.velmetia.obf.model.License;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.licensing.LicenseCallback;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.licensing.LicenseScope;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.quickfix.QuickFixMenuListener;
import com.velmetia.diagrams.mapper.DiagramMapper;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.OperationJobs;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.commands.CleanUpDiagramCommand.CleanUpDiagramParameters;
import com.velmetia.commands.BringToFrontCommand.BringToFrontParameters;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.obf.errors.MissingUmlElementException;
import com.velmetia.obf.propertysheet.TransactionalTabbedPropertySheetPage;
import com.velmetia.obf.layers.DiagramRootEditPart;
import com.velmetia.obf.editor.ResourceSaveable;
import com.velmetia.obf.saveables.ModelUiRunner;
import com.velmetia.umllab.feedback.FeedbackDialog;
import com.velmetia.obf.adapters.StereotypeRevalidationAdapter;
import com.velmetia.diagrams.tools.PaletteBuilder;
import com.velmetia.diagrams.tools.ToolInput;
import com.velmetia.diagrams.tools.ZoomWheelHandler;
import com.velmetia.diagram.ui.ConnectionAwareKeyHandler;
import com.velmetia.diagram.ui.DirectEditKeyHandler;
import com.velmetia.diagram.ui.ThumbnailOutlinePage;
import com.velmetia.diagram.ui.PaletteRootWithEntries;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.editparts.ClassCompartmentKeyHandler;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.obf.problem.ResourceUtils;
import com.velmetia.emf.util.NotificationHandlerAdapter;
import com.velmetia.emf.util.SafeRunnable;
import com.velmetia.emf.util.StatusUtils;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.save.SaveParticipant;
import com.velmetia.umllab.managers.ModelSet;
import com.velmetia.umllab.managers.ModelManager;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.Animation;
import org.eclipse.draw2d.BendpointConnectionRouter;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ShortestPathConnectionRouter;
import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.ExceptionHandler;
import org.eclipse.emf.transaction.NotificationFilter;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListener;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.workspace.AbstractEMFOperation;
import org.eclipse.emf.workspace.ResourceUndoContext;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.MouseWheelHandler;
import org.eclipse.gef.SelectionManager;
import org.eclipse.gef.SnapToGeometry;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackEvent;
import org.eclipse.gef.commands.CommandStackEventListener;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.PaletteListener;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.PaletteToolbar;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.ui.actions.ToggleGridAction;
import org.eclipse.gef.ui.actions.ZoomInAction;
import org.eclipse.gef.ui.actions.ZoomOutAction;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.gef.ui.palette.PaletteViewerProvider;
import org.eclipse.gef.ui.parts.GraphicalEditorWithFlyoutPalette;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.gmf.runtime.draw2d.ui.internal.routers.RectilinearRouter;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.ISaveablesSource;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.operations.UndoRedoActionGroup;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.IShowInSource;
import org.eclipse.ui.part.IShowInTarget;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.progress.IJobRunnable;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * The UML Lab diagram editor.
 */
public abstract class DiagramEditor extends GraphicalEditorWithFlyoutPalette implements ISaveablesSource,
        IGotoMarker, IShowInSource, IShowInTarget, ITabbedPropertySheetPageContributor {

    static {
        // ensure that we can respond to adapters for Saveables on our model
        TransactionUtils.getEditingDomain().getResourceSet().getAdapterFactories().add(new SaveableAdapterFactory());
    }

    /**
     * One listener instance is registered on both the editor plugin's and the layout plugin's
     * preference stores in init and removed from both in dispose. A router preference change
     * reconfigures routing, while a change to any of the listed appearance keys re-runs the
     * diagram refresh command; all other keys are ignored.
     */
    private final IPropertyChangeListener preferenceListener = new IPropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
            String property = event.getProperty();

            if ("com.velmetia.diagrams.layout.ConnectionRouterPreference".equals(property)) {
                if (!event.getOldValue().equals(event.getNewValue())) {
                    // Copies the new router choice into the editor plugin's store. This listener
                    // is registered on that store as well, so the write can lead back into this
                    // method with that store's event.
                    DiagramsEditorPlugin.getDefault().getPreferenceStore().setValue(
                            "com.velmetia.diagrams.layout.ConnectionRouterPreference",
                            (String) event.getNewValue());

                    // Deferred to the standard display so that the router, bendpoints and figures
                    // are changed on the UI thread rather than on whatever thread raised the
                    // preference event.
                    DisplayUtil.getStandardDisplay().asyncExec(new Runnable() {
                        public void run() {
                            // markBegin records the current figure layout so that
                            // Animation.run(400) below animates the rerouted connections over 400
                            // ms instead of jumping to the new routes.
                            Animation.markBegin();
                            GraphicalViewer graphicalViewer = getGraphicalViewer();
                            configureConnectionRouter(graphicalViewer);
                            Map editPartRegistry = graphicalViewer.getEditPartRegistry();
                            // Only edges whose registered edit part is a BaseConnectionEditPart
                            // are updated; the instanceof test already excludes a null part.
                            // Bendpoints are refreshed before the bendpoint policy is reinstalled,
                            // so the policy works on routes that match the new router.
                            for (Iterator iterator = getResolvedDiagram().getEdges().iterator(); iterator.hasNext();) {
                                EdgeElement edge = (EdgeElement) iterator.next();
                                Object part = editPartRegistry.get(edge);
                                if ((part != null) && (part instanceof BaseConnectionEditPart)) {
                                    ((BaseConnectionEditPart) part).refreshBendpoints();
                                    ((BaseConnectionEditPart) part).installBendpointPolicy();
                                }
                            }
                            Animation.run(400);
                        }
                    });
                }

            } else {
                // Each of these keys affects how figures are drawn, so any one of them triggers a
                // full diagram refresh through RefreshDiagramCommand on the current thread.
                if ("com.velmetia.diagrams.editor.DefaultBorderColor".equals(property)
                        || "com.velmetia.diagrams.editor.DefaultConnectionLineColor".equals(property)

                        || "com.velmetia.diagrams.editor.DefaultForegroundColor".equals(property)
                        || "com.velmetia.diagrams.editor.antialias".equals(property)
                        || "com.velmetia.diagrams.editor.DefaultElementBackgroundFromColor".equals(property)
                        || "com.velmetia.diagrams.editor.DefaultElementBackgroundToColor".equals(property)
                        || "com.velmetia.diagrams.editor.DefaultDiagramBackgroundColor".equals(property)
                        || "com.velmetia.diagrams.editor.DefaultDiagramBackgroundEndColor".equals(property)
                        || "com.velmetia.diagrams.editor.StandardFont".equals(property)

                        || "com.velmetia.diagrams.editor.DisplayNCharsForStereotypesOnPropertiesAndOperations"
                                .equals(property)
                        || "com.velmetia.diagrams.editor.DisplayNCharsForDefaultValues".equals(property)

                        || "com.velmetia.diagrams.editor.showCommentIcons".equals(property)) {
                    // Runs the refresh command directly rather than through the command stack, so
                    // the refresh leaves no undo entry and does not dirty the editor.
                    new RefreshDiagramCommand(DiagramEditor.this).execute();
                }

            }
        }
    };

    /**
     * Attached to the diagram's resource in loadModel and removed in dispose. Of all SET
     * notifications it reacts only to a change of the resource's URI, which is what happens when
     * the diagram file is moved or renamed.
     */
    private final Adapter resourceAdapter = new NotificationHandlerAdapter() {
        @Override
        protected void handleSet(final Notification notification, Object oldValue, Object newValue) {
            if (notification.getFeatureID(Resource.class) == Resource.RESOURCE__URI) {
                // The notifier and its URI are read inside the runnable, so the input is rebuilt
                // from the URI the resource has when the display gets to it.
                getGraphicalControl().getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        // diagram resource has been moved. Update the file location
                        Resource notifier = (Resource) notification.getNotifier();
                        // Maps the new URI to a workspace file and swaps in a FileEditorInput for
                        // it. The part name and the PROP_INPUT event then let the tab and the
                        // workbench see the new location.
                        IFile file = ResourceUtils.getFile2(notifier.getURI(), notifier.getResourceSet());
                        setInput(new FileEditorInput(file));
                        setPartName(getEditorInput().getName());
                        firePropertyChange(PROP_INPUT);
                    }
                });
            }
        }
    };

    /**
     * Shared manager from the plugin, fetched once in the constructor. It loads and unloads
     * diagrams, finds a model for a diagram and saves objects.
     */
    protected final ModelManager modelManager;

    /**
     * Created in loadModel for the diagram kind. It maps model elements to diagram elements and
     * queues updates that only take effect when process() is called; it is null until loadModel
     * has run.
     */
    protected DiagramMapper modelLayout;
    /**
     * proposal history collector.
     */
    protected ProposalHistory historyStore;

    /**
     * Created on first request by getPropertySheetPage. Its dispose override sets this field back
     * to null so that refreshUndoMatches drops the undo match for the disposed page.
     */
    private TransactionalTabbedPropertySheetPage propertySheet;

    /**
     * Operation undo context for this editor.
     */
    private ObjectUndoContext objectUndoContext;
    /**
     * Undo context for the current property sheet page, added as a match of objectUndoContext.
     * Operations run with the page as context then count as this editor's; it is replaced or
     * removed whenever the page changes.
     */
    private ObjectUndoContext propertySheetUndoContext;

    /**
     * The editor's command stack forwarder.
     */
    protected CommandStackForwarder commandStackForwarder;

    /**
     * The editing domain used to manipulate the diagram elements.
     */
    protected final TransactionalEditingDomain editingDomain;

    /**
     * Used for visual validation of stereotypes
     */
    protected StereotypeRevalidationAdapter modelAdapter;

    /**
     * Identity markers stored as values in the resource cache of createOperationContext.
     * LOADED_MARKER means the resource has a UML Package among its root contents, and
     * UNLOADED_MARKER means it was loaded and had none.
     */
    private static final Object LOADED_MARKER = new Object();
    private static final Object UNLOADED_MARKER = new Object();

    /**
     * Built on first use by getOperationContext and shared by the undo/redo action group and
     * getAdapter(IUndoContext). The same instance is therefore what the Undo and Redo menu entries
     * filter on.
     */
    private CompositeUndoContext operationContext;
    protected ActionGroup actionGroup;
    /**
     * The diagram document hosted in this editor
     */
    protected DiagramGraph diagram;

    /**
     * The context manager for this editor.
     */
    protected ConstraintStyleCache contextManager;

    /**
     * Flag that controls whether external changes are allowed to affect selection.
     */
    protected boolean selectionEnabled = true;

    /**
     * The current selection of model elements.
     */
    protected ISelection selection;

    /**
     * Fetched once from the shared utility on first request and cached for later getAdapter calls.
     */
    private AdapterFactory adapterFactory;

    /**
     * The editor's content outline page.
     */
    private IContentOutlinePage outlinePage;

    /**
     * Diagram-type specific editor support
     */
    private PaletteBuilder editorSupport;

    /**
     * the helper for quick help
     */
    private HintProvider paletteHelper;

    /**
     * Post-commit only, so the listener is told after a transaction has closed and cannot itself
     * change the model there. Each batch of notifications passing RESOURCE_FILTER schedules a
     * fresh RefreshJob, which then opens its own transaction to process the mapper.
     */
    private final ResourceSetListenerImpl resourceSetListener = new ResourceSetListenerImpl(RESOURCE_FILTER) {

        @Override
        public boolean isPostcommitOnly() {
            // Returning true means the listener gets only resourceSetChanged calls after commit
            // and never a pre-commit call that could add trigger commands.
            return true;
        }

        public void resourceSetChanged(ResourceSetChangeEvent event) {
            new RefreshJob().schedule();
        }

    };

    /**
     * Created and added in init; dispose removes it from the editing domain and sets this field to
     * null.
     */
    private ResourceSetListener dependencyListener;

    /**
     * Synchronization of selected diagram elements with model.
     */
    private FilterManager diagramSync;

    /**
     * Passes only non-touch SET notifications that report a resource becoming loaded. A newly
     * loaded model or library resource therefore triggers a refresh, while ordinary attribute
     * edits do not.
     */
    private static final NotificationFilter RESOURCE_FILTER = NotificationFilter.NOT_TOUCH.and(NotificationFilter
            .createEventTypeFilter(Notification.SET))
            .and(NotificationFilter.RESOURCE_LOADED);

    /**
     * Option map for URIConverter.getAttributes that asks only for the file length and the
     * read-only flag, the two values loadDiagram uses to decide between loading, creating and
     * failing.
     */
    private static final Map<String, HashSet<String>> ATTRIBUTE_FILTER = Collections.singletonMap(
            "requestedAttributes",
            new HashSet<String>(Arrays.asList(new String[] {
                    "length",
                    "readOnly"
            })));

    /**
     * Menu id under which the context menu is registered with the site, so that workbench
     * extensions can add their contributions to it.
     */
    protected static final String CONTEXT_MENU_ID = "com.velmetia.diagrams.editor.contextmenu";

    /**
     * The identifier of this editor's context and keybinding scope.
     */
    public static final String DIAGRAM_CONTEXT_ID = "com.velmetia.diagrams.diagram.context";

    /**
     * The context is activated after the superclass has built the viewer and palette, so key
     * bindings declared for DIAGRAM_CONTEXT_ID apply while this editor is active.
     */
    @Override
    public void createPartControl(Composite parent) {
        super.createPartControl(parent);
        // activate the diagram context
        IContextService service = getSite().getService(IContextService.class);
        service.activateContext(DIAGRAM_CONTEXT_ID);
    }

    /**
     * Creates the editor.
     */
    public DiagramEditor() {
        // The editing domain and model manager are the shared instances, so every diagram editor
        // works on the same resource set and the same command stack of the domain.
        this.editingDomain = TransactionUtils.getEditingDomain();
        this.modelManager = (ModelManager) UmlLabPlugin.getInstance().getManagerService();
        this.contextManager = new ConstraintStyleCache(this);
    }

    /**
     * Gets the edit part factory for the specific diagram this editor is browsing.
     * 
     * @return the diagram-specific edit part factory for this editor
     */
    protected abstract EditPartFactory createEditPartFactory();

    /**
     * Order matters in this method. The root edit part must be set before
     * configureConnectionRouter, which reads its LayerManager from the registry, and the
     * ZoomManager read below is a viewer property the root edit part provides. Diagram contents
     * are not set here but later in initializeGraphicalViewer.
     */
    @Override
    protected void configureGraphicalViewer() {
        super.configureGraphicalViewer();

        final GraphicalViewer viewer = getGraphicalViewer();

        // Custom selection manager: without a license it reports an empty selection, so views and
        // actions that listen to the editor see nothing selected, and deselection is deferred to
        // the UI thread.
        viewer.setSelectionManager(new SelectionManager() {
            // The live list that the superclass maintains, captured in internalInitialize so that
            // the deselect runnable can edit it directly.
            private List selection;

            @Override
            public void internalInitialize(EditPartViewer viewer, List selection, Runnable cleanup) {
                super.internalInitialize(viewer, selection, cleanup);
                // Stores the same list object the superclass was given, not a copy, so removals
                // here are seen by the superclass as well.
                this.selection = selection;
            }

            @Override
            public ISelection getSelection() {
                // Checked on every call, so obtaining or losing a license changes what selection
                // listeners receive without reopening the editor.
                if (!hasLicense()) {
                    return new StructuredSelection();
                }
                return super.getSelection();
            }

            // Bridge to the superclass deselect, needed because inside the anonymous Runnable a
            // super call would refer to the Runnable's superclass rather than to this selection
            // manager.
            void superDeselect(EditPart editpart) {
                super.deselect(editpart);
            }

            // On a thread with a display the work is queued with asyncExec and happens later; on a
            // thread without one it runs at once. Besides the given part, any other selected
            // graphical part that is no longer active is unselected and dropped, so parts removed
            // from the viewer in the meantime do not stay in the selection.
            @Override
            public void deselect(final EditPart editpart) {
                Display current = Display.getCurrent();
                Runnable runnable = new Runnable() {

                    public void run() {
                        editpart.setSelected(EditPart.SELECTED_NONE);
                        selection.remove(editpart);
                        // Removal goes through the iterator so the list can shrink while it is
                        // traversed; removing from the list directly here would raise a
                        // ConcurrentModificationException.
                        for (Iterator iterator = selection.iterator(); iterator.hasNext();) {
                            Object object = iterator.next();
                            if (object != editpart && object instanceof GraphicalEditPart) {
                                GraphicalEditPart part = (GraphicalEditPart) object;
                                if (!part.isActive()) {
                                    part.setSelected(EditPart.SELECTED_NONE);
                                    iterator.remove();
                                }
                            }
                        }
                        // The superclass deselect then does its own bookkeeping and notification
                        // on a list that no longer contains the part or any stale inactive parts.
                        superDeselect(editpart);
                    }

                };
                if (current != null) {
                    current.asyncExec(runnable);
                } else {
                    runnable.run();
                }
            }
        });

        // The outline page later casts this root to ScalableFreeformRootEditPart, and
        // configureConnectionRouter looks up its LayerManager, so the root must be set before
        // both.
        viewer.setRootEditPart(new DiagramRootEditPart());
        viewer.setEditPartFactory(createEditPartFactory());
        // Key handlers are chained: keys not handled by DirectEditKeyHandler pass to
        // ClassCompartmentKeyHandler, and then to ConnectionAwareKeyHandler.
        viewer.setKeyHandler(new DirectEditKeyHandler(viewer)
                .setParent(new ClassCompartmentKeyHandler(viewer)
                        .setParent(new ConnectionAwareKeyHandler(viewer))));

        // drop listeners
        viewer.addDropTargetListener(new EmfDropListener(viewer));
        // Drops of EMF objects, workspace files and Java elements are each handled by their own
        // listener on the viewer.
        viewer.addDropTargetListener(new FileDropListener(viewer));
        viewer.addDropTargetListener(new JavaElementDropListener(viewer));

        // Every structured selection change in the viewer brings the selected shadowed parts to
        // the front through an operation.
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent event) {
                if (event.getSelection() instanceof IStructuredSelection) {
                    updateDiagramSelection((IStructuredSelection) event.getSelection());
                }
            }

            // Ignores the event's selection argument and reads the viewer's selected edit parts,
            // since the viewer's getSelection may be overridden by setSelectionObjects to report
            // model objects instead.
            private void updateDiagramSelection(IStructuredSelection selection) {
                // setSelectionEnabled(false) switches this bring-to-front step off without
                // removing the listener.
                if (!isSelectionEnabled()) {
                    return;
                }
                // Bring the selected edit parts to the front
                List<ShadowedEditPart> selected = new ArrayList<ShadowedEditPart>();
                for (Object object : getGraphicalViewer().getSelectedEditParts()) {
                    if (object instanceof ShadowedEditPart) {
                        selected.add((ShadowedEditPart) object);
                    }
                }
                if (!selected.isEmpty()) {
                    // The diagram's own edit part is looked up in the registry by the diagram
                    // object. For example, selecting two classes and one connection passes only
                    // the parts that are ShadowedEditPart instances, here possibly just the two
                    // classes; with none of them selected no operation is created.
                    BringToFrontParameters parameters = new BringToFrontParameters(
                            (AbstractDiagramEditPart) viewer.getEditPartRegistry().get(diagram), selected
                                    .toArray(new ShadowedEditPart[selected.size()]));
                    UmlCommand operation = OperationExecutor.getInstance().createOperation(parameters);

                    // In the UI the operation is scheduled as a job; headless it runs
                    // synchronously. A failure is logged as a warning instead of being thrown, so
                    // a failed reordering does not interrupt the selection change.
                    if (!TransactionUtils.headless) {
                        OperationJobs.scheduleOperation(DiagramsEditorPlugin.getDefault(), operation);
                    } else {
                        try {
                            OperationExecutor.getInstance().runOperation(operation, null, StatusLog.getCurrent());
                        } catch (OperationExecutor.OperationException e) {
                            StatusLog.getInstance().log(
                                    new Status(IStatus.WARNING, "com.velmetia.diagrams.editor",
                                            "Failed to bring elements to front", e));
                        }
                    }
                }
            }

        });

        // configure the router
        configureConnectionRouter(viewer);

        // create zoom in / out actions
        ZoomManager zoomManager = (ZoomManager) viewer.getProperty(ZoomManager.class.toString());

        // Eighteen zoom steps from 20% to 400%, finer between 100% and 300%; zoom in and out step
        // through this list in order.
        double[] zoomLevels = new double[] {
                0.20, 0.25, 0.30, 0.35, 0.40, 0.5, 0.75, 1.0,
                1.25, 1.5, 1.75, 2.0, 2.25, 2.5, 2.75, 3.0,
                3.5, 4.0 };
        zoomManager.setZoomLevels(zoomLevels);
        // Mouse wheel with the primary modifier (Ctrl, or Command on macOS) zooms through
        // ZoomWheelHandler instead of scrolling.
        viewer.setProperty(MouseWheelHandler.KeyGenerator.getKey(SWT.MOD1),
                new ZoomWheelHandler());

        IAction zoomIn = new ZoomInAction(zoomManager);
        IAction zoomOut = new ZoomOutAction(zoomManager);
        // Registered so that action-bar contributions can find the zoom actions by id, and bound
        // to keys through the site's key binding service.
        getActionRegistry().registerAction(zoomIn);
        getActionRegistry().registerAction(zoomOut);
        registerKeyBinding(zoomIn);
        registerKeyBinding(zoomOut);

        // Give the editor a chance to adjust some graphical viewer setting
        onEditorReady();

        // Snap-to-geometry starts from the current state of its toggle command, so a new editor
        // follows the last choice the user made.
        viewer.setProperty(SnapToGeometry.PROPERTY_SNAP_ENABLED, DiagramUtils
                .isToggleStateOn("com.velmetia.diagrams.editor.toggleSnapToGeometryCommand"));

        // Automatic layout is likewise enabled per viewer from its toggle command's state.
        LayoutPlugin.setAutoLayoutEnabled(
                viewer,
                DiagramUtils.isToggleStateOn("com.velmetia.diagrams.layout.toggleEnableLayoutCommand"));

        // Snap-to-grid
        getActionRegistry().registerAction(new ToggleGridAction(viewer));

        // and last but not least, configure the context menu originating from the workbench
        GraphicalContextMenuProvider menuProvider = new GraphicalContextMenuProvider(viewer);
        // Registering under CONTEXT_MENU_ID lets workbench extensions add entries; the quick-fix
        // listener adds entries for problems when the menu opens.
        viewer.setContextMenu(menuProvider);
        getSite().registerContextMenu(CONTEXT_MENU_ID, menuProvider, viewer);
        menuProvider.addMenuListener(new QuickFixMenuListener(viewer));

        // If unlicensed, empty the context menu
        menuProvider.addMenuListener(new IMenuListener() {

            // Added last, so it runs after the provider and the listeners added earlier have
            // filled the menu, and removes all their entries when no license is present.
            public void menuAboutToShow(IMenuManager manager) {
                if (!hasLicense()) {
                    manager.removeAll();
                }
            }
        }

        );

    }

    /**
     * Queries whether the user has a valid license for the UML Lab.
     * 
     * @return whether a license is available
     */
    private boolean hasLicense() {
        // A non-null license means licensed; selection and the context menu call this each time,
        // so the answer follows the shared license state as it changes.
        if (UmlLabPlugin.getInstance().getSharedState().getLicense() != null) {
            return true;
        }
        return false;
    }

    /**
     * Uses the site's key binding service so the action's key sequence works while this editor is
     * active.
     */
    private void registerKeyBinding(IAction action) {
        getSite().getKeyBindingService().registerAction(action);
    }

    /**
     * Scope handed to acquireLicenseFor at the start of init; each subclass names the license it
     * needs.
     */
    protected abstract LicenseScope getLicenseRequest();

    /**
     * Decides whether a license failure still lets the editor open; when it returns true,
     * hasLicense then limits the selection, context menu and palette instead.
     */
    protected abstract boolean isLicenseFallbackAllowed();

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        try {
            // When fallback is allowed the LicenseException is dropped and opening continues
            // without a license.
            UmlLabPlugin.getInstance().getSharedState().acquireLicenseFor(getLicenseRequest());
        } catch (LicenseException e) {
            if (!isLicenseFallbackAllowed()) {
                throw new PartInitException("Editor deactivated due to license error: " + e.getMessage(), e);
            }
        }
        // The edit domain is set before super.init, and its default command stack is replaced
        // right after, so every later step uses the diagram command stack.
        setEditDomain(new DefaultEditDomain(this));
        super.init(site, input);

        // The DiagramCommandStack replaces the domain's default stack. The forwarder listens to it
        // for dirty-state and layout updates and is removed again in dispose, where the stack,
        // which listens to the operation history, is disposed.
        DiagramCommandStack commandStack = new DiagramCommandStack(this);
        getEditDomain().setCommandStack(commandStack);

        this.commandStackForwarder = new CommandStackForwarder();
        commandStack.addCommandStackEventListener(commandStackForwarder);
        commandStack.addCommandStackListener(commandStackForwarder);

        // add a listener to the preference store
        DiagramsEditorPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(preferenceListener);
        LayoutPlugin.getInstance().getPreferenceStore().addPropertyChangeListener(preferenceListener);

        // Initialize the history store for fast auto-complete
        this.historyStore = new ProposalHistory();
        // The history keeps at most 100 past entries and offers at most 5 suggestions at a time.
        this.historyStore.setMaxHistorySize(100);
        this.historyStore.setMaxSuggestions(5);

        // load the diagram and its model
        final URI diagramUri = getURI(input);
        try {
            // Runs loadModel as a write operation under the workspace root rule, so no other
            // workspace job runs while the diagram and model are loaded and repaired.
            UmlCommand<CleanUpDiagramParameters> loadOperation = new UmlCommand<CleanUpDiagramParameters>(
                    EditorMessages.Editor_3, null) {

                @Override
                protected IStatus doExecute(IProgressMonitor monitor, IAdaptable adaptable) throws ExecutionException,
                        CoreException {
                    try {
                        loadModel(diagramUri, monitor, adaptable);
                    } catch (PartInitException e) {
                        // tunnel our PartInitException through this Execution
                        throw new ExecutionException(e.getMessage(), e);
                    }
                    return Status.OK_STATUS;
                }

                @Override
                protected AccessMode defaultAccessMode() {
                    return UmlCommand.AccessMode.WRITE;
                }

                @Override
                public ISchedulingRule getSchedulingRule() throws CoreException {
                    // lock the workspace while the diagram is loaded
                    return ResourcesPlugin.getWorkspace().getRoot();
                }
            };
            try {
                // The operation exception's cause is rewrapped so that the handler below treats
                // all load failures alike: a PartInitException cause is rethrown unchanged, and
                // any other cause becomes a new PartInitException.
                OperationExecutor.getInstance().runDelegated(loadOperation, StatusLog.getCurrent(), null);
            } catch (OperationExecutor.OperationException e) {
                throw new InvocationTargetException(e.getCause());
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof PartInitException) {
                throw (PartInitException) cause;
            }
            throw new PartInitException("Error initializing diagram", cause);
        }

        // Called again after loading because the diagram resource now exists. If the operation
        // context was already built, this adds the diagram resource's context; otherwise the
        // context was built with it, and the matches check in attachUndoContext makes the repeated
        // call add nothing.
        attachUndoContext(getOperationContext());

        // The action group's undo and redo handlers are bound to the operation context, so they
        // offer only operations that belong to this editor.
        getActionGroup().fillActionBars(getEditorSite().getActionBars());

        // mark the initial save location
        getCommandStack().markSaveLocation();
        ((BasicCommandStack) editingDomain.getCommandStack()).saveIsDone();

        // update the part name from the input
        setPartName(input.getName());

        // receive notifications about model changes
        TransactionUtils.getEditingDomain().addResourceSetListener(resourceSetListener);

        // refresh when dependencies are added to the model
        dependencyListener = new DependencyListener();
        // Refreshes when a Dependency is added to a package; see DependencyListener.
        TransactionUtils.getEditingDomain().addResourceSetListener(dependencyListener);

        // restore the help view if needed
        new UIJob(EditorMessages.Editor_4) {

            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                try {
                    // The hint view is opened only when the preference asks for it and the page
                    // does not already show it; any failure is logged as a warning and the job
                    // still ends OK.
                    if (DiagramsEditorPlugin.getDefault().getPreferenceStore().getBoolean(
                            "com.velmetia.diagrams.editor.showContextSensitiveHelpMessages")
                            && getSite().getPage().findView("com.velmetia.umllab.hintView") == null) {
                        getSite().getPage().showView("com.velmetia.umllab.hintView"); // restore the help view
                    }
                } catch (Exception e) {
                    UmlLabLogger.getInstance().logWarning(EditorMessages.Editor_5, e);
                }
                return Status.OK_STATUS;
            }

        }.schedule();

        // Registered with the editor lifecycle here; dispose unregisters it first of all.
        EditorLifecycle.register(this);

        FeedbackDialog.markEditorOpened();

        // check for updates in the background
        new BundleJob(DiagramsEditorPlugin.getDefault(), "Check for UML Lab updates") { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // Model initialization runs in a background job; init does not wait for it to
                // finish.
                UmlLabPlugin.getInstance().initModels();
                return Status.OK_STATUS;
            }

        }.schedule();
    }

    /**
     * Tries three sources in turn: a URI adapter, an IFile adapter turned into an encoded platform
     * resource URI, and a URIEditorInput. For example, the file /proj/a.umlcd becomes
     * platform:/resource/proj/a.umlcd.
     */
    private URI getURI(IEditorInput input) {
        URI uri = input.getAdapter(URI.class);
        if (uri == null) {
            IFile file = input.getAdapter(IFile.class);
            if (file != null) {
                uri = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
            } else if (input instanceof URIEditorInput) {
                uri = ((URIEditorInput) input).getURI();
            }
            if (uri == null) {
                throw new IllegalArgumentException(String.format(EditorMessages.Editor_0, input.toString()));
            }
        }
        return uri;
    }

    /**
     * Overrides only to widen access from protected to public, so other classes that hold the
     * editor can reach its viewer.
     */
    @Override
    public GraphicalViewer getGraphicalViewer() {
        return super.getGraphicalViewer();
    }

    /**
     * Load the diagram and its UML model, repairing the diagram's model element if it has none.
     * 
     * @param diagramUri
     *            the URI of the diagram to open
     * @param progMon
     *            the progress monitor on which we indicate loading the model
     * @param info
     *            A <code>IAdaptable</code> (optional, can be <code>null</code>) providing information about the context
     *            in which the operation is executed.
     * @throws PartInitException
     *             if the diagram and its UML model cannot be loaded
     */
    private void loadModel(URI diagramUri, IProgressMonitor progMon, IAdaptable info) throws PartInitException {

        // Converted without a total, so each newChild(10) below reports against whatever amount
        // the caller's monitor had.
        final SubMonitor monitor = SubMonitor.convert(progMon);

        // The resource adapter is attached right after loading so that moving the file later
        // updates the input, and the registered EditorAdapter is then told which editor shows this
        // diagram.
        this.diagram = loadDiagram(diagramUri, monitor.newChild(10));
        this.diagram.eResource().eAdapters().add(resourceAdapter);
        ((EditorAdapter) EcoreUtil.getRegisteredAdapter(diagram,
                EditorAdapter.class)).setEditorPart(this);

        ModelSet loader = modelManager;

        // A null result means the diagram's model element is missing or is not a Package, and the
        // model manager is asked to find one.
        Package modelPackage = getModelPackage();
        if (modelPackage == null) {
            // determine which UML model the diagram belongs to
            modelPackage = loader.saveModelFor(diagram, monitor.newChild(10));
            if (modelPackage == null) {
                throw new PartInitException("Unable to load model for diagram " + diagramUri);
            } else {
                // we had to repair the loaded model; make sure to record this
                final org.eclipse.uml2.uml.Package finalPackage = modelPackage;
                try {
                    OperationExecutor.getInstance().runOperation(new UmlCommand<UmlCommand.UmlCommandArguments>("Repair model element", null) {

                        @Override
                        protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
                            DiagramEditor.this.diagram.setModelElement(finalPackage);
                            return Status.OK_STATUS;
                        }

                    }, monitor.newChild(10), null);
                } catch (OperationExecutor.OperationException e) {
                    throw new PartInitException(e.getStatus());
                }
            }

        }

        // Resolved before the stereotype adapter is attached, because the adapter goes on the
        // package's own resource and a proxy would have none.
        modelPackage = UmlLabPlugin.resolve(modelPackage);

        // register the model package stereotype revalidation
        this.modelAdapter = new StereotypeRevalidationAdapter(this);
        modelPackage.eResource().eAdapters().add(modelAdapter);

        // create the manager capturing the model/diagram relationships
        this.modelLayout = createModelLayout(diagram);

        // Called for its side effect: the first call creates the filter manager, adds its filters
        // and applies them, which needs the mapper created just before.
        getDiagramSync();

        // Must come last, since it fills the mapper created above and removes diagram objects
        // whose model elements are gone.
        resolveElements();
    }

    /**
     * Supplies a new empty diagram of the subclass's kind when the diagram file is missing or
     * empty.
     */
    protected abstract DiagramGraph getDiagramTemplate();

    protected abstract ToolInput<?> createToolProvider();

    /**
     * Loads the diagram file at the given URI.
     * 
     * @param diagramUri
     *            the URI to load
     * @param progMon
     *            the progress monitor on which we indicate loading the model
     * @return the loaded diagram
     * @throws PartInitException
     *             if the diagram cannot be loaded at the URI
     */
    private DiagramGraph loadDiagram(URI diagramUri, final IProgressMonitor progMon) throws PartInitException {
        // Looks the URI up in the shared resource set without loading, so an already loaded
        // diagram is found but nothing is read from disk here.
        ResourceSet rset = TransactionUtils.getEditingDomain().getResourceSet();
        Resource res = rset.getResource(diagramUri, false);

        // An already loaded resource is reused when its first root is a DiagramGraph, so a
        // diagram already present in the shared resource set is not loaded twice.
        if ((res != null) && res.isLoaded()) {
            // answer the diagram from the resource that we have already initialized
            EList<EObject> contents = res.getContents();
            if (contents.size() > 0) {
                EObject element = contents.get(0);
                if (element instanceof DiagramGraph) {
                    return (DiagramGraph) element;
                }
            }
        }

        // Attribute lookup is limited to length and read-only by ATTRIBUTE_FILTER; a converter
        // that cannot report an attribute leaves it out of the map, and the code below treats that
        // as null.
        URIConverter converter = rset.getURIConverter();

        Map<String, ?> props = converter.getAttributes(diagramUri, ATTRIBUTE_FILTER);
        Long length = (Long) props.get("length");
        Boolean readOnly = (Boolean) props.get("readOnly");

        // Loads only if the file exists and its length is unknown or non-zero. A missing or empty
        // file gets a new diagram from the template unless the path is read-only.
        if (converter.exists(diagramUri, null) && ((length == null) || (length.longValue() != 0L))) {
            // An existing file of unknown or non-zero length is loaded by the model manager. For
            // example, a file reporting length 0 is not loaded and falls through to the template,
            // while one reporting no length at all is loaded.
            return modelManager.loadDiagram(diagramUri, progMon);
        }
        // A null read-only flag counts as writable. The template goes into the resource already
        // registered under this URI if there is one, otherwise into a newly created resource;
        // nothing is written to disk until a save.
        if ((readOnly == null) || !readOnly.booleanValue()) {
            DiagramGraph newDiagram = getDiagramTemplate();
            ((res != null) ? res : rset.createResource(diagramUri)).getContents().add(newDiagram);
            return newDiagram;
        }

        // Reached only when the file is missing or empty and the location is read-only, so no
        // diagram can be loaded or created there.
        throw new PartInitException(
                MessageFormat.format("Unable to create diagram at {0}: path is read-only", DiagramUtils.uriToPath(diagramUri))); //$NON-NLS-1$
    }

    /**
     * Efficiently resolve all proxies in this diagram. And also remove elements which no longer have a model. Should be
     * called after each change that might cause proxies to be present.
     */
    private void resolveElements() {
        // Works in phases: collect the dependency resources named by the diagram's layouts, walk
        // all diagram contents, remove the collected objects after the walk, queue updates for
        // mapped properties, then process the mapper once.
        List<DiagramObject> contentsWithoutModel = new ArrayList<DiagramObject>();
        List<Property> properties = new ArrayList<Property>();

        List<Resource> deps = new ArrayList<Resource>();

        DiagramGraph nativeDiagram = getResolvedDiagram();
        // Each layout's location becomes a URI, but only resources already in the resource set are
        // used, since getResource is called without loading; a layout whose resource is not loaded
        // adds nothing.
        for (Iterator iter = nativeDiagram.getLayouts().iterator(); iter.hasNext();) {
            Positioned reference = (Positioned) iter.next();

            Resource dep = nativeDiagram.eResource().getResourceSet()
                    .getResource(ResourceUtils.toUri(reference.getLocation()), false);
            if (dep != null) {
                deps.add(dep);
            }
        }

        // Removals are collected and done after this loop because getAllContents walks the live
        // containment tree, and removing objects during the walk would break the iteration.
        for (Iterator<EObject> contents = nativeDiagram.eResource().getAllContents(); contents.hasNext();) {
            EObject next = contents.next();
            // The diagram root itself is not mapped or removed.
            if (next != nativeDiagram) {
                if (next instanceof DiagramObject) {
                    DiagramObject element = (DiagramObject) next;

                    // remove nodes that were hidden by the user
                    boolean resolveHidden = (((element instanceof DiagramNode) && !(element instanceof TextElement)));
                    // A null style counts as visible, so the object goes on to be mapped.
                    if (resolveHidden && (element.getStyle() != null) && !(element.getStyle().isVisible())) {
                        UmlLabLogger.getInstance().info(EditorMessages.Editor_6, element);
                        contentsWithoutModel.add(element);
                    } else {

                        // Three cases: no model element but a model reference is looked up by href
                        // and the result is stored even when null; no model element and no
                        // reference is left alone and not mapped; a model element that is still a
                        // proxy is treated as missing and removed.
                        EObject target = element.getModelElement();
                        if (target == null) {
                            if (element.getAbstractModelReference() != null) {
                                target = findElementByHref(deps, element.getAbstractModelReference());
                                element.setModelElement(target);

                                if (target == null) {
                                    UmlLabLogger.getInstance()
                                            .logWarning(
                                                    EditorMessages.Editor_7,
                                                    new MissingUmlElementException(element.toString()));
                                    contentsWithoutModel.add(element);
                                }
                            }
                        } else if (target.eIsProxy()) {
                            UmlLabLogger.getInstance()
                                    .logWarning(
                                            EditorMessages.Editor_8,
                                            new MissingUmlElementException(element.toString()));
                            contentsWithoutModel.add(element);
                            target = null;
                        }

                        if (target != null) {
                            // Each surviving object is registered in the mapper under its model
                            // element and its container, which is how later lookups such as
                            // findVisual find it.
                            modelLayout.addVisualMapping(target, element.eContainer(), element);
                            // Properties are queued after the walk so their updates run once every
                            // object is mapped.
                            if (target instanceof Property) {
                                properties.add((Property) target);
                            }
                        }
                    }
                }
            }
        }

        // Removal runs only after the walk has finished.
        for (DiagramObject elementToRemove : contentsWithoutModel) {
            elementToRemove.removeYou();
        }

        for (Property property : properties) {
            modelLayout.queueUpdate(property);
        }

        // Applies the queued updates now, so the mapper is idle again when the viewer is first
        // refreshed.
        modelLayout.process();
    }

    /**
     * Uses the part after the last '#' as an object id; for example, "model.uml#_a1" becomes
     * "_a1", which is looked up in the dependency resources with uniqueness enforced. When none
     * has it, the full href is resolved in the diagram's resource set without loading; a null href
     * gives null.
     */
    private EObject findElementByHref(List<Resource> deps, String href) {
        String uriID = href;

        if (uriID != null && uriID.indexOf('#') >= 0) {
            uriID = uriID.substring(uriID.lastIndexOf('#') + 1);
        }

        if (uriID != null) {
            EObject result = findEObject(deps, uriID, true);
            if (result == null) {
                ResourceSet resourceSet = getResolvedDiagram().eResource().getResourceSet();
                result = resourceSet.getEObject(URI.createURI(href), false);
            }
            return result;
        }
        return null;
    }

    /**
     * With ensureUnique true, a second resource answering the same id throws
     * IllegalStateException; with it false, the first match ends the loop. An empty list, or no
     * match, gives null.
     */
    private EObject findEObject(List<Resource> deps, String comparePath, boolean ensureUnique) {
        EObject result = null;
        for (Resource res : deps) {
            EObject obj = res.getEObject(comparePath);
            if (obj != null) {
                if (result != null) {
                    if (ensureUnique) {
                        throw new IllegalStateException(EditorMessages.Editor_9);
                    }
                } else {
                    result = obj;
                    if (!ensureUnique) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The page is created on first request; its match is added right after creation and dropped
     * again when the page is disposed.
     */
    protected IPropertySheetPage getPropertySheetPage() {
        if (propertySheet == null) {
            // The page works through the shared editing domain, so property changes run as
            // transactions on the same resources as the diagram.
            propertySheet = new TransactionalTabbedPropertySheetPage(TransactionUtils.getEditingDomain(), this) {
                @Override
                public void dispose() {
                    propertySheet = null;
                    refreshUndoMatches();
                    super.dispose();
                }
            };
            refreshUndoMatches();
        }
        return propertySheet;
    }

    /**
     * Built once and reused, so the action group and every adapter request share one context.
     */
    public CompositeUndoContext getOperationContext() {
        if (operationContext == null) {
            operationContext = createOperationContext();
        }
        return operationContext;
    }

    /**
     * Create the operation context used to manipulate operations for this editor.
     * 
     * @return default this editor's navigation context
     */
    protected CompositeUndoContext createOperationContext() {
        // Combines the base contexts, the diagram resource's context and a resource-set context
        // limited to resources whose root contents include a UML Package, so model edits made
        // elsewhere still show up in this editor's undo.
        CompositeUndoContext result = createBaseOperationContext();

        ResourceSet rset = editingDomain.getResourceSet();
        attachUndoContext(result);

        // only interested in operations on resources that contain UML packages
        result.addChild(new ResourceSetUndoContext(rset,
                new ResourceSetUndoContext.ResourceFilter() {

                    // Weak keys let entries vanish when a resource is collected. A cached answer
                    // is never checked again for a resource while it is still referenced.
                    private final Map<Resource, Object> resources = new WeakHashMap<Resource, Object>();

                    public boolean accepts(Resource resource) {

                        Object oracle = resources.size();

                        // cached result?
                        oracle = resources.get(resource);

                        if (oracle != null) {
                            // we've seen this resource before and know whether it is a UML model
                            return (oracle == LOADED_MARKER);
                        }

                        // An unloaded resource is answered false without caching, so it is checked
                        // again once loaded.
                        if (!resource.isLoaded()) {
                            // not loaded. We don't know whether it contains a Package
                            return false;
                        }

                        // Only root contents are examined; a Package nested below another root
                        // object does not count.
                        for (EObject next : resource.getContents()) {
                            if (next instanceof org.eclipse.uml2.uml.Package) {
                                // cache that this resource holds a UML package
                                resources.put(resource, LOADED_MARKER);
                                return true;
                            }
                        }

                        // no package at the root: cache the negative answer
                        resources.put(resource, UNLOADED_MARKER);
                        return false;
                    }
                }));

        return result;
    }

    /**
     * Create a general operation context for undoable operations to work using this editor.
     * 
     * @return a new base editor operation context
     */
    protected CompositeUndoContext createBaseOperationContext() {
        // The editor object's context matches operations tagged with the editor itself, and the
        // object undo context also matches the property sheet page through refreshUndoMatches.
        CompositeUndoContext result = new CompositeUndoContext();

        result.addChild(new ObjectUndoContext(this));
        result.addChild(getObjectUndoContext());

        return result;
    }

    /**
     * Attach the context's undo contexts to the editor undo stack.
     * 
     * @param context
     *            the operation context to populate
     */
    protected void attachUndoContext(CompositeUndoContext context) {
        // Adds the diagram resource's context only when neither context already matches the other,
        // so calling this twice for the same context adds it once; a null context adds nothing.
        IUndoContext di = getDiagramUndoContext();
        if ((di != null) && !context.matches(di) && !di.matches(context)) {
            context.addChild(di);
        }
    }

    /**
     * Obtain the editor's diagram's undo context.
     */
    protected IUndoContext getDiagramUndoContext() {
        // For a proxy diagram, the resource is found from the proxy URI without its fragment,
        // without loading; when no resource is found, or no diagram is set yet, no context is
        // returned.
        DiagramGraph diagram = getDiagram();

        if (diagram != null) {
            Resource diagramResource;
            if (diagram.eIsProxy()) {
                URI diagramURI = ((InternalEObject) diagram).eProxyURI().trimFragment();
                diagramResource = editingDomain.getResourceSet().getResource(diagramURI, false);
            } else {
                diagramResource = diagram.eResource();
            }

            if (diagramResource != null) {
                return new ResourceUndoContext(editingDomain, diagramResource);
            }
        }

        return null;
    }

    /**
     * Created with a null object; what it matches comes only from the property sheet match that
     * refreshUndoMatches adds.
     */
    public IUndoContext getObjectUndoContext() {
        if (objectUndoContext == null) {
            objectUndoContext = new ObjectUndoContext(null);
            refreshUndoMatches();
        }

        return objectUndoContext;
    }

    /**
     * Swaps the match for the previous property sheet for one for the current page, or removes it
     * when there is no page. Until the object undo context exists, it does nothing.
     */
    void refreshUndoMatches() {
        if (objectUndoContext == null) {
            return;
        }

        if (propertySheetUndoContext != null) {
            objectUndoContext.removeMatch(propertySheetUndoContext);
            propertySheetUndoContext = null;
        }

        if (propertySheet != null) {
            propertySheetUndoContext = new ObjectUndoContext(propertySheet);
            objectUndoContext.addMatch(propertySheetUndoContext);
        }
    }

    /**
     * Requires the root edit part, whose LayerManager is read from the registry. When first called
     * from configureGraphicalViewer the diagram contents are not set yet, so a shortest-path
     * preference finds no root figure and gets a bendpoint router until a later call; an unknown
     * preference value gets the null router, which draws straight lines.
     */
    protected void configureConnectionRouter(final GraphicalViewer viewer) {

        // get connection layer
        LayerManager manager = (LayerManager) viewer.getEditPartRegistry().get(LayerManager.ID);
        ConnectionLayer layer = (ConnectionLayer) manager.getLayer(LayerConstants.CONNECTION_LAYER);

        String preference = LayoutPlugin.getInstance()
                .getPreferenceStore().getString("com.velmetia.diagrams.layout.ConnectionRouterPreference");

        if (preference.equals("com.velmetia.diagrams.layout.GlobalManhattanRouter")) {
            layer.setConnectionRouter(new RectilinearRouter());

        } else if (preference.equals("com.velmetia.diagrams.layout.GlobalBendpointRouter")) {
            layer.setConnectionRouter(new BendpointConnectionRouter());

        } else if (preference.equals("com.velmetia.diagrams.layout.GlobalShortestPathRouter")) {
            IFigure rootFigure = getRootFigure();
            if (rootFigure != null) {
                layer.setConnectionRouter(new ShortestPathConnectionRouter(rootFigure));
            } else {
                layer.setConnectionRouter(new BendpointConnectionRouter());
            }
        } else {
            layer.setConnectionRouter(ConnectionRouter.NULL);
        }

    }

    /**
     * Returns the figure of the diagram's edit part, or null while the viewer has no contents.
     */
    private IFigure getRootFigure() {
        Object object = getGraphicalViewer().getEditPartRegistry().get(getResolvedDiagram());
        if (object != null) {
            return ((GraphicalEditPart) object).getFigure();
        }
        return null;
    }

    /**
     * Obtain the editor's diagram.
     * 
     * @return the diagram presented by this editor
     */
    public DiagramGraph getDiagram() {
        // May still be a proxy, and is null before loadModel has run; getResolvedDiagram and
        // getDiagramSafe resolve it.
        return diagram;
    }

    /**
     * Obtain the editor's diagram document, ensuring that it is resolved (not a proxy).
     * 
     * @return the diagram presented by this editor, or {@code null} if it could not be resolved
     * 
     * @throws InterruptedException
     *             on interruption while waiting for the diagram to be loaded from its file
     * @see #getResolvedDiagram()
     */
    public DiagramGraph getDiagramSafe() throws InterruptedException {
        // A proxy is resolved inside a transaction through the runner, for callers that are not on
        // the UI thread; a non-proxy or null diagram is returned directly.
        final DiagramGraph result = getDiagram();

        if ((result != null) && result.eIsProxy()) {
            return (DiagramGraph) ModelUiRunner.callInTransaction(new SafeRunnable.ResultRunnable<Object>() {

                public DiagramGraph resolveDiagram() {
                    return getResolvedDiagram();
                }

                public Object calculate() {
                    return resolveDiagram();
                }
            });
        }

        return result;
    }

    /**
     * Obtain the editor's diagram, ensuring that it is a resolved model element for the UI thread.
     * 
     * @return the diagram presented by this editor
     * @see #getDiagramSafe()
     */
    public DiagramGraph getResolvedDiagram() {
        // Resolving replaces the field, so later calls to getDiagram also return the resolved
        // object.
        DiagramGraph result = getDiagram();

        if ((result != null) && result.eIsProxy()) {
            diagram = (DiagramGraph) UmlLabPlugin.resolve((EObject) result);
            result = diagram;
        }

        return result;
    }

    protected DiagramMapper createModelLayout(DiagramGraph diagram) {
        // The mapper implementation is chosen by the subclass's diagram kind.
        return MappingPlugin.getDefault().createMapper(getDiagramKind(), diagram);
    }

    protected abstract String getDiagramKind();

    /**
     * Created on first use; dispose disposes it and sets the field to null.
     */
    public ActionGroup getActionGroup() {
        if (actionGroup == null) {
            actionGroup = createActionGroup();
        }

        return actionGroup;
    }

    private ActionGroup createActionGroup() {
        // The false argument leaves history pruning off for this action group.
        return new UndoRedoActionGroup(getSite(), (IUndoContext) getOperationContext(), false);
    }

    /**
     * Get the top-level package of the UML model presented in this editor, if any.
     * 
     * @return the editor's model package, or {@code null} if it could not be found
     */
    protected Package getModelPackage() {
        // Only a Package counts as the model; any other model element, or none, gives null.
        EObject root = getResolvedDiagram().getModelElement();
        if (root instanceof Package) {
            return (Package) root;
        }
        return null;
    }

    /**
     * Returns at once when the viewer or its control is missing or disposed. Otherwise the refresh
     * command runs in a read transaction on the viewer's display, the control is checked again
     * there because it may be disposed by then, and failures are logged as warnings.
     */
    public void refresh() {
        final GraphicalViewer graphicalViewer = getGraphicalViewer();

        if ((graphicalViewer == null) || (graphicalViewer.getControl() == null)
                || graphicalViewer.getControl().isDisposed()) {
            return;
        }

        // Callers are expected to have processed the mapper first, as RefreshJob does; this is
        // checked only when assertions are enabled.
        assert this.modelLayout.isIdle();

        Display display = graphicalViewer.getControl().getDisplay();
        ModelUiRunner.runReadOnDisplay(new Runnable() {

            public void run() {
                Control control = getGraphicalControl();
                if ((control != null) && !control.isDisposed()) {
                    new RefreshDiagramCommand(DiagramEditor.this, false).execute();
                }
            }
        },
                display,
                new ExceptionHandler() {
                    public void handleException(Exception exception) {
                        StatusLog
                                .getCurrent()
                                .log(new Status(
                                        IStatus.WARNING,
                                        "com.velmetia.diagrams.editor",
                                        "Problem refreshing diagram", exception)); //$NON-NLS-1$
                    }
                });

    }

    /**
     * Get the top-level package of the UML model presented in this editor. If it is a proxy, the resolved package is
     * set as the diagram's model element.
     * 
     * @return the editor's model package, or {@code null} if it could not be found
     * @see #getModelPackage()
     */
    public Package getResolvedPackage() {
        // A proxy package is resolved and written back as the diagram's model element, so later
        // getModelPackage calls return the resolved package.
        Package result = getModelPackage();

        if ((result != null) && result.eIsProxy()) {
            result = UmlLabPlugin.resolve(result);
            setModelPackage(result);
        }

        return result;
    }

    private void setModelPackage(Package package_) {
        getResolvedDiagram().setModelElement(package_);
    }

    /**
     * Same as getModelPackage: the package may still be a proxy.
     */
    public Package getPackage() {

        return getModelPackage();
    }

    /**
     * Null or no arguments clear the override; otherwise the viewer's getSelection reports these
     * objects instead of the selected edit parts until the next setSelection on the viewer.
     */
    public void setSelectionObjects(Object... objects) {
        if ((objects == null) || (objects.length == 0)) {
            selection = null;
        } else {
            selection = new StructuredSelection(objects);
        }
    }

    public ISelection getSelectionObjects() {
        return selection;
    }

    /**
     * Teardown order: wait for this editor's jobs, capture undo contexts, detach model adapters
     * and listeners, dispose the mapper and unload the diagram, then remove preference listeners,
     * the property sheet, the command stack, the context cache, undo history and actions.
     */
    @Override
    public void dispose() {
        EditorLifecycle.unregister(this);
        // Budget of 200 ms, polled in 50 ms sleeps. Jobs are found by the family this, that is
        // jobs whose belongsTo(this) is true. For example, one running job that refuses
        // cancellation makes the loop sleep about four times before dispose goes on anyway.
        final int maxDelay = 200;

        // make sure that all jobs for this editor are done
        boolean done = false;
        long delay = maxDelay;
        while (!done && (delay > 0)) { // maxDelay ms max delay
            Job[] jobs = Job.getJobManager().find(this);
            done = jobs.length == 0;
            for (int i = 0; i < jobs.length; i++) {
                // done becomes true once any found job accepts cancellation, or when no job is
                // found at all.
                done |= jobs[i].cancel();
            }

            if (!done && (delay > 0)) {
                // give the jobs a chance to do their thing
                long time = System.currentTimeMillis();
                try {
                    Thread.sleep(50);
                    delay -= System.currentTimeMillis() - time;
                } catch (InterruptedException e) {
                    // An interrupt ends the wait at once by making the remaining budget negative.
                    delay = -1L;
                }
            }
        }

        // Captured before teardown, since both contexts need the editor and the diagram resource
        // that the steps below remove; they are used at the end to clear undo history.
        final CompositeUndoContext context = createBaseOperationContext();
        final IUndoContext diagramUndoContext = getDiagramUndoContext();

        // The stereotype adapter is disposed in every case, but it is removed from the package
        // resource only when diagram and package are both resolved.
        if (this.modelAdapter != null) {
            this.modelAdapter.dispose();
        }

        Package model;
        // Both adapters are removed only when the diagram and its package are real objects with
        // resources; proxies would have no resource to remove from.
        if ((this.diagram != null) && !this.diagram.eIsProxy()
        && (model = getModelPackage()) != null && !model.eIsProxy()) {

            model.eResource().eAdapters().remove(this.modelAdapter);
            this.diagram.eResource().eAdapters().remove(this.resourceAdapter);
        }

        this.modelAdapter = null;

        // Both resource-set listeners are removed before unloading, so the unload does not
        // schedule refresh jobs for this editor.
        TransactionUtils.getEditingDomain().removeResourceSetListener(this.dependencyListener);
        this.dependencyListener = null;

        TransactionUtils.getEditingDomain().removeResourceSetListener(this.resourceSetListener);

        // Headless, the mapper is disposed and the diagram unloaded directly; in the UI both
        // happen inside an EMF operation that opens a write transaction on the editing domain.
        if (TransactionUtils.headless) {
            if (this.modelLayout != null) {
                this.modelLayout.dispose();
            }
            this.modelManager.unloadDiagram(this.diagram);
        } else {
            // Checks the mapper and diagram for null because init may have failed before loading
            // them.
            final AbstractEMFOperation closeOperation = new AbstractEMFOperation(this.editingDomain, "Close Editor") {

                @Override
                protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
                    if (DiagramEditor.this.modelLayout != null) {
                        DiagramEditor.this.modelLayout.dispose();
                    }

                    if (DiagramEditor.this.diagram != null) {
                        DiagramEditor.this.modelManager.unloadDiagram(DiagramEditor.this.diagram);
                    }

                    return Status.OK_STATUS;
                }
            };

            // Runs the close operation synchronously in its own write transaction (inside the read
            // transaction of ModelUiRunner.runInTransaction it could not start, and the diagram
            // stayed loaded).
            try {
                // The site is passed as the operation's info; a failed close is logged and the
                // rest of dispose continues.
                closeOperation.execute(new NullProgressMonitor(), getSite());
            } catch (ExecutionException e) {
                UmlLabLogger.getInstance().log("Error disposing diagram: %s", e, e.getMessage());
            }
        }

        // Removed from both stores it was registered on in init.
        DiagramsEditorPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(preferenceListener);
        LayoutPlugin.getInstance().getPreferenceStore().removePropertyChangeListener(preferenceListener);

        if (propertySheet != null) {
            propertySheet.dispose();
        }

        // A non-null forwarder means init reached the command stack setup; the listeners are
        // removed before the stack is disposed.
        if (commandStackForwarder != null) {
            CommandStack commandStack = getEditDomain().getCommandStack();
            commandStack.removeCommandStackEventListener(commandStackForwarder);
            commandStack.removeCommandStackListener(commandStackForwarder);
            commandStack.dispose();
            commandStackForwarder = null;
        }

        if (contextManager != null) {
            contextManager.clear();
            contextManager = null;
        }

        // Removes undo and redo operations of the base context and flushes the context, so the
        // history keeps nothing for this editor.
        OperationExecutor.getInstance().getOperationHistory().dispose(context, true, true, true);

        // The diagram resource's operations are cleared as well, since the diagram is unloaded.
        if (diagramUndoContext != null) {
            OperationExecutor.getInstance().getOperationHistory().dispose(diagramUndoContext, true, true, true);
        }

        // Disposes the action group and forgets it, so its handlers stop tracking the operation
        // context.
        getActionGroup().dispose();
        actionGroup = null;

        // now we can really dispose
        super.dispose();
    }

    /**
     * Get the context manager that controls the activation of appropriate contexts for this editor.
     * 
     * @return the context manager
     */
    public ConstraintStyleCache getContextManager() {
        return contextManager;
    }

    /**
     * Obtain the object responsible for creating and managing filters to synchronize diagram element selection with the
     * model elements selected in the Model Explorer.
     */
    protected final FilterManager getDiagramSync() {
        // Filters are added before applyFilters so that the first application already includes all
        // of them.
        if (diagramSync == null) {
            diagramSync = new FilterManager(this);
            configureSync(diagramSync);
            diagramSync.applyFilters();
        }

        return diagramSync;
    }

    /**
     * Configure the diagram sync manager by assigning filters. The package and classifier filters are assigned here.
     * Subclasses may add more filters.
     */
    protected void configureSync(FilterManager manager) {
        // Adds the comment-icon and stereotype filters; an override that does not call this loses
        // both.
        manager.addFilter(new CommentIconsFilter());
        manager.addFilter(new StereotypeFilter());
    }

    public DiagramMapper getLayout() {
        return modelLayout;
    }

    /**
     * Fetched once from the shared utility and cached for later calls.
     */
    public AdapterFactory getAdapterFactory() {
        if (adapterFactory == null) {
            adapterFactory = UmlLabUtil.getInstance().getAdapterFactory();
        }
        return adapterFactory;
    }

    /**
     * The marker's location is looked up as a qualified name by two searches whose results are
     * merged in order without duplicates. If more than one element matches, those shown in this
     * diagram are preferred when there are any; the first is revealed and all are selected. Any
     * exception, for example a non-string location, is logged.
     */
    public void gotoMarker(IMarker marker) {
        try {
            String location = (String) marker.getAttribute(IMarker.LOCATION);

            // use the resource set of the diagram, falling back to the shared one
            Resource modelRes = getResolvedDiagram().eResource();
            // Falls back to the shared resource set when the diagram has no resource.
            ResourceSet resourceSet = (modelRes != null) ? modelRes.getResourceSet() : null;
            if (resourceSet == null) {
                resourceSet = TransactionUtils.getEditingDomain().getResourceSet();
            }
            Collection<? extends Element> elements = UMLUtil.findNamedElements(resourceSet, location);

            Collection<? extends Element> otherElements = UmlLabUtil.findElements(resourceSet, location);

            Set<Element> set = new LinkedHashSet<Element>();
            set.addAll(elements);
            set.addAll(otherElements);

            // prefer the elements that are displayed in this diagram
            if (set.size() > 1) {
                Set<Element> alternate = new LinkedHashSet<Element>();
                for (Element element : set) {
                    if (DiagramUtils.isDisplayedFor(this, element)) {
                        alternate.add(element);
                    }
                }
                if (alternate.size() > 0) {
                    set = alternate;
                }
            }

            if (!set.isEmpty()) {
                revealElement(set.iterator().next());
                DiagramUtils.selectEditParts(this, set, true, true);
            }
        } catch (Exception e) {
            UmlLabLogger.getInstance().log("", e); //$NON-NLS-1$
        }
    }

    /**
     * Reveal the first model element with the given name.
     */

    public void selectByName(String elementName) {
        // Searches only the package's own resource and reveals the first match; a missing package,
        // a null name or no match does nothing.
        final Package package_ = getModelPackage();
        if ((package_ == null) || (elementName == null)) {
            return;
        }

        Collection<? extends NamedElement> namedElements = UMLUtil.findNamedElements(package_.eResource(), elementName);

        if ((namedElements != null) && !namedElements.isEmpty()) {
            NamedElement namedElement = namedElements.iterator().next();
            revealElement(namedElement);
        }
    }

    /**
     * An element not yet shown is inserted through the GEF command stack, which makes the
     * insertion undoable and marks the editor dirty. If the lookup then yields nothing, or the
     * model element itself, the element is looked for inside its owner's visual; the edit part
     * found is scrolled into view and selected.
     */
    public void revealElement(Element element) {
        if (element == null) {
            return;
        }
        Object diagramElement;
        if (DiagramUtils.isDisplayedAs(this, element, true, DiagramObject.class)) {
            diagramElement = getLayout().findVisual(element, DiagramObject.class);
        } else {
            // need to execute this so the diagram shows the element
            getEditDomain().getCommandStack().execute(new InsertIntoDiagramCommand(this, element));

            diagramElement = getLayout().findExisting(element, null);
        }
        if ((diagramElement == null) || (diagramElement == element)) {
            // fall back to the element shown inside its owner
            diagramElement = getLayout().findExisting(element.getOwner(), null);
            diagramElement = getLayout().findExisting(element, diagramElement);

        }
        Object part = getGraphicalViewer().getEditPartRegistry().get(diagramElement);
        if (part instanceof EditPart) {
            EditPart editPart = (EditPart) part;
            getGraphicalViewer().reveal(editPart);
            getGraphicalViewer().select(editPart);
        }
    }

    /**
     * When false, selection changes in the viewer no longer bring parts to the front.
     */
    public boolean isSelectionEnabled() {
        return this.selectionEnabled;
    }

    public void setSelectionEnabled(boolean value) {
        this.selectionEnabled = value;
    }

    /**
     * Before saving, a ValidationAdapter is attached to the diagram resource unless one is already
     * found through the matcher for this editor, so each save validates once. The package and the
     * diagram are then saved together.
     */
    private void saveModel(IProgressMonitor monitor) {
        SubMonitor subMonitor = SubMonitor.convert(monitor, EditorMessages.Editor_12, 100);
        DiagramGraph diagram = getResolvedDiagram();

        Resource diagramResource = diagram.eResource();
        if (!(EcoreUtil.getExistingAdapter(diagramResource,
                new SaveableMatcher(this, SaveParticipant.class)) instanceof ValidationAdapter)) {
            ValidationAdapter adapter = new ValidationAdapter();
            diagramResource.eAdapters().add(adapter);
        }

        modelManager.saveObjects(subMonitor, new EObject[] { getResolvedPackage(), diagram });
    }

    /**
     * Returning false disables the workbench Save As; doSaveAs is still reached from doSave when
     * the diagram resource has no URI.
     */
    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * Uses the status line's progress monitor for the save.
     */
    public void doSaveAs() {
        doSaveAs(getStatusLineManager().getProgressMonitor());
    }

    protected IStatusLineManager getStatusLineManager() {
        return getEditorSite().getActionBars().getStatusLineManager();
    }

    /**
     * Suggests a file name in the dialog. Without a diagram file, the name comes from the diagram
     * URI, or from the model URI with ".uml" replaced; for example, model shop.uml gives
     * shop.umlcd in the model file's folder. A cancelled dialog marks the monitor cancelled and
     * saves nothing.
     */
    protected void doSaveAs(IProgressMonitor progMonitor) {
        Resource diagramResource = this.diagram.eResource();
        EObject modelElement = this.diagram.getModelElement();
        Resource modelResource = (modelElement == null) ? null : modelElement.eResource();
        // Files are looked up only for resources that have a URI.
        IFile diagramFile = (diagramResource.getURI() == null) ? null : ResourceUtils.getFileOf(diagramResource);
        IFile modelFile = ((modelResource != null) && (modelResource.getURI() != null)) ? ResourceUtils
                .getFileOf(modelResource) : null;

        // always save as a diagram
        Shell shell = getSite().getShell();
        final SaveAsDialog dialog = new SaveAsDialog(shell);

        if (diagramFile == null) {
            String name = null;

            URI diagramURI = diagramResource.getURI();
            if (diagramURI != null) {
                name = diagramURI.lastSegment();
            } else if (modelResource != null) {
                URI modelURI = modelResource.getURI();
                if (modelURI != null) {
                    // remove the .uml extension and add .umlcd extension
                    name = modelURI.lastSegment();
                    if (name.endsWith(".uml")) {
                        name = name.substring(0, name.length()
                                - ".uml".length());
                    }
                }
            }

            // Adds the diagram extension when it is missing; a null name stays null.
            if ((name != null) && !name.endsWith(".umlcd")) {
                name = name + ".umlcd";
            }

            if (modelFile != null) {
                dialog.setOriginalFile(modelFile.getParent().getFile(new org.eclipse.core.runtime.Path(name)));
            } else {
                dialog.setOriginalName(name);
            }
        } else {
            dialog.setOriginalFile(diagramFile);
        }

        dialog.open();

        // The dialog answers a workspace full path, which is turned into an encoded platform
        // resource URI.
        IPath modelPath = dialog.getResult();
        if (modelPath == null) {
            if (progMonitor != null) {
                progMonitor.setCanceled(true);
            }

            return;
        }

        final URI newUri = URI.createPlatformResourceURI(modelPath.toString(), true);
        saveToUri(newUri, progMonitor);
    }

    /**
     * Save the diagram under the given URI, moving its resource there if the URI differs from the current one.
     * 
     * @param newUri
     *            the URI to save the diagram to
     */
    protected void saveToUri(final URI newUri, final IProgressMonitor monitor) {

        // A URI equal to the current one, directly or after normalization, is a plain save.
        // Otherwise the resource is moved to the new URI inside an operation and then saved;
        // operation failures are rethrown unchecked.
        Resource diagramResource = this.diagram.eResource();
        final ResourceSet resourceSet = diagramResource.getResourceSet();

        URIConverter converter = (resourceSet == null) ? null : resourceSet.getURIConverter();
        URI oldUri = diagramResource.getURI();

        if (newUri.equals(oldUri) || ((converter != null)
                && converter.normalize(newUri).equals(converter.normalize(oldUri)))) {
            // same name
            doSave(monitor);
            return;
        }

        // need to change the current name
        try {
            OperationExecutor.getInstance().runOperation(
                    new UmlCommand<UmlCommand.UmlCommandArguments>(EditorMessages.Editor_18, null) {

                        @Override
                        protected IStatus doExecute(IProgressMonitor monitor2, IAdaptable info) {

                            // Drops the cached URI-to-resource mapping so the old URI no longer
                            // finds the moved resource.
                            if (resourceSet instanceof ResourceSetImpl) {
                                ((ResourceSetImpl) resourceSet).getURIResourceMap().values().remove(diagramResource);
                            }
                            resourceSet.getResources().remove(diagramResource);
                            // The resource is removed, renamed and added again, so the resource
                            // set registers it under the new URI.
                            diagramResource.setURI(newUri);
                            resourceSet.getResources().add(diagramResource);
                            // keep an empty resource under the old URI
                            resourceSet.createResource(oldUri);

                            doSave(monitor2);

                            return Status.OK_STATUS;
                        }

                    }, monitor, null);
        } catch (OperationExecutor.OperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void doSave(IProgressMonitor progMonitor) {
        // Without a resource or URI there is no place to save, so the call becomes a Save As.
        if (this.diagram.eResource() == null || this.diagram.eResource().getURI() == null) {
            // nowhere to do the save, so, this becomes a Save As
            doSaveAs(progMonitor);
            return;
        }

        try {

            // Runs saveModel as an operation with no access mode and no scheduling rule.
            UmlCommand saveOperation = new UmlCommand<UmlCommand.UmlCommandArguments>(EditorMessages.Editor_18, null) {

                @Override
                protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
                    saveModel(SubMonitor.convert(monitor));

                    return Status.OK_STATUS;
                }

                // A save operation: it opens no transaction of its own, since saving the
                // resources runs its own write and read transactions.
                @Override
                protected AccessMode defaultAccessMode() {
                    return UmlCommand.AccessMode.NONE;
                }

                @Override
                public ISchedulingRule getSchedulingRule() throws CoreException {
                    return null;
                }

                // A save is no step to undo: it takes none of the undo contexts that the command
                // stack hands it (those of the resources its repair and save touched), so the
                // history doesn't keep it, and Undo after a save undoes the last edit.
                @Override
                public void addContext(IUndoContext context) {
                }
            };

            IStatus status;
            // Under an existing rule the operation runs directly on this thread; otherwise it is
            // delegated through the executor.
            if (Job.getJobManager().currentRule() != null) {
                // already running under a scheduling rule: execute directly
                status = OperationExecutor.getInstance().runOperation(saveOperation, progMonitor,
                        StatusLog.getCurrent());
            } else {
                status = OperationExecutor.getInstance()
                        .runDelegated(saveOperation, StatusLog.getCurrent(), null);
            }

            // A cancelled save returns before the save location is marked, so the editor stays
            // dirty.
            if (status.getSeverity() == IStatus.CANCEL) {
                // the save was canceled
                progMonitor.setCanceled(true);
                return;
            }
        } catch (OperationExecutor.OperationException e) {
            throw new RuntimeException(e);
        }

        // saving is done
        getCommandStack().markSaveLocation();
        ((BasicCommandStack) editingDomain.getCommandStack()).saveIsDone();

        // the dirty state has changed
        firePropertyChange(IEditorPart.PROP_DIRTY);

        // Reached only after a successful save has marked both command stacks as saved and the
        // dirty event has fired.
        progMonitor.done();
    }

    /**
     * Only selected model-element edit parts contribute, each with its UML element; other parts
     * are left out, and the context has no input.
     */
    public ShowInContext getShowInContext() {
        List elements = getGraphicalViewer().getSelectedEditParts();
        List selection = new ArrayList();
        for (EditPart compartment : (List<EditPart>) elements) {
            if (compartment instanceof AbstractModelElementEditPart) {
                selection.add(((AbstractModelElementEditPart) compartment).getUmlElement());
            }
        }
        return new ShowInContext(null, new StructuredSelection(selection));
    }

    /**
     * Reveals only the first Element or model-element edit part in the selection and returns true;
     * anything else, or a selection that is not structured, gives false.
     */
    public boolean show(ShowInContext context) {
        ISelection sel = context.getSelection();
        if (sel instanceof StructuredSelection) {
            for (Iterator iterator = ((StructuredSelection) sel).iterator(); iterator.hasNext();) {
                Object object = iterator.next();
                if (object instanceof Element) {
                    revealElement((Element) object);
                    // reveal only the first
                    return true;
                } else if (object instanceof AbstractModelElementEditPart) {
                    AbstractModelElementEditPart part = (AbstractModelElementEditPart) object;
                    revealElement(part.getUmlElement());
                    // reveal only the first
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Whether this editor can consume the elements inside the resource with its path.
     * 
     * @return whether the path denotes the resource of this editor's model
     */
    public boolean isEditorFor(String modelPath) {
        // Compares the model package's resource URI, or a proxy's URI, with the given path. With a
        // platform resource URI the path is encoded as one; for example, /proj/model.uml becomes
        // platform:/resource/proj/model.uml. The package URI loses its query and fragment, and if
        // the two URIs differ they are compared again after normalization; errors are logged and
        // give false.
        Package package_ = getModelPackage();
        if (package_ != null) {
            try {
                URI uri;
                URIConverter converter;
                if (package_.eIsProxy()) {
                    uri = ((InternalEObject) package_).eProxyURI();
                    converter = TransactionUtils.getEditingDomain().getResourceSet().getURIConverter();
                } else {
                    Resource resource = package_.eResource();
                    uri = resource.getURI();
                    converter = resource.getResourceSet().getURIConverter();
                }
                if (uri == null) {
                    return false;
                }

                URI otherURI;
                // When the package URI is a platform resource URI, modelPath becomes an encoded
                // platform resource URI; otherwise it is parsed as a URI as it is.
                if (uri.isPlatformResource()) {
                    otherURI = URI.createPlatformResourceURI(modelPath, true);
                } else {
                    otherURI = URI.createURI(modelPath);
                }

                uri = uri.trimQuery().trimFragment();

                if (uri.equals(otherURI)) {
                    return true;
                }
                // see if there are equivalent
                URI uri0 = converter.normalize(uri);
                URI uri1 = converter.normalize(otherURI);
                return uri0.equals(uri1);
            } catch (Exception e) {
                UmlLabLogger.getInstance().log("Failed to tell if the given path points to this editor's model", e); //$NON-NLS-1$
            }
        }

        return false;
    }

    @Override
    protected void createActions() {
        // The default actions are created first, then print, image export and delete are added to
        // the registry.
        super.createActions();

        getActionRegistry().registerAction(new PrintDiagramAction(this));
        getActionRegistry().registerAction(new ExportDiagramImageAction(this));
        getActionRegistry().registerAction(new DeleteElementAction((IWorkbenchPart) this));
    }

    @Override
    protected PaletteViewerProvider createPaletteViewerProvider() {
        // A tool picked from a palette toolbar becomes the palette's default entry, the tool the
        // palette returns to when an active tool is done. The license listener greys out all
        // entries while no license is present.
        return new PaletteViewerProvider(getEditDomain()) {
            @Override
            public PaletteViewer createPaletteViewer(Composite parent) {
                final PaletteViewer paletteViewer = super.createPaletteViewer(parent);
                paletteViewer.addPaletteListener(new PaletteListener() {
                    @Override
                    public void activeToolChanged(PaletteViewer viewer, ToolEntry activeTool) {
                        // a tool chosen from a palette toolbar becomes the default entry
                        if (activeTool.getParent() instanceof PaletteToolbar) {
                            paletteViewer.getPaletteRoot().setDefaultEntry(activeTool);
                        }
                    }

                });
                // The listener registers itself with the license manager in its constructor, so no
                // reference is kept here.
                new PaletteLicenseListener(paletteViewer);
                return paletteViewer;
            }
        };
    }

    /**
     * Answers the editor's own services by exact type. A ToolInput is only answered from the first
     * element of a selection override and otherwise null, without asking the superclass; all other
     * types go to the superclass.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public Object getAdapter(Class type) {
        if (type == IPropertySheetPage.class) {
            return getPropertySheetPage();
        }

        if (type == AdapterFactory.class) {
            return getAdapterFactory();
        }

        if (type == IContentOutlinePage.class) {
            return getOutlinePage();
        }

        if (type == EditDomain.class) {
            return getEditDomain();
        }

        if (type == IUndoContext.class) {
            return getOperationContext();
        }

        if (type == ZoomManager.class) {
            // GEF keeps the ZoomManager as a viewer property keyed by its class name.
            return getGraphicalViewer().getProperty(ZoomManager.class.toString());
        }

        if (type == ConstraintStyleCache.class) {
            return getContextManager();
        }

        if (type == FilterManager.class) {
            return getDiagramSync();
        }

        if (type == HintProvider.class) {
            return getPaletteHelper();
        }

        // The viewer, with its overridden getSelection, is the editor's selection provider.
        if (type == ISelectionProvider.class) {
            return getGraphicalViewer();
        }

        if (type == DiagramGraph.class) {
            return getResolvedDiagram();
        }

        if (type == ToolInput.class) {
            if (selection instanceof IStructuredSelection) {
                Object first = ((IStructuredSelection) selection)
                        .getFirstElement();
                if (first instanceof ToolInput) {
                    return first;
                }
            }

            return null;
        }

        return super.getAdapter(type);
    }

    /**
     * Obtain the helper for showing quick help for palette entries.
     */
    private HintProvider getPaletteHelper() {
        // Created on first use by the subclass's factory method.
        if (paletteHelper == null) {
            paletteHelper = createPaletteHelper();
        }

        return paletteHelper;
    }

    /**
     * Create the helper to present the palette help.
     * 
     * @return the palette help provider
     */
    protected abstract HintProvider createPaletteHelper();

    /**
     * Built on first use; the cast requires the root set in configureGraphicalViewer to be a
     * ScalableFreeformRootEditPart.
     */
    private IContentOutlinePage getOutlinePage() {
        if (outlinePage == null) {
            outlinePage = new ThumbnailOutlinePage(
                    (ScalableFreeformRootEditPart) getGraphicalViewer().getRootEditPart());
        }

        return outlinePage;
    }

    /**
     * Retrieves the historical auto-completion entries.
     */
    public ProposalHistory getHistory() {
        return historyStore;
    }

    /**
     * Discard the proposal history.
     */
    public void clearHistory() {
        // Null-checked because the history is only created in init.
        if (historyStore != null) {
            historyStore.clear();
        }
    }

    /**
     * Hook for subclasses, called while the graphical viewer is being configured.
     */
    protected void onEditorReady() {
        // nothing by default
    }

    /**
     * Customize the palette root model with customizable content for this diagram type.
     * 
     * @return the palette customized for this diagram type
     */
    protected PaletteRootWithEntries getPaletteRootModel() {
        // The palette comes from the editor support, which is created on first use.
        return getEditorSupport().createPalette();
    }

    /**
     * Get the editor support for this diagram type.
     * 
     * @return the editor support
     */
    public PaletteBuilder getEditorSupport() {
        // Created once by the subclass and reused for every palette request.
        if (editorSupport == null) {
            editorSupport = createEditorSupport();
        }

        return editorSupport;
    }

    /**
     * Create the editor support for this type of diagram.
     * 
     * @return the editor support
     */
    protected abstract PaletteBuilder createEditorSupport();

    /**
     * Creates a viewer that reports the editor's selection of model elements, if one is set.
     */
    @Override
    protected void createGraphicalViewer(Composite parent) {
        // getSelection reports the selection override when one is set, otherwise the selected edit
        // parts; setSelection clears the override first, so later reads reflect the viewer again.
        // The setup steps that follow run in the order the superclass uses, with contents set
        // last.
        GraphicalViewer viewer = new ScrollingGraphicalViewer() {

            @Override
            public ISelection getSelection() {
                ISelection current;
                if (getSelectionObjects() != null) {
                    current = getSelectionObjects();
                } else {
                    current = super.getSelection();
                }
                return current;
            }

            @Override
            public void setSelection(ISelection selection) {
                // Clears the override only when one exists.
                if (DiagramEditor.this.selection != null) {
                    setSelectionObjects();
                }
                super.setSelection(selection);
            }

        };
        // configureGraphicalViewer must run before initializeGraphicalViewer, so the root, factory
        // and router are in place when the contents create edit parts.
        viewer.createControl(parent);
        setGraphicalViewer(viewer);
        configureGraphicalViewer();
        hookGraphicalViewer();
        initializeGraphicalViewer();
    }

    /**
     * Sets the resolved diagram as the contents of the graphical viewer.
     */
    protected void initializeGraphicalViewer() {
        // Setting the contents makes the edit part factory build the part tree for the resolved
        // diagram.
        DiagramGraph diagram = getResolvedDiagram();

        GraphicalViewer viewer = getGraphicalViewer();
        viewer.setContents(diagram);
    }

    /**
     * The site id identifies this editor to the tabbed property sheet.
     */
    public String getContributorId() {
        return getSite().getId();
    }

    public abstract String getPluginID();

    /**
     * A proxy diagram gives no saveables. Otherwise only the diagram's resource is asked for a
     * Saveable, so the result holds at most one.
     */
    public Saveable[] getSaveables() {
        if (!diagram.eIsProxy()) {
            List<Saveable> result = new ArrayList<Saveable>(2);

            collectSaveables(diagram, result);

            return result.toArray(new Saveable[result.size()]);
        }

        return EMPTY_SAVEABLES;
    }

    /**
     * For the diagram, the SaveableMatcher key makes the registered factory create a
     * SaveableAdapter tied to this editor; for other objects, the default lifecycle listener key
     * is used. A null resource or an adapter already in the list adds nothing.
     */
    private void collectSaveables(EObject object, List<Saveable> result) {
        Resource r = object.eResource();

        if (r != null) {
            Saveable next = AdapterUtil.findAdapter(r,
                    // only the diagram is saved at our behest
                    (object == diagram) ? (Object) new SaveableMatcher(this, Saveable.class)
                            : ResourceSaveable.getDefaultLifecycleListener(), Saveable.class);

            if ((next != null) && !result.contains(next)) {
                result.add(next);
            }
        }
    }

    /**
     * Every saveable of this editor counts as active.
     */
    public Saveable[] getActiveSaveables() {
        return getSaveables();
    }

    /**
     * Obtain the ID of the type of diagram presented by this editor.
     * 
     * @return the diagram type ID
     */
    public abstract String getID();

    @Override
    protected PaletteRoot getPaletteRoot() {
        // The palette root comes from the subclass's editor support.
        return getPaletteRootModel();
    }

    /**
     * Updates the layout when dependencies are added to the model and refreshes the diagram.
     */
    private final class DependencyListener extends ResourceSetListenerImpl {

        /**
         * Listens only to non-touch changes of Package.packagedElement, that is elements added to
         * or removed from packages.
         */
        public DependencyListener() {
            super(NotificationFilter.NOT_TOUCH.and(NotificationFilter.createFeatureFilter(UMLPackage.eINSTANCE
                    .getPackage_PackagedElement())));
        }

        @Override
        public void resourceSetChanged(ResourceSetChangeEvent event) {
            boolean changed = false;
            for (Notification notification : (List<Notification>) event.getNotifications()) {
                // Only added Dependency values matter; the layout entry of each supplier is
                // queued for update, which the refresh job maps in its write transaction (this
                // listener runs after the commit, where the mapping may change no model).
                if (notification.getNewValue() instanceof Dependency) {
                    // Suppliers are cast to NamedElement. A new Dependency with no suppliers
                    // leaves changed false, so it schedules no refresh.
                    for (Iterator iterator = ((Dependency) notification.getNewValue()).getSuppliers().iterator(); iterator
                            .hasNext();) {
                        NamedElement supplier = (NamedElement) iterator.next();
                        getLayout().queueUpdate(supplier);
                        changed = true;
                    }
                }
            }
            // One refresh job is scheduled per batch, however many suppliers were queued.
            if (changed) {
                new RefreshJob().schedule();
            }
        }
    }

    /**
     * Synchronize the commandStack's update of the dirty state with the firing of {@link IWorkbenchPart#PROP_DIRTY}.
     * Also update the layout manager if command-stack state changes.
     */
    private class CommandStackForwarder implements CommandStackEventListener, CommandStackListener {

        /**
         * Fires PROP_DIRTY asynchronously on the viewer's display so the workbench asks isDirty
         * again; after the viewer is disposed nothing is fired.
         */
        public void commandStackChanged(EventObject event) {
            final GraphicalViewer graphicalViewer = getGraphicalViewer();

            if ((graphicalViewer == null) || (graphicalViewer.getControl() == null)
                    || graphicalViewer.getControl().isDisposed()) {
                return;
            }

            graphicalViewer.getControl().getDisplay().asyncExec(new Runnable() {
                public void run() {
                    firePropertyChange(IEditorPart.PROP_DIRTY);
                }
            });
        }

        public void stackChanged(CommandStackEvent event) {
            if ((event.getDetail() & (CommandStack.POST_EXECUTE | CommandStack.POST_UNDO | CommandStack.POST_REDO)) != 0) {
                // After an undo or redo (detail bits 0x30) the mapping tasks that its changes queued
                // are dropped, since it has given back the diagram and its mappings already; every
                // post event still refreshes the view, and pre events do nothing here.
                if ((event.getDetail() & (CommandStack.POST_UNDO | CommandStack.POST_REDO)) != 0) {
                    DiagramEditor.this.modelLayout.clearPending();
                }

                // refresh returns early when the viewer is gone.
                refresh();
            }
        }
    }

    /**
     * Each scheduling creates a new instance, so several refreshes can be queued when changes
     * arrive close together.
     */
    private final class RefreshJob extends BundleJob {

        private RefreshJob() {
            super(DiagramsEditorPlugin.getDefault(), "Refresh Diagram");
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // Runs the mapper's queued updates and the view refresh as one EMF command, so the
            // mapping changes happen in a write transaction.
            TransactionUtils.executeEmfCommand(new AbstractCommand("Refresh Diagram") {
                // Not undoable, and redo is never allowed, so the command leaves no step to undo.
                public boolean canUndo() {
                    return false;
                }

                public void redo() {
                    throw new UnsupportedOperationException();
                }

                public boolean canExecute() {
                    return true;
                }

                public void execute() {
                    DiagramEditor.this.modelLayout.process();
                    refresh();
                }
            });
            return Status.OK_STATUS;
        }
    }

    /**
     * Disables the palette elements if there is no license.
     */
    private static class PaletteLicenseListener implements LicenseCallback {

        /**
         * The viewer whose palette entries are greyed out or restored.
         */
        private final PaletteViewer paletteViewer;
        /**
         * Tracks the last applied state, so enable and disable do nothing when the palette is
         * already in that state.
         */
        private boolean disabled;

        private PaletteLicenseListener(PaletteViewer paletteViewer) {
            this.paletteViewer = paletteViewer;

            LicenseManager registry = UmlLabPlugin.getInstance().getSharedState();
            registry.addListener(this);
            // Without a license at construction the palette starts greyed out; the flag is set
            // false first so disable passes its own guard.
            if (registry.getLicense() == null) {
                disabled = false;
                disable();
            }
        }

        /**
         * A null license counts as losing the license and greys the palette out.
         */
        public void onLicenseReceived(License license) {
            if (license == null) {
                disable();
            } else {
                enable();
            }
        }

        private void enable() {
            if (disabled) {
                disabled = false;
                run(new Runnable() {

                    public void run() {
                        applyEnabledState(paletteViewer.getPaletteRoot(), true);
                    }

                });
            }
        }

        private void disable() {
            if (!disabled) {
                disabled = true;
                run(new Runnable() {
                    public void run() {
                        applyEnabledState(paletteViewer.getPaletteRoot(), false);
                    }
                });
            }
        }

        /**
         * Work is queued on the standard display only while the workbench is running and not
         * closing; otherwise the runnable is dropped.
         */
        private static void run(Runnable runnable) {
            if (runnable != null && PlatformUI.isWorkbenchRunning()
                    && !PlatformUI.getWorkbench().isClosing()) {
                DisplayUtil.getStandardDisplay().asyncExec(runnable);
            }
        }

        /**
         * Walks containers recursively. Disabled entries are unfocusable and light grey; enabled
         * ones get a null foreground, which makes them take their parent's color again. Every
         * entry must have a registered edit part, since its figure is read from the registry.
         */
        private void applyEnabledState(PaletteContainer container, boolean enabled) {
            for (Object object : container.getChildren()) {
                if (object instanceof PaletteEntry) {
                    IFigure figure = ((GraphicalEditPart) paletteViewer.getEditPartRegistry().get(object)).getFigure();
                    figure.setEnabled(enabled);
                    figure.setFocusTraversable(enabled);
                    if (enabled) {
                        figure.setForegroundColor(null);
                    } else {
                        figure.setForegroundColor(ColorConstants.lightGray);
                    }
                } else if (object instanceof PaletteContainer) {
                    applyEnabledState((PaletteContainer) object, enabled);
                }
            }
        }
    }

    /**
     * Shared empty result for a diagram that is still a proxy.
     */
    private static final Saveable[] EMPTY_SAVEABLES = new Saveable[] {};

    /**
     * Behaviour to coordinate with the context of an editor part.
     */
    private static class SaveableAdapter extends ResourceSaveable implements IPartListener {
        /**
         * A ResourceSaveable whose name, image, dirty state and save follow the editor part. It
         * listens to the part's page so it is disposed when that part closes.
         */
        private final ISaveablePart part;

        public SaveableAdapter(ISaveablePart part, Resource target) {
            super(ResourceSaveable.getDefaultLifecycleListener(), target);

            this.part = part;

            if (part instanceof IWorkbenchPart) {
                ((IWorkbenchPart) part).getSite().getPage().addPartListener(this);
            }
        }

        /**
         * Answers plain Saveable requests and matcher requests for the same part with a compatible
         * type, which is how the registered factory's adapters are found again.
         */
        public boolean isAdapterForType(Object type) {
            return (type == Saveable.class) || ((type instanceof SaveableMatcher)
                    && ((SaveableMatcher) type).matches(part, Saveable.class));
        }

        @Override
        public String getName() {
            // For a workbench part the editor's title, tooltip and title image stand in for the
            // resource's own values.
            if (part instanceof IWorkbenchPart) {
                return ((IWorkbenchPart) part).getTitle();
            }

            return super.getName();
        }

        @Override
        public String getToolTipText() {
            if (part instanceof IWorkbenchPart) {
                return ((IWorkbenchPart) part).getTitleToolTip();
            }

            return super.getToolTipText();
        }

        @Override
        public ImageDescriptor getImageDescriptor() {
            if (part instanceof IWorkbenchPart) {
                return ImageDescriptor.createFromImage(((IWorkbenchPart) part).getTitleImage());
            }

            return super.getImageDescriptor();
        }

        @Override
        public boolean isDirty() {
            // Dirty when either the resource or the editor part is dirty.
            return super.isDirty() || part.isDirty();
        }

        @Override
        public void doSave(IProgressMonitor monitor) throws CoreException {
            // A dirty editor is saved through its own doSave, which validates and marks the
            // command stacks; otherwise the resource is saved directly.
            if (part.isDirty()) {
                part.doSave(monitor);
            } else {
                super.doSave(monitor);
            }
        }

        @Override
        public IJobRunnable doSave(IProgressMonitor monitor, IShellProvider shell) throws CoreException {

            // Returning null means no follow-up job; the save has already finished.
            if (part.isDirty()) {
                doSave(monitor);

                // no follow-up
                return null;
            }

            return super.doSave(monitor, shell);
        }

        @Override
        public Object getAdapter(Class adapter) {
            if (adapter == ISaveablePart.class) {
                return part;
            }

            return super.getAdapter(adapter);
        }

        /**
         * A null target means the adapter was removed from the resource, so the part listener is
         * removed too.
         */
        @Override
        public void setTarget(Notifier newTarget) {
            super.setTarget(newTarget);

            if ((newTarget == null) && (part instanceof IWorkbenchPart)) {
                ((IWorkbenchPart) part).getSite().getPage().removePartListener(this);
            }
        }

        public void partActivated(IWorkbenchPart part) {
            // don't care
        }

        public void partBroughtToTop(IWorkbenchPart part) {
            // don't care
        }

        /**
         * Only the closing of this adapter's own part disposes the saveable.
         */
        public void partClosed(IWorkbenchPart closedPart) {
            // our part, too?
            if (closedPart == part) {
                dispose();
            }
        }

        public void partDeactivated(IWorkbenchPart part) {
            // don't care
        }

        public void partOpened(IWorkbenchPart part) {
            // don't care
        }
    }

    /**
     * Registered on the shared resource set in the static initializer, so adapter lookups keyed by
     * a SaveableMatcher create a SaveableAdapter on demand; only resources get one.
     */
    private static class SaveableAdapterFactory extends com.velmetia.obf.editor.SaveableAdapterFactory {

        public boolean isFactoryForType(Object type) {
            // Claims only SaveableMatcher keys, so plain Saveable requests are left to other
            // factories.
            return type instanceof SaveableMatcher;
        }

        @Override
        protected Adapter createAdapter(Notifier target, Object type) {
            if ((target instanceof Resource) && (type instanceof SaveableMatcher)) {
                return new SaveableAdapter(((SaveableMatcher) type).part, (Resource) target);
            }

            return null;
        }

    }

    /**
     * Lookup key that pairs an editor part with the adapter type wanted. For example,
     * matcher(editor, Saveable) matches (editor, Saveable) but not (otherEditor, Saveable); there
     * is no equals, so keys are compared only through matches.
     */
    private static class SaveableMatcher {
        final ISaveablePart part;
        final Class<?> type;

        SaveableMatcher(ISaveablePart part, Class<?> type) {
            this.part = part;
            this.type = type;
        }

        public boolean matches(ISaveablePart requestedPart, Class<?> requestedType) {
            // Parts are compared by identity, and the requested type must be the stored type or a
            // supertype of it.
            return (requestedPart == part) && (requestedType.isAssignableFrom(type));
        }
    }

    /**
     * Attached by saveModel to the diagram resource. Before each save it runs the diagram clean-up
     * operation and logs its problems, but always returns OK, so validation never blocks a save.
     */
    private class ValidationAdapter extends SaveParticipant {
        @Override
        public IStatus preSave(Resource target, IProgressMonitor monitor, IAdaptable info) throws CoreException {
            IStatus status = runValidation(monitor);

            if (!status.isOK()) {
                UmlLabLogger.getInstance().logAll(
                        EditorMessages.Editor_17,
                        status.isMultiStatus() ? Arrays.asList(status.getChildren()) : Collections.singleton(status),
                        new Object[0]);
            }
            return Status.OK_STATUS;
        }

        /**
         * Operation exceptions become a status instead of propagating, so preSave only logs them.
         */
        private IStatus runValidation(IProgressMonitor monitor) {
            CleanUpDiagramParameters parameters = new CleanUpDiagramParameters(getResolvedDiagram(), getLayout());
            UmlCommand validationOperation = OperationExecutor.getInstance().createOperation(parameters);
            try {
                return OperationExecutor.getInstance().runOperation(validationOperation, monitor, StatusLog.getCurrent());
            } catch (OperationExecutor.OperationException e) {
                return StatusUtils.throwableToStatus(e);
            }
        }

        /**
         * Also answers the matcher for this editor and SaveParticipant, which is how saveModel
         * finds an existing adapter before adding another.
         */
        @Override
        public boolean isAdapterForType(Object type) {
            return super.isAdapterForType(type)
                    || ((type instanceof SaveableMatcher) && ((SaveableMatcher) type).matches(DiagramEditor.this,
                            SaveParticipant.class));
        }
    }

}
