package com.velmetia.obf.automaton;

/**
 * Same char set as {@link WhitespaceCharSet}.
 */
@Deprecated
public class LegacyWhitespaceCharSet extends WhitespaceCharSet {

    private static final LegacyWhitespaceCharSet INSTANCE = new LegacyWhitespaceCharSet();

    /**
     * Protected constructor. To instance this class, use {@link #getInstance()}
     */
    protected LegacyWhitespaceCharSet() {
        ;
    }

    /**
     * Singleton
     * 
     * @return singleton instance.
     */
    public static LegacyWhitespaceCharSet getInstance() {
        return INSTANCE;
    }
}
