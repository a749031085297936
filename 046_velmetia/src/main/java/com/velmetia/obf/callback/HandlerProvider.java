package com.velmetia.obf.callback;

/**
 * Instances are able to provide handlers for user interaction.
 * This default implementation provides none.
 */
public class HandlerProvider {

    public ExitHandler getExitHandler() {
        return null;
    }

    public LicenseListener getLicenseListener() {
        return null;
    }

}
