/*
 * Single-page wizard that builds a ProfileConfig and copies its templates into an existing
 * project.
 */
package com.velmetia.templateworkbench.wizard;

import com.velmetia.obf.codestyle.TemplateCopyOperation;
import com.velmetia.metadata.ProfileConfig;
import com.velmetia.obf.wizard.RedefineTemplatesPage;
import com.velmetia.obf.wizard.RedefineTemplatesPage.StyleSource;

import org.eclipse.core.resources.IProject;

public class CodeStyleProfileWizard extends BaseNewWizard {

	private final IProject project;
	private final StyleSource source;
	private RedefineTemplatesPage codeStylePage;
	
	public CodeStyleProfileWizard(IProject project, StyleSource source) {
		this.project = project;
		this.source = source;
	}

	@Override
	public void addPages() {
		super.addPages();
		codeStylePage = new RedefineTemplatesPage(source);
		addPage(codeStylePage);
	}

	@Override
	public boolean performFinish() {
		// The page result is read on the UI thread, before the operation is forked.
		ProfileConfig config = codeStylePage.createResult();

		try {
			TemplateCopyOperation operation = new TemplateCopyOperation(config, project, getHelper());
			// Runs forked and cancelable; any failure, including cancellation, is rethrown
			// unchecked, so this method never returns false.
			getContainer().run(true, true, operation);
			
			return true;
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * No help context is given.
	 */
	protected String getHelpId() {
		return null;
	}	
	
}
