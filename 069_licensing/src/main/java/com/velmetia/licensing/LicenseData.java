/*
 * Stores license values as a typed record on top of BinaryRecord, keyed by LicenseDataField, and
 * adds a one-way write lock: set checks the modifiable flag before it delegates, and lock or
 * decoding from bytes clears that flag.
 */
package com.velmetia.licensing;

import com.velmetia.licensing.encoding.BinaryRecord;

public final class LicenseData extends BinaryRecord<LicenseData.LicenseDataField> {
    /**
     * Each constant names one record slot and the Java type its value must have; every default
     * value is null.
     */
    public static enum LicenseDataField implements BinaryRecord.FieldKey {
        OWNER(String.class),
        SERVER_SERIES(Long.class),
        SERVER_VALIDTHRU(Long.class),
        SERVER_OWNER(String.class),
        SERVER_REISSUE_COUNT(Integer.class),
        SERVER_MASTER_LOCK(byte[].class),
        PERSONAL_IGNORECONCURRENT(Boolean.class),
        SERVER_TRIAL_PERIOD(Integer.class) ;

		public Class<?> getType() {
			return valueType;
		}

		private final Class<?> valueType;

        LicenseDataField(Class<?> clazz) {
            this.valueType = clazz;
        }

		public Object getDefaultValue() {
			return null;
		}
    }

    boolean modifiable;

    public LicenseData() {
        super();
        this.modifiable = true;
    }

    /**
     * The copy starts writable even when the source was locked, so copying is the way to get an
     * editable version of a decoded record.
     */
    public LicenseData(LicenseData data) {
        super(data);
        this.modifiable = true;
    }

    /**
     * Records decoded from bytes start locked, so set on them throws IllegalStateException.
     */
    LicenseData(byte[] bytes) {
        super(bytes);
        this.modifiable = false;
    }

    /* if it's not modifiable, an exception is thrown */
    @Override
    public LicenseData set(LicenseDataField field, Object object) {
        if (!modifiable) {
            throw new IllegalStateException("data not modifiable");
        }
        super.set(field, object);
        return this;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    /**
     * No method sets the flag back to true; returning this lets lock end a chain of set calls.
     */
    public LicenseData lock() { // modifying any data is illegal after lock
        this.modifiable = false;
        return this;
    }


    public String toString() {
        StringBuilder buffy = new StringBuilder("LicenseData: ").append(super.toString());
        return buffy.toString();
    }

	@Override
	public LicenseDataField fieldAt(int i) {
		return LicenseDataField.values()[i];
	}
}
