/*
 * Callback contract through which license code asks what should happen to a floating license on
 * exit, reports failures during use or at exit, and hands a license back.
 */
package com.velmetia.obf.callback;

import com.velmetia.licensing.FloatingLicense;
import com.velmetia.obf.settings.ExitBehavior;

import java.util.Date;

public interface ExitHandler {

    public static final byte BEHAVIOR_KEEP = 0;

    public static final byte BEHAVIOR_RETURN = 1;

    public static final byte BEHAVIOR_ASK = 2;

    ExitBehavior getExitBehavior(FloatingLicense provider);

    void reportFailure(Exception e, Date failureDate);

    void reportFailureOnExit(Exception e, Date failureDate);

    void returnLicense(FloatingLicense provider);

}
