package com.velmetia.licensing.trial;

import com.velmetia.obf.util.TypedMap;

/**
 * Contains user defined license data.
 * <p>
 * Instances of this class are not thread safe.
 */
public final class LicenseData extends TypedMap {
    /**
     * Creates a new empty modifiable data instance.
     */
    public LicenseData() {
        this.modifiable = true;
    }

    public LicenseData(LicenseData data) {
        super(data);
        this.modifiable = true;
    }

    LicenseData(byte[] in) {
        super(in);
        this.modifiable = false;
    }

    /**
     * Sets the value for the given key.
     *
     * @throws IllegalStateException if this instance is locked
     */
    public LicenseData set(LicenseDataKey key, Object value) {
        if (!modifiable) throw new IllegalStateException("data not modifiable");
        super.setField(key, value);
        return this;
    }


    /**
     * Indicates if this entry can be changed again.
     *
     * @see #lock()
     */
    public boolean isModifiable() {
        return modifiable;
    }

    /**
     * Locks this data and thereby disallows further updates
     *
     * @see #isModifiable()
     */
    public LicenseData lock() {
        this.modifiable = false;
        return this;
    }

    /**
     * Returns a string representation of this data.
     */
    @Override
    public String toString() {
        return "LicenseData: " + super.toString();
    }

    public LicenseDataKey keyAt(int index) {
        return LicenseDataKey.values()[index];
    }

    @Override
    public Field fieldAt(int index) {
        return keyAt(index);
    }

    @Override
    public TypedMap setField(Field key, Object value) {
        return set((LicenseDataKey) key, value);
    }

    /**
     * Keys available in the license data map.
     */
    public enum LicenseDataKey implements TypedMap.Field {
        /**
         * Owner identification string.
         */
        OWNER(String.class),

        /** Series number of the server license a client license was issued from. */
        SERVER_SERIES(Long.class),

        /** Upper limit of the validity period imposed by the server. */
        SERVER_VALIDTHRU(Long.class),

        /**
         * Applies to client (floating) licenses: Server owner identification. Equals to the {@link #OWNER} field on
         * the server license.
         */
        SERVER_OWNER(String.class),

        /**
         * Applies to server licenses: the reissue count.
         */
        SERVER_REISSUE_COUNT(Integer.class),

        /**
         * Applies to server licenses: the master lock hash.
         */
        SERVER_MASTER_LOCK(byte[].class),

        /**
         * Applies to personal licenses: whether concurrent use is ignored.
         */
        PERSONAL_IGNORECONCURRENT(Boolean.class),

        /**
         * Applies to client (floating) licenses: Optional trial period in days.
         */
        SERVER_TRIAL_PERIOD(Integer.class);

        private LicenseDataKey(Class<?> type) {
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

        private final Class<?> type;
    }

    boolean modifiable;
}
