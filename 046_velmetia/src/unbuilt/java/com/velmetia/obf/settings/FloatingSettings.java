/*
 * Typed, optionally encrypted settings for a floating license server connection and the client's
 * credentials, keyed by the nested SettingKey enum and tagged flc. Getters read raw stored values
 * and substitute their own fallbacks for missing entries. fromBytes rebuilds an instance from
 * decrypted bytes through the private byte constructor.
 */
package com.velmetia.obf.settings;

import com.velmetia.obf.config.TypedSettings;

public final class FloatingSettings extends EncryptedSettings<FloatingSettings, FloatingSettings.SettingKey> {

    /**
     * A new instance stores only the exit behavior default, ASK's persisted byte 0, and port -1;
     * every other key stays absent, so its getter's fallback applies.
     */
    public FloatingSettings() {
        super();
        set(SettingKey.KEEPLICENSE_BEHAVIOUR, SettingKey.KEEPLICENSE_BEHAVIOUR.getDefaultValue());
        set(SettingKey.SERVER_PORT, -1);
    }

    /**
     * Skips the defaults set by the public constructor, so only values present in the bytes exist.
     */
    private FloatingSettings(byte[] bytes) {
        super(bytes);
    }

    public String getServerHost() {
        Object val = get(SettingKey.SERVER_HOST);
        return val != null ? (String) val : "";
    }

    public int getServerPort() {
        Integer val = (Integer) get(SettingKey.SERVER_PORT);
        // A value stored under this key that is not an Integer throws ClassCastException here.
        return val != null ? (int) val : -1;
    }

    public boolean isServerUseSsl() {
        Boolean val = (Boolean) get(SettingKey.SERVER_USE_SSL);
        // A missing flag reads as true; these getters use their own fallbacks, not the key's
        // declared default.
        return val != null ? (boolean) val : true;
    }

    public String getContingentName() {
        Object val = get(SettingKey.CONTINGENT_NAME);
        return val != null ? (String) val : "";
    }

    public String getContingentPass() {
        Object val = get(SettingKey.CONTINGENT_PASS);
        return val != null ? (String) val : "";
    }

    @Override
    public SettingKey keyAt(int ordinal) {
        // Maps a stored ordinal back to its key, so the declaration order of SettingKey is part of
        // the stored format.
        return SettingKey.values()[ordinal];
    }

    @Override
    protected FloatingSettings fromBytes(byte[] bytes) {
        return new FloatingSettings(bytes);
    }

    @Override
    public String getTypeCode() {
        return "flc";
    }

    public enum SettingKey implements TypedSettings.Key {

        SERVER_HOST(String.class, ""),

        SERVER_PORT(Integer.class, -1),

        SERVER_USE_SSL(Boolean.class, false),

        CONTINGENT_NAME(String.class, ""),

        CONTINGENT_PASS(String.class, ""),

        /**
         * The floating default is ASK (0), whereas the machine settings default to KEEP (2).
         */
        KEEPLICENSE_BEHAVIOUR(Byte.class, ExitBehavior.ASK.getPersistedValue()),

        CURR_CLIENT_KEY(byte[].class, null),

        CURR_SERVER_SIGNING(byte[].class, null),

        REGISTRATION_CODE(String.class, null),

        CLIENT_INSTALLATION_UUID(String.class, null);

        private final Class<?> valueType;

        private final Object defaultValue;

        private SettingKey(Class<?> valueType, Object defaultValue) {
            this.valueType = valueType;
            this.defaultValue = defaultValue;
        }

        public Class<?> getValueType() {
            return valueType;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        /**
         * The getters hand out these shared arrays themselves, so callers must not write into
         * them.
         */
        private static final SettingKey[] PLAIN_KEYS = new SettingKey[] {
                SERVER_HOST,
                SERVER_PORT,
                SERVER_USE_SSL,
                CONTINGENT_NAME,
                CONTINGENT_PASS };

        private static final SettingKey[] SECRET_KEYS = new SettingKey[] {
                CURR_CLIENT_KEY,
                CURR_SERVER_SIGNING };

        public static SettingKey[] getPlainKeys() {
            return PLAIN_KEYS;
        }

        public static SettingKey[] getSecretKeys() {
            return SECRET_KEYS;
        }

    }

}
