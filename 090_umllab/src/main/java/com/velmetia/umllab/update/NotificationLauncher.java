package com.velmetia.umllab.update;

import com.velmetia.umllab.notify.UpdateAvailablePopup;

import org.eclipse.jface.window.Window;
import org.osgi.framework.Version;

/**
 *
 * Shell component that fires the update availability notification.
 *
 */
public class NotificationLauncher {

	/** You cannot create instances of this class */
	private NotificationLauncher() {
		// This utility class cannot be instantiated
	}

	/**
	 * Displays the update notification.
	 * @param latestVersion The version of the most recent product release.
	 * @param currentVersion The version of the current product installation.
	 */
	public static void show(Version latestVersion, Version currentVersion) {
		// the pop-up will fade by default
		boolean fadingEnabled = true;

		// Builds the pop-up from the workbench display, so a workbench must be running and this
		// must run on the UI thread.
		Window content = new UpdateAvailablePopup(latestVersion, currentVersion, fadingEnabled);

		// Returns once the pop-up is shown; it then closes on its own.
		content.open();

	} // show
}
