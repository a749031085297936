/*
 * Two-page wizard that creates a new code style plug-in project from the project page's
 * ProjectInfo and the templates page's ProfileConfig. On finish, three operations run in order
 * inside one forked, cancelable container run.
 */
package com.velmetia.templateworkbench.wizard;

import com.velmetia.obf.codestyle.PluginXmlOperation;
import com.velmetia.obf.codestyle.StyleProfileOperation;
import com.velmetia.obf.codestyle.TemplateCopyOperation;
import com.velmetia.metadata.ProfileConfig;
import com.velmetia.metadata.ProjectInfo;
import com.velmetia.obf.wizard.NewProjectPage;
import com.velmetia.obf.wizard.RedefineTemplatesPage;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class NewCodeStyleProjectWizard extends BaseNewWizard {

	private NewProjectPage projectPage;
	private RedefineTemplatesPage codeStylePage;

	private static final String iconPath = "/icons/new-codestyle-project-big.gif";
	
	/**
	 * The banner image is loaded from the templateworkbench plug-in's icons folder.
	 */
	public NewCodeStyleProjectWizard() {
		setDefaultPageImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin(
				"com.velmetia.umllab.templateworkbench", iconPath));
	}
	
	@Override
	public void addPages() {
		super.addPages();
		
		projectPage = new NewProjectPage(getSelection());
		projectPage.setTitle("Create new Code Style project");
		// The templates page is built with a reference to the project page that comes before it.
		codeStylePage = new RedefineTemplatesPage(projectPage);
		
		addPage(projectPage);
		addPage(codeStylePage);
		
	}

	@Override
	public final boolean performFinish() {
		try {
			// Both results are read on the UI thread before forking and are held in final locals
			// for the runnable.
			final ProjectInfo projectInfo = projectPage.createModel();
			final ProfileConfig profileConfig = codeStylePage.createResult();
			
			IRunnableWithProgress op = new IRunnableWithProgress() {
				
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					// The project handle is read only after PluginXmlOperation has run; the style
					// profile and the template copy both act on that project.
					new PluginXmlOperation(projectInfo, profileConfig).run(monitor);
					
					IProject project = projectInfo.getProjectHandle();
					new StyleProfileOperation(profileConfig, project, getShell()).run(monitor);
					new TemplateCopyOperation(profileConfig, project, getHelper()).run(monitor);
				}
			};

			getContainer().run(true, true, op);	
			return true;
		} catch (Exception e) {
			// Failures and cancellation are rethrown unchecked, so finish never returns false.
			throw new RuntimeException("Cannot create project", e);
		}		
	}

}
