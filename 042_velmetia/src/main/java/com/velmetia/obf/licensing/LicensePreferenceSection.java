/*
 * Builds the license activation UI by subclassing the marketplace AcademicLicenseDetailsPart and
 * keeps the entered key as its model. License state is reported through short-lived LicenseMessage
 * widgets. Each fetch first adds a "refreshing" message, then queries the license manager in a
 * system Job and rewrites that same message with a validity result. A self-rescheduling job scans
 * the shared message set every 100 ms, disposing expired messages and stepping animated icons.
 * attachTo sets messageParent and must run before messages can show. dispose unregisters both
 * listeners, frees the resource manager and cancels the polling job.
 */
package com.velmetia.obf.licensing;

import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.floating.LicenseSettingsBase;
import com.velmetia.obf.provider.LicenseProvider;
import com.velmetia.licensing.ChangeEvent;
import com.velmetia.licensing.ChangeListener;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.obf.properties.PropertyKeys.LicenseKeySetting;
import com.velmetia.licensing.ui.LicensingMessages;
import com.velmetia.platform.marketplace.client.CheckoutEnvironment;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;
import de.ixveza.platform.marketplace.licensing.client.LicenseStateListener;
import de.ixveza.platform.marketplace.licensing.client.LicensingClient;
import de.ixveza.platform.marketplace.licensing.client.ui.preferences.AcademicLicenseDetailsPart;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/** 
 * This class is in charge of drawing the settings UI related to
 * license administration, receiving and delivering values.
 */
public class LicensePreferenceSection implements ChangeListener, LicenseStateListener {
	
	private final LicenseManager licenseService;
	private final PreferencePage page;

	// widgets:
	private Composite messageParent;

	// resources
	private LocalResourceManager resourceManager;
	/**
	 * The set is shared by the UI thread, fetch jobs and the polling job. Every iteration is
	 * wrapped in a synchronized block on the set itself.
	 */
	private Set<LicenseMessage> messages = Collections.synchronizedSet(new HashSet<>());
	/**
	 * The field initializer starts the polling job as soon as the section is constructed.
	 */
	private Job licenseJob = createMessageJob();

	// model
	private String enteredLicenseKey;

	public LicensePreferenceSection(LicenseManager licenseService, PreferencePage page) {
		this.licenseService = licenseService;
		this.page = page;
		// The resource manager is created with the page control as its owner.
		this.resourceManager = new LocalResourceManager(JFaceResources.getResources(), page.getControl());
	}
	
	// FUNCTIONAL METHODS

