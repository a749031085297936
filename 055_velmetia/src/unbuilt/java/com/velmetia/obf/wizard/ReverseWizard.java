/*
 * Wizard that lets the user pick resources and then schedules an add-files request against an
 * existing model file. addPages creates the single contents page. createPageControls then
 * preselects and expands the project, or its Java nature object for Java projects. performFinish
 * turns the page's selection into an AddFilesConfig with the file and hands it to OperationJobs.
 */
package com.velmetia.obf.wizard;

import com.velmetia.obf.codestyle.ContentsPage;
import com.velmetia.obf.codestyle.ContentsPage.SelectionModel;
import com.velmetia.obf.reverse.diagram.AddFilesCommand;
import com.velmetia.obf.reverseui.ReversePlugin;
import com.velmetia.umllab.operation.OperationJobs;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ReverseWizard extends Wizard implements IWorkbenchWizard {
	
	private final IFile file;
	private ContentsPage page;

	public void addPages() {
		page = new ContentsPage(null, false, null);
		addPage(page);
	}

	public ReverseWizard(IFile file) {
		this.file = file;
		ImageDescriptor blank = AbstractUIPlugin.imageDescriptorFromPlugin(
				"com.velmetia.codegen.reverse.ui", //$NON-NLS-1$
				"/src/resources/new-reverse-engeneering-model-big.gif"); //$NON-NLS-1$
		setDefaultPageImageDescriptor(blank);
	}

	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);

		// page is set by addPages, so this depends on the wizard framework calling addPages before
		// creating page controls.
		CheckboxTreeViewer viewer = page.getTreeViewer();
		IProject project = file.getProject();

		// The project itself is the default root. It stays the root when the project has no Java
		// nature or when the nature query throws.
		Object root = project;
		try {
			boolean isJavaProject = project.hasNature("org.eclipse.jdt.core.javanature");  //$NON-NLS-1$
			if (isJavaProject) {
				root = project.getNature("org.eclipse.jdt.core.javanature");  //$NON-NLS-1$
			}
		} catch (CoreException e) {
		}
		
		viewer.setSelection(new StructuredSelection(root), true);
		viewer.expandToLevel(root, 1);
	}

	@Override
	public boolean performFinish() {
		SelectionModel selection = page.buildSelection();
		List selectedItems = selection.getImmediateResources();
		AddFilesCommand.AddFilesConfig builder = new AddFilesCommand.AddFilesConfig(file, selectedItems);
		// Scheduling is the last step, and true is returned without checking any result, so the
		// wizard closes right away.
		OperationJobs.scheduleRequest(ReversePlugin.getDefault(), builder);
		return true;
	}

	/**
	 * Left empty because the target file comes from the constructor, not from the workbench
	 * selection.
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}
}
