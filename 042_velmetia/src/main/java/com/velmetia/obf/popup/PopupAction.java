/*
 * When an update check reports a newer version, this listener shows the update popup;
 * Display.asyncExec queues it on the UI thread and returns at once, so the caller never waits for
 * the popup.
 */
package com.velmetia.obf.popup;

import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.updatecheck.UpdateChecker;
import com.velmetia.umllab.updates.PopupAccessor;
import com.velmetia.obf.workbench.UmlLabPlugin;

import org.osgi.framework.Version;

public class PopupAction implements UpdateChecker.UpdateListener {

	public void onNewerVersion(final Version versionFirstApprovedRelease, final Version versionLatestAvailableRelease) {
		// the popup is shown on the UI thread
		UmlLabPlugin.getDefaultDisplay().asyncExec(new Runnable() {
			public void run() {
				try {
					PopupAccessor.showUpdatePopup(versionFirstApprovedRelease, versionLatestAvailableRelease);
				} catch (Exception e) {
					UmlLabLogger.getInstance().log("Error invoking popup accessor", e, new Object[0]);
				}
			}
		});
	}
}
