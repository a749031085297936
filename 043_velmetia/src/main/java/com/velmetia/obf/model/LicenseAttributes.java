package com.velmetia.obf.model;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Further attributes of a licence.
 */
public final class LicenseAttributes {
	public enum LicenseAttributeKey {
		/** Boolean: whether a session with the licence server keeps the licence. */
		SESSION_MANAGED,
		/** Integer: the days a trial is renewed for. */
		RENEWAL_DAYS,
		/** Integer: the days left of a trial or evaluation. */
		REMAINING_DAYS
	}

	private final Map<LicenseAttributeKey, Object> values;

	public LicenseAttributes(Map<LicenseAttributeKey, Object> values) {
		EnumMap<LicenseAttributeKey, Object> copy = new EnumMap<LicenseAttributeKey, Object>(LicenseAttributeKey.class);
		copy.putAll(values);
		this.values = Collections.unmodifiableMap(copy);
	}

	/**
	 * The value of the attribute, or null when the licence does not have it.
	 */
	public Object get(LicenseAttributeKey key) {
		return values.get(key);
	}

	public Map<LicenseAttributeKey, Object> asMap() {
		return values;
	}
}
