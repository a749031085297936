/*
 * Declares boolean tests isBelowLimit and isAboveLimit on doubles, plus isExpired.
 */
package com.velmetia.checks;

public interface DoubleLimits {

    
    boolean isExpired();



    boolean isBelowLimit(double value);



    boolean isAboveLimit(double value);
}