	/**
	 * Draw the contents according to licensing constraints.
	 */
	protected Control createContents(Composite parent) {

		AcademicLicenseDetailsPart component = new AcademicLicenseDetailsPart(page) {

			@Override
			protected void licenseActivationTriggered(String key) {
				// The key is stored before onLicenseActivated, so performOk persists the newly
				// typed key.
				enteredLicenseKey = key;
				onLicenseActivated();
			}

			@Override
			protected String getEnteredLicenseKey() {
				// If nothing has been typed yet, the stored key is read from settings.
				if (enteredLicenseKey == null) {
					loadLicenseKey();
				}
				return enteredLicenseKey;
			}

			@Override
			protected String getSolutionId() {
				return "de.ixveza.umllab";
			}

			@Override
			protected LicenseResponse getLicenseResponse() {
				try {
					return licenseService.getLicenseResponse("de.ixveza.feature.corediagrams");
				} catch (LicenseException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected CheckoutEnvironment getEnvironment() {
				return CheckoutEnvironment.LIVE;
			}

			@Override
			protected void refreshLicenseInformation() {
				// The part's refresh asks for an unforced fetch.
				refreshLicense(false);
			}
		};
		component.createContents(parent, page);

		// The part's feedback composite becomes the parent for every message widget created
		// afterwards.
		messageParent = component.getlicenseValidationFeedbackComponent();
		return parent;
	}

	private void onLicenseActivated() {
		// Old messages are expired first, so only the status of this activation stays visible.
		refreshMessageTimers();
		// The key is saved before status is fetched, so the refresh sees the new key.
		performOk();
		showLicenseStatus();
	}

	private void showLicenseStatus() {
		// A null response maps to UNLICENSED_VERSION, which shows the generic no-valid-license
		// text because the details are treated as empty.
		fetchLicense((message, response) -> {
			showValidityMessage(response,
					response == null
					? LicenseResponse.Validity.UNLICENSED_VERSION
							: response.getValidity(), message);
		}, true);
	}

	private void refreshLicense(boolean force) {
		fetchLicense(licenseStatusUpdater(), force);
	}

	private BiConsumer<LicenseMessage, LicenseResponse> licenseStatusUpdater() {
		// Used for page-driven and feature-change refreshes. The validity is read from the
		// response itself.
		return (message, response) -> showValidityMessage(response,
				response.getValidity(), message);
	}

	private void showValidityMessage(LicenseResponse response, LicenseResponse.Validity validity, LicenseMessage message) {

		// Each case rewrites the given refreshing message in place, which also resets its expiry
		// to the new type's display time.
		switch (validity) {
		case LICENSED:
			// show different message to students
			if (response.getLicenseTypeId().contains("academic"))
			{
				message.update(MessageType.SUCCESS, LicensingMessages.UMLLabLicensing_marketplaceLicenseAcquired);
			}
			else
			{
				message.update(MessageType.SUCCESS,
						"A license was activated before. You are ready to use UML Lab.");
			}
			break;

		case EXPIRED:
			message.update(
					MessageType.ERROR,
					LicensingMessages.UMLLabLicensing_marketplaceFloatingExpired);
			break;
	
		case UNAUTHORIZED_REQUEST:
		case UNKNOWN_FEATURE:
		case INVALID_API_USAGE:
		case UNLICENSED:
		case UNLICENSED_VERSION:
			// A null response or empty details falls back to the generic academic message.
			// Otherwise the server's details text is shown.
			String responseDetails = response == null ? "" : response.getResponseDetails();
			if (responseDetails == null || responseDetails.isEmpty()) {
				message.update(
						MessageType.ERROR,
						LicensingMessages.UMLLabLicensing_noValidLicenseAcademic);
			} else {
				message.update(MessageType.ERROR, responseDetails);
			}
			break;

		case LIMIT_EXCEEDED:
			message.update(
					MessageType.ERROR,
					LicensingMessages.UMLLabLicensing_marketplaceFloatingLimitExceededShort);
			break;

		case WRONG_IP_RANGE:
			message.update(
					MessageType.ERROR,
					"Academic license could not be activated. The current IP range is invalid.");
			break;

		// For any other validity the refreshing message keeps its unlimited lifetime until a later
		// createMessage expires it.
		default:
			break;
		}
	}

	
	/**
	 * Fetch the license in background.
	 * +
	 * If something is wrong, display unobtrusive user feedback.
	 */
	private void fetchLicense(BiConsumer<LicenseMessage, LicenseResponse> consumer, boolean force) {
		// addMessage expires every earlier message and returns a refreshing message with no
		// expiry, ready to be rewritten.
		LicenseMessage message = addMessage(MessageType.REFRESHING_LICENSE,
				LicensingMessages.UMLLabLicensing_marketplaceRefreshLicenseInfo);
		// The job runs off the UI thread. message.update hands widget changes back to the UI
		// thread.
		Job.createSystem("Refresh license info", monitor -> {
			try {
				consumer.accept(message,
						licenseService.refreshLicenseResponse("de.ixveza.feature.corediagrams", force));
			} catch (LicenseException e) {
				// On failure the same message becomes an error instead of staying in the
				// refreshing state.
				message.update(MessageType.ERROR, LicensingMessages.UMLLabLicensing_marketplaceNoValidLicense);
			}
		}).schedule();
	}

	/**
	 * Draw contents and register the listeners.
	 */
	protected final void attachTo(Composite parent) {
		// The state listener is registered before the UI is built, although stateChanged ignores
		// what it receives.
		LicensingClient.get().registerLicenseStateListener("de.ixveza.feature.corediagrams", this);

		// createContents sets messageParent, which later messages need as their widget parent.
		createContents(parent);

		licenseService.addFeatureChangeListener(this);
	}

	protected boolean performOk() {
		Map<LicenseKeySetting, Object> settings = collectSettings();
		// collectSettings always puts the key entry, even with a null value, so applySettings
		// receives that single entry.
		if (settings.size() < 1)
			return false;
		licenseService.applySettings(settings);
		return true;
	}

	// interface operations

	@Override
	public void onChange(LicenseProvider terms, ChangeEvent update) {
		// Any feature change triggers a forced refresh, with a new refreshing message.
		refreshLicense(true);
	}

	public void dispose() {
		LicensingClient.get().unregisterLicenseStateListener("de.ixveza.feature.corediagrams", this);

		resourceManager.dispose();
		licenseService.removeFeatureChangeListener(this);

		if (licenseJob != null) {
			// Cancelling stops the next scheduled run, and run also returns early when its monitor
			// is cancelled.
			licenseJob.cancel();
		}
	}

	// PLUMBING METHODS

	/**
	 * Read the stored license key.
	 */
	protected void loadLicenseKey() {
		readLicenseKey(licenseService.getSettings());
	}

	private void readLicenseKey(LicenseSettingsBase<?, ?> source) {
		// This replaces any key that was typed but not yet activated.
		enteredLicenseKey = (String) source.get(LicenseKeySetting.LICENSE_KEY);
	}

	/**
	 * Build a settings map from the entered values.
	 */
	private Map<LicenseKeySetting, Object> collectSettings() {
		// LinkedHashMap keeps the insertion order of settings passed to applySettings.
		Map<LicenseKeySetting, Object> settings = new LinkedHashMap<>();

		settings.put(LicenseKeySetting.LICENSE_KEY, enteredLicenseKey);
		return settings;
	}

	/**
	 * Run runnable synchronously if we are already on the UI thread,
	 * otherwise asynchronously on the UI thread.
	 *
	 * @param runnable code to run
	 */
	void runOnUiThread(Runnable runnable) {
		if (Thread.currentThread() == Display.getDefault().getThread()) {
			Display.getDefault().syncExec(runnable);
		} else {
			Display.getDefault().asyncExec(runnable);
		}
	}

	// LICENSE MESSAGES
	
	private LicenseMessage addMessage(MessageType type, String text) {
		LicenseMessage message = createMessage(type, text);
		// keepAlive overrides the timed expiry that createMessage set, so the message stays until
		// update gives it a real one.
		message.keepAlive();

		return message;
	}

	/**
	 * Create an information message for the user with timeout.
	 */
	private LicenseMessage createMessage(MessageType type, String text) {

		// For example, REFRESHING_LICENSE gives now plus 2000 ms as the initial expiry.
		long displayMillis = type.getDisplayMillis();
		synchronized (messages) {
			// Expiring every existing message inside the lock means the next poll, within about
			// 100 ms, removes them, leaving only the new message.
			messages.forEach(LicenseMessage::expireNow);
			LicenseMessage message = new LicenseMessage(messageParent, resourceManager, type, text,
					System.currentTimeMillis() + displayMillis);
			messages.add(message);

			return message;
		}

	}

	private void refreshMessageTimers() {
		synchronized (messages) {
			messages.forEach(LicenseMessage::expireNow);
		}
	}

	private Job createMessageJob() {
		// The field is assigned here and again by the initializer that calls this method. Both
		// hold the same job.
		licenseJob = new Job("Handle license messsages") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				if (monitor.isCanceled())
					return Status.CANCEL_STATUS;

				synchronized (messages) {
					for (Iterator<LicenseMessage> iterator = messages.iterator(); iterator.hasNext();) {
						LicenseMessage message = iterator.next();
						// Messages with expiry strictly before now are disposed and removed. All
						// others get their next icon frame.
						if (message.getExpiresAt() < System.currentTimeMillis()) {
							message.dispose();
							iterator.remove();
						} else {
							message.updateIcon();
						}
					}
				}

				// The job reschedules itself every 100 ms until cancelled. An 8-frame loader
				// therefore cycles about every 800 ms.
				schedule(100);
				return Status.OK_STATUS;
			}
		};

		// As a system job it is not shown in the workbench progress UI.
		licenseJob.setSystem(true);
		licenseJob.schedule(100);

		return licenseJob;
	}

	@Override
	public void stateChanged(LicenseResponse response) {
	}
}
