package com.velmetia.obf.startup;

import com.velmetia.licensing.LicenseManager;
import com.velmetia.obf.model.License;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.workbench.UmlLabPlugin;
import com.velmetia.platform.marketplace.client.CheckoutEnvironment;
import com.velmetia.platform.marketplace.client.MarketplaceClientErrorHandler;
import com.velmetia.platform.marketplace.client.account.AccountManager;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * A startup hook that shows the sign-in page once while the product is not registered.
 */
public class RegistrationStartup implements IStartup {

    /**
     * The flag lives in the configuration-scope node "com.velmetia.umllab", so it is shared
     * by every workspace using this configuration.
     */
    public static final String SHOW_REGISTRATION_KEY = "com.velmetia.umllab.showRegistrationDialog";

    public void earlyStartup() {
        // The sign-in page is only considered in interactive sessions outside development mode.
        if (UmlLabPlugin.isInteractive() && !com.velmetia.uml.messages.UmlLabPlugin.isDevMode()) {
            final Preferences prefs = ConfigurationScope.INSTANCE.getNode("com.velmetia.umllab");
            // The default is true, so the page is offered on the first start.
            final boolean showRegistration = prefs.getBoolean(SHOW_REGISTRATION_KEY, Boolean.TRUE);
            if (showRegistration) {
                LicenseManager registry = com.velmetia.uml.messages.UmlLabPlugin.getInstance().getSharedState();
                License freeLicense = registry.getLicense();
                // The page is shown only when a license is present and usable. The flag below is
                // cleared in either case.
                if (freeLicense != null && registry.isUsable(freeLicense)) {
                    final Display display = UmlLabPlugin.getDefaultDisplay();
                    // syncExec blocks this startup thread until the sign-in page call returns, so
                    // the flag is written only afterwards.
                    display.syncExec(new Runnable() {

                        public void run() {
                            try {
                                AccountManager.get().showSignInPage(display, "de.ixveza.umllab", //$NON-NLS-1$
                                        CheckoutEnvironment.LIVE);
                            } catch (Exception e) {
                                // Any failure from the sign-in page is shown to the user instead
                                // of propagating out of the startup hook.
                                MarketplaceClientErrorHandler.showError(e);
                            }
                        }
                    });
                }
                // Cleared even when the page was skipped, so this check happens at most once per
                // configuration.
                prefs.putBoolean(SHOW_REGISTRATION_KEY, false);
                try {
                    prefs.flush();
                } catch (BackingStoreException e) {
                    // If flushing fails, the false value may not persist, and the page can be
                    // offered again on a later start.
                    UmlLabLogger.getInstance().log("Failed to store registration dialog preferences", new RuntimeException());
                }
            }
        }
    }
}
