package com.velmetia.licensing;

import com.velmetia.emf.util.OwnedLock;
import com.velmetia.logging.LogMessage;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.osgi.framework.Bundle;

import com.velmetia.obf.model.License;
import com.velmetia.obf.model.LicenseAttributes;
import com.velmetia.obf.license.LicenseFactory;
import com.velmetia.obf.model.LicensePeriod;
import com.velmetia.obf.license.LicenseProperty;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.exception.LicenseExpiredException;
import com.velmetia.obf.product.ProductCode;
import com.velmetia.obf.provider.LicenseData;
import com.velmetia.obf.provider.LicenseDataFlag;
import com.velmetia.obf.provider.LicenseProvider;
import com.velmetia.obf.provider.LicenseResultValid;
import com.velmetia.obf.util.Base64;
import com.velmetia.obf.settings.SettingsBase;
import com.velmetia.obf.util.StreamUtils;
import com.velmetia.obf.listener.FloatingLicenseListener;
import com.velmetia.obf.listener.ForwardingFloatingListener;
import com.velmetia.obf.floating.LicenseConfigLoader;
import com.velmetia.obf.floating.LicenseSettingsBase;
import com.velmetia.obf.properties.PropertyKeys.LicenseKeySetting;

public final class LicenseManager {

	public static final int TRIAL_DAYS = 14;

	/**
	 * At Java initialization time, disable the RSA type checking of the IBM
	 * crypto provider.
	 */
	static {
		System.setProperty("com.ibm.crypto.provider.DoRSATypeChecking", //$NON-NLS-1$
				"false"); //$NON-NLS-1$
	}

	private final List<LicenseProvider> providers = new ArrayList<LicenseProvider>(3);

	private LicenseProvider activeProvider;
	private LicenseProvider lastActiveProvider;
	private final FloatingLicenseListener userInteraction = new ForwardingFloatingListener();
	/**
	 * Listeners are compared by identity, so adding the same instance twice keeps one entry.
	 */
	private final ListenerList listeners = new ListenerList(
			ListenerList.IDENTITY);

	private TrialLicenseAware builtInProvider;
	private LicenseSettingsBase<LicenseStore, LicenseStore.StoreKey> store;

	private License lastLicense;
	private boolean suspended = false;

	private final OwnedLock licenseLock = new OwnedLock();
	/**
	 * Whether the user has already been asked to accept conditions for the current provider.
	 */
	private AtomicBoolean conditionsAccepted = new AtomicBoolean(false);

	private SecureSettingsStore storeCache;

	/**
	 * The licence key the user entered in the preferences.
	 */
	private LicenseSettingsBase<KeyStore, LicenseKeySetting> keyStore;

	/**
	 * Reads the stored provider choice once; the providers themselves are created lazily.
	 */
	public LicenseManager() {
		this.store = getStore().loadSettings(null, LicenseStore.class);
		this.keyStore = getStore().loadSettings(null, KeyStore.class);
	}

	/**
	 * Idempotent. The list is filled before any provider is selected, so the nested initProviders
	 * call from setActiveProvider returns at once. List order is the order in which the fallback
	 * in activateLicenseFull tries providers.
	 */
	private synchronized void initProviders() {
		if (!providers.isEmpty()) {
			return;
		}
		{
			providers.add(new StaticLicenseProvider(this));
			providers.add(new FloatingLicense(this));
			// MUST be initialized before trial license provider.
			TrialLicense2 trialLicense2 = new TrialLicense2(this);
			providers.add(builtInProvider = new TrialLicense(this, trialLicense2));
		}

		// 1., select stored provider
		selectStoredProvider();

		// 2., select valid provider if a unique one exists
		LicenseProvider provider = getActiveProvider();
		// A provider is auto-selected only if exactly one non-trial provider holds a valid
		// license; with two or more, none is chosen.
		if (provider == null || provider == builtInProvider) {
			LicenseProvider result = null;
			for (LicenseProvider alt : providers) {
				if (alt == builtInProvider || !alt.hasValidLicense()) {
					continue;
				}
				if (result != null) {
					result = null;
					break;
				}
				result = alt;
			}
			if (result != null) {
				setActiveProvider(result);
			}
		}
	}

	private void selectStoredProvider() {
		String stored = (String) store.get(LicenseStore.StoreKey.PROVIDER);
		if (stored != null) {
			for (LicenseProvider lp : providers) {
				if (lp instanceof BaseLicenseProvider) {
					if (((BaseLicenseProvider) lp).accept(stored)) {
						setActiveProvider(lp);
						return;
					}
				} else if (lp.getTypeCode().equals(stored)) {
					setActiveProvider(lp);
					return;
				}
			}
		}
	}

	/**
	 * Deactivate the currently active license provider
	 * 
	 * @throws LicenseException
	 *             in case of problems during deactivation.
	 */
	public void deactivate() throws LicenseException {
		stopProvider(activeProvider);
	}

	private void stopProvider(LicenseProvider aProvider)
			throws LicenseException {
		if (aProvider != null) {
			try {
				aProvider.release();
			} catch (LicenseException ex) {
				throw ex;
			} catch (Exception e) {
				throw new LicenseException(e);
			} finally {
				updateLicenseState();
			}
		}
	}

