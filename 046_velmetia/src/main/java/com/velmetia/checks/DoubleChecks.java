/*
 * Declares boolean tests isInRange and isOutOfRange on doubles, plus isExpired.
 */
package com.velmetia.checks;

public interface DoubleChecks { 
    boolean isExpired();


    boolean isInRange(double value);


    boolean isOutOfRange(double precision);
}
