/*
 * Runs a one-page wizard that lets the user pick resources for the given file. On finish, it
 * packages the file and the picked immediate resources into an AddFilesCommand config handed to
 * OperationJobs. Before the page appears, createPageControls selects and expands the file's
 * project, or its Java nature if it has one, in the page's tree.
 */
package com.velmetia.obf.wizard;

import com.velmetia.obf.reverse.diagram.AddFilesCommand;
import com.velmetia.obf.reverseui.ReversePlugin;
import com.velmetia.umllab.operation.OperationJobs;
import com.velmetia.diagram.wizard.ReverseEngineerPage;
import com.velmetia.diagram.wizard.ReverseEngineerPage.SelectionProvider;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ReverseEngineeringWizard extends Wizard implements IWorkbenchWizard {

	private ReverseEngineerPage codeStylePage;

	private final IFile file;

	public ReverseEngineeringWizard(IFile file) {
		this.file = file;
		setDefaultPageImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("com.velmetia.codegen.reverse.ui",
				"/src/resources/new-reverse-engeneering-model-big.gif")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void addPages() {		
		codeStylePage = new ReverseEngineerPage(null, false, null);
		addPage(codeStylePage);
	}

	@Override
	@SuppressWarnings("restriction")
	public void createPageControls(Composite pageContainer) {
		// Page controls must exist before the tree viewer can be fetched and configured.
		super.createPageControls(pageContainer);
		// Set up code style selection page
		CheckboxTreeViewer treeViewer = codeStylePage.getTreeViewer();
		IProject project = file.getProject();
		Object toExpand = project;
		try {
			if (project.hasNature("org.eclipse.jdt.core.javanature")) { //$NON-NLS-1$
				toExpand = project.getNature("org.eclipse.jdt.core.javanature"); //$NON-NLS-1$
			}
		} catch (CoreException e) {
			// Do nothing
		}
		treeViewer.setSelection(new StructuredSelection(toExpand), true);
		treeViewer.expandToLevel(toExpand, 1);
	}

	public boolean performFinish() {
		SelectionProvider cStyle = codeStylePage.getSelectionProvider();
		List resources = cStyle.getImmediateResources();
		AddFilesCommand.AddFilesConfig config = new AddFilesCommand.AddFilesConfig(file, resources);
		OperationJobs.scheduleRequest(ReversePlugin.getDefault(), config);
		// Always reports success, so the wizard closes as soon as the request is scheduled.
		return true;
	}

	/**
	 * Nothing is taken from the workbench selection; the file given to the constructor is the only
	 * input.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

}
