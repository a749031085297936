package com.velmetia.obf.propertysections.probe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by PropertyTabsIT, it does what a user does: closes
 * the dialog that an unlicensed start opens, loads shop.uml into the Model Explorer, selects the
 * class Product there and shows the Properties view; on its General tab it presses "private" and
 * "abstract", undoes the last change in the explorer's undo context and saves the model. Then it
 * selects the association "orders", adds a qualifier to its first end on the Association tab and
 * makes that end a composite on the Roles tab; selects the stereotype "Audited" and adds a
 * constraint that it makes an error, then a warning, on the Constraints tab; adds a constraint to its operation
 * "check" on the operation's Constraints tab; moves Product into a new package
 * "catalog" from its General tab and gives it a comment on its Comments tab; unchecks the UML meta
 * model's constraints on the model's Constraints tab; selects the classes Order and Invoice together
 * and adds a keyword to the one they share on the General tab, saving after each; selects Product and
 * Order, in different packages, and presses Enter in their package field on the General tab; selects
 * an association whose ends have no names and shows its Association tab. It writes what it saw after
 * each step, then "done", to probe.txt in the workspace.
 */
public class PropertyTabsProbe implements BundleActivator {

	private final List<String> lines = new ArrayList<>();

	private Path out;

	private CommonNavigator view;

	private PropertySheet sheet;

	private boolean finished;

	@Override
	public void start(BundleContext context) throws Exception {
		out = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("probe.txt");
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> step(this::open));
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void open() throws Exception {
		Display display = PlatformUI.getWorkbench().getDisplay();
		for (Shell shell : display.getShells())
			if (shell != window() && shell.isVisible())
				shell.close();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
		if (!project.exists()) project.create(null);
		project.open(null);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		view = (CommonNavigator) page().showView("com.velmetia.umllab.views.treeview");
		when(() -> find(display.getActiveShell(), Button.class, "OK") != null, () -> {
			Shell dialog = display.getActiveShell();
			find(dialog, Text.class, "").setText("platform:/resource/shop/shop.uml");
			press(find(dialog, Button.class, "OK"));
			when(() -> find("Class Product") != null, this::showProperties);
		});
		step(() -> command("com.velmetia.umllab.ui.loadResources"));
	}

	/** Selects Product in the explorer, with the Properties view beside it. */
	private void showProperties() throws Exception {
		sheet = (PropertySheet) page().showView("org.eclipse.ui.views.PropertySheet");
		// the view opens in the explorer's stack, where it ignores the explorer; the user drags it
		// out of the stack, as the probe does
		PlatformUI.getWorkbench().getService(EModelService.class).detach(sheet.getSite().getService(MPart.class), 600, 100, 600, 400);
		page().activate(view);
		view.getCommonViewer().setSelection(new StructuredSelection(find("Class Product").getData()), true);
		when(() -> button("private") != null, () -> {
			TabbedPropertySheetPage tabs = (TabbedPropertySheetPage) sheet.getCurrentPage();
			lines.add("tab: " + tabs.getSelectedTab().getLabel());
			lines.add("sections: " + (button("private") != null) + " " + (button("abstract") != null));
			Classifier product = (Classifier) find("Class Product").getData();
			click(button("private"));
			click(button("abstract"));
			when(() -> product.isAbstract(), () -> {
				lines.add("visibility: " + product.getVisibility().getLiteral() + ", abstract: " + product.isAbstract()
						+ ", dirty: " + view.isDirty());
				// undo in the explorer's undo context, as its undo action does
				page().activate(view);
				PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().undo(view.getAdapter(IUndoContext.class), null, null);
				when(() -> !product.isAbstract(), () -> {
					lines.add("undone: visibility: " + product.getVisibility().getLiteral() + ", abstract: " + product.isAbstract()
							+ ", shown: " + button("abstract").getSelection());
					command("org.eclipse.ui.file.save");
					when(() -> !view.isDirty(), () -> {
						lines.add("saved");
						showAssociation();
					});
				});
			});
		});
	}

