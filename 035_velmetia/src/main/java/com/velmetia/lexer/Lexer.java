/*
 * Turns characters read from a CharStream into Token objects, one per nextToken call. After
 * whitespace is skipped, nextTokenStart dispatches on the first character. Single-character tokens
 * finish at once, and the first letters of the four keywords enter the matchKeyword chain, which
 * narrows a bit mask of the keywords still possible. Everything else runs through runStateMachine,
 * a table-driven automaton that records the longest match. All of these share currentChar,
 * matchedKind and matchedPos, and nextToken then pushes surplus characters back before makeToken
 * builds the token from the literal table or the stream's text.
 */
package com.velmetia.lexer;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Per-token scan state lives in instance fields, so calls to nextToken on one instance must not
 * overlap.
 */
public class Lexer implements ParserConstants {
    public PrintStream debugStream = System.out;
    /**
     * Each is four 64-bit words, filled in the static blocks below and read only by inCharSetA and
     * inCharSetB.
     */
    static final long[] bitVec0;
    static final long[] bitVec1;
    static final long[] bitVec3;
    /**
     * Successor lists for the automaton, addressed by index ranges rather than by state. For
     * example, addStateSeries(7, 11) pushes entries 7 to 11, which are states 57, 58, 59, 62 and
     * 63.
     */
    static final int[] nextStates = {
            23, 24, 26, 40, 38, 37, 35, 57, 58, 59, 62, 63, 14, 16, 42, 43, 48, 49, 52, 53, 12, 8, 9, 12, 23, 24, 28, 26,
            34, 36, 44, 45, 12, 52, 53, 12, 25, 27, 29, 17, 18, 20, 32, 34, 39, 10, 11, 46, 47, 50, 51, 54, 55, };
    /**
     * Indexed by token kind. A non-null entry is the fixed image makeToken uses, and null means
     * the image is read from the stream. Entry 0 is the empty image of the end-of-input token, and
     * entries 18 to 21 are the four words the keyword chain recognises.
     */
    public static final String[] jjstrLiteralImages = {
            "", null, null, null, null, ":", ";", ".", ",", "\'", "\"", ">", "<", "=", "(", ")", "[", "]", "class", "true"
            , "false", "null", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, "+", "-", "#"
            , "~", null,
    };
    /**
     * Only one lexical state exists, which is why SwitchTo accepts 0 alone.
     */
    public static final String[] lexStateNames = {"DEFAULT",};
    /**
     * Bit n stands for kind n. nextToken returns a matched kind only when its bit is set;
     * otherwise it drops the match and scans again. One word suffices because every kind used in
     * this class is below 64.
     */
    static final long[] toTokenMask = {4384561823713L};
    static final long[] toSkipMask = {30L};

    public void setDebugStream(PrintStream ds) {
        debugStream = ds;
    }

    /**
     * Chooses where the automaton resumes once the keyword chain stops. The inputs are the index
     * of the last character the chain consumed and the mask of keywords still possible, with bit n
     * for kind n, so 3932160L (0x3C0000) covers kinds 18 to 21. When such a keyword was alive, the
     * prefix is recorded as kind 34 ending at that index and state 65 is returned; -1 means no
     * state applies.
     */
    private final int keywordStateAfterMask(int state, long kwMask) {
        switch (state) {
            case 0:
                if ((kwMask & 128L) != 0L)
                    return 8;
                // Example: a lone 't' that cannot continue leaves mask 0x80000, which lies in this
                // set. The 't' becomes kind 34 at index 0 and scanning resumes in state 65.
                if ((kwMask & 3932160L) != 0L) {
                    matchedKind = 34;
                    return 65;
                }
                if ((kwMask & 512L) != 0L)
                    return 14;
                if ((kwMask & 65536L) != 0L)
                    return 32;
                if ((kwMask & 1024L) != 0L)
                    return 66;
                return -1;
            case 1:
                // Two letters of a keyword followed by a mismatch are recorded as kind 34 ending
                // at index 1.
                if ((kwMask & 3932160L) != 0L) {
                    matchedKind = 34;
                    matchedPos = 1;
                    return 65;
                }
                return -1;
            case 2:
                if ((kwMask & 3932160L) != 0L) {
                    matchedKind = 34;
                    matchedPos = 2;
                    return 65;
                }
                return -1;
            case 3:
                if ((kwMask & 2621440L) != 0L) {
                    return 65;
                }
                if ((kwMask & 1310720L) != 0L) {
                    matchedKind = 34;
                    matchedPos = 3;
                    return 65;
                }
                return -1;
            default:
                return -1;
        }
    }

    /**
     * state is the index of the last character consumed, so the character held in currentChar sits
     * at state + 1. A -1 from keywordStateAfterMask matches no case in runStateMachine, so that
     * run ends after a single step.
     */
    private final int runAfterKeywordState(int state, long kwMask) {
        return runStateMachine(keywordStateAfterMask(state, kwMask), state + 1);
    }


