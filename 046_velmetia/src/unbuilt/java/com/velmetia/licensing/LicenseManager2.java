package com.velmetia.licensing;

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
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Status;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.osgi.framework.Bundle;

import com.velmetia.obf.error.LicenseException;
import com.velmetia.obf.license.LicenseInfo;
import com.velmetia.obf.logging.Logger2;
import com.velmetia.plugin.UmlLabPlugin;
import com.velmetia.obf.provider.AcceptanceRequiredContext;
import com.velmetia.obf.provider.LicenseContext;
import com.velmetia.obf.provider.LicenseProvider;
import com.velmetia.obf.provider.ValidLicenseContext;
import com.velmetia.obf.reminder.LicenseReminder;
import com.velmetia.obf.schema.SettingsSchema;
import com.velmetia.obf.settings.EncryptedSettings;

abstract class LicenseManager2<L extends LicenseInfo> implements LicenseProvider, CallbackRegistry
{
	private static class LicenseStore extends EncryptedSettings
	{
		/**
		 * keyAt maps stored ordinals back to keys, so reordering or removing constants changes
		 * what saved values decode to. An unknown ordinal throws ArrayIndexOutOfBoundsException.
		 */
		enum StoreKey implements SettingsSchema.Key
		{
			// milliseconds in UTC since 01.01.1970
			KNOWN_DATE(Long.class), WARP(Long.class),
			// milliseconds in UTC since 01.01.1970
			ACCEPTED_LICENSE(Long.class), ACCEPTED_VERSION(Short.class);
			
			private final Class<?> valueType;
			
			StoreKey(Class<?> id)
			{
				valueType = id;
			}
			
			public Object getDefaultValue()
			{
				return null;
			}
			
			public Class<?> getValueType()
			{
				return valueType;
			}
		}
		
		public LicenseStore()
		{
			super();
		}
		
		public LicenseStore(byte[] content)
		{
			super(content);
		}
		
		protected LicenseStore newStore(byte[] content)
		{
			return new LicenseStore(content);
		}
		
		@Override
		public String getTypeCode()
		{
			return "ulp";
		}
		
		public StoreKey keyAt(int ordinal)
		{
			return StoreKey.values()[ordinal];
		}
		
		@Override
		protected EncryptedSettings fromBytes(byte[] content)
		{
			return newStore(content);
		}
		
		@Override
		public SettingsSchema.Key keyForOrdinal(int ordinal)
		{
			return keyAt(ordinal);
		}
	}
	
	protected static enum Phase
	{
		ACTIVATING, DISPOSING, SEQUENCE;
	}
	
	protected static enum LicenseStatus implements LicenseEvent
	{
		OK_VALID, ERROR_NOLICENSE, INACTIVE;
	}
	
	/**
	 * Whether the license has been accepted
	 */
	protected boolean accepted = false;
	
	/**
	 * Are there warped dates on this machine...
	 */
	private boolean warped = false;
	
	/**
	 * List of all currently registered callbacks, to be informed about a
	 * state change within the License
	 */
	private final List<LicenseCallback> listeners = new ArrayList<LicenseCallback>();
	
	/**
	 * Current status
	 */
	private LicenseEvent status = LicenseStatus.INACTIVE;
	
	/**
	 * The owning license manager
	 */
	protected final LicenseManager context;
	
	/**
	 * Private copy of the most recent store (may be out of date)
	 */
	private EncryptedSettings<LicenseStore, LicenseStore.StoreKey> store;
	
	/**
	 * Lock object that prevents concurrent access from within a single VM
	 */
	private static final Object STORE_LOCK = new Object();
	
	/**
	 * Nanotime at which our store was most recent in memory
	 */
	private static long baseNanos = System.nanoTime();
	
	/**
	 * Nanotime to which we are synced
	 */
	private long syncedNanos;
	
