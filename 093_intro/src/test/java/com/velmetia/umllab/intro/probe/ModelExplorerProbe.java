package com.velmetia.umllab.intro.probe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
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
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.navigator.CommonNavigator;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.ReferenceHandler;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.intro.IntroEditor;

/**
 * Installed into the running desktop program by DesktopStartIT, it does what a user does: closes
 * the dialog that an unlicensed start opens, opens the project "shop" of the workspace, shows the
 * Model Explorer and loads shop.uml through its "Load Resources..." dialog, copies the class
 * Product into the package orders through the explorer's copy and paste, saves, deletes catalog's
 * Product, saves, undoes and redoes the delete (Edit > Undo and Redo), renames Category and unloads the
 * model (saving it when asked); then loads the profile shop.profile.uml, renames its
 * stereotype and saves it. It writes the welcome page's text, the explorer's tree and dirty state
 * after each step, the profile after its save and two adornments of the program's feature access
 * module, then "done", to probe.txt in the workspace.
 */
public class ModelExplorerProbe implements BundleActivator {

	private final List<String> lines = new ArrayList<>();

	private Path out;

	private CommonNavigator view;

	private boolean finished;

	@Override
	public void start(BundleContext context) throws Exception {
		out = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("probe.txt");
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(() -> step(this::open));
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void open() throws Exception {
		Display display = PlatformUI.getWorkbench().getDisplay();
		for (IEditorReference editor : page().getEditorReferences())
			if (editor.getEditor(false) instanceof IntroEditor)
				lines.add("welcome: " + ((IntroEditor) editor.getEditor(false)).getBrowser().getText().replaceAll("\\s+", " "));
		for (Shell shell : display.getShells())
			if (shell != window() && shell.isVisible())
				shell.close();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
		if (!project.exists()) project.create(null);
		project.open(null);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		view = (CommonNavigator) page().showView("com.velmetia.umllab.views.treeview");
		load("platform:/resource/shop/shop.uml", () -> view.getCommonViewer().getTree().getItemCount() > 0, () -> {
			tree("loaded");
			copyAndPaste();
		});
	}

	/** Loads the resource through the explorer's "Load Resources..." dialog, then goes on once it is shown. */
	private void load(String uri, java.util.function.BooleanSupplier shown, Step next) {
		// the dialog is modal: its answer is given from the event loop that it runs
		when(() -> find(PlatformUI.getWorkbench().getDisplay().getActiveShell(), Button.class, "OK") != null, () -> {
			Shell dialog = PlatformUI.getWorkbench().getDisplay().getActiveShell();
			find(dialog, Text.class, "").setText(uri);
			press(find(dialog, Button.class, "OK"));
			when(shown, next);
		});
		step(() -> command("com.velmetia.umllab.ui.loadResources"));
	}

	/** Copies the class Product into the package orders through the explorer's copy and paste. */
	private void copyAndPaste() throws Exception {
		page().activate(view);
		select("Class Product");
		command("org.eclipse.ui.edit.copy");
		select("Package orders");
		command("org.eclipse.ui.edit.paste");
		when(() -> item(find("Package orders"), "Class Product") != null && view.isDirty(), () -> {
			tree("pasted");
			lines.add("dirty after the paste: " + view.isDirty());
			save();
		});
	}

	/** Saves the model through the workbench's save (File > Save) with the explorer active. */
	private void save() throws Exception {
		page().activate(view);
		select("Package orders");
		command("org.eclipse.ui.file.save");
		when(() -> !view.isDirty(), () -> {
			lines.add("dirty after the save: " + view.isDirty());
			delete();
		});
	}

	/** Renames the class Category to Group through "Rename..." of the explorer's context menu. */
	private void rename() throws Exception {
		rename("Class Category", "Group", () -> {
			tree("renamed");
			unload();
		});
	}

	private void rename(String label, String name, Step next) {
		select(label);
		Menu menu = view.getCommonViewer().getTree().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		MenuItem rename = null;
		for (MenuItem item : menu.getItems())
			if (item.getText().replace("&", "").equals("Rename...")) rename = item;
		menu.notifyListeners(SWT.Hide, new Event());
		rename.notifyListeners(SWT.Selection, new Event());
		// the action asks for the name in a dialog of its own
		when(() -> "Rename UML Model Element".equals(activeShellText()), () -> {
			Shell dialog = PlatformUI.getWorkbench().getDisplay().getActiveShell();
			find(dialog, Text.class, "").setText(name);
			press(find(dialog, Button.class, "OK"));
			when(() -> find(label.replaceAll(" .*", " ") + name) != null && view.isDirty(), next);
		});
	}

	/** Deletes catalog's class Product through "Delete" of the explorer's context menu. */
	private void delete() throws Exception {
		select("Class Product");
		Menu menu = view.getCommonViewer().getTree().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		MenuItem delete = null;
		for (MenuItem item : menu.getItems())
			if (item.getText().replace("&", "").equals("Delete")) delete = item;
		menu.notifyListeners(SWT.Hide, new Event());
		delete.notifyListeners(SWT.Selection, new Event());
		when(() -> item(find("Package catalog"), "Class Product") == null, () -> {
			tree("deleted");
			saveDeleted();
		});
	}

	/** Saves the delete with the explorer active (File > Save), which adds no step to undo. */
	private void saveDeleted() throws Exception {
		page().activate(view);
		select("Package catalog");
		command("org.eclipse.ui.file.save");
		when(() -> !view.isDirty(), () -> {
			lines.add("dirty after saving the delete: " + view.isDirty());
			undoAndRedo();
		});
	}

	/** Undoes the delete through Edit > Undo's command with the explorer active, then redoes it. */
	private void undoAndRedo() throws Exception {
		page().activate(view);
		command("org.eclipse.ui.edit.undo");
		when(() -> item(find("Package catalog"), "Class Product") != null, () -> {
			tree("undone");
			command("org.eclipse.ui.edit.redo");
			when(() -> item(find("Package catalog"), "Class Product") == null, () -> {
				tree("redone");
				rename();
			});
		});
	}

	/** Unloads the model through "Unload Model" of the explorer's menu, saving it when asked. */
	private void unload() throws Exception {
		page().activate(view);
		select("Model shop");
		// the model is dirty: the workbench asks whether to save it first
		when(() -> saveButton() != null, () -> {
			lines.add("asked: " + activeShellText());
			press(saveButton());
		});
		step(() -> command("com.velmetia.umllab.ui.unloadPackages"));
		when(() -> find("Model shop") == null, () -> {
			tree("unloaded");
			profile();
		});
	}

	/** Loads the profile, renames its stereotype Entity to Table and saves it (File > Save). */
	private void profile() {
		String uri = "platform:/resource/shop/shop.profile.uml";
		load(uri, () -> find("Stereotype Entity") != null, () -> {
			Profile loaded = (Profile) UmlLabPlugin.getInstance().getManagerService().getModel(uri);
			rename("Stereotype Entity", "Table", () -> {
				page().activate(view);
				command("org.eclipse.ui.file.save");
				when(() -> !view.isDirty(), () -> {
					Profile saved = (Profile) UmlLabPlugin.getInstance().getManagerService().getModel(uri);
					lines.add("profile after the save: " + (saved == loaded ? "the loaded one " : "read again ")
							+ saved.getOwnedStereotypes().stream().map(NamedElement::getName).collect(java.util.stream.Collectors.toList()));
					FeatureAccessModule features = UmlLabPlugin.getInstance().getFeatureAccessModule();
					lines.add("an association's ends: " + ((ReferenceHandler) features.getClassHandlerForType(Association.class).getField("memberEnd")).getAdornment()
							+ ", an end's association: " + ((ReferenceHandler) features.getClassHandlerForType(Property.class).getField("association")).getAdornment());
					finish();
				});
			});
		});
	}

	private static Button saveButton() {
		Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		if (shell == null || shell == window()) return null;
		Button save = find(shell, Button.class, "Save");
		return save != null ? save : find(shell, Button.class, "Yes");
	}

	private static String activeShellText() {
		Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		return shell == null ? null : shell.getText();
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

	private void select(String label) {
		view.getCommonViewer().setSelection(new StructuredSelection(find(label).getData()), true);
	}

	private TreeItem find(String label) {
		view.getCommonViewer().expandAll();
		for (TreeItem root : view.getCommonViewer().getTree().getItems()) {
			if (root.getText().equals(label)) return root;
			TreeItem found = item(root, label);
			if (found != null) return found;
		}
		return null;
	}

	private static TreeItem item(TreeItem item, String label) {
		if (item == null) return null;
		for (TreeItem child : item.getItems()) {
			if (child.getText().equals(label)) return child;
			TreeItem found = item(child, label);
			if (found != null) return found;
		}
		return null;
	}

	private void tree(String title) {
		lines.add(title + ":");
		view.getCommonViewer().expandAll();
		// the models that the paste loads beside it (the UML metamodel, profiles) are left out
		for (TreeItem item : view.getCommonViewer().getTree().getItems())
			if (item.getText().equals("Model shop")) dump(item, "  ");
	}

	private void dump(TreeItem item, String indent) {
		lines.add(indent + item.getText());
		for (TreeItem child : item.getItems())
			dump(child, indent + "  ");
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
