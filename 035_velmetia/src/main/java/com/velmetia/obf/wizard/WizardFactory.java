/*
 * Gives the new-diagram wizard its file page and turns the chosen diagram and model files into
 * Parameters for creating a model and class diagram. A WizardHandler keeps the page it creates so
 * that buildResult can later read the model file from it. makeResult builds the same Parameters
 * directly from two files, without a page.
 */
package com.velmetia.obf.wizard;

import com.velmetia.obf.commands.CreateModelAndClassDiagramOperation.Parameters;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;

public class WizardFactory {
	public class WizardHandler {

		/**
		 * Set only by createPage and read later by buildResult.
		 */
		private DiagramFilePage wizardPage;

		public IWizardPage createPage(String umlDiagramName, IStructuredSelection selection) {
			wizardPage = new DiagramFilePage(selection);
			return wizardPage;
		}

		public List<IWizardPage> listPages(NewDiagramWizard wizard) {
			return Collections.emptyList();
		}

		/**
		 * Combines the given diagram file with the model file chosen on the wizard page.
		 */
		public Parameters buildResult(IFile diagramResource) {
			// createPage must run before this call, because wizardPage is null until then.
			IFile modelResource = wizardPage.getFile();
			return new Parameters(diagramResource, modelResource);
		}

		public void reset(NewDiagramWizard wizard) {
		}

	}

	public WizardHandler newHandler() {
		return new WizardHandler();
	}

	public Parameters makeResult(IFile diagramResource, IFile modelResource) {
		return new Parameters(diagramResource, modelResource);
	}
}
