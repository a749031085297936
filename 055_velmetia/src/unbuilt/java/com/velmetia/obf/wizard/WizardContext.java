/*
 * Getters through which wizard pages reach the workbench selection, the page selection model, the
 * diagram target options and the project adapter.
 */
package com.velmetia.obf.wizard;

import com.velmetia.obf.codestyle.ContentsPage.SelectionModel;
import com.velmetia.obf.codestyle.DiagramCreationPage.DiagramTarget;
import com.velmetia.obf.wizard.ModelFileCreationPage.ModelFileProvider;

import org.eclipse.jface.viewers.IStructuredSelection;

public interface WizardContext {

	IStructuredSelection selection();

	SelectionModel pageSelection();

	DiagramTarget sourceOptions();

	ModelFileProvider projectAdapter();
}
