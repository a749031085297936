/*
 * Turns the characters of a CharStream into Tokens, one per getNextToken call. Each call skips
 * whitespace, then moveStringLiteralDfa0 and the moveStringLiteralDfa1 to moveStringLiteralDfa4
 * chain match fixed literal images one character at a time. They hand off to runNfa when the input
 * leaves every literal or when a matched literal could keep growing. All matchers report through
 * the shared fields matchedKind, matchedPos and curChar and return how many characters they read,
 * so getNextToken can push back whatever lies past the longest match. runNfa tracks a set of
 * states in the two halves of nextStates, with stateRounds and round stopping a state from being
 * queued twice for one character.
 */
package com.velmetia.lexer;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Has a single lexical state: lexStateNames has one entry and SwitchTo rejects every number but 0.
 * Every call rewrites curChar, matchedKind, matchedPos and the state buffers, so each token scan
 * needs the instance to itself.
 */
public class GeneratedTokenManager implements TokenManager

{
    /**
     * Debug output.
     */
    public PrintStream debugStream = System.out;

    /**
     * Set debug output.
     */
    public void setDebugStream(PrintStream printStream)
    {
        this.debugStream = printStream;
    }

    /**
     * Returns the NFA start state for a partially matched string literal,
     * or -1 if there is none.
     */
    private final int stopStringLiteralDfa(int pos, long active)
    {
        // Bit n of active stands for literal kind n. For example 0x40000 is bit 18, and
        // moveStringLiteralDfa4 emits kind 18 only while that bit survives. pos is the index of
        // the last character the literal chain accepted. When a keyword prefix is still pending,
        // the prefix so far is recorded as kind 35 and NFA state 57 is returned so the NFA can
        // keep extending it.
        switch (pos)
        {
        case 0:
            if ((active & 0x80L) != 0L) return 8;
            if ((active & 0x200L) != 0L) return 14;
            if ((active & 0x3c0000L) != 0L) {
                // matchedPos is not set here; it keeps the 0 that getNextToken stored before
                // matching began.
                matchedKind = 35;
                return 57;
            }
            if ((active & 0x400L) != 0L) return 58;
            return -1;

        case 1:
            if ((active & 0x3c0000L) != 0L) {
                matchedKind = 35;
                matchedPos = 1;
                return 57;
            }
            return -1;

        case 2:
            if ((active & 0x3c0000L) != 0L) {
                matchedKind = 35;
                matchedPos = 2;
                return 57;
            }
            return -1;

        case 3:
            // At index 3 the five-letter candidates are still incomplete, so the four letters read
            // so far become a kind 35 match at position 3.
            if ((active & 0x140000L) != 0L) {
                matchedKind = 35;
                matchedPos = 3;
                return 57;
            }
            // Returns state 57 without touching matchedKind, so a literal already recorded at this
            // position stays unless the NFA finds something longer.
            if ((active & 0x280000L) != 0L) return 57;
            return -1;
        default:
            return -1;
        }
    }

    /**
     * Continues matching with the NFA from the state the string literal
     * DFA reached at the given position.
     * @return the position after the longest match.
     */
    private final int startNfa(int pos, long active)
    {
        // curChar already holds the character that broke the literal, at index pos + 1, so the NFA
        // consumes it first. If stopStringLiteralDfa gives -1, no state matches and runNfa just
        // returns pos + 2, the count of characters read. Example: 'c' then '(' gives startNfa(0,
        // 0x40000), which records kind 35 at 0, and the NFA then starts from state 57 on the '('.
        return runNfa(stopStringLiteralDfa(pos, active), pos + 1);
    }

    /**
     * For a token that is always exactly one character: records it and reports pos + 1 characters
     * read, without reading ahead.
     */
    private int recordMatch(int pos, int kind)
    {
        matchedKind = kind;
        matchedPos = pos;
        return pos + 1;
    }

    /**
     * Matches single-character tokens and keyword prefixes at the start of a token.
     */
    private int moveStringLiteralDfa0()
    {
        // Character codes are compared as Java char values, for example 40 is '(' and 99 is 'c'.
        // The kind for each code can be checked against jjstrLiteralImages: kind 14 maps to "(".
        switch (curChar)
        {
        case 34:
            // Records the single-character literal, kind 10 (image "\"" in jjstrLiteralImages),
            // then lets the NFA from state 58 try for a longer match. A longer match found there
            // replaces kind 10.
            return matchAndRunNfa(0, 10, 58);

        case 35:
            return recordMatch(0, 40);

        case 39:
            return matchAndRunNfa(0, 9, 14);

        case 40:
            return recordMatch(0, 14);

        case 41:
            return recordMatch(0, 15);

        case 43:
            return recordMatch(0, 38);

        case 44:
            return recordMatch(0, 8);

        case 45:
            return recordMatch(0, 39);

        case 46:
            return matchAndRunNfa(0, 7, 8);

        case 58:
            return recordMatch(0, 5);

        case 59:
            return recordMatch(0, 6);

        case 60:
            return recordMatch(0, 12);

        case 61:
            return recordMatch(0, 13);

        case 62:
            return recordMatch(0, 11);

        case 91:
            return recordMatch(0, 16);

        case 93:
            return recordMatch(0, 17);

        case 99:
            // Starts a keyword chain. The mask holds the bit of every literal kind that begins
            // with this letter, here only bit 18, the kind whose image is "class".
            return moveStringLiteralDfa1(0x40000L);

        case 102:
            return moveStringLiteralDfa1(0x100000L);

        case 110:
            return moveStringLiteralDfa1(0x200000L);

        case 116:
            return moveStringLiteralDfa1(0x80000L);

        case 126:
            return recordMatch(0, 41);
        default:
            // No literal begins with this character, so the NFA starts from state 0 with the
            // current character at position 0.
            return runNfa(0, 0);
        }
    }

