/*
 * Opens a feedback web page at most once per configuration, at startup and only in interactive
 * mode. Two configuration-scope preferences gate it: a show switch that defaults to on and a shown
 * marker that defaults to off. The license must also be usable or absent and must have a start
 * date more than five days in the past. The marker is stored and flushed before the page is
 * launched.
 */
package com.velmetia.umllab.startup;

import com.velmetia.obf.model.License;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.umllab.ui.UmlLabPlugin;
import com.velmetia.emf.util.HttpClientUtils;

import java.util.Calendar;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.IStartup;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Opens the feedback form once, if it was never shown before and the license
 * date lies more than five days back.
 * 
 */
@SuppressWarnings("restriction")
public class FeedbackFormStartup implements IStartup {

	/**
	 * Compared with isLongerThan, so an interval of exactly five days is not enough.
	 */
	private static final Duration FEEDBACK_INTERVAL = Duration.standardDays(5);
	
	private static final String FEEDBACK_URL = "http://www.product-site.example/product/feedback/";
	
	public static final String SHOW_FEEDBACK_FORM_KEY = "com.velmetia.umllab.showFeedbackForm";

	private static final String FEEDBACK_FORM_SHOWN_KEY = "com.velmetia.umllab.feedbackFormShown";

	@Override
	public void earlyStartup() {
		final Preferences prefs = new ConfigurationScope().getNode("com.velmetia.umllab");
		boolean shown = prefs.getBoolean(FEEDBACK_FORM_SHOWN_KEY, Boolean.FALSE);
		if(prefs.getBoolean(SHOW_FEEDBACK_FORM_KEY, Boolean.TRUE) && !shown && UmlLabPlugin.isInteractive()){
			LicenseManager lm = com.velmetia.uml.messages.UmlLabPlugin.getInstance().getSharedState();
			License license = lm.getLicense();
			// A null license counts as licensed, but its missing start date still blocks the form
			// below.
			boolean isLicensed = license == null ? true : lm.isUsable(license);
			Calendar originDate = license == null ? null : license.getStartDate();			
			// The elapsed time runs from the license start date to now; a start six days ago gives
			// six days, which is longer than five, so the form opens.
			if(isLicensed && originDate != null && new Duration(new DateTime(originDate), new DateTime()).isLongerThan(FEEDBACK_INTERVAL)){
				// The marker is set before launching; if flush throws, the page is not launched
				// and only a log entry is written.
				prefs.putBoolean(FEEDBACK_FORM_SHOWN_KEY, Boolean.TRUE);
				try {
					prefs.flush();
					// The URL passes through HttpClientUtils.appendOriginToString before
					// Program.launch opens it with the system handler.
					Program.launch(HttpClientUtils.appendOriginToString(FEEDBACK_URL));
				} catch (BackingStoreException e) {
					UmlLabLogger.getInstance().log("Failed to open the UML Lab feedback form", new RuntimeException());
				}
				
			}
		}
	}

}
