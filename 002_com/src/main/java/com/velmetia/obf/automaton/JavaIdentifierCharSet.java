/*
 * Provides one shared char set that holds every char from 32 through 256 that
 * Character.isJavaIdentifierPart accepts. It supplies those chars through the CharArraySet hook
 * buildChars.
 */
package com.velmetia.obf.automaton;

import gnu.trove.TIntArrayList;

public class JavaIdentifierCharSet extends CharArraySet {

    private static final JavaIdentifierCharSet INSTANCE = new JavaIdentifierCharSet();

    /**
     * Protected constructor. To instance this class, use {@link #getInstance()}
     */
    protected JavaIdentifierCharSet() {
        ;
    }

    /**
     * Singleton
     * 
     * @return singleton instance.
     */
    public static JavaIdentifierCharSet getInstance() {
        return INSTANCE;
    }

    @Override
    protected char[] buildChars() {
        TIntArrayList chars = new TIntArrayList();
        // The upper bound is exclusive, so 256 is the last char tested. Chars below 32 are never
        // tested.
        for(int i = 32; i < 257; i++) {
            char ch = (char) i;
            if(Character.isJavaIdentifierPart(ch)) {
                chars.add(ch);
            }
        }
        // The Trove list stores ints, so each value is cast back into an exact-size char array.
        char[] output = new char[chars.size()];
        for (int i = 0; i < chars.size(); i++) {
            output[i] = (char) chars.getQuick(i);
        }
        return output;
    }
}