    /**
     * active holds the candidates left after the first letter. Returns the number of characters
     * read, which getNextToken compares with matchedPos.
     */
    private int moveStringLiteralDfa1(long active)
    {
        try { curChar = charStream.readChar(); }
        catch (IOException e) { stopStringLiteralDfa(0, active); return 1; }
        switch (curChar)
        {
            case 'a':
                // Each case passes the mask of literals whose second letter this is.
                // moveStringLiteralDfa2 intersects it with active, so a letter that fits only
                // other keywords leaves nothing.
                return moveStringLiteralDfa2(active, 0x100000L);

            case 'l':
                return moveStringLiteralDfa2(active, 0x40000L);

            case 'r':
                return moveStringLiteralDfa2(active, 0x80000L);

            case 'u':
                return moveStringLiteralDfa2(active, 0x200000L);
            default:
                break;
        }
        // The second letter continues no literal, so the NFA takes over with the first letter as
        // the literal prefix.
        return startNfa(0, active);
    }

    /**
     * old is the candidate set before this character and active the set that the previous
     * character allows.
     */
    private int moveStringLiteralDfa2(long old, long active)
    {
        // An empty intersection means the previous letter fits none of the remaining candidates.
        // Example: 'c' then 'a' gives old 0x40000 and active 0x100000; the AND is 0, so the NFA
        // restarts at position 0 with the old mask.
        if ((active &= old) == 0L) {
            return startNfa(0, old);
        }
        try { curChar = charStream.readChar(); }
        catch (IOException e) { stopStringLiteralDfa(1, active); return 2; }
        switch (curChar)
        {
            case 'a':
                return moveStringLiteralDfa3(active, 0x40000L);

            case 'l':
                // 0x300000 is bits 20 and 21, the two literals whose third letter this is. The AND
                // in moveStringLiteralDfa3 drops whichever is not already a candidate.
                return moveStringLiteralDfa3(active, 0x300000L);

            case 'u':
                return moveStringLiteralDfa3(active, 0x80000L);
            default:
                break;
        }
        return startNfa(1, active);
    }

    /**
     * Same pattern as moveStringLiteralDfa2, one character further along. Four-letter literals
     * finish here and five-letter ones pass on to moveStringLiteralDfa4.
     */
    private int moveStringLiteralDfa3(long old, long active)
    {
        if ((active &= old) == 0L) {
            return startNfa(1, old);
        }
        try { curChar = charStream.readChar(); }
        catch (IOException e) { stopStringLiteralDfa(2, active); return 3; }
        switch (curChar)
        {
            case 'e':
                if ((active & 0x80000L) != 0L) {
                    // The fourth letter completes the literal of kind 19 ("true"), at index 3. The
                    // next character is read so the NFA can still extend it, for example into a
                    // longer kind 35 match.
                    return matchAndRunNfa(3, 19, 57);
                }
                break;

            case 'l':
                if ((active & 0x200000L) != 0L) {
                    return matchAndRunNfa(3, 21, 57);
                }
                break;

            case 's':
                // 0x140000 keeps bits 18 and 20, the only candidates that continue past four
                // letters.
                return moveStringLiteralDfa4(active, 0x140000L);
            default:
                break;
        }
        return startNfa(2, active);
    }

    /**
     * Last step of the literal chain. Reaching index 4 completes kind 18 or kind 20, each guarded
     * by its own bit, so "class" cannot be completed along the "false" path.
     */
    private int moveStringLiteralDfa4(long old, long active)
    {
        if ((active &= old) == 0L) {
            return startNfa(2, old);
        }
        try { curChar = charStream.readChar(); }
        catch (IOException e) { stopStringLiteralDfa(3, active); return 4; }
        switch (curChar)
        {
            case 'e':
                if ((active & 0x100000L) != 0L) {
                    return matchAndRunNfa(4, 20, 57);
                }
                break;

            case 's':
                if ((active & 0x40000L) != 0L) {
                    return matchAndRunNfa(4, 18, 57);
                }
                break;
            default:
                break;
        }
        return startNfa(3, active);
    }

