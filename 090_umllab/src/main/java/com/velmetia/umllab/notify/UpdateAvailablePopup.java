/*
 * Shows a workbench notification popup telling the user that a newer release is available. The
 * constructor binds the popup to the workbench display and sets fading and a 30-second auto-close,
 * and createContentArea puts the message text into a single label.
 */
package com.velmetia.umllab.notify;

import org.eclipse.jface.notifications.AbstractNotificationPopup;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Version;

public class UpdateAvailablePopup extends AbstractNotificationPopup {

	private final Version latestVersion;
	private final Version currentVersion;
	
	public UpdateAvailablePopup(Version latestVersion, Version currentVersion, boolean fadingEnabled) {
		super(PlatformUI.getWorkbench().getDisplay());
		
		setFadingEnabled(fadingEnabled);
		setDelayClose(30000L); // close after 30 seconds
		
		this.latestVersion = latestVersion;
		this.currentVersion = currentVersion;
	}
	
	@Override
	protected void createContentArea(Composite parent) {
		
        // The order of arguments matters: the first %s in the description takes the latest version
        // and the second takes the installed one.
        String body = String.format(getDescription(), formatVersion(latestVersion), formatVersion(currentVersion));
        
        // Now create UI
        Label label = new Label(parent, SWT.NO_FOCUS);
        label.setText(body);
	}

	
	
	// ##### Helper methods #####
	
	
	private String formatVersion(Version version) {
		// Only major, minor and micro are kept, so a version such as 2.1.0.qualifier is shown as
		// "2.1.0".
		StringBuilder sb = new StringBuilder();
		sb.append(version.getMajor());
		sb.append(".");
		sb.append(version.getMinor());
		sb.append(".");
		sb.append(version.getMicro());
		return sb.toString();
	}
	
	@Override
	protected String getPopupShellTitle() {
		return "UML Lab Update Notification";
	}
	
	private String getDescription() {
		return "UML Lab %s is available. Your version is %s.\n" +
				"Please perform an update to get the current release.";
	}
}
