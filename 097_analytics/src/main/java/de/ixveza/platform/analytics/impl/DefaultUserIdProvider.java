/*
 * Supplies the analytics user identifier from the Launcher application's roaming data directory,
 * loading a stored value or creating one when none is found, and keeps it for later calls; no
 * email is ever provided.
 */
package de.ixveza.platform.analytics.impl;

import de.ixveza.platform.analytics.UserIdProvider;
import de.ixveza.platform.commons.CidUtils;
import de.ixveza.platform.commons.OSUtils;

import java.io.File;

public class DefaultUserIdProvider implements UserIdProvider {

	private static final OSUtils.Application LAUNCHER_APP = new OSUtils.Application(){
		public String getApplicationName() {
			return "Launcher";
		}
		public String getLocalDataDirectoryPropertyKey() {
			return "launcher.localDataDirectory";
		}
		public String getRoamingDataDirectoryPropertyKey() {
			return "launcher.roamingDataDirectory";
		}
	};

	private String userId;

	public String localUserIdentifier() {
		// A null or empty value counts as absent, so a failed load falls through to creation, and
		// the lookup repeats on later calls until a non-empty value is held.
		if (!userIdPresent()) {
			File roamingDataDirectory = OSUtils.getDefaultRoamingDataDirectory(LAUNCHER_APP);
			this.userId = CidUtils.loadGoogleAnalyticsCid(roamingDataDirectory);
			if (!userIdPresent()) {
				this.userId = CidUtils.safeCreateCid(roamingDataDirectory);
			}
		}
		return this.userId;
	}

	private boolean userIdPresent() {
		return !(this.userId == null || "".equals(this.userId));
	}

	public String localUserEmail() {
		return null;
	}

}
