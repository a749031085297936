package com.velmetia.obf.wizard.probe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by ClassDiagramFileWizardIT, it does what a user
 * does: closes the dialog that an unlicensed start opens, opens the project "shop", picks the
 * class diagram wizard from File > New's registry for the selected shop.uml and finishes it, closing
 * the dialog that the editor's licence check opens. It
 * writes what it found, then "done", to probe.txt in the workspace.
 */
public class ClassDiagramWizardProbe implements BundleActivator {

	static final String WIZARD_ID = "com.velmetia.diagrams.classdiagram.gef.newClassDiagramFile";

	private final List<String> lines = new ArrayList<>();

	private Path out;

	@Override
	public void start(BundleContext context) throws Exception {
		out = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("probe.txt");
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(this::run);
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void closeDialogs(Display display, Shell window, Shell wizard) {
		if (lines.contains("done"))
			return;
		for (Shell shell : display.getShells())
			if (shell != window && shell != wizard && shell.isVisible())
				shell.close();
		display.timerExec(1000, () -> closeDialogs(display, window, wizard));
	}

	private void run() {
		try {
			Display display = PlatformUI.getWorkbench().getDisplay();
			Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
			// the licence dialog of the start is closed first, and the probe goes on once its event
			// loop has ended (the dialog holds the licence lock that the round trip's listener waits for)
			boolean closed = false;
			for (Shell shell : display.getShells())
				if (shell != window && shell.isVisible()) {
					shell.close();
					closed = true;
				}
			if (closed) {
				display.asyncExec(this::run);
				return;
			}
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
			if (!project.exists()) project.create(null);
			project.open(null);
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			IFile model = project.getFile("shop.uml");

			IWizardDescriptor descriptor = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(WIZARD_ID);
			lines.add("new wizard: " + (descriptor == null ? null : descriptor.getLabel() + " in " + descriptor.getCategory().getLabel()));
			INewWizard wizard = (INewWizard) descriptor.createWizard();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(model));
			WizardDialog dialog = new WizardDialog(window, wizard);
			dialog.setBlockOnOpen(false);
			dialog.open();
			IWizardContainer container = wizard.getContainer();
			lines.add("can finish: " + wizard.canFinish() + ", page: " + container.getCurrentPage().getName());
			// finishing opens the diagram in its editor, whose licence check asks for a licence in a
			// dialog, which is closed as a user would
			display.timerExec(1000, () -> closeDialogs(display, window, dialog.getShell()));
			lines.add("finished: " + wizard.performFinish());
			dialog.close();
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			for (IResource member : project.members())
				lines.add("file: " + member.getName());
		} catch (Throwable t) {
			lines.add("failed: " + t);
			for (StackTraceElement e : t.getStackTrace())
				lines.add("  at " + e);
		}
		lines.add("done");
		try {
			Files.write(out, lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
