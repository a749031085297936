package com.velmetia.obf.choice;

/**
 * One choice of a parse rule, which a macro call names and the result viewer groups nodes by.
 */
public interface ChoiceItem {
}
