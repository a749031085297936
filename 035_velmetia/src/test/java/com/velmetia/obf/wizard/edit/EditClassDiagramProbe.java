package com.velmetia.obf.wizard.edit;

import com.velmetia.diagram.ui.ImageExporter;
import com.velmetia.diagrams.classdiagram.api.ClassDiagramAPI;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.editparts.NamedEditPart;
import com.velmetia.obf.request.DropRequest2;
import com.velmetia.obf.association.ElementImportSelection;
import com.velmetia.diagrams.handlers.HideElementHandler;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.diagrams.editparts.AbstractModelElementEditPart;
import com.velmetia.diagrams.editpolicies.LicenseOverlayEditPolicy;
import com.velmetia.diagrams.plugin.DiagramPlugin;
import com.velmetia.diagrams.preferences.PreferenceConstants;
import com.velmetia.obf.actions.ExportDiagramImageAction;
import com.velmetia.umllab.hints.HintProvider;
import com.velmetia.umllab.hints.HintView;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.AlignmentRequest;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.tools.CreationTool;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.ErrorEditorPart;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by EditClassDiagramIT. It creates the class diagram
 * shop.umlcd of shop.uml through the class diagram API and opens it in the class diagram editor;
 * the editor's licence check asks for a licence, which is refused (the dialog is closed as a user
 * would), and the probe's work begins behind that check (ProbeEditor). In the open editor it asks
 * the palette's creation tools for their commands on the diagram, edits the classes it creates
 * (align, direct edit, hide and reveal, an association, delete) and saves, nests a class, collapses and
 * expands the compartments of one through the collapse command, shows the hints view, lists the
 * diagram preference pages and defaults, exports the diagram as a PNG and an SVG and sets the diagram
 * background colour on the Colors and Fonts page; in the diagram opened next it notes the
 * background, validates the model through the registered command, lists the problem markers with
 * their quick fixes, and saves. It
 * writes what it saw, then "done", to probe.txt in the workspace.
 */
public class EditClassDiagramProbe implements BundleActivator {

	static final String EDITOR_ID = "com.velmetia.obf.wizard.edit.editor";

	private final List<String> lines = new ArrayList<>();

	private Path out;

	private Bundle bundle;

	private ProbeEditor editor;

	private GraphicalViewer viewer;

	private volatile boolean finished;

