/*
 * Reacts to an update check that reports a newer version by scheduling the update popup
 * asynchronously on the standard display's thread, and logs any exception the popup throws instead
 * of passing it on.
 */
package com.velmetia.obf.update;

import com.velmetia.logging.UmlLabLogger;
import com.velmetia.umllab.ui.UmlLabPlugin;
import com.velmetia.obf.updatecheck.UpdateChecker;
import com.velmetia.umllab.updates.PopupAccessor;

import org.osgi.framework.Version;

public class PopupUpdateListener implements UpdateChecker.UpdateListener {

	public void onNewerVersion(final Version oldVersion, final Version newVersion) {
		UmlLabPlugin.getStandardDisplay().asyncExec(new Runnable() {

			public void run() {
				try {
					PopupAccessor.showUpdatePopup(oldVersion, newVersion);
				} catch (Exception e) {
					UmlLabLogger.getInstance().log("Error invoking popup accessor", e);
				}
			}

		});
	}
}
