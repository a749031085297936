/*
 * Decides whether a license may be used and keeps the license text, the acceptance record and a
 * tamper-resistant clock in a shared settings store. Subclasses supply loadLicense. activate and
 * release run inside switchState, which lets only one thread change the provider at a time. Each
 * store write goes through storeValues and each read through ensureStore, so every instance
 * rereads the store after any instance writes it. Status changes reach the registered listeners
 * and the LicenseManager through updateState.
 */
package com.velmetia.licensing;

import de.ixveza.platform.analytics.PlatformAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Status;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.osgi.framework.Bundle;

import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.exception.LicenseExpiredException;
import com.velmetia.obf.model.License;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.notice.LicenseNotice;
import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.product.ProductCode;
import com.velmetia.obf.provider.LicenseData;
import com.velmetia.obf.provider.LicenseDataFlag;
import com.velmetia.obf.provider.LicenseProvider;
import com.velmetia.obf.provider.LicenseResultValid;
import com.velmetia.obf.settings.SettingsBase;
import com.velmetia.obf.floating.LicenseSettingsBase;

public abstract class BaseLicenseProvider implements LicenseProvider, ChangeSource {

	/**
	 * Settings record for the shared store. Its four keys hold the known date, the clock warp, the
	 * acceptance timestamp and the accepted text version.
	 */
	private static class LicenseStore extends LicenseSettingsBase {

		/**
		 * Each key's type is the type that readers cast its value to: Long for timestamps and the
		 * warp, Short for the version.
		 */
		enum StoreKey implements SettingsBase.SettingKey {
			KNOWN_DATE(Long.class), WARP(Long.class), ACCEPTED_LICENSE(Long.class), ACCEPTED_VERSION(
					Short.class);
			private final Class<?> type;

			private StoreKey(Class<?> type) {
				this.type = type;
			}

			public Class<?> getType() {
				return type;
			}

			/**
			 * Keys have no default, so callers check contains before they read and unbox a value.
			 */
			public Object getDefaultValue() {
				return null;
			}
		}

		public LicenseStore() {

		}

		public LicenseStore(byte[] array) {
			super(array);
		}

		protected LicenseStore create(byte[] array) {
			return new LicenseStore(array);
		}

		@Override
		public String getFormatId() {
			return "ulp";
		}

		/**
		 * Maps an index to the constant with that ordinal, so the declaration order of StoreKey
		 * decides the mapping. An index outside 0..3 throws ArrayIndexOutOfBoundsException.
		 */
		public StoreKey keyOf(int ord) {
			return StoreKey.values()[ord];
		}

		@Override
		public SettingsBase.SettingKey keyAt(int i) {
			return keyOf(i);
		}

		@Override
		protected LicenseSettingsBase fromBytes(byte[] array) {
			return create(array);
		}
	}

	protected enum LicenseStatus implements ChangeEvent {
		OK_VALID, ERROR_NOLICENSE, INACTIVE
	}

	private static final int FORMAT_VERSION = 1;

	private License currentLicense;
	/**
	 * Set by currentTime when a positive warp was applied. clearWarp does nothing unless it is
	 * set.
	 */
	private boolean warped = false;
	protected boolean accepted = false;

	private LicenseManager context;

	/**
	 * Last event sent to listeners. updateState compares against it to avoid sending the same
	 * event twice.
	 */
	private ChangeEvent state = LicenseStatus.INACTIVE;
	private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

	/**
	 * Acceptance values kept in this provider's own settings (loaded with this as owner) are
	 * copied into the shared store (owner null) and then removed, so later reads find them only in
	 * the shared store.
	 */
	protected BaseLicenseProvider(LicenseManager context) {
		this.context = context;
		ensureStore();
		LicenseStore store = context.getStore().loadSettings(this,
				LicenseStore.class);
		if (store.contains(LicenseStore.StoreKey.ACCEPTED_LICENSE)) {
			Map<LicenseStore.StoreKey, Object> values = new HashMap<LicenseStore.StoreKey, Object>();
			values.put(LicenseStore.StoreKey.ACCEPTED_LICENSE,
					store.get(LicenseStore.StoreKey.ACCEPTED_LICENSE));
			values.put(LicenseStore.StoreKey.ACCEPTED_VERSION,
					store.get(LicenseStore.StoreKey.ACCEPTED_VERSION));
			storeValues(values);
			store.remove(LicenseStore.StoreKey.ACCEPTED_LICENSE);
			store.remove(LicenseStore.StoreKey.ACCEPTED_VERSION);
			context.getStore().saveSettings(this, store);
		}
	}

