/*
 * Supplies the change log URL for the update check, built from the versions, license and usage
 * flags passed to the constructor together with platform and product ids. Unless a system property
 * names another URL, it first reports these values as a usage event through the plug-in's
 * analytics service. It then appends the same values as query parameters of the update site's
 * change log address. The inherited loader fetches and parses whatever URL is returned.
 */
package com.velmetia.obf.updatecheck;

import com.velmetia.logging.LogMessage;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.model.License;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.umllab.UmlLabUsageEvent;

import de.ixveza.platform.analytics.PlatformAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Version;

public class UpdateSiteChangeLog extends AbstractChangeLogIntro {

	private final Version currentVersion;
	private final Version eclipseVersion;
	private final License currentLicense;
	private final boolean diagramOpened;
    private final boolean firstRunInWeek;

    public UpdateSiteChangeLog(final Version currentVersion, final Version eclipseVersion, final License currentLicense, final boolean diagramOpened, final boolean firstRunInWeek) {
        this.currentVersion = currentVersion;
		this.eclipseVersion = eclipseVersion;
		this.currentLicense = currentLicense;
        this.diagramOpened = diagramOpened;
        this.firstRunInWeek = firstRunInWeek;
    }

    /**
     * System property naming the change log to read instead of the update site's, e.g. a file URL.
     * When it is set, the update site is not asked and no usage is reported.
     */
    public static final String CHANGE_LOG_URL_PROPERTY = "com.velmetia.umllab.changeLogUrl";

    @Override
    protected URL getChangeLogUrl() {
        // A set property takes precedence: no query parameters are added and no usage event is
        // sent. A malformed value is logged and null is returned, which the loader treats as an
        // empty change log.
        final String changeLogUrl = System.getProperty(CHANGE_LOG_URL_PROPERTY);
        if (changeLogUrl != null) {
            try {
                return new URL(changeLogUrl);
            } catch (final MalformedURLException e) {
                StatusLog.getCurrent().logWithException(LogMessage.Severity.ERROR, "UML Lab Update Check: Error creating update site URL.", e);
                return null;
            }
        }
        final String current = currentVersion.toString();
        // Joins OS, windowing system and architecture with dashes, for example "linux-gtk-x86_64".
        final String arch = Platform.getOS() + "-" + Platform.getWS() + "-" + Platform.getOSArch();
        final String product = Platform.getProduct().getId();
        final String eclipseVersion = this.eclipseVersion.toString();
        // No license counts as trial; otherwise the shared state decides.
        final boolean trial = currentLicense == null ? true : UmlLabPlugin.getInstance().getSharedState().isTrial(currentLicense);
        final String edition;
        if (currentLicense == null) {
            edition = "null";
        } else {
            try {
                // Only the edition is URL-encoded, so a name "A B" becomes "A+B". The other values
                // are appended as they are.
                edition = URLEncoder.encode(currentLicense.getProductCode().getName(), "UTF-8");
            } catch (final UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this only wraps a checked exception
                // the encode call declares.
                throw new RuntimeException("Error URL-encoding a string - UTF-8 support not available?", e);
            }
        }

        try {
            try {
                // The event carries the same values as the query string, with firstTime being the
                // inverse of diagramOpened.
                final UmlLabUsageEvent e = new UmlLabUsageEvent()
                        .setVersion(current)
                        .setArch(arch)
                        .setProduct(product)
                        .setFirstTime(!diagramOpened)
                        .setFirstTimeInWeek(firstRunInWeek)
                        .setEclipseVersion(eclipseVersion)
                        .setEdition(edition)
                        .setTrial(trial);

                final PlatformAnalytics analytics2 = UmlLabPlugin.getInstance().getAnalytics2();
                if (analytics2 != null) {
                    // Reporting is attempted before the URL is built. Any Throwable it raises is
                    // swallowed by the surrounding catch, so the change log URL is still produced.
                    analytics2.reportUsage(e);
                    analytics2.sendNow(true);
                }
            } catch (final Throwable ignore) {
            }

            // Example result:
            // ...changelog.xml?current=2.0.3&arch=linux-gtk-x86_64&product=<id>&firsttime=false&firstTimeInWeek=true&eclipseVersion=<version>&edition=null&trial=true
            // when no license is present.
            final StringBuilder changeLogUrlBuilder = new StringBuilder("http://update.changelog.example/uml-lab/changelog.xml");
            changeLogUrlBuilder.append("?current=");
            changeLogUrlBuilder.append(current);
            changeLogUrlBuilder.append("&arch=");
            changeLogUrlBuilder.append(arch);
            changeLogUrlBuilder.append("&product=");
            changeLogUrlBuilder.append(product);
            changeLogUrlBuilder.append("&firsttime=");
            changeLogUrlBuilder.append(!diagramOpened);
            changeLogUrlBuilder.append("&firstTimeInWeek=");
            changeLogUrlBuilder.append(firstRunInWeek);
            changeLogUrlBuilder.append("&eclipseVersion=");
            changeLogUrlBuilder.append(eclipseVersion);
            changeLogUrlBuilder.append("&edition=");
            changeLogUrlBuilder.append(edition);
            changeLogUrlBuilder.append("&trial=");
            changeLogUrlBuilder.append(String.valueOf(trial));

            return new URL(changeLogUrlBuilder.toString());

        } catch (final MalformedURLException e) {
            // A malformed result is logged and null is returned, leaving the change log empty.
            StatusLog.getCurrent().logWithException(LogMessage.Severity.ERROR, "UML Lab Update Check: Error creating update site URL.", e);
            return null;
        }
    }

}
