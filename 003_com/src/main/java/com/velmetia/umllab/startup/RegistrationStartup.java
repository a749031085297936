/*
 * Shows a registration dialog at most once, on an interactive startup outside development mode
 * where a license is present and usable. The prompt is then turned off in the configuration-scope
 * preferences. syncExec waits for the dialog Runnable, so the flag is written only after open
 * returns.
 */
package com.velmetia.umllab.startup;

import com.velmetia.obf.model.License;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.registration.RegistrationDialog;
import com.velmetia.umllab.ui.UmlLabPlugin;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Shows the registration dialog once at startup, if the current license
 * is accepted by the license manager.
 * 
 */
@SuppressWarnings("restriction")
public class RegistrationStartup implements IStartup {

	/**
	 * Read with a default of true; set to false after the first check that finds a license.
	 */
	public static final String SHOW_REGISTRATION_DIALOG_KEY = "com.velmetia.umllab.showRegistrationDialog";
	
	@Override
	public void earlyStartup() {
		if (UmlLabPlugin.isInteractive() && !com.velmetia.uml.messages.UmlLabPlugin.isDevMode()) {
			final Preferences prefs = new ConfigurationScope().getNode("com.velmetia.umllab");
			if(prefs.getBoolean(SHOW_REGISTRATION_DIALOG_KEY, Boolean.TRUE)) {
				LicenseManager lm = com.velmetia.uml.messages.UmlLabPlugin.getInstance().getSharedState();
				License license = lm.getLicense();
				// Without a license the method returns before the flag is cleared, so the check
				// repeats on the next startup.
				if (license == null) {
					return;
				} else if (lm.isUsable(license)) {
					// An unusable license skips the dialog but still clears the flag below.
					UmlLabPlugin.getStandardDisplay().syncExec(
							new Runnable() {
								public void run() {
									// The parent shell comes from the workbench's modal dialog
									// shell provider, fetched on the display thread.
									Shell shell = PlatformUI.getWorkbench()
											.getModalDialogShellProvider()
											.getShell();
									new RegistrationDialog(shell)
											.open();
								}
							});
				}
				prefs.putBoolean(SHOW_REGISTRATION_DIALOG_KEY, Boolean.FALSE);
				try {
					// flush writes the cleared flag to storage; a failed flush is logged and
					// startup continues.
					prefs.flush();
				} catch (BackingStoreException e) {
					UmlLabLogger.getInstance().log("Failed to store registration dialog preferences", new RuntimeException());
				}
			}
		}
	}

}
