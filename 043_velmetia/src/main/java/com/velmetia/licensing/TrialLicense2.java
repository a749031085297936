/*
 * Issues and keeps trial licenses, backed by a settings store keyed by an enum that holds the last
 * serial, the signed license bytes, the last trial end, a prolongation mark and a floating flag.
 * loadLicense first returns the stored license if it passes validity and product checks. Otherwise
 * it asks getLastSerial for the next serial, which throws while fewer than 364 days have passed
 * since the last trial ended, then creates, signs and stores a new license. storeLastTrialEnd
 * saves the whole store, so earlier puts persist with it. The status queries combine
 * hasValidLicense with getCurrentLicense.
 */
package com.velmetia.licensing;

import java.security.GeneralSecurityException;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

import com.velmetia.obf.model.License;
import com.velmetia.obf.model.LicensePeriod;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.exception.LicenseExpiredException;
import com.velmetia.obf.crypto.LicenseSigner;
import com.velmetia.obf.settings.SettingsBase.SettingKey;
import com.velmetia.obf.floating.LicenseSettingsBase;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.StatusMessage;
import com.velmetia.uml.messages.UmlLabMessages;

public final class TrialLicense2 extends BaseLicenseProvider implements TrialLicenseAware {

	/**
	 * Settings store whose keys are TrialField constants, looked up by position, so index 2 yields
	 * STORED_LICENSE.
	 */
	private static class TrialStore extends LicenseSettingsBase<TrialStore, TrialStore.TrialField> {

		public TrialStore() {
			super();
		}

		public TrialStore(byte[] data) {
			super(data);
		}

		protected TrialStore createStore(byte[] data) {
			return new TrialStore(data);
		}

		@Override
		public String getFormatId() {
			return "tlp";
		}

		/**
		 * Any index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
		 */
		public TrialStore.TrialField fieldForIndex(int i) {
			return TrialField.values()[i];
		}

		@Override
		public SettingKey keyAt(int i) {
			return fieldForIndex(i);
		}

		enum TrialField implements SettingKey {
			LAST_TRIAL_END(Long.class),
			LAST_SERIAL(Long.class),
			STORED_LICENSE(byte[].class),
			LAST_PROLONGED(Long.class),
			FLOATING_AVAILABLE(Boolean.class);

			private final Class<?> type;

			private TrialField(Class<?> type) {
				this.type = type;
			}

			public Class<?> getType() {
				return type;
			}

			/**
			 * No field has a default, so the readers below test contains or null before using a
			 * value.
			 */
			public Object getDefaultValue() {
				return null;
			}
		}

		@Override
		protected TrialStore fromBytes(byte[] data) {
			return createStore(data);
		}
	
	}

	private LicenseManager environment;
	private LicenseSettingsBase<TrialStore, TrialStore.TrialField> licenseStore;
	/**
	 * Minimum gap between the end of one trial and the start of the next.
	 */
	private static final int TRIAL_LENGTH_DAYS = 364;

	TrialLicense2(LicenseManager environment) {
		super(environment);
		this.environment = environment;
		// Loaded once here and shared by every method below.
		licenseStore = environment.getStore().loadSettings(this, TrialStore.class);
	}

	@Override
	public boolean hasValidLicense() {
		// A stored license that fails its checks, or is absent, falls through to asking whether a
		// new trial may be issued.
		try {
			if(getStoredLicense() != null)
				return true;
		} catch (LicenseException e) {
		}
		try {

			getLastSerial();
			return true;
		} catch (LicenseException e) {
			return false;
		}
	}
	
	protected void setFloatingAvailable(boolean available) {
		licenseStore.put(TrialStore.TrialField.FLOATING_AVAILABLE, available);
	}
	
	public boolean isFloatingAvailable() {
		Boolean b = (Boolean) licenseStore.get(TrialStore.TrialField.FLOATING_AVAILABLE);
		// An absent flag reads as false.
		return Boolean.TRUE.equals(b);
	}

	@Override
	protected License loadLicense() {
		License l = null;
		// An expired stored license counts as absent, and getLastSerial then decides whether a new
		// trial is allowed.
		try {
			l = getStoredLicense();
		} catch (LicenseExpiredException e1) {
			// ignored
		}
		if(l != null) {
			return l;
		}
		// With last serial 3 and the previous trial ended 400 days ago, the new serial is 4. Had
		// it ended 100 days ago, getLastSerial throws and no license is created.
		int serial = getLastSerial() + 1;
		String name = System.getProperty("user.name", "");
		License license = environment.createLicense(this, serial, name);

		// The serial is recorded before signing, and a signing failure is only logged, so the
		// serial still advances.
		licenseStore.put(TrialStore.TrialField.LAST_SERIAL, Long.valueOf(serial));
		try {
			licenseStore.put(TrialStore.TrialField.STORED_LICENSE, encodeLicense(license));
		} catch (Exception e) {
			// store error
			StatusLog.getCurrent().logMessageWithException(StatusMessage.ERROR_STORE_TRIALLICENSE, LicenseManager.encodeExternalStackTrace(e));
		}
		// Also persists the serial and license bytes put above.
		storeLastTrialEnd(license.getEndDate().getTimeInMillis());
		return license;
	}

	private byte[] encodeLicense(License l) throws GeneralSecurityException {
		return new LicenseSigner(certificateBytes).sign(l);
	}

