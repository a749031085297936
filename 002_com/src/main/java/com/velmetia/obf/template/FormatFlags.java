/*
 * Declares twelve boolean constants, implicitly public static final, which implementing classes
 * inherit; all are true except flagNine.
 */
package com.velmetia.obf.template;

/**
 * Boolean formatting flags shared by {@link TemplateFormatter}.
 */
public interface FormatFlags {
        boolean flagOne = true;
        boolean flagTwo = true;
        boolean flagThree = true;
        boolean flagFour = true;
        boolean flagFive = true;
        boolean flagSix = true;
        boolean flagSeven = true;
        boolean flagEight = true;
        boolean flagNine = false;
        boolean flagTen = true;
        boolean flagEleven = true;
        boolean flagTwelve = true;
}
