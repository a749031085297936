package com.velmetia.obf.callback;

import com.velmetia.obf.listener.FloatingLicenseListener;
import com.velmetia.obf.listener.ProductFailureSink;
import com.velmetia.obf.listener.ProductMessageSink;

/**
 * Instances are able to provide handlers for user interaction.
 * This default implementation provides none.
 */
public class HandlerProvider {

    public ExitHandler getExitHandler() {
        return null;
    }

    public FloatingLicenseListener getLicenseListener() {
        return null;
    }

    public ProductMessageSink getMessageSink() {
        return null;
    }

    public ProductFailureSink getFailureSink() {
        return null;
    }

}