	/**
	 * Selects the association in the explorer and, on its Association tab, adds a qualifier to its
	 * first end, then saves.
	 */
	private void showAssociation() throws Exception {
		page().activate(view);
		Association association = (Association) find("Association orders").getData();
		view.getCommonViewer().setSelection(new StructuredSelection(association), true);
		when(() -> ((TabbedPropertySheetPage) sheet.getCurrentPage()).getSelectedTab() != null, () -> {
			TabbedPropertySheetPage tabs = (TabbedPropertySheetPage) sheet.getCurrentPage();
			tabs.setSelectedTab("com.velmetia.diagrams.classdiagram.gef.tab.association");
			when(() -> button("Add") != null, () -> {
				Property end = association.getMemberEnds().get(0);
				lines.add("tab: " + tabs.getSelectedTab().getLabel() + ", group: " + group("Qualifiers of"));
				press(button("Add"));
				when(() -> !end.getQualifiers().isEmpty(), () -> {
					lines.add("qualifiers of " + end.getName() + ": " + end.getQualifiers().get(0).getName() + ", dirty: " + view.isDirty());
					command("org.eclipse.ui.file.save");
					when(() -> !view.isDirty(), () -> {
						lines.add("saved");
						showRoles(tabs, end);
					});
				});
			});
		});
	}

	/** On the Roles tab of the association still selected, makes its first end a composite. */
	private void showRoles(TabbedPropertySheetPage tabs, Property end) throws Exception {
		tabs.setSelectedTab("com.velmetia.diagrams.classdiagram.gef.tab.roles");
		when(() -> button("composite") != null, () -> {
			click(button("composite"));
			when(() -> end.getAggregation() == AggregationKind.COMPOSITE_LITERAL, () -> {
				lines.add("tab: " + tabs.getSelectedTab().getLabel() + ", aggregation of " + end.getName() + ": "
						+ end.getAggregation().getLiteral());
				showConstraints();
			});
		});
	}

	/**
	 * Selects the stereotype in the explorer and, on its Constraints tab, adds a constraint, makes
	 * it an error and saves.
	 */
	private void showConstraints() throws Exception {
		page().activate(view);
		Stereotype stereotype = (Stereotype) find("Stereotype Audited").getData();
		view.getCommonViewer().setSelection(new StructuredSelection(stereotype), true);
		when(() -> ((TabbedPropertySheetPage) sheet.getCurrentPage()).getSelectedTab() != null, () -> {
			TabbedPropertySheetPage tabs = (TabbedPropertySheetPage) sheet.getCurrentPage();
			tabs.setSelectedTab("com.velmetia.diagrams.classdiagram.gef.tab.constraints");
			when(() -> button("Add") != null && button("Error") != null, () -> {
				lines.add("tab: " + tabs.getSelectedTab().getLabel());
				press(button("Add"));
				when(() -> !stereotype.getOwnedRules().isEmpty(), () -> {
					Constraint constraint = stereotype.getOwnedRules().get(0);
					lines.add("constraints of " + stereotype.getName() + ": " + constraint.getName() + ", context: "
							+ constraint.getContext().getName());
					click(button("Error"));
					when(() -> severity(constraint) != null, () -> {
						lines.add("severity: " + severity(constraint));
						command("org.eclipse.ui.file.save");
						when(() -> !view.isDirty(), () -> {
							lines.add("saved");
							warning(constraint);
						});
					});
				});
			});
		});
	}

	/**
	 * On the Constraints tab still shown, clicks Warning while Error is selected and counts the
	 * operations that the click runs; then saves.
	 */
	private void warning(Constraint constraint) throws Exception {
		int[] edits = { 0 };
		IOperationHistoryListener counter = event -> {
			if (event.getEventType() == OperationHistoryEvent.DONE) edits[0]++;
		};
		OperationHistoryFactory.getOperationHistory().addOperationHistoryListener(counter);
		// the click as SWT delivers it: the radio button that loses its selection is told, then the one that gains it
		button("Error").setSelection(false);
		press(button("Error"));
		button("Warning").setSelection(true);
		press(button("Warning"));
		OperationHistoryFactory.getOperationHistory().removeOperationHistoryListener(counter);
		when(() -> "2".equals(severity(constraint)), () -> {
			lines.add("severity: " + severity(constraint) + ", operations: " + edits[0]);
			command("org.eclipse.ui.file.save");
			when(() -> !view.isDirty(), () -> {
				lines.add("saved");
				operationConstraints();
			});
		});
	}

