package com.velmetia.obf.wizard;

import com.velmetia.obf.base.ReverseContext;
import com.velmetia.obf.base.ReverseWizardBase;
import com.velmetia.obf.codestyle.CodestylePriorityInfoPage;
import com.velmetia.obf.codestyle.ContentsPage;
import com.velmetia.obf.codestyle.ContentsPage.SelectionModel;
import com.velmetia.obf.codestyle.DiagramCreationPage;
import com.velmetia.obf.config.Features;
import com.velmetia.obf.engine.Reverser.ReverseResult;
import com.velmetia.obf.operation.ResourceModeHolder.DiagramMode;
import com.velmetia.obf.operation.ResourceModeHolder.ReverseOperation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * Every override falls back to the base behaviour while the code-style feature is off. The flag is
 * read anew on each call.
 */
public class ReverseWizardFactory extends ReverseWizardBase {

	public class ReverseWizardPageFactory extends PageFactory {

		private DiagramCreationPage modelPage;
		private ContentsPage selectionPage;
		private SelectionModel selection;

		public ReverseWizardPageFactory() {
			super(ReverseWizardFactory.this);
		}

		@Override
		public IWizardPage createPage(String kitId,
				IStructuredSelection selection) {
			
			// createResult dereferences modelPage, so this must have run with the feature on
			// before finish.
			if (!Features.instance().isCodestyleEnabled()) {
				return super.createPage(kitId, selection);
			}
			
			modelPage = new DiagramCreationPage(kitId);
			return modelPage;
		}

		@Override
		public List<IWizardPage> createPages(ReverseContext context) {
			
			if (!Features.instance().isCodestyleEnabled()) {
				return super.createPages(context);
			}
			
			List<IWizardPage> pages = new ArrayList<IWizardPage>();
			
			// A selection preset through setSelection skips the contents page, and that selection
			// is used at finish.
			if (selection == null) {
				// The model page from createPage is handed in here, so createPage must run before
				// createPages.
				selectionPage = new ContentsPage(context.selection(), true, modelPage);
				pages.add(selectionPage);
			}
			
			CodestylePriorityInfoPage codePage = new CodestylePriorityInfoPage(context);
			pages.add(codePage);
			
			return pages;
		}

		@Override
		public void expandSelection(ReverseContext context) {
			
			if (!Features.instance().isCodestyleEnabled()) {
				super.expandSelection(context);
				return;
			}
			
			// selectionPage stays null when a preset selection skipped it.
			if (selectionPage != null) {
				selectionPage.getTreeViewer().expandToLevel(context.selection().getFirstElement(), 1);
			}
		}

		@Override
		public ReverseResult createResult(IFile file) {
			if (!Features.instance().isCodestyleEnabled()) {
				return super.createResult(file);
			}
			
			SelectionModel selectionModel = resolveSelection();
			DiagramCreationPage.DiagramTarget options = modelPage.createDiagramTarget();
			
			DiagramMode mode = options.getMode();
			IPath folder = options.getFolderPath();
			IFile targetFile = options.getFile();
			List selectedItems = selectionModel.getSelectedItems();
			List excludedItems = selectionModel.getExcludedItems();
			
			return new ReverseOperation(file, mode, folder, targetFile,
					selectedItems, excludedItems, false);
		}

		/**
		 * A preset selection wins. Otherwise selectionPage must exist, which means createPages ran
		 * without a preset.
		 */
		private SelectionModel resolveSelection() {
			if (selection != null) {return selection;}
			SelectionModel buildSelection = selectionPage.buildSelection();
			return buildSelection;
		}

		public void setSelection(SelectionModel selection) {
			this.selection = selection;
			
		}
		
	}
	@Override
	public PageFactory createPageFactory() {
		
		if (!Features.instance().isCodestyleEnabled()) {
			return super.createPageFactory();
		}
		
		return new ReverseWizardPageFactory();
	}
	
	@Override
	public ReverseResult createOperation(IFile file, IFile tempFile) {
		if (!Features.instance().isCodestyleEnabled()) {
			return super.createOperation(file, tempFile);
		}
		
		return new ReverseOperation(file, tempFile, true);

	}
}
