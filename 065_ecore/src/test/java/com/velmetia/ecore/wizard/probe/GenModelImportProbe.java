package com.velmetia.ecore.wizard.probe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by EcoreDiagramWizardIT, it does what a user does:
 * selects the model file shop.uml of the project "shop", picks the GenModel import wizard from
 * File > Import's registry, reads the folder and file its first page offers and finishes it. It
 * writes what it saw, then "done", to probe.txt in the workspace.
 */
public class GenModelImportProbe implements BundleActivator {

	private final List<String> lines = new ArrayList<>();

	@Override
	public void start(BundleContext context) throws Exception {
		PlatformUI.getWorkbench().getDisplay().asyncExec(this::run);
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void run() {
		Path out = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("probe.txt");
		try {
			Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
			for (Shell shell : window.getDisplay().getShells())
				if (shell != window && shell.isVisible())
					shell.close();
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
			if (!project.exists()) project.create(null);
			project.open(null);
			project.refreshLocal(IResource.DEPTH_INFINITE, null);

			IWizardDescriptor descriptor = PlatformUI.getWorkbench().getImportWizardRegistry().findWizard("com.velmetia.ecore.wizard.GenModelImportWizard");
			lines.add("import wizard: " + (descriptor == null ? null : descriptor.getLabel()));
			IWorkbenchWizard wizard = descriptor.createWizard();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project.getFile("shop.uml")));
			WizardDialog dialog = new WizardDialog(window, wizard);
			dialog.setBlockOnOpen(false);
			dialog.open();
			WizardNewFileCreationPage page = (WizardNewFileCreationPage) wizard.getPages()[0];
			lines.add("offered: " + page.getContainerFullPath() + " " + page.getFileName());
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