	/**
	 * Selects the stereotype's operation and, on its Constraints tab, adds a constraint, whose
	 * context is the operation, and tells whether the workbench logged an error of its event loop; then saves.
	 */
	private void operationConstraints() throws Exception {
		page().activate(view);
		Operation operation = (Operation) find("Operation check").getData();
		view.getCommonViewer().setSelection(new StructuredSelection(operation), true);
		when(() -> ((TabbedPropertySheetPage) sheet.getCurrentPage()).getSelectedTab() != null, () -> {
			((TabbedPropertySheetPage) sheet.getCurrentPage()).setSelectedTab("com.velmetia.diagrams.classdiagram.gef.tab.constraints");
			when(() -> button("Add") != null, () -> {
				press(button("Add"));
				when(() -> !operation.getOwnedRules().isEmpty(), () -> {
					Constraint constraint = operation.getOwnedRules().get(0);
					// the section shows the new constraint without an error in the event loop
					Path log = out.resolveSibling(".metadata/.log");
					boolean unhandled = Files.exists(log) && Files.readString(log).contains("Unhandled event loop exception");
					lines.add("constraints of " + operation.getName() + ": " + constraint.getName() + ", context: "
							+ constraint.getContext().getName() + ", unhandled error: " + unhandled);
					command("org.eclipse.ui.file.save");
					when(() -> !view.isDirty(), () -> {
						lines.add("saved");
						movePackage();
					});
				});
			});
		});
	}

	/** The severity detail of the tool's annotations on the element. */
	private static String severity(EObject element) {
		for (Iterator<EObject> i = element.eAllContents(); i.hasNext();) {
			EObject next = i.next();
			if (next instanceof EAnnotation && ((EAnnotation) next).getDetails().containsKey("severity"))
				return ((EAnnotation) next).getDetails().get("severity");
		}
		return null;
	}

	/**
	 * Selects Product again and, on its General tab, types a package that does not exist yet into
	 * its package field and presses Enter; then saves.
	 */
	private void movePackage() throws Exception {
		page().activate(view);
		Classifier product = (Classifier) find("Class Product").getData();
		view.getCommonViewer().setSelection(new StructuredSelection(product), true);
		when(() -> ((TabbedPropertySheetPage) sheet.getCurrentPage()).getSelectedTab() != null, () -> {
			((TabbedPropertySheetPage) sheet.getCurrentPage()).setSelectedTab("com.velmetia.diagrams.classdiagram.gef.tab.general");
			when(() -> textAfter("Package:") != null && textAfter("Package:").getText().equals("shop"), () -> {
				Text text = textAfter("Package:");
				text.setText("shop::catalog");
				Event enter = new Event();
				enter.character = SWT.CR;
				text.notifyListeners(SWT.KeyUp, enter);
				when(() -> !"shop".equals(product.getNamespace().getName()), () -> {
					lines.add("package of Product: " + product.getNamespace().getQualifiedName());
					command("org.eclipse.ui.file.save");
					when(() -> !view.isDirty(), () -> {
						lines.add("saved");
						addComment(product);
					});
				});
			});
		});
	}

	/** On the Comments tab of the selected Product, adds a comment and types its body; then saves. */
	private void addComment(Classifier product) throws Exception {
		((TabbedPropertySheetPage) sheet.getCurrentPage()).setSelectedTab("com.velmetia.diagrams.classdiagram.gef.tab.comments");
		when(() -> button("Add") != null, () -> {
			press(button("Add"));
			when(() -> !product.getOwnedComments().isEmpty() && textIn("Comment") != null && textIn("Comment").isEnabled(), () -> {
				Text body = textIn("Comment");
				body.setText("Sold by the piece");
				body.notifyListeners(SWT.FocusOut, new Event());
				when(() -> "Sold by the piece".equals(product.getOwnedComments().get(0).getBody()), () -> {
					lines.add("comment of Product: " + product.getOwnedComments().get(0).getBody());
					command("org.eclipse.ui.file.save");
					when(() -> !view.isDirty(), () -> {
						lines.add("saved");
						packageConstraints(product);
					});
				});
			});
		});
	}

