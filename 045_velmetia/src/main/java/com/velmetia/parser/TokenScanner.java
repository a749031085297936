/*
 * Splits a CharStream into Token objects. getNextToken skips whitespace, then scanStartChar looks
 * at the first character. A one-character token returns at once, c, f, n and t enter the keyword
 * path (scanSecondChar through scanFifthChar) for class, true, false and null, and any other
 * character goes to the state machine in runNfa. Every path writes the best match so far into
 * matchedKind and matchedPos, and getNextToken backs the stream up to the end of that match before
 * buildToken makes the token. When the keyword path fails, startNfa records the text read so far
 * as kind 35 and picks an NFA state to continue from. runNfa and the push helpers share
 * stateStack, stackSize, roundCounter and stateGenerations, which reset clears before a new stream
 * is scanned.
 */
package com.velmetia.parser;

import com.velmetia.lexer.CharStream;
import com.velmetia.lexer.LexException;
import com.velmetia.lexer.ParserConstants;
import com.velmetia.lexer.Token;
import com.velmetia.lexer.TokenManager;

import java.io.IOException;

/**
 * All scan state lives in instance fields, so one instance scans one stream at a time; reset
 * switches it to another stream.
 */
public class TokenScanner implements TokenManager {
    public java.io.PrintStream debugStream = System.out;

    public void setDebugStream(java.io.PrintStream debugStream) {
        this.debugStream = debugStream;
    }

    /**
     * Turns a failed keyword attempt into an NFA start state. pos is the index of the last
     * character the keyword path accepted, and active0 holds the keyword kind bits still alive.
     * Bits 18 to 21 are kinds 18 to 21 (class, true, false, null); while any of them is alive, the
     * text so far is recorded as kind 35 and state 57 is returned. It returns -1 when nothing can
     * continue, and runNfa treats -1 as a state with no transitions, so it returns at once.
     */
    private final int startNfa(int pos, long active0) {
        switch (pos) {
            case 0:
                if ((active0 & 0x80L) != 0L) {
                    return 8;
                }
                if ((active0 & 0x200L) != 0L) {
                    return 14;
                }
                // matchedPos is not set here; getNextToken set it to 0 before the scan, which
                // already marks the single character read.
                if ((active0 & 0x3c0000L) != 0L) {
                    this.matchedKind = 35;
                    return 57;
                }
                if ((active0 & 0x400L) != 0L) {
                    return 58;
                }
                return -1;
            case 1:
                if ((active0 & 0x3c0000L) != 0L) {
                    this.matchedKind = 35;
                    this.matchedPos = 1;
                    return 57;
                }
                return -1;
            case 2:
                if ((active0 & 0x3c0000L) != 0L) {
                    this.matchedKind = 35;
                    this.matchedPos = 2;
                    return 57;
                }
                return -1;
            case 3:
                // After four characters only class and false (bits 18 and 20) are still
                // unfinished, so only they fall back to kind 35 ending at index 3.
                if ((active0 & 0x140000L) != 0L) {
                    this.matchedKind = 35;
                    this.matchedPos = 3;
                    return 57;
                }
                if ((active0 & 0x280000L) != 0L) {
                    return 57;
                }
                return -1;
            default:
                return -1;
        }
    }

    /**
     * Resumes in the NFA with the character that broke the keyword path: currentChar still holds
     * it, so runNfa judges it at index point + 1. Example: for "clx", scanThirdChar sees x and
     * calls continueNfa(1, bit 18), which records kind 35 over "cl" and lets state 57 judge x at
     * index 2.
     */
    private final int continueNfa(int point, long active0) {
        return runNfa(startNfa(point, active0), point + 1);
    }

    /**
     * Records a token of the given kind ending at point and reports point + 1 characters read,
     * without reading further. getNextToken then finds matchedPos + 1 equal to curPos and backs up
     * nothing.
     */
    private final int matchAndAdvance(int point, int kind) {
        this.matchedKind = kind;
        this.matchedPos = point;
        return point + 1;
    }

    /**
     * Returns how many characters the scan read for this token. The double quote, single quote and
     * period record their one-character kinds (10, 9, 7) but keep reading through matchAndMove,
     * because states 58, 14 and 8 can extend them into a longer match. c, f, n and t start the
     * keyword path with the bit of the one keyword they can begin.
     */
    private int scanStartChar() {
        switch (currentChar) {
            case '"':
                return matchAndMove(0, 10, 58);
            case 35:
                // Character code 35 yields kind 40, whose image in tokenImage is "#".
                return matchAndAdvance(0, 40);
            case 39:
                return matchAndMove(0, 9, 14);
            case '(':
                return matchAndAdvance(0, 14);
            case ')':
                return matchAndAdvance(0, 15);
            case '+':
                return matchAndAdvance(0, 38);
            case ',':
                return matchAndAdvance(0, 8);
            case '-':
                return matchAndAdvance(0, 39);
            case '.':
                return matchAndMove(0, 7, 8);
            case ':':
                return matchAndAdvance(0, 5);
            case ';':
                return matchAndAdvance(0, 6);
            case '<':
                return matchAndAdvance(0, 12);
            case '=':
                return matchAndAdvance(0, 13);
            case '>':
                return matchAndAdvance(0, 11);
            case '[':
                return matchAndAdvance(0, 16);
            case ']':
                return matchAndAdvance(0, 17);
            case 'c':
                // 262144 is 1 << 18, the bit of kind 18 (class); f, n and t pass the bits of kinds
                // 20, 21 and 19 the same way.
                return scanSecondChar(262144L);
            case 'f':
                return scanSecondChar(1048576L);
            case 'n':
                return scanSecondChar(2097152L);
            case 't':
                return scanSecondChar(524288L);
            case '~':
                return matchAndAdvance(0, 41);
            default:
                return runNfa(0, 0);
        }
    }

