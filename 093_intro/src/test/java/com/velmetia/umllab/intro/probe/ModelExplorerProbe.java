package com.velmetia.umllab.intro.probe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.navigator.CommonNavigator;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by DesktopStartIT, it does what a user does: closes
 * the dialog that an unlicensed start opens, opens the project "shop" of the workspace, shows the
 * Model Explorer and loads shop.uml through its "Load Resources..." dialog. It writes the
 * explorer's tree, then "done", to probe.txt in the workspace.
 */
public class ModelExplorerProbe implements BundleActivator {

	private final List<String> lines = new ArrayList<>();

	private Path out;

	private CommonNavigator view;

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
		for (Shell shell : display.getShells())
			if (shell != window() && shell.isVisible())
				shell.close();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
		if (!project.exists()) project.create(null);
		project.open(null);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		view = (CommonNavigator) page().showView("com.velmetia.umllab.views.treeview");
		// the dialog is modal: its answer is given from the event loop that it runs
		when(() -> find(display.getActiveShell(), Button.class, "OK") != null, this::answerLoadDialog);
		step(() -> command("com.velmetia.umllab.ui.loadResources"));
	}

	private void answerLoadDialog() throws Exception {
		Shell dialog = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		find(dialog, Text.class, "").setText("platform:/resource/shop/shop.uml");
		press(find(dialog, Button.class, "OK"));
		when(() -> view.getCommonViewer().getTree().getItemCount() > 0, () -> {
			tree("loaded");
			finish();
		});
	}

	/** Runs the step once the condition holds, checking it every half second for a minute. */
	private void when(java.util.function.BooleanSupplier condition, Step step) {
		long end = System.currentTimeMillis() + 60000;
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.timerExec(500, new Runnable() {
			public void run() {
				if (condition.getAsBoolean() || System.currentTimeMillis() > end) step(step);
				else display.timerExec(500, this);
			}
		});
	}

	private void tree(String title) {
		lines.add(title + ":");
		view.getCommonViewer().expandAll();
		for (TreeItem item : view.getCommonViewer().getTree().getItems())
			dump(item, "  ");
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
		lines.add("done");
		try {
			Files.write(out, lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