	protected LicenseManager2(LicenseManager context)
	{
			this.context = context;
			ensureStore();
		
			// The per-license store under getStoreKey() is the legacy location; acceptance now
			// lives in the shared store saved under the null key. A legacy entry is copied over
			// and then removed, so this runs at most once per store.
			EncryptedSettings opts = context.getStore().load(getStoreKey(), LicenseStore.class);
			if (opts.contains(LicenseStore.StoreKey.ACCEPTED_LICENSE))
			{
				/*
				 * The ACCEPTED_LICENSE date indicates a legacy entry in an
				 * outdated store, transfer it to the new storage
				 */
				Map<LicenseStore.StoreKey, Object> values = new HashMap<LicenseStore.StoreKey, Object>();
				values.put(LicenseStore.StoreKey.ACCEPTED_LICENSE, opts.get(LicenseStore.StoreKey.ACCEPTED_LICENSE));
				values.put(LicenseStore.StoreKey.ACCEPTED_VERSION, opts.get(LicenseStore.StoreKey.ACCEPTED_VERSION));
				saveToStore(values);
				opts.remove(LicenseStore.StoreKey.ACCEPTED_LICENSE);
				opts.remove(LicenseStore.StoreKey.ACCEPTED_VERSION);
				// Saved only after the copy succeeded, so an exception in saveToStore leaves the
				// legacy entry in place for the next attempt.
				context.getStore().save(getStoreKey(), opts);
			}
	}
	
	private void saveToStore(Map<LicenseStore.StoreKey, Object> opts)
	{
		// STORE_LOCK is static, so saves from all instances are serialized. The store is refreshed
		// first so putAll merges onto the latest saved content rather than a stale copy.
		synchronized (STORE_LOCK)
		{
			ensureStore();
			store.putAll(opts);
			context.getStore().save(null, store);
			// Only update nanotime if save was successful
			syncedNanos = baseNanos = System.nanoTime();
		}
		
	}
	
	/**
	 * Ensures that our store is up to date
	 */
	private void ensureStore()
	{
		// baseNanos is static and moves on every successful save by any instance in this VM. A
		// differing syncedNanos means another instance wrote since our last load, so we reload
		// before reading or merging.
		if (store == null || syncedNanos != baseNanos)
		{
			syncedNanos = baseNanos;
			store = context.getStore().load(null, LicenseStore.class);
		}
	
	}
	
	/**
	 * Returns the system time moved forward by the recorded warp. If the stored KNOWN_DATE is more
	 * than 36 hours ahead of the clock, the gap becomes the warp; gaps of 36 hours or less are
	 * ignored. Example: known date 5 days ahead gives warp = 5 days, result = now + 5 days. The
	 * warp only grows through max() and is cleared only by resetWarp. Every call writes to the
	 * store.
	 */
	protected DateTime getTrustedTime()
	{
		DateTime result = new DateTime(System.currentTimeMillis());
		long warpMillis = 0L;
		
		ensureStore();
		
		if (store.contains(LicenseStore.StoreKey.KNOWN_DATE))
		{
			long knownDate = (Long)store.get(LicenseStore.StoreKey.KNOWN_DATE);
			
			DateTime knownTime = new DateTime(knownDate, DateTimeZone.UTC);
			warpMillis = (Long)store.get(LicenseStore.StoreKey.WARP);
			
			if (knownTime.isAfter(result))
			{
				Duration diff = new Duration(result, knownTime);
				if (diff.isLongerThan(Duration.standardHours(36)))
				{
					warpMillis = Math.max(diff.getMillis(), warpMillis);
				}
			}
			
			warped = (warpMillis > 0);
			
			result = result.plus(warpMillis);
		}
		
		// (Re-)save modified stored values
		Map<LicenseStore.StoreKey, Object> values = new HashMap<LicenseStore.StoreKey, Object>();
		// The saved known date already includes the warp, so the next call again sees a gap of
		// about the warp and keeps it.
		values.put(LicenseStore.StoreKey.KNOWN_DATE, result.withZone(DateTimeZone.UTC).getMillis());
		values.put(LicenseStore.StoreKey.WARP, warpMillis);
		saveToStore(values);
		
		return result;
	}
	
