/*
 * An abstract GEF graphical editor for a diagram whose nodes point at UML elements, all held in
 * one transactional EMF editing domain. init checks the license and may start a trial, wires up
 * the command stack, preferences and undo contexts, then loads the diagram and its model package
 * inside a workspace-rule operation. It then resolves every diagram object to its model element
 * through the mapper. Listeners on the command stack, the resource set, the diagram resource and
 * two preference stores feed refreshes back onto the display thread. Saving runs as an operation
 * that persists the package and the diagram; dispose undoes the registrations and unloads the
 * diagram.
 */
package com.velmetia.diagrams.editor;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.DiagramElement;
import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.LeafModel;
import com.velmetia.diagrams.ModelFactory;
import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.util.Positioned;
import com.velmetia.obf.actions.DiagramContextMenu;
import com.velmetia.obf.actions.EditorAction;
import com.velmetia.obf.actions.WorkbenchPartAction;
import com.velmetia.obf.adapters.AdapterFactoryBase;
import com.velmetia.obf.adapters.BlockingRunner;
import com.velmetia.obf.adapters.ResourceAdapter;
import com.velmetia.obf.adapters.ThreadUtils;
import com.velmetia.diagrams.commands.ContainmentCommand;
import com.velmetia.diagrams.commands.ElementCommand;
import com.velmetia.obf.contributions.ContributionRegistry;
import com.velmetia.obf.diagram.DiagramAdapter;
import com.velmetia.obf.dnd.EmfLocalDropTargetListener;
import com.velmetia.obf.dnd.FileDropTargetListener;
import com.velmetia.obf.dnd.JavaElementDropTargetListener;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.domain.ResourceSetFilter;
import com.velmetia.obf.domain.UndoContextGroup;
import com.velmetia.comments.AbstractDiagramConnectionEditPart;
import com.velmetia.comments.AbstractDiagramEditPart;
import com.velmetia.comments.AbstractDiagramItemEditPart;
import com.velmetia.diagrams.editparts.ShadowedEditPart;
import com.velmetia.obf.emf.AdapterFactoryProvider;
import com.velmetia.obf.emf.AdapterLookup;
import com.velmetia.obf.emf.LazyValue;
import com.velmetia.obf.emf.ProgressJob;
import com.velmetia.obf.emf.ResourceNotificationAdapter;
import com.velmetia.obf.emf.ResourceUtils;
import com.velmetia.obf.emf.StatusUtils;
import com.velmetia.diagrams.exceptions.MissingUmlElementException;
import com.velmetia.obf.exceptions.LicenseException;
import com.velmetia.obf.execution.Commands;
import com.velmetia.obf.execution.OperationService;
import com.velmetia.obf.execution.OperationService.OperationException;
import com.velmetia.obf.execution.OperationUtils;
import com.velmetia.obf.facade.LicenseFacade;
import com.velmetia.diagrams.filters.CommentIconsFilter;
import com.velmetia.diagrams.filters.FilterManager;
import com.velmetia.diagrams.filters.HideStereotypeFilter;
import com.velmetia.obf.history.UndoHistory;
import com.velmetia.diagrams.layers.DiagramRootEditPart;
import com.velmetia.obf.layout.LayoutPreferences;
import com.velmetia.obf.license.LicenseService;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.mapper.DiagramMapper;
import com.velmetia.obf.menus.ContextMenuListener;
import com.velmetia.obf.operations.ordering.BringToFrontOperation;
import com.velmetia.obf.operations.sync.SynchronizeOperation;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.obf.properties.PropertySheetPage2;
import com.velmetia.obf.selection.SelectionTracker;
import com.velmetia.obf.services.ServiceInitializer;
import com.velmetia.obf.adapters.StereotypeAdapter;
import com.velmetia.diagrams.tools.UniversalTool;
import com.velmetia.obf.tools.PaletteBuilder;
import com.velmetia.obf.tools.ToolContext;
import com.velmetia.obf.tools.ZoomWheelHandler;
import com.velmetia.obf.transactions.TransactionRunner;
import com.velmetia.obf.ui.DisplayUtil;
import com.velmetia.obf.validation.ValidationAdapter;
import com.velmetia.diagrams.editparts.ClassCompartmentKeyHandler;
import com.velmetia.diagrams.editparts.DiagramOutlinePage;
import com.velmetia.diagrams.editparts.DirectEditKeyHandler;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.PaletteRootWithEntries;
import com.velmetia.diagrams.editparts.SelectionKeyHandler;
import com.velmetia.umllab.managers.DefaultModelManager;
import com.velmetia.umllab.managers.ModelManager;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;
import de.ixveza.platform.marketplace.licensing.client.LicenseStateListener;
import de.ixveza.platform.marketplace.licensing.client.LicensingClient;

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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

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
import org.eclipse.core.runtime.Path;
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
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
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
import org.eclipse.gef.KeyHandler;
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
 * Subclasses supply the edit part factory, mapper key, palette toolkit, contribution registry and
 * license feature. The class serves as a saveables source for the workbench, a marker target, a
 * show-in source and target, and a tabbed property contributor keyed by the site id.
 */
