package com.velmetia.umllab.update;

import com.velmetia.obf.license.LicenseInfo;
import com.velmetia.obf.licenseerror.LicenseException;
import com.velmetia.logging.LogMessage;
import com.velmetia.obf.logging.Logger2;
import com.velmetia.obf.logging.StatusLogger;
import com.velmetia.obf.model.Document2;
import com.velmetia.plugin.UmlLabPlugin;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Checks for new versions of UML Lab and notifies the user.
 */
public class UpdateChecker {
	private static final String ECLIPSE_RCP_FEATURE = "org.eclipse.rcp";

	public interface UpdateListener {
		void onNewerVersion(Version newerVersion, Version currentlyInstalled);
	}

	/**
	 * Reads the installed versions, fetches the changelog and reports a newer release. Both
	 * preference markers are written before the download, so they change even when the fetch
	 * fails.
	 */
	public void checkForUpdates() {
		Map<String, IBundleGroup> ids = findBundleGroups(UML_LAB_BUNDLE_GROUP_NAME, ECLIPSE_RCP_FEATURE);
		Version currentlyInstalled = findVersion(UML_LAB_BUNDLE_GROUP_NAME, ids);
		Version eclipseVersion = findVersion(ECLIPSE_RCP_FEATURE, ids);

		LicenseInfo activeLicense = null;
		try {
			// Without a license the value stays null, and the changelog URL then reports the
			// edition as "null".
			activeLicense = UmlLabPlugin.getInstance().getDefaultHelper().getLicenseInfo(OBF_FEATURE_ID);
		} catch (LicenseException e1) {

		}
		boolean someDiagramEverOpened = checkAndMarkDiagramOpened();
		// A second call in the same week passes false here.
		boolean firstTimeInWeek = markWeekChecked(LAST_UPDATE_CHECK_WEEK_KEY);
		UpdateChangelogIntro introPage = new UpdateChangelogIntro(currentlyInstalled, eclipseVersion, activeLicense,
				someDiagramEverOpened, firstTimeInWeek);
		List<Document2> releases = introPage.getReleases();
		// No URL, no network or a parse failure all end here without a notification.
		if (releases == null || releases.isEmpty()) {
			return;
		}

		// The first release in the list is taken as the latest one.
		Document2 latestRelease = releases.get(0);
		// An unparseable title gives 0.0.0, which is never newer, so nothing is reported.
		Version latestVersion = parseVersion(latestRelease.getTitle());
		if (latestVersion.compareTo(currentlyInstalled) <= 0) {
			// Current version is up to date.
			return;
		}

		// A later version is available.
		UpdateListener updateListener = UmlLabPlugin.getInstance().getUpdateNotificationFrontend();
		// When no frontend is registered, the update is only logged as a warning.
		if (updateListener != null) {
			updateListener.onNewerVersion(latestVersion, currentlyInstalled);
		} else {
			String message = MessageFormat
					.format("A new version ''{0}'' of UML Lab is available. "
							+ "The current version is ''{1}''. Please update.", latestVersion, currentlyInstalled);
			Logger2.getInstance().log(LogMessage.Severity.WARNING, message);
		}
	}

	/**
	 * Never returns null. A missing feature yields 0.0.0 and an error log entry. Only the UML Lab
	 * id falls back to its bundle version.
	 */
	private Version findVersion(String id, Map<String, IBundleGroup> groups) {
		Version version;
		IBundleGroup bundleGroup = groups.get(id);
		if (bundleGroup != null) {
			Version parsedVersion = parseVersion(bundleGroup.getVersion());
			if (parsedVersion != null) {
				version = parsedVersion;
			} else {
				version = Version.emptyVersion;
				String message = "UML Lab is unable to retrieve version information of feature '" + id + "'";
				String string = message;
				Logger2.getInstance().log(LogMessage.Severity.ERROR, string);
			}
		} else {
			if (UML_LAB_BUNDLE_GROUP_NAME.equals(id)) {
				Bundle bundle = Platform.getBundle(UML_LAB_BUNDLE_GROUP_NAME);
				if (bundle != null) {
					version = bundle.getVersion();
				} else {
					version = null;
				}
			} else {
				version = null;
			}
			if (version == null) {
				version = Version.emptyVersion;
				String message = "Feature '" + id + "' is not installed but expected by UML Lab";
				String string = message;
				Logger2.getInstance().log(LogMessage.Severity.ERROR, string);
			}
		}
		return version;
	}