    /**
     * Records a completed literal of the given kind ending at matchedPos. It then reads one more
     * character and runs the NFA from state, starting at matchedPos + 1, so a longer pattern can
     * override the literal. If the read fails, the literal stands and matchedPos + 1 characters
     * were read. The parameters shadow the fields they set, so the this. qualifiers are required.
     */
    private int matchAndRunNfa(int matchedPos, int matchedKind, int state)
    {
        this.matchedKind = matchedKind;
        this.matchedPos = matchedPos;
        try { curChar = charStream.readChar(); }
        catch (IOException e) { return matchedPos + 1; }
        return runNfa(state, matchedPos + 1);
    }

    /**
     * Runs the NFA from the given start state and returns the position after the last character read.
     */
    private int runNfa(int startState, int pos)
    {
        // nextStates is split into two halves of 57. start is the base of the half being read, and
        // newStateCnt is the write cursor in the other half.
        int start = 0;
        final int finalState = 57;
        newStateCnt = finalState;
        int inputLen = 1;
        // One state to process, at nextStates[0]. inputLen counts down to start while states are
        // popped.
        nextStates[start] = startState;
        int kind;
        // kind holds the smallest accepting kind reached on the current character. 0x7fffffff
        // means none yet, and a lower kind number wins between matches of equal length.
        kind = 0x7fffffff;

        for (;;)
        {
            // round stamps which character each state was last queued for. Before the counter
            // would overflow, resetStateRounds moves round and every stamp to very low values, so
            // no old stamp can equal a new round.
            if (++round == 0x7fffffff) {
                resetStateRounds();
            }

            // Characters below 64 test bit curChar of a 64-bit mask. For example, curChar 48 tests
            // bit 48, which 0x3ff000000000000L includes.
            if (curChar < 64)
            {
                final long bitVecToMove = 1L << curChar;

                do
                {
                    switch (nextStates[--inputLen])
                    {
                    case 0:
                        if ((0x3ff000000000000L & bitVecToMove) != 0L) {
                            addStatesFromTable(3, 9);
                        } else if (curChar == 34) {
                            addStatesFromTable(0, 2);
                        } else if (curChar == 39) {
                            addNextStates(10, 11);
                        } else if (curChar == 46) {
                            addStateIfNew(8);
                        }

                        if ((0x3fe000000000000L & bitVecToMove) != 0L)
                        {
                            // Keeping the minimum means that if several states accept on this
                            // character, the lowest-numbered kind wins.
                            if (kind > 26) {
                                kind = 26;
                            }
                            addStateIfNew(1);
                        }
                        else if (curChar == 48) {
                            // Writes the state straight into the buffer, skipping the round check
                            // that addStateIfNew does, so it can be queued more than once.
                            nextStates[newStateCnt++] = 3;
                        }
                        if (curChar == 48)
                        {
                            if (kind > 26) {
                                kind = 26;
                            }
                        }
                        break;

                    case 1:
                        if ((0x3ff000000000000L & bitVecToMove) == 0L) {
                            break;
                        }
                        if (kind > 26) {
                            kind = 26;
                        }
                        addStateIfNew(1);
                        break;

                    case 2:
                        if (curChar == 48)
                        {
                            if (kind > 26) {
                                kind = 26;
                            }
                        }
                        break;

                    case 4:
                        if ((0x3ff000000000000L & bitVecToMove) == 0L) {
                            break;
                        }
                        if (kind > 27) {
                            kind = 27;
                        }
                        addStateIfNew(5);
                        break;

                    case 5:
                        if ((0x3ff000000000000L & bitVecToMove) == 0L) {
                            break;
                        }
                        if (kind > 27) {
                            kind = 27;
                        }
                        addStateIfNew(5);
                        break;

                    case 6:
                        if (curChar == 48) {
                            nextStates[newStateCnt++] = 3;
                        }
                        break;

                    case 7:
                        if (curChar == 46) {
                            addStateIfNew(8);
                        }
                        break;

                    case 8:
                        if ((0x3ff000000000000L & bitVecToMove) == 0L) {
                            break;
                        }
                        if (kind > 28) {
                            kind = 28;
                        }
                        addStatesFromTable(12, 14);
                        break;

                    case 10:
                        if ((0x280000000000L & bitVecToMove) != 0L) {
                            addStateIfNew(11);
                        }
                        break;

                    case 11:
                        if ((0x3ff000000000000L & bitVecToMove) == 0L) {
                            break;
                        }
                        if (kind > 28) {
                            kind = 28;
                        }
                        addStatePair(11, 12);
                        break;

                    case 13:
                        if (curChar == 39) {
                            addNextStates(10, 11);
                        }
                        break;

                    case 14:
                        // The complement mask accepts every character in this range except the few
                        // whose bits are set in 0x8000002400L.
                        if ((~0x8000002400L & bitVecToMove) != 0L) {
                            addStateIfNew(15);
                        }
                        break;

                    case 15:
                        if (curChar == 39)
                        {
                            if (kind > 30) {
                                kind = 30;
                            }
                        }
                        break;

                    case 17:
                        if ((0x8400000000L & bitVecToMove) != 0L) {
                            addStateIfNew(15);
                        }
                        break;

                    case 18:
                        if ((0xff000000000000L & bitVecToMove) != 0L) {
                            addStatePair(19, 15);
                        }
                        break;

                    case 19:
                        if ((0xff000000000000L & bitVecToMove) != 0L) {
                            addStateIfNew(15);
                        }
                        break;

                    case 20:
                        if ((0xf000000000000L & bitVecToMove) != 0L) {
                            nextStates[newStateCnt++] = 21;
                        }
                        break;

                    case 21:
                        if ((0xff000000000000L & bitVecToMove) != 0L) {
                            addStateIfNew(19);
                        }
                        break;

                    case 22:
                        if (curChar == 34) {
                            addStatesFromTable(0, 2);
                        }
                        break;

                    case 23:
                        if ((~0x400002400L & bitVecToMove) != 0L) {
                            addStatesFromTable(0, 2);
                        }
                        break;

                    case 25:
                        if ((0x8400000000L & bitVecToMove) != 0L) {
                            addStatesFromTable(0, 2);
                        }
                        break;

                    case 26:
                        if (curChar == 34)
                        {
                            if (kind > 31) {
                                kind = 31;
                            }
                        }
                        break;

                    case 27:
                        if ((0xff000000000000L & bitVecToMove) != 0L) {
                            addStatesFromTable(15, 18);
                        }
                        break;

                    case 28:
                        if ((0xff000000000000L & bitVecToMove) != 0L) {
                            addStatesFromTable(0, 2);
                        }
                        break;

                    case 29:
                        if ((0xf000000000000L & bitVecToMove) != 0L) {
                            nextStates[newStateCnt++] = 30;
                        }
                        break;

                    case 30:
                        if ((0xff000000000000L & bitVecToMove) != 0L) {
                            addStateIfNew(28);
                        }
                        break;

                    case 31:
                        if ((0x3ff000000000000L & bitVecToMove) != 0L) {
                            addStatesFromTable(3, 9);
                        }
                        break;

                    case 32:
                        if ((0x3ff000000000000L & bitVecToMove) != 0L) {
                            addStatePair(32, 33);
                        }
                        break;

                    case 33:
                        if (curChar != 46) {
                            break;
                        }
                        if (kind > 28) {
                            kind = 28;
                        }
                        addStatesFromTable(19, 21);
                        break;

                    case 34:
                        if ((0x3ff000000000000L & bitVecToMove) == 0L) {
                            break;
                        }
                        if (kind > 28) {
                            kind = 28;
                        }
                        addStatesFromTable(19, 21);
                        break;

                    case 36:
                        if ((0x280000000000L & bitVecToMove) != 0L) {
                            addStateIfNew(37);
                        }
                        break;

                    case 37:
                        if ((0x3ff000000000000L & bitVecToMove) == 0L) {
                            break;
                        }
                        if (kind > 28) {
                            kind = 28;
                        }
                        addStatePair(37, 12);
                        break;

                    case 38:
                        if ((0x3ff000000000000L & bitVecToMove) != 0L) {
                            addStatePair(38, 39);
                        }
                        break;

                    case 40:
                        if ((0x280000000000L & bitVecToMove) != 0L) {
                            addStateIfNew(41);
                        }
                        break;

                    case 41:
                        if ((0x3ff000000000000L & bitVecToMove) == 0L) {
                            break;
                        }
                        if (kind > 28) {
                            kind = 28;
                        }
                        addStatePair(41, 12);
                        break;

                    case 42:
                        if ((0x3ff000000000000L & bitVecToMove) != 0L) {
                            addStatesFromTable(22, 24);
                        }
                        break;

                    case 44:
                        if ((0x280000000000L & bitVecToMove) != 0L) {
                            addStateIfNew(45);
                        }
                        break;

                    case 45:
                        if ((0x3ff000000000000L & bitVecToMove) != 0L) {
                            addStatePair(45, 12);
                        }
                        break;

                    case 47:
                        if ((0x3ff200000000000L & bitVecToMove) == 0L) {
                            break;
                        }
                        if (kind > 35) {
                            kind = 35;
                        }
                        // A state that queues itself again accepts any run of characters in its
                        // class, recording kind 35 after each one.
                        addStateIfNew(47);
                        break;

                    case 48:
                        if ((0x3ff200000000000L & bitVecToMove) != 0L) {
                            addStatePair(48, 49);
                        }
                        break;

                    case 49:
                        if (curChar == 58) {
                            nextStates[newStateCnt++] = 50;
                        }
                        break;

                    case 50:
                        if (curChar == 58) {
                            nextStates[newStateCnt++] = 51;
                        }
                        break;

                    case 52:
                        if ((0x3ff200000000000L & bitVecToMove) == 0L) {
                            break;
                        }
                        if (kind > 36) {
                            kind = 36;
                        }
                        addStatePair(49, 52);
                        break;

                    case 53:
                        if ((0x3ff200000000000L & bitVecToMove) != 0L) {
                            addStatePair(53, 54);
                        }
                        break;

                    case 54:
                        if (curChar == 58) {
                            nextStates[newStateCnt++] = 55;
                        }
                        break;

                    case 55:
                        if (curChar == 58)
                        {
                            if (kind > 37) {
                                kind = 37;
                            }
                            nextStates[newStateCnt++] = 56;
                        }
                        break;

                    case 57:
                        if ((0x3ff200000000000L & bitVecToMove) != 0L) {
                            addStatePair(53, 54);
                        }
                        else if (curChar == 58) {
                            nextStates[newStateCnt++] = 55;
                        }
                        if ((0x3ff200000000000L & bitVecToMove) != 0L) {
                            addStatePair(48, 49);
                        }
                        else if (curChar == 58) {
                            nextStates[newStateCnt++] = 50;
                        }
                        if ((0x3ff200000000000L & bitVecToMove) != 0L)
                        {
                            if (kind > 35) {
                                kind = 35;
                            }
                            addStateIfNew(47);
                        }
                        break;

                    case 58:
                        if ((~0x400002400L & bitVecToMove) != 0L) {
                            addStatesFromTable(0, 2);
                        }
                        else if (curChar == 34)
                        {
                            if (kind > 31) {
                                kind = 31;
                            }
                        }
                        break;

                    default:
                        break;
                    }
                }
                while (inputLen != start);
            }
            else if (curChar < 128)
            {
                // Characters 64 to 127 reuse one 64-bit word through curChar & 077 (octal 63). For
                // example, 120 maps to bit 56, and 92 maps to bit 28, which is why ~0x10000000L
                // treats 92 apart from the rest.
                final long bitVecToMove = 1L << (curChar & 077);


                do
                {
                    switch (nextStates[--inputLen])
                    {
                    case 0:
                        if ((0x7fffffe87fffffeL & bitVecToMove) == 0L) {
                            break;
                        }
                        if (kind > 35) {
                            kind = 35;
                        }
                        addStatesFromTable(28, 32);
                        break;

                    case 3:
                        // A mask test alone could not tell 120 from other characters in this word
                        // that share bit 56's range, so the exact value is compared.
                        if (curChar == 120) {
                            nextStates[newStateCnt++] = 4;
                        }
                        break;

                    case 4:
                    case 5:
                        if ((0x7e0000007eL & bitVecToMove) == 0L) {
                            break;
                        }
                        if (kind > 27) {
                            kind = 27;
                        }
                        addStateIfNew(5);
                        break;

                    case 9:
                        if ((0x2000000020L & bitVecToMove) != 0L) {
                            addNextStates(36, 37);
                        }
                        break;

                    case 12:
                        if ((0x5000000050L & bitVecToMove) != 0L) {
                             if (kind > 28) {
                                kind = 28;
                            }
                        }
                        break;

                    case 14:
                        if ((~0x10000000L & bitVecToMove) != 0L) {
                            addStateIfNew(15);
                        }
                        else if (curChar == 92) {
                            addNextStates(33, 35);
                        }
                        break;

                    case 16:
                        if (curChar == 92) {
                            addNextStates(33, 35);
                        }
                        break;

                    case 17:
                        if ((0x14404410000000L & bitVecToMove) != 0L) {
                            addStateIfNew(15);
                        }
                        break;

                    case 23:
                        if ((~0x10000000L & bitVecToMove) != 0L) {
                            addStatesFromTable(0, 2);
                        }
                        break;

                    case 24:
                        if (curChar == 92) {
                            addNextStates(25, 27);
                        }
                        break;

                    case 25:
                        if ((0x14404410000000L & bitVecToMove) != 0L) {
                            addStatesFromTable(0, 2);
                        }
                        break;

                    case 35:
                        if ((0x2000000020L & bitVecToMove) != 0L) {
                            addNextStates(38, 39);
                        }
                        break;

                    case 39:
                        if ((0x2000000020L & bitVecToMove) != 0L) {
                            addNextStates(40, 41);
                        }
                        break;

                    case 43:
                        if ((0x2000000020L & bitVecToMove) != 0L) {
                            addNextStates(42, 43);
                        }
                        break;

                    case 47:
                        if ((0x7fffffe87fffffeL & bitVecToMove) == 0L) {
                            break;
                        }
                        if (kind > 35) {
                            kind = 35;
                        }
                        addStateIfNew(47);
                        break;

                    case 48:
                        if ((0x7fffffe87fffffeL & bitVecToMove) != 0L) {
                            addStatePair(48, 49);
                        }
                        break;

                    case 51:
                    case 52:
                        if ((0x7fffffe87fffffeL & bitVecToMove) == 0L) {
                            break;
                        }
                        if (kind > 36) {
                            kind = 36;
                        }
                        addStatePair(49, 52);
                        break;

                    case 53:
                    case 56:
                        if ((0x7fffffe87fffffeL & bitVecToMove) != 0L) {
                            addStatePair(53, 54);
                        }
                        break;

                    case 57:
                        if ((0x7fffffe87fffffeL & bitVecToMove) != 0L) {
                            addStatePair(53, 54);
                        }
                        if ((0x7fffffe87fffffeL & bitVecToMove) != 0L) {
                            addStatePair(48, 49);
                        }
                        if ((0x7fffffe87fffffeL & bitVecToMove) != 0L)
                        {
                            if (kind > 35) {
                                kind = 35;
                            }
                            addStateIfNew(47);
                        }
                        break;

                    case 58:
                        if ((~0x10000000L & bitVecToMove) != 0L) {
                            addStatesFromTable(0, 2);
                        }
                        else if (curChar == 92) {
                            addNextStates(25, 27);
                        }
                        break;

                    default:
                        break;
                    }
                }
                while (inputLen != start);
            }
            else
            {
                // For curChar 128 and above, hiByte selects the upper-byte class through bitVec2,
                // and i2 with bitVecToMove2 select a word and bit of the low byte when hiByte is
                // 0. Example: curChar 233 gives hiByte 0, i2 3 and bit 41, so only bitVec0[3],
                // bitVec1[3] or bitVec4[3] decides.
                final int hiByte = curChar >> 8;
                // A char is at most 0xFFFF, so hiByte is at most 255 and i1 lies in 0..3, inside
                // the four words of bitVec2.
                final int i1 = hiByte >> 6;
                final long bitVecToMove1 = 1L << (hiByte & 077);
                final int i2 = (curChar & 0xff) >> 6;
                final long bitVecToMove2 = 1L << (curChar & 077);

                do
                {
                    switch (nextStates[--inputLen])
                    {
                    case 0:
                        if (!canMoveVec1(hiByte, i1, i2, bitVecToMove1, bitVecToMove2)) {
                            break;
                        }
                        if (kind > 35) {
                            kind = 35;
                        }
                        addStatesFromTable(28, 32);
                        break;

                    case 14:
                        if (canMoveVec0(hiByte, i1, i2, bitVecToMove1, bitVecToMove2)) {
                            nextStates[newStateCnt++] = 15;
                        }
                        break;

                    case 23:
                    case 58:
                        if (canMoveVec0(hiByte, i1, i2, bitVecToMove1, bitVecToMove2)) {
                            addStatesFromTable(0, 2);
                        }
                        break;

                    case 47:
                        if (!canMoveVec4(hiByte, i1, i2, bitVecToMove1, bitVecToMove2)) {
                            break;
                        }
                        if (kind > 35) {
                            kind = 35;
                        }
                        addStateIfNew(47);
                        break;

                    case 48:
                        if (canMoveVec4(hiByte, i1, i2, bitVecToMove1, bitVecToMove2)) {
                            addStatePair(48, 49);
                        }
                        break;

                    case 51:
                        if (!canMoveVec1(hiByte, i1, i2, bitVecToMove1, bitVecToMove2)) {
                            break;
                        }
                        if (kind > 36) {
                            kind = 36;
                        }
                        addStatePair(49, 52);
                        break;

                    case 52:
                        if (!canMoveVec4(hiByte, i1, i2, bitVecToMove1, bitVecToMove2)) {
                            break;
                        }
                        if (kind > 36) {
                            kind = 36;
                        }
                        addStatePair(49, 52);
                        break;

                    case 53:
                        if (canMoveVec4(hiByte, i1, i2, bitVecToMove1, bitVecToMove2)) {
                            addStatePair(53, 54);
                        }
                        break;

                    case 56:
                        if (canMoveVec1(hiByte, i1, i2, bitVecToMove1, bitVecToMove2)) {
                            addStatePair(53, 54);
                        }
                        break;

                    case 57:
                        if (canMoveVec4(hiByte, i1, i2, bitVecToMove1, bitVecToMove2))
                        {
                            if (kind > 35) {
                                kind = 35;
                            }
                            addStateIfNew(47);
                        }
                        if (canMoveVec4(hiByte, i1, i2, bitVecToMove1, bitVecToMove2)) {
                            addStatePair(48, 49);
                        }
                        if (canMoveVec4(hiByte, i1, i2, bitVecToMove1, bitVecToMove2)) {
                            addStatePair(53, 54);
                        }
                        break;

                    default:
                        break;
                    }
                }
                while (inputLen != start);
            }

            // Records the match ending at this character. Later characters overwrite it, so after
            // the loop matchedPos holds the end of the longest NFA match and its lowest kind.
            // Reset kind so the next character starts fresh.
            if (kind != 0x7fffffff)
            {
                matchedKind = kind;
                matchedPos = pos;
                kind = 0x7fffffff;
            }
            ++pos;

            // swap the two halves of the state stack; stop when no new states were added
            if ((inputLen = newStateCnt) == (start = finalState - (newStateCnt = start))) {
                return pos;
            }
            // End of input stops the NFA. The return value is the count of characters read, one
            // past the last index processed.
            try { curChar = charStream.readChar(); } catch(IOException e) { return pos; }
        }
    }
    /**
     * canMoveVec1 accepts only characters whose high byte is 0. canMoveVec0 and canMoveVec4 also
     * accept other characters whose high-byte bit is set in bitVec2.
     */
    private static final boolean canMoveVec0(int hiByte, int i1, int i2, long bitVecToMove1, long bitVecToMove2)
    {
       // A character with a nonzero high byte is accepted here if its bit is set in bitVec2. A
       // character whose high byte is 0 is accepted if its bit is set in bitVec0.
       switch(hiByte)
       {
           case 0:
              return ((bitVec0[i2] & bitVecToMove2) != 0L);
           default:
              return ((bitVec2[i1] & bitVecToMove1) != 0L);
       }
    }
    private static final boolean canMoveVec1(int hiByte, int i1, int i2, long bitVecToMove1, long bitVecToMove2)
    {
       switch(hiByte)
       {
          case 0:
             return ((bitVec1[i2] & bitVecToMove2) != 0L);
       }
       return false;
    }
    /**
     * Same lookup as canMoveVec0, but with bitVec4 for characters whose high byte is 0.
     */
    private static final boolean canMoveVec4(int hiByte, int i1, int i2, long bitVecToMove1, long bitVecToMove2)
    {
       switch(hiByte)
       {
          case 0:
             return ((bitVec4[i2] & bitVecToMove2) != 0L);
          default:
             if ((bitVec2[i1] & bitVecToMove1) != 0L) {
                return true;
            }
             return false;
       }
    }
    /**
     * Each table is four 64-bit words covering 256 values. A word is picked by value >> 6 and a
     * bit by value & 63.
     */
    static final long[] bitVec0 = new long[]{
       0x0L, 0x0L, 0xffffffffffffffffL, 0xffffffffffffffffL
    };
    static final long[] bitVec1 = new long[]{
       0x0L, 0x0L, 0x0L, 0x1040001010400010L
    };
    static final long[] bitVec2 = new long[]{
       0xfffffffffffffffeL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL
    };
    static final long[] bitVec4 = new long[]{
       0x0L, 0x0L, 0x0L, 0xffffffffffffffffL
    };