@SuppressWarnings("restriction")
public abstract class DiagramEditor extends GraphicalEditorWithFlyoutPalette implements ISaveablesSource, IGotoMarker,
		IShowInSource, IShowInTarget, ITabbedPropertySheetPageContributor {

	/**
	 * Passed to URIConverter.getAttributes in loadDiagram so that only the length and read-only
	 * attributes are fetched for the diagram URI; the singleton map is immutable and shared by all
	 * editors.
	 */
	private static final Map<String, HashSet<String>> attributeFilter = Collections.singletonMap("requestedAttributes",
			new HashSet<>(Arrays.asList("length", "readOnly")));

	/**
	 * Shared zero-length result of getSaveables while the diagram is still a proxy, so no array is
	 * allocated on each call.
	 */
	private static final Saveable[] emptySaveables = new Saveable[0];

	/**
	 * Used by resourceSetListener: it drops touch notifications, keeps only SET events, and keeps
	 * only notifications of a resource becoming loaded, so the diagram is refreshed when another
	 * resource finishes loading.
	 */
	private static final NotificationFilter resourceFilter = NotificationFilter.NOT_TOUCH
			.and(NotificationFilter.createEventTypeFilter(Notification.SET))
			.and(NotificationFilter.RESOURCE_LOADED);

	static {
		// Runs once per class load and registers the factory on the shared resource set, so
		// adapter lookups keyed by a PartSaveableKey can create a SaveablePartAdapter on demand;
		// getSaveables depends on this registration.
		TransactionUtils.getEditingDomain().getResourceSet().getAdapterFactories().add(new SaveablePartAdapterFactory());
	}

	/** Markers cached per resource telling whether it contains a UML package. */
	private static final Object packageMarker = new Object();
	/**
	 * Identity sentinels stored as WeakHashMap values in the undo filter of createUndoContexts and
	 * compared with ==, so their contents never matter.
	 */
	private static final Object noPackageMarker = new Object();

	/** ID of the editor's context menu. */
	protected static final String contextMenuId = "com.velmetia.diagrams.editor.contextmenu";

	/** ID for the context relating to editing the diagram. */
	public static final String diagramContextId = "com.velmetia.diagrams.diagram.context";

	/**
	 * Activating diagramContextId after the part control exists turns on key bindings scoped to
	 * that context while this editor is active.
	 */
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		IContextService contextService = getSite().getService(IContextService.class);
		contextService.activateContext(diagramContextId);
	}

	/**
	 * The editing domain and model manager are bound at construction, before init, so both can
	 * stay final; the selection tracker is created here and cleared again in dispose.
	 */
	public DiagramEditor() {
		editingDomain = TransactionUtils.getEditingDomain();
		modelManager = LicenseFacade.getInstance().getModelManager();
		selectionTracker = new SelectionTracker(this);
	}

	/**
	 * The shared transactional domain; every model write in this class goes through an operation
	 * or command on it, because the domain refuses writes outside a write transaction.
	 */
	protected final TransactionalEditingDomain editingDomain;

	protected final ModelManager modelManager;

	/**
	 * Set by loadModel from createMapper; resolveDiagramElements, the refresh paths and the
	 * listeners all use it, and it is disposed in dispose.
	 */
	protected DiagramMapper mapper;

	protected UndoHistory undoHistory;

	/**
	 * The root diagram, possibly an EMF proxy; getResolvedDiagram replaces it with the resolved
	 * object the first time that is needed.
	 */
	protected DiagramGraph diagram;

	protected SelectionTracker selectionTracker;

	/**
	 * Read by the selection listener in configureGraphicalViewer; while false, selecting parts
	 * does not bring them to the front.
	 */
	protected boolean selectionEnabled = true;

	/**
	 * When not null, this selection is returned by the viewer's getSelection in place of the real
	 * edit part selection, and the next setSelection clears it.
	 */
	protected ISelection currentSelection;

	protected ActionGroup actionGroup;

	/**
	 * Created in init and registered on the diagram command stack as both event listener and plain
	 * listener; dispose removes it from both and sets it to null.
	 */
	protected CommandStackObserver commandStackObserver;

	private PaletteBuilder toolkit;

	private ContributionRegistry contributionRegistry;

	/**
	 * Creates the factory that maps diagram model objects to edit parts.
	 * 
	 * @return an EditPartFactory instance that can map instances of EObject to an appropriate EditPart
	 */
	protected abstract EditPartFactory createEditPartFactory();

	/**
	 * The selection manager, root edit part and edit part factory are set first, because routers,
	 * zoom and menus below read the edit part registry and the viewer properties that the root
	 * edit part provides.
	 */
	@Override
	protected void configureGraphicalViewer() {
		super.configureGraphicalViewer();

		GraphicalViewer viewer = getGraphicalViewer();
		// Keeps a reference to the viewer's live list of selected parts, handed over in
		// internalInitialize, so that deselect can prune that list directly.
		viewer.setSelectionManager(new SelectionManager() {
			private List selectedParts;

			@Override
			public void internalInitialize(EditPartViewer viewer, List parts, Runnable init) {
				super.internalInitialize(viewer, parts, init);
				selectedParts = parts;
			}

			@Override
			public ISelection getSelection() {
				// While core diagrams are unlicensed, any listener asking the viewer for its
				// selection gets an empty one, even if parts are visually selected.
				if (!isCoreDiagramsLicensed()) {
					return new StructuredSelection();
				}
				return super.getSelection();
			}

			// Lets the runnable in deselect reach the base implementation of deselect, which this
			// class overrides.
			void deselectBase(EditPart editpart) {
				super.deselect(editpart);
			}

			@Override
			public void deselect(EditPart editpart) {

				// Display.getCurrent is null off the UI thread; in that case the runnable runs at
				// once, otherwise it is deferred with asyncExec until the current UI event has
				// finished.
				Display display = Display.getCurrent();

				// also drops inactive parts from the selection
				Runnable deselecter = () -> {
					editpart.setSelected(EditPart.SELECTED_NONE);
					selectedParts.remove(editpart);
					// Besides the part being deselected, every other graphical part in the
					// selection that is no longer active, for example because its model element
					// was removed, is cleared and dropped through the iterator so the list is not
					// modified during the walk.
					Iterator it = selectedParts.iterator();
					while (it.hasNext()) {
						Object next = it.next();
						if (next != editpart && next instanceof GraphicalEditPart) {
							GraphicalEditPart c = (GraphicalEditPart) next;
							if (!c.isActive()) {
								c.setSelected(EditPart.SELECTED_NONE);
								it.remove();
							}
						}
					}
					// The base deselect runs last, after the list has already been pruned, and
					// performs the standard deselection of the part itself.
					deselectBase(editpart);
				};

				if (display != null) {
					display.asyncExec(deselecter);
				} else {
					deselecter.run();
				}
			}
		});
		viewer.setRootEditPart(new DiagramRootEditPart());
		viewer.setEditPartFactory(createEditPartFactory());
		KeyHandler sharedKeyHandler = new DirectEditKeyHandler(viewer)
				.setParent(new ClassCompartmentKeyHandler(viewer).setParent(new SelectionKeyHandler(viewer)));
		viewer.setKeyHandler(sharedKeyHandler);
		viewer.addDropTargetListener(new FileDropTargetListener(viewer));
		viewer.addDropTargetListener(new JavaElementDropTargetListener(viewer));
		viewer.addDropTargetListener(new EmfLocalDropTargetListener(viewer));
		// brings the selected elements to front
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Only structured selections can hold edit parts, so any other kind of selection
				// change is ignored here.
				if (event.getSelection() instanceof IStructuredSelection) {
					bringSelectionToFront();
				}
			}

			private void bringSelectionToFront() {
				if (!isSelectionEnabled()) {
					return;
				}
				// Only ShadowedEditPart instances are moved; if the selection has none, no
				// operation is created at all.
				List<ShadowedEditPart> selectedEditParts = new ArrayList<>();
				for (Object editPart : getGraphicalViewer().getSelectedEditParts()) {
					if (editPart instanceof ShadowedEditPart) {
						selectedEditParts.add((ShadowedEditPart) editPart);
					}
				}
				if (selectedEditParts.isEmpty()) {
					return;
				}

				// The diagram's own edit part is found in the registry under the diagram model
				// object; the cast requires that part to be an AbstractDiagramEditPart.
				BringToFrontOperation op = new BringToFrontOperation((AbstractDiagramEditPart) viewer.getEditPartRegistry()
						.get(diagram), selectedEditParts.toArray(new ShadowedEditPart[selectedEditParts.size()]));
				Commands command = OperationService.getInstance().wrap(op);
				// Headless runs go through OperationUtils; otherwise a failed operation is only
				// logged as a warning, so a selection change never raises an error to the caller.
				if (TransactionUtils.isHeadless()) {
					OperationUtils.run(DiagramsEditorPlugin.getDefault(), command);
				} else {
					try {
						OperationService.getInstance().execute(command, null, StatusLog.getInstance());
					} catch (OperationException e2) {
						StatusLog.getWarnings().log(
								new Status(IStatus.WARNING, "com.velmetia.diagrams.editor",
										"Failed to bring elements to front", e2));
					}
				}
			}
		});

		// Needs the layer manager, which is in the registry only after the root edit part set
		// above.
		configureConnectionRouter(viewer);

		// The zoom manager is stored as a viewer property under its class name by the root edit
		// part; this code requires that the property is there.
		ZoomManager zoomManager = (ZoomManager) viewer.getProperty(ZoomManager.class.toString());
		// Eighteen fixed steps from 20% to 400%; the zoom actions step to the neighbouring level,
		// so zooming in from 1.0 goes to 1.25 and zooming out from 0.5 goes to 0.4.
		zoomManager.setZoomLevels(new double[] { 0.2, 0.25, 0.3, 0.35, 0.4, 0.5, 0.75, 1.0, 1.25, 1.5, 1.75, 2.0, 2.25,
				2.5, 2.75, 3.0, 3.5, 4.0 });

		// Initialise zooming
		viewer.setProperty(MouseWheelHandler.KeyGenerator.getKey(SWT.MOD1), new ZoomWheelHandler());

		ZoomInAction zoomIn = new ZoomInAction(zoomManager);
		ZoomOutAction zoomOut = new ZoomOutAction(zoomManager);

		// Registering with both the action registry and the site's key binding service makes the
		// zoom actions reachable from menus and from their key bindings.
		getActionRegistry().registerAction(zoomIn);
		getActionRegistry().registerAction(zoomOut);
		registerKeyBinding(zoomIn);
		registerKeyBinding(zoomOut);

		// Subclass hook called after zoom and before snapping, layout and grid are configured.
		configureExtras();

		// SnapToGeometry
		viewer.setProperty(SnapToGeometry.PROPERTY_SNAP_ENABLED,
				DiagramUtils.wrapCommand("com.velmetia.diagrams.editor.toggleSnapToGeometryCommand"));
		// LayoutPreferences
		LayoutPreferences.configure(viewer,
				DiagramUtils.wrapCommand("com.velmetia.diagrams.layout.toggleEnableLayoutCommand"));

		// grid
		getActionRegistry().registerAction(new ToggleGridAction(viewer));

		// Registering the menu with the site under contextMenuId lets extensions contribute
		// entries to it.
		DiagramContextMenu contextMenu = new DiagramContextMenu(viewer);
		viewer.setContextMenu(contextMenu);
		getSite().registerContextMenu(contextMenuId, contextMenu, viewer);

		ContextMenuListener aligner = new ContextMenuListener(viewer);
		contextMenu.addMenuListener(aligner);

		// Menu listeners run in the order they were added, so this one runs after the aligner and,
		// while unlicensed, removes everything contributed so far.
		contextMenu.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				if (!isCoreDiagramsLicensed()) {
					// currently do not contribute to the context menu!
					manager.removeAll();
				}
			}
		});
	}

	/**
	 * The license is queried again on each call, so a license change takes effect at the next
	 * selection or menu request without reopening the editor.
	 */
	private boolean isCoreDiagramsLicensed() {
		return LicenseFacade.getInstance().getLicenseService().isLicensed("de.ixveza.feature.corediagrams");
	}

	private void registerKeyBinding(IAction action) {
		getSite().getKeyBindingService().registerAction(action);
	}

	protected abstract String getLicenseFeature();

	protected abstract boolean allowsTrialMode();

	/**
	 * The license is checked first. With trial mode allowed, a missing license starts a trial, and
	 * a system job waits up to 30 seconds for it before activating the feature, while opening
	 * continues at once. Without trial mode the editor refuses to open.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		LicenseService licenseService = LicenseFacade.getInstance().getLicenseService();
		try {
			licenseService.requireLicense(getLicenseFeature());
		} catch (LicenseException e) {
			if (allowsTrialMode()) {
				Future<?> start = licenseService.getTrialController().startTrial();
				Job initTrial = Job.createSystem("Init trial", monitor -> {
					try {
						start.get(30, TimeUnit.SECONDS);
						licenseService.setFeatureActive(getLicenseFeature(), true);
					} catch (InterruptedException exception) {
						exception.printStackTrace();
					} catch (ExecutionException exception) {
						exception.printStackTrace();
					} catch (TimeoutException exception) {
						exception.printStackTrace();
					} catch (Exception exception) {
						UmlLabLogger.getInstance().log("Error activating the trial", exception);
					}
				});
				initTrial.schedule();
			} else {
				throw new PartInitException("Editor deactivated due to license error: " + e.getMessage(), e);
			}
		}

		// The edit domain must exist before super.init, because the base init reaches the command
		// stack through it.
		setEditDomain(new DefaultEditDomain(this));
		super.init(site, input);

		// Replaces the domain's default stack with a DiagramCommandStack bound to this editor; the
		// observer is attached to this new stack.
		DiagramCommandStack cmdStack = new DiagramCommandStack(this);
		getEditDomain().setCommandStack(cmdStack);

		commandStackObserver = new CommandStackObserver();
		cmdStack.addCommandStackEventListener(commandStackObserver);
		cmdStack.addCommandStackListener(commandStackObserver);

		// The same listener is added to the editor store and to the layout store; dispose removes
		// it from both.
		DiagramsEditorPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(preferenceListener);
		LayoutPreferences.getInstance().getPreferenceStore().addPropertyChangeListener(preferenceListener);

		// The undo history is capped at 100 with a group size of 5; it is only created here, so
		// clearUndoHistory is a no-op before init.
		undoHistory = new UndoHistory();
		undoHistory.setLimit(100);
		undoHistory.setGroupSize(5);

		// Resolved outside the operation so that an input without any URI fails with
		// IllegalArgumentException before anything is scheduled.
		final URI uri = getUriFromInput(input);
		try {
			// Loading runs as an operation with the workspace root as its scheduling rule, so no
			// other workspace job can change resources during the load. A PartInitException from
			// loadModel is wrapped here, because doExecute may only throw ExecutionException or
			// CoreException.
			Commands<SynchronizeOperation> operation = new Commands<SynchronizeOperation>(EditorMessages.Editor_3, null) {

				@Override
				protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
						throws org.eclipse.core.commands.ExecutionException, CoreException {
					try {
						DiagramEditor.this.loadModel(uri, monitor, info);
					} catch (PartInitException e2) {
						throw new org.eclipse.core.commands.ExecutionException(e2.getMessage(), e2);
					}
					return Status.OK_STATUS;
				}

				protected Commands.ExecutionMode getExecutionMode() {
					return Commands.ExecutionMode.WORKSPACE_RULE;
				}

				@Override
				public ISchedulingRule getSchedulingRule() throws CoreException {
					return ResourcesPlugin.getWorkspace().getRoot();
				}

			};
			try {
				// An OperationException is turned into InvocationTargetException so that the catch
				// below unwraps a single cause for both paths.
				TransactionRunner.getInstance().run(operation, StatusLog.getInstance());
			} catch (OperationException e) {
				Throwable cause = e.getCause();
				throw new InvocationTargetException(cause);
			}
		} catch (InvocationTargetException e1) {
			Throwable cause = e1.getCause();
			// A PartInitException that arrives as the cause keeps its own message; any other cause
			// is wrapped with a generic message.
			if (cause instanceof PartInitException) {
				throw (PartInitException) cause;
			}
			throw new PartInitException("Error initializing diagram", cause);
		}

		// Attach the diagram resource context to the undo context group.
		attachUndoContext(getUndoContexts());
		// The resource undo context is attached now, because it needs the loaded diagram's
		// resource; the action group then puts the undo and redo actions into the editor's action
		// bars.
		getActionGroup().fillActionBars(getEditorSite().getActionBars());

		// Both the GEF stack and the domain's EMF stack are marked as saved, so a freshly loaded
		// editor is not reported dirty.
		getCommandStack().markSaveLocation();
		((BasicCommandStack) editingDomain.getCommandStack()).saveIsDone();
		// set initial title
		setPartName(input.getName());

		// Both listeners are registered only after the diagram and mapper exist, because their
		// handlers call into the mapper.
		TransactionUtils.getEditingDomain().addResourceSetListener(resourceSetListener);
		dependencyListener = new DependencyListener();
		TransactionUtils.getEditingDomain().addResourceSetListener(dependencyListener);

		// The hint view is opened only when the help preference is on and the view is not open
		// already; any failure is logged and does not stop the editor from opening.
		new UIJob(EditorMessages.Editor_4) {

			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				try {
					// open help view
					if (DiagramsEditorPlugin.getDefault().getPreferenceStore()
							.getBoolean("com.velmetia.diagrams.editor.showContextSensitiveHelpMessages")) {
						if (getSite().getPage().findView("com.velmetia.umllab.hintView") == null) {
							getSite().getPage().showView("com.velmetia.umllab.hintView");
						}
					}
				} catch (Exception e) {
					UmlLabLogger.getInstance().log(EditorMessages.Editor_5, e);
				}
				return Status.OK_STATUS;
			}
		}.schedule();

		DiagramRegistry.register(this);

		ServiceInitializer.initialize();
		// The update check runs in a background job and does not delay opening the editor.
		new ProgressJob(DiagramsEditorPlugin.getDefault(), "Check for UML Lab updates") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				LicenseFacade.getInstance().checkForUpdates();
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	/**
	 * Tried in order: a URI adapter, then a file adapter converted to an encoded platform resource
	 * URI, then a URIEditorInput. A file at /p/d.umlcd gives platform:/resource/p/d.umlcd; an
	 * input matching none of the three throws IllegalArgumentException.
	 */
	private URI getUriFromInput(IEditorInput input) {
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

	@Override
	public GraphicalViewer getGraphicalViewer() {
		return super.getGraphicalViewer();
	}

	/**
	 * The steps depend on each other: the diagram is loaded, the package is ensured, the mapper is
	 * created from the diagram, and only then are diagram objects resolved into that mapper. Each
	 * progress step claims 10 units of the sub monitor.
	 */
	private void loadModel(URI uri, IProgressMonitor progressMonitor, IAdaptable adaptable) throws PartInitException {
		SubMonitor monitor = SubMonitor.convert(progressMonitor);
		diagram = loadDiagram(uri, monitor.newChild(10));
		// Watches the diagram resource for URI changes, for example after Save As, so the editor
		// input and title follow the new location.
		diagram.eResource().eAdapters().add(resourceAdapter);

		DiagramAdapter diagramAdapter = (DiagramAdapter) EcoreUtil.getRegisteredAdapter(diagram, DiagramAdapter.class);
		diagramAdapter.attachTo(this);

		// Requires the model manager to be a DefaultModelManager, since createPackage is called on
		// it.
		DefaultModelManager modelManager = (DefaultModelManager) this.modelManager;
		Package modelPackage = getModelPackage();
		if (modelPackage == null) {
			// Taken only when the diagram has no Package element; a package that cannot be created
			// makes the editor fail to open.
			modelPackage = modelManager.createPackage(diagram, monitor.newChild(10));
			if (modelPackage == null) {
				throw new PartInitException(MessageFormat.format("Unable to load model for diagram {0}", uri));
			}
			try {
				final Package repairedPackage = modelPackage;
				// setElement is a model write, so it runs inside an operation on the transactional
				// domain instead of being called directly.
				OperationService.getInstance()
						.execute(new Commands<Commands.Command2>("Repair model element", null) {

							@Override
							protected IStatus doExecute(IProgressMonitor monitor, IAdaptable adaptable) {
								DiagramEditor.this.diagram.setElement(repairedPackage);
								return Status.OK_STATUS;
							}
						}, monitor.newChild(10), null);
			} catch (OperationException e) {
				throw new PartInitException(e.getStatus());
			}
		}

		// The stereotype listener is attached to the resource of the root package found from the
		// model package, not to the package's own resource if the two differ.
		Package ownerPackage = AdapterFactoryProvider.getRootPackage(modelPackage);
		modelChangeListener = new StereotypeAdapter(this);
		ownerPackage.eResource().eAdapters().add(modelChangeListener);

		mapper = createMapper(diagram);
		// A null mapper is only logged here; opening continues.
		if (mapper == null) {
			UmlLabLogger.getInstance().log(String.format("Opening diagram %s resulted in an invalid mapper", diagram.getName()),
					(Throwable) null);
		}

		// Called for its side effect: the first call creates the filter manager, configures its
		// filters and applies them all once.
		getDecorationManager();
		resolveDiagramElements();
	}

	protected abstract DiagramGraph createRootDiagram();

	protected abstract UniversalTool<?> createDiagramTool();

	private DiagramGraph loadDiagram(URI uri, IProgressMonitor monitor) throws PartInitException {
		ResourceSet resourceSet = TransactionUtils.getEditingDomain().getResourceSet();
		// Passing false looks up a resource already in the set without triggering a demand load.
		Resource resource = resourceSet.getResource(uri, false);
		// A resource that is already loaded is reused only when its first root is a DiagramGraph.
		// Anything else falls through to a fresh load.
		if (resource != null && resource.isLoaded()) {
			// Was already loaded.
			EList<EObject> contents = resource.getContents();
			if (contents.size() > 0) {
				EObject element = contents.get(0);
				if (element instanceof DiagramGraph) {
					return (DiagramGraph) element;
				}
			}
		}

		// Attribute values may be missing from the map, so both are read as nullable wrappers.
		URIConverter converter = resourceSet.getURIConverter();
		Map<String, ?> attributes = converter.getAttributes(uri, attributeFilter);

		Long length = (Long) attributes.get("length");
		Boolean readOnly = (Boolean) attributes.get("readOnly");

		// A missing length counts as non-empty. Only an existing file of non-zero length is
		// loaded; otherwise a new root diagram is created unless the path is read-only.
		if (converter.exists(uri, null) && (length == null || length.longValue() != 0L)) {
			// trigger editor load of model
			return modelManager.load(uri, monitor);
		}
		// Reached for a missing or empty file. Read-only unknown counts as writable, so a
		// non-existent path with no attributes gets a new root diagram.
		if (readOnly == null || !readOnly.booleanValue()) {
			DiagramGraph root = createRootDiagram();
			// An already registered but unloaded resource for the URI is reused, so the set never
			// holds two resources with the same URI.
			Resource target = (resource != null) ? resource : resourceSet.createResource(uri);
			target.getContents().add(root);
			return root;
		}
		// For example, an empty file flagged read-only cannot take a new root diagram and ends
		// here.
		throw new PartInitException(MessageFormat.format("Unable to create diagram at {0}: path is read-only",
				DiagramUtils.toDisplayPath(uri)));
	}

	/**
	 * Walks every object in the diagram resource and binds each DiagramObject to its model element
	 * in the mapper. Objects whose element cannot be found are collected and detached after the
	 * walk, because detaching during the TreeIterator walk would change the tree being iterated.
	 * Property elements are updated only after all elements are added, and the mapper is refreshed
	 * last.
	 */
	private void resolveDiagramElements() {
		List<DiagramObject> broken = new ArrayList<DiagramObject>();
		List<EObject> rebuild = new ArrayList<EObject>();
		List<Resource> resources = new ArrayList<Resource>();

		DiagramGraph root = getResolvedDiagram();

		for (Positioned ref : root.getResourceRefs()) {
			// Referenced resources are looked up without loading; a reference whose resource is
			// not in the set is skipped and does not take part in name lookups.
			Resource refResource = root.eResource().getResourceSet().getResource(ResourceUtils.platformUri(ref.getPath()), false);
			if (refResource != null) {
				resources.add(refResource);
			}
		}

		for (TreeIterator<EObject> i = root.eResource().getAllContents(); i.hasNext();) {
			EObject dObject = i.next();
			// The root itself is excluded, since it is bound to the model package rather than to a
			// child element.
			if (dObject != root && dObject instanceof DiagramObject) {
				DiagramObject child = (DiagramObject) dObject;

				// A leaf model that is not a TextElement counts as dangling. If its style is also
				// unresolved, it is removed rather than resolved.
				boolean isDangling = (child instanceof LeafModel && !(child instanceof TextElement));

				// Dangling leaf models with an unresolved style are removed instead of resolved.
				if (isDangling && child.getStyle() != null && !child.getStyle().isResolved()) {
					UmlLabLogger.getInstance().info(EditorMessages.Editor_6, child);
					broken.add(child);
					continue;
				}

				// Three outcomes: a loaded element is bound, a null element is looked up by its
				// stored reference string, and a proxy element, one that failed to resolve, marks
				// the object broken.
				EObject element = child.getModelElement();

				if (element == null) {
					if (child.getElementReference() != null) {
						element = findElementReference(resources, child.getElementReference());
						// setElement runs even when the lookup returns null, so an unresolvable
						// reference leaves the object with no element and it is then detached as
						// broken.
						child.setElement(element);

						if (element == null) {
							UmlLabLogger.getInstance().log(EditorMessages.Editor_7, new MissingUmlElementException(child.toString()));
							broken.add(child);
						}
					}
				} else if (element.eIsProxy()) {
					UmlLabLogger.getInstance().log(EditorMessages.Editor_8, new MissingUmlElementException(child.toString()));
					broken.add(child);
					// Clearing the element keeps a broken object out of the mapper below.
					element = null;
				}

				if (element != null) {
					// The element is registered under the diagram object's container, so nesting
					// in the mapper follows nesting in the diagram.
					mapper.addElement(element, child.eContainer(), child);
					if (element instanceof Property) {
						rebuild.add(element);
					}
				}
			}
		}

		for (DiagramObject child : broken) {
			child.detach();
		}

		for (EObject element : rebuild) {
			mapper.updateElement(element);
		}

		mapper.refresh();
	}

	/**
	 * Search the given list of resources for a unique eobject that is textually equal to the given string.
	 * 
	 * @param resources
	 * @param name
	 * @return
	 */
	private EObject findElementReference(List<Resource> resources, String _name) {
		// Only the part after the last '#' is used for the search by resource, so
		// "platform:/resource/p/m.uml#Foo" is searched as "Foo" with Resource.getEObject in each
		// referenced resource. If that finds nothing, the full original string is resolved as a
		// URI in the diagram's resource set without loading.
		EObject result = null;
		String name = _name;
		if (name != null && name.indexOf('#') >= 0) {
			name = name.substring(name.lastIndexOf('#') + 1);
		}
		if (name != null) {
			// With unique set, a second match in another resource throws IllegalStateException,
			// which is not caught here and leaves resolveDiagramElements.
			result = findUniqueElement(resources, name, true);

			// fall back to resolving the complete reference as a URI
			if (result == null) {
				result = getResolvedDiagram().eResource().getResourceSet().getEObject(URI.createURI(_name), false);
			}
		}

		return result;
	}

	/**
	 * Attempt to find an element inside a collection of resources.
	 * 
	 * @param resources List of resources to search
	 * @param name the name of the element
	 * @param unique if true, throws an IllegalStateException if more than one element can be found
	 */
	private EObject findUniqueElement(List<Resource> resources, String name, boolean unique) {
		// With unique set the loop visits every resource so that it can find a second match;
		// without it, the loop stops at the first match. An empty list returns null.
		EObject result = null;

		for (Resource res : resources) {
			EObject obj = res.getEObject(name);
			if (obj != null) {
				if (result != null) {
					if (unique) {
						throw new IllegalStateException(EditorMessages.Editor_9);
					}
				} else {
					result = obj;
					if (!unique) {
						break;
					}
				}
			}
		}

		return result;
	}

	private PropertySheetPage2 propertySheetPage;

	/**
	 * The page is created once and cached. Its dispose override clears the cache and rematches
	 * undo contexts, so the default undo context stops matching a disposed page.
	 */
	protected IPropertySheetPage getPropertySheetPage() {
		if (propertySheetPage == null) {
			propertySheetPage = new PropertySheetPage2(TransactionUtils.getEditingDomain(), this) {

				@Override
				public void dispose() {
					DiagramEditor.this.propertySheetPage = null;
					DiagramEditor.this.updateUndoMatches();
					super.dispose();
				}

			};
			// Makes the default undo context also match operations recorded against the new page,
			// so undo in the editor covers edits made in the property sheet.
			updateUndoMatches();
		}
		return propertySheetPage;
	}

	private UndoContextGroup undoContextGroup;

	private ObjectUndoContext undoContext;

	private ObjectUndoContext propertySheetUndoContext;

	/**
	 * Returns the group of undo contexts to use for the context of the undo/redo action.
	 * 
	 * @return a group of undo contexts appropriate for this editor.
	 */
	public UndoContextGroup getUndoContexts() {
		// Created once on first use, by init or by the adapter or action group lookups, and reused
		// afterwards; dispose builds a fresh default group to dispose instead.
		if (undoContextGroup == null) {
			undoContextGroup = createUndoContexts();
		}
		return undoContextGroup;
	}

	/**
	 * Creates a new group of undo contexts fresh configured for this editor.
	 * 
	 * @return a group of undo contexts appropriate for this editor.
	 */
	protected UndoContextGroup createUndoContexts() {
		// The group holds the editor's own context, the default context, the diagram's resource
		// context if there is one, and a filter that accepts only resources containing a top-level
		// UML Package.
		UndoContextGroup result = createDefaultUndoContexts();
		ResourceSet resourceSet = editingDomain.getResourceSet();
		attachUndoContext(result);
		result.add(new ResourceSetFilter(resourceSet, new ResourceSetFilter.ResourceFilterPredicate() {
			private final Map<Resource, Object> resourceMarkers = new WeakHashMap<>();

			// Answers are cached weakly per resource, but only for loaded resources. An unloaded
			// resource is rejected without caching, so it can still be accepted after it loads;
			// once cached, the answer does not change even if the contents change later.
			public boolean accept(Resource resource) {
				resourceMarkers.size();
				Object marker = resourceMarkers.get(resource);
				if (marker != null) {
					return (marker == packageMarker);
				}

				if (!resource.isLoaded()) {
					return false;
				}

				// Only top-level contents are checked: a resource whose first-level objects
				// include a Package is accepted, whatever else it holds.
				for (EObject next : resource.getContents()) {
					if (next instanceof Package) {
						resourceMarkers.put(resource, packageMarker);
						return true;
					}
				}

				resourceMarkers.put(resource, noPackageMarker);
				return false;
			}

		}));
		return result;
	}

	/**
	 * Creates a new group of undo contexts for this editor by default. This is the context for the editor itself
	 * and the editor's default undo context.
	 * 
	 * @return a group of undo contexts appropriate for this editor.
	 */
	protected UndoContextGroup createDefaultUndoContexts() {
		// The ObjectUndoContext wraps this editor, so operations tagged with the editor object
		// match the group.
		UndoContextGroup result = new UndoContextGroup();

		result.add(new ObjectUndoContext(this));
		result.add(getDefaultUndoContext());
		return result;
	}

	/**
	 * Adds the undo context associated with the diagram to the specified <code>context</code>.
	 * 
	 * @param context the undo context group to configure
	 */
	protected void attachUndoContext(UndoContextGroup context) {
		IUndoContext resourceContext = getResourceUndoContext();
		if (resourceContext != null) {
			// Matching is checked in both directions so that a context already covered by the
			// group, or one that covers the group, is not added a second time.
			if (!context.matches(resourceContext) && !resourceContext.matches(context)) {
				context.add(resourceContext);
			}
		}
	}

	/**
	 * Returns a new undo context for the workspace resource containing the diagram, if possible, or <code>null</code>
	 * if not.
	 */
	protected IUndoContext getResourceUndoContext() {
		// A new context object is built on each call. It returns null before loading and when no
		// resource for the diagram is in the set.
		DiagramGraph diagram = getDiagram();

		if (diagram != null) {
			Resource resource;

			// For a proxy the fragment is trimmed from the proxy URI, so
			// platform:/resource/p/d.umlcd#/ becomes platform:/resource/p/d.umlcd, and that
			// resource is looked up without loading.
			if (diagram.eIsProxy()) {
				// No diagram resource is available, so resolve the resource from the root diagram node's proxy.
				resource = editingDomain.getResourceSet()
						.getResource(((InternalEObject) diagram).eProxyURI().trimFragment(), false);
			} else {
				resource = diagram.eResource();
			}

			if (resource != null) {
				return new ResourceUndoContext(editingDomain, resource);
			}
		}

		return null;
	}

	/**
	 * Created lazily with a null target object; the first creation also matches it with the
	 * property sheet page if one is already open.
	 */
	public IUndoContext getDefaultUndoContext() {
		if (undoContext == null) {
			undoContext = new ObjectUndoContext(null);

			updateUndoMatches();
		}
		return undoContext;
	}

	/**
	 * Updates the undo matches of the
	 * {@link #getDefaultUndoContext() diagram editor's undo context} with the
	 * {@link #getPropertySheetPage() property sheet page}'s undo context.
	 */
	void updateUndoMatches() {
		// Before the default context exists there is nothing to match against;
		// getDefaultUndoContext calls this again once it creates the context.
		if (undoContext == null) {
			return;
		}

		// The previous page match is always removed first, so at most one property sheet context
		// is matched at a time, and none after the page is disposed.
		if (propertySheetUndoContext != null) {
			undoContext.removeMatch(propertySheetUndoContext);
			propertySheetUndoContext = null;
		}

		if (propertySheetPage != null) {
			propertySheetUndoContext = new ObjectUndoContext(propertySheetPage);
			undoContext.addMatch(propertySheetUndoContext);
		}
	}

	/**
	 * Configuring the selected connection router.
	 * 
	 * @param viewer
	 */
	protected void configureConnectionRouter(GraphicalViewer viewer) {
		// Routing is chosen from the layout preference. Shortest path needs the diagram's root
		// figure, which exists only once contents are set. When this is called from
		// configureGraphicalViewer, before initializeGraphicalViewer sets the contents, the
		// bendpoint router is used instead until the preference listener runs this method again.
		ConnectionLayer cLayer = (ConnectionLayer) ((LayerManager) viewer.getEditPartRegistry().get(LayerManager.ID))
				.getLayer(LayerConstants.CONNECTION_LAYER);
		String preference = LayoutPreferences.getInstance().getPreferenceStore()
				.getString("com.velmetia.diagrams.layout.ConnectionRouterPreference");

		if (preference.equals("com.velmetia.diagrams.layout.GlobalManhattanRouter")) {
			cLayer.setConnectionRouter(new RectilinearRouter());
		} else if (preference.equals("com.velmetia.diagrams.layout.GlobalBendpointRouter")) {
			cLayer.setConnectionRouter(new BendpointConnectionRouter());
		} else if (preference.equals("com.velmetia.diagrams.layout.GlobalShortestPathRouter")) {
			IFigure rootFigure = getRootFigure();
			if (rootFigure != null) {
				cLayer.setConnectionRouter(new ShortestPathConnectionRouter(rootFigure));
			} else {
				cLayer.setConnectionRouter(new BendpointConnectionRouter());
			}
		} else {
			// Any other value, including an empty preference, uses the null router, which draws
			// straight connections.
			cLayer.setConnectionRouter(ConnectionRouter.NULL);
		}
	}

	private IFigure getRootFigure() {
		GraphicalViewer fViewer = getGraphicalViewer();
		// The registry is keyed by model object, so the resolved diagram, not a proxy, must be
		// used here to find its edit part.
		Object editPart = fViewer.getEditPartRegistry().get(getResolvedDiagram());
		if (editPart != null) {
			return ((GraphicalEditPart) editPart).getFigure();
		}
		return null;
	}

	public DiagramGraph getDiagram() {
		return diagram;
	}

	/**
	 * Like {@link #getDiagram()} but will guarantee that the returned diagram node is not a proxy.
	 * A proxy is resolved in a blocking way.
	 * 
	 * @return the diagram or <code>null</code> if the editor not initialized yet.
	 * @throws InterruptedException if the thread is interrupted while waiting for a resolution result
	 */
	public DiagramGraph getDiagramBlocking() throws InterruptedException {
		// Only a proxy is resolved; a loaded diagram, or null before init, is returned as is. The
		// resolution is evaluated through ThreadUtils with a value whose calculate calls
		// getResolvedDiagram.
		DiagramGraph node = getDiagram();
		if (node != null && node.eIsProxy()) {
			node = (DiagramGraph) ThreadUtils.evaluate(new LazyValue<DiagramGraph>() {
				public DiagramGraph resolve() {
					return getResolvedDiagram();
				}

				public Object calculate() {
					return resolve();
				}
			});
		}
		return node;
	}

	/**
	 * Like getDiagram() but makes sure to resolve the diagram in case it's a proxy.
	 * 
	 * @return
	 */
	public DiagramGraph getResolvedDiagram() {
		// The resolved object is written back to the field, so later getDiagram calls return the
		// loaded diagram without resolving again.
		DiagramGraph d = getDiagram();
		if (d != null && d.eIsProxy()) {
			d = (DiagramGraph) LicenseFacade.resolveProxy(d);
			this.diagram = d;
		}
		return d;
	}

	/**
	 * Create and initialize the mapper managed by this editor.
	 * 
	 * @param diagram
	 * @return
	 */
	protected DiagramMapper createMapper(DiagramGraph diagram) {
		// The mapper is chosen from the model factory by the subclass's key and bound to the given
		// diagram.
		return ModelFactory.getDefault().createMapperFor(getMapperKey(), diagram);
	}

	/**
	 * Return the registry key of the appropriate mapper for this editor.
	 * 
	 * @return the registry key for a mapper specific to this editor
	 */
	protected abstract String getMapperKey();

	/**
	 * Returns the action group of this editor, creating it on first use.
	 * 
	 * @return the action group
	 */
	public ActionGroup getActionGroup() {
		// Created once and reused; dispose disposes it and clears the field.
		if (actionGroup == null) {
			actionGroup = createActionGroup();
		}
		return actionGroup;
	}

	private ActionGroup createActionGroup() {
		// The false flag asks the group not to prune the undo history for these contexts.
		return new UndoRedoActionGroup(getSite(), getUndoContexts(), false);
	}

	/**
	 * Returns the package associated with the diagram. The returned package may be a proxy, in case the resource has
	 * not been demand-loaded yet.
	 */
	protected Package getModelPackage() {
		// Resolves the diagram but not its element; a null element or a non-Package element yields
		// null.
		EObject result = getResolvedDiagram().getElement();

		return (result instanceof Package) ? (Package) result : null;
	}

	/**
	 * Refreshes the diagram contents asynchronously on the display of the viewer's control.
	 */
	private void scheduleRefresh() {
		// Skipped when the viewer or its control is missing or disposed. The assertion is checked
		// only when assertions are enabled.
		GraphicalViewer viewer = getGraphicalViewer();
		if (viewer != null && viewer.getControl() != null && !viewer.getControl().isDisposed()) {
			assert mapper.isValid();
			Display display = viewer.getControl().getDisplay();

			Runnable runnable = () -> {
				// The control can be disposed between scheduling and running, so it is checked
				// again on the display thread before the ContainmentCommand runs.
				Control c = getGraphicalControl();
				if (c != null && !c.isDisposed()) {
					new ContainmentCommand(this, false).execute();
				}

			};
			// Errors from the runnable are logged as warnings instead of reaching the display
			// loop.
			ThreadUtils.runSafely(runnable, display,
					e -> StatusLog.getInstance().log(
							new Status(IStatus.WARNING, "com.velmetia.diagrams.editor", "Problem refreshing diagram", e)));
		}
	}

	/**
	 * Like {@link #getModelPackage()} but makes sure to return a non-proxy package (unless it can not be
	 * resolved). Note that this operation is not thread safe in case the model had to be resolved (that it had a proxy
	 * package). In this case, consider using {@link #getModelPackage()} and {@link LicenseFacade#resolveProxy(Object)}
	 * instead.
	 * 
	 * @return a non proxy model package
	 */
	public Package resolveModelPackage() {
		// A resolved proxy is written back as the diagram's element; this is a model write, so the
		// call must happen where the domain allows writing.
		Package p = getModelPackage();
		if (p != null && p.eIsProxy()) {
			p = (Package) LicenseFacade.resolveProxy(p);
			setModelPackage(p);
		}
		return p;
	}

	private void setModelPackage(Package modelPackage) {
		getResolvedDiagram().setElement(modelPackage);
	}

	public org.eclipse.uml2.uml.Package getOwnerPackage() {
		return getModelPackage();
	}

	public void setSelectedObjects(Object... objects) {
		// Calling with no arguments clears the override, so the viewer falls back to its real edit
		// part selection.
		if (objects == null || objects.length == 0) {
			this.currentSelection = null;
		} else {
			this.currentSelection = new StructuredSelection(objects);
		}

	}

	public ISelection getCurrentSelection() {
		return currentSelection;
	}

	@Override
	public void dispose() {
		// wait a short while for the jobs belonging to this editor
		boolean done = false;
		// Waits up to about 200 ms in total for jobs of this editor's family. Each round asks them
		// to cancel and stops once no jobs remain or any cancel succeeds; otherwise it sleeps
		// about 50 ms and subtracts the real elapsed time, so four such rounds use up the budget.
		// An interrupt ends the loop at once.
		long count = 200;
		while (!done && count > 0) {
			Job[] jobs = Job.getJobManager().find(this);
			done = jobs.length == 0;
			for (int i = 0; i < jobs.length; i++) {
				done |= jobs[i].cancel();
			}
			if (!done && count > 0) {
				long time = System.currentTimeMillis();
				try {
					Thread.sleep(50);
					count -= (System.currentTimeMillis() - time);
				} catch (InterruptedException e) {
					count = -1;
				}
			}
		}

		// Both contexts are captured before unloading, because the resource context is derived
		// from the diagram's resource, which unload may remove.
		final UndoContextGroup defaultUndoContexts = createDefaultUndoContexts();
		final IUndoContext resourceUndoContext = getResourceUndoContext();
		if (modelChangeListener != null) {
			modelChangeListener.dispose();
		}
		Package root;
		// Adapters are removed only when the diagram and package are loaded objects, so disposing
		// never triggers a proxy resolution and thus never loads a resource just to detach from
		// it.
		if (diagram != null && !diagram.eIsProxy() && (root = getModelPackage()) != null && !root.eIsProxy()) {
			root.eResource().eAdapters().remove(modelChangeListener);
			diagram.eResource().eAdapters().remove(resourceAdapter);
		}
		modelChangeListener = null;
		TransactionUtils.getEditingDomain().removeResourceSetListener(dependencyListener);
		dependencyListener = null;
		TransactionUtils.getEditingDomain().removeResourceSetListener(resourceSetListener);
		// On a shared domain the mapper and diagram are released directly. Otherwise they are
		// released inside an EMF operation run blocking; if that wait is interrupted, the same
		// operation is handed to executeLater.
		if (TransactionUtils.usesSharedDomain()) {
			if (mapper != null) {
				mapper.dispose();
			}
			modelManager.unload(diagram);
		} else {
			final AbstractEMFOperation close = new AbstractEMFOperation(editingDomain, "Close Editor") {
				@Override
				protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws org.eclipse.core.commands.ExecutionException {
					if (mapper != null) {
						mapper.dispose();
					}
					if (diagram != null) {
						modelManager.unload(diagram);
					}
					return Status.OK_STATUS;
				}
			};
			try {
				BlockingRunner.runBlocking(
						() -> {
							try {
								close.execute(new NullProgressMonitor(), getSite());
							} catch (org.eclipse.core.commands.ExecutionException e) {
								UmlLabLogger.getInstance().log("Error disposing diagram: %s", e, e.getMessage());
							}
						});
			} catch (InterruptedException e) {
				OperationUtils.executeLater(DiagramsEditorPlugin.getDefault(), close);
			}
		}

		DiagramsEditorPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(preferenceListener);
		LayoutPreferences.getInstance().getPreferenceStore().removePropertyChangeListener(preferenceListener);

		// The page's dispose override also clears the field and rematches the undo contexts.
		if (propertySheetPage != null) {
			propertySheetPage.dispose();
		}

		// Both listener registrations from init are removed from the stack the edit domain holds
		// now.
		if (commandStackObserver != null) {
			CommandStack commandStack = getEditDomain().getCommandStack();
			commandStack.removeCommandStackEventListener(commandStackObserver);
			commandStack.removeCommandStackListener(commandStackObserver);
			commandStackObserver = null;
		}

		if (selectionTracker != null) {
			selectionTracker.clear();
			selectionTracker = null;
		}

		// Dispose the undo support
		OperationService.getInstance().getUndoSupport().dispose(defaultUndoContexts, true, true, true);
		// The undo support disposes the freshly built default group and, when present, the
		// diagram's resource context captured above.
		if (resourceUndoContext != null) {
			OperationService.getInstance().getUndoSupport().dispose(resourceUndoContext, true, true, true);
		}

		// getActionGroup creates a group if none exists, so there is always one here to dispose
		// before the field is cleared.
		getActionGroup().dispose();
		actionGroup = null;
		super.dispose();
	}

	public SelectionTracker getSelectionTracker() {
		return selectionTracker;
	}

	protected final FilterManager getDecorationManager() {
		// The manager is created, configured and applied exactly once; the method is final, so the
		// lazy setup cannot be skipped by an override.
		if (decorationManager == null) {
			decorationManager = new FilterManager(this);
			configureDecorations(decorationManager);
			decorationManager.applyAll();
		}
		return decorationManager;
	}

	/**
	 * Override this method to configure the diagram content filters for this editor.
	 * 
	 * @param manager
	 */
	protected void configureDecorations(FilterManager manager) {
		// An override that does not call super drops these two default filters.
		manager.addFilter(new CommentIconsFilter());
		manager.addFilter(new HideStereotypeFilter());
	}

	public DiagramMapper getMapper() {
		return mapper;
	}

	private FilterManager decorationManager;

	private AdapterFactory adapterFactory;

	/**
	 * Returning <code>false</code> removes the built-in <strong>Save As</strong> action.
	 */
	@Override
	public boolean isSaveAsAllowed() {
		// Hides the workbench Save As action; doSaveAs still runs the prompt when it is invoked
		// directly.
		return false;
	}

	@Override
	public void doSaveAs() {
		// The status line's progress monitor is handed to the dialog flow and is marked canceled
		// if the dialog is dismissed.
		promptSaveAs(getStatusLineManager2().getProgressMonitor());
	}

	/**
	 * Returns the status line manager of the editor site's action bars, whose progress monitor is used for saving.
	 * 
	 * @return the status line manager
	 */
	protected IStatusLineManager getStatusLineManager2() {
		return getEditorSite().getActionBars().getStatusLineManager();
	}

	/**
	 * The dialog is seeded from the diagram file when there is one. Otherwise a name is derived:
	 * the diagram URI's last segment, or the model's last segment without ".uml"; ".umlcd" is then
	 * appended if missing. A model file shop.uml therefore proposes shop.umlcd in the model's
	 * folder.
	 */
	protected void promptSaveAs(IProgressMonitor monitor) {
		Resource diagramResource = diagram.eResource();
		EObject element = diagram.getElement();
		Resource modelResource = (element == null) ? null : element.eResource();
		IFile diagramFile = (diagramResource.getURI() == null) ? null : ResourceUtils.getFile(diagramResource);
		IFile modelFile = (modelResource == null || modelResource.getURI() == null) ? null
				: ResourceUtils.getFile(modelResource);

		Shell shell = getSite().getShell();
		SaveAsDialog dialog = new SaveAsDialog(shell);
		if (diagramFile == null) {
			String name = null;
			URI uri = diagramResource.getURI();
			if (uri != null) {
				name = uri.lastSegment();
			} else if (modelResource != null) {
				uri = modelResource.getURI();
				if (uri != null) {
					name = uri.lastSegment();
					if (name.endsWith(".uml")) {
						name = name.substring(0, name.length() - ".uml".length());
					}
				}
			}

			// A name with no source stays null and is passed to the dialog as it is.
			if (name != null && !name.endsWith(".umlcd")) { //$NON-NLS-1$
				name += ".umlcd"; //$NON-NLS-1$
			}

			if (modelFile != null) {
				dialog.setOriginalFile(modelFile.getParent().getFile(new Path(name)));
			} else {
				dialog.setOriginalName(name);
			}
		} else {
			dialog.setOriginalFile(diagramFile);
		}

		dialog.open();
		IPath result = dialog.getResult();
		// A dismissed dialog marks the monitor canceled and saves nothing.
		if (result == null) {
			if (monitor != null) {
				monitor.setCanceled(true);
			}
			return;
		}

		saveToUri(URI.createPlatformResourceURI(result.toString(), true), monitor);
	}

	protected void saveToUri(final URI uri, final IProgressMonitor monitor) {
		final Resource diagramResource = diagram.eResource();
		final ResourceSet resourceSet = diagramResource.getResourceSet();
		final URIConverter uriConverter = resourceSet == null ? null : resourceSet.getURIConverter();
		final URI currentURI = diagramResource.getURI();
		// Both raw and normalized URIs are compared, so an alias of the current location, for
		// example one mapped by the converter, is saved in place.
		if (uri.equals(currentURI) || uriConverter != null
				&& uriConverter.normalize(uri).equals(uriConverter.normalize(currentURI))) {
			// changing to the current URI is just like doing a save
			doSave(monitor);
		} else {
			try {
				OperationService.getInstance()
						.execute(new Commands<Commands.Command2>(EditorMessages.Editor_18, null) {

							@Override
							protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
								// The resource is moved to the new URI inside an operation. It is
								// first removed from the ResourceSetImpl URI cache and from the
								// set so no lookup returns it under the old URI, then re-added
								// under the new one. An empty resource is created at the old URI,
								// and the save follows. Setting the URI also fires
								// resourceAdapter, which updates the editor input.
								if ((resourceSet instanceof ResourceSetImpl)) {
									((ResourceSetImpl) resourceSet).getURIResourceMap().values().remove(diagramResource);
								}
								resourceSet.getResources().remove(diagramResource);
								diagramResource.setURI(uri);
								resourceSet.getResources().add(diagramResource);
								resourceSet.createResource(currentURI);
								DiagramEditor.this.doSave(monitor);
								return Status.OK_STATUS;
							}
						}, monitor, null);
			} catch (OperationException e) {
				// Operation failures leave this method as an unchecked RuntimeException.
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// A diagram without a resource or URI cannot be saved in place and goes to the Save As
		// prompt.
		if (diagram.eResource() == null || diagram.eResource().getURI() == null) {
			promptSaveAs(monitor);
			return;
		}

		try {
			// NO_RULE and a null scheduling rule let the save run without taking a workspace rule.
			Commands<Commands.Command2> operation = new Commands<Commands.Command2>(EditorMessages.Editor_18, null) {

				@Override
				protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
					DiagramEditor.this.persistModel(SubMonitor.convert(monitor));
					return Status.OK_STATUS;
				}

				@Override
				protected Commands.ExecutionMode getExecutionMode() {
					return Commands.ExecutionMode.NO_RULE;
				}

				@Override
				public ISchedulingRule getSchedulingRule() throws CoreException {
					return null;
				}

			};
			IStatus status;
			// If the calling thread already holds a scheduling rule, the operation runs directly
			// with the caller's monitor; otherwise TransactionRunner runs it.
			if (Job.getJobManager().currentRule() != null) {
				status = OperationService.getInstance().execute(operation, monitor, StatusLog.getInstance());
			} else {
				status = TransactionRunner.getInstance().run(operation, StatusLog.getInstance());
			}
			// On cancel the monitor is marked canceled and neither stack is marked saved, so the
			// editor stays dirty.
			if (status.getSeverity() == IStatus.CANCEL) {
				monitor.setCanceled(true);
				return;
			}
		} catch (OperationException e) {
			throw new RuntimeException(e);
		}

		// Both stacks are marked saved and PROP_DIRTY is fired, so the workbench re-reads isDirty.
		getCommandStack().markSaveLocation();
		// also mark the save location explicitly for the transactional context
		((BasicCommandStack) editingDomain.getCommandStack()).saveIsDone();
		firePropertyChange(IEditorPart.PROP_DIRTY);
		monitor.done();
	}

	/**
	 * Saves the model package and the diagram, making sure a validation adapter is attached to the diagram resource.
	 */
	private void persistModel(IProgressMonitor progressMonitor) {
		// The save progress is reported on a scale of 100 units.
		SubMonitor monitor = SubMonitor.convert(progressMonitor, EditorMessages.Editor_12, 100);

		DiagramGraph diagram = getResolvedDiagram();
		Resource diagramResource = diagram.eResource();
		// The validation adapter is looked up by a key made of this editor and ValidationAdapter,
		// which DiagramValidationAdapter.isAdapterForType matches. It is therefore added only once
		// per resource for each editor.
		if (!(EcoreUtil.getExistingAdapter(diagramResource,
				new PartSaveableKey(this, ValidationAdapter.class)) instanceof DiagramValidationAdapter)) {
			DiagramValidationAdapter adapter = new DiagramValidationAdapter();
			diagramResource.eAdapters().add(adapter);
		}

		// The resolved model package is saved together with the diagram, so a proxy package is
		// loaded before saving.
		modelManager.save(monitor, new EObject[] { resolveModelPackage(), diagram });
	}

	public boolean isSelectionEnabled() {
		return selectionEnabled;
	}

	/*-
	 * set selection Enabled for internal purposes e.g. computing ...
	 */
	public void setSelectionEnabled(boolean selectionEnabled) {
		// Turning this off stops the selection listener from bringing selected parts to the front.
		this.selectionEnabled = selectionEnabled;

	}

	private ResourceSetListener dependencyListener;

	protected StereotypeAdapter modelChangeListener;

	public ShowInContext getShowInContext() {
		// Only item edit parts contribute; their model elements form the selection, and other
		// selected parts are skipped, which can leave it empty.
		List editParts = getGraphicalViewer().getSelectedEditParts();
		List elements = new ArrayList();
		for (Object editPart : editParts) {
			if (editPart instanceof AbstractDiagramItemEditPart) {
				elements.add(((AbstractDiagramItemEditPart) editPart).getElement());
			}
		}
		return new ShowInContext(null, new StructuredSelection(elements));
	}

	// actual show method for the show in menu
	public boolean show(ShowInContext context) {
		// Only the first element that is a UML element or an item edit part is revealed, and true
		// is returned at once; a selection with neither returns false.
		ISelection selection = context.getSelection();
		if (selection instanceof StructuredSelection) {
			Iterator elements = ((StructuredSelection) selection).iterator();
			while (elements.hasNext()) {
				Object currentElement = elements.next();
				if (currentElement instanceof org.eclipse.uml2.uml.Element) {
					revealElement((Element) currentElement);
					return true;
				} else if (currentElement instanceof AbstractDiagramItemEditPart) {
					org.eclipse.uml2.uml.Element element = ((AbstractDiagramItemEditPart) currentElement).getElement();
					revealElement(element);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tells whether the given path denotes the resource of this editor's model package.
	 * 
	 * @param path the path to check
	 * @return <code>true</code> if the path points to the model of this editor
	 */
	public boolean pointsToModel(String path) {
		// A proxy package is compared through its proxy URI and the domain's converter, so
		// checking never loads the model resource; a missing URI or any exception gives false.
		Package modelPackage = getModelPackage();
		if (modelPackage != null) {
			try {
				URI uri;
				URIConverter uriConverter;
				if (modelPackage.eIsProxy()) {
					uri = ((InternalEObject) modelPackage).eProxyURI();
					uriConverter = TransactionUtils.getEditingDomain().getResourceSet().getURIConverter();
				} else {
					Resource resource = modelPackage.eResource();
					uri = resource.getURI();
					uriConverter = resource.getResourceSet().getURIConverter();
				}
				if (uri == null) {
					return false;
				}
				URI pathUri;
				// The path is read as a URI string when the model URI is not a platform resource URI.
				// Otherwise a platform resource URI is built from it, so "/p/m.uml" becomes
				// "platform:/resource/p/m.uml". Query and fragment are stripped from the model
				// URI, and an exact comparison is tried before the normalized one.
				if (!uri.isPlatformResource()) {
					pathUri = URI.createURI(path);
				} else {
					pathUri = URI.createPlatformResourceURI(path, true);
				}
				URI modelUri = uri.trimQuery().trimFragment();
				if (modelUri.equals(pathUri)) {
					return true;
				}
				return uriConverter.normalize(modelUri).equals(uriConverter.normalize(pathUri));
			} catch (Exception e) {
				UmlLabLogger.getInstance().log("Failed to tell if the given path points to this editor's model", e);
				return false;
			}
		}
		return false;
	}

	/** Preference change listener to automatically update the colour and font preferences. */
	private final IPropertyChangeListener preferenceListener = new IPropertyChangeListener() {

		// Registered on both the editor and the layout preference stores.
		@Override
		public void propertyChange(final PropertyChangeEvent event) {
			final String property = event.getProperty();
			if ("com.velmetia.diagrams.layout.ConnectionRouterPreference".equals(property)) {
				// The new router value is mirrored into the editor store, which raises this
				// listener again for that store; setting a value that is already there raises no
				// further event, so the echo stops.
				if (!event.getOldValue().equals(event.getNewValue())) {
					DiagramsEditorPlugin.getDefault().getPreferenceStore().setValue(
							"com.velmetia.diagrams.layout.ConnectionRouterPreference", (String) event.getNewValue());
					// On the UI thread the router is rebuilt, and each connection edit part found
					// among the diagram's nodes refreshes its bendpoints and bendpoint policy. The
					// changes are then animated over 400 ms.
					DisplayUtil.getUiExecutor().asyncExec(() -> {
							Animation.markBegin();
							GraphicalViewer viewer = getGraphicalViewer();
							configureConnectionRouter(viewer);
							Map registry = viewer.getEditPartRegistry();
							for (Iterator it = getResolvedDiagram().getNodes().iterator(); it.hasNext();) {
								DiagramElement element = (DiagramElement) it.next();
								Object connectionEP = registry.get(element);
								if (connectionEP instanceof AbstractDiagramConnectionEditPart) {
									((AbstractDiagramConnectionEditPart) connectionEP).refreshBendpoints();
									((AbstractDiagramConnectionEditPart) connectionEP).refreshBendpointPolicy();
								}
							}

							Animation.run(400);
						}
					);
				}
			} else if ("com.velmetia.diagrams.editor.DefaultBorderColor".equals(property)
					|| "com.velmetia.diagrams.editor.DefaultForegroundColor".equals(property)
					|| "com.velmetia.diagrams.editor.antialias".equals(property)
					|| "com.velmetia.diagrams.editor.DefaultElementBackgroundFromColor".equals(property)
					|| "com.velmetia.diagrams.editor.DefaultElementBackgroundToColor".equals(property)
					|| "com.velmetia.diagrams.editor.DefaultConnectionLineColor".equals(property)
					|| "com.velmetia.diagrams.editor.DefaultDiagramBackgroundColor".equals(property)
					|| "com.velmetia.diagrams.editor.DefaultDiagramBackgroundEndColor".equals(property)
					|| "com.velmetia.diagrams.editor.StandardFont".equals(property)
					|| "com.velmetia.diagrams.editor.DisplayNCharsForStereotypesOnPropertiesAndOperations"
							.equals(property)
					|| "com.velmetia.diagrams.editor.DisplayNCharsForDefaultValues".equals(property)
					|| "com.velmetia.diagrams.editor.showCommentIcons".equals(property)) {

				// Any of the listed appearance preferences triggers a ContainmentCommand on the
				// thread that fired the change.
				new ContainmentCommand(DiagramEditor.this).execute();
			}
		}
	};

	/**
	 * Reacts to URI changes of the diagram resource only. It switches the editor input to a
	 * FileEditorInput for the new location, renames the part and fires PROP_INPUT, all on the UI
	 * thread. After Save As to /p/b.umlcd, for example, the title becomes b.umlcd.
	 */
	private final Adapter resourceAdapter = new ResourceNotificationAdapter() {

		@Override
		protected void handleChange(final Notification notification, Object oldValue, Object newValue) {
			if (notification.getFeatureID(Resource.class) == Resource.RESOURCE__URI) {
				// Run inside the UI thread
				DiagramEditor.this.getGraphicalControl().getDisplay().asyncExec(() -> {
						Resource resource = (Resource) notification.getNotifier();
						IFile file = ResourceUtils.getFile(resource.getURI(), resource.getResourceSet());
						DiagramEditor.this.setInput(new FileEditorInput(file));
						DiagramEditor.this.setPartName(DiagramEditor.this.getEditorInput().getName());
						DiagramEditor.this.firePropertyChange(IEditorPart.PROP_INPUT);
					}
				);
			}
		}
	};

	/*-
	 * Updates the suppliers of newly added dependencies and refreshes the diagram.
	 */
	private final class DependencyListener extends ResourceSetListenerImpl {

		/**
		 * The filter passes only non-touch notifications on the packagedElement feature of
		 * packages.
		 */
		public DependencyListener() {
			super(NotificationFilter.NOT_TOUCH.and(NotificationFilter.createFeatureFilter(UMLPackage.Literals.PACKAGE__PACKAGED_ELEMENT)));
		}

		@Override
		public void resourceSetChanged(ResourceSetChangeEvent event) {
			boolean refresh = false;
			// Each added Dependency has every supplier pushed to the mapper, and a single refresh
			// job is scheduled if at least one supplier was seen.
			for (Notification notification : (List<Notification>) (List) event.getNotifications()) {
				if (notification.getNewValue() instanceof Dependency) {
					for (NamedElement supplier : ((Dependency) notification.getNewValue()).getSuppliers()) {
						getMapper().updateSupplier(supplier);
						refresh = true;
					}
				}
			}

			if (refresh) {
				new RefreshJob().schedule();
			}
		}

	}

	/**
	 * Runs only after a transaction commits, when a resource has become loaded, and schedules a
	 * refresh job each time.
	 */
	private final ResourceSetListenerImpl resourceSetListener = new ResourceSetListenerImpl(resourceFilter) {

		@Override
		public boolean isPostcommitOnly() {
			return true;
		}

		@Override
		public void resourceSetChanged(ResourceSetChangeEvent event) {
			new RefreshJob().schedule();
		}

	};

	private class CommandStackObserver implements CommandStackEventListener, CommandStackListener {

		@Override
		public void commandStackChanged(EventObject event) {
			// PROP_DIRTY is fired asynchronously on the display thread, and only while the viewer
			// control is alive.
			GraphicalViewer viewer = getGraphicalViewer();
			if (viewer != null && viewer.getControl() != null
					&& !viewer.getControl().isDisposed()) {
				viewer.getControl().getDisplay().asyncExec(() -> {
						firePropertyChange(IEditorPart.PROP_DIRTY);
					}
				);
			}
		}

		/*-
		 * Propagate changes to the mapper and refresh based on changes.
		 */
		@Override
		public void stackChanged(CommandStackEvent event) {
			// Only events whose detail has a bit of this mask set are handled. Undo and redo also
			// invalidate the mapper before the refresh, since the model may have changed in ways
			// the mapper did not follow.
			if ((event.getDetail() & 0x338) != 0) {
				if ((event.getDetail() & (CommandStack.POST_REDO | CommandStack.POST_UNDO)) != 0) {
					mapper.invalidate();
				}
				scheduleRefresh();
			}

		}

	}

	@Override
	public void gotoMarker(IMarker marker) {
		try {
			// The marker's LOCATION attribute is used as a qualified name to search the diagram's
			// resource set, or the domain's set when the diagram has none.
			String location = (String) marker.getAttribute(IMarker.LOCATION); // qualified name
			Resource resource = getResolvedDiagram().eResource();

			ResourceSet resourceSet = (resource != null ? resource.getResourceSet() : null);

			if (resourceSet == null) // Try to fallback
			{
				resourceSet = TransactionUtils.getEditingDomain().getResourceSet();
			}

			Collection<NamedElement> results1 = UMLUtil.findNamedElements(resourceSet, location);
			Collection<EObject> results2 = AdapterFactoryProvider.findElements(resourceSet, location);
			// Both searches are merged in order and duplicates are dropped. With several results,
			// only displayable ones are kept, unless none is displayable. The first result is then
			// revealed and all of them are selected; each result must be a UML Element for the
			// cast.
			Set<EObject> collection = new LinkedHashSet<EObject>();
			collection.addAll(results1);
			collection.addAll(results2);

			// prefer the elements that can be displayed in this editor
			if (collection.size() > 1) {
				Set<EObject> collection_reduced = new LinkedHashSet<EObject>();
				for (EObject next : collection) {
					if (DiagramUtils.isDisplayable(this, (Element) next)) {
						collection_reduced.add(next);
					}
				}
				if (collection_reduced.size() > 0) {
					collection = collection_reduced;
				}
			}
			if (!collection.isEmpty()) {
				this.revealElement((Element) collection.iterator().next());
				DiagramUtils.selectElements(this, collection, true, true);
			}
		} catch (Exception e) {
			// Any failure is only logged, so a marker that cannot be resolved does nothing.
			UmlLabLogger.getInstance().log("", e);
		}

	}

	/**
	 * Reveals the first element of the model package's resource that has the given qualified name.
	 */
	public void gotoElementNamed(String name) {
		final Package modelPackage = getModelPackage();
		if (modelPackage != null && name != null) {
			// Only the model package's own resource is searched; the first match is revealed, and
			// no match does nothing.
			Collection<NamedElement> results = UMLUtil.findNamedElements(modelPackage.eResource(), name);
			if (results != null && !results.isEmpty()) {
				NamedElement namedElement = (NamedElement) results.iterator().next();
				revealElement(namedElement);
			}
		}
	}

	/**
	 * Ensures that this editor shows the specified model element. If the element is not displayed yet, a command
	 * adding it to the diagram is executed on the command stack. The element's edit part is then revealed and selected.
	 * 
	 * @param element
	 *            the model element to reveal in the diagramming editor
	 */
	public void revealElement(Element element) {
		if (element == null) {
			return;
		}
		Object edit_part;
		// An element already on the diagram is found directly. Otherwise an ElementCommand adds it
		// through the command stack, so the addition can be undone, and then it is looked up.
		if (DiagramUtils.hasDiagramElement(this, element, true, DiagramObject.class)) {
			edit_part = this.getMapper().findFirst(element, DiagramObject.class);
		} else {
			this.getEditDomain().getCommandStack().execute(new ElementCommand(this, element));
			edit_part = this.getMapper().find(element, null);
		}

		// If the lookup fails or returns the element itself, the search is repeated inside the
		// diagram object of the element's owner.
		if (edit_part == null || edit_part == element) {
			Object diagram = this.getMapper().find(element.getOwner(), null);
			edit_part = this.getMapper().find(element, diagram);
		}
		// The mapper's result is a model object; the registry turns it into the edit part that is
		// revealed and selected.
		edit_part = getGraphicalViewer().getEditPartRegistry().get(edit_part);
		if (edit_part instanceof EditPart) {
			getGraphicalViewer().reveal((EditPart) edit_part);
			getGraphicalViewer().select((EditPart) edit_part);
		}
	}

	@Override
	protected void createActions() {
		super.createActions();

		// Both actions are registered in addition to the base editor's default actions.
		getActionRegistry().registerAction(new WorkbenchPartAction((IWorkbenchPart) this));
		getActionRegistry().registerAction(new EditorAction(this));
	}

	/**
	 * Creates a new <code>PaletteViewerProvider</code> which knows how to create <code>PaletteViewer</code>'s. This
	 * palette viewer can then be used by this editor.
	 * 
	 * @return the palette viewer provider
	 */
	protected PaletteViewerProvider createPaletteViewerProvider() {
		return new PaletteViewerProvider(getEditDomain()) {

			@Override
			public PaletteViewer createPaletteViewer(Composite parent) {
				PaletteViewer pViewer = super.createPaletteViewer(parent);
				pViewer.addPaletteListener(new PaletteListener() {
					@Override
					public void activeToolChanged(PaletteViewer currentViewer, ToolEntry next) {
						// Picking a tool from a toolbar makes it the palette's default entry, so
						// the palette returns to that tool after another tool finishes.
						if (next.getParent() instanceof PaletteToolbar) {
							pViewer.getPaletteRoot().setDefaultEntry(next);
						}
					}

				});

				// Each palette viewer gets its own license listener, which registers itself with
				// the licensing client and greys out entries while unlicensed.
				new PaletteLicenseListener(pViewer);

				return pViewer;
			}

		};
	}

	@Override
	public Object getAdapter(Class type) {
		Object result = null;

		// The ISelectionProvider, DiagramGraph and ToolContext cases return at once. ToolContext
		// is answered only from the first element of the override selection, and otherwise gives
		// null without asking the base class.
		if (type == IPropertySheetPage.class) {
			result = getPropertySheetPage();
		} else if (type == AdapterFactory.class) {
			result = getAdapterFactory();
		} else if (type == IContentOutlinePage.class) {
			result = getOutlinePage();
		} else if (type == EditDomain.class) {
			result = getEditDomain();
		} else if (type == IUndoContext.class) {
			result = getUndoContexts();
		} else if (type == ZoomManager.class) {
			result = getGraphicalViewer().getProperty(ZoomManager.class.toString());
		} else if (type == SelectionTracker.class) {
			result = getSelectionTracker();
		} else if (type == FilterManager.class) {
			result = getDecorationManager();
		} else if (type == ContributionRegistry.class) {
			result = getContributionRegistry();
		} else if (type == ISelectionProvider.class) {
			return getGraphicalViewer();
		} else if (type == DiagramGraph.class) {
			return getResolvedDiagram();
		} else if (type == ToolContext.class) {
			if (currentSelection instanceof IStructuredSelection) {
				Object firstElement = ((IStructuredSelection) currentSelection).getFirstElement();
				if (firstElement instanceof ToolContext) {
					return firstElement;
				}
			}
			return null;
		} else {
			result = super.getAdapter(type);
		}

		return result;
	}

	/**
	 * Returns this editor's contribution registry, creating it on first use.
	 * 
	 * @return the contribution registry for this editor
	 */
	private ContributionRegistry getContributionRegistry() {
		// Created once from the subclass and reused by every later adapter lookup.
		if (contributionRegistry == null) {
			contributionRegistry = createContributionRegistry();
		}

		return contributionRegistry;
	}

	/**
	 * Creates the contribution registry for this editor.
	 * 
	 * @return the new contribution registry
	 */
	protected abstract ContributionRegistry createContributionRegistry();

	public AdapterFactory getAdapterFactory() {
		if (adapterFactory == null) {
			// Taken from the shared provider on first use and cached.
			adapterFactory = AdapterFactoryProvider.getDefault().getFactory();
		}

		return adapterFactory;
	}

	private IContentOutlinePage outlinePage;

	private IContentOutlinePage getOutlinePage() {
		if (outlinePage == null) {
			// The cast requires the root edit part to be a ScalableFreeformRootEditPart; the page
			// is created once.
			outlinePage = new DiagramOutlinePage((ScalableFreeformRootEditPart) getGraphicalViewer().getRootEditPart());
		}
		return outlinePage;
	}

	/**
	 * @return the undo history of this editor
	 */
	public UndoHistory getUndoHistory() {
		return undoHistory;
	}

	public void clearUndoHistory() {
		// Does nothing before init, since the history is only created there.
		if (undoHistory != null) {
			undoHistory.clear();
		}
	}

	protected void configureExtras() {
		// Default implementation is a no-op
	}

	/**
	 * Builds the palette root from this editor's toolkit.
	 * 
	 * @return the palette root
	 */
	protected PaletteRootWithEntries buildPaletteRoot() {
		return this.getToolkit().getPalette();
	}

	public PaletteBuilder getToolkit() {
		if (this.toolkit == null) {
			this.toolkit = createToolkit();
		}
		return this.toolkit;
	}

	protected abstract PaletteBuilder createToolkit();

	@Override
	protected void createGraphicalViewer(Composite parent) {
		// getSelection prefers the override set by setSelectedObjects. setSelection clears that
		// override first, so the real selection is visible again after any explicit selection.
		GraphicalViewer viewer = new ScrollingGraphicalViewer() {

			@Override
			public ISelection getSelection() {
				ISelection result;
				if (DiagramEditor.this.getCurrentSelection() != null) {
					result = DiagramEditor.this.getCurrentSelection();
				} else {
					result = super.getSelection();
				}
				return result;
			}

			@Override
			public void setSelection(ISelection selection) {
				if (DiagramEditor.this.currentSelection != null) {
					DiagramEditor.this.setSelectedObjects();
				}

				super.setSelection(selection);
			}

		};

		// Order matters: the control must exist before configuration, configuration before
		// hooking, and contents are set last so routers, handlers and menus are in place when edit
		// parts are created.
		viewer.createControl(parent);
		setGraphicalViewer(viewer);
		configureGraphicalViewer();
		hookGraphicalViewer();
		initializeGraphicalViewer();
	}

	@Override
	protected void initializeGraphicalViewer() {
		// The resolved diagram is used so edit parts are registered under the loaded object, which
		// is what registry lookups elsewhere use.
		getGraphicalViewer().setContents(getResolvedDiagram());

	}

	@Override
	public String getContributorId() {
		// The site id serves as the tabbed property contributor id.
		return this.getSite().getId();
	}

	public abstract String getEditorKind();

	public Saveable[] getSaveables() {
		// A proxy diagram yields no saveables, so asking never loads the diagram. Otherwise the
		// saveable is obtained from the diagram resource, which the registered factory creates on
		// first request.
		if (!diagram.eIsProxy()) {
			List<Saveable> result = new ArrayList<Saveable>(2);
			collectSaveables(diagram, result);
			return result.toArray(new Saveable[result.size()]);
		}

		return emptySaveables;
	}

	private void collectSaveables(EObject proxy, List<Saveable> result) {
		Resource resource = proxy.eResource();
		if (resource != null) {
			// The diagram itself is looked up with this editor's PartSaveableKey; any other object
			// would use the DELEGATE adapter kind. A saveable already in the list is not added
			// twice.
			Saveable saveable = (Saveable) AdapterLookup.find(resource,
					(proxy == diagram ? new PartSaveableKey(this, Saveable.class) : ResourceAdapter.AdapterKind.DELEGATE),
					Saveable.class);

			if (saveable != null && !result.contains(saveable)) {
				result.add(saveable);
			}
		}
	}

	public Saveable[] getActiveSaveables() {
		// Every saveable is treated as active, so the workbench considers the diagram resource
		// whenever this editor is active.
		return getSaveables();
	}

	public abstract String getID();

	@Override
	protected PaletteRoot getPaletteRoot() {
		return buildPaletteRoot();
	}

	private final class RefreshJob extends ProgressJob {

		private RefreshJob() {
			super(DiagramsEditorPlugin.getDefault(), "Refresh Diagram");
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// The mapper refresh runs inside a command executed by TransactionUtils. The command
			// cannot be undone or redone, and it schedules the UI refresh afterwards.
			TransactionUtils.runCommand(new AbstractCommand("Refresh Diagram") {

				@Override
				public boolean canUndo() {
					return false;
				}

				public void redo() {
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean canExecute() {
					return true;
				}

				public void execute() {
					mapper.refresh();
					scheduleRefresh();
				}

			});
			return Status.OK_STATUS;
		}
	}

	/**
	 * Disables the palette entries while the core diagrams feature is not licensed.
	 */
	private static class PaletteLicenseListener implements LicenseStateListener {

		/**
		 * The viewer whose entries are greyed out; disabled records the applied state so repeated
		 * license events with the same validity do nothing.
		 */
		private final PaletteViewer viewer;
		private boolean disabled;

		private PaletteLicenseListener(PaletteViewer viewer) {
			this.viewer = viewer;
			LicensingClient.get().registerLicenseStateListener("de.ixveza.feature.corediagrams", this);
			if (!LicenseFacade.getInstance().getLicenseService().isLicensed("de.ixveza.feature.corediagrams")) {
				disabled = false;
				disablePalette();
			}
		}

		@Override
		public void stateChanged(LicenseResponse response) {
			// Only LICENSED enables the palette; every other validity disables it.
			if (response.getValidity() == LicenseResponse.Validity.LICENSED) {
				enablePalette();
			} else {
				disablePalette();
			}
		}

		private void enablePalette() {
			if (disabled) {
				disabled = false;
				runInUi(() -> setEnabled(viewer.getPaletteRoot(), true));
			}
		}

		private void disablePalette() {
			if (!disabled) {
				disabled = true;
				runInUi(() -> setEnabled(viewer.getPaletteRoot(), false));
			}
		}

		private static void runInUi(Runnable runnable) {
			// UI work is posted only while the workbench runs and is not closing, so late license
			// events during shutdown are dropped.
			if (runnable != null && PlatformUI.isWorkbenchRunning() && !PlatformUI.getWorkbench().isClosing()) {
				DisplayUtil.getUiExecutor().asyncExec(runnable);
			}
		}

		private void setEnabled(PaletteContainer container, boolean enabled) {
			// Recurses through nested containers. Each entry's figure is looked up in the
			// registry, so every entry needs an edit part; disabled entries lose focus traversal
			// and turn light grey, and enabling restores the default colour.
			for (Object child : container.getChildren()) {
				if (child instanceof PaletteEntry) {
					IFigure figure = ((GraphicalEditPart) viewer.getEditPartRegistry().get(child)).getFigure();
					figure.setEnabled(enabled);
					figure.setFocusTraversable(enabled);
					if (enabled) {
						figure.setForegroundColor(null);
						continue;
					}
					figure.setForegroundColor(ColorConstants.lightGray);
					continue;
				}
				if (child instanceof PaletteContainer) {
					setEnabled((PaletteContainer) child, enabled);
				}
			}
		}
	}

	/**
	 * Keys a {@link Saveable} provided by an {@linkplain ISaveablePart editor part}.
	 */
	private static class PartSaveableKey {

		/**
		 * With no equals or hashCode override, keys compare by identity; matching is done through
		 * matches instead.
		 */
		final ISaveablePart part;
		final Class<?> saveableType;

		PartSaveableKey(ISaveablePart part, Class<?> saveableType) {
			super();

			this.part = part;
			this.saveableType = saveableType;
		}

		public boolean matches(ISaveablePart part, Class<?> type) {
			// The part must be the same object, and the requested type must be a supertype of the
			// stored type. A key for ValidationAdapter therefore matches a request for
			// ValidationAdapter but not one for Saveable.
			return (part == this.part && type.isAssignableFrom(this.saveableType));
		}

	}

	/**
	 * An adapter that provides {@link Saveable}s on behalf of a {@link DiagramEditor}.
	 */
	private static class SaveablePartAdapter extends ResourceAdapter implements IPartListener {

		/**
		 * The editor this saveable stands for; its dirty state and save are consulted before those
		 * of the resource.
		 */
		private final ISaveablePart part;

		public SaveablePartAdapter(ISaveablePart part, Resource resource) {
			super(ResourceAdapter.AdapterKind.DELEGATE, resource);

			this.part = part;

			// Listens to the part's page so that closing the part disposes this adapter.
			if (part instanceof IWorkbenchPart) {
				((IWorkbenchPart) part).getSite().getPage().addPartListener(this);
			}
		}

		@Override
		public boolean isAdapterForType(Object type) {
			// Answers for the plain Saveable type and for a key naming this exact part and
			// Saveable.
			return type == Saveable.class || (type instanceof PartSaveableKey && ((PartSaveableKey) type).matches(part, Saveable.class));
		}

		@Override
		public String getName() {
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
			// Dirty if either the resource or the editor is dirty.
			return super.isDirty() || part.isDirty();
		}

		@Override
		public void doSave(IProgressMonitor monitor) throws CoreException {
			// A dirty editor saves through its own doSave, so its command stacks are marked saved;
			// otherwise the resource saves itself.
			if (part.isDirty()) {
				part.doSave(monitor);
			} else {
				super.doSave(monitor);
			}
		}

		@Override
		public IJobRunnable doSave(IProgressMonitor monitor, IShellProvider context) throws CoreException {
			// Returning null tells the workbench the save already finished synchronously, with no
			// job left to run.
			if (part.isDirty()) {
				doSave(monitor);
				return null;
			}

			return super.doSave(monitor, context);
		}

		@Override
		public Object getAdapter(Class type) {
			if (type == ISaveablePart.class) {
				return part;
			}

			return super.getAdapter(type);
		}

		@Override
		public void setTarget(Notifier newTarget) {
			super.setTarget(newTarget);

			// Detaching from the resource also stops listening to the page.
			if ((newTarget == null) && (part instanceof IWorkbenchPart)) {
				((IWorkbenchPart) part).getSite().getPage().removePartListener(this);
			}
		}

		// no-op
		public void partActivated(IWorkbenchPart part) {
			return;
		}

		// no-op
		public void partBroughtToTop(IWorkbenchPart part) {
			return;
		}

		public void partClosed(IWorkbenchPart part) {
			// Only the close of this adapter's own part disposes it.
			if (part == this.part) {
				dispose();
			}
		}

		// no-op
		public void partDeactivated(IWorkbenchPart part) {
			return;
		}

		// no-op
		public void partOpened(IWorkbenchPart part) {
			return;
		}

	}

	/**
	 * A factory for creating {@linkplain SaveablePartAdapter Saveable part adapter}s for {@link PartSaveableKey}s.
	 */
	private static class SaveablePartAdapterFactory extends AdapterFactoryBase {
		@Override
		public boolean isFactoryForType(Object type) {
			// Answers only for PartSaveableKey, so other adapter requests on the resource set go
			// to other factories.
			return type instanceof PartSaveableKey;
		}

		@Override
		protected Adapter createAdapter(Notifier target, Object type) {
			// Only resources get an adapter; any other target gives null.
			return ((target instanceof Resource) && (type instanceof PartSaveableKey)) ? new SaveablePartAdapter(((PartSaveableKey) type).part,
					(Resource) target)
					: null;
		}

	}

	/**
	 * A {@link ValidationAdapter} specialization that synchronizes the diagram with its mapper.
	 */
	private class DiagramValidationAdapter extends ValidationAdapter {

		DiagramValidationAdapter() {
			super();
		}

		@Override
		public IStatus validate(Resource target, IProgressMonitor monitor, IAdaptable info) throws CoreException {
			// Problems found by synchronization are logged, but OK is always returned to the
			// caller.
			IStatus result = runValidation(monitor);

			if (!result.isOK()) {
				UmlLabLogger.getInstance().log(EditorMessages.Editor_17,
						result.isMultiStatus() ? Arrays.asList(result.getChildren()) : Collections.singleton(result));
			}

			return Status.OK_STATUS;
		}

		private IStatus runValidation(IProgressMonitor monitor) {
			DiagramGraph diagram = getResolvedDiagram();
			DiagramMapper mapper = getMapper();
			// Synchronizes the diagram with the mapper through a SynchronizeOperation; an
			// operation failure is turned into a status instead of being thrown.
			Commands operation = OperationService.getInstance().wrap(new SynchronizeOperation(diagram, mapper));

			try {
				return OperationService.getInstance().execute(operation, monitor, StatusLog.getInstance());
			} catch (OperationException e) {
				return StatusUtils.fromException(e);
			}
		}

		@Override
		public boolean isAdapterForType(Object type) {
			// Also answers for this editor's ValidationAdapter key, which is how persistModel
			// finds an existing adapter.
			return super.isAdapterForType(type) || (type instanceof PartSaveableKey && ((PartSaveableKey) type).matches(DiagramEditor.this, ValidationAdapter.class));
		}

	}
}
