/*
 * Keeps a license as raw bytes in a settings store, parses it on demand and hands it out if its
 * product and client type are accepted. configure replaces the stored bytes from a Base64 string
 * and saves them through the manager's store; loadLicense reads them back, checks validity and,
 * depending on a license attribute, starts a LicenseSession. returnFloatingLicense releases the
 * session and sets inUseConflict, so the next loadLicense throws if the new session reports
 * another user. The session, the conflict flag and the return-in-progress flag are shared state
 * between these paths.
 */
package com.velmetia.licensing;

import com.velmetia.obf.settings.LicenseMessage;
import com.velmetia.obf.floating.LicenseSettingsBase;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.exception.LicenseExpiredException;
import com.velmetia.obf.model.License;
import com.velmetia.obf.model.LicenseAttributes;
import com.velmetia.obf.license.LicenseParser;
import com.velmetia.logging.StatusLog;
import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.obf.listener.ForwardingProductMessageSink;
import com.velmetia.obf.listener.ProductMessageSink;
import com.velmetia.obf.util.Base64;
import com.velmetia.obf.settings.SettingsBase;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;

/**
 * StaticLicenseProvider loads a license that is held in its configuration
 * store. Depending on the license attributes, it may also start a license
 * session.
 */
public final class StaticLicenseProvider extends BaseLicenseProvider implements Configurable<StaticLicenseProvider.StaticLicenseConfig.ConfigKey> {

    /**
     * Set by returnFloatingLicense and consumed by loadLicense: if the next started session
     * reports a user, loading fails with that user in the message; otherwise the flag is cleared.
     */
    private boolean inUseConflict = false;
    private LicenseSession session;
    private ProductMessageSink licenseStore;
    private LicenseSettingsBase<StaticLicenseConfig, StaticLicenseConfig.ConfigKey> configStore;
    private LicenseManager host;
    /**
     * Set and tested under stateLock to stop a release that triggers another return from looping;
     * it is reset without the lock once the return has finished.
     */
    private boolean returnInProgress = false;
    final private Lock stateLock = new ReentrantLock();

    /**
     * Constructor
     * A StaticLicenseProvider requires a LicenseManager to work. The
     * context's store holds the provider's configuration.
     */
    /*package*/ StaticLicenseProvider(LicenseManager context) {
        super(context);
        host = context;
        this.licenseStore = new ForwardingProductMessageSink();

        // connect the configuration store
        this.configStore = context.getStore().loadSettings(this,
                StaticLicenseConfig.class);
    }

    /**
     * Fails as false when checkValidity throws a LicenseException; a missing or unparsable
     * configuration surfaces through readLicense's exceptions.
     */
    @Override
    public boolean hasValidLicense() {
        try {
            License lic = readLicense();
            checkValidity(lic);
            return (lic != null);
        } catch (LicenseException ex) {
            return false;
        }
    }

    @Override
    protected final License loadLicense() {
        // Any earlier session is disposed first so a reload never keeps two sessions for the same
        // provider.
        if (this.session != null) {
            this.session.dispose();
            this.session = null;
        }

        // obtain an actual license
        License license = readLicense();
        clearWarp(new DateTime(license.getEndDate()));
        checkValidity(license);

        // Session managed?
        Object mgmObject = license.getAttributes().get(
                LicenseAttributes.LicenseAttributeKey.SESSION_MANAGED);
        // A session is started only when the attribute is present and not Boolean.TRUE: an absent
        // attribute or Boolean.TRUE returns the license without a session, while Boolean.FALSE
        // starts one.
        boolean sessionManaged = (mgmObject != null) && !Boolean.TRUE.equals(mgmObject);
        if (!sessionManaged) {
            // certain static licences can be configured to avoid session
            // maintenance.
            return license;
        }

        // Start a session, if possible
        try {
            this.session = new LicenseSession(license, this);
            this.session.start();
            // The conflict check runs only after start, because getUsedBy reports the other system
            // from the running session.
            if (this.inUseConflict) {
                String usedBy = this.session.getUsedBy();
                if (usedBy != null) {
                    throw new LicenseExpiredException(
                            "License currently in use on the following system: "
                                    + usedBy);
                } else {
                    this.inUseConflict = false;
                }
            }
        } catch (IllegalStateException | IOException ex) {
            // ignored, the license is returned without a session
        }
        return license;
    }

    public License readLicense() {
        byte[] licenseData = getConfigBytes();

        // Null and zero-length data are both treated as unconfigured and reported with the same
        // exception.
        if ((licenseData == null) || (licenseData.length == 0)) {
            throw new LicenseExpiredException(UmlLabMessages.Licensing_ErrorStaticNotConfigured);
        }
        LicenseParser parser = new LicenseParser();
        License licence = parser.parse(licenseData);
        checkProduct(licence);

        // Only STANDALONE and NETWORK licenses are returned; every other client type falls through
        // the switch to the exception below.
        switch (licence.getClientType()) {
            case STANDALONE:
            case NETWORK:
                return licence;
        }
        throw new LicenseExpiredException(UmlLabMessages.Licensing_ErrorStaticLicenseType);
    }