    /**
     * Stamp for the current character; compared with stateRounds entries in addStateIfNew.
     */
    int round;
    /**
     * Write cursor into nextStates for the half receiving the next character's states.
     */
    int newStateCnt;
    /**
     * Index, counted from the token start, of the last character of the best match so far.
     */
    int matchedPos;
    /**
     * Kind of the best match so far. getNextToken sets 0x7fffffff before matching to mean no
     * match.
     */
    int matchedKind;

    /**
     * One stamp per state 0..56 that can be queued through addStateIfNew.
     */
    private final int[] stateRounds = new int[57];
    /**
     * Two halves of 57 entries each, swapped by runNfa after every character.
     */
    private final int[] nextStates = new int[114];

    /**
     * Groups of follow-on states. Ranges are inclusive, so addStatesFromTable(0, 2) queues the
     * three entries at indexes 0, 1 and 2.
     */
    static final int[] nextStateTable = {
       23, 24, 26, 32, 33, 38, 39, 42, 43, 12, 14, 16, 8, 9, 12, 23, 24, 28, 26, 34, 35, 12, 42, 43, 12, 25, 27, 29, 47, 48, 49, 53, 54, 17, 18, 20, 10, 11, 36, 37, 40, 41, 44, 45, 
    };

    private void resetStateRounds()
    {
       // Both values sit far below any count reached from 1 upward, so stamps left from before the
       // reset never equal round.
       round = 0x80000001;
       int i = 57;
       while (i-- > 0) {
          stateRounds[i] = 0x80000000;
        }
    }