	/**
	 * @return The current license, if available, otherwise <code>null</code>
	 */
	public License getLicense() {
		// A LicenseExpiredException from the validity check yields null; other LicenseExceptions
		// propagate.
		try {
			if (activeProvider == null) {
				return null;
			}
			License lic = activeProvider.getLicense();
			if (lic != null) {
				if (activeProvider instanceof BaseLicenseProvider) {
					BaseLicenseProvider blp = (BaseLicenseProvider) activeProvider;
					blp.checkValidity(lic);
					blp.checkProduct(lic);
				} else {
					checkValidity(lic);
				}
			}
			return lic;
		} catch (LicenseExpiredException ex) {
			return null;
		}
	}

	/**
	 * In contrast to {@link #getLicense()}, this method will try to activate a
	 * license, if not already activated, and return <code>false</code> if not
	 * available.
	 * 
	 * @param requiredScope
	 *            Feature scope that needs to be covered by the license.
	 * @return <code>true</code> if a valid license could be obtained.
	 */
	public boolean isLicensed(LicenseScope requiredScope) {
		try {
			obtainLicenseChecked(requiredScope, false, true);
			return true;
		} catch (LicenseException ex) {
			return false;
		}
	}

	/**
	 * In contrast to {@link #getLicense()}, this method will try to activate a
	 * license, if not already activated.
	 * 
	 * @return A license, if available and all resolvable conditions are
	 *         fulfilled.
	 * 
	 * @throws LicenseException
	 */
	public License acquireLicense() throws LicenseException {
		return acquireLicenseFor(null);
	}

	/**
	 * In contrast to {@link #getLicense()}, this method will try to activate a
	 * license for the given scope, if not already activated.
	 * 
	 * @param requiredScope
	 *            Feature scope that needs to be covered by the license.
	 * @return A license supporting the given feature, if available and all
	 *         resolvable conditions are fulfilled.
	 * 
	 * @throws LicenseException
	 */
	public License acquireLicenseFor(LicenseScope requiredScope)
			throws LicenseException {

		return obtainLicense(requiredScope, true);
	}

	/**
	 * In contrast to {@link #getLicense()}, this method will try to activate a
	 * license, if not already activated.
	 * 
	 * @param obtainFor
	 *            Feature scope the license must cover or <code>null</code>.
	 * @param showCondition
	 *            whether to notify the user interaction if the activation
	 *            fails.
	 * @return A license, if available and all resolvable conditions are
	 *         fulfilled.
	 * @throws LicenseException
	 */
	public License obtainLicense(LicenseScope obtainFor, boolean showCondition)
			throws LicenseException {
		return obtainLicenseChecked(obtainFor, showCondition, false);
	}

	/**
	 * This method will try to activate a license, if not already activated.
	 * 
	 * @param obtainFor
	 *            Feature scope the license must cover or <code>null</code>.
	 * @param showCondition
	 *            whether to notify the user interaction if the activation
	 *            fails.
	 * @param checkingScope
	 *            whether activation failures are not logged.
	 * @return A license, if available and all resolvable conditions are
	 *         fulfilled.
	 * @throws LicenseException
	 */
	public License obtainLicenseChecked(LicenseScope obtainFor,
			boolean showCondition, boolean checkingScope)
			throws LicenseException {
		License license = getLicense();
		if (license != null && matches(license, obtainFor)) {
			// Return the license without obtaining the lock.
			return license;
		}
		licenseLock.lock();
		try {
			// Re-check after obtaining the lock.
			license = getLicense();
			if (license != null && matches(license, obtainFor)) {
				return license;
			}
			license = activateLicenseFull(true, obtainFor, showCondition,
					checkingScope);
			if (license == null || !matches(license, obtainFor)) {
				throw new LicenseExpiredException(
						UmlLabMessages.Licensing_ErrorNoLicense);
			}
			return license;
		} finally {
			licenseLock.unlock();
		}
	}

	private boolean matches(License license, LicenseScope scope) {
		return scope == null || scope.supports(license.getProductCode());
	}

	public List<LicenseProvider> getProviders() {
		initProviders();
		return Collections.unmodifiableList(providers);
	}

	/**
	 * Unless the requested type is itself TrialLicenseAware, trial-aware providers are skipped, so
	 * asking for a base type never returns the trial provider.
	 */
	public <T extends LicenseProvider> T getProvider(Class<T> clazz) {
		boolean searchAnyProvider = TrialLicenseAware.class
				.isAssignableFrom(clazz);
		for (LicenseProvider lp : getProviders()) {
			if (clazz.isInstance(lp)
					&& (searchAnyProvider || !TrialLicenseAware.class
							.isInstance(lp))) {
				return clazz.cast(lp);
			}
		}
		return null;
	}

	/**
	 * Set (and restore) the active license provider from the given list.
	 * 
	 * @param aProvider
	 *            One of the available providers or <code>null</code> for no
	 *            provider.
	 * @exception IllegalArgumentException
	 *                if the provider is not one of the available providers.
	 */
	public void setActiveProvider(LicenseProvider aProvider) {
		initProviders();
		boolean contains = false;
		for (LicenseProvider lp : providers) {
			if (lp == aProvider) {
				contains = true;
				break;
			}
		}
		if (!contains && aProvider != null) {
			updateLicenseState();
			throw new IllegalArgumentException(
					"Unavailable license provider selected."); //$NON-NLS-1$
		}
		if (aProvider == activeProvider) {
			return;
		}
		// The new provider is set before the old one is stopped, so the state update inside
		// stopProvider already sees the new one. If stopping fails, the exception propagates
		// before the choice is stored.
		LicenseProvider oldProvider = activeProvider;
		activeProvider = aProvider;
		stopProvider(oldProvider);

		if (activeProvider != null) {
			store.put(LicenseStore.StoreKey.PROVIDER,
					aProvider.getTypeCode());
		} else {
			store.remove(LicenseStore.StoreKey.PROVIDER);
		}
		getStore().saveSettings(null, store);

		updateLicenseState();
	}

