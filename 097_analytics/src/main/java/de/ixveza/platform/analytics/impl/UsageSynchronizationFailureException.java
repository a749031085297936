/*
 * Checked exception for a failed upload of usage events, thrown by SimpleUsageSender for an error
 * status, a bad URI or an I/O failure.
 */
package de.ixveza.platform.analytics.impl;

public class UsageSynchronizationFailureException extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    public UsageSynchronizationFailureException() {}
    
    public UsageSynchronizationFailureException(String message) {
        super(message);
    }
    
    public UsageSynchronizationFailureException(Throwable cause) {
        super(cause);
    }
    
    public UsageSynchronizationFailureException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
