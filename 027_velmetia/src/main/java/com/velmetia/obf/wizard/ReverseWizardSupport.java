/*
 * Extends WizardFactory with a page flow for creating a model by reverse engineering, switched on
 * by ReversePlugin's roundtrip feature flag. Every override reads the flag itself and, when it is
 * off, falls through to the superclass. With the flag on, PageFlow's createPage builds the
 * DiagramCreationPage, listPages adds the code style page unless a style was overridden and then
 * adds the priority info page, and buildResult combines the diagram target with the chosen style's
 * resources into a CreateModelCommand config. The calls must come in that order, since later ones
 * read pages made by earlier ones.
 */
package com.velmetia.obf.wizard;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.reverse.diagram.CreateModelCommand;
import com.velmetia.obf.reverse.diagram.CreateModelCommand.ReverseMode;
import com.velmetia.obf.commands.CreateModelAndClassDiagramOperation.Parameters;
import com.velmetia.diagram.wizard.CodestylePriorityInfoPage;
import com.velmetia.diagram.wizard.DiagramCreationPage;
import com.velmetia.diagram.wizard.DiagramCreationPage.DiagramTarget;
import com.velmetia.diagram.wizard.ReverseEngineerPage;
import com.velmetia.diagram.wizard.ReverseEngineerPage.SelectionProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;

public class ReverseWizardSupport extends WizardFactory {

	public class PageFlow extends WizardFactory.WizardHandler {

		private DiagramCreationPage priorityPage;
		private ReverseEngineerPage codeStylePage;
		/**
		 * When set before listPages, the code style page is never built and this provider supplies
		 * the resources in buildResult.
		 */
		private SelectionProvider overriddenStyle;

		public PageFlow() {
			// WizardHandler is an inner class of WizardFactory, so the superclass constructor is
			// bound explicitly to this enclosing ReverseWizardSupport.
			ReverseWizardSupport.this.super();
		}

		@Override
		public IWizardPage createPage(String initValue, IStructuredSelection initialSelection) {
			boolean usePriorities = ReversePlugin.getInstance().isRoundtripFeatureEnabled();
			if (!usePriorities) {
				return super.createPage(initValue, initialSelection);
			}
			// Kept for buildResult, which reads the diagram target from it, so this must
			// run before that method.
			priorityPage = new DiagramCreationPage(initValue);
			return priorityPage;

		}

		@Override
		public List<IWizardPage> listPages(NewDiagramWizard ctx) {
			boolean usePriorities = ReversePlugin.getInstance().isRoundtripFeatureEnabled();
			if (!usePriorities) {
				return super.listPages(ctx);
			}
			List<IWizardPage> pages = new ArrayList<IWizardPage>();
			// Set up code style selection page
			if (overriddenStyle == null) {
				// priorityPage is passed in as built by createPage; it is still null if createPage
				// has not run.
				codeStylePage = new ReverseEngineerPage(ctx.getSelection(), true, priorityPage);
				pages.add(codeStylePage);
			}
			pages.add(new CodestylePriorityInfoPage(ctx));
			return pages;
		}

		@Override
		public void reset(NewDiagramWizard ctx) {
			boolean usePriorities = ReversePlugin.getInstance().isRoundtripFeatureEnabled();
			if (!usePriorities) {
				super.reset(ctx);
				return;
			}
			// codeStylePage stays null when a style was overridden, so there is then nothing to
			// expand.
			if (codeStylePage != null) {
				CheckboxTreeViewer treeViewer = codeStylePage.getTreeViewer();
				treeViewer.expandToLevel(ctx.getSelection().getFirstElement(), 1);
			}
		}

		@Override
		public Parameters buildResult(IFile inputFile) {
			boolean usePriorities = ReversePlugin.getInstance().isRoundtripFeatureEnabled();
			if (!usePriorities) {
				return super.buildResult(inputFile);
			}
			SelectionProvider cStyle = currentStyle();
			DiagramTarget diagramInfo = priorityPage.createTarget();
			ReverseMode mode = diagramInfo.getMode();
			IPath inFolderPath = diagramInfo.getPath();
			IFile diagramFile = diagramInfo.getFile();
			List resources = cStyle.getImmediateResources();
			List bgResources = cStyle.getBackgroundResources();
			// The trailing false differs from the true that makeResult passes for its two-file
			// config.
			return new CreateModelCommand.Config(inputFile, mode, inFolderPath, diagramFile, resources, bgResources, false);
		}

		private SelectionProvider currentStyle() {
			if (overriddenStyle != null) {
				return overriddenStyle;
			}
			// Requires listPages to have built the style page; otherwise codeStylePage is null
			// here.
			return codeStylePage.getSelectionProvider();
		}

		public void setOverriddenStyle(SelectionProvider cStyle) {
			this.overriddenStyle = cStyle;
		}

	}

	@Override
	public WizardHandler newHandler() {
		boolean usePriorities = ReversePlugin.getInstance().isRoundtripFeatureEnabled();
		if (!usePriorities) {
			return super.newHandler();
		}
		return new PageFlow();
	}

	@Override
	public Parameters makeResult(IFile inputFile, IFile target) {
		boolean usePriorities = ReversePlugin.getInstance().isRoundtripFeatureEnabled();
		if (!usePriorities) {
			return super.makeResult(inputFile, target);
		}
		return new CreateModelCommand.Config(inputFile, target, true);
	}
}