	/**
	 * Prefers the stored bytes, else re-signs the license from getLicense, and throws when neither
	 * is available.
	 */
	byte[] getLicenseBytes() {
		byte[] ret = (byte[]) licenseStore.get(TrialStore.TrialField.STORED_LICENSE);
		if(ret != null)
			return ret;
		License l = getLicense();
		if(l != null) {
			try {
				return encodeLicense(l);
			} catch (GeneralSecurityException e) {
				// ignored
			}
		}
		throw new LicenseExpiredException("Invalid trial license");
	}

	/**
	 * Marks the current serial as prolonged and replaces the recorded trial end with lastEnd.
	 */
	void extendTrial(long lastEnd) {
		License license = getCurrentLicense();
		licenseStore.put(TrialStore.TrialField.LAST_PROLONGED, Long.valueOf(license.getSerialNumber()));
		storeLastTrialEnd(lastEnd);
	}

	protected boolean isProlonged() {
		License license = getCurrentLicense();
		Long prolongMark = (Long) licenseStore.get(TrialStore.TrialField.LAST_PROLONGED);
		// With a mark of 4, serial 4 counts as prolonged but serial 5 does not, so a newer trial
		// drops the prolongation.
		if(license == null || prolongMark == null
				|| license.getSerialNumber() > prolongMark)
			return false;
		return true;
	}
	

	private void storeLastTrialEnd(long time) {
		licenseStore.put(TrialStore.TrialField.LAST_TRIAL_END, Long.valueOf(time));
		environment.getStore().saveSettings(this, licenseStore);
	}

	int getLastSerial() {
		int lastSerial = 0;
		// With no recorded trial end the result is 0, so the first trial gets serial 1.
		if(licenseStore.contains(TrialStore.TrialField.LAST_TRIAL_END)) {
			lastSerial = ((Long) licenseStore.get(TrialStore.TrialField.LAST_SERIAL)).intValue();
			long endTime = (Long) licenseStore.get(TrialStore.TrialField.LAST_TRIAL_END);
			DateTime d = new DateTime(endTime, DateTimeZone.UTC);
			// This span is negative while the trial is still running, so it counts as shorter and
			// throws.
			Duration dur = new Duration(d, currentTime());
			// a new trial needs at least TRIAL_LENGTH_DAYS since the last trial ended
			if(dur.isShorterThan(Duration.standardDays(TRIAL_LENGTH_DAYS)))
				throw new LicenseExpiredException(UmlLabMessages.Licensing_ErrorTrialExpired);
		}
		return lastSerial;
	}

	public License getStoredLicense() {
		License l = readStoredTrialLicense();
		if (l != null) {
			checkValidity(l);
			checkProduct(l);
		}
		return l;
	}

	/**
	 * Throws when the stored license is not a trial license.
	 */
	License readStoredTrialLicense() {
		if(licenseStore.contains(TrialStore.TrialField.STORED_LICENSE)) {
			byte[] licenseBytes = (byte[]) licenseStore.get(TrialStore.TrialField.STORED_LICENSE);
			License l = new com.velmetia.obf.license.LicenseParser(publicKeyBytes).parse(licenseBytes);
			if(License.ClientType.TRIAL != l.getClientType())
				throw new LicenseExpiredException("License is not a trial license.");
			return l;
		}
		return null;
	}

	/**
	 * Falls back to the raw stored license, so trial info is still available when getLicense
	 * returns null. A parse or type error yields null.
	 */
	License getCurrentLicense() {
		License license = getLicense();
		if (license != null)
			return license;
		try {
			return readStoredTrialLicense();
		} catch(LicenseException e) {
			return null;
		}
	}

	@Override
	public LicensePeriod getTrialInfo() {
		License currentLicense = getCurrentLicense();
		if (currentLicense == null)
			return null;
		Calendar start = currentLicense.getStartDate();
		Long lastTrialEnd = (Long) licenseStore.get(TrialStore.TrialField.LAST_TRIAL_END);
		Calendar end;
		// A recorded trial end overrides the license's own end date, which is how the end set by
		// extendTrial shows up.
		if(lastTrialEnd != null) {
			end = Calendar.getInstance(start.getTimeZone());
			end.setTimeInMillis(lastTrialEnd);
		} else {
			end = currentLicense.getEndDate();
		}
		return currentLicense == null ? null : LicensePeriod.of(start, end);
	}

	@Override
	public TrialStatus getTrialStatus() {
		// TRIAL_AVAILABLE means a new trial could be issued but no license exists yet.
		if(hasValidLicense()) {
			if(getCurrentLicense() != null)
				return TrialStatus.TRIAL_ACTIVE;
			else
				return TrialStatus.TRIAL_AVAILABLE;
		}
		return TrialStatus.TRIAL_EXPIRED;
	}

	@Override
	public String getTypeCode() {
		return "tlp";
	}

	public String getTypeName() {
		return UmlLabMessages.Licensing_StaticTypeName;
	}

	public String getSerialHex() {
		// A serial of 26 gives "1a".
		return Long.toHexString((Long) licenseStore.get(TrialStore.TrialField.LAST_SERIAL));
	}

	private static final byte[] certificateBytes = new byte[] { /* PKCS#8 encoded RSA private key */ };

	private static final byte[] publicKeyBytes = new byte[] { /* X.509 encoded RSA public key */ };

}
