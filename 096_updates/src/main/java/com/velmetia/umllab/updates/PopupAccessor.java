/*
 * Static entry point that builds an update notification popup, with fading enabled, and opens it.
 */
package com.velmetia.umllab.updates;

import com.velmetia.umllab.updates.ui.UpdatePopup;

import org.eclipse.jface.window.Window;
import org.osgi.framework.Version;

public class PopupAccessor {

	public static void showUpdatePopup(Version availableVersion, Version currentVersion) {
		Window popup = new UpdatePopup(availableVersion, currentVersion, true);
		popup.open();
	}
}
