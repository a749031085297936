/*
 * Gives wizard code one view of the workbench selection, the code style selection provider, the
 * diagram target and the model file provider.
 */
package com.velmetia.obf.wizard;

import com.velmetia.obf.wizard.ModelFileCreationPage.ModelFileProvider;
import com.velmetia.diagram.wizard.DiagramCreationPage.DiagramTarget;
import com.velmetia.diagram.wizard.ReverseEngineerPage.SelectionProvider;

import org.eclipse.jface.viewers.IStructuredSelection;

public interface ReverseContext {
	IStructuredSelection getSelection();

	SelectionProvider getCodeStyle();

	DiagramTarget getPriorityConfig();

	ModelFileProvider getModelContext();

}
