package com.velmetia.obf.licensing;

import com.velmetia.licensing.LicenseManager;
import com.velmetia.licensing.LicenseService;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.exception.LicenseExpiredException;
import com.velmetia.uml.messages.UmlLabMessages;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;
import de.ixveza.platform.marketplace.licensing.client.LicensingClient;
import de.ixveza.platform.marketplace.licensing.client.TrialActivation;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * The licence checks of a product feature (e.g. "de.ixveza.feature.roundtrip") for the handlers of
 * the user interface, on the core's licence manager: a feature counts as licensed only where the
 * marketplace licensing client answers LICENSED for it.
 */
public class LicenseChecker {

	/** The licence information: the preference page that shows the licence of the product. */
	private static final String LICENSE_PAGE = "com.velmetia.umllab.ui.licensing.preferences.LicensePropertyPage"; //$NON-NLS-1$

	private final LicenseManager manager;

	public LicenseChecker(LicenseManager manager) {
		this.manager = manager;
	}

	/**
	 * Throws the refusal unless the feature is licensed.
	 */
	public void checkFeature(String featureId) throws LicenseException {
		if (getValidity(featureId, false) != LicenseResponse.Validity.LICENSED) {
			throw new LicenseExpiredException(UmlLabMessages.Licensing_ErrorNoLicense);
		}
	}

	/**
	 * The licence manager's answer for the feature; its refusal is thrown.
	 */
	public LicenseResponse requestLicense(String featureId) throws LicenseException {
		return manager.getLicenseResponse(featureId);
	}

	/**
	 * The validity of the feature's licence, asked for again where refresh is set. A refusal of the
	 * licence manager counts as unlicensed.
	 */
	public LicenseResponse.Validity getValidity(String featureId, boolean refresh) {
		try {
			LicenseResponse response = refresh ? manager.refreshLicenseResponse(featureId, true)
					: manager.getLicenseResponse(featureId);
			return response == null ? LicenseResponse.Validity.UNLICENSED : response.getValidity();
		} catch (LicenseException ex) {
			return LicenseResponse.Validity.UNLICENSED;
		}
	}

	/** The product's trial, started through the marketplace licensing client. */
	public Trial getTrial() {
		return new Trial();
	}

	/**
	 * Opens the licence information in the preferences; the dialog opens later on the display
	 * thread, so the caller returns first.
	 */
	public void showLicenseInfo() {
		final Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				PreferencesUtil.createPreferenceDialogOn(display.getActiveShell(), LICENSE_PAGE, null, null).open();
			}
		});
	}

	public static class Trial {

		/**
		 * Starts the trial of the product on a thread of its own; the future tells how it ended.
		 */
		public Future<TrialActivation> activate() {
			FutureTask<TrialActivation> task = new FutureTask<TrialActivation>(new Callable<TrialActivation>() {
				@Override
				public TrialActivation call() {
					return LicensingClient.getSynchronous().startTrial(LicenseService.corediagramsFeature, null, null,
							"de.ixveza.umllab"); //$NON-NLS-1$
				}
			});
			Thread thread = new Thread(task, "Trial activation"); //$NON-NLS-1$
			thread.setDaemon(true);
			thread.start();
			return task;
		}
	}
}