	/**
	 * Clears the warp only when already warped, a known date exists, and the system clock is
	 * within 36 hours of latestDate in either direction. Example: latestDate 10 hours after now
	 * gives a diff of 10 hours, so the warp is reset.
	 */
	protected void resetWarp(DateTime latestDate)
	{
		if (!warped)
		{
			return;
		}
		
		DateTime now = new DateTime(System.currentTimeMillis());
		Duration tolerance = Duration.standardHours(36);
		Duration diff = now.isAfter(latestDate)
		? new Duration(latestDate, now)
		: new Duration(now, latestDate);
		
		ensureStore();
		if (store.contains(LicenseStore.StoreKey.KNOWN_DATE) && (diff.isShorterThan(tolerance)))
		{
			Map<LicenseStore.StoreKey, Object> values = new HashMap<LicenseStore.StoreKey, Object>();
			values.put(LicenseStore.StoreKey.KNOWN_DATE, now.withZone(DateTimeZone.UTC).getMillis());
			values.put(LicenseStore.StoreKey.WARP, 0L);
			saveToStore(values);
			warped = false;
		}
	}
	
	/**
	 * A reference to the currently active license.
	 */
	protected L license;
	
	@Override
	public L getLicense()
	{
		return license;
	}
	
	public final void dispose() throws LicenseException
	{
		// The push is outside the try, so a failed push is never followed by a pop in finally.
		pushState(Phase.DISPOSING);
		try
		{
			releaseResources(); // This will be the implementing class's task
			license = null;
			setStatus(inactiveStatus(), false);
		}
		catch (Exception e)
		{
			throw new LicenseException(e);
		}
		finally
		{
			pushState(null);
		}
	}
	
	/**
	 * Releases resources held by the implementation; does nothing by default
	 * 
	 * @throws IOException
	 *            A sporadic error
	 */
	protected void releaseResources() throws IOException
	{
	
	}
	
	@Override
	public final LicenseContext activate() throws LicenseException
	{
		// Same pairing as in dispose: the pop in finally runs only after a successful push.
		pushState(Phase.ACTIVATING);
		L oldLicense = license;
		try
		{
			// Without acceptance, no license is created and the status stays unchanged.
			if (getLicenseText() != null && !isAccepted())
			{
				return new AcceptanceRequiredContext(this, isVersionOutdated());
			}
			
			L newLicense = createLicense();
			// createLicense must not return null. An equal license keeps the old instance, so swap
			// is true only for a different license. That forces listeners to be notified even when
			// the status stays OK_VALID.
			license = newLicense.equals(oldLicense) ? oldLicense : newLicense;
			boolean swap = (oldLicense != license);
			setStatus(okStatus(), swap);
			
			LicenseReminder info = createInfo(license);
			return new ValidLicenseContext(license, (info == null) ? null : Collections
				.singletonList(info));
		}
		finally
		{
			pushState(null);
		}
	}
	
	private ThreadLocal<Boolean> switching = new ThreadLocal<Boolean>()
	{
		@Override
		protected Boolean initialValue()
		{
			return Boolean.FALSE;
		}
	};
	private final Lock stateLock = new ReentrantLock();
	private final Condition stateChanged = stateLock.newCondition();
	private Stack<Phase> stateStack = new Stack<Phase>();
	
	/**
	 * High level synchronization: Being in one state may prevent going into
	 * another state - as long as the other thread's state switch hasn't
	 * completed
	 * 
	 * @param newState
	 *            The new active state for this LicenseContext
	 * @throws LicenseException
	 *             A sporadicly occuring error during state switch
	 */
	protected void pushState(Phase newState) throws LicenseException
	{
		stateLock.lock();
		try
		{
			Phase oldState = currentState();
			Boolean currentSwitch = switching.get();
			if (Boolean.TRUE != currentSwitch)
			{
				if (newState == null)
				{
					throw new LicenseException("Cannot switch state to \"null\" without obtaining provider first");
				}
				
				while (oldState != null)
				{
					if (!stateChanged.await(10, TimeUnit.SECONDS))
					{
						throw new LicenseException("Timeout while waiting for other state switch to complete");
					}
					
					oldState = currentState();
				}
			}
			
			if (newState != null)
			{
				stateStack.push(newState);
			}
			else
			{
				stateStack.pop();
			}
			
			// switching stays true on this thread while the stack is non-empty, which marks it as
			// the owner for nested calls.
			Boolean stateHandle = (currentState() == null) ? Boolean.FALSE : Boolean.TRUE;
			switching.set(stateHandle);
			// Waiters are woken only once the outermost phase is popped.
			if (currentState() == null)
			{
				stateChanged.signalAll();
			}
			
		}
		catch (InterruptedException e)
		{
			// Assume state of LicenseManager is in a proper state
		}
		finally
		{
			stateLock.unlock();
		}
	}
	
