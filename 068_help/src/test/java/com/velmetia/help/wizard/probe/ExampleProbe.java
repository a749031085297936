package com.velmetia.help.wizard.probe;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by HelpWizardIT, it closes the dialog that an
 * unlicensed start opens, creates the example wizard from the new-wizard registry as File > New
 * does, and finishes it. It writes the files of the project it installed, then "done", to the
 * file that the setting example.probe.out names.
 */
public class ExampleProbe implements BundleActivator {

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
			Display display = PlatformUI.getWorkbench().getDisplay();
			Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
			for (Shell shell : display.getShells())
				if (shell != window && shell.isVisible())
					shell.close();
			IWizard wizard = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard("com.velmetia.help.wizard.HelpWizard")
					.createWizard();
			((INewWizard) wizard).init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			lines.add("finish " + wizard.performFinish());
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("UmlLabExample");
			lines.add("open " + project.isOpen());
			lines.add("model " + project.getFile("model/example.uml").exists());
		} catch (Throwable t) {
			lines.add("failed: " + t);
			for (StackTraceElement e : t.getStackTrace())
				lines.add("  at " + e);
		}
		lines.add("done");
		try {
			Files.write(Paths.get(System.getProperty("example.probe.out")), lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