	/**
	 * Selects the model and, on its Constraints tab, unchecks the UML meta model's constraints in
	 * the tree of the constraints that validation checks; then saves.
	 */
	private void packageConstraints(Classifier product) throws Exception {
		page().activate(view);
		view.getCommonViewer().setSelection(new StructuredSelection(product.getModel()), true);
		when(() -> ((TabbedPropertySheetPage) sheet.getCurrentPage()).getSelectedTab() != null, () -> {
			TabbedPropertySheetPage tabs = (TabbedPropertySheetPage) sheet.getCurrentPage();
			tabs.setSelectedTab("com.velmetia.diagrams.classdiagram.gef.tab.constraints");
			List<Tree> trees = new ArrayList<>();
			when(() -> {
				trees.clear();
				collect(tabs.getControl(), Tree.class, trees);
				return !trees.isEmpty() && trees.get(0).getItemCount() > 0;
			}, () -> {
				Tree tree = trees.get(0);
				List<String> roots = new ArrayList<>();
				TreeItem uml = null;
				for (TreeItem root : tree.getItems()) {
					roots.add(root.getText() + " " + root.getChecked());
					if (root.getText().startsWith("UML2")) uml = root;
				}
				lines.add("tab: " + tabs.getSelectedTab().getLabel() + ", constraints of the model: " + roots);
				// the user's click on the box
				uml.setChecked(false);
				Event click = new Event();
				click.detail = SWT.CHECK;
				click.item = uml;
				tree.notifyListeners(SWT.Selection, click);
				when(view::isDirty, () -> {
					command("org.eclipse.ui.file.save");
					when(() -> !view.isDirty(), () -> {
						lines.add("saved");
						keywords();
					});
				});
			});
		});
	}

	/**
	 * Selects Order and Invoice together and, on the General tab, adds a keyword to the one they
	 * share in the keywords field and presses Enter; then saves.
	 */
	private void keywords() throws Exception {
		page().activate(view);
		Classifier order = (Classifier) find("Class Order").getData();
		Classifier invoice = (Classifier) find("Class Invoice").getData();
		view.getCommonViewer().setSelection(new StructuredSelection(new Object[] { order, invoice }), true);
		when(() -> ((TabbedPropertySheetPage) sheet.getCurrentPage()).getSelectedTab() != null, () -> {
			((TabbedPropertySheetPage) sheet.getCurrentPage()).setSelectedTab("com.velmetia.diagrams.classdiagram.gef.tab.general");
			when(() -> textAfter("Keywords:") != null && textAfter("Keywords:").getText().equals("entity"), () -> {
				Text text = textAfter("Keywords:");
				text.setText("entity, audited");
				Event enter = new Event();
				enter.character = SWT.CR;
				text.notifyListeners(SWT.KeyUp, enter);
				when(() -> order.getKeywords().contains("audited") && invoice.getKeywords().contains("audited"), () -> {
					lines.add("keywords of Order: " + order.getKeywords() + ", of Invoice: " + invoice.getKeywords());
					command("org.eclipse.ui.file.save");
					when(() -> !view.isDirty(), () -> {
						lines.add("saved");
						mixedPackages();
					});
				});
			});
		});
	}

	/**
	 * Selects Product and Order, which lie in different packages: the General tab's package field
	 * shows what it shows for them, and Enter on it leaves both where they are.
	 */
	private void mixedPackages() throws Exception {
		page().activate(view);
		Classifier product = (Classifier) find("Class Product").getData();
		Classifier order = (Classifier) find("Class Order").getData();
		view.getCommonViewer().setSelection(new StructuredSelection(new Object[] { product, order }), true);
		when(() -> ((TabbedPropertySheetPage) sheet.getCurrentPage()).getSelectedTab() != null, () -> {
			((TabbedPropertySheetPage) sheet.getCurrentPage()).setSelectedTab("com.velmetia.diagrams.classdiagram.gef.tab.general");
			when(() -> textAfter("Package:") != null && !textAfter("Package:").getText().equals("shop"), () -> {
				Text text = textAfter("Package:");
				String shown = text.getText();
				Event enter = new Event();
				enter.character = SWT.CR;
				text.notifyListeners(SWT.KeyUp, enter);
				when(() -> true, () -> {
					lines.add("package field of Product and Order: " + shown + ", after Enter: " + product.getNamespace().getQualifiedName() + " "
							+ order.getNamespace().getQualifiedName());
					unnamedEnds(order);
				});
			});
		});
	}