	/**
	 * The lock and the tick are static, so all provider instances share them. A write by any
	 * instance advances lastTickNanos, and that makes every other instance's lastSyncNanos stale.
	 */
	private static final Object storeLock = new Object();
	private static long lastTickNanos = System.nanoTime();
	private long lastSyncNanos;
	private LicenseSettingsBase<LicenseStore, LicenseStore.StoreKey> store;

	/**
	 * Writes under the shared lock and reloads first, so values stored by another instance are not
	 * lost. Afterwards this instance counts as in sync with the new tick.
	 */
	private void storeValues(Map<LicenseStore.StoreKey, Object> values) {
		synchronized (storeLock) {
			ensureStore();
			store.putAll(values);
			context.getStore().saveSettings(null, store);
			lastSyncNanos = lastTickNanos = System.nanoTime();
		}
	}

	/**
	 * Reloads when nothing is cached yet or when some instance has written since this instance
	 * last synced.
	 */
	private void ensureStore() {
		if (store == null || lastSyncNanos != lastTickNanos) {
			lastSyncNanos = lastTickNanos;
			store = context.getStore().loadSettings(null, LicenseStore.class);
		}
	}

	/**
	 * Determine the current time used for license checks.
	 * <p>
	 * The system time is shifted by the stored warp. If the last known date
	 * lies more than 36 hours after the system time, that difference becomes
	 * the warp. The resulting time is stored as the new known date.
	 */
	protected DateTime currentTime() {

		DateTime sys = new DateTime(System.currentTimeMillis());
		DateTime ret = sys;
		long warp = 0;

		ensureStore();

		if (store.contains(LicenseStore.StoreKey.KNOWN_DATE)) {
			long ts = (Long) store.get(LicenseStore.StoreKey.KNOWN_DATE);
			DateTime lastKnownDate = new DateTime(ts, DateTimeZone.UTC);
			warp = (Long) store.get(LicenseStore.StoreKey.WARP);
			if (lastKnownDate.isAfter(sys)) {
				Duration duration = new Duration(sys, lastKnownDate);
				// Example: with no stored warp and a known date 48 hours after system time, the
				// warp becomes 172,800,000 ms and the result is the known date. A gap of 30 hours
				// keeps the stored warp. The max means this method never lowers the warp.
				if (duration.isLongerThan(Duration.standardHours(36))) {
					warp = Math.max(duration.getMillis(), warp);
				}
			}
			// The stored warp is applied even when the known date is not after system time. Only
			// clearWarp resets it.
			warped = warp > 0;
			ret = ret.plus(warp);
		}

		Map<LicenseStore.StoreKey, Object> values = new HashMap<LicenseStore.StoreKey, Object>();
		values.put(LicenseStore.StoreKey.KNOWN_DATE, ret
				.withZone(DateTimeZone.UTC).getMillis());
		values.put(LicenseStore.StoreKey.WARP, warp);
		storeValues(values);

		return ret;

	}

	/**
	 * Drops the warp once the system clock has caught up, meaning it lies within 36 hours of the
	 * given time in either direction. The known date is then reset to system time.
	 */
	protected void clearWarp(DateTime currentTime) {
		if (!warped) {
			return;
		}

		DateTime sys = new DateTime(System.currentTimeMillis());

		Duration max = Duration.standardHours(36);
		Duration dur = sys.isAfter(currentTime) ? new Duration(currentTime, sys)
				: new Duration(sys, currentTime);

		ensureStore();
		if (store.contains(LicenseStore.StoreKey.KNOWN_DATE)) {
			if (dur.isShorterThan(max)) {
				/*
				 * this means there is correspondance between the value of the
				 * current time and the system time -- the error is thereby
				 * removed
				 */
				Map<LicenseStore.StoreKey, Object> values = new HashMap<LicenseStore.StoreKey, Object>();
				values.put(LicenseStore.StoreKey.KNOWN_DATE,
						sys.withZone(DateTimeZone.UTC).getMillis());
				values.put(LicenseStore.StoreKey.WARP, 0L);
				storeValues(values);
				warped = false;
			}
		}
	}