	/** Stores the choice of the active provider. */
	public void persist() {
		getStore().saveSettings(null, store);
	}

	/**
	 * Set (and restore) the active license source. This method will call a
	 * static provider on all file based sources (with file system paths in
	 * particular) and the Floating License provider for all HTTP-based sources.
	 * 
	 * @param aSource
	 * @throws LicenseException
	 */
	public void setLicenseSource(String aSource) {
		if (aSource == null || aSource.trim().length() == 0) {
			return;
		}
		resetConditionsAccepted();
		String lowerSource = aSource.trim().toLowerCase();
		LicenseProvider oldProvider = activeProvider;
		LicenseProvider newProvider = null;
		{
			// The scheme test ignores case; anything else, including other URL schemes, goes to
			// the static provider with the untrimmed source.
			if (lowerSource.startsWith("http://") //$NON-NLS-1$
					|| lowerSource.startsWith("https://")) { //$NON-NLS-1$
				FloatingLicense aProvider = getProvider(FloatingLicense.class);
				try {
					aProvider.configure(LicenseConfigLoader
							.settingsFromUrl(new URL(aSource.trim())));
				} catch (MalformedURLException ex) {
					throw new IllegalArgumentException(ex);
				}
				newProvider = aProvider;
			} else {
				StaticLicenseProvider aProvider = getProvider(StaticLicenseProvider.class);
				aProvider
						.configure(Collections
								.<StaticLicenseProvider.StaticLicenseConfig.ConfigKey, Object> singletonMap(
										StaticLicenseProvider.StaticLicenseConfig.ConfigKey.KEY_CONFIG,
										aSource));
				newProvider = aProvider;
			}
		}
		setActiveProvider(newProvider);
		// On failure the previous provider is restored and reactivated if possible; the original
		// exception is always rethrown.
		try {
			activateLicense(false);
		} catch (LicenseException ex) {
			if (oldProvider != newProvider) {
				setActiveProvider(oldProvider);
				if (oldProvider != null) {
					try {
						activateLicense(false);
					} catch (LicenseException suppress) {
						// Original exception ex will be thrown.
					}
				}
			}
			throw ex;
		}
	}

	/**
	 * Try to activate the currently set provider and, on failure, ask for a
	 * valid provider to activate.
	 * 
	 * @param exceptionIfNone
	 *            If <code>false</code>, a failure of the active provider is
	 *            thrown immediately; otherwise other ways to obtain a license
	 *            are tried first.
	 * @return the activated license
	 * @throws LicenseException
	 */
	public License activateLicense(boolean exceptionIfNone)
			throws LicenseException {
		return activateLicenseFor(exceptionIfNone, null);
	}

	/**
	 * Try to activate the currently set provider and, on failure, ask for a
	 * valid provider to activate.
	 * 
	 * @param exceptionIfNone
	 *            If <code>false</code>, a failure of the active provider is
	 *            thrown immediately; otherwise other ways to obtain a license
	 *            are tried first.
	 * @param requiredScope
	 *            Optional requirement that the activated license must support
	 *            the given feature.
	 * @return the activated license
	 * @throws LicenseException
	 */
	public License activateLicenseFor(boolean exceptionIfNone,
			LicenseScope requiredScope) throws LicenseException {
		return activateLicenseFull(exceptionIfNone, requiredScope, true, false);
	}

	/**
	 * Try to activate the currently set provider and, on failure, ask for a
	 * valid provider to activate.
	 * 
	 * @param exceptionIfNone
	 *            If <code>false</code>, a failure of the active provider is
	 *            thrown immediately; otherwise other ways to obtain a license
	 *            are tried first.
	 * @param requiredScope
	 *            Optional requirement that the activated license must support
	 *            the given feature.
	 * @param showConditions
	 *            whether to notify the user interaction if the activation
	 *            fails. Without it, an interactive session fails immediately.
	 * @return the activated license
	 * @throws LicenseException
	 */
	public License activateLicenseFull(boolean exceptionIfNone,
			LicenseScope requiredScope, boolean showConditions,
			boolean quiet) throws LicenseException {
		if (isSuspended()) {
			throw new LicenseExpiredException(
					"Unable to activate license: License Manager is currently suspended");
		}
		initProviders();
		LicenseException exception = null;
		LicenseProvider provider = activeProvider;
		// Accepted conditions are reset whenever the provider changes, so the user is asked again
		// for each provider.
		if (provider != null) {
			if (lastActiveProvider != provider) {
				lastActiveProvider = provider;
				conditionsAccepted.set(false);
			}
			if (provider instanceof BaseLicenseProvider) {
				((BaseLicenseProvider) provider)
						.switchState(BaseLicenseProvider.ActivationState.SEQUENCE);
			}
			try {
				LicenseData result = provider.activate();
				License license = resolveCondition(result, provider);
				if (license == null) {
					throw new LicenseExpiredException(
							UmlLabMessages.Licensing_ErrorNoLicense);
				}
				checkValidity(license);
				if (requiredScope == null || matches(license, requiredScope)) {
					return license;
				} else {
					throw new LicenseExpiredException(
							requiredScope.getErrorMessage());
				}
			} catch (LicenseException ex) {
				if (!exceptionIfNone) {
					throw ex;
				}
				exception = ex;
			} finally {
				if (provider instanceof BaseLicenseProvider) {
					((BaseLicenseProvider) provider)
							.switchState(null);
				}
				updateLicenseState();
			}
		}
		if (!exceptionIfNone) {
			// Without a provider nothing was tried, so there is no failure to pass on.
			if (exception == null) {
				throw new LicenseExpiredException(
						UmlLabMessages.Licensing_ErrorNoLicense);
			}
			throw new LicenseExpiredException(exception.getMessage(),
					exception);
		}

		if (provider != null && !quiet) {
			UmlLabLogger.getInstance().log(exception.getMessage(),
					encodeStackTrace(exception));
		}
		// The interactive retry passes exceptionIfNone=false, so it runs at most once and then
		// throws.
		if (userInteraction.isInteractive()) {
			if (showConditions) {
				// The dialog runs its event loop until the user closes it: the lock is not held
				// across it, so that a job that asks for a licence meanwhile (a workspace change's
				// listener, holding the workspace) gets its answer, and the UI thread's workspace
				// operations do not wait for that job.
				boolean held = licenseLock.isHeldByCurrentThread();
				if (held) {
					licenseLock.unlock();
				}
				try {
					userInteraction.onStateChanged(this, provider == null,
							exception == null ? null : exception.getMessage());
				} finally {
					if (held) {
						licenseLock.lock();
					}
				}
				return activateLicenseFor(false, requiredScope);
			}
			throw new LicenseExpiredException(
					UmlLabMessages.Licensing_ErrorNoLicense);
		}
		// try any other valid provider before throwing
		for (LicenseProvider lp : getProviders()) {
			if (lp.hasValidLicense()) {
				setActiveProvider(lp);
				try {
					return activateLicenseFor(false, requiredScope);
				} catch (LicenseException ex) {
					// continue with any other
				}
			}
		}
		throw new LicenseExpiredException(
				UmlLabMessages.Licensing_ErrorNoLicense);
	}

