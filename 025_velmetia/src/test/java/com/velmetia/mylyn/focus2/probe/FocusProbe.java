package com.velmetia.mylyn.focus2.probe;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.mylyn.focus.FocusDecoration;
import com.velmetia.mylyn.focus.FocusPlugin;
import com.velmetia.mylyn.focus2.FocusCommandComboHandler;
import com.velmetia.mylyn.focus2.ToggleExtendFocusHandler;
import com.velmetia.mylyn.focus2.ToggleFocusHandler;
import com.velmetia.obf.context.ContextModelUtil;
import com.velmetia.obf.focus.FocusDiagramUtil;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ModelManager;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ClassifierFactory;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.runtime.IStatus;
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
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.uml2.uml.NamedElement;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by FocusToggleIT: it activates a task, selects a
 * class of a model that the program loaded and marks another as a landmark, lists what the task's
 * context focuses in that model, runs the focus commands as the diagram editor's toolbar does,
 * noting after each which mode is on, the two commands that select a diagram node's element in the
 * model tree, and then the command that creates the task's context
 * diagram. It writes the lines, then "done", to the file that the setting focus.probe.out names.
 */
public class FocusProbe implements BundleActivator {

	private final List<String> lines = new ArrayList<>();

	@Override
	public void start(BundleContext context) {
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
			Resource model = ((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet()
					.getResource(URI.createFileURI(System.getProperty("focus.probe.model")), true);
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
					focused.add("focused " + resolved.getName() + (FocusDecoration.fromElement(element).isLandmark2() ? " landmark" : ""));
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
				for (int i = 0; i < 120 && !finished; i++) {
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
		} catch (Throwable t) {
			failed(t);
		}
		finish();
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
