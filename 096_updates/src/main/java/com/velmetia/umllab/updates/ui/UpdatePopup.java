/*
 * Notification popup, shown on the workbench display, that tells the user a newer version is
 * available. createContentArea fills one label from a format template with two slots, and both
 * versions are cut to major.minor.micro.
 */
package com.velmetia.umllab.updates.ui;

import org.eclipse.jface.notifications.AbstractNotificationPopup;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Version;

@SuppressWarnings("restriction")
public class UpdatePopup extends AbstractNotificationPopup {
	
	private final Version availableVersion;
	private final Version currentVersion;

	public UpdatePopup(Version availableVersion, Version currentVersion, boolean fadingEnabled) {
		super(PlatformUI.getWorkbench().getDisplay());
		setFadingEnabled(fadingEnabled);
		// The delay is in milliseconds, so the popup closes itself after 30 seconds.
		setDelayClose(30000L);
		this.availableVersion = availableVersion;
		this.currentVersion = currentVersion;
	}
	
	@Override
	protected void createContentArea(Composite parent) {
		// The first %s gets the available version and the second gets the current one, matching
		// the order of the template's sentences.
		String description = String.format(getDescription(),
				toSimpleVersionString(availableVersion), toSimpleVersionString(currentVersion));
		Label descriptionLabel = new Label(parent, SWT.NO_FOCUS);

		descriptionLabel.setText(description);
	}
	
	/**
	 * Drops any qualifier, so 1.2.3.beta renders as 1.2.3.
	 */
	private String toSimpleVersionString(Version version) {
		StringBuffer result = new StringBuffer();
		result.append(version.getMajor());
		result.append(".");
		result.append(version.getMinor());
		result.append(".");
		result.append(version.getMicro());
		
		return result.toString();
	}

	@Override
	protected String getPopupShellTitle() {
		return "UML Lab Update Notification";
	}
	
	private String getDescription() {
		return "UML Lab %s is available. Your version is %s.\nPlease perform an update to get the current release.";
	}
}
