/*
 * Stand-in for the maker's commons library (de.ixveza.platform.commons), which no registry
 * serves: the members that the analytics code calls.
 */
package de.ixveza.platform.commons;

import java.io.File;

public class OSUtils {

	/** An application that keeps data in the user's data directories. */
	public interface Application {

		String getApplicationName();

		String getLocalDataDirectoryPropertyKey();

		String getRoamingDataDirectoryPropertyKey();
	}

	/**
	 * The directory named by the application's roaming-data system property, else the folder
	 * {@code .<application name>} in the user's home directory.
	 */
	public static File getDefaultRoamingDataDirectory(Application application) {
		String configured = System.getProperty(application.getRoamingDataDirectoryPropertyKey());
		if (configured != null && !configured.isEmpty()) {
			return new File(configured);
		}
		return new File(System.getProperty("user.home"), "." + application.getApplicationName());
	}
}