	private Phase currentState()
	{
		return stateStack.isEmpty() ? null : stateStack.peek();
	}
	
	public boolean isAccepted()
	{
		// Once true, acceptance is never rechecked for this instance.
		if (!accepted)
		{
			ensureStore();
			if (hasLegalAcceptance())
			{
				accept();
			}
			if (store.contains(LicenseStore.StoreKey.ACCEPTED_LICENSE))
			{
				long acceptedMillis = (Long)store.get(LicenseStore.StoreKey.ACCEPTED_LICENSE);
				DateTime acceptedDate = new DateTime(acceptedMillis, DateTimeZone.UTC);
				short version = (Short)store.get(LicenseStore.StoreKey.ACCEPTED_VERSION);
				short currentVersion = getVersion();
				// An acceptance counts only if dated before the trusted time and recorded for the
				// current or a later text version. getTrustedTime also rewrites the known date.
				if (acceptedDate.isBefore(getTrustedTime()) && (version >= currentVersion))
				{
					accepted = true;
					/*
					 * Acceptances recorded before 2011-08-28 with a different
					 * version are rewritten to the current version
					 */
					if (version != currentVersion && acceptedDate.isBefore(new DateTime(2011, 8, 28, 0, 0, 0, 0, DateTimeZone.UTC)))
					{
						Map<LicenseStore.StoreKey, Object> values = new HashMap<LicenseStore.StoreKey, Object>();
						values.put(LicenseStore.StoreKey.ACCEPTED_VERSION, currentVersion);
						saveToStore(values);
					}
				}
			}
		}
		return accepted;
	}
	
	private boolean hasLegalAcceptance()
	{
		try
		{
			Preferences node = Preferences.userRoot().node("de/ixveza/legal");
			int eula = node.getInt("eula", 0);
			int privacy = node.getInt("privacy", 0);
			int terms = node.getInt("terms", 0);
			
			// All three preferences must equal 1; a missing key reads as 0.
			return eula == 1 && privacy == 1 && terms == 1;
		}
		catch (Exception e)
		{
			// Unreadable preferences count as not accepted
		}
		return false;
	}
	
	/**
	 * False when no acceptance was ever recorded; otherwise true for any version mismatch, higher
	 * or lower.
	 */
	private boolean isVersionOutdated()
	{
		ensureStore();
		if (store.contains(LicenseStore.StoreKey.ACCEPTED_LICENSE))
		{
			short version = (Short)store.get(LicenseStore.StoreKey.ACCEPTED_VERSION);
			if (version != getVersion())
			{
				return true;
			}
		}
		return false;
	}
	
	protected String getStoreKey()
	{
		return getLicenseId();
	}
	
	public final void accept()
	{
		// Nothing to accept without license text; the accepted flag stays untouched.
		if (getLicenseText() == null)
		{
			return;
		}
		
		accepted = true;
		Map<LicenseStore.StoreKey, Object> values = new HashMap<LicenseStore.StoreKey, Object>();
		values.put(LicenseStore.StoreKey.ACCEPTED_LICENSE, new DateTime(DateTimeZone.UTC).getMillis());
		values.put(LicenseStore.StoreKey.ACCEPTED_VERSION, getVersion());
		saveToStore(values);
		setStatus(okStatus(), false);
	}
	
