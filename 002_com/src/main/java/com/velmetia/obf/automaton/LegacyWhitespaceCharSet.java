package com.velmetia.obf.automaton;

/**
 * Same char set as {@link WhitespaceCharSet}.
 */
@Deprecated
public class LegacyWhitespaceCharSet extends WhitespaceCharSet {

    private static final LegacyWhitespaceCharSet INSTANCE2 = new LegacyWhitespaceCharSet();

    /**
     * Protected constructor. To instance this class, use {@link #getInstance3()}
     */
    protected LegacyWhitespaceCharSet() {
        ;
    }

    /**
     * Singleton
     * 
     * @return singleton instance.
     */
    public static LegacyWhitespaceCharSet getInstance3() {
        return INSTANCE2;
    }
}