	/**
	 * Returns a Map of IBundleGroup objects matching one of the given ids.
	 * Searches in all IBundleGroupProviders.
	 * 
	 * @param ids
	 *            Identifiers of IBundleGroups to search for.
	 * @return A Map of IBundleGroup objects matching one of the given ids.
	 */
	public static Map<String, IBundleGroup> findBundleGroups(String... ids) {
		// Keeps insertion order. A later provider with the same id replaces the earlier entry.
		Map<String, IBundleGroup> result = new LinkedHashMap<>();
		for (IBundleGroupProvider provider : Platform.getBundleGroupProviders()) {
			for (IBundleGroup bundleGroup : provider.getBundleGroups()) {
				String identifier = bundleGroup.getIdentifier();
				if (identifier != null) {
					for (String id : ids) {
						if (id.equals(identifier)) {
							result.put(identifier, bundleGroup);
						}
					}
				}
			}
		}
		return result;
	}

	private Version parseVersion(String versionString) {
		if (versionString != null) {
			try {
				// A leading "v" is dropped, e.g. "v2.1" parses as 2.1.0.
				if (versionString.startsWith("v")) {
					return Version.parseVersion(versionString.substring(1));
				} else {
					return Version.parseVersion(versionString);
				}
			} catch (IllegalArgumentException e) {
				StatusLogger.getInstance().logError("Cannot parse given version string '" + versionString + "'.", e);
			}
		}
		return Version.emptyVersion;
	}

	private static final String UML_LAB_BUNDLE_GROUP_NAME = "com.velmetia.umllab";
	private static final String OBF_FEATURE_ID = "de.ixveza.feature.corediagrams";
	private static final String SOME_DIAGRAM_OPENED_KEY = "com.velmetia.umllab.SomeDiagramEverOpened";
	private static final String LAST_UPDATE_CHECK_WEEK_KEY = "com.velmetia.umllab.LastUpdateCheckWeek";

	/**
	 * Checks if UML Lab has ever been open before by a preference variable.
	 * Immediately marks that a diagram has now been opened.
	 * 
	 * @return True if some diagram has been opened before.
	 */
	private boolean checkAndMarkDiagramOpened() {
		IScopeContext context = new ConfigurationScope();
		Preferences prefs = context.getNode(UML_LAB_BUNDLE_GROUP_NAME);
		// The flag is only ever set here. The first call returns false and every later call
		// returns true.
		if (prefs.getBoolean(SOME_DIAGRAM_OPENED_KEY, false)) {
			return true;
		}
		// No preference set so far. Store information for the next time.
		try {
			prefs.putBoolean(SOME_DIAGRAM_OPENED_KEY, true);
			prefs.flush();
		} catch (BackingStoreException e) {
			Logger2.getInstance().log(LogMessage.Severity.ERROR, "Error storing preferences", e);
		}
		return false;
	}

	/**
	 * Checks and marks the current calendar week for the given preference key.
	 * 
	 * @param key
	 *            Preference key to check against and modify.
	 * 
	 * @return True if the current calendar week differs from the marker.
	 */
	public static boolean markWeekChecked(String key) {
		IScopeContext context = new ConfigurationScope();
		Preferences prefs = context.getNode(UML_LAB_BUNDLE_GROUP_NAME);
		int currentWeek = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
		// The default 0 never equals a real week number, so the first call always returns true.
		int lastWeek = prefs.getInt(key, 0);
		if (lastWeek == currentWeek) {
			// Same week again, nothing to do.
			return false;
		}
		// Store the current week for the next check.
		try {
			prefs.putInt(key, currentWeek);
			prefs.flush();
		} catch (BackingStoreException e) {
			// A failed store is only logged, so the result stays true and the next call checks the
			// same week again.
			Logger2.getInstance().log(LogMessage.Severity.ERROR, "Error storing preferences.", e);
		}
		return true;
	}
}
