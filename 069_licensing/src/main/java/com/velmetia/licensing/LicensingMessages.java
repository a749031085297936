/*
 * Looks up user-facing texts from one resource bundle that is loaded once when the class
 * initializes. Any lookup that can't be served returns the key wrapped in exclamation marks, for
 * example "!Licensing_ErrorExpired!", instead of throwing.
 */
package com.velmetia.licensing;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LicensingMessages {

    private LicensingMessages() {
    }

    private static final String bundleName = "com.velmetia.licensing.messages";
    private static final ResourceBundle bundle;

    static {
        ResourceBundle rv = null;

        try {
            // Any failure, including a missing bundle, is printed and leaves bundle null, so class
            // initialization itself does not fail.
            rv = ResourceBundle.getBundle(bundleName);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        bundle = rv;
    }

    public static String getMessage(String key) {
        // The bundle is null if it could not be loaded.
        if (null == bundle) {
            return '!' + key + '!';
        }

        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    // CHECKSTYLE:OFF
    public static String Licensing_ErrorExpired = "Licensing_ErrorExpired";

    public static String Licensing_ErrorNotValidYet = "Licensing_ErrorNotValidYet";
    // CHECKSTYLE:ON
}
