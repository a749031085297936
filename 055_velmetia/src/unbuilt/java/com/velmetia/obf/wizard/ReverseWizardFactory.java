/*
 * Replaces the default new-diagram handler and result with reverse-engineering ones when the Code
 * Style feature is on; each override otherwise defers to super. The handler keeps state across
 * calls. createPage stores the diagram page, and listPages builds the contents page from it unless
 * a preset selection was given. buildResult then joins the page's target options with the chosen
 * resources. The feature flag is read on every call, not cached.
 */
package com.velmetia.obf.wizard;

import com.velmetia.obf.codestyle.CodestylePriorityInfoPage;
import com.velmetia.obf.codestyle.ContentsPage;
import com.velmetia.obf.codestyle.ContentsPage.SelectionModel;
import com.velmetia.obf.codestyle.DiagramCreationPage;
import com.velmetia.obf.config.Features;
import com.velmetia.obf.commands.CreateModelAndClassDiagramOperation.Parameters;
import com.velmetia.obf.reverse.diagram.CreateModelCommand;
import com.velmetia.obf.reverse.diagram.CreateModelCommand.ReverseMode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;

public class ReverseWizardFactory extends WizardFactory {

	public class ReverseWizardPageFactory extends WizardHandler {

		private DiagramCreationPage modelPage;
		private ContentsPage selectionPage;
		private SelectionModel selection;

		public ReverseWizardPageFactory() {
			// Qualified superclass construction supplies the enclosing factory instance that the
			// inner WizardHandler superclass requires.
			ReverseWizardFactory.this.super();
		}

		@Override
		public IWizardPage createPage(String kitId,
				IStructuredSelection selection) {
			
			// buildResult dereferences modelPage, so this must have run with the feature on
			// before finish.
			if (!Features.instance().isCodestyleEnabled()) {
				return super.createPage(kitId, selection);
			}
			
			modelPage = new DiagramCreationPage(kitId);
			return modelPage;
		}

		@Override
		public List<IWizardPage> listPages(NewDiagramWizard context) {
			
			if (!Features.instance().isCodestyleEnabled()) {
				return super.listPages(context);
			}
			
			List<IWizardPage> pages = new ArrayList<IWizardPage>();
			
			// A preset from setSelection suppresses the contents page. The info page is added in
			// both cases.
			if (selection == null) {
				// The model page from createPage is handed in here, so createPage must run before
				// listPages.
				selectionPage = new ContentsPage(context.getSelection(), true, modelPage);
				pages.add(selectionPage);
			}
			
			CodestylePriorityInfoPage codePage = new CodestylePriorityInfoPage(context);
			pages.add(codePage);
			
			return pages;
		}

		@Override
		public void reset(NewDiagramWizard context) {
			
			if (!Features.instance().isCodestyleEnabled()) {
				super.reset(context);
				return;
			}
			
			// selectionPage is null when a preset was used or listPages has not run, and then
			// nothing is expanded.
			if (selectionPage != null) {
				// Expands the first element of the context selection by one level.
				selectionPage.getTreeViewer().expandToLevel(context.getSelection().getFirstElement(), 1);
			}
		}

		@Override
		public Parameters buildResult(IFile file) {
			if (!Features.instance().isCodestyleEnabled()) {
				return super.buildResult(file);
			}
			
			SelectionModel selectionModel = resolveSelection();
			DiagramCreationPage.DiagramTarget options = modelPage.createDiagramTarget();
			
			ReverseMode mode = options.getMode();
			IPath folder = options.getFolderPath();
			IFile targetFile = options.getFile();
			// Immediate resources go in as the selected items and background resources as the
			// excluded ones. The final false flag differs from makeResult's true.
			List selectedItems = selectionModel.getImmediateResources();
			List excludedItems = selectionModel.getBackgroundResources();
			
			return new CreateModelCommand.Config(file, mode, folder, targetFile,
					selectedItems, excludedItems, false);
		}

		/**
		 * A preset selection wins. Otherwise selectionPage must exist, which means listPages ran
		 * without a preset.
		 */
		private SelectionModel resolveSelection() {
			if (selection != null) {return selection;}
			SelectionModel buildSelection = selectionPage.buildSelection();
			return buildSelection;
		}

		/**
		 * Must be called before listPages to skip the contents page; a null value restores the
		 * default behaviour.
		 */
		public void setSelection(SelectionModel selection) {
			this.selection = selection;
			
		}
		
	}
	@Override
	public WizardHandler newHandler() {
		
		if (!Features.instance().isCodestyleEnabled()) {
			return super.newHandler();
		}
		
		return new ReverseWizardPageFactory();
	}
	
	@Override
	public Parameters makeResult(IFile file, IFile tempFile) {
		if (!Features.instance().isCodestyleEnabled()) {
			return super.makeResult(file, tempFile);
		}
		
		// Builds a config from only the file, the temp file and a true flag, unlike the fuller
		// config built in buildResult.
		return new CreateModelCommand.Config(file, tempFile, true);

	}
}