	/**
	 * Selects the association whose ends have no names: its Association tab shows their empty names
	 * and their types.
	 */
	private void unnamedEnds(Classifier order) throws Exception {
		page().activate(view);
		Association unnamed = null;
		for (org.eclipse.uml2.uml.PackageableElement next : order.getModel().getPackagedElements())
			if (next instanceof Association && next.getName() == null) unnamed = (Association) next;
		view.getCommonViewer().setSelection(new StructuredSelection(unnamed), true);
		when(() -> ((TabbedPropertySheetPage) sheet.getCurrentPage()).getSelectedTab() != null, () -> {
			TabbedPropertySheetPage tabs = (TabbedPropertySheetPage) sheet.getCurrentPage();
			tabs.setSelectedTab("com.velmetia.diagrams.classdiagram.gef.tab.association");
			when(() -> button("to-many") != null, () -> {
				List<Text> texts = new ArrayList<>();
				collect(tabs.getControl(), Text.class, texts);
				List<String> shown = new ArrayList<>();
				for (Text text : texts)
					if (text.isVisible()) shown.add(text.getText());
				lines.add("association without end names: " + shown);
				finish();
			});
		});
	}

	/** The text field in the group with the given text on the shown tab. */
	private Text textIn(String groupText) {
		List<Group> groups = new ArrayList<>();
		collect(((TabbedPropertySheetPage) sheet.getCurrentPage()).getControl(), Group.class, groups);
		for (Group group : groups)
			if (groupText.equals(group.getText())) return find(group, Text.class, "");
		return null;
	}

	/** The text field beside the label with the given text on the shown tab. */
	private Text textAfter(String label) {
		List<CLabel> labels = new ArrayList<>();
		collect(((TabbedPropertySheetPage) sheet.getCurrentPage()).getControl(), CLabel.class, labels);
		for (CLabel found : labels)
			if (label.equals(found.getText()))
				for (Control sibling : found.getParent().getChildren())
					if (sibling instanceof Text) return (Text) sibling;
		return null;
	}

	private String group(String prefix) {
		List<Group> groups = new ArrayList<>();
		collect(((TabbedPropertySheetPage) sheet.getCurrentPage()).getControl(), Group.class, groups);
		for (Group group : groups)
			if (group.getText().startsWith(prefix)) return group.getText();
		return null;
	}

	private static <T extends Control> void collect(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control)) found.add(type.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				collect(child, type, found);
	}

	private Button button(String text) {
		return sheet == null || !(sheet.getCurrentPage() instanceof TabbedPropertySheetPage) ? null
				: find(((TabbedPropertySheetPage) sheet.getCurrentPage()).getControl(), Button.class, text);
	}

	/** A radio or check button pressed by the user: its state changes, then it tells its listeners. */
	private static void click(Button button) {
		button.setSelection(!button.getSelection() || (button.getStyle() & SWT.RADIO) != 0);
		press(button);
	}

	/** Runs the step once the condition holds, checking it every half second for a minute. */
	private void when(java.util.function.BooleanSupplier condition, Step step) {
		long end = System.currentTimeMillis() + 60000;
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.timerExec(500, new Runnable() {
			public void run() {
				if (finished) return;
				if (condition.getAsBoolean() || System.currentTimeMillis() > end) step(step);
				else display.timerExec(500, this);
			}
		});
	}

	private TreeItem find(String label) {
		view.getCommonViewer().expandAll();
		for (TreeItem root : view.getCommonViewer().getTree().getItems()) {
			TreeItem found = item(root, label);
			if (found != null) return found;
		}
		return null;
	}

	private static TreeItem item(TreeItem item, String label) {
		if (item.getText().equals(label)) return item;
		for (TreeItem child : item.getItems()) {
			TreeItem found = item(child, label);
			if (found != null) return found;
		}
		return null;
	}

	private static <T extends Control> T find(Control control, Class<T> type, String text) {
		if (control == null) return null;
		if (type.isInstance(control) && (control instanceof Button ? ((Button) control).getText().replace("&", "").equals(text) : true))
			return type.cast(control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type, text);
				if (found != null) return found;
			}
		return null;
	}

	private static void press(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	private static void command(String id) throws Exception {
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(id, null);
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static Shell window() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
	}

	interface Step {
		void run() throws Exception;
	}

	private void step(Step step) {
		try {
			step.run();
		} catch (Throwable t) {
			lines.add("failed: " + t);
			for (StackTraceElement e : t.getStackTrace())
				lines.add("  at " + e);
			finish();
		}
	}

	private void finish() {
		finished = true;
		lines.add("done");
		try {
			Files.write(out, lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
