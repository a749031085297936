package com.velmetia.mylyn.focus2.probe;

import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.classdiagram.api.ClassDiagramAPI;
import com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor;
import com.velmetia.diagrams.editpolicies.LicenseOverlayEditPolicy;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.mylyn.focus.FocusDecoration;
import com.velmetia.mylyn.focus.FocusPlugin;
import com.velmetia.mylyn.focus2.ContextDiagramInput;
import com.velmetia.mylyn.focus2.CreateFocusDiagramHandler;
import com.velmetia.mylyn.focus2.FocusCommandComboHandler;
import com.velmetia.mylyn.focus2.ToggleExtendFocusHandler;
import com.velmetia.mylyn.focus2.ToggleFocusHandler;
import com.velmetia.obf.context.ContextModelUtil;
import com.velmetia.obf.focus.FocusDiagramUtil;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ModelManager;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ClassifierFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.mylyn.context.core.AbstractContextStructureBridge;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.core.IInteractionElement;
import org.eclipse.mylyn.internal.tasks.core.TaskTask;
import org.eclipse.mylyn.monitor.core.InteractionEvent;
import org.eclipse.mylyn.monitor.ui.AbstractUserInteractionMonitor;
import org.eclipse.mylyn.monitor.ui.MonitorUi;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.uml2.uml.NamedElement;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by FocusToggleIT: it activates a task, selects a
 * class of a model that the program loaded and marks another as a landmark, lists what the task's
 * context focuses in that model, runs the focus commands as the diagram editor's toolbar does,
 * noting after each which mode is on, the two commands that select a diagram node's element in the
 * model tree, and then the command that creates the task's context
 * diagram. Behind the class diagram editor's licence check (Editor) it turns Extend Focus on with
 * a class diagram of the model open, noting where the focused classes are drawn, what the log got
 * meanwhile and whether the focus updater still runs once they are drawn, and opens the task's
 * context diagram as the create command does, noting what it shows; once both diagrams are closed
 * it selects another class and notes what the log got. It writes the lines, then "done", to the file that the setting focus.probe.out names.
 */
public class FocusProbe implements BundleActivator {

	static final String EDITOR_ID = "com.velmetia.mylyn.focus2.probe.editor";

	private final List<String> lines = new ArrayList<>();

	private Bundle bundle;

