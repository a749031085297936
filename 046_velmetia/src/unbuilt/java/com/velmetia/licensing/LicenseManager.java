package com.velmetia.licensing;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;
import de.ixveza.platform.marketplace.licensing.client.LicenseResponse.Validity;
import de.ixveza.platform.marketplace.licensing.client.LicenseStateListener;
import de.ixveza.platform.marketplace.licensing.client.LicensingClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.joda.time.DateTime;

import com.velmetia.obf.callback.ForwardingLicenseListener;
import com.velmetia.obf.callback.LicenseListener;
import com.velmetia.obf.context.ConditionsContext;
import com.velmetia.obf.context.LicenseContext;
import com.velmetia.obf.context.ResolutionSession;
import com.velmetia.obf.context.ResolvedContext;
import com.velmetia.obf.crypto.Codec;
import com.velmetia.obf.exceptions.LicenseException;
import com.velmetia.obf.exceptions.LicenseNotFoundException;
import com.velmetia.obf.license.LicenseInfo;
import com.velmetia.obf.license.MarketplaceLicenseSession;
import com.velmetia.obf.license.TrialLicense;
import com.velmetia.obf.logging.Diagnostic2;
import com.velmetia.obf.logging.Logger2;
import com.velmetia.obf.logging.StatusLogger;

/**
 * The main-entry point for the licensing.
 *
 */
public final class LicenseManager {
	
	public static final int PROTOCOL_VERSION = 1;
	public static final int MAX_RETRIES = 14;
	
	private final MarketplaceLicenseProvider client;
	
	private final LicenseListener policy;
	
	private boolean suspended;
	
	public LicenseResponse getLicenseResponse(String licenseId) throws LicenseException {
		return getClient().fetchLicense(licenseId);
	}
	
	public Validity getValidity(String licenseId) {
		return checkValidity(licenseId, false);
	}

	/**
	 * A null response and any LicenseException both map to UNLICENSED.
	 */
	public Validity checkValidity(String licenseId, boolean refresh) {
		try {
			LicenseResponse response = getClient().requestLicense(licenseId, refresh);
			return response == null ? Validity.UNLICENSED : response.getValidity();
		} catch (LicenseException e) {
			return Validity.UNLICENSED;
		}
	}

	/**
	 * Looks up the license; if no response is available yet or the response
	 * asks to wait, blocks until the license state changes first.
	 */
	public LicenseInfo awaitLicense(final String licenseId) throws LicenseException {
		// Waits only for the first state change of this license, after which the listener removes
		// itself. There is no timeout. On interrupt the flag is restored and the current license
		// is looked up anyway.
		LicenseResponse response = getLicenseResponse(licenseId);
		if (response == null || response.getValidity() == Validity.WAIT) {
			final LicensingClient licensingClient = LicensingClient.get();
			final CountDownLatch latch = new CountDownLatch(1);
			licensingClient.registerLicenseStateListener(licenseId, new LicenseStateListener() {
				public void stateChanged(LicenseResponse changed) {
					licensingClient.unregisterLicenseStateListener(licenseId, this);
					latch.countDown();
				}
			});
			try {
				latch.await();
			} catch (InterruptedException e) {
				StatusLogger.getInstance().log("Interrupted wait for license thread", e);
				Thread.currentThread().interrupt();
			}
		}
		return findLicense(licenseId);
	}
	
	public LicenseInfo findLicense(final String licenseId) throws LicenseException {
		return lookupLicense(getClient(), licenseId);
	}

	/**
	 * Returns null for a null client, no license, a license not valid for licenseId, or a
	 * not-found exception. A null licenseId skips the validity check.
	 */
	private LicenseInfo lookupLicense(final MarketplaceLicenseProvider client, final String licenseId) throws LicenseException {
		try {
			if (client == null) return null;
			final LicenseInfo result = client.getLicense();
			if (result == null) return result;
			if (licenseId != null && !result.isValidFor(licenseId)) return null;

			if (! (client instanceof LicenseManager2)) {
				// LM2 has its own trusted clock source
				// Otherwise sets current time for verification
				applyCurrentTime(result);
			}
			return result;
		} catch (LicenseNotFoundException e) {
			return null;
		}
	}
	
	public LicenseInfo getLicenseForKey(String licenseKey) throws LicenseException {
		return getClient().getLicenseFor(licenseKey);
	}

	/**
	 * Activates the license with the given identifier.
	 *
	 * @param licenseId The license to be resolved.
	 *
	 * @return The provided license information.
	 * @throws LicenseException if the client could not resolve the license.
	 * @throws LicenseNotFoundException if the license manager is suspended.
	 */
	public LicenseInfo activateLicense(String licenseId) throws LicenseException {
		// isSuspended may itself change the suspended state from the offline status.
		if (isSuspended()) {
			throw new LicenseNotFoundException("Unable to activate license: License Manager is currently suspended");
		}
		return getClient().resolveLicense(licenseId);
	}

