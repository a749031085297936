package com.velmetia.codegen.ui.core;

import com.velmetia.obf.codegen.CodeOnSaveHandler;
import com.velmetia.umllab.ui.UmlLabPlugin;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;

/**
   This class prompts the user (at the first save of a model) to enable automatic code generation on save.
 */
public class FirstSavePrompt implements CodeOnSaveHandler.CodeOnSaveListener
{

	/**
	 This method prompts the user to enable automatic code generation on save.
	 */
	public void onCodeOnSave() {
		// Sessions that are not interactive get no dialog and no stored answer, so the prompt can
		// appear again in a later interactive session.
		if (!UmlLabPlugin.isInteractive()) {
			return;
		}

		final IPreferenceStore store = com.velmetia.obf.workbench.UmlLabPlugin.getInstance().getPreferenceStore();
		// This flag is set only after the user picks one of the two buttons. Closing the dialog
		// any other way leaves it unset, so the prompt returns at the next save.
		if (store.getBoolean("com.velmetia.umllab.dontshow.generateCodeOnSave")) {
			// Don't show this dialog again. User has enabled/disabled automatic code generation explicitly.
			return;
		}

		final String message;

		final String GENERATE_ON_SAVE = "com.velmetia.codegen.common.GenerateCodeOnSave";
		final String title = "Generate Code on Save";
		message = "You have saved a model in UML Lab for the first time.\n\nTo keep your source code synchronized with the model, we suggest generating code automatically on save.\n\nYou can generate code manually at any time via 'UML Lab > Code Generation > Generate Code'.\n\nTo modify your choice, adjust the corresponding setting in 'Window > Preferences > UML Lab > Code Generator', or locally on the model's property page.";

		final String[] buttonLabels = new String[] {
				"Always Generate Code on Save",
				"Never Generate Code on Save"
			};

		final int dialogType = MessageDialog.QUESTION;
		
		// syncExec blocks the saving thread until the user has answered, so both preferences are
		// written before this method returns.
		UmlLabPlugin.getStandardDisplay().syncExec(new Runnable() {
			// Need to run this code in the UI thread.
			@Override
			public void run() {

				Shell shell = UmlLabPlugin.findActiveShell();
					MessageDialog dialog = new MessageDialog(shell, title, null, message,
							dialogType, buttonLabels, 0);
				int returnValue = dialog.open();

				// The generate flag goes to the same instance-scope node that CodeGenPlugin's
				// scoped store and the preference page read. The don't-show flag goes to
				// the UML Lab UI plugin store.
				IEclipsePreferences prefs = new InstanceScope().getNode("com.velmetia.codegen.common");
				
				// Return values are button indexes. Any other value writes nothing, which leaves
				// the prompt active.
				switch (returnValue) {
				case 0:
					prefs.putBoolean(GENERATE_ON_SAVE, true);
					store.setValue("com.velmetia.umllab.dontshow.generateCodeOnSave", true);
					break;
				case 1:
					prefs.putBoolean(GENERATE_ON_SAVE, false);
					store.setValue("com.velmetia.umllab.dontshow.generateCodeOnSave", true);
					break;
				}
				
			}
		});

	}

}
