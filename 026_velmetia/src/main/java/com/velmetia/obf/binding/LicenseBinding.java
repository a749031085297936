/*
 * Immutable record tying a Key to a License and a Joda DateTime expiry; the public fields are set
 * once and are not null-checked.
 */
package com.velmetia.obf.binding;

import com.velmetia.obf.key.Key;
import com.velmetia.obf.license.License;

import org.joda.time.DateTime;

public class LicenseBinding implements Binding {

	public final Key key;
	public final License license;
	public final DateTime expiry;
	
	public LicenseBinding(final Key key, final License license, final DateTime expiry) {
		this.key = key;
		this.license = license;
		this.expiry = expiry;
	}
	
}
