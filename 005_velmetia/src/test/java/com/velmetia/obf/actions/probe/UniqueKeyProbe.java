package com.velmetia.obf.actions.probe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import com.velmetia.obf.overrides.AddOverridesDialog;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.adapters.ReverseProviderBase;
import com.velmetia.obf.persistency.PersistencyFeatureMapping;
import com.velmetia.uml.mapping.HandlerFactory;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.views.properties.IPropertySheetEntry;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.uml2.uml.Class;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by CreateUniqueKeyIT, it does what a user does: closes
 * the dialog that an unlicensed start opens, loads shop.uml into the Model Explorer, selects the
 * model there and applies the Persistency profile on the Properties view's Profiles tab, undoes and
 * redoes that and saves; applies PersistentPart (a mapped superclass) to Person and Overrides to
 * Customer on their Stereotypes tab; selects the attributes firstName and lastName of Customer and picks "Create Unique Key" from the
 * explorer's menu; then it adds an override of the inherited attribute "name" to Customer's
 * Overrides in the dialog that the Overrides section opens, and saves the model; then it lists the
 * persistency features that the reverse engine reads, and shows Customer on the Advanced tab of the
 * Properties view. It writes what it saw, then "done", to probe.txt in the workspace.
 */
public class UniqueKeyProbe implements BundleActivator {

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
			if (shell != PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell() && shell.isVisible())
				shell.close();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
		if (!project.exists()) project.create(null);
		project.open(null);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		view = (CommonNavigator) page().showView("com.velmetia.umllab.views.treeview");
		when(() -> find(display.getActiveShell(), Button.class, "OK") != null, () -> {
			Shell dialog = display.getActiveShell();
			find(dialog, Text.class, "").setText("platform:/resource/shop/shop.uml");
			find(dialog, Button.class, "OK").notifyListeners(SWT.Selection, new Event());
			when(() -> item("lastName") != null, this::applyProfile);
		});
		step(() -> command("com.velmetia.umllab.ui.loadResources"));
	}

	/**
	 * Selects the model with the Properties view beside the explorer and applies the Persistency
	 * profile on its Profiles tab; undoes and redoes that, saves and reads the file back; then applies
	 * the profile's stereotypes on the Stereotypes tabs of Person and Customer.
	 */
	private void applyProfile() throws Exception {
		sheet = (PropertySheet) page().showView("org.eclipse.ui.views.PropertySheet");
		// the view opens in the explorer's stack, where it ignores the explorer; a user drags it out
		PlatformUI.getWorkbench().getService(EModelService.class).detach(sheet.getSite().getService(MPart.class), 600, 100, 600, 400);
		Package model = ((NamedElement) item("lastName").getData()).getModel();
		apply(model, "com.velmetia.diagrams.classdiagram.gef.tab.profiles", "Persistency", "<< Apply", () -> !model.getAppliedProfiles().isEmpty(), () -> {
			lines.add("profiles: " + model.getAppliedProfiles().stream().map(NamedElement::getName).collect(Collectors.toList()) + ", dirty: " + view.isDirty());
			// one step in the explorer's undo context, as its undo and redo actions take it
			IOperationHistory history = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
			history.undo(view.getAdapter(IUndoContext.class), null, null);
			lines.add("undone: " + model.getAppliedProfiles().size() + " " + model.getProfileApplications().size());
			history.redo(view.getAdapter(IUndoContext.class), null, null);
			lines.add("redone: " + model.getAppliedProfiles().stream().map(NamedElement::getName).collect(Collectors.toList()));
			// saved from the Properties view, the part that the user's clicks made active
			page().activate(sheet);
			command("org.eclipse.ui.file.save");
			when(() -> !view.isDirty(), () -> {
				lines.add("saved, profile application in the file: " + Files.readString(out.resolveSibling("shop/shop.uml")).contains("<profileApplication "));
				Class person = (Class) item("Person").getData();
				apply(person, "com.velmetia.diagrams.classdiagram.gef.tab.stereotypes", "PersistentPart", "Apply", () -> !person.getAppliedStereotypes().isEmpty(), () -> {
					// the applied stereotype's properties show below the lists; its part type is set there
					Tree tree = find(((TabbedPropertySheetPage) sheet.getCurrentPage()).getControl(), Tree.class, "");
					EObject part = person.getStereotypeApplication(person.getAppliedStereotypes().get(0));
					for (TreeItem row : tree.getItems())
						if (row.getText().equals("Part Type")) {
							IPropertySheetEntry entry = (IPropertySheetEntry) row.getData();
							CellEditor editor = entry.getEditor(tree);
							editor.setValue(((EEnum) part.eClass().getEStructuralFeature("partType").getEType()).getEEnumLiteral("MAPPED_SUPERCLASS"));
							entry.applyEditorValue();
						}
					Class customer = (Class) item("Customer").getData();
					apply(customer, "com.velmetia.diagrams.classdiagram.gef.tab.stereotypes", "Overrides", "Apply", () -> !customer.getAppliedStereotypes().isEmpty(), () -> {
						lines.add("stereotypes: " + person.getAppliedStereotypes().stream().map(Stereotype::getQualifiedName).collect(Collectors.joining()) + " "
								+ ((NamedElement) person.getValue(person.getAppliedStereotypes().get(0), "partType")).getName() + ", "
								+ customer.getAppliedStereotypes().stream().map(Stereotype::getQualifiedName).collect(Collectors.joining()));
						createUniqueKey();
					});
				});
			});
		});
	}

	/** Selects the element in the explorer and, on its tab, the named item in a list; then presses the button. */
	private void apply(NamedElement element, String tab, String name, String button, BooleanSupplier applied, Step then) throws Exception {
		page().activate(view);
		view.getCommonViewer().setSelection(new StructuredSelection(element), true);
		when(() -> sheet.getCurrentPage() instanceof TabbedPropertySheetPage && ((TabbedPropertySheetPage) sheet.getCurrentPage()).getSelectedTab() != null, () -> {
			TabbedPropertySheetPage tabs = (TabbedPropertySheetPage) sheet.getCurrentPage();
			tabs.setSelectedTab(tab);
			when(() -> tableItem(tabs, name) != null, () -> {
				TableItem item = tableItem(tabs, name);
				item.getParent().setSelection(item);
				find(tabs.getControl(), Button.class, button).notifyListeners(SWT.Selection, new Event());
				when(applied, then);
			});
		});
	}

	/** The item labelled with the name, in a list on the shown tab. */
	private static TableItem tableItem(TabbedPropertySheetPage tabs, String name) {
		List<Table> tables = new ArrayList<>();
		collect(tabs.getControl(), tables);
		for (Table table : tables)
			for (TableItem item : table.getItems())
				if ((item.getText() + " ").startsWith(name + " ")) return item;
		return null;
	}

	private static void collect(Control control, List<Table> tables) {
		if (control instanceof Table) tables.add((Table) control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				collect(child, tables);
	}

	/** Selects the two attributes and picks the action from the explorer's menu. */
	private void createUniqueKey() throws Exception {
		page().activate(view);
		NamedElement firstName = (NamedElement) item("firstName").getData();
		view.getCommonViewer().setSelection(new StructuredSelection(new Object[] { firstName, item("lastName").getData() }), true);
		Menu menu = view.getCommonViewer().getTree().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		MenuItem action = null;
		for (MenuItem item : menu.getItems())
			if (item.getText().replace("&", "").equals("Create Unique Key")) action = item;
		lines.add("menu: " + (action == null ? "none" : action.getText()));
		if (action != null) action.notifyListeners(SWT.Selection, new Event());
		menu.notifyListeners(SWT.Hide, new Event());
		Class customer = (Class) firstName.getOwner();
		when(() -> constraint(customer) != null, () -> {
			Constraint constraint = constraint(customer);
			lines.add("constraint: " + constraint.getAppliedStereotypes().stream().map(Stereotype::getQualifiedName).collect(Collectors.joining())
					+ " on " + constraint.getConstrainedElements().stream().map(e -> ((NamedElement) e).getName()).collect(Collectors.joining(", ")));
			Stereotype table = customer.getAppliedStereotype("Persistency::Table");
			lines.add("table: " + (table == null ? "none" : table.getQualifiedName() + ", unique constraints: "
					+ ((List<?>) customer.getValue(table, "uniqueConstraints")).size()));
			addOverride(customer);
		});
	}

	/** The Overrides section's "Add" dialog, on Customer's Overrides: the inherited "name" picked. */
	@SuppressWarnings("unchecked")
	private void addOverride(Class customer) throws Exception {
		EObject overrides = customer.getStereotypeApplication(customer.getAppliedStereotype("Persistency::Overrides"));
		AddOverridesDialog dialog = new AddOverridesDialog(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), overrides);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Table table = find(dialog.getShell(), Table.class, "");
		List<String> offered = new ArrayList<>();
		for (TableItem item : table.getItems())
			offered.add(((Property) item.getData()).getName());
		lines.add("offered: " + offered);
		table.select(offered.indexOf("name"));
		find(dialog.getShell(), Button.class, "OK").notifyListeners(SWT.Selection, new Event());
		List<EObject> list = (List<EObject>) overrides.eGet(overrides.eClass().getEStructuralFeature("overrides"));
		when(() -> !list.isEmpty(), () -> {
			EObject override = list.get(0);
			Property anchor = (Property) override.eGet(override.eClass().getEStructuralFeature("anchor"));
			lines.add("override: " + ((Property) override.eGet(override.eClass().getEStructuralFeature("overridden"))).getName()
					+ ", anchor: " + anchor.getAppliedStereotypes().stream().map(Stereotype::getQualifiedName).collect(Collectors.joining()));
			command("org.eclipse.ui.file.save");
			when(() -> !view.isDirty(), () -> {
				lines.add("saved");
				reverseProvider();
				showAdvanced(customer);
			});
		});
	}

	/** The persistency features among the reverse engine's providers, as the engine reads them. */
	private void reverseProvider() {
		for (ReverseProviderBase provider : ReversePlugin.getInstance().getProviders())
			if (provider instanceof PersistencyFeatureMapping) {
				List<HandlerFactory> strategies = new ArrayList<>();
				provider.setDescriptors(strategies);
				lines.add("reverse strategies: " + strategies.stream().map(o -> o.getClass().getSimpleName()).collect(Collectors.joining(", ")));
				lines.add("reverse features: " + provider.getFeatureMap().values().stream().map(o -> o.getClass().getSimpleName())
						.collect(Collectors.joining(", ")));
			}
	}

	/** Customer on the Advanced tab of the Properties view: the rows of its property sheet. */
	private void showAdvanced(Class customer) throws Exception {
		page().activate(view);
		view.getCommonViewer().setSelection(new StructuredSelection(customer), true);
		when(() -> sheet.getCurrentPage() instanceof TabbedPropertySheetPage
				&& ((TabbedPropertySheetPage) sheet.getCurrentPage()).getSelectedTab() != null, () -> {
			TabbedPropertySheetPage tabs = (TabbedPropertySheetPage) sheet.getCurrentPage();
			tabs.setSelectedTab("com.velmetia.diagrams.editor.tab.advanced");
			when(() -> rows(tabs).contains("Name"), () -> {
				lines.add("tab: " + tabs.getSelectedTab().getLabel() + ", rows: " + rows(tabs));
				finish();
			});
		});
	}

	private static List<String> rows(TabbedPropertySheetPage tabs) {
		List<String> rows = new ArrayList<>();
		Tree tree = find(tabs.getControl(), Tree.class, "");
		if (tree != null)
			for (TreeItem item : tree.getItems()) {
				rows.add(item.getText());
				for (TreeItem child : item.getItems())
					rows.add(child.getText());
			}
		return rows;
	}

	private static Constraint constraint(Class owner) {
		return (Constraint) owner.getPackage().getPackagedElements().stream().filter(Constraint.class::isInstance).findFirst().orElse(null);
	}

	/** Runs the step once the condition holds, checking it every half second for a minute. */
	private void when(BooleanSupplier condition, Step step) {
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

	/** The explorer's node of the named model element. */
	private TreeItem item(String name) {
		view.getCommonViewer().expandAll();
		for (TreeItem root : view.getCommonViewer().getTree().getItems()) {
			TreeItem found = item(root, name);
			if (found != null) return found;
		}
		return null;
	}

	private static TreeItem item(TreeItem item, String name) {
		if (item.getData() instanceof NamedElement && name.equals(((NamedElement) item.getData()).getName())) return item;
		for (TreeItem child : item.getItems()) {
			TreeItem found = item(child, name);
			if (found != null) return found;
		}
		return null;
	}

	private static <T extends Control> T find(Control control, java.lang.Class<T> type, String text) {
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

	private static void command(String id) throws Exception {
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(id, null);
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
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
