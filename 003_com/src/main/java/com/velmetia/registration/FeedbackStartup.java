/*
 * Decides, at most once per configuration, whether to show the feedback dialog, and records
 * whether an editor was ever opened so the dialog can report it. At startup it skips
 * non-interactive and development runs. It then requires that the feedback flag is unset and that
 * a trial license's start date lies more than seven days back. It stores and flushes the flag
 * before scheduling the dialog, so the prompt is not repeated even if the session ends while the
 * dialog is open. Both flags live in the same configuration-scope preferences node used by every
 * method here.
 */
package com.velmetia.registration;

import java.util.Calendar;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.ui.IStartup;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

import com.velmetia.obf.model.License;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.umllab.ui.ShellRunnable;
import com.velmetia.umllab.ui.UmlLabPlugin;

public class FeedbackStartup implements IStartup {

	private static final String editorOpenedKey = "com.velmetia.umllab.SomeEditorOpened";
	private static final String nonUsageFeedbackKey = "com.velmetia.umllab.NonUsageFeedbackGiven";
	/**
	 * The comparison is strict: isLongerThan needs more than seven days, so a start exactly 168
	 * hours ago does not yet qualify.
	 */
	private static final Duration feedbackDelay = Duration.standardDays(7);
	
	@Override
	public void earlyStartup() {
		if (!UmlLabPlugin.isInteractive() || com.velmetia.uml.messages.UmlLabPlugin.isDevMode()) {
			return;
		}
		
		// Configuration scope keeps the flags per installation configuration rather than per
		// workspace.
		ConfigurationScope confScope = new ConfigurationScope();
		Preferences pluginPrefs = confScope.getNode("com.velmetia.umllab");
		
		boolean feedbackGiven = pluginPrefs.getBoolean(nonUsageFeedbackKey, false);
		if (feedbackGiven) {
			return;
		}

		LicenseManager manager = com.velmetia.uml.messages.UmlLabPlugin.getInstance().getSharedState();
		
		License license = manager.getLicense();
		// Without a license, a trial license or a start date, nothing is decided and the flag
		// stays unset, so the check runs again on the next start.
		if (license == null) {
			return;
		}
		
		Calendar installDateCal = license.getStartDate();
		boolean isTrialLicense = manager.isTrial(license);
		if(isTrialLicense && installDateCal != null) {
			DateTime installDate = new DateTime(installDateCal);
			DateTime today = new DateTime();
			Duration difference = new Duration(installDate, today);
			if(difference.isLongerThan(feedbackDelay)) {
				
				pluginPrefs.putBoolean(nonUsageFeedbackKey, true);
				flushPreferences(pluginPrefs);
				
				// earlyStartup runs off the UI thread, so the dialog is created through runAsync,
				// parented on the runnable's getShell().
				UmlLabPlugin.runAsync(new ShellRunnable() {
					
					@Override
					public void run() {
						FeedbackDialog d = new FeedbackDialog(getShell());
						d.open();
					}
				});
			}
		}
	}
	
	/**
	 * Nothing here ever resets this flag, so once set it stays true for every later feedback
	 * request.
	 */
	public static void markEditorOpened() {
		ConfigurationScope confScope = new ConfigurationScope();
		Preferences pluginPrefs = confScope.getNode("com.velmetia.umllab");
		pluginPrefs.putBoolean(editorOpenedKey, true);
		flushPreferences(pluginPrefs);
	}
	
	public static boolean isEditorOpened() {
		ConfigurationScope confScope = new ConfigurationScope();
		Preferences pluginPrefs = confScope.getNode("com.velmetia.umllab");
		return pluginPrefs.getBoolean(editorOpenedKey, false);
	}
	
	private static void flushPreferences(Preferences prefs) {
		try {
			// A failed flush is only logged. The value remains set in memory for this session but
			// may not survive a restart.
			prefs.flush();
		} catch (BackingStoreException e1) {
			StatusLog.getInstance().logWithException(Severity.ERROR, "Error storing preferences.", e1);
		}
	}

}