	/**
	 * Check the current time against the 'validFrom' and 'validUntil' dates
	 * of the given license.
	 * 
	 * @param l
	 *            The license to check for.
	 */
	protected final void checkValidity(License l) {
		if (l == null) {
			throw new LicenseExpiredException(
					UmlLabMessages.Licensing_ErrorNoLicense);
		}

		DateTime dt = currentTime();
		// Both bounds allow one hour of slack. A license starting 30 minutes from now passes,
		// because now plus 1h is not before the start date. A license that ended 30 minutes ago
		// also passes.
		DateTime dt2 = dt.minusHours(1);
		if (dt.plusHours(1).toGregorianCalendar().before(l.getStartDate())) {
			throw new LicenseExpiredException(
					UmlLabMessages.Licensing_ErrorNotValidYet);
		} else if (dt2.toGregorianCalendar().after(l.getEndDate())) {
			throw new LicenseExpiredException(
					UmlLabMessages.Licensing_ErrorExpired);
		}
	}

	protected final void checkProduct(License l) {
		// Only these nine product codes are accepted. Any other code, including null, throws.
		if (ProductCode.PRODUCT_1 == l.getProductCode()
				|| ProductCode.PRODUCT_3 == l.getProductCode()
				|| ProductCode.PRODUCT_2 == l.getProductCode()
				|| ProductCode.PRODUCT_6 == l.getProductCode()
				|| ProductCode.PRODUCT_4 == l.getProductCode()
				|| ProductCode.PRODUCT_5 == l.getProductCode()
				|| ProductCode.PRODUCT_7 == l.getProductCode()
				|| ProductCode.PRODUCT_8 == l.getProductCode()
				|| ProductCode.PRODUCT_9 == l.getProductCode()) {
			;
		} else {
			throw new LicenseExpiredException(
					UmlLabMessages.Licensing_ErrorWrongProduct);
		}

	}

	@Override
	public License getLicense() {
		return currentLicense;
	}

	protected void setLicense(License currentLicense) {
		this.currentLicense = currentLicense;
	}

	@Override
	public final void release() throws LicenseException {

		// Runs inside a DISPOSING switch. Exceptions other than LicenseException are wrapped, and
		// the finally pops the state even when the release fails.
		switchState(ActivationState.DISPOSING);
		try {
			releaseInternal();
			currentLicense = null;
			updateState(inactiveStatus(), false);
		} catch (LicenseException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenseException(e);
		} finally {
			switchState(null);
		}
	}

	/**
	 * Perform the release of the current license data.
	 * 
	 * @throws IOException
	 *             Whenever the release may not proceed gracefully.
	 */
	protected void releaseInternal() throws IOException {
		;
	}

	/**
	 * Activate the selected licensing provider.
	 * 
	 * @return The data of the activated license.
	 * @throws LicenseException
	 */
	@Override
	public final LicenseData activate() throws LicenseException {
		switchState(ActivationState.ACTIVATING);
		License curr = currentLicense;
		try {
			// A license is loaded when there is no license text to accept or when it has already
			// been accepted. Otherwise an existing valid license is reported with the version
			// flag.
			if (getLicenseText() == null || isAccepted()) {
				License loaded = loadLicense();
				// Keeps the old instance when the loaded license is equal to it, so curr !=
				// currentLicense is false and updateState does not force an event.
				currentLicense = loaded.equals(curr) ? curr
						: loaded;
				updateState(getStatus(), curr != currentLicense);
				LicenseNotice notice = noticeFor(currentLicense);
				return new LicenseResultValid(currentLicense,
						notice == null ? null : Collections
								.singletonList(notice));
			} else if (hasValidLicense()) {
				return new LicenseDataFlag(this, isVersionOutdated());
			} else {
				loadLicense();
				throw new LicenseException(
						"Current provider cannot provide a license, but does not detail on the specific cause");
			}
		} catch (LicenseException e) {
			// Calls release from the same thread while ACTIVATING is still on the stack.
			// switchState sees the thread flag set, so it pushes DISPOSING without waiting.
			if (currentLicense != null) {
				release();
			}
			updateState(statusForError(e), curr != currentLicense);
			throw e;
		} finally {
			switchState(null);
		}
	}

