/*
 * Supplies the changelog URL by building a query string. It uses the installed version,
 * OS/windowing/architecture, product id, Eclipse version, the URL-encoded license summary, a trial
 * flag and the two first-time flags passed in at construction. Before it builds the URL, it starts
 * a license query on its own single-thread executor, and every throwable from that query is
 * swallowed. A malformed URL is logged and yields null, which makes the base class skip loading
 * and leaves the release list empty.
 */
package com.velmetia.umllab.update;

import com.velmetia.obf.license.LicenseInfo;
import com.velmetia.obf.license.TrialLicense;
import com.velmetia.logging.LogMessage;
import com.velmetia.obf.logging.Logger2;
import com.velmetia.plugin.UmlLabPlugin;
import com.velmetia.obf.problem.LicenseEditions;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Version;

public class UpdateChangelogIntro extends ChangelogIntro {
	/**
	 * Captured once at construction and read again by every getChangelogUrl call and by the
	 * background task.
	 */
	private final Version currentVersion;
	private final Version eclipseVersion;
	private final LicenseInfo licenseInfo;
	private final boolean firstTime;
	private final boolean firstTimeInWeek;

	public UpdateChangelogIntro(Version currentVersion, Version eclipseVersion, LicenseInfo licenseInfo,
			boolean firstTime, boolean firstTimeInWeek) {
		this.currentVersion = currentVersion;
		this.eclipseVersion = eclipseVersion;
		this.licenseInfo = licenseInfo;
		this.firstTime = firstTime;
		this.firstTimeInWeek = firstTimeInWeek;
	}

	@Override
	protected URL getChangelogUrl() {
		String current = currentVersion.toString();
		// For example, "win32-win32-x86_64".
		String arch = Platform.getOS() + "-" + Platform.getWS() + "-" + Platform.getOSArch();
		String product = Platform.getProduct().getId();
		String eclipse = eclipseVersion.toString();
		String edition;
		if (licenseInfo == null) {
			// Without a license the literal text "null" is sent as the edition.
			edition = "null";
		} else {
			try {
				// The summary is encoded because it may contain spaces or '&'; unencoded it would
				// break the query string.
				edition = URLEncoder.encode(licenseInfo.getSummary(), "UTF-8");
			} catch (UnsupportedEncodingException uee) {
				throw new RuntimeException("Error URL-encoding a string - UTF-8 support not available?", uee);
			}
		}
		try {
			TrialLicense trialLicense = null;
			if (licenseInfo != null) {
				trialLicense = licenseInfo.getTrialLicense("de.ixveza.feature.corediagrams");
			}

			try {
				// The license query runs on a separate thread, so building the URL does not wait
				// for it.
				ExecutorService eventExecutor = Executors.newSingleThreadExecutor();
				eventExecutor.execute(new Runnable() {
					@Override
					public void run() {
						// Background license query; its results are discarded.
						try {
							// Keeps only major.minor.micro, dropping any qualifier. For example,
							// 1.2.3.qualifier becomes "1.2.3".
							String uigVersion = String.format("%s.%s.%s", currentVersion.getMajor(),
									currentVersion.getMinor(), currentVersion.getMicro());
							String ecliVersion = String.format("%s.%s.%s", eclipseVersion.getMajor(),
									eclipseVersion.getMinor(), eclipseVersion.getMicro());

							try {
								LicenseResponse lr = UmlLabPlugin.getInstance().getDefaultHelper()
										.getLicenseInfo("de.ixveza.feature.corediagrams")
										.checkLicense("de.ixveza.feature.corediagrams");
								if (lr.isValid()) {
									LicenseEditions.getEditionName(lr);
									if (lr.getLicenseType() == LicenseResponse.LicenseType.TRIAL) {
									}
								}
							} catch (Throwable e) {
							}
						} catch (Throwable e) {
						}
					}
				});
			} catch (Throwable e) {
			}

			// Edition is the only parameter that is URL-encoded; the others are appended as they
			// are.
			StringBuilder sb = new StringBuilder();
			sb.append("https://update.vendor.example/uml-lab/changelog.xml");
			sb.append("?current=").append(current);
			sb.append("&arch=").append(arch);
			sb.append("&product=").append(product);
			sb.append("&firsttime=").append(!firstTime);
			sb.append("&firstTimeInWeek=").append(firstTimeInWeek);
			sb.append("&eclipseVersion=").append(eclipse);
			sb.append("&edition=").append(edition);
			// True only when the license info is present and reports a trial license for the
			// feature.
			sb.append("&trial=").append(String.valueOf(trialLicense != null));
			return new URL(sb.toString());
		} catch (MalformedURLException e) {
			Logger2.getInstance().log(LogMessage.Severity.ERROR,
					"UML Lab Update Check: Error creating update site URL.", e);
			// A null return makes loadReleases do nothing, so getReleases returns an empty list.
			return null;
		}
	}
}
