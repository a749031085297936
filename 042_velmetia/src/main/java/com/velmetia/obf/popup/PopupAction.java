package com.velmetia.obf.popup;

import com.velmetia.obf.logging.StatusLogger;
import com.velmetia.umllab.update.UpdateChecker;
import com.velmetia.umllab.updates.PopupAccessor;
import com.velmetia.obf.workbench.UmlLabPlugin;

import org.osgi.framework.Version;

/**
 * Listener that shows the update popup when a newer version is reported.
 */
public class PopupAction implements UpdateChecker.UpdateListener {

	public void onNewerVersion(final Version versionFirstApprovedRelease, final Version versionLatestAvailableRelease) {
		// the popup is shown on the UI thread
		UmlLabPlugin.getDefaultDisplay().asyncExec(new Runnable() {
			public void run() {
				try {
					PopupAccessor.showUpdatePopup(versionFirstApprovedRelease, versionLatestAvailableRelease);
				} catch (Exception e) {
					StatusLogger.getInstance().logError("Error invoking popup accessor", e, new Object[0]);
				}
			}
		});
	}
}
