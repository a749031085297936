/*
 * Example installer wizard whose finish step also works without a container: when none is set and
 * an active shell exists, it builds a WizardDialog around itself for the run and closes it
 * afterwards.
 */
package com.velmetia.help.wizard;

import com.velmetia.obf.ui.DisplayUtil;

import org.eclipse.emf.common.ui.wizard.ExampleInstallerWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;

public class HelpWizard extends ExampleInstallerWizard {

	public HelpWizard() {
		super();
	}

	@Override
	public boolean performFinish() {
		if(getContainer()==null) {			
			Display display = DisplayUtil.getStandardDisplay();
			if(display!=null) {
				if(display.getActiveShell()!=null) {
					WizardDialog dialog = new WizardDialog(display.getActiveShell(), this);
					dialog.create();
					try {
						return super.performFinish();
					} finally {
						dialog.close();
					}
				}
			}
		}
		return super.performFinish();
	}

}
