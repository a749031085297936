package com.velmetia.obf.wizard.newmodel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ErrorEditorPart;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by ClassDiagramFileWizardIT, it does what a user
 * does: closes the dialog that an unlicensed start opens, picks the new model and class diagram
 * wizard from File > New's registry for the selected project "store", goes from the model page to
 * the diagram page and finishes. Once the wizard's job has run it lists the dialogs it closed, the
 * project's files and the editors opened, then writes "done" to probe.txt in the workspace.
 */
public class NewModelWizardProbe implements BundleActivator {

	static final String WIZARD_ID = "com.velmetia.diagrams.classdiagram.gef.newModelAndClassDiagram";

	private final List<String> lines = new ArrayList<>();

	private Path out;

	@Override
	public void start(BundleContext context) throws Exception {
		out = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("probe.txt");
		PlatformUI.getWorkbench().getDisplay().asyncExec(this::finishWizard);
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void finishWizard() {
		try {
			Display display = PlatformUI.getWorkbench().getDisplay();
			Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
			for (Shell shell : display.getShells())
				if (shell != window && shell.isVisible())
					shell.close();
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("store");
			if (!project.exists()) project.create(null);
			project.open(null);

			IWizardDescriptor descriptor = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(WIZARD_ID);
			lines.add("new wizard: " + (descriptor == null ? null : descriptor.getLabel() + " in " + descriptor.getCategory().getLabel()));
			INewWizard wizard = (INewWizard) descriptor.createWizard();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
			WizardDialog dialog = new WizardDialog(window, wizard);
			dialog.setBlockOnOpen(false);
			dialog.open();
			IWizardContainer container = wizard.getContainer();
			container.showPage(wizard.getNextPage(container.getCurrentPage()));
			lines.add("can finish: " + wizard.canFinish() + ", page: " + container.getCurrentPage().getName());
			lines.add("finished: " + wizard.performFinish());
			dialog.close();
			new Thread(this::awaitJob).start();
		} catch (Throwable t) {
			write(t);
		}
	}

	/**
	 * Waits off the display thread for the wizard's job, which opens the editor on the display; the
	 * editor's licence check asks for a licence in a dialog, which is closed as a user would.
	 */
	private void awaitJob() {
		try {
			for (int i = 0; i < 120 && !Job.getJobManager().isIdle(); i++) {
				Thread.sleep(500);
				PlatformUI.getWorkbench().getDisplay().asyncExec(this::closeDialogs);
			}
			PlatformUI.getWorkbench().getDisplay().asyncExec(this::report);
		} catch (Throwable t) {
			write(t);
		}
	}

	private void closeDialogs() {
		Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
		for (Shell shell : PlatformUI.getWorkbench().getDisplay().getShells())
			if (shell != window && shell.isVisible()) {
				lines.add("dialog: " + (shell.getData() == null ? shell.getText() : shell.getData().getClass().getSimpleName()));
				shell.close();
			}
	}

	private void report() {
		try {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("store");
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			for (IResource member : project.members())
				lines.add("file: " + member.getName());
			for (IEditorReference reference : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences()) {
				IEditorPart editor = reference.getEditor(true);
				lines.add("editor: " + reference.getId() + " " + reference.getName() + " " + editor.getClass().getSimpleName());
				if (editor instanceof ErrorEditorPart)
					lines.add("editor error: " + ((ErrorEditorPart) editor).getError().getMessage());
			}
		} catch (Throwable t) {
			lines.add("failed: " + t);
		}
		write(null);
	}

	private synchronized void write(Throwable t) {
		if (t != null) {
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