	@Override
	public void start(BundleContext context) {
		bundle = context.getBundle();
		PlatformUI.getWorkbench().getDisplay().asyncExec(this::run);
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void run() {
		try {
			Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
			for (Shell shell : window.getDisplay().getShells())
				if (shell != window && shell.isVisible())
					shell.close();
			lines.add("updater " + (FocusPlugin.getInstance().getFocusListener() != null));
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
			project.create(null);
			project.open(null);
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			Resource model = ((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet()
					.getResource(URI.createPlatformResourceURI("shop/shop.uml", true), true);
			TasksUi.getTaskActivityManager().activateTask(new TaskTask("local", "local", "7"));
			lines.add("updater " + (FocusPlugin.getInstance().getFocusListener() != null));

			AbstractContextStructureBridge bridge = ContextCore.getStructureBridge("uml2");
			// the user selects Order: the selection monitors that the task activation installed hear it
			for (AbstractUserInteractionMonitor monitor : MonitorUi.getSelectionMonitors())
				monitor.selectionChanged(null, new StructuredSelection(find(model, "Order")));
			record(InteractionEvent.Kind.MANIPULATION, bridge.getHandleIdentifier(find(model, "Item")), 100f);
			List<String> focused = new ArrayList<>();
			for (IInteractionElement element : ContextCore.getContextManager().getActiveContext().getInteresting()) {
				NamedElement resolved = (NamedElement) ContextModelUtil.findElement(element, model);
				if (resolved != null)
					focused.add("focused " + resolved.getName() + (FocusDecoration.fromElement(element).isLandmark() ? " landmark" : ""));
			}
			focused.sort(null);
			lines.addAll(focused);

			IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
			mode("start");
			handlers.executeCommand(ToggleFocusHandler.TOGGLE_FOCUS_COMMAND, null);
			mode("focus");
			handlers.executeCommand(ToggleExtendFocusHandler.TOGGLE_EXTEND_FOCUS_COMMAND, null);
			mode("extend");
			handlers.executeCommand(ToggleFocusHandler.TOGGLE_FOCUS_COMMAND, null);
			mode("focus");
			handlers.executeCommand(FocusCommandComboHandler.COMBO_COMMAND_ID, null);
			mode("combo");
			handlers.executeCommand(FocusCommandComboHandler.COMBO_COMMAND_ID, null);
			mode("combo");
			// the two selection commands on a selected node of a diagram: its named element is selected in the model tree
			lines.add("select named " + selectInTree(handlers, "selectNamedElements", find(model, "Order")));
			lines.add("refresh focus " + selectInTree(handlers, "refreshFocus", find(model, "Item")));

			Display display = PlatformUI.getWorkbench().getDisplay();
			Job.getJobManager().addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					if (event.getJob().getName().equals("Opening Task-focussed Classdiagram")) {
						Job.getJobManager().removeJobChangeListener(this);
						display.asyncExec(() -> diagram(event.getResult()));
					}
				}
			});
			// the class diagram editor that opens the diagram asks for a licence: the dialog is closed as a user would
			Thread closer = new Thread(() -> {
				for (int i = 0; i < 480 && !finished; i++) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					}
					display.asyncExec(() -> {
						for (Shell shell : display.getShells())
							if (shell != PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell() && shell.isVisible())
								shell.close();
					});
				}
			});
			closer.setDaemon(true);
			closer.start();
			handlers.executeCommand("com.velmetia.diagrams.classdiagram.mylyn.createFocusDiagram", null);
		} catch (Throwable t) {
			failed(t);
			finish();
		}
	}

	/** The task's context diagram that the create command made: its package, where it is stored. */
	private void diagram(IStatus status) {
		try {
			lines.add("create " + status.getSeverity());
			URI uri = FocusDiagramUtil.getActiveContextUri();
			Resource resource = ((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet().getResource(uri, false);
			DiagramGraph diagram = (DiagramGraph) resource.getContents().get(0);
			lines.add("diagram " + uri.lastSegment() + " of " + ((NamedElement) diagram.getModelElement()).getName());
			openDiagram();
		} catch (Throwable t) {
			failed(t);
			finish();
		}
	}

	/**
	 * A class diagram of the model, opened in the class diagram editor behind its licence check
	 * (registered for the probe), then Extend Focus turned on as the focus button's pull-down does.
	 */
	private void openDiagram() throws Exception {
		String xml = "<?xml version=\"1.0\"?><plugin><extension point=\"org.eclipse.ui.editors\"><editor id=\"" + EDITOR_ID
				+ "\" name=\"Class Diagram (probe)\" extensions=\"umlcd\" class=\"" + Editor.class.getName()
				+ "\" contributorClass=\"com.velmetia.editor.actions.EditorActionBarContributor\"/></extension></plugin>";
		ExtensionRegistry registry = (ExtensionRegistry) Platform.getExtensionRegistry();
		registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), ContributorFactoryOSGi.createContributor(bundle),
				false, null, null, registry.getTemporaryUserToken());
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject("shop").getFile("shop.umlcd");
		ClassDiagramAPI.INSTANCE.createClassDiagram(file, file.getProject().getFile("shop.uml"), false);
		when(() -> PlatformUI.getWorkbench().getEditorRegistry().findEditor(EDITOR_ID) != null && refreshed(file).exists(), () -> {
			DiagramEditor editor = (DiagramEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file, EDITOR_ID);
			// the diagram's licence overlay answers every request with a command that can't run, the layout's too
			editor.getGraphicalViewer().getContents().removeEditPolicy(LicenseOverlayEditPolicy.KEY);
			// what the program logs, and how often the focus updater runs, meanwhile
			List<String> logged = new ArrayList<>();
			// the licence overlay's banner images are missing in this build (README), which it logs as it draws
			ILogListener listener = (status, plugin) -> {
				if (!status.getMessage().startsWith("Unable to create image from file 'icons/license/"))
					logged.add(status.getMessage() + (status.getException() == null ? "" : ": " + status.getException()));
			};
			AtomicInteger updates = new AtomicInteger();
			JobChangeAdapter counter = new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					if (event.getJob().getName().equals("Update editor focus"))
						updates.incrementAndGet();
				}
			};
			Platform.addLogListener(listener);
			Job.getJobManager().addJobChangeListener(counter);
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(ToggleExtendFocusHandler.TOGGLE_EXTEND_FOCUS_COMMAND, null);
			when(() -> apart(editor), () -> {
				boolean apart = apart(editor);
				int drawn = updates.get();
				// once the focus is drawn, its updater has nothing left to do
				when(() -> false, 3000, () -> {
					Platform.removeLogListener(listener);
					Job.getJobManager().removeJobChangeListener(counter);
					lines.add("extend focus on the open diagram: " + shown(editor) + " apart " + apart + ", logged " + logged + ", focus updates after it "
							+ (updates.get() - drawn));
					contextDiagram();
				});
			});
		});
	}

	private DiagramEditor contextEditor;

	/** Open Task Context Diagram's handler, its diagram opened behind the editor's licence check; what the diagram then shows. */
	private void contextDiagram() throws Exception {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		new CreateFocusDiagramHandler() {
			@Override
			protected IEditorPart openEditor(URI uri) {
				IEditorPart part = DiagramUtils.openEditor(new ContextDiagramInput(uri), EDITOR_ID);
				contextEditor = (DiagramEditor) part;
				return part;
			}
		}.execute(null);
		when(() -> contextEditor != null && !shown(contextEditor).isEmpty()
				&& !ContextModelUtil.isInContextResource(contextEditor.getDiagram().getModelElement()), () -> {
			lines.add("context diagram of " + ((NamedElement) contextEditor.getDiagram().getModelElement()).getName() + " shows " + shown(contextEditor));
			closedDiagrams();
		});
	}

	/**
	 * The focused diagrams closed (the class diagram already, now the context diagram once its focus
	 * is drawn), then another class selected with Extend Focus on: whether the focus updater ran on
	 * the context change, and what the log got meanwhile.
	 */
	private void closedDiagrams() {
		when(() -> false, 3000, () -> {
			List<String> logged = new ArrayList<>();
			ILogListener listener = (status, plugin) -> logged.add(status.getMessage() + (status.getException() == null ? "" : ": " + status.getException()));
			AtomicInteger updates = new AtomicInteger();
			JobChangeAdapter counter = new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					if (event.getJob().getName().equals("Update editor focus"))
						updates.incrementAndGet();
				}
			};
			Platform.addLogListener(listener);
			Job.getJobManager().addJobChangeListener(counter);
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
			Resource model = ((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet()
					.getResource(URI.createPlatformResourceURI("shop/shop.uml", true), true);
			for (AbstractUserInteractionMonitor monitor : MonitorUi.getSelectionMonitors())
				monitor.selectionChanged(null, new StructuredSelection(find(model, "Invoice")));
			when(() -> updates.get() > 0, () -> when(() -> false, 3000, () -> {
				Platform.removeLogListener(listener);
				Job.getJobManager().removeJobChangeListener(counter);
				lines.add("diagrams closed, Invoice selected with extend " + FocusDiagramUtil.isExtendFocus(null) + ": focus updated "
						+ (updates.get() > 0) + ", logged " + logged);
				finish();
			}));
		});
	}

	/** The names of the classes that the editor's diagram shows. */
	private static List<String> shown(DiagramEditor editor) {
		List<String> names = new ArrayList<>();
		for (DiagramNode node : editor.getDiagram().getNodes())
			if (DiagramUtils.isShown(node) && node.getModelElement() instanceof NamedElement)
				names.add(((NamedElement) node.getModelElement()).getName());
		names.sort(null);
		return names;
	}

	/** Whether the editor draws two or more classes, and none on another. */
	private static boolean apart(DiagramEditor editor) {
		List<Rectangle> drawn = new ArrayList<>();
		for (DiagramNode node : editor.getDiagram().getNodes()) {
			Object part = editor.getGraphicalViewer().getEditPartRegistry().get(node);
			if (DiagramUtils.isShown(node) && part instanceof GraphicalEditPart) {
				Rectangle bounds = ((GraphicalEditPart) part).getFigure().getBounds();
				for (Rectangle other : drawn)
					if (other.intersects(bounds))
						return false;
				drawn.add(bounds);
			}
		}
		return drawn.size() > 1;
	}

	private static IFile refreshed(IFile file) {
		try {
			file.refreshLocal(IResource.DEPTH_ZERO, null);
		} catch (Exception e) {
			// checked again
		}
		return file;
	}

	private interface Step {
		void run() throws Exception;
	}

	/** Runs the step once the condition holds, or after 30 seconds. */
	private void when(BooleanSupplier condition, Step step) {
		when(condition, 30000, step);
	}

	private void when(BooleanSupplier condition, long wait, Step step) {
		long end = System.currentTimeMillis() + wait;
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.timerExec(500, new Runnable() {
			public void run() {
				try {
					if (condition.getAsBoolean() || System.currentTimeMillis() > end)
						step.run();
					else
						display.timerExec(500, this);
				} catch (Throwable t) {
					failed(t);
					finish();
				}
			}
		});
	}

	/**
	 * The class diagram editor as the probe opens it: its licence check runs, asks for a licence and
	 * is refused as in the program; the probe goes on behind it, where an editor that may fall back
	 * goes on opening.
	 */
	public static class Editor extends ClassDiagramEditor {

		@Override
		protected boolean isLicenseFallbackAllowed() {
			return true;
		}
	}

	private void failed(Throwable t) {
		lines.add("failed: " + t);
		for (StackTraceElement e : t.getStackTrace())
			lines.add("  at " + e);
	}

	private volatile boolean finished;

	private void finish() {
		finished = true;
		lines.add("done");
		try {
			Files.write(Paths.get(System.getProperty("focus.probe.out")), lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void mode(String after) {
		lines.add(after + ": focus " + FocusDiagramUtil.isCommandToggled(ToggleFocusHandler.TOGGLE_FOCUS_COMMAND, null)
				+ ", extend " + FocusDiagramUtil.isExtendFocus(null) + ", focused " + FocusDiagramUtil.isFocused(null));
	}

	/** Runs the command on a selected diagram node of the element; the names then selected in the model tree. */
	private static List<String> selectInTree(IHandlerService handlers, String command, EObject element) throws Exception {
		CommonNavigator tree = (CommonNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView("com.velmetia.umllab.views.treeview");
		tree.getCommonViewer().setSelection(StructuredSelection.EMPTY);
		Classifier2 node = ClassifierFactory.eINSTANCE.createClass();
		node.setModelElement(element);
		AbstractGraphicalEditPart part = new AbstractGraphicalEditPart() {
			@Override
			protected IFigure createFigure() {
				return new Figure();
			}

			@Override
			protected void createEditPolicies() {
			}
		};
		part.setModel(node);
		IEvaluationContext context = handlers.createContextSnapshot(false);
		context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(part));
		handlers.executeCommandInContext(ParameterizedCommand.generateCommand(PlatformUI.getWorkbench().getService(ICommandService.class)
				.getCommand("com.velmetia.diagrams.classdiagram.mylyn." + command), null), null, context);
		List<String> names = new ArrayList<>();
		for (Object selected : tree.getCommonViewer().getStructuredSelection().toList())
			names.add(((NamedElement) selected).getName());
		return names;
	}

	private static void record(InteractionEvent.Kind kind, String handle, float interest) {
		ContextCore.getContextManager().processInteractionEvent(new InteractionEvent(kind, "uml2", handle, "probe", interest));
	}

	private static EObject find(Resource model, String name) {
		for (EObject object : (Iterable<EObject>) model::getAllContents)
			if (object instanceof NamedElement && name.equals(((NamedElement) object).getName()))
				return object;
		throw new IllegalStateException("no " + name);
	}
}
