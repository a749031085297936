/*
 * Tracks when usage data was last synchronized and whether the connection was lost.
 * transferDelayElapsed allows a transfer five minutes after the last recorded sync, or at once if
 * none was recorded; transferAfterOffline allows one a minute after it, but only after markOffline
 * was called.
 */
package de.ixveza.platform.analytics.impl;

import java.util.concurrent.TimeUnit;

public class UsageSynchronizationConstraints {
    
    private static final long DELAY = TimeUnit.MINUTES.toMillis(5);
    private static final long OFFLINE_DELAY = TimeUnit.MINUTES.toMillis(1);
    /**
     * -1 means no sync recorded yet, so transferAfterOffline then measures from -1 and passes at
     * once.
     */
    private long lastRequest = -1;
    private boolean wasOffline = false;
    
    public boolean transferDelayElapsed() {
        if (this.lastRequest < 0 || System.currentTimeMillis() - this.lastRequest > DELAY) {
            return true;
        }
        return false;
    }
    
    public boolean transferAfterOffline() {
        if (this.wasOffline && System.currentTimeMillis() - this.lastRequest > OFFLINE_DELAY) {
            return true;
        }
        return false;
    }
    
    public void synchronizedData() {
        this.lastRequest = System.currentTimeMillis();
    }
    
    public void markOffline() {
        this.wasOffline = true;
    }
    
    public void markOnline() {
        this.wasOffline = false;
    }
    
}
