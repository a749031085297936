/*
 * Two-page wizard that creates a language template project from a ProjectInfo and a LanguageInfo.
 * On finish, the project initializer and then the template file operation run inside one forked,
 * cancelable container run. Any exception is wrapped with the message "Cannot create project".
 */
package com.velmetia.templateworkbench.wizard;

import com.velmetia.obf.codestyle.TemplateFilesOperation;
import com.velmetia.obf.codestyle.TemplateProjectInitializer;
import com.velmetia.metadata.LanguageInfo;
import com.velmetia.metadata.ProjectInfo;
import com.velmetia.obf.wizard.NewLanguagePage;
import com.velmetia.obf.wizard.NewProjectPage;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class NewLanguageProjectWizard extends BaseNewWizard {

	private NewProjectPage projectPage;
	private NewLanguagePage languagePage;

	private static final String iconPath = "/icons/new-language-project-big.gif";

	/**
	 * The banner image is loaded from the templateworkbench plug-in's icons folder.
	 */
	public NewLanguageProjectWizard() {
		setDefaultPageImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin(
				"com.velmetia.umllab.templateworkbench", iconPath));
	}

	@Override
	public void addPages() {
		super.addPages();

		projectPage = new NewProjectPage(getSelection());
		projectPage.setTitle("Create new language project");
		// The language page is built with a reference to the project page that comes before it.
		languagePage = new NewLanguagePage(projectPage);

		addPage(projectPage);
		addPage(languagePage);
	}

	@Override
	public boolean performFinish() {
		try {
			// Both models are taken on the UI thread before the work is forked.
			final ProjectInfo projectInfo = projectPage.createModel();
			final LanguageInfo languageInfo = languagePage.createResult();
			
			IRunnableWithProgress op = new IRunnableWithProgress() {
				
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					// The initializer runs before the file operation in the same runnable, so an
					// exception from it skips the second step.
					new TemplateProjectInitializer(projectInfo, languageInfo).run(monitor);
					new TemplateFilesOperation(projectInfo, languageInfo).run(monitor);
				}
			};

			// Cancelling or failing surfaces as a RuntimeException, so finish never returns false.
			getContainer().run(true, true, op);
			return true;
		} catch (Exception e) {
			throw new RuntimeException("Cannot create project",e);
		}
	}

	@Override
	public boolean canFinish() {
	    // Finish is allowed once both pages are complete: a valid project and language name.
	    if (projectPage.isPageComplete() && languagePage.isPageComplete()){
	         return true;
	    }
	    return false;
	}
}
