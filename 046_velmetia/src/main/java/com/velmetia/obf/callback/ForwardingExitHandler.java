/*
 * Passes every exit callback on to whatever exit handler the plugin's licensing frontend supplies
 * at the moment of the call. When no handler is registered, the reporting and return methods do
 * nothing, and the behavior query falls back to a fixed answer.
 */
package com.velmetia.obf.callback;

import com.velmetia.licensing.FloatingLicense;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.settings.ExitBehavior;

import java.util.Date;

public class ForwardingExitHandler implements ExitHandler {

    /**
     * Looked up afresh on each call rather than cached, so a handler registered or replaced later
     * is still reached; a null result means no handler is registered.
     */
    private ExitHandler getExitHandler() {
        return UmlLabPlugin.getInstance().getLicensingFrontend().getExitHandler();
    }

    @Override
    public ExitBehavior getExitBehavior(FloatingLicense licenseProvider) {
        ExitHandler exitHandler = getExitHandler();
        if (exitHandler != null) return exitHandler.getExitBehavior(licenseProvider);
        // With no handler registered, the license is returned on exit rather than kept or asked
        // about.
        return ExitBehavior.RETURN;
    }

    @Override
    public void reportFailure(Exception e, Date date) {
        ExitHandler exitHandler = getExitHandler();
        if (exitHandler != null) exitHandler.reportFailure(e, date);
    }

    @Override
    public void reportFailureOnExit(Exception e, Date date) {
        ExitHandler exitHandler = getExitHandler();
        if (exitHandler != null) exitHandler.reportFailureOnExit(e, date);
    }

    @Override
    public void returnLicense(FloatingLicense licenseProvider) {
        ExitHandler exitHandler = getExitHandler();
        if (exitHandler != null) exitHandler.returnLicense(licenseProvider);
    }

}
