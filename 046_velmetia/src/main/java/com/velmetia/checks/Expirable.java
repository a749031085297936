/*
 * Declares a single boolean query, isExpired, which takes no parameters.
 */
package com.velmetia.checks;

public interface Expirable {

    
    boolean isExpired();
}
