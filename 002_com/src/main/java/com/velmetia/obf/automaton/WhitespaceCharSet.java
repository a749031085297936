/*
 * Shared whitespace char set that treats every char from 1 through 32 (space) as whitespace and
 * excludes char 0.
 */
package com.velmetia.obf.automaton;

/**
 * Singleton
 * 
 */
public class WhitespaceCharSet extends CharArraySet {

    private static final WhitespaceCharSet INSTANCE = new WhitespaceCharSet();

    /**
     * Protected constructor. To instance this class, use {@link #getInstance()}
     */
    protected WhitespaceCharSet() {
        
    }

    /**
     * Singleton
     * 
     * @return singleton instance.
     */
    public static WhitespaceCharSet getInstance() {
        return INSTANCE;
    }

    @Override
    protected char[] buildChars() {
        // Fills slots 0 through 31 with chars 1 through 32, so the array holds exactly 32 entries.
        char[] result = new char[32];
        for (char i = 1; i <= 32; i++) {
            result[i - 1] = i;
        }
        return result;
    }

    @Override
    public boolean matches(char ch) {
        // Tests the same range that buildChars lists: tab (9) matches, but '\0' and '!' (33) do
        // not.
        return ch <= ' ' && ch != 0;
    }

    @Override
    public String toString() {
        return "\\ws";
    }

}