	protected enum ActivationState {
		ACTIVATING, DISPOSING, SEQUENCE,
	}

	/**
	 * True while the current thread has states on the stack. This lets nested calls from that
	 * thread skip the wait for other switches.
	 */
	private ThreadLocal<Boolean> switching = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return Boolean.FALSE;
		}
	};

	private final Lock stateLock = new ReentrantLock();
	private final Condition stateChanged = stateLock.newCondition();
	private Stack<ActivationState> stateStack = new Stack<ActivationState>();

	/**
	 * The first call from a thread must push a state and waits for the stack to drain; each wait
	 * lasts up to 10 seconds, and a timeout throws. Example: activate pushes ACTIVATING (size 1),
	 * release pushes DISPOSING (size 2) and pops it (size 1), then activate pops (size 0), which
	 * clears the flag and wakes waiting threads.
	 */
	protected void switchState(ActivationState newState)
			throws LicenseException {
		stateLock.lock();
		try {
			ActivationState current = peekState();
			if (Boolean.TRUE != switching.get()) {
				if (newState == null) {
					throw new LicenseException(
							"Cannot switch state to \"null\" without obtaining provider first");
				}

				// Loops because another thread may push a new state before this one reacquires the
				// lock.
				while (current != null) {
					boolean completed = stateChanged.await(10,
							TimeUnit.SECONDS);
					current = peekState();
					if (!completed) {
						throw new LicenseException(
								"Timeout while waiting for other state switch to complete");
					}
				}

			}

			if (newState != null) {
				stateStack.push(newState);
			} else {
				stateStack.pop();
			}
			Boolean b = peekState() == null ? Boolean.FALSE : Boolean.TRUE;
			switching.set(b);
			if (peekState() == null) {
				stateChanged.signalAll();
			}
		} catch (InterruptedException x) {
		} finally {
			stateLock.unlock();
		}
	}

	private ActivationState peekState() {
		return stateStack.isEmpty() ? null : stateStack.peek();
	}

	@Override
	public boolean isAccepted() {
		// The positive result is cached. A stored acceptance counts only when its timestamp is
		// before the warped current time and its version is at least the current text version.
		// Calling currentTime also writes the known date.
		if (!accepted) {
			ensureStore();
			if (store.contains(LicenseStore.StoreKey.ACCEPTED_LICENSE)) {
				long ts = (Long) store.get(LicenseStore.StoreKey.ACCEPTED_LICENSE);
				DateTime dt = new DateTime(ts, DateTimeZone.UTC);
				short version = (Short) store.get(LicenseStore.StoreKey.ACCEPTED_VERSION);
				short cur = getVersion();
				if (dt.isBefore(currentTime()) && version >= cur) {
					accepted = true;
					// version != cur here means the stored version is higher. For acceptances
					// before a fixed cutoff date, the stored version is lowered to the current
					// one, so isVersionOutdated stops reporting them.
					if (version != cur
							&& dt.isBefore(new DateTime(2011, 8, 28, 0, 0, 0,
									0, DateTimeZone.UTC))) {
						Map<LicenseStore.StoreKey, Object> values = new HashMap<LicenseStore.StoreKey, Object>();
						values.put(LicenseStore.StoreKey.ACCEPTED_VERSION,
								cur);
						storeValues(values);
					}
				}
			}
		}
		return accepted;
	}

	/**
	 * True when a recorded acceptance's version differs from the current text's version in either
	 * direction.
	 */
	private boolean isVersionOutdated() {
		ensureStore();
		if (store.contains(LicenseStore.StoreKey.ACCEPTED_LICENSE)) {
			short version = (Short) store.get(LicenseStore.StoreKey.ACCEPTED_VERSION);
			short cur = getVersion();
			if (version != cur) {
				return true;
			}
		}
		return false;
	}

	protected String getCode() {
		return getTypeCode();
	}

	protected abstract License loadLicense() throws LicenseException;

	/**
	 * Does nothing when there is no license text. Otherwise it records the UTC acceptance time and
	 * text version, then sends the status and analytics.
	 */
	public final void acceptLicense() {
		if (getLicenseText() == null) {
			return;
		}
		accepted = true;
		Map<LicenseStore.StoreKey, Object> values = new HashMap<LicenseStore.StoreKey, Object>();
		values.put(LicenseStore.StoreKey.ACCEPTED_LICENSE, new DateTime(
				DateTimeZone.UTC).getMillis());
		values.put(LicenseStore.StoreKey.ACCEPTED_VERSION, getVersion());
		storeValues(values);
		updateState(getStatus(), false);
		sendAnalytics();
	}

	/**
	 * Any failure while sending analytics is discarded, so acceptance never fails because of it.
	 */
	private void sendAnalytics() {
		try {
			PlatformAnalytics analytics = UmlLabPlugin.getInstance()
					.getAnalytics2();
			if (analytics != null) {
				analytics.sendNow(true);
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Gives the acceptance time in the default time zone, or null when no acceptance is stored.
	 */
	public Calendar getAcceptedDate() {
		ensureStore();
		if (store.contains(LicenseStore.StoreKey.ACCEPTED_LICENSE)) {
			long ts = (Long) store.get(LicenseStore.StoreKey.ACCEPTED_LICENSE);
			return new DateTime(ts, DateTimeZone.UTC)
					.withZone(DateTimeZone.getDefault())
					.toGregorianCalendar();
		}
		return null;
	}

	protected LicenseNotice noticeFor(License l) {
		Duration warn = computeDuration(l);
		return warn == null ? null : createNotice(l, warn);
	}

	/**
	 * Returns a notice only when the time left until the end date is shorter than the warning
	 * window.
	 */
	protected LicenseNotice createNotice(License l, Duration warn) {
		DateTime valid = new DateTime(l.getEndDate());
		if (new Duration(currentTime(), valid).isShorterThan(warn)) {
			return new LicenseNotice(l, this, valid);
		} else {
			return null;
		}
	}

	@Override
	public void addListener(ChangeListener l) {
		listeners.add(l);
	}

	@Override
	public void removeListener(ChangeListener l) {
		listeners.remove(l);
	}

	/**
	 * Listeners get the event only when it is non-null and either differs from the last one or is
	 * forced. The manager is refreshed on every call while this provider is active.
	 */
	private void updateState(ChangeEvent state, boolean forceFire) {
		if (state != null && (forceFire || this.state != state)) {
			this.state = state;
			// Iterates over a copy, so listeners can add or remove listeners during the callback.
			// Listeners removed in the meantime are skipped, and a failing listener is logged
			// without stopping the others.
			for (ChangeListener sl : new ArrayList<ChangeListener>(listeners)) {
				if (!listeners.contains(sl)) {
					continue;
				}
				try {
					sl.onChange(this, state);
				} catch (Throwable t) {
					StatusLog.getInstance().log(
							new Status(Status.ERROR, "com.velmetia.umllab", "Error changing state of '"
									+ sl.getClass().getSimpleName() + "'", LicenseManager.encodeExternalStackTrace(t))
							);
				}
			}
		}
		if (context.getActiveProvider() == this) {
			context.updateLicenseState();
		}
	}

	public ChangeEvent getState() {
		return state;
	}

	protected ChangeEvent getStatus() {
		return LicenseStatus.OK_VALID;
	}

	protected ChangeEvent statusForError(LicenseException e) {
		return LicenseStatus.ERROR_NOLICENSE;
	}

	protected static final String LICENSE_RESOURCE = "com/velmetia/umllab/licensing/UMLLabLic.html"; //$NON-NLS-1$
	protected static final String PRIVACY_RESOURCE = "com/velmetia/umllab/licensing/PrivacyPolicy.html"; //$NON-NLS-1$

	private String licensePath() {
		return LICENSE_RESOURCE;
	}

	private String privacyPath() {
		return PRIVACY_RESOURCE;
	}

	/**
	 * Obtain the version contained in the current provider's licensing text.
	 * 
	 * @return The version, or the hash code of the licensing text if no
	 *         version is found.
	 */
	public final short getVersion() {
		// Reads the number after "UMLLab.License.Version=". If there is no match, or the number is
		// outside the short range (e.g. 40000), the text's hash code cast to short is used
		// instead.
		Matcher m = Pattern.compile("UMLLab\\.License\\.Version=(\\d+)") //$NON-NLS-1$
				.matcher(getLicenseText());
		if (m.find()) {

			try {
				return Short.parseShort(m.group(1));
			} catch (NumberFormatException x) {
				;
			}
		}

		return (short) getLicenseText().hashCode();

	}

	protected ChangeEvent inactiveStatus() {
		return LicenseStatus.INACTIVE;
	}

	public String getLicenseText() {
		return getLicenseText((Locale) null);
	}

	// keyed by the localized resource path
	private final Map<String, String> textCache = new HashMap<String, String>();

	public String getPrivacyText() {
		return loadText(Locale.ENGLISH, privacyPath());
	}

	public final String getLicenseText(Locale locale) {
		return loadText(locale, licensePath());
	}

	/**
	 * Texts are read as ISO-8859-1 and lines are joined with '\n'. Any failure returns null.
	 */
	private String loadText(Locale locale, String path) {
		String charEnc = "ISO-8859-1"; //$NON-NLS-1$
		UmlLabPlugin.isSupportedOs();

		// Results are cached under the localized path even when a fallback resource was read, so
		// the fallback is looked up only once per language.
		Locale l = locale == null ? Locale.getDefault() : locale;
		String s = localizedName(path, l);
		if (textCache.containsKey(s)) {
			return textCache.get(s);
		}
		if (s != null) {
			try {
				Bundle b = UmlLabPlugin.getInstance().getBundle();
				// Lookup order: the localized path, then the base path, then both again under
				// /src/main/java/.
				URL url = b.getResource(s);
				if (url == null) {
					url = b.getResource(path);
					if (url == null) {
						url = b.getResource("/src/main/java/" + s); //$NON-NLS-1$
						if (url == null) {
							url = b.getResource("/src/main/java/" + path); //$NON-NLS-1$
						}
					}
				}
				BufferedReader br = new BufferedReader(new InputStreamReader(
						url.openStream(), charEnc));
				StringBuilder sb = new StringBuilder(1024 * 1024);
				String l2;
				while ((l2 = br.readLine()) != null) {
					sb.append(l2).append('\n');
				}
				textCache.put(s, sb.toString());
				br.close();
				return sb.toString();
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Inserts "_" and the language before the last dot: "dir/UMLLabLic.html" with German becomes
	 * "dir/UMLLabLic_de.html". Paths without a dot after the first character stay unchanged.
	 */
	private String localizedName(String baseUrl, Locale l) {
		if (l != null && baseUrl != null) {
			int lastDot = baseUrl.lastIndexOf('.');
			if (lastDot > 0) {
				StringBuilder sb = new StringBuilder(baseUrl);
				sb.insert(lastDot, "_" + l.getLanguage()); //$NON-NLS-1$
				return sb.toString();
			}
		}
		return baseUrl;
	}

	protected Duration computeDuration(License l) {
		return clampDuration(new Duration(l.getStartDate().getTimeInMillis(), l
				.getEndDate().getTimeInMillis()));
	}

	/**
	 * Converts a validity period into a warning window. Over 28 days gives 14 days; over one day
	 * gives half the period but at least one day; anything else gives null, meaning no notice.
	 */
	protected Duration clampDuration(Duration a) {
		if (a.isLongerThan(Duration.standardDays(28))) {
			// more than 4 weeks
			return Duration.standardDays(14);
		} else if (a.isLongerThan(Duration.standardDays(1))) {
			// more than 1 day
			Duration res = new Duration(a.getMillis() / 2);
			// Example: 10 days gives 5 days, and 36 hours halves to 18 hours and is raised to 1
			// day.
			return Duration.standardDays(1).isLongerThan(res) ? Duration
					.standardDays(1) : res;
		} else {
			// less than a day: no notification
			return null;
		}
	}

	/**
	 * True only for a non-null type that equals this provider's type code exactly.
	 */
	public boolean accept(String licenseType) {
		if (licenseType == null || !licenseType.equals(getTypeCode())) {
			return false;
		}
		return true;
	}
}
