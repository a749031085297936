/*
 * Opens the reverse engineering wizard for the one file taken from the current selection, in a
 * dialog parented to the active shell. When the selection yields no file, the command does
 * nothing, and it returns null in both cases.
 */
package com.velmetia.obf.handlers;

import com.velmetia.codegen.ui.handlers.SelectionUtil;
import com.velmetia.obf.wizard.ReverseEngineeringWizard;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenWizardHandler extends AbstractHandler implements IHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IFile file = SelectionUtil.getSelectedFile(event);
		if (file != null) {
			ReverseEngineeringWizard wizard = new ReverseEngineeringWizard(file);
			new WizardDialog(HandlerUtil.getActiveShell(event), wizard).open();
		}

		return null;
	}
}
