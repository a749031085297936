package com.velmetia.obf.handlers.roundtripprobe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by RoundTripIT: closes the dialog that an unlicensed
 * start opens, runs "Round Trip..." on the selected project "shop", and writes the dialogs that
 * then open (the wizard's or the licence information's), then "done", to probe.txt in the
 * workspace.
 */
public class RoundTripProbe implements BundleActivator {

	static final String COMMAND = "com.velmetia.codegen.reverse.ui.roundTrip";

	private final List<String> lines = new ArrayList<>();

	@Override
	public void start(BundleContext context) {
		PlatformUI.getWorkbench().getDisplay().asyncExec(this::run);
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void run() {
		Display display = PlatformUI.getWorkbench().getDisplay();
		try {
			Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
			for (Shell shell : display.getShells())
				if (shell != window && shell.isVisible())
					shell.close();
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
			if (!project.exists()) project.create(null);
			project.open(null);
			ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
			IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
			IEvaluationContext state = handlers.createContextSnapshot(false);
			state.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(project));
			state.addVariable(ISources.ACTIVE_SHELL_NAME, window);
			lines.add("command: " + commands.getCommand(COMMAND).getName());
			handlers.executeCommandInContext(new ParameterizedCommand(commands.getCommand(COMMAND), null), null, state);
			lines.add("executed");
			display.timerExec(3000, () -> readDialogs(display, window));
		} catch (Throwable t) {
			fail(t);
			write();
		}
	}

	private void readDialogs(Display display, Shell window) {
		try {
			for (Shell shell : display.getShells()) {
				if (shell == window || !shell.isVisible())
					continue;
				Object dialog = shell.getData();
				String page = dialog instanceof PreferenceDialog
						? " page " + ((PreferenceDialog) dialog).getSelectedPage().getClass().getSimpleName() : "";
				lines.add("dialog " + (dialog == null ? null : dialog.getClass().getSimpleName()) + page);
				shell.close();
			}
		} catch (Throwable t) {
			fail(t);
		}
		write();
	}

	private void fail(Throwable t) {
		lines.add("probe failed: " + t);
		for (StackTraceElement e : t.getStackTrace())
			lines.add("  at " + e);
	}

	private void write() {
		lines.add("done");
		try {
			Path out = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("probe.txt");
			Files.write(out, lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
