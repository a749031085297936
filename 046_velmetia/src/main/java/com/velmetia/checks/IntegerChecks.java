/*
 * Declares boolean tests isSmall, isLarge and isZero on ints, plus isExpired.
 */
package com.velmetia.checks;

public interface IntegerChecks {
    

    boolean isExpired();



    boolean isSmall(int value);


    boolean isLarge(int value);


    boolean isZero(int value);
}
