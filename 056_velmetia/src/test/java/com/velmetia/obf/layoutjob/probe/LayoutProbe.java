package com.velmetia.obf.layoutjob.probe;

import com.velmetia.diagrams.layout.LayoutPlugin;
import com.velmetia.obf.preferences.RouterPreferenceKeys;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by LayoutCommandIT. The class diagram editor asks for
 * a licence that the program doesn't have, so the probe begins behind that check, with an open
 * diagram of its own (HostEditor): four classes at one place and three associations. It picks the
 * Manhattan router on the router preference page, runs the layout command through the program's
 * handler service with that diagram's editor active, then lays out a class moved onto another one
 * with "layout selection", and switches automatic layout with its toggle command. It writes what
 * it found (and what the program logs meanwhile), then "done", to probe.txt in the workspace.
 */
public class LayoutProbe implements BundleActivator {

	private final List<String> lines = new ArrayList<>();

	private Display display;

	private HostEditor editor;

	@Override
	public void start(BundleContext context) {
		display = PlatformUI.getWorkbench().getDisplay();
		Thread thread = new Thread(this::run, "layout probe");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void run() {
		Platform.addLogListener((status, plugin) -> {
			lines.add("log: " + status);
			if (status.getException() != null)
				for (StackTraceElement e : status.getException().getStackTrace())
					lines.add("  at " + e);
		});
		try {
			display.syncExec(() -> {
				Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
				for (Shell shell : display.getShells())
					if (shell != window && shell.isVisible())
						shell.close();
				chooseRouter("Manhattan router (orthogonal lines)");
				lines.add("router " + LayoutPlugin.getInstance().getPreferenceStore().getString(RouterPreferenceKeys.ROUTER_PREFERENCE));
				editor = HostEditor.open(4, new int[][] { { 0, 1 }, { 2, 0 }, { 0, 3 } });
				lines.add("before: " + state());
				execute("com.velmetia.diagrams.layout.layoutCommand", Map.of(), new StructuredSelection());
			});
			waitForLayout();
			List<Rectangle> laidOut = new ArrayList<>();
			display.syncExec(() -> {
				lines.add("after: " + state());
				for (int i = 0; i < 4; i++)
					laidOut.add(editor.part(i).getFigure().getBounds().getCopy());
				// the fourth class is dropped onto the first and laid out alone
				editor.classes.get(3).bounds.setLocation(laidOut.get(0).getTopLeft().getTranslated(10, 10));
				editor.part(3).refresh();
				editor.viewer().flush();
				execute("com.velmetia.diagrams.layout.layoutCommand", Map.of("partial", "true"), new StructuredSelection(editor.part(3)));
			});
			waitForLayout();
			display.syncExec(() -> {
				boolean kept = true;
				for (int i = 0; i < 3; i++)
					kept &= editor.part(i).getFigure().getBounds().equals(laidOut.get(i));
				lines.add("selection: others kept " + kept + ", " + state());
				lines.add("automatic layout " + LayoutPlugin.isAutoLayoutEnabled(editor));
				execute("com.velmetia.diagrams.layout.toggleEnableLayoutCommand", Map.of(), new StructuredSelection());
				lines.add("automatic layout " + LayoutPlugin.isAutoLayoutEnabled(editor));
			});
		} catch (Throwable t) {
			lines.add("failed: " + t);
			for (StackTraceElement e : t.getStackTrace())
				lines.add("  at " + e);
		}
		lines.add("done");
		try {
			Files.write(Paths.get(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString(), "probe.txt"), lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Window > Preferences on the router page: the router's button is chosen, and OK. */
	private void chooseRouter(String label) {
		Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(window, "com.velmetia.diagrams.layout.RouterPreferencePage", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		FieldEditorPreferencePage page = (FieldEditorPreferencePage) dialog.getSelectedPage();
		Button radio = find(page.getControl(), label);
		for (Button other : buttons(radio.getParent()))
			other.setSelection(other == radio);
		radio.notifyListeners(SWT.Selection, null);
		page.performOk();
		dialog.close();
	}

	private static Button find(Control control, String label) {
		if (control instanceof Button button && label.equals(button.getText()))
			return button;
		if (control instanceof Composite composite)
			for (Control child : composite.getChildren()) {
				Button found = find(child, label);
				if (found != null)
					return found;
			}
		return null;
	}

	private static List<Button> buttons(Composite parent) {
		List<Button> result = new ArrayList<>();
		for (Control child : parent.getChildren())
			if (child instanceof Button button)
				result.add(button);
		return result;
	}

	/** Runs the command as the workbench runs it for a menu item, with the probe's editor active. */
	private void execute(String commandId, Map<String, String> parameters, ISelection selection) {
		try {
			IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
			ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
			IEvaluationContext context = handlers.createContextSnapshot(false);
			context.addVariable(ISources.ACTIVE_EDITOR_NAME, editor);
			context.addVariable(ISources.ACTIVE_PART_NAME, editor);
			context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, selection);
			handlers.executeCommandInContext(ParameterizedCommand.generateCommand(commands.getCommand(commandId), parameters), null, context);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits until the layout job and the model job that applies its command have ended. */
	private static void waitForLayout() throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			Thread.sleep(200);
			boolean running = false;
			for (Job job : Job.getJobManager().find(null))
				running |= job.getName().startsWith("Layout");
			if (!running && i > 5)
				return;
		}
	}

	/** Whether two classes overlap, and whether the associations' routes are orthogonal. */
	private String state() {
		editor.viewer().flush();
		List<Rectangle> bounds = new ArrayList<>();
		boolean orthogonal = true;
		int routes = 0;
		for (int i = 0; i < editor.classes.size(); i++) {
			GraphicalEditPart part = editor.part(i);
			bounds.add(part.getFigure().getBounds().getCopy());
			for (Object c : part.getSourceConnections()) {
				PointList points = ((Connection) ((ConnectionEditPart) c).getFigure()).getPoints();
				routes++;
				for (int p = 1; p < points.size(); p++) {
					Point a = points.getPoint(p - 1), b = points.getPoint(p);
					orthogonal &= a.x == b.x || a.y == b.y;
				}
			}
		}
		boolean overlap = false;
		for (int i = 0; i < bounds.size(); i++)
			for (int j = i + 1; j < bounds.size(); j++)
				overlap |= bounds.get(i).intersects(bounds.get(j));
		return "overlap " + overlap + ", " + routes + " routes orthogonal " + orthogonal + " " + bounds;
	}
}