    public String getConfigEncoded() {
        byte[] licenseData = getConfigBytes();
        // Unset configuration yields an empty string rather than null, so callers such as
        // getConfigHash can always hash the result.
        if (licenseData == null) {
            return "";
        } else {
            return Base64.encode(licenseData);
        }
    }

    private byte[] getConfigBytes() {
        // attempt to read license from configuration store
        byte[] licenseData = (byte[]) this.configStore.get(
                StaticLicenseConfig.ConfigKey.KEY_CONFIG);
        return licenseData;
    }

    @Override
    public String getTypeCode() {
        return "slp";
    }

    public String getTypeName() {
        return UmlLabMessages.Licensing_StaticTypeName;
    }

    @Override
    public void configure(Map<StaticLicenseConfig.ConfigKey, Object> map) {
        // The current session is released before any change, so configure always drops a running
        // session even when the map holds no new key.
        release();

        if (map.containsKey(StaticLicenseConfig.ConfigKey.KEY_CONFIG)) {
            // The value must be a Base64 String; it is stored decoded as bytes, matching the
            // byte[] type of KEY_CONFIG.
            String config = (String) map.get(StaticLicenseConfig.ConfigKey.KEY_CONFIG);
            this.configStore.put(StaticLicenseConfig.ConfigKey.KEY_CONFIG, Base64.decode(config));

            // important: register externally if key is updated!
            host.getStore().saveSettings(this, this.configStore);
        }
    }

    @Override
    public void releaseInternal() {
        if (this.session != null) {
            this.session.dispose();
            this.session = null;
        }
    }

    public void returnFloatingLicense(String message) {
        try {
            // Only the test-and-set of returnInProgress is locked; the release and reporting below
            // run unlocked.
            stateLock.lock();
            if (returnInProgress) {
                // avoid loop
                return;
            }
            returnInProgress = true;
        } finally {
            stateLock.unlock();
        }

        // The license is fetched before release so it is still available for reportMessage
        // afterwards.
        License license = getLicense();
        StatusLog statusLog = StatusLog.getCurrent();
        try {
            // Failures while releasing are logged and not rethrown, so the conflict flag and
            // report below always follow.
            release();
            if (statusLog != null) {
                statusLog.logMessage(LicenseMessage.SUCCESS_RETURN_FLOATING);
            }
        } catch (Exception e1) {
            if (statusLog != null) {
                statusLog.logMessageArgs(LicenseMessage.FAIL_RETURN_FLOATING,
                        e1.getMessage());
            }
        }
        inUseConflict = true;
        if (license != null) {
            licenseStore.reportMessage(license, message);
        }
        returnInProgress = false;
    }

    public String getConfigHash() {
        try {
            // The hash is SHA-1 over the UTF-8 bytes of the Base64 configuration, itself
            // Base64-encoded; any exception yields the fixed value "_invalid".
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(this.getConfigEncoded().getBytes("UTF-8"));
            return Base64.encode(md.digest());
        } catch (Exception e) {
            // this happens on error only and the value is predictably invalid
            return "_invalid";
        }
    }

    /**
     * Settings holding a single key, KEY_CONFIG, typed byte[] with a null default; instances are
     * rebuilt from raw bytes through fromBytes, which delegates to createConfig.
     */
    public static class StaticLicenseConfig
            extends LicenseSettingsBase {

        public enum ConfigKey implements SettingsBase.SettingKey {

            KEY_CONFIG(byte[].class);
            private final Class<?> type;

            private ConfigKey(Class<?> type) {
                this.type = type;
            }

            @Override
            public Class<?> getType() {
                return type;
            }

            @Override
            public Object getDefaultValue() {
                return null;
            }

        }

        public StaticLicenseConfig() {
            super();
        }

        public StaticLicenseConfig(byte[] bytes) {
            super(bytes);
        }

        public StaticLicenseConfig(SettingsBase configurationStore) {
            super(configurationStore);
        }

        /**
         * The encoded string is decoded and stored as bytes, the same form that configure writes.
         */
        public void setConfigEncoded(String aConfig) {
            byte[] licenseConfigBytes = Base64.decode(aConfig);
            this.put(ConfigKey.KEY_CONFIG, licenseConfigBytes);
        }

        public String getConfigEncoded() {
            return Base64.encode((byte[]) this.get(ConfigKey.KEY_CONFIG));
        }

        protected StaticLicenseConfig createConfig(byte[] itemBytes) {
            return new StaticLicenseConfig(itemBytes);
        }

        /**
         * Maps a position to a key by enum order; with one constant only index 0 is valid, and any
         * other index throws ArrayIndexOutOfBoundsException.
         */
        @Override
        public ConfigKey keyAt(int i) {
            return ConfigKey.values()[i];
        }

        @Override
        public String getFormatId() {
            return "slc";
        }

        @Override
        protected LicenseSettingsBase fromBytes(byte[] newData) {
            return createConfig(newData);
        }
    }
}