  private AtomicBoolean conditionsPending;

	/**
	 * Resolves the license of the given context. License conditions are offered
	 * once to a ready policy, otherwise they are accepted automatically.
	 */
	@Deprecated
	protected LicenseInfo resolveLicense(LicenseContext info, ResolutionSession resources) {
		// A resolved context returns its license; the policy gets the license list only when it is
		// ready and the list is non-empty.
		if (info instanceof ResolvedContext) {
			ResolvedContext marketplaceEntry = (ResolvedContext)info;
			LicenseInfo license = marketplaceEntry.getLicense();
			if (policy.isReady() && !marketplaceEntry.getLicenses().isEmpty()) {
				policy.updateLicenseList(marketplaceEntry.getLicenses());
			}

			return license;
		} else if (info instanceof ConditionsContext) {
			ConditionsContext cond = (ConditionsContext)info;
			if (policy.isReady()) {
				// Only offered to the policy while no other conditions are pending
				if (!conditionsPending.get()) {
					// Set before asking the policy and not reset here. Until
					// clearConditionsPending is called, every later conditions context returns
					// null.
					conditionsPending.set(true);
					if (policy.isAllowed(this, resources, cond)) {
						try {
							// Go on with the next context of the session.
							return resolveLicense(resources.nextContext(), resources);
						} catch (LicenseException e) {
							return null;
						}
					}
				}
				return null;

			} else {
        final String message =
            "Automatically accepting license conditions of " + cond.getName();
        Logger2.getInstance().log(Diagnostic2.Severity.WARNING, message);

				// Without a ready policy the conditions are accepted, the session advances one
				// context, and the session's license is returned. A failure to advance yields
				// null.
				cond.accept(); // mark as accepted

				try {
				  resources.nextContext();
				} catch (LicenseException e) {
	        return null;
				}

				return resources.getLicense();
			}
		} else {
			return null;
		}
	}
	
	public MarketplaceLicenseProvider getClient() {
		return client;
	}
	
	public LicenseManager() {
		this.client = new MarketplaceLicenseProvider(this);
    this.policy = new ForwardingLicenseListener();
    this.suspended = false;
		this.conditionsPending = new AtomicBoolean(false);
	}
	
	/**
	 * Determines the details of the license for the given identifier.
	 * 
	 * @param licenseId
	 *          The identifier of the license.
	 * @return The license details, or {@literal null} if no license was found.
	 */
	public TrialLicense getLicenseDetails(String licenseId) {
		LicenseInfo licenseInfo;
		try {
			licenseInfo = findLicense(licenseId);
			if (licenseInfo == null) return null;
			return licenseInfo.getDetails(licenseId);
		} catch (LicenseException e) {
			return null;
		}
	}

	/**
	 * Determines the license details from the license response of the client.
	 */
	public TrialLicense getResponseDetails(String licenseId) {
		LicenseResponse result = null;
		try {
			result = getClient().fetchLicense(licenseId);
			return result == null ? null : MarketplaceLicenseSession.fromResponse(result);
		} catch (LicenseException e) {
			return null;
		}
	}
	
	/**
	 * Get the current time. If the client is a <code>LicenseManager2</code>,
	 * its trusted time is used, otherwise the system time.
	 * 
	 * @return The current time, trustworthy if possible.
	 */
	private DateTime getCurrentTime() {
		DateTime result;
		if (getClient() instanceof LicenseManager2) {
			result = ((LicenseManager2)getClient()).getTrustedTime();
		} else {
			result = new DateTime(System.currentTimeMillis());
		}
		return result;
	}
	
	/**
	 * Sets the current date and time on the resolved license information.
	 */
	private void applyCurrentTime(LicenseInfo lic) throws LicenseException {
		lic.setCurrentTime(getCurrentTime());
	}

	/**
	 * True if the licensing subsystem is currently suspended. The state is
	 * updated from the listener before it is returned.
	 * 
	 * @return {@code true} if the manager is suspended.
	 */
	public boolean isSuspended() {
	  // The offline state is read outside the lock, and the suspended flag is then brought in line
	  // with it under the lock. suspend and resume re-enter the same monitor, and resume runs only
	  // when the flag is set, so it never throws from here.
	  boolean isOffline = new ForwardingLicenseListener().isOffline();
	  synchronized (this) {
	    boolean isSuspended = suspended;
	    if (isOffline && !isSuspended) {
        suspend();
      } else if (!isOffline && isSuspended) {
	      resume();
	    }
      return suspended;
	  }
	}

