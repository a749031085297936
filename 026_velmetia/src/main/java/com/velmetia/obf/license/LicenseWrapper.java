/*
 * Wraps a License together with an enabled flag and forwards the name, holder, serial and release
 * calls to it. It has no bindings of its own, because passing null to the base constructor gives
 * an empty list.
 */
package com.velmetia.obf.license;

import java.util.Locale;

public class LicenseWrapper extends AbstractLicense implements Bindable {
    
    /**
     * Every forwarding method dereferences this, so a null license fails on the first call rather
     * than at construction.
     */
    private final License license;
    private final boolean enabled;

    public LicenseWrapper(final License license, final boolean enabled) {
        super(null);
        this.license = license;
        this.enabled = enabled;
    }
    
    public String getLocalizedName(final Locale locale) {
        return this.license.getLocalizedName(locale);
    }
    
    public String getHolder() {
        return this.license.getHolder();
    }
    
    public String getSerial() {
        return this.license.getSerial();
    }

    public void release() {
        this.license.release();
    }

    /**
     * Fixed at construction and never derived from the wrapped license.
     */
    public boolean isEnabled() {
        return enabled;
    }

}