	/**
	 * Remove the specified provider from the list of selectable providers.
	 * 
	 * @param provider
	 * @exception LicenseException
	 *                if the provider is still active and cannot be deactivated.
	 */
	public void removeProvider(LicenseProvider provider) {
		initProviders();
		if (activeProvider == provider) {
			try {
				deactivate();
			} catch (LicenseException e) {
				throw e;
			}
		}
		for (Iterator<LicenseProvider> it = providers.iterator(); it.hasNext();) {
			if (it.next() == provider) {
				it.remove();
				break;
			}
		}
	}

	private License resolveCondition(LicenseData data, LicenseProvider prov) {
		if (data instanceof LicenseResultValid) {
			LicenseResultValid ri = (LicenseResultValid) data;
			License lic = ri.getLicense();
			if (userInteraction.isInteractive()) {
				if (!ri.getProducts().isEmpty()) {
					userInteraction.onProductsChanged(ri.getProducts());
				}
			}
			return lic;
		} else if (data instanceof LicenseDataFlag) {
			LicenseDataFlag condition = (LicenseDataFlag) data;
			if (userInteraction.isInteractive()) {
				if (!conditionsAccepted.get()) {
					conditionsAccepted.set(true);
					boolean success = userInteraction.onRequest(this, prov,
							condition);
					if (success) {
						data = prov.activate();
						return resolveCondition(data, prov);
					}
				}
				return null;
			} else {
				String logMessage = "Automatically accepting license conditions of "
						+ condition.getDisplayName();
				StatusLog.getCurrent()
						.log3(LogMessage.Severity.WARNING, logMessage);
				condition.accept();
				data = prov.activate();
				return prov.getLicense();
			}
		}
		return null;
	}

	public LicenseProvider getActiveProvider() {
		return activeProvider;
	}

	/**
	 * The marketplace licensing client's answer for the licence of a product feature, e.g.
	 * "de.ixveza.feature.corediagrams". The query is valid for seven days.
	 */
	public de.ixveza.platform.marketplace.licensing.client.LicenseResponse getLicenseResponse(String featureId)
			throws LicenseException {
		return de.ixveza.platform.marketplace.licensing.client.LicensingClient.get().queryLicense(
				new de.ixveza.platform.marketplace.licensing.client.LicenseRequest(featureId,
						com.velmetia.platform.marketplace.client.CheckoutEnvironment.LIVE, null, 10080,
						"de.ixveza.umllab")); //$NON-NLS-1$
	}

	/**
	 * The marketplace's answer for the licence of a product feature, asked for again where force
	 * is set. Without a licence of this manager there is none: the refusal is thrown.
	 */
	public de.ixveza.platform.marketplace.licensing.client.LicenseResponse refreshLicenseResponse(String featureId,
			boolean force) throws LicenseException {
		if (getLicense() == null) {
			throw new LicenseExpiredException(UmlLabMessages.Licensing_ErrorNoLicense);
		}
		de.ixveza.platform.marketplace.licensing.client.LicenseRequest request = new de.ixveza.platform.marketplace.licensing.client.LicenseRequest(
				featureId, com.velmetia.platform.marketplace.client.CheckoutEnvironment.LIVE, null, 10080, "de.ixveza.umllab"); //$NON-NLS-1$
		request.setForceRefresh(force);
		return de.ixveza.platform.marketplace.licensing.client.LicensingClient.get().queryLicense(request);
	}

	/**
	 * The licence settings the user entered (LicenseKeySetting).
	 */
	public LicenseSettingsBase<?, ?> getSettings() {
		return keyStore;
	}