	/**
	 * Receive a change of license settings with suspend status.
	 * 
	 * @return {@literal true} if the suspend-update actually happened.
	 */
	protected synchronized boolean suspend() {
		if (suspended) {
			return false;
		}
		// suspend
		suspended = true;
		return true;
	}

	/**
	 * Update suspend status.
	 */
	protected synchronized void resume() {
		if (!suspended) throw new IllegalStateException("Not suspended");
		// resume
		suspended = false;
	}

	/**
	 * Returns the settings store, created lazily.
	 * 
	 * @return The preference store for settings license manager.
	 */
	SettingsStore getStore() {
		// Created on the first call; later calls return the same store.
		if (store == null) {
			store = new SettingsStore();
		}
		return store;
	}

	private SettingsStore store;

	// Disables the RSA type checking of the IBM crypto provider
	static {
		// Set at class load, before any crypto call in this class.
		System.setProperty("com.ibm.crypto.provider.DoRSATypeChecking", "false");
	}

	public static <T extends Throwable> T sanitizeThrowable(T exception) {
		// Both sanitize methods return the throwable unchanged when this class's runtime name
		// contains the checked text; renaming the class or package changes which branch runs.
		if (LicenseManager.class.getName().contains("icensi"))
			return exception;
		// Otherwise the whole trace is compressed into one synthetic frame, and each cause is
		// treated the same way.
		appendCompressedTrace(exception, new ArrayList<StackTraceElement>(),
		    Arrays.asList(exception.getStackTrace()));
		if (exception.getCause() != null)
			sanitizeThrowable(exception.getCause());
		return exception;
	}

	/**
	 * Obfuscates (maybe, if obfs are enabled) the stack trace of the given throwable.
	 *
	 * @param <T> the exception class to be handled.
	 * @param exception an exception to manipulate
	 * @return the input exception, where values of producer class and internal
	 *         data have been removed.
	 */
	public static <T extends Throwable> T sanitizeStackTrace(T exception) {
		String ecn = LicenseManager.class.getName();

		// Here we refuse obfuscation
		if (ecn.contains("icensi"))
			return exception;

		// Keeps only the package name, so any class name starting with it counts as internal,
		// subpackages included.
		ecn = ecn.substring(0, ecn.lastIndexOf('.'));
		StackTraceElement[] mainTrace = exception.getStackTrace();
		if (mainTrace != null && mainTrace.length > 0) {
			List<StackTraceElement> trace = new ArrayList<StackTraceElement>(10);
			List<StackTraceElement> truncated = new ArrayList<StackTraceElement>(10);
			trace.add(mainTrace[0]); // top-most must not be removed to parallelize
															 // with the toString
			boolean truncating = false;
			// The first internal frame and every frame after it are moved into the compressed
			// part. Example: frames [A, x.B, pkg.C, y.D] give trace [A, x.B, <encoded>] and
			// truncated [pkg.C, y.D].
			for (int i = 1; i < mainTrace.length; i++) {
				if (truncating) {
					// Already truncated, move all
					truncated.add(mainTrace[i]);
				} else if (mainTrace[i].getClassName().startsWith(ecn)) {
					// New truncated trace
					truncated.add(mainTrace[i]);
					truncating = true;
				} else {
					// Not there yet
					trace.add(mainTrace[i]);
				}
			}

			appendCompressedTrace(exception, trace, truncated);
		}

		if (exception.getCause() != null)
			sanitizeStackTrace(exception.getCause());
		return exception;
	}

	private static void appendCompressedTrace(Throwable exception,
	    List<StackTraceElement> trace, List<StackTraceElement> truncated) {
		// With nothing to compress, the trace is set unchanged.
		if (!truncated.isEmpty()) {
			// First compact the stack trace
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				PrintStream out = new PrintStream(new GZIPOutputStream(buf));
				for (StackTraceElement e : truncated) {
					out.println("\tat " + e);
				}
				out.flush();
				// Closing finishes the GZIP trailer; reading buf before this would give incomplete
				// data.
				out.close();

				// The encoded string becomes the class name of a frame with method "<unknown>", no
				// file and line -1. If compression or encryption fails, including a null result
				// from encrypt, the error is ignored and the compressed frames are dropped from
				// the trace.
				String encTrace = encrypt(buf.toByteArray());

				// Put the compressed bytes somewhere
				trace.add(new StackTraceElement(encTrace, "<unknown>", null, -1));
			} catch (Exception e) {

			}
		}