    /**
     * Records a token whose last character is at startPos and returns how many characters were
     * read. nextToken compares that count with matchedPos to decide how much to push back.
     */
    private int setMatchAndAdvance(int startPos, int tokenKind) {
        matchedKind = tokenKind;
        matchedPos = startPos;
        return startPos + 1;
    }

    /**
     * Expects the token's first character in currentChar and returns the number of characters
     * read. Characters that only ever form a one-character token finish here without reading
     * further. The four that may begin something longer go to matchAndRun with a resume state, and
     * the first letters of the keywords enter the keyword chain with that keyword's bit.
     */
    private int nextTokenStart() {
        switch (currentChar) {
            case 58:
                return setMatchAndAdvance(0, 5);
            case 59:
                return setMatchAndAdvance(0, 6);
            case 40:
                return setMatchAndAdvance(0, 14);
            case 41:
                return setMatchAndAdvance(0, 15);
            case 91:
                // '[' alone is kind 16, but state 32 may extend it. If the next character leads
                // nowhere, the result is 2 with matchedPos 0, so nextToken backs up one character.
                return matchAndRun(0, 16, 32);
            case 93:
                return setMatchAndAdvance(0, 17);
            case 39:
                return matchAndRun(0, 9, 14);
            case 35:
                return setMatchAndAdvance(0, 39);
            case 34:
                return matchAndRun(0, 10, 66);
            case 46:
                return matchAndRun(0, 7, 8);
            case 44:
                return setMatchAndAdvance(0, 8);
            case 62:
                return setMatchAndAdvance(0, 11);
            case 60:
                return setMatchAndAdvance(0, 12);
            case 61:
                return setMatchAndAdvance(0, 13);
            case 43:
                return setMatchAndAdvance(0, 37);
            case 45:
                return setMatchAndAdvance(0, 38);
            case 126:
                return setMatchAndAdvance(0, 40);
            case 99:
                // 0x40000L is bit 18, the kind whose literal is "class"; the next three masks are
                // bits 19, 20 and 21.
                return matchKeywordStart(0x40000L);
            case 116:
                return matchKeywordStart(0x80000L);
            case 102:
                return matchKeywordStart(0x100000L);
            case 110:
                return matchKeywordStart(0x200000L);
            default:
                // Every other first character starts the automaton in state 0 at index 0.
                return runStateMachine(0, 0);
        }
    }