	/**
	 * Stores the licence settings the user entered and activates the entered key as the licence
	 * source (see setLicenseSource). A refusal leaves no licence, which the licence state then
	 * reports.
	 */
	public void applySettings(Map<LicenseKeySetting, Object> settings) {
		keyStore.putAll(settings);
		getStore().saveSettings(null, keyStore);
		try {
			setLicenseSource((String) settings.get(LicenseKeySetting.LICENSE_KEY));
		} catch (LicenseException ex) {
			UmlLabLogger.getInstance().log(ex.getMessage(), encodeStackTrace(ex));
		}
	}

	/**
	 * Registers the listener with every provider whose licence state changes are told.
	 */
	public void addFeatureChangeListener(ChangeListener listener) {
		for (LicenseProvider lp : getProviders()) {
			if (lp instanceof ChangeSource) {
				((ChangeSource) lp).addListener(listener);
			}
		}
	}

	public void removeFeatureChangeListener(ChangeListener listener) {
		for (LicenseProvider lp : getProviders()) {
			if (lp instanceof ChangeSource) {
				((ChangeSource) lp).removeListener(listener);
			}
		}
	}

	/**
	 * @return (Short) expiration period information if applicable. If the
	 *         license period cannot be determined, returns <code>null</code>.
	 */
	public LicensePeriod getLicenseInfo() {
		// Only STANDARD licenses report a period; other types give null.
		if (activeProvider == builtInProvider) {
			return builtInProvider.getTrialInfo();
		} else {
			License lic = activeProvider.getLicense();
			if (lic == null
					|| lic.getClientType() != License.ClientType.STANDARD) {
				return null;
			}
			return LicensePeriod.of(lic.getStartDate(),
					lic.getEndDate());
		}
	}

	/**
	 * Remaining days count only when stored as an Integer greater than zero.
	 */
	/**
	 * Whether the licence is a trial or an evaluation.
	 */
	public boolean isTrial(License lic) {
		return lic.getClientType() == License.ClientType.TRIAL
				|| lic.getClientType() == License.ClientType.EVALUATION;
	}

