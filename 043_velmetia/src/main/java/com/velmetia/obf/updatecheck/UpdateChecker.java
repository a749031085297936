/*
 * Checks whether a newer version of the installed product is offered and reports it.
 * checkForUpdates finds the product feature and the Eclipse RCP feature among the installed bundle
 * groups, reads their versions and the license, and consults two configuration-scope preferences,
 * writing them when their state changes. It passes all of these values to an UpdateSiteChangeLog,
 * whose getChangeLog downloads and parses the log synchronously. The first entry is taken as the
 * latest release; if it is newer than the installed version, it goes to the plug-in's update
 * listener, or to a warning log when no listener is set.
 */
package com.velmetia.obf.updatecheck;

import com.velmetia.logging.LogMessage;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.changelog.VersionInfo;
import com.velmetia.obf.model.License;
import com.velmetia.uml.messages.UmlLabPlugin;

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

public class UpdateChecker {

    /**
     * Listens for detected updates.
     */
    public interface UpdateListener {
        /**
         * Called when a newer version is available.
         * @param latestVersion The latest version available for UML Lab.
         * @param currentVersion The locally installed version.
         */
        public void onNewerVersion(Version latestVersion, Version currentVersion);
    }

    private static final String PLUGIN_ID = "com.velmetia.umllab";
    private static final String RCP_FEATURE_ID = "org.eclipse.rcp";
    private static final String DIAGRAM_OPENED_PREF =
            PLUGIN_ID + ".SomeDiagramEverOpened";
    private static final String LAST_UPDATE_WEEK_PREF =
            PLUGIN_ID + ".LastUpdateCheckWeek";

    public void checkForUpdates() {
        // Both ids are gathered in one pass over all bundle group providers.
        final Map<String, IBundleGroup> bundleGroups = fetchBundleGroups(
                PLUGIN_ID, RCP_FEATURE_ID);
        Version currentVersion = getFeatureVersion(
                PLUGIN_ID, bundleGroups);
        Version eclipseVersion = getFeatureVersion(
                RCP_FEATURE_ID, bundleGroups);
        License license = UmlLabPlugin.getInstance().getSharedState().getLicense();
        // False only on the call that first stores the preference; true afterwards.
        boolean diagramOpened = markDiagramOpenedOnce();
        boolean firstRunInWeek = isFirstCheckInWeek(LAST_UPDATE_WEEK_PREF);

        UpdateSiteChangeLog siteChangeLog = new UpdateSiteChangeLog(currentVersion, eclipseVersion, license, diagramOpened, firstRunInWeek);
        List<VersionInfo> changeLog = siteChangeLog.getChangeLog();
        if (changeLog != null && changeLog.size() != 0) {
            // Only the first release is compared, so the change log must list the newest release
            // first.
            String versionString = changeLog.get(0).getVersion();
            // Example: "v2.1.0" parses to 2.1.0, which is greater than an installed 2.0.3 and
            // triggers notification. An unparsable string becomes 0.0.0, which is never newer than
            // the installed version.
            Version updateVersion = parseVersion(versionString);
            if (updateVersion.compareTo(currentVersion) > 0) {
                // newer version available: notify the listener
                UpdateListener listener = UmlLabPlugin.getInstance()
                        .getUpdateNotificationFrontend();
                if (listener != null) {
                    listener.onNewerVersion(updateVersion, currentVersion);
                } else {
                    // no listeners, fall back to simple log
                    final String errTemp = "A new version ''{0}'' of UML Lab is available. The " +
                            "current version is ''{1}''. Please update.";
                    final String logMsg = MessageFormat.format(errTemp, updateVersion, currentVersion);
                    StatusLog.getCurrent().log3(LogMessage.Severity.WARNING, logMsg);
                }
            }
        }
    }

