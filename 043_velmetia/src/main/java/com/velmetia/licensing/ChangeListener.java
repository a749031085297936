package com.velmetia.licensing;

import com.velmetia.obf.provider.LicenseProvider;

/**
 * Used to notify external code if a change in licence state occurs.
 */
public interface ChangeListener {

    /**
     * The licence state of the given provider has changed.
     */
    void onChange(LicenseProvider provider, ChangeEvent event);
}
