/*
 * Per-machine license settings persisted through LicenseSettingsBase under the format id mlc, with
 * the nested MachineKey enum naming the stored values.
 */
package com.velmetia.obf.settings;

import com.velmetia.obf.floating.LicenseSettingsBase;

public final class MachineSettings extends LicenseSettingsBase<MachineSettings, MachineSettings.MachineKey> {

    public MachineSettings() {
        super();
    }

    /**
     * Used only by fromBytes to rebuild an instance from stored bytes.
     */
    private MachineSettings(byte[] bytes) {
        super(bytes);
    }

    @Override
    public MachineKey keyAt(int ordinal) {
        // Maps a stored ordinal back to its key, so the declaration order of MachineKey is part of
        // the stored format; reordering or inserting keys changes how existing data is read, and
        // an out-of-range ordinal throws ArrayIndexOutOfBoundsException.
        return MachineKey.values()[ordinal];
    }

    @Override
    protected MachineSettings fromBytes(byte[] bytes) {
        return new MachineSettings(bytes);
    }

    @Override
    public String getFormatId() {
        return "mlc";
    }

    public enum MachineKey implements SettingsBase.SettingKey {

        CLIENT_INSTALLATION_UUID(String.class, null),

        ACADEMIC_CONTINGENT_ACTIVATED(Boolean.class, false),

        ACADEMIC_CONTINGENT_SECRET(String.class, null),

        LEGACY_CONTINGENT_SECRET(String.class, null),

        /**
         * Defaults to KEEP's persisted byte, which is 2.
         */
        KEEPLICENSE_BEHAVIOUR(Byte.class, ExitBehavior.KEEP.getPersistedValue()),

        TRIAL_STARTED(Boolean.class, false);

        private final Class<?> valueType;

        private final Object defaultValue;

        private MachineKey(Class<?> valueType, Object defaultValue) {
            this.valueType = valueType;
            this.defaultValue = defaultValue;
        }

        public Class<?> getType() {
            return valueType;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

    }

}