    /**
     * The character being matched. The literal chain reads it before handing off, and runNfa
     * expects it to already hold the character at its pos argument.
     */
    protected char curChar;

    public GeneratedTokenManager(CharStream charStream)
    {
       this.charStream = charStream;
    }

    public GeneratedTokenManager(CharStream charStream, int lexState)
    {
        this(charStream);
       SwitchTo(lexState);
    }

    /**
     * Resets matching state for a new stream. Also resets the round stamps so leftovers from the
     * old stream cannot suppress states.
     */
    public void reInit(CharStream charStream)
    {
       matchedPos = newStateCnt = 0;
       curLexState = defaultLexState;
       this.charStream = charStream;
       resetStateRounds();
    }

    public void reInit(CharStream charStream, int lexState)
    {
        reInit(charStream);
       SwitchTo(lexState);
    }

    /**
     * The only valid lexical state is 0. Any other value throws a LexException and leaves
     * curLexState as it was.
     */
    public void SwitchTo(int lexState)
    {
       if (lexState >= 1 || lexState < 0) {
          throw new LexException("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.", 2);
       } else {
          curLexState = lexState;
        }
   
    }

    protected Token makeToken()
    {

        String image;

        // Fixed literals take their image from jjstrLiteralImages. Pattern kinds have a null entry
        // there and take the text actually read. Example: end of input sets kind 0, whose image is
        // the empty string.
        if ((image = jjstrLiteralImages[matchedKind]) == null)
        {
            image = charStream.GetImage();
        }

        int beginLine;
        int endLine;

        int beginColumn;
        int endColumn;

        // Positions come from the stream as it stands after getNextToken has backed up to the end
        // of the match, so they span only the token's characters.
        beginLine = charStream.getBeginLine();
        beginColumn = charStream.getBeginColumn();
        endLine = charStream.getEndLine();
        endColumn = charStream.getEndColumn();

        Token t = Token.newToken(matchedKind, image);

        t.beginLine = beginLine;
        t.endLine = endLine;
        t.beginColumn = beginColumn;
        t.endColumn = endColumn;

        return t;
    }

