/*
 * Looks up text for keys in a resource bundle that is loaded once when the class initializes. If
 * loading fails, the error is printed and every lookup returns the key wrapped in exclamation
 * marks, such as "!title!" for "title". A key that the bundle lacks gets the same marker.
 */
package com.velmetia.obf.product;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final String BUNDLE_NAME = "com.velmetia.licensing.product.messages";

    private static final ResourceBundle bundle;
    
    static {
    	// Catching Throwable keeps a failed bundle load from failing class initialization, and
    	// bundle is then left null.
    	ResourceBundle b = null;
    	try {
    		b = ResourceBundle.getBundle(BUNDLE_NAME);
    	} catch (Throwable t) {
    		t.printStackTrace();
    	}
    	bundle = b;
    }

    private Messages() {
    }

    public static String getString(final String key) {
    	if (bundle == null) {
    		return '!' + key + '!';
    	}
        try {
            return bundle.getString(key);
        } catch (final MissingResourceException e) {
            return '!' + key + '!';
        }
    }
    
}
