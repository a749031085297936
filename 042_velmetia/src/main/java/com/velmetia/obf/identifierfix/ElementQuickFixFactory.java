/*
 * Extension base for quick fix providers: a subclass names an ElementQuickFix class, and
 * createQuickFix instantiates it reflectively with the marker's resource path and URI fragment.
 */
package com.velmetia.obf.identifierfix;

import com.velmetia.logging.StatusLog;
import com.velmetia.logging.LogMessage.Severity;

import java.lang.reflect.Constructor;

/**
 * Factory for Quickfix provider extensions.
 *
 */
public abstract class ElementQuickFixFactory {

    public abstract Class<? extends ElementQuickFix> getQuickFixClass();

    /**
     * The named class needs a public constructor that takes two Strings. Any reflection or
     * constructor failure is logged and null is returned, and the resolution generator leaves that
     * fix out.
     */
    public final ElementQuickFix createQuickFix(String resourcePath, String uriFragment) {
        try {
            Constructor<? extends ElementQuickFix> ctor = getQuickFixClass().getConstructor(String.class,
                    String.class);
            return ctor.newInstance(resourcePath, uriFragment);
        } catch (Exception ex) {
            StatusLog
                    .getInstance()
                    .logWithException(Severity.ERROR, "Error creating ElementQuickFix.", ex);
        }

        return null;
    }

}
