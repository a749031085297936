package com.velmetia.obf.wizard.edit;

import com.velmetia.command.SetBoundsCommand;
import com.velmetia.commands.BringToFrontCommand;
import com.velmetia.diagrams.DiagramNode;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.classdiagram.api.ClassDiagramAPI;
import com.velmetia.obf.saveables.ModelUiRunner;
import com.velmetia.obf.tool.ElementCreationTool;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.Tool;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.uml2.uml.NamedElement;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by AreaCreationIT. It opens a class diagram of shop.uml
 * in the class diagram editor (ProbeEditor: its licence check asks for a licence, is refused, and
 * the probe goes on behind it), takes an area on the diagram as the element creation tool leaves it
 * for the context menu (its creation feedback), and notes which of the registered area commands
 * the diagram's context menu offers for it; it runs them through the handler service, first under
 * the diagram's licence overlay, then with the overlay taken off the diagram part, noting what each
 * adds to the model or the diagram (clicking a node while the last is made), undoes back to before
 * the last, runs the show associated elements command on
 * the diagram (the neighbour commands are offered for diagram parts), relates the drawn elements in
 * the model, notes the edges and nodes drawn for them, converts the interface into a class
 * through the refactoring command, undoes that, converts the enumeration into a data type, has a
 * model job begun during an undo place a node on the editor's stack and undoes that, and
 * closes the editor unsaved, which unloads its diagram.
 * It writes what it saw, then "done", to
 * probe.txt in the workspace.
 */
public class AreaCreationProbe implements BundleActivator {

	private static final String EDITOR_ID = "com.velmetia.obf.wizard.edit.editor";

	private static final String AREA = "com.velmetia.diagrams.classdiagram.area.";

	private static final String[] KINDS = { "createClass", "createInterface", "createDataType", "createEnumeration", "createPrimitiveType",
			"createPackage", "createComponent", "createRectangle", "createStereotype" };

	private final List<String> lines = new ArrayList<>();

	private Path out;

	private Bundle bundle;

	private ProbeEditor editor;

	private volatile boolean finished;

