/*
 * On startup, looks up the license for the core diagrams feature. If it is missing and the
 * preference flag is still set, activation is posted to the display thread, and the flag is
 * cleared whether it succeeds or fails. Each startup then refreshes that feature and saves the
 * registry, ignoring license errors.
 */
package com.velmetia.obf.startup;

import com.velmetia.obf.exceptions.LicenseException;
import com.velmetia.licensing.LicenseManager;
import com.velmetia.obf.license.LicenseInfo;
import com.velmetia.obf.workbench.UmlLabPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IStartup;

/**
 * A startup hook to ensure that the license is installed.
 */
public class LicenseStartup implements IStartup {

    private static final String ENSURE_LICENSE_KEY = "com.velmetia.umllab.dontshow.ensureLicenseAtStartup"; //$NON-NLS-1$

    public void earlyStartup() {
        final IPreferenceStore prefs = UmlLabPlugin.getInstance().getPreferenceStore();
        // Defaulting to true makes the first start attempt activation.
        prefs.setDefault(ENSURE_LICENSE_KEY, true);
        final boolean ensureLicense = prefs.getBoolean(ENSURE_LICENSE_KEY);

        final LicenseManager registry = com.velmetia.uml.messages.UmlLabPlugin.getInstance().getSharedState();

        // check whether the core diagrams feature is available
        LicenseInfo freeLicense;
        try {
            freeLicense = registry.findLicense("de.ixveza.feature.corediagrams");
        } catch (LicenseException e) {
            // A failed lookup is treated as a missing license.
            freeLicense = null;
        }

        if (ensureLicense && freeLicense == null) {
            // asyncExec lets startup continue, so the refresh below may run before activation.
            UmlLabPlugin.getDefaultDisplay().asyncExec(new Runnable() {

                public void run() {
                    try {
                        registry.activateLicense("de.ixveza.feature.corediagrams");
                    } catch (LicenseException e) {
                        return;
                    } finally {
                        // finally clears the flag even when activation throws, so the attempt is
                        // made once.
                        prefs.setValue(ENSURE_LICENSE_KEY, false);
                    }
                }
            });
        }
        // If refresh throws, saveRegistry is skipped; both errors are swallowed.
        try {
            registry.refreshFeature("de.ixveza.feature.corediagrams");
            registry.saveRegistry();
        } catch (LicenseException e) {
            // ignore error
        }
    }
}