	/**
	 * Returns the acceptance time in the default time zone, or null if none is stored.
	 */
	public Calendar getAcceptedDate()
	{
		ensureStore();
		if (store.contains(LicenseStore.StoreKey.ACCEPTED_LICENSE))
		{
			long acceptedMillis = (Long)store.get(LicenseStore.StoreKey.ACCEPTED_LICENSE);
			DateTime acceptedDate = new DateTime(acceptedMillis, DateTimeZone.UTC);
			return acceptedDate.withZone(DateTimeZone.getDefault()).toGregorianCalendar();
		}
		return null;
	}
	
	/**
	 * Creates the corresponding {@link LicenseInfo} to this manager
	 * 
	 * @return The {@link LicenseInfo} that is represented by this manager
	 * @throws LicenseException
	 *             Sporadic licensing failure
	 */
	protected abstract L createLicense() throws LicenseException;
	
	/**
	 * Creates a {@link LicenseReminder} which describes to the user the
	 * implications of the gained license
	 * 
	 * @param forLicense
	 *            The license that has been gained
	 * @return The {@link LicenseReminder} that provides user-oriented
	 *         information about the gained license, or <code>null</code> when
	 *         there is none
	 */
	protected abstract LicenseReminder createInfo(L forLicense);
	
	@Override
	public void addCallback(LicenseCallback listener)
	{
		listeners.add(listener);
	}
	
	@Override
	public void removeCallback(LicenseCallback listener)
	{
		listeners.remove(listener);
	}
	
	/**
	 * Changes the current state and informs all callback listeners
	 * 
	 * @param newStatus
	 *            The new status of the LicenseManager
	 * @param force
	 *            Should listeners be informed even if the status is unchanged?
	 */
	private void setStatus(LicenseEvent newStatus, boolean force)
	{
		if (newStatus == null || (!force && status == newStatus))
		{
			return;
		}
		
		status = newStatus;
		// Iterating a snapshot lets callbacks add or remove listeners without breaking the loop. A
		// failing callback is logged and the rest are still notified.
		for (LicenseCallback callback : new ArrayList<LicenseCallback>(listeners))
		{
			// Listener may have deregistered from inside callback
			if (!listeners.contains(callback))
			{
				continue;
			}
			
			try
			{
				callback.onResult(this, newStatus);
			}
			catch (Throwable e)
			{
				Status error;
				String msg = "Error changing state of '"
				+ callback.getClass().getSimpleName()
				+ "'";
				
				error = new Status(Status.ERROR, "com.velmetia.umllab", msg,
					LicenseManager.sanitizeStackTrace(e));
				Logger2.getInstance()
					.log(error);
			}
		}
	}
	
	/**
	 * @return The current state information
	 */
	public LicenseEvent getStatus()
	{
		return status;
	}
	
	/**
	 * Create event to be issued when being in the {@link LicenseStatus#OK_VALID
	 * "valid"} state within this LicenseManager
	 * 
	 * @return Event to be issued when being valid
	 */
	protected LicenseEvent okStatus()
	{
		return LicenseStatus.OK_VALID;
	}
	
	/**
	 * Create event to be issued when being in an invalid (although changed)
	 * {@link LicenseManager2 Status} of this LicenseManager. For unchanged status,
	 * see {@link #inactiveStatus()}
	 * 
	 * @param e
	 *            The exception cause
	 * @return Event to be issued when being invalid (in a changed state)
	 */
	protected LicenseEvent errorStatus(LicenseException e)
	{
		return LicenseStatus.ERROR_NOLICENSE;
	}
	
	protected static final String LICENSE_PATH = "com/velmetia/umllab/licensing/UMLLabLic.html";
	protected static final String PRIVACY_PATH = "com/velmetia/umllab/licensing/PrivacyPolicy.html";
	

	private String getLicensePath() {
		return LicenseManager2.LICENSE_PATH;
	}

	private String getPrivacyPath() {
		return LicenseManager2.PRIVACY_PATH;
	}

	
	/**
	 * Retrieves the version declared in the current license text, or the
	 * text's hash code if none is declared
	 * 
	 * @return The version as indicated by the current license file
	 */
	public final short getVersion()
	{
		// Requires non-null license text. Example: "UMLLab.License.Version=3" gives 3. A value
		// above 32767 fails to parse, and the text's hash code, cast to short, is used instead.
		Matcher verMatch = Pattern
			.compile("UMLLab\\.License\\.Version=(\\d+)")
			.matcher(getLicenseText());
		if (verMatch.find())
		{
			try
			{
				return Short.parseShort(verMatch.group(1));
			}
			catch (NumberFormatException e)
			{
			
			}
		}
		return (short)getLicenseText().hashCode();
	}