    /**
     * Reads the second character and narrows the live keyword bits. Each case passes the bit of
     * the keyword with that second letter, and scanThirdChar ANDs it with active0, so a letter
     * that belongs to another keyword leaves no bits. If input ends here, startNfa records the
     * single letter as kind 35 and 1 character is reported read.
     */
    private int scanSecondChar(long active0) {
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            startNfa(0, active0);
            return 1;
        }
        switch (currentChar) {
            case 'a':
                // Example: "fa" passes 1048576 (bit 20, false), which survives the AND. For "ca"
                // the AND with bit 18 is zero, and scanThirdChar falls back to the NFA.
                return scanThirdChar(active0, 1048576L);
            case 'l':
                return scanThirdChar(active0, 262144L);
            case 'r':
                return scanThirdChar(active0, 524288L);
            case 'u':
                return scanThirdChar(active0, 2097152L);
            default:
                return continueNfa(0, active0);
        }
    }

    /**
     * Keeps only the keyword bits allowed by both the earlier letters (old0) and this letter
     * (active0). If none survive, the scan falls back at the previous index with the earlier bits,
     * so the earlier characters become a kind 35 match and the current character is judged by the
     * NFA. Otherwise it reads the third character and narrows again. The 3145728 case carries bits
     * 20 and 21, because false and null both have l as their third letter.
     */
    private int scanThirdChar(long old0, long active0) {
        long active01;
        if ((active01 = active0 & old0) == 0L) {
            return continueNfa(0, old0);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            // Input ended after two letters: kind 35 covers both and 2 characters count as read.
            startNfa(1, active01);
            return 2;
        }
        switch (currentChar) {
            case 'a':
                return scanFourthChar(active01, 262144L);
            case 'l':
                return scanFourthChar(active01, 3145728L);
            case 'u':
                return scanFourthChar(active01, 524288L);
            default:
                return continueNfa(1, active01);
        }
    }

    /**
     * true and null have four letters, so their final e or l is accepted here as kind 19 or 21
     * ending at index 3, and matchAndMove keeps reading in state 57. class and false go on with s
     * and the mask 1310720 (bits 18 and 20). A letter whose keyword is no longer alive breaks out
     * of the switch and falls back like any other mismatch.
     */
    private int scanFourthChar(long old0, long active0) {
        long active01;
        if ((active01 = active0 & old0) == 0L) {
            return continueNfa(1, old0);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            startNfa(2, active01);
            return 3;
        }
        switch (currentChar) {
            case 'e':
                if ((active01 & 0x80000L) != 0L) {
                    return matchAndMove(3, 19, 57);
                }
                break;
            case 'l':
                if ((active01 & 0x200000L) != 0L) {
                    return matchAndMove(3, 21, 57);
                }
                break;
            case 's':
                return scanFifthChar(active01, 1310720L);
        }
        return continueNfa(2, active01);
    }

    /**
     * Last keyword step: e completes false (kind 20) and s completes class (kind 18), each ending
     * at index 4. Example: "class" arrives here with active01 = bit 18 after c, l, a and s, and
     * its final s passes the 0x40000 test.
     */
    private int scanFifthChar(long old0, long active0) {
        long active01;
        if ((active01 = active0 & old0) == 0L) {
            return continueNfa(2, old0);
        }
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            startNfa(3, active01);
            return 4;
        }
        switch (currentChar) {
            case 'e':
                if ((active01 & 0x100000L) != 0L) {
                    return matchAndMove(4, 20, 57);
                }
                break;
            case 's':
                if ((active01 & 0x40000L) != 0L) {
                    return matchAndMove(4, 18, 57);
                }
                break;
        }
        return continueNfa(3, active01);
    }

    /**
     * Records kind as matched at pos, then reads one more character and continues from the given
     * NFA state at index pos + 1. runNfa replaces the match only when it accepts a later position,
     * so the longest match wins. Example: if the character after "class" is one for which state 57
     * records kind 35, the whole run becomes kind 35. If input ends, the recorded match stands and
     * pos + 1 characters count as read.
     */
    private int matchAndMove(int pos, int kind, int state) {
        matchedKind = kind;
        matchedPos = pos;
        try {
            currentChar = charStream.readChar();
        } catch (IOException e) {
            return pos + 1;
        }
        return runNfa(state, pos + 1);
    }

    // Runs the state machine from startState; the stack holds two halves of 57 entries, swapped each round.
    private int runNfa(int startState, int pos) {
        // generation is the base index (0 or 57) of the half being read. Successors go into the
        // other half from stackSize, so states added while handling one character are only
        // examined for the next character.
        int generation = 0;
        stackSize = 57;
        int top = 1;
        stateStack[0] = startState;
        // Integer.MAX_VALUE means no state has accepted the current character yet. Each accepting
        // state lowers kind only to a smaller number, so when several kinds end at the same
        // position the lowest kind number wins.
        int kind = Integer.MAX_VALUE;
        for (;;) {
            // roundCounter is the per-character mark that pushState compares against. Just before
            // it would overflow, resetState rewinds it and clears every mark.
            if (++roundCounter == Integer.MAX_VALUE) {
                resetState();
            }
            // The character test depends on the code. Below 64 the character is a single bit of a
            // 64-bit mask. From 64 to 127 the bit is the code's low six bits. Higher codes use the
            // table lookups in inSetA, inSetB and inSetC.
            if (currentChar < 64) {
                long charBit = 1L << currentChar;
                do {
                    // Pops states from the current half until top returns to generation; each
                    // state may set kind and push successors for the next character.
                    switch (stateStack[--top]) {
                        case 0:
                            if ((0x3ff000000000000L & charBit) != 0L) {
                                pushStateTable(3, 9);
                            } else if (currentChar == 34) {
                                pushStateTable(0, 2);
                            } else if (currentChar == 39) {
                                pushStateRange(10, 11);
                            } else if (currentChar == 46) {
                                pushState(8);
                            }
                            if ((0x3fe000000000000L & charBit) != 0L) {
                                if (kind > 26) {
                                    kind = 26;
                                }
                                pushState(1);
                            } else if (currentChar == 48) {
                                // Direct writes into stateStack like this one skip the duplicate
                                // check and mark in pushState.
                                stateStack[stackSize++] = 3;
                            }
                            if (currentChar == 48 && kind > 26) {
                                kind = 26;
                            }
                            break;
                        case 1:
                            if ((0x3ff000000000000L & charBit) == 0L) {
                                break;
                            }
                            if (kind > 26) {
                                kind = 26;
                            }
                            pushState(1);
                            break;
                        case 2:
                            if (currentChar == 48 && kind > 26) {
                                kind = 26;
                            }
                            break;
                        case 4:
                            if ((0x3ff000000000000L & charBit) == 0L) {
                                break;
                            }
                            if (kind > 27) {
                                kind = 27;
                            }
                            pushState(5);
                            break;
                        case 5:
                            if ((0x3ff000000000000L & charBit) == 0L) {
                                break;
                            }
                            if (kind > 27) {
                                kind = 27;
                            }
                            pushState(5);
                            break;
                        case 6:
                            if (currentChar == 48) {
                                stateStack[stackSize++] = 3;
                            }
                            break;
                        case 7:
                            if (currentChar == 46) {
                                pushState(8);
                            }
                            break;
                        case 8:
                            if ((0x3ff000000000000L & charBit) == 0L) {
                                break;
                            }
                            if (kind > 28) {
                                kind = 28;
                            }
                            pushStateTable(12, 14);
                            break;
                        case 10:
                            if ((0x280000000000L & charBit) != 0L) {
                                pushState(11);
                            }
                            break;
                        case 11:
                            if ((0x3ff000000000000L & charBit) == 0L) {
                                break;
                            }
                            if (kind > 28) {
                                kind = 28;
                            }
                            pushTwoStates(11, 12);
                            break;
                        case 13:
                            if (currentChar == 39) {
                                pushStateRange(10, 11);
                            }
                            break;
                        case 14:
                            if ((~0x8000002400L & charBit) != 0L) {
                                pushState(15);
                            }
                            break;
                        case 15:
                            if (currentChar == 39 && kind > 30) {
                                kind = 30;
                            }
                            break;
                        case 17:
                            if ((0x8400000000L & charBit) != 0L) {
                                pushState(15);
                            }
                            break;
                        case 18:
                            if ((0xff000000000000L & charBit) != 0L) {
                                pushTwoStates(19, 15);
                            }
                            break;
                        case 19:
                            if ((0xff000000000000L & charBit) != 0L) {
                                pushState(15);
                            }
                            break;
                        case 20:
                            if ((0xf000000000000L & charBit) != 0L) {
                                stateStack[stackSize++] = 21;
                            }
                            break;
                        case 21:
                            if ((0xff000000000000L & charBit) != 0L) {
                                pushState(19);
                            }
                            break;
                        case 22:
                            if (currentChar == 34) {
                                pushStateTable(0, 2);
                            }
                            break;
                        case 23:
                            if ((~0x400002400L & charBit) != 0L) {
                                pushStateTable(0, 2);
                            }
                            break;
                        case 25:
                            if ((0x8400000000L & charBit) != 0L) {
                                pushStateTable(0, 2);
                            }
                            break;
                        case 26:
                            if (currentChar == 34 && kind > 31) {
                                kind = 31;
                            }
                            break;
                        case 27:
                            if ((0xff000000000000L & charBit) != 0L) {
                                pushStateTable(15, 18);
                            }
                            break;
                        case 28:
                            if ((0xff000000000000L & charBit) != 0L) {
                                pushStateTable(0, 2);
                            }
                            break;
                        case 29:
                            if ((0xf000000000000L & charBit) != 0L) {
                                stateStack[stackSize++] = 30;
                            }
                            break;
                        case 30:
                            if ((0xff000000000000L & charBit) != 0L) {
                                pushState(28);
                            }
                            break;
                        case 31:
                            if ((0x3ff000000000000L & charBit) != 0L) {
                                pushStateTable(3, 9);
                            }
                            break;
                        case 32:
                            if ((0x3ff000000000000L & charBit) != 0L) {
                                pushTwoStates(32, 33);
                            }
                            break;
                        case 33:
                            if (currentChar != 46) {
                                break;
                            }
                            if (kind > 28) {
                                kind = 28;
                            }
                            pushStateTable(19, 21);
                            break;
                        case 34:
                            if ((0x3ff000000000000L & charBit) == 0L) {
                                break;
                            }
                            if (kind > 28) {
                                kind = 28;
                            }
                            pushStateTable(19, 21);
                            break;
                        case 36:
                            if ((0x280000000000L & charBit) != 0L) {
                                pushState(37);
                            }
                            break;
                        case 37:
                            if ((0x3ff000000000000L & charBit) == 0L) {
                                break;
                            }
                            if (kind > 28) {
                                kind = 28;
                            }
                            pushTwoStates(37, 12);
                            break;
                        case 38:
                            if ((0x3ff000000000000L & charBit) != 0L) {
                                pushTwoStates(38, 39);
                            }
                            break;
                        case 40:
                            if ((0x280000000000L & charBit) != 0L) {
                                pushState(41);
                            }
                            break;
                        case 41:
                            if ((0x3ff000000000000L & charBit) == 0L) {
                                break;
                            }
                            if (kind > 28) {
                                kind = 28;
                            }
                            pushTwoStates(41, 12);
                            break;
                        case 42:
                            if ((0x3ff000000000000L & charBit) != 0L) {
                                pushStateTable(22, 24);
                            }
                            break;
                        case 44:
                            if ((0x280000000000L & charBit) != 0L) {
                                pushState(45);
                            }
                            break;
                        case 45:
                            if ((0x3ff000000000000L & charBit) != 0L) {
                                pushTwoStates(45, 12);
                            }
                            break;
                        case 47:
                            if ((0x3ff200000000000L & charBit) == 0L) {
                                break;
                            }
                            if (kind > 35) {
                                kind = 35;
                            }
                            pushState(47);
                            break;
                        case 48:
                            if ((0x3ff200000000000L & charBit) != 0L) {
                                pushTwoStates(48, 49);
                            }
                            break;
                        case 49:
                            if (currentChar == 58) {
                                stateStack[stackSize++] = 50;
                            }
                            break;
                        case 50:
                            if (currentChar == 58) {
                                stateStack[stackSize++] = 51;
                            }
                            break;
                        case 52:
                            if ((0x3ff200000000000L & charBit) == 0L) {
                                break;
                            }
                            if (kind > 36) {
                                kind = 36;
                            }
                            pushTwoStates(49, 52);
                            break;
                        case 53:
                            if ((0x3ff200000000000L & charBit) != 0L) {
                                pushTwoStates(53, 54);
                            }
                            break;
                        case 54:
                            if (currentChar == 58) {
                                stateStack[stackSize++] = 55;
                            }
                            break;
                        case 55:
                            if (currentChar != 58) {
                                break;
                            }
                            if (kind > 37) {
                                kind = 37;
                            }
                            stateStack[stackSize++] = 56;
                            break;
                        // State 57 is where the keyword path hands over, and it fans out to three
                        // routes: 47, which repeats itself and accepts kind 35, then 48/49 and
                        // 53/54. Through 49 and 50 two code-58 characters are needed before 51 and
                        // 52 accept kind 36; through 54 and 55, the second code-58 character
                        // itself accepts kind 37.
                        case 57:
                            if ((0x3ff200000000000L & charBit) != 0L) {
                                pushTwoStates(53, 54);
                            } else if (currentChar == 58) {
                                stateStack[stackSize++] = 55;
                            }
                            if ((0x3ff200000000000L & charBit) != 0L) {
                                pushTwoStates(48, 49);
                            } else if (currentChar == 58) {
                                stateStack[stackSize++] = 50;
                            }
                            if ((0x3ff200000000000L & charBit) != 0L) {
                                if (kind > 35) {
                                    kind = 35;
                                }
                                pushState(47);
                            }
                            break;
                        case 58:
                            if ((~0x400002400L & charBit) != 0L) {
                                pushStateTable(0, 2);
                                break;
                            }
                            if (currentChar == 34 && kind > 31) {
                                kind = 31;
                            }
                            break;
                        default:
                            break;
                    }
                } while (top != generation);
            } else if (currentChar < 128) {
                // charBit uses currentChar & 63, so the masks in this branch address codes 64 to
                // 127 by their offset from 64.
                long charBit = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--top]) {
                        case 0:
                            if ((0x7fffffe87fffffeL & charBit) == 0L) {
                                break;
                            }
                            if (kind > 35) {
                                kind = 35;
                            }
                            pushStateTable(28, 32);
                            break;
                        case 3:
                            if (currentChar == 120) {
                                stateStack[stackSize++] = 4;
                            }
                            break;
                        case 4:
                        case 5:
                            if ((0x7e0000007eL & charBit) == 0L) {
                                break;
                            }
                            if (kind > 27) {
                                kind = 27;
                            }
                            pushState(5);
                            break;
                        case 9:
                            if ((0x2000000020L & charBit) != 0L) {
                                pushStateRange(36, 37);
                            }
                            break;
                        case 12:
                            // State 12 only accepts: it sets kind 28 when its mask hits and pushes
                            // nothing, so the route ends there.
                            if ((0x5000000050L & charBit) != 0L && kind > 28) {
                                kind = 28;
                            }
                            break;
                        case 14:
                            if ((~0x10000000L & charBit) != 0L) {
                                pushState(15);
                                break;
                            }
                            if (currentChar == 92) {
                                pushStateRange(33, 35);
                            }
                            break;
                        case 16:
                            if (currentChar == 92) {
                                pushStateRange(33, 35);
                            }
                            break;
                        case 17:
                            if ((0x14404410000000L & charBit) != 0L) {
                                pushState(15);
                            }
                            break;
                        case 23:
                            if ((~0x10000000L & charBit) != 0L) {
                                pushStateTable(0, 2);
                            }
                            break;
                        case 24:
                            if (currentChar == 92) {
                                pushStateRange(25, 27);
                            }
                            break;
                        case 25:
                            if ((0x14404410000000L & charBit) != 0L) {
                                pushStateTable(0, 2);
                            }
                            break;
                        case 35:
                            if ((0x2000000020L & charBit) != 0L) {
                                pushStateRange(38, 39);
                            }
                            break;
                        case 39:
                            if ((0x2000000020L & charBit) != 0L) {
                                pushStateRange(40, 41);
                            }
                            break;
                        case 43:
                            if ((0x2000000020L & charBit) != 0L) {
                                pushStateRange(42, 43);
                            }
                            break;
                        case 47:
                            if ((0x7fffffe87fffffeL & charBit) == 0L) {
                                break;
                            }
                            if (kind > 35) {
                                kind = 35;
                            }
                            pushState(47);
                            break;
                        case 48:
                            if ((0x7fffffe87fffffeL & charBit) != 0L) {
                                pushTwoStates(48, 49);
                            }
                            break;
                        case 51:
                        case 52:
                            if ((0x7fffffe87fffffeL & charBit) == 0L) {
                                break;
                            }
                            if (kind > 36) {
                                kind = 36;
                            }
                            pushTwoStates(49, 52);
                            break;
                        case 53:
                        case 56:
                            if ((0x7fffffe87fffffeL & charBit) != 0L) {
                                pushTwoStates(53, 54);
                            }
                            break;
                        case 57:
                            if ((0x7fffffe87fffffeL & charBit) != 0L) {
                                pushTwoStates(53, 54);
                            }
                            if ((0x7fffffe87fffffeL & charBit) != 0L) {
                                pushTwoStates(48, 49);
                            }
                            if ((0x7fffffe87fffffeL & charBit) != 0L) {
                                if (kind > 35) {
                                    kind = 35;
                                }
                                pushState(47);
                            }
                            break;
                        case 58:
                            if ((~0x10000000L & charBit) != 0L) {
                                pushStateTable(0, 2);
                                break;
                            }
                            if (currentChar == 92) {
                                pushStateRange(25, 27);
                            }
                            break;
                        default:
                            break;
                    }
                } while (top != generation);
            } else {
                // hiByte picks the 256-character block. hiIndex and hiMask find that block in a
                // 256-bit table, and loIndex and loMask find the character within block 0.
                // Example: code 0x4E00 gives hiByte 78, hiIndex 1 and hiMask bit 14.
                int hiByte = (currentChar >> 8);
                int hiIndex = hiByte >> 6;
                long hiMask = 1L << (hiByte & 63);
                int loIndex = (currentChar & 255) >> 6;
                long loMask = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--top]) {
                        case 0:
                            if (!inSetB(hiByte, hiIndex, loIndex, hiMask, loMask)) {
                                break;
                            }
                            if (kind > 35) {
                                kind = 35;
                            }
                            pushStateTable(28, 32);
                            break;
                        case 14:
                            if (inSetA(hiByte, hiIndex, loIndex, hiMask, loMask)) {
                                stateStack[stackSize++] = 15;
                            }
                            break;
                        case 23:
                        case 58:
                            if (inSetA(hiByte, hiIndex, loIndex, hiMask, loMask)) {
                                pushStateTable(0, 2);
                            }
                            break;
                        case 47:
                            if (!inSetC(hiByte, hiIndex, loIndex, hiMask, loMask)) {
                                break;
                            }
                            if (kind > 35) {
                                kind = 35;
                            }
                            pushState(47);
                            break;
                        case 48:
                            if (inSetC(hiByte, hiIndex, loIndex, hiMask, loMask)) {
                                pushTwoStates(48, 49);
                            }
                            break;
                        case 51:
                            if (!inSetB(hiByte, hiIndex, loIndex, hiMask, loMask)) {
                                break;
                            }
                            if (kind > 36) {
                                kind = 36;
                            }
                            pushTwoStates(49, 52);
                            break;
                        case 52:
                            if (!inSetC(hiByte, hiIndex, loIndex, hiMask, loMask)) {
                                break;
                            }
                            if (kind > 36) {
                                kind = 36;
                            }
                            pushTwoStates(49, 52);
                            break;
                        case 53:
                            if (inSetC(hiByte, hiIndex, loIndex, hiMask, loMask)) {
                                pushTwoStates(53, 54);
                            }
                            break;
                        case 56:
                            if (inSetB(hiByte, hiIndex, loIndex, hiMask, loMask)) {
                                pushTwoStates(53, 54);
                            }
                            break;
                        case 57:
                            if (inSetC(hiByte, hiIndex, loIndex, hiMask, loMask)) {
                                if (kind > 35) {
                                    kind = 35;
                                }
                                pushState(47);
                            }
                            if (inSetC(hiByte, hiIndex, loIndex, hiMask, loMask)) {
                                pushTwoStates(48, 49);
                            }
                            if (inSetC(hiByte, hiIndex, loIndex, hiMask, loMask)) {
                                pushTwoStates(53, 54);
                            }
                            break;
                        default:
                            break;
                    }
                } while (top != generation);
            }
            // A match at this character replaces any earlier one, so the recorded match ends at
            // the furthest position any state accepted; kind is then cleared for the next
            // character.
            if (kind != Integer.MAX_VALUE) {
                matchedKind = kind;
                matchedPos = pos;
                kind = Integer.MAX_VALUE;
            }
            // Swaps halves: the states just written become the next input, read down from top to
            // the new generation, and the old half is reused for writing. Example: starting at
            // generation 0 with two states written at 57 and 58, top becomes 59, stackSize 0 and
            // generation 57. If nothing was written, top equals the new generation and pos, the
            // number of characters examined, is returned.
            pos++;
            top = stackSize;
            stackSize = generation;
            generation = 57 - generation;
            if (top == generation) {
                return pos;
            }
            try {
                // End of input stops the scan; whatever match was recorded stays in effect.
                currentChar = charStream.readChar();
            } catch (IOException e) {
                return pos;
            }
        }
    }

    /**
     * Indexed by loIndex with loMask. Words 0 and 1 stay zero, but characters below 128 never
     * reach these tables, because runNfa only calls the lookups for higher codes.
     */
    static final long[] charSetA;

    static {
        long[] ls;
        charSetA = (ls = new long[4])
                   ;
        ls[2] = -1L;
        ls[3] = -1L;
    }



    /**
     * Block-0 table for inSetB; only word 3 is set, so its members can only be codes 192 to 255.
     */
    static final long[] charSetB;

    static {
        long[] ls;
        charSetB = (ls = new long[4])
                   ;
        ls[3] = 1170935972108435472L;
    }



    /**
     * Words 2 and 3 of charSetA are all ones, so every character 128..255 qualifies. Above that,
     * charSetC marks every block except block 0.
     */
    private static final boolean inSetA(int hiByte, int hiIndex, int loIndex, long hiMask, long loMask) {
        switch (hiByte) {
            case 0:
                if ((charSetA[loIndex] & loMask) != 0L) {
                    return true;
                }
                return false;
            default:
                if ((charSetC[hiIndex] & hiMask) != 0L) {
                    return true;
                }
                return false;
        }
    }

    /**
     * Only characters below 256 can match; the bits come from charSetB.
     */
    private static final boolean inSetB(int hiByte, int hiIndex, int loIndex, long hiMask, long loMask) {
        switch (hiByte) {
            case 0:
                if ((charSetB[loIndex] & loMask) != 0L) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Block table indexed by hiIndex and hiMask over 256 blocks of 256 characters. inSetA and
     * inSetC both use it, so for codes from 256 up they always give the same answer.
     */
    static final long[] charSetC;

    static {
        long[] ls;
        charSetC = (ls = new long[4])
                   ;
        ls[0] = -2L;
        ls[1] = -1L;
        ls[2] = -1L;
        ls[3] = -1L;
    }



    /**
     * Block-0 table for inSetC; only word 3 is set, so among codes 128 to 255 only 192 to 255 are
     * members. Example: 200 has loIndex 3 and is a member, while 150 has loIndex 2 and is not.
     */
    static final long[] charSetD;

    static {
        long[] ls;
        charSetD = (ls = new long[4])
                   ;
        ls[3] = -1L;
    }



    /**
     * Uses charSetD inside block 0 and charSetC for other blocks, so for the codes that reach it,
     * it differs from inSetA only on codes 128 to 191, which inSetA accepts and this rejects.
     */
    private static final boolean inSetC(int hiByte, int hiIndex, int loIndex, long hiMask, long loMask) {
        switch (hiByte) {
            case 0:
                if ((charSetD[loIndex] & loMask) != 0L) {
                    return true;
                }
                return false;
            default:
                if ((charSetC[hiIndex] & hiMask) != 0L) {
                    return true;
                }
                return false;
        }
    }

    /**
     * Save the stream.
     */
    protected CharStream charStream;

    /**
     * Records, for each state number, the roundCounter value at which that state was last pushed;
     * its 57 slots cover states 0 to 56.
     */
    private final int[] stateGenerations = new int[57];
    /**
     * Sets every mark to Integer.MIN_VALUE and the counter to one above that value, so right after
     * a reset no state compares equal to the current round and none is skipped as a duplicate.
     */
    private final void resetState() {
        int i = 57;
        roundCounter = -2147483647;
        while (i-- > 0) {
            stateGenerations[i] = Integer.MIN_VALUE;
        }
    }
    /**
     * Successor lists read by pushStateTable and pushStateRange using inclusive index ranges. For
     * example, indexes 0 to 2 hold 23, 24 and 26, the group pushed by states 22, 23, 25, 28 and
     * 58, among others.
     */
    static final int[] nfaStates = {
        23, 24, 26, 32, 33, 38, 39, 42, 43, 12, 14, 16, 8, 9, 12, 23, 24, 28,
        26, 34, 35, 12, 42, 43, 12, 25, 27, 29, 47, 48, 49, 53, 54, 17, 18, 20,
        10, 11, 36, 37, 40, 41, 44, 45,
    };
    protected char currentChar;
    /**
     * Two halves of 57 entries each, which runNfa uses in turn for reading and writing.
     */
    private final int[] stateStack = new int[57 * 2];
    /**
     * stackSize is the next write index in stateStack; roundCounter is the mark of the current
     * round.
     */
    int stackSize, roundCounter;


    /** Constructor. */
    public TokenScanner(CharStream charStream) {
        this.charStream = charStream;
    }

    /** Constructor. */
    public TokenScanner(CharStream charStream, int lexState) {
        // Stores the stream first, then throws LexException if lexState is anything other than 0.
        this(charStream);
        setLexicalState(lexState);
    }


    /**
     * Prepares for a new stream by clearing the match position, returning to the default lexical
     * state and clearing the duplicate marks, so nothing from the previous stream carries over.
     */
    public void reset(CharStream charStream) {
        matchedPos = 0;
        lexState = defaultLexState;
        this.charStream = charStream;
        stackSize = 0;
        this.resetState();
    }



    /**
     * The lexical state is applied after reset, so an invalid value throws only after the stream
     * has already been switched.
     */
    public void reset(CharStream charStream, int lexState) { reset(charStream); setLexicalState(lexState); }

    /**
     * Best match so far: matchedKind indexes tokenImage and regularTokenSet, and matchedPos is the
     * index of its last character within the current token.
     */
    int matchedPos, matchedKind;

    int lexState = 0;

    int defaultLexState = 0;

    /** Switch to specified lexical state. */
    public void setLexicalState(int lexState) {
        // Only state 0 exists (DEFAULT in lexicalStateNames), so any other value throws a
        // LexException with code 2 and lexState keeps its old value.
        if (lexState >= 1 || lexState < 0) {
            throw new LexException("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.", 2);
        } else {
            this.lexState = lexState;
        }
    }

    /** Constructs the image and all the related information for the token. */
    protected Token buildToken() {
        // Kinds with a fixed literal in tokenImage use it; kinds with null there take the matched
        // text from the stream. Kind 0 uses the empty string.
        String curTokenImage = tokenImage[matchedKind];
        if (curTokenImage == null) {
            curTokenImage = charStream.GetImage();
        }
        // These are read after getNextToken has backed the stream up to the end of the match.
        int beginLine = charStream.getBeginLine();
        int beginColumn = charStream.getBeginColumn();
        int endLine = charStream.getEndLine();
        int endColumn = charStream.getEndColumn();
        Token matchedToken = Token.newToken(matchedKind, curTokenImage);
        matchedToken.beginLine = beginLine;
        matchedToken.endLine = endLine;
        matchedToken.beginColumn = beginColumn;
        matchedToken.endColumn = endColumn;
        return matchedToken;
    }

    /** Token literal values. */
    public static final String[] tokenImage = {
        "",
        null,
        null,
        null,
        null,
        ":",
        ";",
        ".",
        ",",
        "'",
        "\"",
        ">",
        "<",
        "=",
        "(",
        ")",
        "[",
        "]",
        "class",
        "true",
        "false",
        "null",
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        "+",
        "-",
        "#",
        "~",
    };

    /** Lexer state names. */
    public static final String[] lexicalStateNames = {
        "DEFAULT",
    };

    /** Kinds that are returned as tokens; other matches are skipped. */
    final static long[] regularTokenSet = {
        4367381954529L
    };

    final static long[] skipMask = {
        0x1eL
    };

    /**
     * Loops until the match is a kind whose bit is set in regularTokenSet, dropping matches of
     * other kinds. Each pass starts a new token, skips whitespace, scans, and backs the stream up
     * to the end of the best match. It returns a kind 0 token when BeginToken fails at the start
     * of a token, and throws LexException when no kind matches.
     */
    public Token getNextToken() {
        int curPos = 0;
        for (;;) {
            try {
                currentChar = charStream.BeginToken();
            } catch (IOException e1) {
                // Kind 0 has the empty image, so the end-of-input token carries "" and the
                // stream's current positions.
                matchedKind = 0;
                return buildToken();
            }
            try{
                charStream.backup(0);
                // skip space, tab, newline, form feed and carriage return
                for (;;) {
                    // Codes above 32 stop the skip at once, so the shift only ever runs with a
                    // count from 0 to 32.
                    if (currentChar > 32 || ((1L << currentChar) & 0x100002600L) == 0L) {
                        break;
                    }
                    currentChar = charStream.BeginToken();
                }
            } catch(IOException e1) {
                // End of input while skipping whitespace restarts the loop, so the next BeginToken
                // call decides whether another attempt is made or the kind 0 token is returned.
                continue;
            }
            // Integer.MAX_VALUE means no match yet; the scan methods set matchedKind and
            // matchedPos as they accept characters.
            matchedKind = Integer.MAX_VALUE;
            matchedPos = 0;
            curPos = scanStartChar();
            if (matchedKind == Integer.MAX_VALUE) {
                break;
            }
            // curPos counts the characters read; any beyond matchedPos + 1 were read ahead and go
            // back to the stream. Example: a scan that read 4 characters but last matched at index
            // 2 backs up 1.
            if (matchedPos + 1 < curPos) {
                charStream.backup(curPos - matchedPos - 1);
            }
            // Picks word matchedKind >> 6 and bit matchedKind & 63. A clear bit drops the match,
            // and the loop goes on to the next token after it.
            if (((regularTokenSet[matchedKind >> 6] & (1L << (matchedKind & 63))) != 0L)) {
                return buildToken();
            }
        }
        // No kind matched, so the error is placed at the end of what was read. One extra character
        // is read to find out whether input has ended.
        int error_line = charStream.getEndLine();
        int error_column = charStream.getEndColumn();
        String error_after = null;
        boolean EOFSeen = false;
        try {
            charStream.readChar();
            charStream.backup(1);
        } catch (IOException e1) {
            // At end of input the position moves past the last character; a code 10 or 13
            // character moves it to column 0 of the next line.
            EOFSeen = true;
            // error_after is the text read for this token, or empty when at most one character was
            // read.
            error_after = (curPos <= 1) ? "" : charStream.GetImage();
            if (currentChar == 10 || currentChar == 13) {
                error_line++;
                error_column = 0;
            }
            else { ++error_column; }
        }
        if (!EOFSeen) {
            charStream.backup(1);
            error_after = (curPos <= 1) ? "" : charStream.GetImage();
        }
        throw new LexException(EOFSeen, lexState, error_line, error_column, error_after, currentChar, 0);
    }



    /**
     * Pushes a state at most once per round. Once it is pushed, its stateGenerations mark equals
     * roundCounter, so later pushes of the same state for the same character are skipped.
     */
    private final void pushState(int state) {
        if (stateGenerations[state] != roundCounter) {
            stateStack[stackSize++] = state;
            stateGenerations[state] = roundCounter;
        }
    }

    /**
     * Pushes nfaStates[start] through nfaStates[end] inclusive, with duplicate checks. Example:
     * (3, 9) pushes 32, 33, 38, 39, 42, 43 and 12, skipping any already pushed this round.
     */
    private final void pushStateTable(int start, int end) {
        do {
            pushState(nfaStates[start]);
        } while (start++ != end);
    }

    /**
     * Same inclusive walk as pushStateTable, but without the duplicate check and without setting
     * marks. Example: (10, 11) pushes 14 and 16.
     */
    private final void pushStateRange(int start, int end) {
        do {
            stateStack[stackSize++] = nfaStates[start];
        } while (start++ != end);
    }

    private final void pushTwoStates(int state1, int state2) {
        pushState(state1);
        pushState(state2);
    }

}