    /**
     * Missing or unreadable features yield Version.emptyVersion plus an error log instead of null,
     * so callers can compare and format the result directly.
     */
    private Version getFeatureVersion(String featureId,
            Map<String, IBundleGroup> bundleGroups) {
        IBundleGroup feature = bundleGroups.get(featureId);
        Version version = null;
        if (feature == null) {
            // Only the product's own id falls back to its bundle's version. A missing RCP feature
            // goes straight to 0.0.0.
            if (PLUGIN_ID.equals(featureId)) {
                // no feature installed: fall back to the plug-in bundle version
                Bundle bundle = Platform.getBundle(PLUGIN_ID);
                if (bundle != null) {
                    version = bundle.getVersion();
                }
            }
            if (version == null) {
                version = Version.emptyVersion;
                String errorMessage = "Feature '" + featureId
                        + "' is not installed but expected by UML Lab";
                StatusLog.getCurrent().log3(LogMessage.Severity.ERROR, errorMessage);
            }
        } else {
            Version featureVersion = parseVersion(feature.getVersion());
            if (featureVersion != null) {
                version = featureVersion;
            } else {
                version = Version.emptyVersion;
                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append("UML Lab is unable to retrieve version information");
                errorMessage.append(" of feature '" + featureId + "'");
                StatusLog.getCurrent().log3(LogMessage.Severity.ERROR, errorMessage.toString());
            }
        }
        return version;
    }

    /**
     * Returns the installed bundle groups whose identifiers appear in featureIds, keyed by
     * identifier. Ids that are not installed are simply absent. If several providers report the
     * same id, the last one seen replaces the earlier ones.
     */
    public static Map<String, IBundleGroup> fetchBundleGroups(
            String... featureIds) {
        Map<String, IBundleGroup> bundleGroups =
                new LinkedHashMap<String, IBundleGroup>();
        for (IBundleGroupProvider p : Platform.getBundleGroupProviders()) {
            for (IBundleGroup bundleGroup : p.getBundleGroups()) {
                String id = bundleGroup.getIdentifier();
                if (id != null) {
                    for (String identifyingId : featureIds) {
                        if (identifyingId.equals(id)) {
                            bundleGroups.put(id, bundleGroup);
                        }
                    }
                }
            }
        }
        return bundleGroups;
    }

    private Version parseVersion(String versionString) {
        try {
            if (versionString != null) {
                // Example: "v1.2.3" and "1.2.3" both parse to 1.2.3. Null input and strings that
                // OSGi Version rejects, such as "1.x", return 0.0.0; only the rejected strings are
                // logged.
                if (versionString.startsWith("v")) {
                    // strip away leading "v"
                    return Version.parseVersion(versionString.substring(1));
                } else {
                    return Version.parseVersion(versionString);
                }
            }
        } catch (IllegalArgumentException e) {
            UmlLabLogger.getInstance().log("Cannot parse given version string '" + versionString + "'.", e);
        }
        return Version.emptyVersion;
    }

    /**
     * Returns false the first time it finds the flag unset and stores true, so later calls return
     * true. The caller passes the result on as the inverse of the usage event's first-time flag. A
     * failed flush is logged and false is still returned.
     */
    private boolean markDiagramOpenedOnce() {
        IScopeContext preferenceScope = new ConfigurationScope();
        Preferences preferences = preferenceScope.getNode(
                PLUGIN_ID);
        if (preferences.getBoolean(DIAGRAM_OPENED_PREF, false)) {
            return true;
        } else {
            try {
                preferences.putBoolean(DIAGRAM_OPENED_PREF, true);
                preferences.flush();
            } catch (BackingStoreException e) {
                StatusLog.getCurrent().logWithException(
                        LogMessage.Severity.ERROR, "Error storing preferences", e);
            }
            return false;
        }
    }

    public static boolean isFirstCheckInWeek(final String lastUpdateWeekPref) {
        final IScopeContext preferenceScope = new ConfigurationScope();
        final Preferences preferences = preferenceScope.getNode(PLUGIN_ID);
        // Only the week number of the default Calendar is compared and stored, not the year.
        final int weekOfYear = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        // With nothing stored, the default 0 never equals a real week, because WEEK_OF_YEAR starts
        // at 1, so the first call ever returns true.
        int lastWeek = preferences.getInt(lastUpdateWeekPref, 0);
        if (lastWeek == weekOfYear) {
            return false;
        } else {
            try {
                // The current week is stored before returning true, so later calls in the same
                // week return false. A failed flush is logged and true is still returned.
                preferences.putInt(lastUpdateWeekPref, weekOfYear);
                preferences.flush();
            } catch (final BackingStoreException e) {
                StatusLog.getCurrent().logWithException(LogMessage.Severity.ERROR, "Error storing preferences.", e);
            }
            return true;
        }
    }
}