	/**
	 * Create event to be issued when being in an invalid (unchanged)
	 * {@link LicenseManager2 Status} of this LicenseManager. For changed status, see
	 * {@link #errorStatus(LicenseException)}
	 * 
	 * @return Event to be issued when inactive
	 */
	protected LicenseEvent inactiveStatus()
	{
		return LicenseStatus.INACTIVE;
	}
	
	/**
	 * Provides the license text belonging to this LicenseManager in the
	 * system default locale
	 * 
	 * @return The license text for the currently selected language, or
	 *         <code>null</code>, if there is no/that license available
	 */
	public String getLicenseText()
	{
		return getLocalizedText((Locale) null);
	}
	
	private final Map<String, String> textCache = new HashMap<String, String>();

	public String getPrivacyText() {
		// The privacy text is always loaded in English.
		return loadText(Locale.ENGLISH, getPrivacyPath());
	}
	
	public final String getLocalizedText(Locale paramLocale)
	{
		return loadText(paramLocale, getLicensePath());
	}

	private String loadText(Locale paramLocale, String paramString) {
		UmlLabPlugin.ensureInitialized();
		Locale locale = paramLocale != null ? paramLocale : Locale.getDefault();
		// Example key: path + "#de_DE". Only successful reads are cached; a failed read returns
		// null and is retried on the next call.
		String cacheKey = paramString + "#" + locale;
		
		if (textCache.containsKey(cacheKey))
		{
			return textCache.get(cacheKey);
		}
		
		String path = localizePath(paramString, locale);
		
		if (path == null)
		{
			return null;
		}
		
		URL resource = null;
		if (path != null)
		{
			try
			{
				Bundle bundle = UmlLabPlugin.getInstance()
					.getBundle();
				
				// Lookup order: localized path, plain path, then both under /src/main/java/. If
				// all are missing, openStream fails and null is returned.
				resource = bundle.getResource(path);
				if (resource == null)
				{
					resource = bundle.getResource(paramString);
					if (resource == null)
					{
						resource = bundle.getResource("/src/main/java/" + path);
						if (resource == null)
						{
							resource = bundle.getResource("/src/main/java/" + paramString);
						}
					}
				}

				// Read as ISO-8859-1; every line, including the last, ends with '\n'.
				BufferedReader reader = new BufferedReader(new InputStreamReader(resource.openStream(),
					"ISO-8859-1"));
				String line = null;
				StringBuilder content = new StringBuilder(1024 * 1024);
				while ((line = reader.readLine()) != null)
				{
					content.append(line);
					content.append('\n');
				}
				
				textCache.put(cacheKey, content.toString());
				
				reader.close();
				
				return content.toString();
			}
			catch (Exception e)
			{
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * Inserts "_" plus the language only, before the last dot. Example: "a/Lic.html" with German
	 * becomes "a/Lic_de.html". A name whose only dot is at index 0 stays unchanged.
	 */
	private String localizePath(String pathToLicenseFile, Locale paramLocale)
	{
		if (paramLocale != null && pathToLicenseFile != null)
		{
			int extensionPos = pathToLicenseFile.lastIndexOf('.');
			if (extensionPos > 0)
			{
				StringBuilder newPath = new StringBuilder(pathToLicenseFile);
				return newPath.insert(extensionPos,
					"_" + paramLocale.getLanguage())
				.toString();
			}
		}
		
		/*
		 * No locale or extension: path stays unchanged
		 */
		return pathToLicenseFile;
	}
	
	/**
	 * Checks whether the given name is the id of this license
	 */
	public boolean matchesLicense(String licenseName)
	{
		// A null name never matches.
		if (licenseName == null || !licenseName.equals(getLicenseId()))
		{
			return false;
		}
		
		return true;
	}

}