		// And append result to the exception to be thrown
		exception.setStackTrace(trace.toArray(new StackTraceElement[trace.size()]));
	}

	private static char[] getSecretChars() {
		// Returns a new array on each call because deriveKey wipes the password it is given.
		char[] secret = new char[8];
		int[] s = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		for (int i = 0; i < secret.length; i++) {
			int ins = ((i + 1) % 2 - i % 2) * (i + 1);
			secret[i] = (char)(s[i] + ins);
			s[i] = 0;
		}
		return secret;
	}

	/**
	 * Encrypts the string value with respect to the current secret.
	 *
	 * @param value
	 *          The value to be encrypted. An empty value yields an empty string.
	 * @return The encrypted value together with the initialization vector. May be {@literal null}
	 *         if the encryption fails.
	 */
	static String encryptString(String value) {
		// An empty value returns an empty string without encryption; a null value throws
		// NullPointerException.
		if (value.length() == 0) {
			return "";
		}

		byte[] toEncrypt;
		try {
			toEncrypt = value.getBytes("UTF-8");
		} catch (Exception e) {
			return null;
		}
		return encrypt(toEncrypt);
	}

	/**
	 * Encrypts the bytes with respect to the current secret. Will return
	 * {@literal null} if the encryption fails.
	 *
	 * @param value
	 *          The value to be encrypted.
	 * @return The encrypted value together with the initialization vector.
	 *         May returns {@literal null} if the encryption fails.
	 */
	static String encrypt(byte[] value) {
		// The result has the form "<ciphertext>/<iv>", each part encoded with Codec. The cipher
		// picks a fresh IV on init, so equal inputs give different outputs. PKCS5 padding grows
		// the ciphertext to the next 16-byte multiple: 20 bytes give 32, and 16 bytes also give
		// 32. Any failure returns null.
		SecretKey key = deriveKey(getSecretChars());
		if (key == null) {
			return null;
		}

		try {
			Cipher encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");

			// Create the encryption on this key
			encryptor.init(Cipher.ENCRYPT_MODE, key);

			// Get the IV parameter/vector from the algorithm
			byte[] iv = encryptor.getParameters().getParameterSpec(IvParameterSpec.class).getIV();

			byte[] encryptedValue = null;
			try {
				encryptedValue = encryptor.doFinal(value);
				
				// Convert from byte[] to String
				return Codec.encode(encryptedValue)
				    + "/" + Codec.encode(iv);
			} finally {
				// Wiped once encoded, so the raw bytes are not left in these arrays.
				Arrays.fill(iv, (byte)0);
				if (encryptedValue != null) {
					Arrays.fill(encryptedValue, (byte)0);
				}
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Derives the symmetric key from the current secret. Will return
	 * {@literal null} if this fails.
	 * 
	 * @return The symmetric-secret key.
	 */
	private static SecretKey deriveKey(char[] password) {
		// Default salt for pbe factory
		byte[] salt = new byte[] {
				(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
				(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };

		// Derive the key
		PBEKeySpec keySpec = new PBEKeySpec(password, salt, 320, 128);
		SecretKeyFactory keyFactory;
		try {
			// PBKDF2 with HMAC-SHA1, 320 iterations and 128-bit output, giving a 16-byte AES key;
			// decryption must use the same parameters.
			keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			SecretKey stmp = keyFactory.generateSecret(keySpec);
			// Return encoded, symmetric key
			return new SecretKeySpec(stmp.getEncoded(), "AES");
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (InvalidKeySpecException e) {
			return null;
		} finally {
			// The password array is always cleared, so callers cannot reuse it.
			Arrays.fill(password, '\0');
		}
	}
	
	/**
	 * Lets the next conditions context be offered to the policy again.
	 */
	public void clearConditionsPending() {
		conditionsPending.set(false);
	}

	/**
	 * Checks whether the given licenseUUID is licensed.
	 * 
	 * @param licenseUUID
	 *          The UUID of the license to be tested.
	 * @return {@literal true} if the license is licensed.
	 */
	public boolean isLicensed(String licenseUUID) {
		try {
			// Any LicenseException or missing license gives false.
			final LicenseInfo result = findLicense(licenseUUID);
			// First case: resolution is already present
			if (result != null) {
				return result.isValidFor(licenseUUID);
			}
			if (result != null) {
				// Second case: resolution can be make
				return true;
			} else {
				// No chance
				return false;
			}
		} catch (LicenseException e) {
			return false;
		}
	}

	public void ensureCoreDiagrams() throws LicenseException {
		final String coreTopic  = "de.ixveza.feature.corediagrams";
		// With no license and a ready policy, the policy is told with a null license, then a fetch
		// is triggered; the result of getValidity is ignored.
		LicenseInfo license = findLicense(coreTopic);
		if (license == null && policy.isReady()) {
			policy.onLicenseChange(this, license);
			// fetch the license
			getValidity(coreTopic);
		}
	}

  public void checkPolicy() {
    // Only a ready policy is notified.
    if (policy.isReady()) {
      policy.onLicenseClosed(this);
    }
  }

}
