package com.velmetia.obf.license;

import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.model.License;
import com.velmetia.obf.product.ProductCode;

import java.util.Calendar;

/**
 * Licences come only from signed licence data read by the licence parser; none is made up here.
 */
public final class LicenseFactory {
	private LicenseFactory() {
	}

	/**
	 * @throws LicenseException always: no licence is issued without signed licence data
	 */
	public static License create(ProductCode product, int maxDays, short variant, Calendar begin, Calendar end,
			String features) {
		throw new LicenseException("No licence is issued without signed licence data");
	}
}