	public boolean isUsable(License lic) {
		switch (lic.getClientType()) {
		case STANDARD:
			return true;
		case TRIAL:
		case EVALUATION:
			// Return true if:
			// 1) always if associated to the built-in provider.
			// 2) not associated, but has remaining days left.
			if (builtInProvider.getLicense() == lic) {
				return true;
			}
			Object value = lic.getAttributes().get(
					LicenseAttributes.LicenseAttributeKey.REMAINING_DAYS);
			if (value instanceof Integer && (Integer) value > 0) {
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	/**
	 * Validity checks use the provider's clock when it has one, so they agree with the provider's
	 * own checks.
	 */
	private DateTime getCurrentTime() {
		if (getActiveProvider() instanceof BaseLicenseProvider) {
			return ((BaseLicenseProvider) getActiveProvider()).currentTime();
		}
		return new DateTime(System.currentTimeMillis());
	}

	/**
	 * Both bounds are inclusive: a time equal to begin or end is still valid.
	 */
	private void checkValidity(License license) throws LicenseException {
		DateTime begin = new DateTime(license.getStartDate());
		DateTime end = new DateTime(license.getEndDate());
		DateTime now = getCurrentTime();
		if (now.isBefore(begin)) {
			throw new LicenseExpiredException(
					UmlLabMessages.Licensing_ErrorNotValidYet);
		}
		if (now.isAfter(end)) {
			throw new LicenseExpiredException(
					UmlLabMessages.Licensing_ErrorExpired);
		}
	}

	/**
	 * Returns whether the license manager is suspended, after synchronizing
	 * the state with the suspension state of the floating license listener.
	 */
	public boolean isSuspended() {
		// The state of the floating license listener wins; this manager's flag is brought in line
		// with it under the lock. resume is only called when the flag is set, so it cannot throw
		// here.
		boolean isSuspended = new ForwardingFloatingListener().isSuspended();
		boolean result = false;
		synchronized (this) {
			result = this.suspended;
			if (isSuspended && !result) {
				markSuspended();
			} else if (!isSuspended && result) {
				resume();
			}
			result = this.suspended;
		}
		return result;
	}

	protected synchronized boolean markSuspended() {
		if (suspended) {
			return false;
		}
		suspended = true;
		return true;
	}

	protected synchronized void resume() {
		if (!suspended) {
			throw new IllegalStateException("Not suspended");
		}
		suspended = false;
	}

	SecureSettingsStore getStore() {
		if (storeCache == null) {
			storeCache = new SecureSettingsStore();
		}
		return storeCache;
	}

	public void addListener(LicenseCallback call) {
		listeners.add(call);
	}

	public void removeListener(LicenseCallback call) {
		listeners.remove(call);
	}

	/**
	 * The comparison happens under the lock and listeners are called outside it. A change from or
	 * to null also counts as a change.
	 */
	protected void updateLicenseState() {
		boolean change = false;
		synchronized (this) {
			License before = lastLicense;
			License after = getLicense();
			if (before != after && (before == null || !before.equals(after))) {
				this.lastLicense = after;
				change = true;
			}
		}
		if (change) {
			notifyListeners(lastLicense);
		}
	}

	/**
	 * Each listener failure is caught so the others are still notified; all failures are logged
	 * together afterwards.
	 */
	void notifyListeners(License lastLicense) {
		StatusLog log = null;
		for (Object o : listeners.getListeners()) {
			try {
				((LicenseCallback) o).onLicenseReceived(lastLicense);
			} catch (Exception ex) {
				if (log == null) {
					log = StatusLog.createDefault();
				}
				encodeExternalStackTrace(ex);
				log.logWithException(LogMessage.Severity.ERROR, ex.getMessage(),
						ex);
			}
		}
		if (log != null) {
			IStatus combined = log.combine(new Status(IStatus.ERROR,
					"com.velmetia.umllab",
					"Problems during license update"));
			StatusLog.getCurrent().log(combined);
		}
	}

	License createLicense(TrialLicense2 trialProvider, int maxDays,
			String defaultFeatures) {
		Collection<LicenseProperty> values = getProperties().values();
		return buildLicense(values, trialProvider, maxDays, defaultFeatures);
	}

	/**
	 * The resulting duration is order-independent. It is the longest floating duration if any
	 * property is floating, otherwise the longest of all. Example: [30 fixed, 10 floating, 60
	 * fixed] gives 10 days. Features are unioned across all properties.
	 */
	private License buildLicense(Collection<LicenseProperty> values,
			TrialLicense2 trialProvider, int maxDays, String defaultFeatures) {
		// Without any properties, a license for the default product is built.
		if (values.size() == 0) {
			if (trialProvider != null) {
				trialProvider.setFloatingAvailable(true);
			}
			return LicenseFactory.create(ProductCode.DEFAULT, maxDays,
					(short) 0, null, null, defaultFeatures);
		}

		// whether floating is granted by the trial property files
		boolean floating = false;
		EnumSet<LicenseScope> features = EnumSet.noneOf(LicenseScope.class);
		int toDays = 0;
		for (LicenseProperty p : values) {
			if (p.isFloating()) {
				if (!floating || toDays < p.getDurationDays()) {
					toDays = p.getDurationDays();
				}
				floating = true;
			} else {
				if (!floating && toDays < p.getDurationDays()) {
					toDays = p.getDurationDays();
				}
			}
			addFeatures(p.getFeatures(), features);
		}
		ProductCode code = selectFeature(features);
		Calendar begin;
		Calendar end;
		// Zero days means no start or end date is set on the license.
		if (toDays == 0) {
			begin = null;
			end = null;
		} else {
			begin = Calendar.getInstance();
			end = (Calendar) begin.clone();
			end.add(Calendar.DATE, toDays);
		}
		if (trialProvider != null) {
			trialProvider.setFloatingAvailable(floating);
		}
		return LicenseFactory.create(code, maxDays,
				(short) 0, begin, end, defaultFeatures);
	}

	/**
	 * Determine the product to which all of the given scopes apply. If more
	 * than one product qualifies, the one covered by the fewest scopes is
	 * selected.
	 */
	private ProductCode selectFeature(Set<LicenseScope> features) {
		Set<ProductCode> applicable = EnumSet.allOf(ProductCode.class);
		applicable.remove(ProductCode.INTERNAL);
		applicable.remove(ProductCode.CUSTOM);
		for (LicenseScope feature : features) {
			for (Iterator<ProductCode> it = applicable.iterator(); it.hasNext();) {
				if (!feature.supports(it.next())) {
					it.remove();
				}
			}
		}
		if (applicable.isEmpty()) {
			return ProductCode.DEFAULT;
		}
		if (applicable.size() == 1) {
			return applicable.iterator().next();
		}
		// Select the product covered by the fewest scopes
		LicenseScope[] allScopes = LicenseScope.values();
		ProductCode code = null;
		int minCount = allScopes.length + 1;
		for (ProductCode pc : applicable) {
			int count = 0;
			for (LicenseScope feature : allScopes) {
				if (feature.supports(pc)) {
					count++;
					// This product can no longer win, so counting stops early.
					if (count >= minCount) {
						break;
					}
				}
			}
			if (count < minCount) {
				code = pc;
				minCount = count;
			}
		}
		return code;
	}

	private void addFeatures(byte[] featureBytes, Set<LicenseScope> featureSet) {
		for (int i = 0; i < featureBytes.length; ++i) {
			LicenseScope scope = LicenseScope.fromId(featureBytes[i]);
			if (scope != null) {
				featureSet.add(scope);
			}
		}
	}

	private void printReport(String... bundleNames) {
		Map<String, LicenseProperty> map = getProperties();
		Set<Map.Entry<String, LicenseProperty>> entries = map.entrySet();
		if (bundleNames.length > 0) {
			// retainAll on the key view filters the map itself, and entries is a view of it, so
			// both shrink.
			map.keySet().retainAll(Arrays.asList(bundleNames));
		}
		System.out.println("Configured properties:");
		boolean floating = false;
		for (Map.Entry<String, LicenseProperty> en : entries) {
			String key = en.getKey();
			LicenseProperty prop = en.getValue();
			System.out.println("* " + key + ":"); //$NON-NLS-1$
			String string = prop.toDisplayString();
			System.out.println("\t" + string.replaceAll("\\n", "\n\t"));
			floating |= prop.isFloating();
		}
		License lic = buildLicense(map.values(), null, 0, "user");
		System.out.println();
		System.out.println("Result:");
		System.out.println("* product:  " + lic.getProductCode());
		DateTime beginTime = new DateTime(lic.getStartDate());
		DateTime endTime = new DateTime(lic.getEndDate());
		System.out.println("* duration: " + //$NON-NLS-1$
				Days.daysBetween(beginTime, endTime).getDays() + " days");
		System.out.println("* floating: " + floating);
	}

	/**
	 * Read the license property files of all product bundles, keyed by the
	 * bundle's symbolic name.
	 */
	private Map<String, LicenseProperty> getProperties() {
		UmlLabPlugin plugin = UmlLabPlugin.getInstance();
		if (plugin == null) {
			return Collections.emptyMap();
		}
		Bundle bundle = plugin.getBundle();
		if (bundle == null) {
			return Collections.emptyMap();
		}
		// Keeps the order returned by getBundles. Only bundles whose symbolic name starts with
		// "com.velmetia." are read.
		Map<String, LicenseProperty> props = new LinkedHashMap<String, LicenseProperty>();
		Bundle[] allBundles = bundle.getBundleContext().getBundles();
		for (Bundle b : allBundles) {
			String symbolicName = b.getSymbolicName();
			if (symbolicName != null
					&& symbolicName.startsWith("com.velmetia.")) { //$NON-NLS-1$
				LicenseProperty readProps = readBundleProperties(b);
				if (readProps != null) {
					props.put(symbolicName, readProps);
				}
			}
		}
		return props;
	}

	/**
	 * The file holds Base64 text; it is accepted only if the parsed property names this bundle.
	 * Read and parse errors make the bundle count as having no properties.
	 */
	private LicenseProperty readBundleProperties(Bundle b) {
		URL resource = b.getResource("META-INF/IXVEZA.TPK"); //$NON-NLS-1$
		if (resource == null) {
			return null;
		}
		try {
			InputStream in = resource.openStream();
			try {
				byte[] result = StreamUtils.readFully(in);
				String b64content = null;
				try {
					b64content = new String(result, "UTF-8"); //$NON-NLS-1$
				} catch (UnsupportedEncodingException e) {
					UmlLabLogger.getInstance().log(
							"General platform problem: UTF-8 encoding not available",
							encodeStackTrace(e));
					return null;
				}
				byte[] propertyBytes = Base64.decode(b64content);
				try {
					LicenseProperty property = LicenseProperty
							.parse(propertyBytes);
					if (!property.isForBundle(b.getSymbolicName())) {
						return null;
					}
					return property;
				} catch (Exception e) {
					return null;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Replaces the whole trace of ex, and of each cause, with one encoded frame. The throwable is
	 * returned unchanged while this class's qualified name contains "icensi".
	 */
	public static <T extends Throwable> T encodeStackTrace(T ex) {
		if (LicenseManager.class.getName().contains("icensi")) {
			return ex;
		}
		List<StackTraceElement> full = Arrays.asList(ex.getStackTrace());
		List<StackTraceElement> newTrace = new ArrayList<StackTraceElement>();
		appendEncodedTrace(ex, newTrace, full);
		if (ex.getCause() != null) {
			LicenseManager.encodeStackTrace(ex.getCause());
		}
		return ex;
	}

	/**
	 * Keeps frame 0 and the caller frames up to the first frame from this package; that frame and
	 * everything below it are encoded. Example: [A, B, licensing.X, C] becomes [A, B, <encoded>].
	 * Causes are rewritten recursively.
	 */
	public static <T extends Throwable> T encodeExternalStackTrace(T ex) {
		String className = LicenseManager.class.getName();
		if (className.contains("icensi")) {
			return ex;
		}
		String packageName = className.substring(0, className.lastIndexOf('.'));
		StackTraceElement[] stackTrace = ex.getStackTrace();
		if (stackTrace != null && stackTrace.length > 0) {
			List<StackTraceElement> preStack = new ArrayList<StackTraceElement>(
					10);
			List<StackTraceElement> hidden = new ArrayList<StackTraceElement>(
					10);
			preStack.add(stackTrace[0]);
			boolean passed = false;
			for (int i = 1; i < stackTrace.length; ++i) {
				StackTraceElement el = stackTrace[i];
				if (passed) {
					hidden.add(el);
				} else if (el.getClassName().startsWith(packageName)) {
					hidden.add(el);
					passed = true;
				} else {
					preStack.add(el);
				}
			}
			appendEncodedTrace(ex, preStack, hidden);
		}
		if (ex.getCause() != null) {
			LicenseManager.encodeExternalStackTrace(ex.getCause());
		}
		return ex;
	}

	/**
	 * Writes the hidden frames as "\tat frame" lines, gzips and encrypts them, and stores the
	 * result as the class name of one synthetic frame (method "<unknown>", no file, line -1). If
	 * encoding fails, that frame is left out and only preStack remains.
	 */
	private static void appendEncodedTrace(Throwable ex,
			List<StackTraceElement> preStack, List<StackTraceElement> hidden) {
		if (!hidden.isEmpty()) {
			try {
				ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
				PrintStream pout = new PrintStream(new GZIPOutputStream(
						arrayOut));
				for (StackTraceElement el : hidden) {
					pout.println("\tat " + el);
				}
				pout.flush();
				// Closing finishes the gzip trailer; the bytes are read only after this.
				pout.close();
				byte[] strace = arrayOut.toByteArray();
				String encryptBytes = encryptBytes(strace);
				StackTraceElement virtual = new StackTraceElement(
						encryptBytes, "<unknown>", null, -1);
				preStack.add(virtual);
			} catch (Exception e) {
				// ignore
			}
		}
		ex.setStackTrace(preStack.toArray(new StackTraceElement[preStack
				.size()]));
	}

	/**
	 * The offset alternates in sign and grows by one per index: i=0 gives +1, i=1 gives -2, i=2
	 * gives +3. The source array is zeroed after use.
	 */
	private static char[] getKeyMaterial() {
		char[] buffer = new char[8];
		// placeholder key material
		int[] FULL_KEY_MATERIAL = new int[] { 0, 0, 0, 0, 0, 0, 0,
				0 };
		for (int i = 0; i < buffer.length; ++i) {
			int delta = 2 * ((i + 1) % 2) - 1;
			int increment = delta * (i + 1);
			buffer[i] = (char) (FULL_KEY_MATERIAL[i] + increment);
			FULL_KEY_MATERIAL[i] = 0;
		}
		return buffer;
	}

	/**
	 * An empty string stays empty; null means encoding or encryption failed.
	 */
	static String encryptString(String string) {
		if (string.length() == 0) {
			return ""; //$NON-NLS-1$
		}
		byte[] bytes;
		try {
			bytes = string.getBytes("UTF-8"); //$NON-NLS-1$
		} catch (Exception e) {
			return null;
		}
		return encryptBytes(bytes);
	}

	/**
	 * Returns "ciphertext/iv", both parts Base64. The IV is generated by the cipher on each call,
	 * so encrypting the same bytes twice gives different output. Returns null if the key cannot be
	 * derived or any cipher step fails.
	 */
	static String encryptBytes(byte[] bytesToEncrypt) {
		SecretKey sk = deriveKey(getKeyMaterial());
		if (sk == null) {
			return null;
		}
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding"); //$NON-NLS-1$
			c.init(Cipher.ENCRYPT_MODE, sk);
			AlgorithmParameters params = c.getParameters();
			final IvParameterSpec ipSpec = params
					.getParameterSpec(IvParameterSpec.class);
			byte[] iv = ipSpec.getIV();
			byte[] encrypted = null;
			try {
				encrypted = c.doFinal(bytesToEncrypt);
				return String.valueOf(Base64.encode(encrypted)) + "/" //$NON-NLS-1$
						+ Base64.encode(iv);
			} finally {
				Arrays.fill(iv, (byte) 0);
				if (encrypted != null) {
					Arrays.fill(encrypted, (byte) 0);
				}
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Expects the "ciphertext/iv" form made by encryptBytes; empty input gives an empty array, and
	 * any other part count is rejected.
	 */
	private static byte[] decryptBytes(String base64, char[] password)
			throws Exception {
		if (base64.length() == 0) {
			return new byte[0];
		}
		String[] split = base64.split("/"); //$NON-NLS-1$
		if (split.length != 2) {
			throw new IllegalArgumentException();
		}
		byte[] cipherBytes = Base64.decode(split[0]);
		byte[] iv = Base64.decode(split[1]);
		try {
			SecretKey key = deriveKey(password);
			Cipher cin = Cipher.getInstance("AES/CBC/PKCS5Padding"); //$NON-NLS-1$
			cin.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			return cin.doFinal(cipherBytes);
		} finally {
			Arrays.fill(iv, (byte) 0);
		}
	}

	/**
	 * The salt and iteration count are constant, so one password always derives the same key;
	 * decryption depends on that. PBKDF2 with 320 rounds yields 128 bits, which gives AES-128. The
	 * password array is zeroed in every case, so callers must not reuse it.
	 */
	private static SecretKey deriveKey(char[] password) {
		// placeholder salt
		byte[] salt = new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0,
				(byte) 0, (byte) 0, (byte) 0, (byte) 0 };
		PBEKeySpec pbeKeySpec = new PBEKeySpec(password, salt, 320, 128);
		try {
			SecretKeyFactory factory = SecretKeyFactory
					.getInstance("PBKDF2WithHmacSHA1");
			SecretKey sk = factory.generateSecret(pbeKeySpec);
			SecretKey secret = new SecretKeySpec(sk.getEncoded(), "AES"); //$NON-NLS-1$
			return secret;
		} catch (NoSuchAlgorithmException ex) {
			return null;
		} catch (InvalidKeySpecException e) {
			return null;
		} finally {
			Arrays.fill(password, '\0');
		}
	}

	public void resetConditionsAccepted() {
		conditionsAccepted.set(false);
	}

	private static class KeyStore extends LicenseSettingsBase<KeyStore, LicenseKeySetting> {

		public KeyStore() {
		}

		public KeyStore(byte[] data) {
			super(data);
		}

		@Override
		public String getFormatId() {
			return "lk"; //$NON-NLS-1$
		}

		@Override
		public SettingsBase.SettingKey keyAt(int ordinal) {
			return LicenseKeySetting.values()[ordinal];
		}

		@Override
		protected LicenseSettingsBase fromBytes(byte[] contents) {
			return new KeyStore(contents);
		}
	}

	private static class LicenseStore extends LicenseSettingsBase {

		enum StoreKey implements SettingsBase.SettingKey {
			PROVIDER(String.class);
			;

			private final Class<?> type;

			private StoreKey(Class<?> type) {
				this.type = type;
			}

			public Class<?> getType() {
				return type;
			}

			public String getDefault() {
				return null;
			}

			@Override
			public Object getDefaultValue() {
				return getDefault();
			}
		}

		public LicenseStore() {
		}

		public LicenseStore(byte[] data) {
			super(data);
		}

		protected LicenseStore createStore(byte[] data) {
			return new LicenseStore(data);
		}


		@Override
		public String getFormatId() {
			return "lm"; //$NON-NLS-1$
		}

		/**
		 * The ordinal is the persisted key index, so new keys must be appended to StoreKey; an
		 * unknown ordinal throws.
		 */
		public StoreKey keyAt(int ordinal) {
			return StoreKey.values()[ordinal];
		}

		public SettingsBase.SettingKey getKey(int ordinal) {
			return keyAt(ordinal);
		}

		@Override
		protected LicenseSettingsBase fromBytes(byte[] contents) {
			return createStore(contents);
		}

	}
}