	@Override
	public void start(BundleContext context) throws Exception {
		bundle = context.getBundle();
		out = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("probe.txt");
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> step(this::open));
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
		when(() -> refreshed(diagram).exists(), () -> openEditor(diagram));
	}

	private static IFile refreshed(IFile file) {
		try {
			file.refreshLocal(IResource.DEPTH_ZERO, null);
		} catch (Exception e) {
			// checked again
		}
		return file;
	}

	/** Registers the probe's editor class for the test, then opens the diagram in it. */
	private void openEditor(IFile diagram) throws Exception {
		String xml = "<?xml version=\"1.0\"?><plugin><extension point=\"org.eclipse.ui.editors\"><editor id=\"" + EDITOR_ID
				+ "\" name=\"Class Diagram (probe)\" extensions=\"umlcd\" class=\"" + ProbeEditor.class.getName()
				+ "\" contributorClass=\"com.velmetia.editor.actions.EditorActionBarContributor\"/></extension></plugin>";
		ExtensionRegistry registry = (ExtensionRegistry) Platform.getExtensionRegistry();
		registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), ContributorFactoryOSGi.createContributor(bundle),
				false, null, null, registry.getTemporaryUserToken());
		when(() -> PlatformUI.getWorkbench().getEditorRegistry().findEditor(EDITOR_ID) != null, () -> openRegistered(diagram));
	}

	private void openRegistered(IFile diagram) throws Exception {
		closeDialogsUntil(() -> editor != null || finished, lines);
		Object part = IDE.openEditor(page(), diagram, EDITOR_ID);
		lines.add("editor: " + simple(part));
		if (part instanceof ErrorEditorPart)
			trace("editor error", ((ErrorEditorPart) part).getError().getException());
		editor = (ProbeEditor) part;
		viewer = editor.getGraphicalViewer();
		edit();
	}

	private void edit() throws Exception {
		if (reopened) {
			reopened();
			return;
		}
		lines.add("contents: " + simple(viewer.getContents()) + " of " + editor.getResolvedPackage().getName() + ", background " + background());
		lines.add("editor's model: " + ((org.eclipse.uml2.uml.Model) editor.getAdapter(org.eclipse.uml2.uml.Model.class)).getName());
		run("painted", this::painted);
		run("tools", this::tools);
		run("edit", this::editClasses);
		run("undo after save", this::undoAfterSave);
		run("nest", this::nest);
		run("constraint style", this::constraintStyle);
		run("connection menu", this::connectionMenu);
		run("collapse", this::collapse);
		run("rows", this::rows);
		run("hints", this::hints);
		run("drop", this::drop);
		run("palette tools", this::paletteTools);
		run("usage and static", this::usageAndStatic);
		run("context menu", this::contextMenu);
		run("drag", this::drag);
		run("typing and row click", this::typing);
		run("members typed on the class", this::memberTyped);
		run("row refusal", this::rowRefusal);
		run("emptied texts", this::emptied);
		run("refused text left by a click", this::refusedLeft);
		run("sections", this::sections);
		run("appearance", this::appearance);
		run("preferences", this::preferences);
		run("export", this::export);
		run("svg", this::svg);
		run("svg fill", this::svgFill);
		run("sketch", this::sketch);
		run("unparsable multiplicity", this::unparsableMultiplicity);
		run("colour", this::colour);
		// the next diagram opened
		reopened = true;
		IFile diagram = ((org.eclipse.ui.IFileEditorInput) editor.getEditorInput()).getFile();
		page().closeEditor(editor, false);
		editor = null;
		openRegistered(diagram);
	}

	private boolean reopened;

	private void reopened() throws Exception {
		lines.add("reopened, background " + background() + ", drawn: " + drawn());
		run("export", this::export);
		run("typed rows", this::typedRows);
		run("parameter dropped", this::parameterDropped);
		run("validate", () -> command("com.velmetia.diagrams.editor.validateModelConstraints"));
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject("shop").getFile("shop.uml");
		when(() -> markers(file).length > 0, () -> {
			for (IMarker marker : markers(file))
				lines.add("marker: " + marker.getAttribute(IMarker.MESSAGE) + " at " + marker.getAttribute(IMarker.LOCATION) + ", fixes: "
						+ labels(IDE.getMarkerHelpRegistry().getResolutions(marker)));
			run("save", () -> editor.doSave(new NullProgressMonitor()));
			lines.add("dirty: " + editor.isDirty());
			profile();
		});
	}

	/**
	 * Rows typed as a user types them: two new classes, Orchard and Tree; Orchard's attribute and
	 * operation rows, made by the palette's tools, typed into their editors (Enter), show their
	 * types: int is the model's, Gram a DataType made in the package once, which the next row names. Static ticked
	 * on the Properties tab (its command) underlines the row at once, and unticked not; a multiplicity
	 * set on the General tab (its command) is drawn in the row at once. The two
	 * classes associated: their rows hold no end of the drawn association, and a multiplicity set on
	 * the Roles tab (its command) is drawn at the edge's end at once. The static and non-public
	 * members filters switched on and off give the rows back in the model's order. A save then shows
	 * no dialog.
	 */
	private void typedRows() throws Exception {
		boolean[] done = { false };
		closeDialogsUntil(() -> done[0], lines);
		GraphicalEditPart orchard = newClass("Orchard", 40, 300), tree = newClass("Tree", 400, 300);
		typed(orchard, "Attribute", "weight : int");
		typed(orchard, "Attribute", "size : Gram");
		typed(orchard, "Operation", "harvest(days : int) : Gram");
		typed(orchard, "Operation", "- prune()");
		typed(orchard, "Operation", "water()");
		org.eclipse.uml2.uml.Class orchardClass = (org.eclipse.uml2.uml.Class) ((DiagramObject) orchard.getModel()).getModelElement();
		org.eclipse.uml2.uml.Type weight = orchardClass.getOwnedAttribute("weight", null).getType(), size = orchardClass.getOwnedAttribute("size", null).getType();
		lines.add("typed rows: " + rowTexts(orchard) + ", types: " + simple(weight) + ", " + simple(size) + " in the package " + (size.getOwner() == orchardClass.getPackage())
				+ ", the same as harvest's " + (size == orchardClass.getOwnedOperation("harvest", null, null).getType()));
		com.velmetia.umllab.operation.OperationExecutor ops = com.velmetia.umllab.operation.OperationExecutor.getInstance();
		List<String> underlined = new ArrayList<>();
		for (boolean ticked : new boolean[] { true, false }) {
			ops.runOperation(ops.createOperation(new com.velmetia.umllab.operation.SetStaticOperationCommand.Arguments(orchardClass.getOwnedAttribute("weight", null), ticked)), null, null);
			underlined.add(ticked + " " + ((com.velmetia.diagrams.classdiagram.figures.ClassFigure) ((com.velmetia.obf.editparts.AttributeEditPart) row(orchard, "weight")).getContentFigure()).isUnderlined());
		}
		ops.runOperation(ops.createOperation(new com.velmetia.umllab.operation.SetMultiplicityCommand.Arguments(orchardClass.getOwnedAttribute("weight", null), 0, -1)), null, null);
		lines.add("static ticked, drawn underlined: " + underlined + ", multiplicity set: " + rowTexts(orchard));
		ops.runOperation(ops.createOperation(new com.velmetia.umllab.operation.SetStaticOperationCommand.Arguments(orchardClass.getOwnedOperation("water", null, null), true)), null, null);
		editor.stack().execute(connect("Association", orchard, tree));
		laidOut();
		org.eclipse.uml2.uml.Property end = orchardClass.getOwnedAttribute("tree", null);
		ops.runOperation(ops.createOperation(new com.velmetia.umllab.operation.SetMultiplicityCommand.Arguments(end, 2, 5)), null, null);
		drawn();
		List<String> ends = new ArrayList<>();
		for (Object part : viewer.getEditPartRegistry().values())
			if (part instanceof com.velmetia.obf.editparts.AssociationEndEditPart && ((EditPart) part).isActive()
					&& "Orchard".equals(named(((org.eclipse.gef.ConnectionEditPart) ((EditPart) part).getParent()).getSource().getModel())))
				ends.add(((com.velmetia.obf.editparts.AssociationEndEditPart) part).getNameLabel().getText()
						+ ((org.eclipse.draw2d.Label) ((com.velmetia.obf.editparts.AssociationEndEditPart) part).findFigure(com.velmetia.diagram.ui.ElementPart.CARDINALITY)).getText());
		Collections.sort(ends);
		lines.add("associated: rows " + rowTexts(orchard) + " " + rowTexts(tree) + ", ends " + ends);
		for (String filter : new String[] { "com.velmetia.diagrams.editor.filter.hideStaticFeatures", "com.velmetia.diagrams.editor.filter.hideNonPublicElements" })
			for (int i = 0; i < 2; i++) {
				handle(filter + "(com.velmetia.diagrams.editor.gef.activatefilter.param1=" + filter + ")", orchard);
				drawn();
			}
		lines.add("rows after the filters: " + rowTexts(orchard));
		List<String> dialogs = new ArrayList<>();
		boolean[] saved = { false };
		closeDialogsUntil(() -> saved[0], dialogs);
		editor.doSave(new NullProgressMonitor());
		drawn();
		saved[0] = true;
		lines.add("saved: dialogs " + dialogs + ", dirty: " + editor.isDirty());
		done[0] = true;
	}

	/** The palette's Parameter tool dropped on harvest's row at the left of its parameter days (undone). */
	private void parameterDropped() throws Exception {
		GraphicalEditPart harvest = (GraphicalEditPart) row(part("Orchard"), "harvest"), days = (GraphicalEditPart) row(harvest, "days");
		org.eclipse.draw2d.geometry.Rectangle at = days.getFigure().getBounds().getCopy();
		days.getFigure().translateToAbsolute(at);
		CreateRequest create = new CreateRequest();
		create.setFactory(factory("Parameter"));
		create.setLocation(at.getLeft());
		editor.stack().execute(command(harvest, create));
		org.eclipse.uml2.uml.Operation operation = (org.eclipse.uml2.uml.Operation) ((DiagramObject) harvest.getModel()).getModelElement();
		lines.add("parameter dropped before days: " + operation.getOwnedParameters().stream().filter(p -> p.getDirection() != org.eclipse.uml2.uml.ParameterDirectionKind.RETURN_LITERAL).map(p -> p.getName()).toList());
		editor.stack().undo();
	}

	/** A class made by the palette's tool at the place, named by direct edit. */
	private GraphicalEditPart newClass(String name, int x, int y) throws Exception {
		List<Object> before = new ArrayList<>(viewer.getContents().getChildren());
		CreateRequest create = new CreateRequest();
		create.setFactory(factory("Class"));
		create.setLocation(new Point(x, y));
		editor.stack().execute(command(target(create, create.getLocation()), create));
		drawn();
		GraphicalEditPart made = null;
		for (Object child : viewer.getContents().getChildren())
			if (!before.contains(child)) made = (GraphicalEditPart) child;
		DirectEditRequest rename = new DirectEditRequest();
		TextCellEditor cell = new TextCellEditor((org.eclipse.swt.widgets.Composite) viewer.getControl());
		cell.setValue(name);
		rename.setCellEditor(cell);
		EditPart named = made;
		for (Object child : made.getChildren())
			if (child instanceof NamedEditPart) named = (EditPart) child;
		editor.stack().execute(named.getCommand(rename));
		cell.dispose();
		return part(name);
	}

	/** A row made by the palette's tool on the class, its text typed into its editor and Enter pressed. */
	private void typed(GraphicalEditPart owner, String tool, String text) throws Exception {
		List<Object> before = new ArrayList<>(owner.getChildren());
		CreateRequest create = new CreateRequest();
		create.setFactory(factory(tool));
		editor.stack().execute(command(owner, create));
		drawn();
		for (Object child : owner.getChildren())
			if (!before.contains(child)) {
				((EditPart) child).performRequest(new DirectEditRequest());
				for (org.eclipse.swt.widgets.Control control : ((org.eclipse.swt.widgets.Composite) viewer.getControl()).getChildren())
					if (control instanceof org.eclipse.swt.widgets.Text && control.isVisible()) {
						((org.eclipse.swt.widgets.Text) control).setText(text);
						control.notifyListeners(SWT.DefaultSelection, new org.eclipse.swt.widgets.Event());
					}
			}
		drawn();
	}

	/** The row of the class showing the named member. */
	private static EditPart row(EditPart owner, String name) {
		for (Object child : owner.getChildren())
			if (name.equals(named(((EditPart) child).getModel()))) return (EditPart) child;
		return null;
	}

	/** The drawn rows of the class, attributes then operations in the order of their figures, each as the text of its labels. */
	private String rowTexts(EditPart owner) {
		drawn();
		List<GraphicalEditPart> rows = new ArrayList<>();
		for (Object child : owner.getChildren())
			if (child instanceof com.velmetia.obf.editparts.AttributeEditPart || child instanceof com.velmetia.obf.editparts.OperationEditPart)
				rows.add((GraphicalEditPart) child);
		rows.sort(java.util.Comparator.comparing((GraphicalEditPart row) -> row instanceof com.velmetia.obf.editparts.OperationEditPart)
				.thenComparing(row -> row.getFigure().getParent().getChildren().indexOf(row.getFigure())));
		return rows.stream().map(row -> labels(row.getFigure(), new StringBuilder()).toString().trim()).toList().toString();
	}

	private static StringBuilder labels(org.eclipse.draw2d.IFigure figure, StringBuilder text) {
		if (figure instanceof org.eclipse.draw2d.Label && !((org.eclipse.draw2d.Label) figure).getText().isBlank())
			text.append(' ').append(((org.eclipse.draw2d.Label) figure).getText().trim());
		for (Object child : figure.getChildren())
			if (((org.eclipse.draw2d.IFigure) child).isVisible()) labels((org.eclipse.draw2d.IFigure) child, text);
		return text;
	}

	/**
	 * A class diagram of a profile, opened in the editor: "Import Metaclasses..." (offered on a profile
	 * diagram only) makes the metaclass Class chosen in its dialog a metaclass the profile references,
	 * drawn where the pointer was.
	 */
	private void profile() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
		IFile profile = project.getFile("tags.profile.uml"), diagram = project.getFile("tags.umlcd");
		profile.create(new ByteArrayInputStream(("<uml:Profile xmi:version=\"20131001\" xmlns:xmi=\"http://www.omg.org/spec/XMI/20131001\" "
				+ "xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"t\" name=\"tags\"/>").getBytes(StandardCharsets.UTF_8)), true, null);
		ClassDiagramAPI.INSTANCE.createClassDiagram(diagram, profile, false);
		when(() -> refreshed(diagram).exists(), () -> {
			page().closeEditor(editor, false);
			editor = null;
			closeDialogsUntil(() -> editor != null || finished, lines);
			editor = (ProbeEditor) IDE.openEditor(page(), diagram, EDITOR_ID);
			viewer = editor.getGraphicalViewer();
			String command = "com.velmetia.diagrams.classdiagram.importMetaclasses";
			when(() -> dialog(com.velmetia.obf.association.MetaclassSelection.class) != null, () -> {
				com.velmetia.obf.association.MetaclassSelection dialog = dialog(com.velmetia.obf.association.MetaclassSelection.class);
				for (org.eclipse.uml2.uml.Classifier metaclass : new ArrayList<>(dialog.getSource().getSelected()))
					if ("Class".equals(metaclass.getName())) dialog.getSource().deselect(Collections.singletonList(metaclass));
				ok(dialog);
			});
			// the chooser places what is chosen where the pointer is
			viewer.getControl().getDisplay().setCursorLocation(viewer.getControl().toDisplay(120, 90));
			handle(command, viewer.getContents());
			List<String> referenced = new ArrayList<>();
			for (org.eclipse.uml2.uml.Class metaclass : ((org.eclipse.uml2.uml.Profile) editor.getResolvedPackage()).getReferencedMetaclasses())
				referenced.add(metaclass.getName());
			String drawn = drawn();
			lines.add("profile diagram offers metaclasses: " + offered(command, viewer.getContents()) + ", referenced: " + referenced + ", drawn: " + drawn
					+ (drawn.equals("[]") ? "" : " at " + ((GraphicalEditPart) viewer.getContents().getChildren().get(0)).getFigure().getBounds().getLocation()));
			editor.doSave(new NullProgressMonitor());
			finish();
		});
	}

	/**
	 * The palette's creation tools on the diagram, as the tool asks for its command: without a
	 * licence the diagram's licence overlay gives a command that can't run; behind it the diagram's
	 * layout policy gives the creation command.
	 */
	private void tools() throws Exception {
		for (String label : new String[] { "Class", "Interface" }) {
			CreateRequest request = new CreateRequest();
			request.setFactory(factory(label));
			request.setLocation(new Point(40, 40));
			EditPart target = target(request, request.getLocation());
			Command behind = command(target, request);
			lines.add(label + " tool on " + simple(target) + ": " + target.getCommand(request).canExecute() + ", behind the licence check: "
					+ simple(behind) + " " + behind.canExecute());
			if (label.equals("Class")) {
				// behind the check the command runs on the editor's stack: the class enters the
				// model; undo and redo take it out and back
				editor.stack().execute(behind);
				lines.add("created: " + shown() + ", drawn: " + drawn());
				editor.stack().undo();
				lines.add("undone: " + shown() + ", drawn: " + drawn());
				editor.stack().redo();
				lines.add("redone: " + shown() + ", drawn: " + drawn());
			}
		}
	}

	/**
	 * Behind the licence check, on the diagram's classes: a second class is created, the two are
	 * aligned left, the first is renamed by direct edit, hidden and revealed, an association drawn
	 * between them, the second deleted; saving writes the model and the diagram.
	 */
	private void editClasses() throws Exception {
		CreateRequest create = new CreateRequest();
		create.setFactory(factory("Class"));
		create.setLocation(new Point(300, 200));
		editor.stack().execute(command(target(create, create.getLocation()), create));
		GraphicalEditPart first = part("Class1"), second = part("Class2");
		// aligned left on the first, as the align handler does with the second and first selected
		AlignmentRequest align = new AlignmentRequest(RequestConstants.REQ_ALIGN_CHILDREN);
		PrecisionRectangle primary = new PrecisionRectangle(first.getFigure().getBounds());
		first.getFigure().translateToAbsolute(primary);
		align.setAlignmentRectangle(primary);
		align.setAlignment(PositionConstants.LEFT);
		align.setEditParts(second);
		editor.stack().execute(command(viewer.getContents(), align));
		viewer.flush();
		lines.add("aligned: " + first.getFigure().getBounds().x + " " + second.getFigure().getBounds().x + ", from 300");
		// direct edit of the name, as the name's cell editor hands it on
		DirectEditRequest rename = new DirectEditRequest();
		TextCellEditor cell = new TextCellEditor((org.eclipse.swt.widgets.Composite) viewer.getControl());
		cell.setValue(" Customer ");
		rename.setCellEditor(cell);
		EditPart named = first;
		for (Object child : first.getChildren())
			if (child instanceof NamedEditPart) {
				named = (EditPart) child;
				break;
			}
		editor.stack().execute(named.getCommand(rename));
		cell.dispose();
		lines.add("renamed: " + shown() + ", drawn: " + drawn());
		// hidden through the registered command, revealed as the reveal handler does
		handle(HideElementHandler.COMMAND_ID, first);
		lines.add("hidden: " + drawn());
		Element customer = editor.getResolvedPackage().getOwnedType("Customer");
		editor.revealElement(customer);
		lines.add("revealed: " + drawn() + ", reveal command handled: "
				+ PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(REVEAL_ID).isHandled());
		// an association of the two, as the association tool asks the source and the target part
		CreateConnectionRequest connect = new CreateConnectionRequest();
		connect.setFactory(factory("Association"));
		connect.setType(RequestConstants.REQ_CONNECTION_START);
		connect.setSourceEditPart(part("Customer"));
		connect.setTargetEditPart(part("Customer"));
		connect.setStartCommand(part("Customer").getCommand(connect));
		connect.setType(RequestConstants.REQ_CONNECTION_END);
		connect.setTargetEditPart(part("Class2"));
		editor.stack().execute(part("Class2").getCommand(connect));
		lines.add("associated: " + shown() + ", drawn: " + drawn() + ", edges: " + edges());
		// the association's creation undone and redone on the editor's stack, twice: the second undo
		// still takes the association away
		for (String again : new String[] { "", " again" }) {
			editor.stack().undo();
			lines.add("association undone" + again + ": " + shown() + ", edges: " + edges());
			editor.stack().redo();
			lines.add("association redone" + again + ": " + shown() + ", edges: " + edges());
		}
		editAssociation();
		// deleted, as the delete handler asks the selected part
		GroupRequest delete = new GroupRequest(RequestConstants.REQ_DELETE);
		delete.setEditParts(part("Class2"));
		editor.stack().execute(part("Class2").getCommand(delete));
		lines.add("deleted: " + shown() + ", drawn: " + drawn() + ", diagram edges: " + editor.getResolvedDiagram().getEdges().size() + ", edge parts: " + edges());
		// the delete undone and redone on the editor's stack
		editor.stack().undo();
		lines.add("delete undone: " + shown() + ", drawn: " + drawn() + ", Class2 at " + part("Class2").getFigure().getBounds().getLocation() + ", edges: " + edges());
		editor.stack().redo();
		lines.add("delete redone: " + shown() + ", drawn: " + drawn() + ", diagram edges: " + editor.getResolvedDiagram().getEdges().size() + ", edge parts: " + edges());
		// saved as the workbench saves the editor's saveable: the editor saves model and diagram
		for (org.eclipse.ui.Saveable saveable : editor.getActiveSaveables())
			saveable.doSave(new NullProgressMonitor());
		lines.add("saved: " + saved() + ", dirty: " + editor.isDirty());
	}

	/**
	 * Edit > Undo right after the save, as its menu item runs the editor's undo action: the delete
	 * is undone; Edit > Redo deletes again, back at the saved state.
	 */
	private void undoAfterSave() throws Exception {
		org.eclipse.ui.IActionBars bars = editor.getEditorSite().getActionBars();
		org.eclipse.jface.action.IAction undo = bars.getGlobalActionHandler(org.eclipse.ui.actions.ActionFactory.UNDO.getId());
		undo.run();
		lines.add("undone after the save: " + shown() + ", drawn: " + drawn());
		bars.getGlobalActionHandler(org.eclipse.ui.actions.ActionFactory.REDO.getId()).run();
		lines.add("redone: " + shown() + ", drawn: " + drawn() + ", dirty: " + editor.isDirty());
	}

	/**
	 * The palette's containment tool from a new class to the first: the new class becomes a nested
	 * classifier of the first; undo takes it out again, and the class created for it.
	 */
	private void nest() throws Exception {
		CreateRequest create = new CreateRequest();
		create.setFactory(factory("Class"));
		create.setLocation(new Point(300, 200));
		editor.stack().execute(command(target(create, create.getLocation()), create));
		GraphicalEditPart inner = null;
		for (Object child : viewer.getContents().getChildren())
			if (!"Customer".equals(named(((EditPart) child).getModel())))
				inner = (GraphicalEditPart) child;
		// the containment tool from the new class to Customer
		editor.stack().execute(connect("Containment", inner, part("Customer")));
		List<String> nested = new ArrayList<>();
		for (org.eclipse.uml2.uml.Classifier c : ((org.eclipse.uml2.uml.Class) editor.getResolvedPackage().getOwnedType("Customer")).getNestedClassifiers())
			nested.add(c.getName());
		drawn();
		lines.add("nested in Customer: " + nested + ", package: " + shown() + ", edges: " + edges());
		editor.stack().undo();
		editor.stack().undo();
		lines.add("unnested: " + shown());
	}

	/** A constraint's style on Customer's node, removed through Customer's model element: the node keeps no merged style. */
	private void constraintStyle() {
		com.velmetia.obf.constraintvisuals.ConstraintStyleCache cache = editor.getContextManager();
		DiagramObject node = (DiagramObject) part("Customer").getModel();
		cache.setConstraintStyle(node, org.eclipse.uml2.uml.UMLFactory.eINSTANCE.createConstraint(), com.velmetia.diagrams.DiagramsFactory.eINSTANCE.createVisualStyle());
		cache.remove(node.getModelElement());
		lines.add("constraint style removed by model element: " + (cache.mergeStyles(node) == node.getStyle()));
	}

	/** The connection kind menu of a link drag from Customer, as a right click opens it: its containment entry. */
	private void connectionMenu() throws Exception {
		CreateConnectionRequest drag = new CreateConnectionRequest();
		drag.setFactory(factory("Association"));
		drag.setType(RequestConstants.REQ_CONNECTION_START);
		drag.setSourceEditPart(part("Customer"));
		drag.setTargetEditPart(part("Customer"));
		drag.setStartCommand(part("Customer").getCommand(drag));
		com.velmetia.obf.tool.ElementCreationTool tool = new com.velmetia.obf.tool.ElementCreationTool();
		com.velmetia.diagrams.tools.ToolInput<ProbeEditor> input = new com.velmetia.diagrams.tools.ToolInput<>();
		input.setDiagram(editor);
		input.setViewer(viewer);
		input.setActiveTool(tool);
		input.setDragMode((com.velmetia.diagrams.tools.UniversalTool.ActiveTool) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { com.velmetia.diagrams.tools.UniversalTool.ActiveTool.class }, (proxy, method, args) -> method.getName().equals("getTargetRequest") ? drag : null));
		Method open = tool.getClass().getDeclaredMethod("setupDragTracker", com.velmetia.diagrams.classdiagram.editor.ClassDiagramEditor.class, com.velmetia.diagrams.tools.ToolInput.class);
		open.setAccessible(true);
		open.invoke(tool, editor, input);
		Field menus = org.eclipse.swt.widgets.Decorations.class.getDeclaredField("menus");
		menus.setAccessible(true);
		org.eclipse.swt.widgets.MenuItem containment = null;
		for (org.eclipse.swt.widgets.Menu menu : (org.eclipse.swt.widgets.Menu[]) menus.get(editor.getSite().getShell()))
			if (menu != null && !menu.isDisposed())
				for (org.eclipse.swt.widgets.MenuItem item : menu.getItems())
					if ("Create Containment".equals(item.getText())) containment = item;
		containment.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		lines.add("connection menu's containment entry: " + simple(drag.getStartCommand()));
	}

	/**
	 * The model's class Product, not drawn, dropped on the diagram as a drag from the model hands it
	 * over: the class diagram's registered drop handler shows it there with its attribute, the context
	 * menu's commands run on the selected parts: "Hide Derived Elements" hides that derived attribute
	 * and undo shows it, "Convert to Reference" makes its other attribute an association, drawn as an
	 * edge; the containment tool moves it into a drawn package, into which the element import dialog
	 * ("Configure Element Imports...") imports another class.
	 */
	private void drop() throws Exception {
		DropRequest2 drop = new DropRequest2();
		drop.setObjects(Collections.singletonList(editor.getResolvedPackage().getOwnedType("Product")));
		drop.setLocation(new Point(500, 300));
		editor.stack().execute(command(viewer.getContents(), drop));
		lines.add("dropped: " + drawn() + ", Product " + compartment("Product"));
		// its derived attribute hidden by "Hide Derived Elements", run on the selected class
		handle("com.velmetia.diagrams.classdiagram.hideDerived", part("Product"));
		lines.add("derived hidden: " + compartment("Product"));
		editor.stack().undo();
		lines.add("shown again: " + compartment("Product"));
		// its attribute "parts" made a reference by "Convert to Reference", run on the selected attribute
		EditPart attribute = null;
		for (Object child : part("Product").getChildren())
			if ("parts".equals(named(((EditPart) child).getModel()))) attribute = (EditPart) child;
		handle("com.velmetia.diagrams.classdiagram.propertyToReference", attribute);
		org.eclipse.uml2.uml.Property parts = ((org.eclipse.uml2.uml.Class) editor.getResolvedPackage().getOwnedType("Product")).getOwnedAttribute("parts", null);
		lines.add("referenced: " + compartment("Product") + ", association: " + (parts.getAssociation() != null) + ", edges: " + edges());
		// a package drawn by the palette's tool made Product's owner by the containment tool
		CreateRequest create = new CreateRequest();
		create.setFactory(factory("Package"));
		create.setLocation(new Point(40, 400));
		editor.stack().execute(command(target(create, create.getLocation()), create));
		editor.stack().execute(connect("Containment", part("Product"), part("package1")));
		org.eclipse.uml2.uml.Package package1 = (org.eclipse.uml2.uml.Package) editor.getResolvedPackage().getPackagedElement("package1");
		lines.add("contained: " + package1.getOwnedTypes().get(0).getName() + ", package: " + shown() + ", drawn: " + drawn());
		// the element import dialog, opened by "Configure Element Imports..." on the package: "order" moved to the imported list, OK imports it
		when(() -> dialog(ElementImportSelection.class) != null, () -> {
			ElementImportSelection dialog = dialog(ElementImportSelection.class);
			dialog.getSource().deselect(Collections.singletonList(editor.getResolvedPackage().getOwnedType("order")));
			ok(dialog);
		});
		handle("com.velmetia.diagrams.classdiagram.imports", part("package1"));
		List<String> imported = new ArrayList<>();
		for (org.eclipse.uml2.uml.ElementImport i : package1.getElementImports())
			imported.add(i.getImportedElement().getName());
		lines.add("element imports: " + imported);
		// opened again, its list of imports labels the import by the element it imports
		ElementImportSelection imports = new ElementImportSelection(package1, page().getWorkbenchWindow().getShell());
		imports.setBlockOnOpen(false);
		imports.open();
		List<org.eclipse.swt.widgets.Control> controls = new ArrayList<>();
		controls(imports.getShell(), controls);
		List<String> labels = new ArrayList<>();
		Object importIcon = null, classIcon = null;
		for (org.eclipse.swt.widgets.Control control : controls)
			if (control instanceof org.eclipse.swt.widgets.Table)
				for (org.eclipse.swt.widgets.TableItem item : ((org.eclipse.swt.widgets.Table) control).getItems())
					if (item.getData() instanceof org.eclipse.uml2.uml.ElementImport) {
						labels.add(item.getText());
						importIcon = item.getImage();
					} else if (item.getData() instanceof org.eclipse.uml2.uml.Class) classIcon = item.getImage();
		imports.close();
		lines.add("import labels: " + labels + ", class icon: " + (importIcon != null && importIcon == classIcon));
	}

	/**
	 * The model's class "order" dragged from the Model Explorer (whose drag hands over the selection
	 * in EMF's local transfer) and dropped onto the diagram, through the viewer's drop adapter: the
	 * drop listener of that transfer makes the drop request of the dragged class at the drop point;
	 * the licence overlay refuses the drop; behind it the request's command draws the class.
	 */
	private void drag() throws Exception {
		org.eclipse.emf.edit.ui.dnd.LocalTransfer transfer = org.eclipse.emf.edit.ui.dnd.LocalTransfer.getInstance();
		org.eclipse.swt.dnd.TransferData type = transfer.getSupportedTypes()[0];
		transfer.javaToNative(new StructuredSelection(editor.getResolvedPackage().getOwnedType("order")), type);
		Class<?> dnd = org.eclipse.swt.dnd.DropTargetEvent.class.getClassLoader().loadClass("org.eclipse.swt.dnd.DNDEvent");
		java.lang.reflect.Constructor<?> make = dnd.getDeclaredConstructor();
		make.setAccessible(true);
		org.eclipse.swt.widgets.Event swt = (org.eclipse.swt.widgets.Event) make.newInstance();
		swt.widget = (org.eclipse.swt.widgets.Widget) viewer.getControl().getData(org.eclipse.swt.dnd.DND.DROP_TARGET_KEY);
		swt.display = swt.widget.getDisplay();
		org.eclipse.swt.dnd.DropTargetEvent event = (org.eclipse.swt.dnd.DropTargetEvent) org.eclipse.swt.dnd.DropTargetEvent.class.getConstructor(dnd).newInstance(swt);
		org.eclipse.swt.graphics.Point at = viewer.getControl().toDisplay(700, 60);
		event.x = at.x;
		event.y = at.y;
		event.dataTypes = new org.eclipse.swt.dnd.TransferData[] { type };
		event.currentDataType = type;
		event.operations = org.eclipse.swt.dnd.DND.DROP_MOVE | org.eclipse.swt.dnd.DND.DROP_COPY;
		event.detail = org.eclipse.swt.dnd.DND.DROP_MOVE;
		Field field = org.eclipse.gef.ui.parts.AbstractEditPartViewer.class.getDeclaredField("dropAdapter");
		field.setAccessible(true);
		org.eclipse.jface.util.DelegatingDropAdapter adapter = (org.eclipse.jface.util.DelegatingDropAdapter) field.get(viewer);
		adapter.dragEnter(event);
		adapter.dragOver(event);
		adapter.drop(event);
		// the viewer's listener of the transfer: its request, and the part it finds for it
		field = org.eclipse.jface.util.DelegatingDropAdapter.class.getDeclaredField("listeners");
		field.setAccessible(true);
		for (Object listener : (List<?>) field.get(adapter))
			if (listener instanceof org.eclipse.gef.dnd.AbstractTransferDropTargetListener
					&& ((org.eclipse.gef.dnd.AbstractTransferDropTargetListener) listener).getTransfer() == transfer) {
				Method request = org.eclipse.gef.dnd.AbstractTransferDropTargetListener.class.getDeclaredMethod("getTargetRequest");
				Method update = org.eclipse.gef.dnd.AbstractTransferDropTargetListener.class.getDeclaredMethod("updateTargetEditPart");
				Method target = org.eclipse.gef.dnd.AbstractTransferDropTargetListener.class.getDeclaredMethod("getTargetEditPart");
				request.setAccessible(true);
				update.setAccessible(true);
				target.setAccessible(true);
				DropRequest2 drop = (DropRequest2) request.invoke(listener);
				update.invoke(listener);
				EditPart on = (EditPart) target.invoke(listener);
				lines.add("dragged: " + simple(listener) + " " + drop.getObjects().stream().map(o -> ((NamedElement) o).getName()).toList() + " on " + simple(on)
						+ ", dropped: " + (event.detail != org.eclipse.swt.dnd.DND.DROP_NONE) + ", drop command runs: " + on.getCommand(drop).canExecute());
				editor.stack().execute(command(on, drop));
			}
		lines.add("behind the licence check: " + drawn());
	}

	/**
	 * A user's keys and clicks on Customer, as the viewer's event dispatcher hands them to the editor's
	 * tool (behind the licence blocker's figure): a letter typed on the selected class opens the name's
	 * editor with that letter, whose Enter renames the class; the name's editor that click-click opens,
	 * committed, renames it too (both undone); a click on an attribute row selects the row. No error is
	 * shown or logged meanwhile.
	 */
	private void typing() throws Exception {
		List<String> errors = new ArrayList<>(), dialogs = new ArrayList<>();
		org.eclipse.core.runtime.ILogListener log = (status, plugin) -> {
			if (status.getSeverity() >= org.eclipse.core.runtime.IStatus.WARNING)
				errors.add(status.getMessage() + (status.getException() == null ? "" : " " + status.getException()));
		};
		boolean[] done = { false };
		Platform.addLogListener(log);
		closeDialogsUntil(() -> done[0], dialogs);
		try {
			NamedElement customer = (NamedElement) ((DiagramObject) part("Customer").getModel()).getModelElement();
			org.eclipse.swt.widgets.Text text = typedOn("Customer", 'S', 's');
			String typed = text == null ? "none" : text.getText();
			if (text != null) commit(text, "Shopper");
			String renamed = customer.getName();
			editor.stack().undo();
			lines.add("typed on the class: editor " + typed + ", renamed: " + renamed + ", undone: " + customer.getName());
			part("Customer").performRequest(new DirectEditRequest());
			text = cellEditor();
			typed = text == null ? "none" : text.getText();
			if (text != null) commit(text, "Buyer");
			renamed = customer.getName();
			editor.stack().undo();
			lines.add("name's editor: " + typed + ", renamed: " + renamed + ", undone: " + customer.getName());
			GraphicalEditPart row = null;
			for (Object child : part("Customer").getChildren())
				if ("attribute1".equals(named(((EditPart) child).getModel()))) row = (GraphicalEditPart) child;
			viewer.reveal(row);
			viewer.flush();
			org.eclipse.draw2d.geometry.Rectangle box = row.getFigure().getBounds().getCopy();
			row.getFigure().translateToAbsolute(box);
			// the licence overlay's blocker figure, which takes every click without a licence, taken away meanwhile
			viewer.getContents().getEditPolicy(LicenseOverlayEditPolicy.KEY).deactivate();
			editor.domain().mouseDown(new org.eclipse.swt.events.MouseEvent(event(box.getCenter().x, box.getCenter().y)), viewer);
			editor.domain().mouseUp(new org.eclipse.swt.events.MouseEvent(event(box.getCenter().x, box.getCenter().y)), viewer);
			for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end;)
				if (!viewer.getControl().getDisplay().readAndDispatch()) Thread.yield();
			List<String> selected = new ArrayList<>();
			for (Object part : viewer.getSelectedEditParts())
				selected.add(named(((EditPart) part).getModel()));
			lines.add("row clicked: selected " + selected + ", dialogs " + dialogs + ", errors logged " + errors);
			// the row's editor for a feature that has no figure, at zoom 2, opens empty; the missing figure is logged
			errors.clear();
			org.eclipse.gef.editparts.ZoomManager zoom = (org.eclipse.gef.editparts.ZoomManager) viewer.getProperty(org.eclipse.gef.editparts.ZoomManager.class.toString());
			zoom.setZoom(2);
			com.velmetia.diagrams.editpolicies.TextDirectEditManager manager = (com.velmetia.diagrams.editpolicies.TextDirectEditManager) ((AbstractModelElementEditPart) row).getDirectEditManager();
			manager.setDirectEditFeature(com.velmetia.diagram.ui.ElementPart.NONE);
			String opened;
			try {
				manager.show();
				opened = cellEditor() == null ? "none" : "[" + cellEditor().getText() + "]";
				manager.bringDown();
			} catch (RuntimeException e) {
				opened = e.toString();
			}
			zoom.setZoom(1);
			manager.setDirectEditFeature(null);
			lines.add("row's editor without a figure: " + opened + ", logged " + errors);
		} finally {
			done[0] = true;
			Platform.removeLogListener(log);
			viewer.deselectAll();
			viewer.getContents().getEditPolicy(LicenseOverlayEditPolicy.KEY).activate();
		}
	}

	/**
	 * An attribute's text, then an operation's, typed on the selected Customer into its name's editor (Enter) each add
	 * the member to the class, drawn as a row of the class grown to show it; one undo takes it away, redo brings it back.
	 * Nothing is logged.
	 */
	private void memberTyped() throws Exception {
		List<String> errors = new ArrayList<>(), dialogs = new ArrayList<>();
		org.eclipse.core.runtime.ILogListener log = warnings(errors);
		boolean[] done = { false };
		Platform.addLogListener(log);
		closeDialogsUntil(() -> done[0], dialogs);
		try {
			org.eclipse.uml2.uml.Class customer = (org.eclipse.uml2.uml.Class) ((DiagramObject) part("Customer").getModel()).getModelElement();
			for (String typed : new String[] { "rate : int", "dig ( m : int ) : int" }) {
				String name = typed.substring(0, typed.indexOf(' '));
				java.util.function.Supplier<String> member = () -> "model " + (customer.getMember(name) != null) + ", row "
						+ (row(part("Customer"), name) == null ? "none" : labels(((GraphicalEditPart) row(part("Customer"), name)).getFigure(), new StringBuilder()).toString().trim());
				int height = part("Customer").getFigure().getSize().height;
				org.eclipse.swt.widgets.Text text = typedOn("Customer", typed.charAt(0), typed.charAt(0));
				if (text != null) commit(text, typed);
				String added = member.get() + ", grown " + (part("Customer").getFigure().getSize().height > height);
				editor.stack().undo();
				drawn();
				String undone = member.get() + ", height back " + (part("Customer").getFigure().getSize().height == height);
				editor.stack().redo();
				drawn();
				viewer.deselectAll();
				lines.add("typed on the class: " + typed + ", " + added + "; undone: " + undone + "; redone: " + member.get() + ", dialogs " + dialogs + ", errors logged " + errors);
			}
		} finally {
			done[0] = true;
			Platform.removeLogListener(log);
		}
	}

	/**
	 * A name typed letter by letter into the editor of Customer's attribute1 row, which reads as no
	 * attribute while it is typed: the row's refusal is the editor's error tooltip, and nothing is
	 * logged; Enter on it leaves the editor open, logging nothing, and Escape leaves the row as it was.
	 */
	private void rowRefusal() throws Exception {
		List<String> errors = new ArrayList<>(), tips = new ArrayList<>();
		org.eclipse.core.runtime.ILogListener log = warnings(errors);
		Platform.addLogListener(log);
		try {
			EditPart row = row(part("Customer"), "attribute1");
			row.performRequest(new DirectEditRequest());
			org.eclipse.swt.widgets.Text text = cellEditor();
			for (int i = 1; text != null && i <= "weight".length(); i++)
				text.setText("weight".substring(0, i));
			for (Object handle : ((org.eclipse.gef.editparts.LayerManager) viewer.getEditPartRegistry().get(org.eclipse.gef.editparts.LayerManager.ID))
					.getLayer(org.eclipse.gef.LayerConstants.HANDLE_LAYER).getChildren())
				if (handle instanceof com.velmetia.obf.decorations.ControlTooltip && ((org.eclipse.draw2d.IFigure) handle).getToolTip() instanceof org.eclipse.draw2d.Label)
					tips.add(((org.eclipse.draw2d.Label) ((org.eclipse.draw2d.IFigure) handle).getToolTip()).getText());
			// Enter on the refused text
			if (text != null)
				commit(text, "weight");
			String entered = "editor open " + (text != null && !text.isDisposed()) + ", errors logged " + errors + ", row " + named(row.getModel());
			escape(text);
			drawn();
			lines.add("typed into the row: " + (text == null ? "no editor" : "weight") + ", tooltips " + tips + ", errors logged " + errors + ", row: "
					+ named(row.getModel()) + "; entered: " + entered);
		} finally {
			Platform.removeLogListener(log);
		}
	}

	/**
	 * The text of Customer's attribute1 row deleted, then the text of the member editor that a letter
	 * typed on Customer opens: Enter on the empty text leaves the editor open and the class's members
	 * as they were; neither Enter nor the Escape after it logs anything.
	 */
	private void emptied() throws Exception {
		List<String> errors = new ArrayList<>(), seen = new ArrayList<>();
		org.eclipse.core.runtime.ILogListener log = warnings(errors);
		Platform.addLogListener(log);
		try {
			org.eclipse.uml2.uml.Class customer = (org.eclipse.uml2.uml.Class) ((DiagramObject) part("Customer").getModel()).getModelElement();
			String members = customer.getOwnedMembers().toString();
			row(part("Customer"), "attribute1").performRequest(new DirectEditRequest());
			for (int i = 0; i < 2; i++) {
				org.eclipse.swt.widgets.Text text = i == 0 ? cellEditor() : typedOn("Customer", 'x', 'x');
				if (text != null) commit(text, "");
				seen.add("editor open " + (text != null && !text.isDisposed()) + ", members unchanged " + customer.getOwnedMembers().toString().equals(members));
				escape(text);
				drawn();
			}
			lines.add("emptied row, then class: " + seen + ", errors logged " + errors);
		} finally {
			Platform.removeLogListener(log);
			viewer.deselectAll();
		}
	}

	/**
	 * A text that Customer's member editor refuses, left by a click on the empty canvas instead of Enter or Escape: the
	 * editor stays up and the members as they were. A letter typed then on Customer, and after the next such text on
	 * Product, opens that class's editor with the letter, whose member text applies; Edit > Undo and Redo, as their menu
	 * items run the editor's global Undo and Redo handlers, take it away and back. Nothing is logged.
	 */
	private void refusedLeft() throws Exception {
		List<String> errors = new ArrayList<>();
		org.eclipse.core.runtime.ILogListener log = warnings(errors);
		Platform.addLogListener(log);
		org.eclipse.ui.IActionBars bars = editor.getEditorSite().getActionBars();
		try {
			for (String[] target : new String[][] { { "Customer", "pin : int" }, { "Product", "oil ( )" } }) {
				org.eclipse.uml2.uml.Class customer = (org.eclipse.uml2.uml.Class) ((DiagramObject) part("Customer").getModel()).getModelElement(),
						owner = (org.eclipse.uml2.uml.Class) ((DiagramObject) part(target[0]).getModel()).getModelElement();
				String members = customer.getOwnedMembers().toString(), name = target[1].substring(0, target[1].indexOf(' '));
				org.eclipse.swt.widgets.Text left = typedOn("Customer", 'x', 'x');
				if (left != null) left.setText("static knot : int");
				// the click: the focus goes to the canvas, whose selection tool takes the press on the empty canvas
				viewer.getContents().getEditPolicy(LicenseOverlayEditPolicy.KEY).deactivate();
				try {
					if (left != null) left.notifyListeners(SWT.FocusOut, new org.eclipse.swt.widgets.Event());
					viewer.getControl().forceFocus();
					org.eclipse.swt.graphics.Rectangle area = ((org.eclipse.swt.widgets.Composite) viewer.getControl()).getClientArea();
					editor.domain().mouseDown(new org.eclipse.swt.events.MouseEvent(event(area.width - 5, area.height - 5)), viewer);
					editor.domain().mouseUp(new org.eclipse.swt.events.MouseEvent(event(area.width - 5, area.height - 5)), viewer);
				} finally {
					viewer.getContents().getEditPolicy(LicenseOverlayEditPolicy.KEY).activate();
				}
				drawn();
				String refused = "left up " + (left != null && !left.isDisposed()) + ", members unchanged " + customer.getOwnedMembers().toString().equals(members);
				org.eclipse.swt.widgets.Text text = typedOn(target[0], name.charAt(0), name.charAt(0));
				String typed = text == null ? "none" : text.getText();
				if (text != null) commit(text, target[1]);
				String applied = "applied " + (owner.getMember(name) != null);
				bars.getGlobalActionHandler(org.eclipse.ui.actions.ActionFactory.UNDO.getId()).run();
				drawn();
				applied += ", undone " + (owner.getMember(name) == null);
				bars.getGlobalActionHandler(org.eclipse.ui.actions.ActionFactory.REDO.getId()).run();
				drawn();
				applied += ", redone " + (owner.getMember(name) != null);
				editor.stack().undo();
				drawn();
				lines.add("refused text left by a click, then typed on " + target[0] + ": " + refused + ", editor " + typed + ", " + applied + ", errors logged " + errors);
				viewer.deselectAll();
			}
		} finally {
			Platform.removeLogListener(log);
		}
	}

	/**
	 * A stroke sketched on the diagram, then a second stroke inside the first one's box: the sketch's size
	 * spans both strokes. Both are undone.
	 */
	private void sketch() throws Exception {
		com.velmetia.editor.commands.CreateSketchCommand first = new com.velmetia.editor.commands.CreateSketchCommand(editor,
				List.of(new org.eclipse.draw2d.geometry.PrecisionPoint(10, 10), new org.eclipse.draw2d.geometry.PrecisionPoint(50, 40)));
		editor.stack().execute(first);
		com.velmetia.diagrams.ink.InkGroup ink = (com.velmetia.diagrams.ink.InkGroup) first.getResult();
		editor.stack().execute(new com.velmetia.editor.commands.SketchCommand(editor, ink,
				List.of(new org.eclipse.draw2d.geometry.PrecisionPoint(20, 20), new org.eclipse.draw2d.geometry.PrecisionPoint(30, 25))));
		com.velmetia.diagrams.util.Sized size = ink.getStyle().getArrowPattern();
		lines.add("sketched twice: " + ink.getParts().size() + " strokes, size " + size.getWidth() + "x" + size.getHeight());
		editor.stack().undo();
		editor.stack().undo();
	}

	/** Presses Escape in the cell editor, if it is open. */
	private static void escape(org.eclipse.swt.widgets.Text text) {
		if (text == null || text.isDisposed()) return;
		org.eclipse.swt.widgets.Event escape = new org.eclipse.swt.widgets.Event();
		escape.character = SWT.ESC;
		text.notifyListeners(SWT.KeyDown, escape);
	}

	/**
	 * The editor that a key typed on the selected class opens, as the viewer's key handler hands it to
	 * the editor's tool; null when none opens.
	 */
	private org.eclipse.swt.widgets.Text typedOn(String name, char character, int keyCode) {
		page().activate(editor);
		viewer.getControl().forceFocus();
		viewer.select(part(name));
		org.eclipse.swt.widgets.Event key = event(0, 0);
		key.character = character;
		key.keyCode = keyCode;
		editor.domain().keyDown(new org.eclipse.swt.events.KeyEvent(key), viewer);
		return cellEditor();
	}

	/**
	 * A log listener that adds each warning or error logged, with its exception, to errors; the licence
	 * overlay's banner images, which the build does not hold (DesktopStartIT allows them too), aside.
	 */
	private static org.eclipse.core.runtime.ILogListener warnings(List<String> errors) {
		return (status, plugin) -> {
			if (status.getSeverity() >= org.eclipse.core.runtime.IStatus.WARNING && !status.getMessage().startsWith("Unable to create image from file 'icons/license/"))
				errors.add(status.getMessage() + (status.getException() == null ? "" : " " + status.getException()));
		};
	}

	/** A mouse or key event on the viewer's control at the point. */
	private org.eclipse.swt.widgets.Event event(int x, int y) {
		org.eclipse.swt.widgets.Event event = new org.eclipse.swt.widgets.Event();
		event.widget = viewer.getControl();
		event.display = viewer.getControl().getDisplay();
		event.x = x;
		event.y = y;
		event.button = 1;
		event.count = 1;
		return event;
	}

	/** The text of the open cell editor over the diagram, if one is shown. */
	private org.eclipse.swt.widgets.Text cellEditor() {
		for (org.eclipse.swt.widgets.Control child : ((org.eclipse.swt.widgets.Composite) viewer.getControl()).getChildren())
			if (child instanceof org.eclipse.swt.widgets.Text && child.isVisible()) return (org.eclipse.swt.widgets.Text) child;
		return null;
	}

	/** Types the text into the cell editor and presses Enter, then lets the diagram redraw. */
	private void commit(org.eclipse.swt.widgets.Text text, String value) {
		text.setText(value);
		text.notifyListeners(SWT.DefaultSelection, new org.eclipse.swt.widgets.Event());
		drawn();
	}

	/**
	 * The class diagram's properties, as the Properties view shows them for a selection in the editor
	 * (which reports none without a licence, so the probe hands it on): a class has an Appearance
	 * tab. The public members colour filter, switched on by its toggle in the Filters submenu, draws a
	 * public attribute bold.
	 */
	private void sections() throws Exception {
		Shell shell = new Shell(page().getWorkbenchWindow().getShell());
		shell.setLayout(new org.eclipse.swt.layout.FillLayout());
		org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage properties = new org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage(
				() -> "com.velmetia.diagrams.classdiagram.gef.editors.Editor");
		org.eclipse.ui.IViewPart sheet = page().showView("org.eclipse.ui.views.PropertySheet");
		properties.init(new org.eclipse.ui.part.PageSite(sheet.getViewSite()));
		properties.createControl(shell);
		shell.setSize(900, 600);
		shell.open();
		page().activate(editor);
		try {
			properties.selectionChanged(editor, new StructuredSelection(part("Customer")));
			lines.add("tabs of Customer: " + tabs(properties));
		} finally {
			shell.close();
		}
		com.velmetia.obf.filters.FilterManager filters = (com.velmetia.obf.filters.FilterManager) editor.getAdapter(com.velmetia.obf.filters.FilterManager.class);
		String before = bold("Product");
		// its toggle in the context menu's Filters submenu
		String filter = com.velmetia.obf.filters.ColorPublicMembersFilter.COLOR_PUBLIC_MEMBERS_FILTER_ID;
		handle(filter + "(com.velmetia.diagrams.editor.gef.activatefilter.param1=" + filter + ")", part("Customer"));
		lines.add("public members coloured: " + before + " -> " + bold("Product") + ", filter on: " + filters.isFilterActive(filter));
	}

	/**
	 * The Appearance tab's Bold and Italic boxes checked for Customer, as a user checks them: its
	 * name is drawn so at once, and "Reset Appearance" takes them back (a class's name is drawn
	 * bold in any case).
	 */
	private void appearance() throws Exception {
		Shell shell = new Shell(page().getWorkbenchWindow().getShell());
		shell.setLayout(new org.eclipse.swt.layout.FillLayout());
		org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage properties = new org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage(
				() -> "com.velmetia.diagrams.classdiagram.gef.editors.Editor");
		properties.init(new org.eclipse.ui.part.PageSite(page().showView("org.eclipse.ui.views.PropertySheet").getViewSite()));
		properties.createControl(shell);
		shell.setSize(900, 600);
		shell.open();
		page().activate(editor);
		String before = nameFont("Customer");
		try {
			properties.selectionChanged(editor, new StructuredSelection(part("Customer")));
			properties.setSelectedTab("com.velmetia.diagrams.classdiagram.gef.tab.appearance");
			for (String box : new String[] { "Bold", "Italic" }) {
				org.eclipse.swt.widgets.Button button = button(shell, box);
				button.setSelection(true);
				button.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			}
		} finally {
			shell.close();
		}
		String checked = nameFont("Customer");
		handle("com.velmetia.diagrams.editor.resetAppearance", part("Customer"));
		lines.add("name font: " + before + " -> " + checked + ", reset: " + nameFont("Customer"));
	}

	/** Whether the class's name is drawn bold and italic. */
	private String nameFont(String name) {
		drawn();
		int style = ((AbstractModelElementEditPart) part(name)).getNameLabel().getFont().getFontData()[0].getStyle();
		return "bold " + ((style & SWT.BOLD) != 0) + " italic " + ((style & SWT.ITALIC) != 0);
	}

	private static org.eclipse.swt.widgets.Button button(org.eclipse.swt.widgets.Control control, String text) {
		if (control instanceof org.eclipse.swt.widgets.Button && text.equals(((org.eclipse.swt.widgets.Button) control).getText()))
			return (org.eclipse.swt.widgets.Button) control;
		if (control instanceof org.eclipse.swt.widgets.Composite)
			for (org.eclipse.swt.widgets.Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
				org.eclipse.swt.widgets.Button found = button(child, text);
				if (found != null) return found;
			}
		return null;
	}

	private static List<String> tabs(org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage properties) {
		List<String> tabs = new ArrayList<>();
		for (org.eclipse.ui.views.properties.tabbed.ITabDescriptor tab : properties.getActiveTabs())
			tabs.add(tab.getLabel());
		return tabs;
	}

	/** Whether the attribute figures of the class are drawn bold. */
	private String bold(String name) {
		drawn();
		List<String> bold = new ArrayList<>();
		for (Object child : part(name).getChildren()) {
			org.eclipse.swt.graphics.Font font = ((com.velmetia.diagrams.editparts.AbstractCommentableEditPart) child).getContentFigure().getFont();
			bold.add(named(((EditPart) child).getModel()) + " " + (font != null && (font.getFontData()[0].getStyle() & SWT.BOLD) != 0));
		}
		return bold.toString();
	}

	/**
	 * The palette's tools whose elements the class diagram's mapping rules draw, each run on the
	 * editor's stack, undone and redone: a comment on Customer, a package import and a package merge
	 * between two drawn packages, a template signature on Customer and another template parameter in
	 * it, and a template binding of Product to Customer. Then a stereotype and a keyword applied to
	 * Customer show in its box, and a new association's ends their names and multiplicities; its target
	 * end reconnected onto Customer moves the ends; all undone.
	 */
	private void paletteTools() throws Exception {
		org.eclipse.uml2.uml.Package shop = editor.getResolvedPackage();
		org.eclipse.uml2.uml.Class customer = (org.eclipse.uml2.uml.Class) shop.getOwnedType("Customer");
		undoRedo("comment", created("Comment", part("Customer")), () -> customer.getOwnedComments().size() + " " + drawn("CommentEditPart", "CommentConnectionEditPart"));
		// a click (press and release) on the comment's close button hides it; one undo shows it again
		for (Object comment : new ArrayList<>(viewer.getEditPartRegistry().values()))
			if (comment instanceof com.velmetia.diagrams.editparts.CommentEditPart && ((EditPart) comment).isActive()) {
				org.eclipse.draw2d.IFigure close = ((com.velmetia.obf.figures.CommentNoteFigure) ((com.velmetia.diagrams.editparts.CommentEditPart) comment).getContentFigure()).getCloseButton();
				java.lang.reflect.Constructor<org.eclipse.draw2d.MouseEvent> mouse = org.eclipse.draw2d.MouseEvent.class.getDeclaredConstructor(int.class, int.class,
						org.eclipse.draw2d.EventDispatcher.class, org.eclipse.draw2d.IFigure.class, int.class, int.class);
				mouse.setAccessible(true);
				org.eclipse.draw2d.geometry.Point at = close.getBounds().getCenter();
				close.handleMousePressed(mouse.newInstance(at.x, at.y, null, close, 1, 0));
				close.handleMouseReleased(mouse.newInstance(at.x, at.y, null, close, 1, 0));
				String closed = drawn("CommentEditPart");
				editor.stack().undo();
				lines.add("comment's close button clicked: " + closed + ", one undo: " + drawn("CommentEditPart"));
				// closed again, a click on Customer's comment indicator shows it; one undo hides it, another undoes the close
				for (Object again : new ArrayList<>(viewer.getEditPartRegistry().values()))
					if (again instanceof com.velmetia.diagrams.editparts.CommentEditPart && ((EditPart) again).isActive())
						close = ((com.velmetia.obf.figures.CommentNoteFigure) ((com.velmetia.diagrams.editparts.CommentEditPart) again).getContentFigure()).getCloseButton();
				at = close.getBounds().getCenter();
				close.handleMousePressed(mouse.newInstance(at.x, at.y, null, close, 1, 0));
				close.handleMouseReleased(mouse.newInstance(at.x, at.y, null, close, 1, 0));
				org.eclipse.draw2d.IFigure indicator = ((com.velmetia.obf.figures.OwnedFigure) ((com.velmetia.diagrams.editparts.AbstractCommentableEditPart) part("Customer")).getContentFigure()).getCompartment();
				indicator.handleMousePressed(mouse.newInstance(0, 0, null, indicator, 1, 0));
				indicator.handleMouseReleased(mouse.newInstance(0, 0, null, indicator, 1, 0));
				String shown = drawn("CommentEditPart");
				editor.stack().undo();
				String hidden = drawn("CommentEditPart");
				editor.stack().undo();
				lines.add("comment indicator clicked: " + shown + ", one undo: " + hidden + ", undo of the close: " + drawn("CommentEditPart"));
				// a handle button made with a caption and an image shows both
				org.eclipse.draw2d.Label caption = (org.eclipse.draw2d.Label) new com.velmetia.obf.figures.HoverImageButton("Parents",
						viewer.getControl().getDisplay().getSystemImage(SWT.ICON_INFORMATION)).getChildren().get(0);
				lines.add("button with caption and image: " + caption.getText() + " " + (caption.getIcon() != null));
				break;
			}
		CreateRequest create = new CreateRequest();
		create.setFactory(factory("Package"));
		create.setLocation(new Point(300, 560));
		editor.stack().execute(command(target(create, create.getLocation()), create));
		org.eclipse.uml2.uml.Package package1 = (org.eclipse.uml2.uml.Package) shop.getPackagedElement("package1"),
				package2 = (org.eclipse.uml2.uml.Package) shop.getPackagedElement("package2");
		undoRedo("package import", connect("Package Import", part("package1"), part("package2")),
				() -> package1.getImportedPackages().size() + " " + drawn("PackageImportEditPart"));
		undoRedo("package merge", connect("Package Merge", part("package2"), part("package1")),
				() -> package2.getPackageMerges().size() + " " + drawn("PackageMergeEditPart"));
		undoRedo("template signature", created("Template Signature", part("Customer")),
				() -> (customer.getOwnedTemplateSignature() != null) + " " + drawn("TemplateSignatureEditPart", "ClassifierTemplateParameterEditPart"));
		undoRedo("template parameter", created("Template Parameter", part("Customer")),
				() -> customer.getOwnedTemplateSignature().getOwnedParameters().size() + " " + drawn("ClassifierTemplateParameterEditPart"));
		org.eclipse.uml2.uml.Classifier product = (org.eclipse.uml2.uml.Classifier) ((DiagramObject) part("Product").getModel()).getModelElement();
		undoRedo("template binding", connect("Template Binding", part("Product"), part("Customer")),
				() -> product.getGenerals().stream().map(NamedElement::getName).toList() + " " + drawn("TemplateBindingEditPart"));
		editor.stack().execute(new Command("Apply stereotype") {
			@Override
			public void execute() {
				org.eclipse.uml2.uml.Profile profile = (org.eclipse.uml2.uml.Profile) shop.eResource().getResourceSet()
						.getResource(org.eclipse.emf.common.util.URI.createURI("platform:/plugin/com.velmetia.persistency/Persistency.profile.uml"), true).getContents().get(0);
				shop.applyProfile(profile);
				customer.applyStereotype(profile.getOwnedStereotype("PersistentPart"));
				customer.addKeyword("entity");
			}
		});
		lines.add("stereotype and keyword: " + drawn("StereotypeApplicationEditPart", "KeywordEditPart"));
		editor.stack().execute(connect("Association", part("Customer"), part("Product")));
		laidOut();
		List<String> ends = new ArrayList<>();
		for (Object end : viewer.getEditPartRegistry().values())
			if (end instanceof com.velmetia.obf.editparts.AssociationEndEditPart && "Customer".equals(named(((org.eclipse.gef.ConnectionEditPart) ((EditPart) end).getParent()).getSource().getModel())))
				ends.add(((com.velmetia.obf.editparts.AssociationEndEditPart) end).getNameLabel().getText()
						+ ((org.eclipse.draw2d.Label) ((com.velmetia.obf.editparts.AssociationEndEditPart) end).findFigure(com.velmetia.diagram.ui.ElementPart.CARDINALITY)).getText());
		Collections.sort(ends);
		lines.add("association ends: " + ends);
		// the association's labels dragged together by 40,20 on the diagram zoomed to 2: each moves by 20,10
		List<EditPart> dragged = new ArrayList<>();
		for (Object end : viewer.getEditPartRegistry().values())
			if (end instanceof com.velmetia.obf.editparts.AssociationEndEditPart && "Customer".equals(named(((org.eclipse.gef.ConnectionEditPart) ((EditPart) end).getParent()).getSource().getModel())))
				for (Object label : ((EditPart) end).getParent().getChildren())
					if (((EditPart) label).getEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE) instanceof com.velmetia.diagrams.editpolicies.MoveFeedbackEditPolicy) dragged.add((EditPart) label);
		org.eclipse.gef.editparts.ZoomManager zoom = (org.eclipse.gef.editparts.ZoomManager) viewer.getProperty(org.eclipse.gef.editparts.ZoomManager.class.toString());
		zoom.setZoom(2);
		org.eclipse.gef.requests.ChangeBoundsRequest move = new org.eclipse.gef.requests.ChangeBoundsRequest(RequestConstants.REQ_MOVE);
		move.setEditParts(dragged);
		move.setMoveDelta(new Point(40, 20));
		List<String> offsets = new ArrayList<>();
		for (EditPart end : dragged) {
			com.velmetia.diagrams.util.Located offset = ((com.velmetia.command.SetBoundsCommand) end.getEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE).getCommand(move)).getOffset();
			offsets.add(offset.getX() + " " + offset.getY());
		}
		zoom.setZoom(1);
		lines.add("labels moved at zoom 2: " + offsets);
		// the association's target end reconnected from Product onto Customer, and undone
		org.eclipse.uml2.uml.Association association = null;
		for (org.eclipse.uml2.uml.Association next : customer.getAssociations())
			if (next.getEndTypes().contains(product)) association = next;
		org.eclipse.uml2.uml.Association reconnected = association;
		java.util.function.Supplier<String> endsOf = () -> reconnected.getMemberEnds().stream()
				.map(end -> end.getType().getName() + " in " + ((NamedElement) end.getOwner()).getName()).toList().toString();
		editor.stack().execute(new com.velmetia.obf.reconnect.ReconnectAssociationCommand(editor, com.velmetia.obf.bendpoint.ConnectionEnd.TARGET, association, customer));
		String after = endsOf.get();
		editor.stack().undo();
		String reconnection = "association reconnected onto Customer: " + after + ", undone: " + endsOf.get();
		// undone back to before the comment, which leaves the model and the diagram as they were
		for (int i = 0; i < 20 && !customer.getOwnedComments().isEmpty(); i++)
			editor.stack().undo();
		lines.add("palette tools undone: " + drawn() + ", " + shop.getPackagedElements().size() + " " + customer.getStereotypeApplications().size());
		lines.add(reconnection);
	}

	/**
	 * The palette's Usage tool from Customer to Product: the usage enters the model and is drawn
	 * as a usage edge, undone and redone. Customer's first attribute made static is drawn
	 * underlined, its plain attributes not; both undone.
	 */
	private void usageAndStatic() throws Exception {
		org.eclipse.uml2.uml.Class customer = (org.eclipse.uml2.uml.Class) editor.getResolvedPackage().getOwnedType("Customer");
		Command usage = connect("Usage", part("Customer"), part("Product"));
		lines.add("usage command: " + simple(usage));
		if (usage != null)
			undoRedo("usage", usage, () -> customer.getClientDependencies().stream().map(d -> d.eClass().getName() + " to " + d.getSuppliers().get(0).getName()).toList()
					+ " " + drawn("UsageConnectionEditPart"));
		String plain = underlined();
		editor.stack().execute(new Command("Make static") {
			@Override
			public void execute() {
				customer.getOwnedAttribute("attribute1", null).setIsStatic(true);
			}

			@Override
			public void undo() {
				customer.getOwnedAttribute("attribute1", null).setIsStatic(false);
			}
		});
		lines.add("underlined: " + plain + " -> " + underlined());
		editor.stack().undo();
		if (usage != null) editor.stack().undo();
	}

	/** Whether Customer's attribute rows are drawn underlined. */
	private String underlined() {
		drawn();
		List<String> underlined = new ArrayList<>();
		for (Object child : part("Customer").getChildren())
			if (child instanceof com.velmetia.obf.editparts.AttributeEditPart)
				underlined.add(named(((EditPart) child).getModel()) + " "
						+ ((com.velmetia.diagrams.classdiagram.figures.ClassFigure) ((com.velmetia.obf.editparts.AttributeEditPart) child).getContentFigure()).isUnderlined());
		return underlined.toString();
	}

	/** Runs the command on the editor's stack, undoes and redoes it, noting the state after each. */
	private void undoRedo(String what, Command command, java.util.function.Supplier<String> state) {
		editor.stack().execute(command);
		laidOut();
		String created = state.get();
		editor.stack().undo();
		String undone = state.get();
		editor.stack().redo();
		laidOut();
		lines.add(what + ": " + created + ", undone: " + undone + ", redone: " + state.get());
	}

	/** Lets the layout of a new connection, which its command schedules, finish. */
	private void laidOut() {
		Display display = viewer.getControl().getDisplay();
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& java.util.Arrays.stream(org.eclipse.core.runtime.jobs.Job.getJobManager().find(null)).anyMatch(job -> job.getName().equals("Layout Diagram"));)
			if (!display.readAndDispatch()) Thread.yield();
	}

	/** The command of the palette's creation tool dropped on the part. */
	private Command created(String tool, EditPart on) throws Exception {
		CreateRequest create = new CreateRequest();
		create.setFactory(factory(tool));
		return command(on, create);
	}

	/** The command of the palette's connection tool from the source part to the target part. */
	private Command connect(String tool, EditPart source, EditPart target) {
		CreateConnectionRequest connect = new CreateConnectionRequest();
		connect.setFactory(factory(tool));
		connect.setType(RequestConstants.REQ_CONNECTION_START);
		connect.setSourceEditPart(source);
		connect.setTargetEditPart(source);
		connect.setStartCommand(source.getCommand(connect));
		connect.setType(RequestConstants.REQ_CONNECTION_END);
		connect.setTargetEditPart(target);
		return target.getCommand(connect);
	}

	/** How many parts of each kind (the edit part's class name) are drawn, with their name labels. */
	private String drawn(String... kinds) {
		drawn();
		List<String> drawn = new ArrayList<>();
		for (String kind : kinds) {
			List<String> names = new ArrayList<>();
			for (Object part : viewer.getEditPartRegistry().values())
				if (simple(part).equals(kind) && ((EditPart) part).isActive())
					names.add(part instanceof AbstractModelElementEditPart && ((AbstractModelElementEditPart) part).getNameLabel() != null
							? ((AbstractModelElementEditPart) part).getNameLabel().getText() : "-");
			Collections.sort(names);
			drawn.add(kind + " " + names);
		}
		return String.join(", ", drawn);
	}

	/**
	 * More commands of the diagram's context menu, run on the selected parts, and the editor's
	 * actions: an association of Customer and Product hidden is shown by "Show Hidden Relationships" on
	 * Product (offered while it is hidden), the association's hidden qualifier by "Show Contained Elements"; Product's derived
	 * attribute hidden is shown by "Reset Appearance", drawn at once; Customer's size set is reset by "Reset Size",
	 * drawn at once as before; the static and the non-public members filters toggled on and off, whose rows are not
	 * drawn while on; Customer hidden is shown by the diagram's "Show All"; the editor's
	 * Delete action runs "Delete from Model".
	 */
	private void contextMenu() throws Exception {
		editor.stack().execute(connect("Association", part("Customer"), part("Product")));
		drawn();
		EditPart edge = (EditPart) part("Customer").getSourceConnections().get(0);
		handle(HideElementHandler.COMMAND_ID, edge);
		drawn();
		lines.add("edge hidden: " + edges() + ", offered: " + offered("com.velmetia.diagrams.editor.showHiddenRelationships", part("Product")));
		handle("com.velmetia.diagrams.editor.showHiddenRelationships", part("Product"));
		drawn();
		lines.add("hidden relationships shown: " + edges() + ", offered: " + offered("com.velmetia.diagrams.editor.showHiddenRelationships", part("Product")));
		edge = (EditPart) part("Customer").getSourceConnections().get(0);
		org.eclipse.gef.commands.CompoundCommand hide = new org.eclipse.gef.commands.CompoundCommand();
		for (Object child : ((DiagramObject) edge.getModel()).eContents())
			if (child instanceof DiagramObject) hide.add(new com.velmetia.command.SetVisibilityCommand(editor, (DiagramObject) child, true));
		editor.stack().execute(hide);
		lines.add("contained hidden: " + contained(edge));
		handle("com.velmetia.diagrams.editor.showConnectionChildren", edge);
		lines.add("contained shown: " + contained(edge));
		handle("com.velmetia.diagrams.classdiagram.hideDerived", part("Product"));
		lines.add("derived hidden: " + compartment("Product"));
		handle("com.velmetia.diagrams.editor.resetAppearance", part("Product"));
		lines.add("appearance reset: " + compartment("Product"));
		org.eclipse.draw2d.geometry.Dimension natural = part("Customer").getFigure().getSize();
		com.velmetia.command.SetBoundsCommand bounds = new com.velmetia.command.SetBoundsCommand((DiagramObject) part("Customer").getModel(), editor);
		bounds.setBounds(new org.eclipse.draw2d.geometry.Rectangle(40, 40, 300, 200));
		editor.stack().execute(bounds);
		drawn();
		lines.add("sized: " + size(part("Customer")) + ", drawn " + part("Customer").getFigure().getSize());
		handle("com.velmetia.diagrams.editor.resetSize", part("Customer"));
		drawn();
		lines.add("size reset: " + size(part("Customer")) + ", drawn as before: " + part("Customer").getFigure().getSize().equals(natural));
		// Customer's first attribute static, its second private, its third public
		List<org.eclipse.uml2.uml.Property> attributes = ((org.eclipse.uml2.uml.Class) ((DiagramObject) part("Customer").getModel()).getModelElement()).getOwnedAttributes();
		com.velmetia.editing.TransactionUtils.executeSyncRunnable(() -> {
			attributes.get(0).setIsStatic(true);
			attributes.get(0).setVisibility(org.eclipse.uml2.uml.VisibilityKind.PUBLIC_LITERAL);
			attributes.get(1).setVisibility(org.eclipse.uml2.uml.VisibilityKind.PRIVATE_LITERAL);
			attributes.get(2).setVisibility(org.eclipse.uml2.uml.VisibilityKind.PUBLIC_LITERAL);
		}, "static and private");
		com.velmetia.obf.filters.FilterManager filters = (com.velmetia.obf.filters.FilterManager) editor.getAdapter(com.velmetia.obf.filters.FilterManager.class);
		for (String filter : new String[] { "com.velmetia.diagrams.editor.filter.hideStaticFeatures", "com.velmetia.diagrams.editor.filter.hideNonPublicElements" })
			for (int i = 0; i < 2; i++) {
				handle(filter + "(com.velmetia.diagrams.editor.gef.activatefilter.param1=" + filter + ")", part("Customer"));
				List<String> rows = new ArrayList<>();
				drawn();
				for (Object child : part("Customer").getChildren())
					if (child instanceof com.velmetia.obf.editparts.AttributeEditPart && ((GraphicalEditPart) child).getFigure().isShowing())
						rows.add(named(((EditPart) child).getModel()));
				lines.add((filter.endsWith("Features") ? "static" : "non-public") + " members filter: " + filters.isFilterActive(filter) + ", rows drawn " + rows);
			}
		handle(HideElementHandler.COMMAND_ID, part("Customer"));
		org.eclipse.ui.IObjectActionDelegate showAll = null;
		for (org.eclipse.core.runtime.IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus"))
			if ("com.velmetia.diagrams.editor.diagramActions".equals(contribution.getAttribute("id")))
				showAll = (org.eclipse.ui.IObjectActionDelegate) contribution.getChildren("action")[0].createExecutableExtension("class");
		showAll.setActivePart(null, editor);
		showAll.selectionChanged(null, new StructuredSelection(viewer.getContents()));
		lines.add("hidden: " + drawn());
		showAll.run(null);
		lines.add("show all: " + drawn());
		List<String> executed = new ArrayList<>();
		org.eclipse.core.commands.IExecutionListener listener = new org.eclipse.core.commands.IExecutionListener() {
			public void preExecute(String id, org.eclipse.core.commands.ExecutionEvent event) {
				executed.add(id);
			}

			public void postExecuteSuccess(String id, Object value) {
			}

			public void postExecuteFailure(String id, org.eclipse.core.commands.ExecutionException e) {
			}

			public void notHandled(String id, org.eclipse.core.commands.NotHandledException e) {
			}
		};
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		commands.addExecutionListener(listener);
		org.eclipse.jface.action.IAction delete = ((org.eclipse.gef.ui.actions.ActionRegistry) editor.getAdapter(org.eclipse.gef.ui.actions.ActionRegistry.class))
				.getAction(org.eclipse.ui.actions.ActionFactory.DELETE.getId());
		delete.run();
		commands.removeExecutionListener(listener);
		lines.add("delete action: " + simple(delete) + " ran " + executed);
	}

	/** The open dialog of the type. */
	private static <T> T dialog(Class<T> type) {
		for (Shell shell : Display.getCurrent().getShells())
			if (type.isInstance(shell.getData())) return type.cast(shell.getData());
		return null;
	}

	/** Presses OK in the element selection dialog. */
	private static void ok(Object dialog) throws Exception {
		Method ok = com.velmetia.uml.dialog.ElementSelectionDialog.class.getDeclaredMethod("okPressed");
		ok.setAccessible(true);
		ok.invoke(dialog);
	}

	/** Whether the context menu offers the command on the part, as its visibility expression tells. */
	private boolean offered(String command, EditPart selected) throws Exception {
		for (org.eclipse.core.runtime.IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.menus"))
			for (org.eclipse.core.runtime.IConfigurationElement item : contribution.getChildren("command"))
				if (command.equals(item.getAttribute("commandId"))) {
					org.eclipse.core.expressions.Expression visible = org.eclipse.core.expressions.ExpressionConverter.getDefault()
							.perform(item.getChildren("visibleWhen")[0].getChildren()[0]);
					IEvaluationContext context = new org.eclipse.core.expressions.EvaluationContext(null, selected);
					context.addVariable("activeMenuSelection", new StructuredSelection(selected));
					context.addVariable(ISources.ACTIVE_EDITOR_NAME, editor);
					return visible.evaluate(context) == org.eclipse.core.expressions.EvaluationResult.TRUE;
				}
		throw new IllegalStateException("no menu item for " + command);
	}

	/** The children of the connection in the diagram model, each with whether it is shown. */
	private static String contained(EditPart connection) {
		List<String> labels = new ArrayList<>();
		for (Object child : ((DiagramObject) connection.getModel()).eContents())
			if (child instanceof DiagramObject)
				labels.add(simple(child) + " " + com.velmetia.diagram.ui.DiagramUtils.isShown((DiagramObject) child));
		return labels.toString();
	}

	/** The size that the node's style holds. */
	private static String size(EditPart node) {
		com.velmetia.diagrams.VisualStyle style = ((DiagramObject) node.getModel()).getStyle();
		com.velmetia.diagrams.util.Sized size = style == null ? null : style.getArrowPattern();
		return size == null ? "none" : size.getWidth() + "x" + size.getHeight();
	}

	/**
	 * Customer, given an attribute by the palette's attribute tool, collapsed and expanded by the
	 * registered collapse command as selected; a second collapse is undone on the editor's stack.
	 */
	private void collapse() throws Exception {
		CreateRequest create = new CreateRequest();
		create.setFactory(factory("Attribute"));
		editor.stack().execute(command(part("Customer"), create)); // the tool dropped on the class
		lines.add("attribute: " + compartment());
		// the attribute's creation undone and redone on the editor's stack
		editor.stack().undo();
		lines.add("attribute undone: " + compartment());
		editor.stack().redo();
		lines.add("attribute redone: " + compartment());
		for (String collapse : new String[] { "true", "false", "true" }) {
			handle("com.velmetia.diagrams.editor.collapseElementsCommand(collapse=" + collapse + ")", part("Customer"));
			lines.add("collapse=" + collapse + ": " + compartment());
		}
		editor.stack().undo();
		lines.add("collapse undone: " + compartment());
	}

	/**
	 * Customer given two more attributes by the attribute tool: each row's figure shows whole, inside
	 * each figure around it up to the class box, which takes its figure's preferred size.
	 */
	private void rows() throws Exception {
		CreateRequest create = new CreateRequest();
		create.setFactory(factory("Attribute"));
		editor.stack().execute(command(part("Customer"), create));
		editor.stack().execute(command(part("Customer"), create));
		drawn();
		List<String> rows = new ArrayList<>();
		for (Object child : part("Customer").getChildren()) {
			org.eclipse.draw2d.IFigure row = ((GraphicalEditPart) child).getFigure(), around = row.getParent();
			while (around != part("Customer").getFigure().getParent() && around.getClientArea().contains(row.getBounds()))
				around = around.getParent();
			rows.add(named(((EditPart) child).getModel()) + " " + (around == part("Customer").getFigure().getParent()));
		}
		lines.add("rows whole: " + rows);
	}

	/** Customer's attributes, shown in the diagram model or not, and the figures of its drawn children. */
	private String compartment() {
		return compartment("Customer");
	}

	private String compartment(String name) {
		drawn(); // lets the editor refresh
		GraphicalEditPart customer = part(name);
		List<String> model = new ArrayList<>(), figures = new ArrayList<>();
		for (Object attribute : ((com.velmetia.obf.editparts.ClassifierEditPart) customer).getClassifier().getOwnedAttributes())
			model.add(named(attribute) + " " + com.velmetia.diagram.ui.DiagramUtils.isShown((DiagramObject) attribute));
		for (Object child : customer.getChildren())
			figures.add(simple(child) + " " + ((GraphicalEditPart) child).getFigure().isShowing());
		return "model " + model + ", figures " + figures;
	}

	/**
	 * "Edit Association..." of the association's context menu, as the workbench runs its registered
	 * action on the selected edge: the dialog's second end is renamed and OK applies it to the model.
	 */
	private void editAssociation() throws Exception {
		EditPart edge = (EditPart) viewer.getEditPartRegistry().get(editor.getResolvedDiagram().getEdges().get(0));
		org.eclipse.uml2.uml.Association association = (org.eclipse.uml2.uml.Association) ((DiagramObject) edge.getModel()).getModelElement();
		Shell dialog = openAssociationDialog(edge);
		List<org.eclipse.swt.widgets.Control> controls = new ArrayList<>();
		controls(dialog, controls);
		for (org.eclipse.swt.widgets.Control control : controls)
			if (control instanceof com.velmetia.obf.association.AssociationDialog) {
				Field name = control.getClass().getDeclaredField("basicEndTwoNameText");
				name.setAccessible(true);
				((org.eclipse.swt.widgets.Text) name.get(control)).setText("buyer");
			}
		String open = simple(dialog.getData());
		List<String> before = new ArrayList<>();
		for (org.eclipse.uml2.uml.Property end : association.getMemberEnds()) before.add(end.getName());
		for (org.eclipse.swt.widgets.Control control : controls)
			if (control instanceof org.eclipse.swt.widgets.Button && "OK".equals(((org.eclipse.swt.widgets.Button) control).getText()))
				control.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		List<String> after = new ArrayList<>();
		for (org.eclipse.uml2.uml.Property end : association.getMemberEnds()) after.add(end.getName());
		lines.add("association dialog: " + open + ", ends " + before + ", after OK " + after + ", closed: " + dialog.isDisposed());
	}

	/**
	 * Opens the association dialog of the edge through the action registered for the association's
	 * edit part, as the workbench creates it for the context menu, and returns the dialog's shell.
	 */
	private Shell openAssociationDialog(EditPart edge) throws Exception {
		org.eclipse.ui.IObjectActionDelegate action = null;
		for (org.eclipse.core.runtime.IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus"))
			if ("com.velmetia.diagrams.editparts.AssociationEditPart".equals(contribution.getAttribute("objectClass")))
				action = (org.eclipse.ui.IObjectActionDelegate) contribution.getChildren("action")[0].createExecutableExtension("class");
		action.setActivePart(null, editor);
		action.selectionChanged(null, new StructuredSelection(edge));
		action.run(null);
		Shell dialog = null;
		for (Shell shell : PlatformUI.getWorkbench().getDisplay().getShells())
			if (shell.getData() instanceof com.velmetia.obf.association.AssociationDialog2) dialog = shell;
		return dialog;
	}

	/**
	 * The association dialog of an association drawn in the diagram, its first multiplicity given a
	 * text that reads as no multiplicity: OK leaves the bounds of the ends as they were.
	 */
	private void unparsableMultiplicity() throws Exception {
		EditPart edge = null;
		for (Object part : viewer.getEditPartRegistry().values())
			if (part instanceof org.eclipse.gef.ConnectionEditPart && ((EditPart) part).isActive() && ((EditPart) part).getModel() instanceof DiagramObject
					&& ((DiagramObject) ((EditPart) part).getModel()).getModelElement() instanceof org.eclipse.uml2.uml.Association)
				edge = (EditPart) part;
		org.eclipse.uml2.uml.Association association = (org.eclipse.uml2.uml.Association) ((DiagramObject) edge.getModel()).getModelElement();
		Shell dialog = openAssociationDialog(edge);
		List<org.eclipse.swt.widgets.Control> controls = new ArrayList<>();
		controls(dialog, controls);
		List<String> before = new ArrayList<>(), after = new ArrayList<>();
		for (org.eclipse.uml2.uml.Property end : association.getMemberEnds()) before.add(end.getLower() + ".." + end.getUpper());
		for (org.eclipse.swt.widgets.Control control : controls)
			if (control instanceof com.velmetia.obf.association.AssociationDialog) {
				Field combo = control.getClass().getDeclaredField("leftMultiplicityCombo");
				combo.setAccessible(true);
				((org.eclipse.swt.widgets.Combo) combo.get(control)).setText("some");
			}
		for (org.eclipse.swt.widgets.Control control : controls)
			if (control instanceof org.eclipse.swt.widgets.Button && "OK".equals(((org.eclipse.swt.widgets.Button) control).getText()))
				control.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		for (org.eclipse.uml2.uml.Property end : association.getMemberEnds()) after.add(end.getLower() + ".." + end.getUpper());
		lines.add("unparsable multiplicity applied: bounds kept " + before.equals(after) + " " + after + ", closed: " + dialog.isDisposed());
	}

	private static void controls(org.eclipse.swt.widgets.Composite parent, List<org.eclipse.swt.widgets.Control> all) {
		for (org.eclipse.swt.widgets.Control child : parent.getChildren()) {
			all.add(child);
			if (child instanceof org.eclipse.swt.widgets.Composite) controls((org.eclipse.swt.widgets.Composite) child, all);
		}
	}

	/** Whether the saved diagram file shows the class Customer, and the classes of the saved model. */
	private String saved() throws Exception {
		String id = EcoreUtil.getURI(editor.getResolvedPackage().getOwnedType("Customer")).fragment();
		String diagram = Files.readString(out.resolveSibling("shop").resolve("shop.umlcd"));
		String model = Files.readString(out.resolveSibling("shop").resolve("shop.uml"));
		return "diagram shows Customer: " + diagram.contains("shop.uml#" + id) + ", nodes: " + (diagram.split("<nodes ").length - 1) + ", edges: " + (diagram.split("<edges").length - 1) + ", model: "
				+ model.contains("name=\"Customer\"") + " " + model.contains("Class2");
	}

	static final String REVEAL_ID = "com.velmetia.diagrams.editor.revealElementCommand";

	/** The drawn part of the named element. */
	private GraphicalEditPart part(String name) {
		for (Object child : viewer.getContents().getChildren())
			if (name.equals(named(((EditPart) child).getModel())))
				return (GraphicalEditPart) child;
		throw new IllegalStateException(name + " is not drawn: " + drawn());
	}

	private static String named(Object visual) {
		Object element = visual instanceof DiagramObject ? ((DiagramObject) visual).getModelElement() : null;
		return element instanceof NamedElement ? ((NamedElement) element).getName() : String.valueOf(element);
	}

	/** The elements that the diagram draws, with their edit parts. */
	private String drawn() {
		// the editor refreshes the diagram after each command, on the display's queue
		Display display = viewer.getControl().getDisplay();
		for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end;)
			if (!display.readAndDispatch()) Thread.yield();
		List<String> parts = new ArrayList<>();
		for (Object child : viewer.getContents().getChildren())
			parts.add(named(((EditPart) child).getModel()) + " " + simple(child));
		return parts.toString();
	}

	/** The drawn (active) connections, each with the elements of its two ends, in the order of their names. */
	private String edges() {
		List<String> edges = new ArrayList<>();
		for (Object part : viewer.getEditPartRegistry().values())
			if (part instanceof org.eclipse.gef.ConnectionEditPart && ((EditPart) part).isActive()) {
				org.eclipse.gef.ConnectionEditPart connection = (org.eclipse.gef.ConnectionEditPart) part;
				edges.add(simple(part) + " " + named(connection.getSource().getModel()) + "-" + named(connection.getTarget().getModel()));
			}
		Collections.sort(edges);
		return edges.toString();
	}

	/** Runs the registered handler of the command with the editor active and the part selected. */
	private void handle(String id, EditPart selected) throws Exception { // id, or id(parameter=value)
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		IEvaluationContext context = handlers.createContextSnapshot(false);
		context.addVariable(ISources.ACTIVE_EDITOR_NAME, editor);
		context.addVariable(ISources.ACTIVE_PART_NAME, editor);
		context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(selected));
		context.addVariable(ISources.ACTIVE_SHELL_NAME, editor.getSite().getShell());
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		handlers.executeCommandInContext(commands.deserialize(id), null, context);
	}

	/** The classes of the diagram's package. */
	private String shown() {
		List<String> names = new ArrayList<>();
		for (Object element : editor.getResolvedPackage().getOwnedTypes())
			names.add(((org.eclipse.uml2.uml.NamedElement) element).getName());
		return names.toString();
	}

	/** The hints view, and the hints that the editor's provider gives for the diagram. */
	private void hints() throws Exception {
		Object view = page().showView(HintView.HINT_VIEW_ID);
		page().activate(editor);
		HintProvider provider = (HintProvider) editor.getAdapter(HintProvider.class);
		StructuredSelection diagram = new StructuredSelection(viewer.getContents());
		// the view as the selection service tells it of the diagram selected in the editor, which
		// without a licence reports an empty selection
		Method update = HintView.class.getDeclaredMethod("updateHints", org.eclipse.ui.IWorkbenchPart.class, org.eclipse.jface.viewers.ISelection.class);
		update.setAccessible(true);
		update.invoke(view, editor, diagram);
		lines.add("hint view: " + simple(view) + ", diagram hints: " + provider.getHints(editor, diagram).size() + ", shown: "
				+ ((HintView) view).getContentFigure().getChildren().size());
	}

	private void preferences() {
		PreferenceManager pages = PlatformUI.getWorkbench().getPreferenceManager();
		String diagrams = "com.velmetia.umllab.ui.preferences/com.velmetia.diagrams.editor.preferences.LookAndFeel";
		for (String path : new String[] { diagrams, diagrams + "/com.velmetia.diagrams.editor.preferences.ColorsAndFonts",
				diagrams + "/com.velmetia.diagrams.classdiagram.gef.preferences.Cardinality" }) {
			IPreferenceNode node = pages.find(path);
			lines.add("preference page: " + (node == null ? null : node.getLabelText()));
		}
		lines.add("element colour: " + DiagramsEditorPlugin.getDefault().getPreferenceStore().getString(PreferenceConstants.elementBackgroundFromColorKey)
				+ ", cardinality: " + DiagramPlugin.getInstance().getPreferenceStore().getString("com.velmetia.diagrams.classdiagram.gef.DefaultSourceRoleCardinality"));
	}

	/**
	 * The export command's handler, and the image of the open diagram that the exporter writes, with
	 * a comment on Customer (undone after): its link ends on the comment's and Customer's boxes, and
	 * the image spans the drawn boxes and its margins.
	 */
	private void export() throws Exception {
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		lines.add("export command handled: " + commands.getCommand(ExportDiagramImageAction.ID).isHandled());
		Path png = out.resolveSibling("shop.png");
		editor.stack().execute(created("Comment", part("Customer")));
		drawn();
		org.eclipse.draw2d.Connection link = null;
		for (Object connection : part("Customer").getTargetConnections())
			if (simple(connection).equals("CommentConnectionEditPart")) link = (org.eclipse.draw2d.Connection) ((GraphicalEditPart) connection).getFigure();
		org.eclipse.draw2d.geometry.Rectangle boxes = null;
		for (Object child : viewer.getContents().getChildren())
			boxes = boxes == null ? ((GraphicalEditPart) child).getFigure().getBounds().getCopy() : boxes.union(((GraphicalEditPart) child).getFigure().getBounds());
		boolean saved = new ImageExporter().save(editor, (GraphicalViewer) editor.getAdapter(GraphicalViewer.class), png.toString(), SWT.IMAGE_PNG);
		ImageData image = new ImageLoader().load(png.toString())[0];
		lines.add("exported: " + saved + " " + (image.type == SWT.IMAGE_PNG) + " " + image.width + "x" + image.height + ", comment link ends on its boxes: "
				+ (on(link.getPoints().getFirstPoint(), link.getSourceAnchor().getOwner()) && on(link.getPoints().getLastPoint(), link.getTargetAnchor().getOwner()))
				+ ", image of the boxes: " + (image.width == boxes.width + 21 && image.height == boxes.height + 21));
		editor.stack().undo();
	}

	/**
	 * The diagram, with a comment on Customer (undone after), exported as an SVG, as the export
	 * command does for a .svg name: the file is an SVG document whose texts hold the boxes' names and
	 * rows (a "Save Error" dialog is closed and noted).
	 */
	private void svg() throws Exception {
		Path svg = out.resolveSibling("shop.svg");
		editor.stack().execute(created("Comment", part("Customer")));
		drawn();
		Display display = viewer.getControl().getDisplay();
		boolean[] over = { false };
		display.timerExec(500, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells())
					if ("Save Error".equals(shell.getText())) {
						lines.add("dialog: Save Error");
						shell.close();
					}
				if (!over[0]) display.timerExec(500, this);
			}
		});
		Field format = ImageExporter.class.getDeclaredField("SVG_FORMAT_ID");
		format.setAccessible(true);
		boolean saved;
		try {
			saved = new ImageExporter().save(editor, viewer, svg.toString(), format.getInt(null));
		} finally {
			over[0] = true;
			editor.stack().undo();
		}
		// read as it is, without the SVG DTD that its DOCTYPE names
		javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		org.w3c.dom.Document document = factory.newDocumentBuilder().parse(svg.toFile());
		org.w3c.dom.NodeList texts = document.getElementsByTagName("text");
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < texts.getLength(); i++)
			text.append(texts.item(i).getTextContent()).append('\n');
		lines.add("svg exported: " + saved + ", " + document.getDocumentElement().getTagName() + ", texts hold Customer " + text.toString().contains("Customer")
				+ ", Product " + text.toString().contains("Product") + ", attribute1 " + text.toString().contains("attribute1"));
	}

	/**
	 * In the SVG that the svg step wrote, the last fill over Customer's first row (a rect outside the
	 * clip paths) has the colour in which its box's body is drawn on screen.
	 */
	private void svgFill() throws Exception {
		org.eclipse.draw2d.IFigure row = ((GraphicalEditPart) row(part("Customer"), "attribute1")).getFigure(), body = row;
		while (!body.isOpaque()) body = body.getParent();
		javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		org.w3c.dom.NodeList rects = factory.newDocumentBuilder().parse(out.resolveSibling("shop.svg").toFile()).getElementsByTagName("rect");
		String fill = null;
		for (int i = 0; i < rects.getLength(); i++) {
			org.w3c.dom.Element rect = (org.w3c.dom.Element) rects.item(i);
			String colour = fill(rect);
			if (!"clipPath".equals(rect.getParentNode().getNodeName()) && !"none".equals(colour)
					&& new org.eclipse.draw2d.geometry.Rectangle((int) Double.parseDouble(rect.getAttribute("x")), (int) Double.parseDouble(rect.getAttribute("y")),
							(int) Double.parseDouble(rect.getAttribute("width")), (int) Double.parseDouble(rect.getAttribute("height"))).contains(row.getBounds().getCenter()))
				fill = colour;
		}
		RGB screen = body.getBackgroundColor().getRGB();
		lines.add("svg box body fill: " + fill + ", on screen: rgb(" + screen.red + "," + screen.green + "," + screen.blue + ")");
	}

	/** The fill of the SVG element, its own or the nearest group's. */
	private static String fill(org.w3c.dom.Node node) {
		while (node instanceof org.w3c.dom.Element && !((org.w3c.dom.Element) node).hasAttribute("fill"))
			node = node.getParentNode();
		return node instanceof org.w3c.dom.Element ? ((org.w3c.dom.Element) node).getAttribute("fill") : null;
	}

	/** Whether the point lies on the outline of the figure's box. */
	private static boolean on(Point point, org.eclipse.draw2d.IFigure figure) {
		org.eclipse.draw2d.geometry.Rectangle box = figure.getBounds();
		return box.getExpanded(1, 1).contains(point) && !box.getCropped(new org.eclipse.draw2d.geometry.Insets(2)).contains(point);
	}

	/** The start colour of the diagram's background figure. */
	/** The diagram's figure painted twice, as repaints do: its content pane keeps its bounds. */
	private void painted() {
		GraphicalEditPart diagram = (GraphicalEditPart) viewer.getContents();
		org.eclipse.draw2d.geometry.Rectangle before = diagram.getContentPane().getBounds().getCopy();
		org.eclipse.swt.graphics.Image image = new org.eclipse.swt.graphics.Image(viewer.getControl().getDisplay(), 100, 100);
		org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(image);
		org.eclipse.draw2d.SWTGraphics graphics = new org.eclipse.draw2d.SWTGraphics(gc);
		diagram.getFigure().paint(graphics);
		diagram.getFigure().paint(graphics);
		graphics.dispose();
		gc.dispose();
		image.dispose();
		org.eclipse.draw2d.geometry.Rectangle after = diagram.getContentPane().getBounds();
		lines.add("painted twice: content pane keeps its bounds " + before.equals(after) + " (" + before + " -> " + after + ")");
	}

	private String background() throws Exception {
		Object figure = ((org.eclipse.gef.GraphicalEditPart) viewer.getContents()).getFigure();
		Field start = figure.getClass().getDeclaredField("startColor");
		start.setAccessible(true);
		Object colour = start.get(figure);
		return colour == null ? null : ((org.eclipse.swt.graphics.Color) colour).getRGB().toString();
	}

	/** The diagram background colour chosen on the Colors and Fonts page and applied there. */
	private void colour() throws Exception {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(page().getWorkbenchWindow().getShell(),
				"com.velmetia.diagrams.editor.preferences.ColorsAndFonts", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		FieldEditorPreferencePage colours = (FieldEditorPreferencePage) dialog.getSelectedPage();
		Field fields = FieldEditorPreferencePage.class.getDeclaredField("fields");
		fields.setAccessible(true);
		for (Object field : (List<?>) fields.get(colours))
			if (field instanceof ColorFieldEditor && (((ColorFieldEditor) field).getPreferenceName().equals(PreferenceConstants.diagramBackgroundColorKey)
					|| ((ColorFieldEditor) field).getPreferenceName().equals(PreferenceConstants.diagramBackgroundEndColorKey)))
				((ColorFieldEditor) field).getColorSelector().setColorValue(new RGB(200, 100, 50));
		colours.performOk();
		dialog.close();
		lines.add("diagram background: " + DiagramsEditorPlugin.getDefault().getPreferenceStore().getString(PreferenceConstants.diagramBackgroundColorKey));
	}

	private static IMarker[] markers(IFile file) {
		try {
			return file.findMarkers(null, true, IResource.DEPTH_ZERO);
		} catch (Exception e) {
			return new IMarker[0];
		}
	}

	private static String labels(IMarkerResolution[] resolutions) {
		List<String> labels = new ArrayList<>();
		for (IMarkerResolution r : resolutions)
			labels.add(r.getLabel());
		return String.join(", ", labels);
	}

	// --- the editor's tools, as its palette holds them

	private CreationFactory factory(String label) {
		for (Object container : editor.getEditorSupport().getPalette().getChildren())
			if (container instanceof PaletteContainer)
				for (Object entry : ((PaletteContainer) container).getChildren())
					if (entry instanceof ToolEntry && label.equals(((ToolEntry) entry).getLabel()))
						return (CreationFactory) ((ToolEntry) entry).getToolProperty(CreationTool.PROPERTY_CREATION_FACTORY);
		throw new IllegalStateException("no palette entry " + label);
	}

	/** The part under the location that takes the request, as a targeting tool finds it. */
	private EditPart target(Request request, Point location) {
		EditPart found = viewer.findObjectAtExcluding(location, Collections.emptySet(), part -> part.getTargetEditPart(request) != null);
		return found == null ? null : found.getTargetEditPart(request);
	}

	/** The part's command for the request from its edit policies other than the licence overlay. */
	private static Command command(EditPart part, Request request) throws Exception {
		Method policies = AbstractEditPart.class.getDeclaredMethod("getEditPolicyIterator");
		policies.setAccessible(true);
		Object i = policies.invoke(part);
		Method hasNext = i.getClass().getMethod("hasNext"), next = i.getClass().getMethod("next");
		hasNext.setAccessible(true);
		next.setAccessible(true);
		Command command = null;
		while ((Boolean) hasNext.invoke(i)) {
			EditPolicy policy = (EditPolicy) next.invoke(i);
			if (policy instanceof LicenseOverlayEditPolicy) continue;
			Command c = policy.getCommand(request);
			if (c != null) command = command == null ? c : command.chain(c);
		}
		return command;
	}

	/** Runs the registered handler of the command with the editor active. */
	private void command(String id) throws Exception {
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		IEvaluationContext context = handlers.createContextSnapshot(false);
		context.addVariable(ISources.ACTIVE_EDITOR_NAME, editor);
		context.addVariable(ISources.ACTIVE_PART_NAME, editor);
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		handlers.executeCommandInContext(new ParameterizedCommand(commands.getCommand(id), null), null, context);
	}

	// --- helpers

	private interface Step {
		void run() throws Exception;
	}

	private void run(String what, Step step) {
		try {
			step.run();
		} catch (Throwable t) {
			trace(what + " failed", t);
		}
	}

	private void trace(String what, Throwable t) {
		lines.add(what + ": " + t);
		for (StackTraceElement e : t.getStackTrace())
			if (e.getClassName().startsWith("com.velmetia"))
				lines.add("  at " + e);
	}

	private void step(Step step) {
		if (finished) return;
		try {
			step.run();
		} catch (Throwable t) {
			trace("failed", t);
			finish();
		}
	}

	/** Runs the step once the condition holds, checking it every half second for 25 seconds. */
	private void when(java.util.function.BooleanSupplier condition, Step step) {
		long end = System.currentTimeMillis() + 25000;
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.timerExec(500, new Runnable() {
			public void run() {
				if (finished) return;
				if (condition.getAsBoolean() || System.currentTimeMillis() > end) step(step);
				else display.timerExec(500, this);
			}
		});
	}

	private void closeDialogs(boolean note) {
		closeDialogs(lines, note);
	}

	/**
	 * Closes the dialogs over the workbench window, each noted in the lines where asked; a progress
	 * dialog, which a slow step of the program shows while the UI waits, stays (closing it cancels the step).
	 */
	static void closeDialogs(List<String> lines, boolean note) {
		Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
		for (Shell shell : PlatformUI.getWorkbench().getDisplay().getShells())
			if (shell != window && shell.isVisible() && !(shell.getData() instanceof org.eclipse.jface.dialogs.ProgressMonitorDialog)) {
				if (note) lines.add("dialog: " + (shell.getData() == null ? shell.getText() : shell.getData().getClass().getSimpleName()));
				shell.close();
			}
	}

	/** Closes and notes the dialogs over the workbench every half second, on a thread of its own, until done. */
	static void closeDialogsUntil(java.util.function.BooleanSupplier done, List<String> lines) {
		Display display = PlatformUI.getWorkbench().getDisplay();
		Thread closer = new Thread(() -> {
			while (!done.getAsBoolean()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
				display.asyncExec(() -> closeDialogs(lines, true));
			}
		});
		closer.setDaemon(true);
		closer.start();
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	private static String simple(Object o) {
		return o == null ? "null" : o.getClass().getSimpleName();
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