    /**
     * Bit n marks kind n as one to return. matchedKind >> 6 picks the word, and the table has one
     * word, which covers every kind up to 41, the last index of jjstrLiteralImages.
     */
    static final long[] toToken = {
        0x3f8dc3fffe1L, 
    };
    static final long[] toSkip = {
        0x1eL, 
    };
    protected CharStream charStream;
    public static final String[] lexStateNames = {
        "DEFAULT", 
    };
    public static final String[] jjstrLiteralImages = {
        "", null, null, null, null, ":", ";", ".", ",", "\'", "\"", ">", 
        "<", "=", "(", ")", "[", "]", "class", "true", 
        "false", "null", null, null, null, null, null, null, 
        null, null, null, null, null, null, null, null, 
        null, "+", "-", "#", "~", null, 
    };
    int curLexState = 0;
    int defaultLexState = 0;
    /**
     * Returns the next token, skipping whitespace and any matched kind not flagged in toToken. At
     * end of input it returns a kind 0 token. Throws LexException when no pattern matches at the
     * current position.
     */
    public Token getNextToken() 
{
  int curPos;

  for (;;)
  {   
   try   
   {     
      // A failure here means no character is left before the token begins, so an end-of-input
      // token of kind 0 is returned.
      curChar = charStream.BeginToken();
   }     
   catch(IOException e)
   {        
      matchedKind = 0;
      return makeToken();
   }     
   // skip tab, line feed, carriage return and space
   try
   {
      // Each BeginToken restarts the token at the new character, so skipped whitespace never
      // enters a token's image.
      charStream.backup(0);
      while (curChar <= 32 && (0x100002600L & (1L << curChar)) != 0L) {
         curChar = charStream.BeginToken();
      }
   }
   catch (IOException e1)
   {
      // End of input while skipping whitespace. The loop restarts, and BeginToken then fails at
      // once and yields the kind 0 token.
      continue;
   }
   matchedKind = 0x7fffffff;
   matchedPos = 0;
   curPos = moveStringLiteralDfa0();
   if (matchedKind == 0x7fffffff)
   {
      // No matcher recorded a kind, so the loop exits into error reporting.
      break;
   }
   // Pushes back characters read past the match. Example: "tru(" reads 4 characters and records
   // kind 35 at index 2; state 57 takes no state on character 40, so curPos 4 minus 2 minus 1
   // backs up one character, and '(' starts the next token.
   if (matchedPos + 1 < curPos)
   {
      charStream.backup(curPos - matchedPos - 1);
   }
   // Kinds whose bit is clear are consumed and dropped, and scanning restarts after them.
   if ((toToken[matchedKind >> 6] & (1L << (matchedKind & 077))) != 0L)
   {
      return makeToken();
   }
  }
  int error_line = charStream.getEndLine();
  int error_column = charStream.getEndColumn();
  String error_after = null;
  boolean EOFSeen = false;
  // Reads one character ahead to learn whether the stream has ended; the backup undoes the read.
  try { charStream.readChar(); charStream.backup(1); }
  catch (IOException e1) {
     EOFSeen = true;
     error_after = curPos <= 1 ? "" : charStream.GetImage();
     // At end of input the error points just past the last character. After a line break that
     // means column 0 of the next line.
     if (curChar == '\n' || curChar == '\r') {
        error_line++;
        error_column = 0;
     }
     else
        error_column++;
  }
  if (!EOFSeen) {
     // Backs up once more so the reported image stops before the character that failed.
     charStream.backup(1);
     error_after = curPos <= 1 ? "" : charStream.GetImage();
  }
  throw new LexException(EOFSeen, curLexState, error_line, error_column, error_after, curChar, 0);
}

    /**
     * Queues the state for the next character only if it has not already been queued for this one,
     * and marks it with the current round.
     */
    private void addStateIfNew(int state)
    {
       if (stateRounds[state] != round)
       {
          nextStates[newStateCnt++] = state;
          stateRounds[state] = round;
       }
    }

    /**
     * Copies the inclusive table range into the buffer without the round check, so these states
     * may be queued twice.
     */
    private void addNextStates(int start, int end)
    {
       do {
          nextStates[newStateCnt++] = nextStateTable[start];
       } while (start++ != end);
    }

    /**
     * Queues both states in order, each with its own duplicate check.
     */
    private void addStatePair(int state1, int state2)
    {
       addStateIfNew(state1);
       addStateIfNew(state2);
    }

    /**
     * Like addNextStates over the same inclusive range, but each state goes through the duplicate
     * check.
     */
    private void addStatesFromTable(int start, int end)
    {
       do {
          addStateIfNew(nextStateTable[start]);
       } while (start++ != end);
    }

}