	@Override
	public void start(BundleContext context) throws Exception {
		bundle = context.getBundle();
		out = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("probe.txt");
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(() -> step(this::open));
		display.timerExec(90000, this::finish);
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void open() throws Exception {
		closeDialogs(false);
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
		if (!project.exists()) project.create(null);
		project.open(null);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		IFile diagram = project.getFile("shop.umlcd");
		ClassDiagramAPI.INSTANCE.createClassDiagram(diagram, project.getFile("shop.uml"), false);
		String xml = "<?xml version=\"1.0\"?><plugin><extension point=\"org.eclipse.ui.editors\"><editor id=\"" + EDITOR_ID
				+ "\" name=\"Class Diagram (probe)\" extensions=\"umlcd\" class=\"" + ProbeEditor.class.getName()
				+ "\" contributorClass=\"com.velmetia.editor.actions.EditorActionBarContributor\"/></extension></plugin>";
		ExtensionRegistry registry = (ExtensionRegistry) Platform.getExtensionRegistry();
		registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), ContributorFactoryOSGi.createContributor(bundle), false,
				null, null, registry.getTemporaryUserToken());
		later(() -> {
			diagram.refreshLocal(IResource.DEPTH_ZERO, null);
			EditClassDiagramProbe.closeDialogsUntil(() -> editor != null || finished, lines);
			editor = (ProbeEditor) IDE.openEditor(page(), diagram, EDITOR_ID);
			area();
		});
	}

	private void area() throws Exception {
		GraphicalViewer viewer = editor.getGraphicalViewer();
		EditPart diagramPart = viewer.getContents();
		ElementCreationTool.CreationFeedback area = feedback(diagramPart, viewer);
		StructuredSelection onArea = new StructuredSelection(area), onDiagram = new StructuredSelection(diagramPart);
		lines.add("menu on the area: " + offered(onArea));
		lines.add("menu on the diagram: " + offered(onDiagram));
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		int handled = 0;
		for (String kind : KINDS)
			if (commands.getCommand(AREA + kind).isHandled()) handled++;
		for (String show : new String[] { "showParents", "showChildren", "showAssociated", "showNeighbors" })
			if (commands.getCommand("com.velmetia.diagrams.classdiagram." + show).isHandled()) handled++;
		lines.add("handled: " + handled);
		int links = 0;
		for (String link : new String[] { "createReferenceCommand", "createAggregationCommand", "createCompositionCommand", "createAssociationCommand",
				"create.stereotypeextension", "createContainmentCommand", "toggleExplorativeBrowsingCommand" })
			if (commands.getCommand("com.velmetia.diagrams.classdiagram." + link).isHandled()) links++;
		lines.add("link and browsing commands handled: " + links);

		run(AREA + "createEnumeration", area);
		lines.add("under the licence overlay: " + types() + ", nodes " + editor.getDiagram().getNodes().size());
		// behind the licence check, as the tests begin: the diagram part without its overlay
		diagramPart.removeEditPolicy("LICENSE_OVERLAY_EDITPOLICY");
		for (String kind : KINDS) {
			if (kind.equals("createStereotype")) continue;
			String before = types();
			int nodes = editor.getDiagram().getNodes().size();
			if (kind.equals("createRectangle")) clickDuringNextChange(viewer, node("Class1"));
			run(AREA + kind, feedback(diagramPart, viewer));
			lines.add(kind + ": " + (types().equals(before) ? "no new type" : types()) + ", nodes +" + (editor.getDiagram().getNodes().size() - nodes));
		}
		afterModelJobs(50, () -> {
			// the moves to the front are steps of the editor's own, undone before the rectangle
			for (int undos = 0; undos < 4 && editor.getDiagram().getNodes().size() > 7; undos++)
				editor.stack().undo();
			DiagramNode clicked = node("Class1");
			lines.add("undone: " + types() + ", nodes " + editor.getDiagram().getNodes().size() + ", clicked drawn: "
					+ (clicked != null && viewer.getEditPartRegistry().get(clicked) != null));
			run("com.velmetia.diagrams.classdiagram.showAssociated", diagramPart);
			lines.add("associated shown: " + types() + ", nodes " + editor.getDiagram().getNodes().size());
			relate(viewer);
		});
	}

	/** Set until the node is clicked during the next change of the diagram. */
	private boolean clicking;

	/**
	 * Clicks the node while the next change of the diagram is made: the click's selection brings
	 * the node to the front in a model job, and the change waits until that job has begun in the
	 * operation history, so that the two run side by side.
	 */
	private void clickDuringNextChange(GraphicalViewer viewer, DiagramNode node) {
		CountDownLatch begun = new CountDownLatch(1);
		IOperationHistory history = OperationHistoryFactory.getOperationHistory();
		IOperationHistoryListener listener = event -> {
			if (event.getEventType() == OperationHistoryEvent.ABOUT_TO_EXECUTE && event.getOperation() instanceof BringToFrontCommand) begun.countDown();
		};
		history.addOperationHistoryListener(listener);
		clicking = true;
		editor.getDiagram().eAdapters().add(new AdapterImpl() {
			@Override
			public void notifyChanged(Notification msg) {
				if (!clicking || Display.getCurrent() == null) return;
				clicking = false;
				viewer.select((EditPart) viewer.getEditPartRegistry().get(node));
				try {
					begun.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				history.removeOperationHistoryListener(listener);
			}
		});
	}

	/** Runs the step once no model job is left, or after the last of the given tries. */
	private void afterModelJobs(int tries, Step then) {
		PlatformUI.getWorkbench().getDisplay().timerExec(200, () -> step(() -> {
			if (tries > 1 && Job.getJobManager().find(UmlLabPlugin.class).length > 0) {
				afterModelJobs(tries - 1, then);
				return;
			}
			then.run();
		}));
	}

	/**
	 * Relates the drawn class to the drawn interface and component in the model, as a property
	 * section or refactoring does in the editor's editing domain (a generalization, an interface
	 * realization, a dependency and a usage), gives the class an attribute and an operation and the
	 * enumeration a literal, and notes the edges and the nodes the diagram then shows.
	 */
	private void relate(GraphicalViewer viewer) {
		org.eclipse.uml2.uml.Package pkg = editor.getResolvedPackage();
		org.eclipse.uml2.uml.Class owner = (org.eclipse.uml2.uml.Class) pkg.getPackagedElement("Class1");
		org.eclipse.uml2.uml.Interface contract = (org.eclipse.uml2.uml.Interface) pkg.getPackagedElement("Interface1");
		org.eclipse.uml2.uml.Classifier component = (org.eclipse.uml2.uml.Classifier) pkg.getPackagedElement("Component1");
		TransactionalEditingDomain domain = TransactionUtil.getEditingDomain(pkg);
		domain.getCommandStack().execute(new RecordingCommand(domain) {
			@Override
			protected void doExecute() {
				owner.createGeneralization(component);
				owner.createInterfaceRealization("realization", contract);
				owner.createDependency(component).setName("use");
				owner.createUsage(contract);
				((org.eclipse.uml2.uml.Enumeration) pkg.getPackagedElement("Enumeration1")).createOwnedLiteral("RED");
				owner.createOwnedAttribute("price", null);
				owner.createOwnedOperation("total", null, null);
			}
		});
		noteEdges(viewer, 8);
	}

	/**
	 * Notes the edges once the four are drawn with both ends and each node has its part, or after
	 * the last of the given tries.
	 */
	private void noteEdges(GraphicalViewer viewer, int tries) {
		later(() -> {
			List<String> edges = edges(viewer);
			if (tries > 1 && (edges.size() < 4 || edges.contains("no part") || edges.toString().contains("null")
					|| nodes(viewer).size() < editor.getDiagram().getNodes().size())) {
				noteEdges(viewer, tries - 1);
				return;
			}
			lines.add("related: " + edges);
			List<String> drawn = nodes(viewer);
			drawn.sort(null); // the diagram's node order is not what is checked
			lines.add("drawn: " + drawn);
			convert(viewer);
		});
	}

	/**
	 * The diagram's nodes, each with its edit part, the name its figure shows (or "no name" where
	 * the name label is not in the node's figure) and the named elements of its child parts.
	 */
	private List<String> nodes(GraphicalViewer viewer) {
		List<String> nodes = new ArrayList<>();
		for (Object node : editor.getDiagram().getNodes()) {
			EditPart part = (EditPart) viewer.getEditPartRegistry().get(node);
			if (!(part instanceof com.velmetia.diagrams.editparts.AbstractModelElementEditPart)) continue;
			org.eclipse.draw2d.IFigure label = ((com.velmetia.diagrams.editparts.AbstractModelElementEditPart) part).getNameLabel();
			while (label != null && label != ((org.eclipse.gef.GraphicalEditPart) part).getFigure())
				label = label.getParent();
			List<String> children = new ArrayList<>();
			for (Object child : part.getChildren())
				children.add(named((EditPart) child));
			nodes.add(part.getClass().getSimpleName() + " " + (label == null ? "no name" : ((com.velmetia.diagrams.editparts.AbstractModelElementEditPart) part).getNameLabel().getText())
					+ " " + children);
		}
		return nodes;
	}

	/**
	 * Converts the drawn interface into a class through the registered refactoring command, with
	 * its part selected as the context menu has it, and notes the model's types and the parts drawn.
	 */
	private void convert(GraphicalViewer viewer) {
		later(() -> {
			closeDialogs(true);
			lines.add("converted: " + types() + ", nodes " + editor.getDiagram().getNodes().size() + ", drawn: " + drawn(viewer));
			editor.stack().undo();
			lines.add("conversion undone: " + types() + ", nodes " + editor.getDiagram().getNodes().size() + ", drawn: " + drawn(viewer));
			// an enumeration into a data type, which the class diagram draws as a data type
			later(() -> {
				closeDialogs(true);
				lines.add("enumeration converted: " + types() + ", nodes " + editor.getDiagram().getNodes().size() + ", drawn: " + drawn(viewer));
				jobDuringUndo();
			});
			convert(viewer, "Enumeration1", "enumerationToDataType");
		});
		step(() -> {
			for (Object part : viewer.getContents().getChildren())
				if ("Interface1".equals(named((EditPart) part)))
					lines.add("convert offered on Interface1: " + convertOffered(part) + ", on an edge: "
							+ convertOffered(viewer.getEditPartRegistry().get(editor.getDiagram().getEdges().get(0))));
		});
		convert(viewer, "Interface1", "interfaceToClass");
	}

	/** Set just before the undo whose change starts the model job. */
	private boolean undoing;

	/**
	 * Moves the class on the editor's stack and undoes that; the undo's change schedules a model
	 * job that places the data type through the editor's stack, as the layout job applies its
	 * command, and holds the undo until the job has begun its transaction. Notes where the job
	 * put the data type and where it is after the next undo, then closes the editor unsaved.
	 */
	private void jobDuringUndo() {
		DiagramNode moved = node("Class1"), placed = node("DataType1");
		double before = placed.getStyle().getArrowStyle().getX();
		SetBoundsCommand move = new SetBoundsCommand(moved, editor);
		move.setLocation(new Point(400, 400));
		editor.stack().execute(move);
		moved.getStyle().eAdapters().add(new AdapterImpl() {
			@Override
			public void notifyChanged(Notification msg) {
				if (!undoing) return;
				undoing = false;
				ModelUiRunner.runAsJob(() -> {
					SetBoundsCommand place = new SetBoundsCommand(placed, editor);
					place.setLocation(new Point(500, 500));
					editor.stack().execute(place);
				}, "Place", Display.getCurrent(), null);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		undoing = true;
		editor.stack().undo();
		later(() -> {
			double placedAt = placed.getStyle().getArrowStyle().getX();
			editor.stack().undo();
			lines.add("placed by a job begun during an undo: " + placedAt + ", undone: " + (placed.getStyle().getArrowStyle().getX() == before));
			EObject diagram = editor.getDiagram();
			page().closeEditor(editor, false);
			lines.add("closed, diagram unloaded: " + (diagram.eResource() == null));
			finish();
		});
	}

	private DiagramNode node(String name) {
		for (Object node : editor.getDiagram().getNodes())
			if (((DiagramObject) node).getModelElement() instanceof NamedElement named && name.equals(named.getName())) return (DiagramNode) node;
		return null;
	}

	/** Whether the diagram's context menu shows its Convert menu for the part. */
	private boolean convertOffered(Object part) throws Exception {
		StructuredSelection selection = new StructuredSelection(part);
		EvaluationContext context = new EvaluationContext(null, selection);
		context.addVariable(ISources.ACTIVE_MENU_SELECTION_NAME, selection);
		for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.menus"))
			for (IConfigurationElement menu : contribution.getChildren("menu"))
				if ("com.velmetia.diagrams.classdiagram.convert".equals(menu.getAttribute("id")))
					return ExpressionConverter.getDefault().perform(menu.getChildren("visibleWhen")[0].getChildren()[0]).evaluate(context) == EvaluationResult.TRUE;
		return false;
	}

	/** Runs the refactoring command with the named element's part selected. */
	private void convert(GraphicalViewer viewer, String name, String refactoring) {
		for (Object part : new ArrayList<>(viewer.getContents().getChildren()))
			if (name.equals(named((EditPart) part))) run("com.velmetia.diagrams.classdiagram.convert." + refactoring, part);
	}

	/** The diagram's drawn parts, each with the named element it shows. */
	private static List<String> drawn(GraphicalViewer viewer) {
		List<String> drawn = new ArrayList<>();
		for (Object part : viewer.getContents().getChildren())
			drawn.add(named((EditPart) part) + " " + part.getClass().getSimpleName());
		return drawn;
	}

	/** The diagram's edges, each with its edit part and the named elements of the nodes it joins. */
	private List<String> edges(GraphicalViewer viewer) {
		List<String> edges = new ArrayList<>();
		for (Object edge : editor.getDiagram().getEdges()) {
			EditPart part = (EditPart) viewer.getEditPartRegistry().get(edge);
			String ends = part instanceof ConnectionEditPart ? " " + named(((ConnectionEditPart) part).getSource()) + "-" + named(((ConnectionEditPart) part).getTarget()) : "";
			edges.add((part == null ? "no part" : part.getClass().getSimpleName()) + ends);
		}
		return edges;
	}

	private static String named(EditPart part) {
		Object element = part == null ? null : ((DiagramObject) part.getModel()).getModelElement();
		return element instanceof NamedElement ? ((NamedElement) element).getName() : String.valueOf(element);
	}

	/** An area of 120 by 80 at 30,200 on the part, as the element creation tool hands it to the context menu. */
	private ElementCreationTool.CreationFeedback feedback(EditPart part, GraphicalViewer viewer) throws Exception {
		ElementCreationTool.CreationFeedback area = new ElementCreationTool.CreationFeedback();
		Tool active = editor.domain().getActiveTool();
		ElementCreationTool tool = active instanceof ElementCreationTool ? (ElementCreationTool) active : new ElementCreationTool();
		tool.setEditDomain(editor.domain());
		area.setDiagram(editor);
		set(area, "setBounds", Rectangle.class, new Rectangle(30, 200, 120, 80));
		set(area, "setEditPart", EditPart.class, part);
		set(area, "setSourceTool", com.velmetia.diagrams.tools.UniversalTool.class, tool);
		set(area, "setViewer", org.eclipse.gef.EditPartViewer.class, viewer);
		return area;
	}

	private static void set(Object target, String setter, Class<?> type, Object value) throws Exception {
		Method m = target.getClass().getDeclaredMethod(setter, type);
		m.setAccessible(true);
		m.invoke(target, value);
	}

	/** The names of the class diagram commands whose entries the diagram's context menu shows for the selection. */
	private List<String> offered(StructuredSelection selection) throws Exception {
		EvaluationContext context = new EvaluationContext(null, selection);
		context.addVariable(ISources.ACTIVE_MENU_SELECTION_NAME, selection);
		context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, selection);
		context.addVariable(ISources.ACTIVE_EDITOR_NAME, editor);
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		List<String> shown = new ArrayList<>();
		for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.menus"))
			for (IConfigurationElement command : contribution.getChildren("command")) {
				String id = command.getAttribute("commandId");
				if (id == null || !id.startsWith("com.velmetia.diagrams.classdiagram.")) continue;
				IConfigurationElement[] when = command.getChildren("visibleWhen");
				if (when.length == 1 && ExpressionConverter.getDefault().perform(when[0].getChildren()[0]).evaluate(context) == EvaluationResult.TRUE)
					shown.add(commands.getCommand(id).getName());
			}
		return shown;
	}

	/** Runs the registered handler of the command as the context menu does, on the selection. */
	private void run(String id, Object selected) {
		try {
			IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
			IEvaluationContext context = handlers.createContextSnapshot(false);
			context.addVariable(ISources.ACTIVE_EDITOR_NAME, editor);
			context.addVariable(ISources.ACTIVE_PART_NAME, editor);
			context.addVariable(ISources.ACTIVE_MENU_SELECTION_NAME, new StructuredSelection(selected));
			context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(selected));
			ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
			handlers.executeCommandInContext(new ParameterizedCommand(commands.getCommand(id), null), null, context);
		} catch (Throwable t) {
			lines.add(id + " failed: " + t);
			while (t.getCause() != null)
				t = t.getCause();
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().startsWith("com.velmetia")) lines.add("  at " + e);
		}
	}

	/** The elements of the diagram's package, each with its metaclass, but for the model's class Product. */
	private String types() {
		List<String> names = new ArrayList<>();
		for (Object type : editor.getResolvedPackage().getPackagedElements())
			names.add(((NamedElement) type).getName() + ":" + ((NamedElement) type).eClass().getName());
		return names.subList(1, names.size()).toString();
	}

	private interface Step {
		void run() throws Exception;
	}

	private void step(Step step) {
		if (finished) return;
		try {
			step.run();
		} catch (Throwable t) {
			lines.add("failed: " + t);
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().startsWith("com.velmetia")) lines.add("  at " + e);
			finish();
		}
	}

	/** Runs the step two seconds later, once the editor registry and the file have caught up. */
	private void later(Step step) {
		PlatformUI.getWorkbench().getDisplay().timerExec(2000, () -> step(step));
	}

	private void closeDialogs(boolean note) {
		EditClassDiagramProbe.closeDialogs(lines, note);
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	private synchronized void finish() {
		if (finished) return;
		finished = true;
		lines.add("done");
		try {
			Files.write(out, lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