    /**
     * Reads the character at index 1 and narrows to the keywords that have that letter there. If
     * the stream ends instead, keywordStateAfterMask is called only to record the one-letter
     * prefix as kind 34, and 1 character has been read.
     */
    private int matchKeywordStart(long kwMask) {

        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            keywordStateAfterMask(0, kwMask);
            return 1;
        }
        switch (currentChar) {
            case 97:
                return matchKeywordSecond(kwMask, 0x100000L);
            case 108:
                return matchKeywordSecond(kwMask, 0x40000L);
            case 117:
                return matchKeywordSecond(kwMask, 0x200000L);
            case 114:
                return matchKeywordSecond(kwMask, 0x80000L);
            default:
                // A letter no keyword has at index 1 leaves the mask as it was. The character goes
                // to the automaton, which resumes after index 0.
                return runAfterKeywordState(0, kwMask);
        }
    }


    /**
     * prevKwMask holds the keywords alive after index 0, and kwMask those whose letter at index 1
     * is the one just read; their intersection survives. Example: 'f' then 'a' keeps 0x100000. 't'
     * then 'a' gives 0, so the 'a' goes to the automaton with the old mask at index 0.
     */
    private int matchKeywordSecond(long prevKwMask, long kwMask) {


        long curKwMask;

        if ((curKwMask = kwMask & prevKwMask) == 0L)
            return runAfterKeywordState(0, prevKwMask);
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            // If input ends after two letters, they are recorded as kind 34 ending at index 1, and
            // two characters have been read.
            keywordStateAfterMask(1, curKwMask);
            return 2;
        }
        switch (currentChar) {
            case 97:
                return matchKeywordThird(curKwMask, 0x40000L);
            case 108:
                // 0x300000 is kinds 20 and 21, both of which have 'l' at index 2.
                return matchKeywordThird(curKwMask, 0x300000L);
            case 117:
                return matchKeywordThird(curKwMask, 0x80000L);
            default:
                return runAfterKeywordState(1, curKwMask);
        }
    }


    /**
     * Narrows on the letter at index 2, then reads index 3. 'e' and 'l' complete a four-letter
     * keyword when its bit survives; the word is recorded at index 3 and state 65 may extend it.
     * Example: "nul" then 'x' keeps 0x200000 and reaches the final fallback, so "nul" is kind 34
     * at index 2 and 'x' is handled from state 65.
     */
    private int matchKeywordThird(long prevKwMask, long kwMask) {


        long curKwMask;

        if ((curKwMask = kwMask & prevKwMask) == 0L)
            return runAfterKeywordState(1, prevKwMask);
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            keywordStateAfterMask(2, curKwMask);
            return 3;
        }
        switch (currentChar) {
            case 115:
                return matchKeywordFourth(curKwMask, 0x140000L);
            case 101:
                // The bit test stops 'e' from ending a word it does not belong to. "fale" keeps
                // only 0x100000 here, so it breaks out to the fallback.
                if ((curKwMask & 0x80000L) != 0L)
                    return matchAndRun(3, 19, 65);
                break;
            case 108:
                if ((curKwMask & 0x200000L) != 0L)
                    return matchAndRun(3, 21, 65);
                break;
            default:
                break;
        }
        return runAfterKeywordState(2, curKwMask);
    }


    /**
     * Last narrowing, for the letter at index 3, where only kinds 18 and 20 remain possible.
     * Reading index 4 either completes one of them or hands the character to the automaton after
     * index 3.
     */
    private int matchKeywordFourth(long prevKwMask, long kwMask) {


        long curKwMask;

        if ((curKwMask = kwMask & prevKwMask) == 0L)
            return runAfterKeywordState(2, prevKwMask);
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            keywordStateAfterMask(3, curKwMask);
            return 4;
        }
        switch (currentChar) {
            case 101:
                // 'e' completes only kind 20, so a mask without that bit falls through to the
                // automaton.
                if ((curKwMask & 0x100000L) != 0L)
                    return matchAndRun(4, 20, 65);
                break;
            case 115:
                if ((curKwMask & 0x40000L) != 0L)
                    return matchAndRun(4, 18, 65);
                break;
            default:
                break;
        }
        return runAfterKeywordState(3, curKwMask);
    }

    /**
     * Records tokenKind ending at endPos, then tries to extend it by reading one more character.
     * Unless the stream ends, the automaton runs from nextState at endPos + 1 and replaces the
     * match only if it finds a longer one. Either way the result is the number of characters read.
     */
    private int matchAndRun(int endPos, int tokenKind, int nextState) {
        matchedKind = tokenKind;
        matchedPos = endPos;
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            return endPos + 1;
        }
        return runStateMachine(nextState, endPos + 1);
    }

    // Runs the NFA from the given state, recording the longest match in matchedKind/matchedPos.
    private int runStateMachine(int fromState, int fromPos) {


        // startPos is where the current round's states end in stateStack, either 0 or 65. The
        // stack is split into two halves of 65: one holds the states being read this round, and
        // the other collects those for the next round.
        int startPos = 0;
        // Lowest kind accepted at this character. Each accepting case lowers it only when its own
        // kind is smaller, so when several tokens end at the same place the smallest kind number
        // wins.
        int curKind = Integer.MAX_VALUE;


        // The next round writes from 65 upward, while this round's single state sits at index 0.
        newStateCount = 65;
        int activeStateCount = 1;
        stateStack[0] = fromState;

        do {
            // round stamps each state addState pushes, so duplicates within one round are skipped.
            // Just before the counter would overflow, every stamp is cleared and counting restarts
            // near Integer.MIN_VALUE.
            if (++round == Integer.MAX_VALUE)
                clearStateRounds();
            // Characters below 64 use their own code as the bit position (1L << c). Each case
            // tests that bit against its mask and pushes the successor states the character leads
            // to.
            if (currentChar < '@') {
                long oneBit = 1L << currentChar;
                do {
                    // States are popped from the top of this round's half until it is empty, and
                    // their successors go to the other half.
                    switch (stateStack[--activeStateCount]) {
                        case 65:
                            if ((0x3ff000000000000L & oneBit) != 0L)
                                addStatePair(62, 63);
                            else if (currentChar == ':')
                                stateStack[newStateCount++] = 64;
                            if ((0x3ff000000000000L & oneBit) != 0L)
                                addStatePair(58, 59);
                            else if (currentChar == ':')
                                stateStack[newStateCount++] = 60;
                            if ((0x3ff000000000000L & oneBit) != 0L) {
                                if (curKind > 34)
                                    curKind = 34;
                                addState(57);
                            }
                            break;
                        case 0:
                            if ((0x3ff000000000000L & oneBit) != 0L) {
                                if (curKind > 34)
                                    curKind = 34;
                                addStateSeries(7, 11);
                            }
                            else if (currentChar == 34)
                                addStateSeries(0, 2);
                            else if (currentChar == 39)
                                addStateRange(12, 13);
                            else if (currentChar == 46)
                                addState(8);
                            if ((0x3ff000000000000L & oneBit) != 0L)
                                addStateSeries(14, 20);
                            if ((0x3fe000000000000L & oneBit) != 0L) {
                                if (curKind > 26)
                                    curKind = 26;
                                addState(1);
                            }
                            else if (currentChar == 48)
                                stateStack[newStateCount++] = 3;
                            if (currentChar == 48) {
                                if (curKind > 26)
                                    curKind = 26;
                            }
                            break;
                        case 56:
                            if ((0x3ff000000000000L & oneBit) == 0L)
                                break;
                            if (curKind > 34)
                                curKind = 34;
                            addStateSeries(7, 11);
                            break;
                        case 58:
                            if ((0x3ff000000000000L & oneBit) != 0L)
                                addStatePair(58, 59);
                            break;
                        case 47:
                            if ((0x3ff000000000000L & oneBit) == 0L)
                                break;
                            if (curKind > 28)
                                curKind = 28;
                            addStatePair(47, 12);
                            break;
                        case 51:
                            if ((0x3ff000000000000L & oneBit) == 0L)
                                break;
                            if (curKind > 28)
                                curKind = 28;
                            addStatePair(51, 12);
                            break;
                        case 55:
                            if ((0x3ff000000000000L & oneBit) != 0L)
                                addStatePair(55, 12);
                            break;
                        case 15:
                            if (currentChar == 39 && curKind > 30)
                                curKind = 30;
                            break;
                        case 46:
                            if ((0x280000000000L & oneBit) != 0L)
                                addState(47);
                            break;
                        case 50:
                            if ((0x280000000000L & oneBit) != 0L)
                                addState(51);
                            break;
                        case 54:
                            if ((0x280000000000L & oneBit) != 0L)
                                addState(55);
                            break;
                        case 61:
                            if ((0x3ff000000000000L & oneBit) == 0L)
                                break;
                            if (curKind > 35)
                                curKind = 35;
                            addStatePair(59, 61);
                            break;
                        case 59:
                            if (currentChar == ':')
                                stateStack[newStateCount++] = 60;
                            break;
                        case 60:
                            if (currentChar == ':')
                                addState(61);
                            break;
                        case 10:
                            if ((0x280000000000L & oneBit) != 0L)
                                addState(11);
                            break;
                        case 11:
                            if ((0x3ff000000000000L & oneBit) == 0L)
                                break;
                            if (curKind > 28)
                                curKind = 28;
                            addStatePair(11, 12);
                            break;
                        case 39:
                            if ((0x3fe000000000000L & oneBit) != 0L)
                                addStateSeries(3, 6);
                            break;
                        case 37:
                            if ((0x3ff000000000000L & oneBit) != 0L)
                                addStatePair(37, 35);
                            break;
                        case 44:
                            if ((0x3ff000000000000L & oneBit) == 0L)
                                break;
                            if (curKind > 28)
                                curKind = 28;
                            addStateSeries(30, 32);
                            break;
                        case 52:
                            if ((0x3ff000000000000L & oneBit) != 0L)
                                addStateSeries(33, 35);
                            break;
                        case 40:
                            if ((0x3ff000000000000L & oneBit) != 0L)
                                addStatePair(40, 38);
                            break;
                        case 43:
                            if (currentChar != 46)
                                break;
                            if (curKind > 28)
                                curKind = 28;
                            addStateSeries(30, 32);
                            break;
                        case 1:
                            if ((0x3ff000000000000L & oneBit) == 0L)
                                break;
                            if (curKind > 26)
                                curKind = 26;
                            addState(1);
                            break;
                        case 42:
                            if ((0x3ff000000000000L & oneBit) != 0L)
                                addStatePair(42, 43);
                            break;
                        case 38:
                            if (currentChar == 46)
                                stateStack[newStateCount++] = 33;
                            break;
                        case 6:
                            if (currentChar == 48)
                                stateStack[newStateCount++] = 3;
                            break;
                        case 2:
                            if (currentChar == 48 && curKind > 26)
                                curKind = 26;
                            break;
                        case 36:
                            if ((0x3fe000000000000L & oneBit) != 0L)
                                addStatePair(37, 35);
                            break;
                        case 4:
                            if ((0x3ff000000000000L & oneBit) == 0L)
                                break;
                            if (curKind > 27)
                                curKind = 27;
                            addState(5);
                            break;
                        case 7:
                            if (currentChar == 46)
                                addState(8);
                            break;
                        case 33:
                            if (currentChar == 46)
                                addStateRange(28, 29);
                            break;
                        case 48:
                            if ((0x3ff000000000000L & oneBit) != 0L)
                                addStatePair(48, 49);
                            break;
                        case 5:
                            if ((0x3ff000000000000L & oneBit) == 0L)
                                break;
                            if (curKind > 27)
                                curKind = 27;
                            addState(5);
                            break;
                        case 8:
                            if ((0x3ff000000000000L & oneBit) == 0L)
                                break;
                            if (curKind > 28)
                                curKind = 28;
                            addStateSeries(21, 23);
                            break;
                        case 14:
                            if ((~0x8000002400L & oneBit) != 0L)
                                addState(15);
                            break;
                        case 66:
                            if ((~0x400002400L & oneBit) != 0L)
                                addStateSeries(0, 2);
                            else if (currentChar == 34) {
                                if (curKind > 31)
                                    curKind = 31;
                            }
                            break;
                        case 29:
                            if ((0xf000000000000L & oneBit) != 0L)
                                stateStack[newStateCount++] = 30;
                            break;
                        case 34:
                            if ((0x1040000000000L & oneBit) != 0L)
                                addState(35);
                            break;
                        case 22:
                            if (currentChar == 34)
                                addStateSeries(0, 2);
                            break;
                        case 17:
                            if ((0x8400000000L & oneBit) != 0L)
                                addState(15);
                            break;
                        case 18:
                            if ((0xff000000000000L & oneBit) != 0L)
                                addStatePair(19, 15);
                            break;
                        case 19:
                            if ((0xff000000000000L & oneBit) != 0L)
                                addState(15);
                            break;
                        case 30:
                            if ((0xff000000000000L & oneBit) != 0L)
                                addState(28);
                            break;
                        case 41:
                            if ((0x3ff000000000000L & oneBit) != 0L)
                                addStateSeries(14, 20);
                            break;
                        case 26:
                            if (currentChar == 34) {
                                if (curKind > 31)
                                    curKind = 31;
                            }
                            break;
                        case 25:
                            if ((0x8400000000L & oneBit) != 0L)
                                addStateSeries(0, 2);
                            break;
                        case 64:
                            if (currentChar != 58)
                                break;
                            if (curKind > 36)
                                curKind = 36;
                            addState(62);
                            break;
                        case 23:
                            if ((~0x400002400L & oneBit) != 0L)
                                addStateSeries(0, 2);
                            break;
                        case 63:
                            if (currentChar == 58)
                                stateStack[newStateCount++] = 64;
                            break;
                        case 32:
                            if ((0x3fe000000000000L & oneBit) != 0L)
                                addStateSeries(3, 6);
                            else if ((0x1040000000000L & oneBit) != 0L)
                                addState(35);
                            if (currentChar == 48)
                                addState(38);
                            break;
                        case 27:
                            if ((0xff000000000000L & oneBit) != 0L)
                                addStateSeries(24, 27);
                            break;
                        case 21:
                            if ((0xff000000000000L & oneBit) != 0L)
                                addState(19);
                            break;
                        case 13:
                            if (currentChar == 39)
                                addStateRange(12, 13);
                            break;
                        case 28:
                            if ((0xff000000000000L & oneBit) != 0L)
                                addStateSeries(0, 2);
                            break;
                        case 62:
                            if ((0x3ff000000000000L & oneBit) != 0L)
                                addStatePair(62, 63);
                            break;
                        case 57:
                            if ((0x3ff000000000000L & oneBit) == 0L)
                                break;
                            if (curKind > 34)
                                curKind = 34;
                            addState(57);
                            break;
                        case 20:
                            if ((0xf000000000000L & oneBit) != 0L)
                                stateStack[newStateCount++] = 21;
                            break;
                    }
                } while (activeStateCount != startPos);
            } else if (currentChar < 128) {
                // From 64 to 127 the bit position is c & 63, so the masks in this branch form a
                // separate bit set for that half of the range.
                long dualBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--activeStateCount]) {
                        case 61:
                            if ((0x7fffffe87fffffeL & dualBit) == 0L)
                                break;
                            if (curKind > 35)
                                curKind = 35;
                            addStatePair(59, 61);
                            break;
                        case 62:
                            if ((0x7fffffe87fffffeL & dualBit) != 0L)
                                addStatePair(62, 63);
                            break;
                        case 53:
                            if ((0x2000000020L & dualBit) != 0L)
                                addStateRange(51, 52);
                            break;
                        case 24:
                            if (currentChar == 92)
                                addStateRange(36, 38);
                            break;
                        case 16:
                            if (currentChar == 92)
                                addStateRange(39, 41);
                            break;
                        case 25:
                            if ((0x14404410000000L & dualBit) != 0L)
                                addStateSeries(0, 2);
                            break;
                        case 17:
                            if ((0x14404410000000L & dualBit) != 0L)
                                addState(15);
                            break;
                        case 9:
                            if ((0x2000000020L & dualBit) != 0L)
                                addStateRange(45, 46);
                            break;
                        case 58:
                            if ((0x7fffffe87fffffeL & dualBit) != 0L)
                                addStatePair(58, 59);
                            break;
                        case 0:
                            if ((0x7fffffe87fffffeL & dualBit) != 0L) {
                                if (curKind > 34)
                                    curKind = 34;
                                addStateSeries(7, 11);
                            }
                            else if (currentChar == 91)
                                addStateRange(42, 44);
                            break;
                        case 49:
                            if ((0x2000000020L & dualBit) != 0L)
                                addStateRange(49, 50);
                            break;
                        case 31:
                            if (currentChar == 91)
                                addStateRange(42, 44);
                            break;
                        case 57:
                            if ((0x7fffffe87fffffeL & dualBit) == 0L)
                                break;
                            if (curKind > 34)
                                curKind = 34;
                            addState(57);
                            break;
                        case 65:
                            if ((0x7fffffe87fffffeL & dualBit) != 0L)
                                addStatePair(62, 63);
                            if ((0x7fffffe87fffffeL & dualBit) != 0L)
                                addStatePair(58, 59);
                            if ((0x7fffffe87fffffeL & dualBit) != 0L) {
                                if (curKind > 34)
                                    curKind = 34;
                                addState(57);
                            }
                            break;
                        case 34:
                            if (currentChar == 110)
                                stateStack[newStateCount++] = 35;
                            break;
                        case 3:
                            if (currentChar == 120)
                                stateStack[newStateCount++] = 4;
                            break;
                        case 4:
                        case 5:
                            if ((0x7e0000007eL & dualBit) == 0L)
                                break;
                            if (curKind > 27)
                                curKind = 27;
                            addState(5);
                            break;
                        case 12:
                            if ((0x5000000050L & dualBit) != 0L && curKind > 28)
                                curKind = 28;
                            break;
                        case 66:
                            if ((~0x10000000L & dualBit) != 0L)
                                addStateSeries(0, 2);
                            else if (currentChar == 92)
                                addStateRange(36, 38);
                            break;
                        case 23:
                            if ((~0x10000000L & dualBit) != 0L)
                                addStateSeries(0, 2);
                            break;
                        case 45:
                            if ((0x2000000020L & dualBit) != 0L)
                                addStateRange(47, 48);
                            break;
                        case 14:
                            if ((~0x10000000L & dualBit) != 0L)
                                addState(15);
                            else if (currentChar == 92)
                                addStateRange(39, 41);
                            break;
                        case 32:
                            if (currentChar == 110)
                                stateStack[newStateCount++] = 35;
                            break;
                        case 56:
                            if ((0x7fffffe87fffffeL & dualBit) == 0L)
                                break;
                            if (curKind > 34)
                                curKind = 34;
                            addStateSeries(7, 11);
                            break;
                        case 35:
                            if (currentChar == 93 && curKind > 41)
                                curKind = 41;
                            break;
                    }
                } while (activeStateCount != startPos);
            } else {
                // Characters from 128 up are split into a high byte plus a word index and bit for
                // each byte, which inCharSetA and inCharSetB look up. Example: 0x4E2D gives hiByte
                // 78, hiMask 1 and hiBit 1L << 14.
                int hiByte = currentChar >> 8;
                int hiMask = hiByte >> 6;
                long hiBit = 1L << (hiByte & 63);
                // Word index of the low byte within a 256-bit set: for 0xE9, 233 >> 6 is 3.
                int lowByte = (currentChar & 255) >> 6;
                long lowBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--activeStateCount]) {
                        case 61:
                            if (!inCharSetB(hiByte, hiMask, lowByte, hiBit, lowBit))
                                break;
                            if (curKind > 35)
                                curKind = 35;
                            addStatePair(59, 61);
                            break;
                        case 14:
                            if (inCharSetA(hiByte, hiMask, lowByte, hiBit, lowBit))
                                stateStack[newStateCount++] = 15;
                            break;
                        case 62:
                            if (inCharSetB(hiByte, hiMask, lowByte, hiBit, lowBit))
                                addStatePair(62, 63);
                            break;
                        case 0:
                            if (!inCharSetB(hiByte, hiMask, lowByte, hiBit, lowBit))
                                break;
                            if (curKind > 34)
                                curKind = 34;
                            addStateSeries(7, 11);
                            break;
                        case 58:
                            if (inCharSetB(hiByte, hiMask, lowByte, hiBit, lowBit))
                                addStatePair(58, 59);
                            break;
                        case 23:
                        case 66:
                            if (inCharSetA(hiByte, hiMask, lowByte, hiBit, lowBit))
                                addStateSeries(0, 2);
                            break;
                        case 57:
                            if (!inCharSetB(hiByte, hiMask, lowByte, hiBit, lowBit))
                                break;
                            if (curKind > 34)
                                curKind = 34;
                            addState(57);
                            break;
                        case 65:
                            if (inCharSetB(hiByte, hiMask, lowByte, hiBit, lowBit)) {
                                if (curKind > 34)
                                    curKind = 34;
                                addState(57);
                            }
                            if (inCharSetB(hiByte, hiMask, lowByte, hiBit, lowBit))
                                addStatePair(58, 59);
                            if (inCharSetB(hiByte, hiMask, lowByte, hiBit, lowBit))
                                addStatePair(62, 63);
                            break;
                    }
                } while (activeStateCount != startPos);
            }
            // Some state accepted this character, so the match now ends at fromPos. Later
            // characters can only move it forward, so the last match recorded is the longest.
            if (curKind != Integer.MAX_VALUE) {
                matchedKind = curKind;
                matchedPos = fromPos;
                curKind = Integer.MAX_VALUE;
            }
            ++fromPos;
            // Swaps the halves and flips startPos between 0 and 65. Example: a first round that
            // pushes states at 65 and 66 leaves activeStateCount 67, newStateCount 0 and startPos
            // 65. Had nothing been pushed, activeStateCount would equal startPos at 65 and the run
            // would end.
            if ((activeStateCount = newStateCount) == (startPos = 65 - (newStateCount = startPos)))
                return fromPos;
            // A further character is read only while states remain. At end of input the count so
            // far is returned, and nextToken uses whatever match was recorded.
            try {
                currentChar = charStream.readChar();
            } catch (IOException e) {
                return fromPos;
            }
        } while (true);
    }

    static {
        // Words 2 and 3 cover low-byte values 128 to 255, so for high byte 0 inCharSetA accepts
        // that whole range.
        long[] result = new long[4];
        result[2] = -1L;
        result[3] = -1L;
        bitVec0 = result;
    }

    static {
        // Word 0 leaves out bit 0, block 0, which inCharSetA and inCharSetB handle on their own.
        // Every other block is fully set.
        long[] result = new long[4];
        result[0] = -2L;
        result[1] = -1L;
        result[2] = -1L;
        result[3] = -1L;
        bitVec1 = result;
    }

    static {
        // Only word 3 is set, so for high byte 0 inCharSetB accepts 192 to 255 and rejects 128 to
        // 191.
        long[] result = new long[4];
        result[3] = -1L;
        bitVec3 = result;
    }

    /**
     * Characters 128 to 255, and every character in blocks 1 and above, are in this set.
     */
    private static final boolean inCharSetA(int hiByte, int hiMask, int lowByte, long hiBit, long lowBit) {
        // High byte 0 is looked up by the low byte's word and bit. Any other high byte is looked
        // up by its own word and bit in bitVec1.
        switch (hiByte) {
            case 0:
                if ((bitVec0[lowByte] & lowBit) != 0L)
                    return true;
                return false;
            default:
                if ((bitVec1[hiMask] & hiBit) != 0L)
                    return true;
                return false;
        }
    }

    /**
     * Does the same lookup as inCharSetA, but uses bitVec3 for high byte 0. 0xE9 lands in word 3
     * and is accepted, while 0xA0 lands in word 2 and is not. Every high byte from 1 upward is
     * accepted through bitVec1.
     */
    private static final boolean inCharSetB(int hiByte, int hiMask, int lowByte, long hiBit, long lowBit) {
        switch (hiByte) {
            case 0:
                if ((bitVec3[lowByte] & lowBit) != 0L)
                    return true;
                return false;
            default:
                if ((bitVec1[hiMask] & hiBit) != 0L)
                    return true;
                return false;
        }
    }

    /**
     * Builds a Token for matchedKind, taking the begin and end line and column from the stream. It
     * is called after nextToken has pushed back any lookahead.
     */
    protected Token makeToken() {
        String im = jjstrLiteralImages[matchedKind];
        // Null marks kinds whose text varies, so the stream supplies the image.
        if (im == null)
            im = charStream.GetImage();
        int bl = charStream.getBeginLine();
        int bc = charStream.getBeginColumn();
        int el = charStream.getEndLine();
        int ec = charStream.getEndColumn();
        Token t = Token.newToken(matchedKind, im);
        t.beginLine = bl;
        t.endLine = el;
        t.beginColumn = bc;
        t.endColumn = ec;
        return t;
    }


    /**
     * Stays 0, since SwitchTo accepts nothing else; it is passed to LexException when scanning
     * fails.
     */
    int curLexState = 0;
    int defaultLexState = 0;
    /**
     * Fill index in stateStack for the next round's states.
     */
    int newStateCount;
    /**
     * Current round number, compared against the entries of stateRound.
     */
    int round;
    /**
     * matchedPos is the index, counted from the token's first character, of the last character of
     * the best match so far. matchedKind is that match's kind, and Integer.MAX_VALUE there means
     * nothing has matched yet.
     */
    int matchedPos;
    int matchedKind;

    /**
     * Loops until it finds a kind with a bit in toTokenMask, dropping any other kind and scanning
     * again from the next character. An IOException from BeginToken reaches the outer catch and
     * yields the end-of-input token. If no kind matches at all, a LexException is thrown.
     */
    public Token nextToken() {

        try {
            for (; ; ) {
                currentChar = charStream.BeginToken();
                try {
                    charStream.backup(0);
                    // skip space, tab, newline and carriage return
                    while (currentChar <= 32 && (0x100002600L & (1L << currentChar)) != 0L)
                        currentChar = charStream.BeginToken();
                } catch (IOException e1) {
                    // An IOException while skipping restarts the loop, so the next BeginToken call
                    // decides whether input has ended.
                    continue;
                }
                // Reset before every token, because nextTokenStart only records the matches it
                // finds and the check below treats MAX_VALUE as none.
                matchedKind = Integer.MAX_VALUE;
                matchedPos = 0;
                int startPos = nextTokenStart();
                if (matchedKind != Integer.MAX_VALUE) {
                    // startPos counts the characters read and matchedPos + 1 is the match length,
                    // so the difference is lookahead to return. Example: '[' followed by a
                    // character that leads nowhere gives startPos 2 and matchedPos 0, so one
                    // character is pushed back.
                    if ((matchedPos + 1) < startPos) {
                        charStream.backup(startPos - matchedPos - 1);
                    }
                    // Looks up word matchedKind >> 6 and bit matchedKind & 63; kind 41, for
                    // instance, reads bit 41 of word 0.
                    if ((toTokenMask[matchedKind >> 6] & (1L << (matchedKind & 63))) != 0L) {
                        return makeToken();
                    }
                    continue;
                }

                // No kind matched, so the error is reported from the stream's end position.
                int errLine = charStream.getEndLine();
                int errCol = charStream.getEndColumn();
                String errWith = null;
                boolean hitEOF2 = false;
                // Reads one character ahead only to learn whether the input ends here.
                try {
                    charStream.readChar();
                    charStream.backup(1);
                } catch (IOException e2) {
                    hitEOF2 = true;
                    // At end of input the error column moves one past the last character, or to
                    // column 0 of the next line after a line feed or carriage return. errWith is
                    // empty when at most one character was read.
                    errWith = startPos <= 1 ? "" : charStream.GetImage();
                    if (currentChar == 10 || currentChar == 13) {
                        ++errLine;
                        errCol = 0;
                    } else
                        ++errCol;
                }
                if (!hitEOF2) {
                    charStream.backup(1);
                    errWith = startPos <= 1 ? "" : charStream.GetImage();
                }
                // hitEOF2 tells LexException whether the unmatched text ran into end of input.
                throw new LexException(hitEOF2, curLexState, errLine, errCol,
                        errWith, currentChar, 0);
            }

        } catch (IOException e) {
        }
        // End-of-input token: kind 0, whose literal image is the empty string, so makeToken reads
        // no text from the stream.
        matchedKind = 0;
        matchedPos = -1;
        return makeToken();
    }


    /**
     * Pushes a state into the next round's half unless stateRound shows it was already pushed this
     * round, and stamps it with the current round.
     */
    private void addState(int state) {
        if (stateRound[state] != round) {
            stateStack[newStateCount++] = state;
            stateRound[state] = round;
        }
    }

    /**
     * Pushes nextStates[begin] through nextStates[last] inclusive without checking stateRound, so
     * a state already added this round can be pushed again. Example: addStateRange(12, 13) pushes
     * states 14 and 16.
     */
    private void addStateRange(int begin, int last) {
        do {
            stateStack[newStateCount++] = nextStates[begin];
        } while (begin++ != last);
    }

    private void addStatePair(int s1, int s2) {
        addState(s1);
        addState(s2);
    }

    /**
     * Covers an inclusive range of nextStates with the per-round duplicate check; the do-while
     * always handles nextStates[begin].
     */
    private void addStateSeries(int begin, int last) {
        do {
            addState(nextStates[begin]);
        } while (begin++ != last);
    }

    /**
     * Leaves stateRound and round at their zero defaults. The first runStateMachine call raises
     * round to 1, so no state counts as already added.
     */
    public Lexer(CharStream cs) {
        charStream = cs;
    }

    /**
     * Resets, then switches state, so an invalid lexState throws only after the stream has been
     * stored.
     */
    public Lexer(CharStream cs, int lexState) {
        reset(cs);
        SwitchTo(lexState);
    }

    /**
     * Prepares for a new stream: the lexical state returns to the default, the counters are
     * cleared and every round stamp is reset.
     */
    public void reset(CharStream cs) {
        curLexState = defaultLexState;
        newStateCount = matchedPos = 0;
        charStream = cs;
        clearStateRounds();
    }

    /**
     * Sets round to -Integer.MAX_VALUE, one above Integer.MIN_VALUE, and stamps every state with
     * Integer.MIN_VALUE, so no stamp can equal a later round number.
     */
    private void clearStateRounds() {
        round = -Integer.MAX_VALUE;
        int i = 65;
        while (i-- > 0)
            stateRound[i] = Integer.MIN_VALUE;
    }

    public void resetInState(CharStream cs, int lexState) {
        reset(cs);
        SwitchTo(lexState);
    }

    /**
     * Source of characters and token positions, set by the constructors and by reset.
     */
    protected CharStream charStream;

    /**
     * Only 0 is a valid state; any other value throws LexException with code 2 and leaves
     * curLexState unchanged.
     */
    public void SwitchTo(int lexState) {
        if (lexState >= 1 || lexState < 0)
            throw new LexException("Error: Ignoring invalid lexical state : " + lexState
                    + ". State unchanged.", 2);
        else
            curLexState = lexState;
    }

    /**
     * Round in which addState last pushed each state, indexed by state number.
     */
    private final int[] stateRound = new int[65];
    /**
     * Two halves of 65 slots, indices 0 to 64 and 65 to 129, which runStateMachine uses in turn as
     * the current and next state sets.
     */
    private final int[] stateStack = new int[130];
    /**
     * Last character read. nextTokenStart, the keyword chain and runStateMachine all share it, and
     * each one reads the next character into it before handing over.
     */
    protected char currentChar;
}
