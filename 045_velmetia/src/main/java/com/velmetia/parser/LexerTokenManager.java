/*
 * Splits a character stream into tokens, each with a numeric kind, an image and begin and end line
 * and column, using one lexical state. nextToken skips leading whitespace, then matchStartChar
 * looks at the first character. Single punctuation characters end the token at once. The first
 * letters of the four fixed words in tokenImage enter the chain of moveDfa methods, and every
 * other character goes to the table-driven NFA in runNfa. All these methods share curChar,
 * matchedKind and matchedPos, and each returns how many characters it read, so nextToken can push
 * back whatever was read past the recorded match.
 */
package com.velmetia.parser;

import com.velmetia.lexer.CharStream;
import com.velmetia.lexer.LexException;
import com.velmetia.lexer.ParserConstants;
import com.velmetia.lexer.Token;
import com.velmetia.lexer.TokenManager;

public class LexerTokenManager implements ParserConstants
{

	public java.io.PrintStream out = System.out;
	/**
	 * Bitmaps for characters of code 128 and above, packed 64 bits to a long. For high byte 0,
	 * inBitmapA reads wordBitsLow and inBitmapB reads wordBitsHigh, both at index (char & 255) >>
	 * 6. For any other high byte, both read wordBitsMid at index hiByte >> 6.
	 */
	static final long[] wordBitsLow = {0L, 0L, -1L, -1L};
	static final long[] wordBitsMid = {-2L, -1L, -1L, -1L};
	static final long[] wordBitsHigh = {0L, 0L, 0L, -1L};
	/**
	 * Lists of NFA states, addressed by index ranges in addStateRange and addCheckedStateRange;
	 * for example, indices 7 to 11 yield states 57, 58, 59, 62 and 63.
	 */
	static final int[] nfaStateSets = {23, 24, 26, 40, 38, 37, 35, 57, 58, 59, 62, 63, 14, 16, 42, 43, 48, 49, 52, 53, 12, 8, 9, 12, 23, 24, 28, 26, 34, 36, 44, 45, 12, 52, 53, 12, 25, 27, 29, 17, 18, 20, 32, 34, 39, 10, 11, 46, 47, 50, 51, 54, 55};
	// Fixed image per token kind; null where the image is taken from the input
	public static final String[] tokenImage = {"", null, null, null, null, ":", ";", ".", ",", "'", "\"", ">", "<", "=", "(", ")", "[", "]", "class", "true", "false", "null", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, "+", "-", "#", "~", null};
	public void setOut(java.io.PrintStream out)
	{
		this.out = out;
	}
	// Decides which NFA state to continue in once the keyword DFA gives up
	private final int startNfa(int pass, long active)
	{
		// pass is the index of the last character the word chain accepted, and active holds the
		// words still possible, with bit k standing for kind k. While a word is still possible,
		// the text so far is also accepted as kind 34, so the method records that match and
		// resumes in state 65. Returning -1 gives runNfa a state that no case handles, so the scan
		// stops without a new match.
		switch (pass)
		{

			case 0:
				if ((active & 0x80L) != 0L)
					return 8;
				if ((active & 0x3c0000L) != 0L)
				{
					// matchedPos is not set here because nextToken set it to 0 before the scan,
					// and pass 0 ends at index 0.
					matchedKind = 34;
					return 65;
				}
				if ((active & 0x200L) != 0L)
					return 14;
				if ((active & 0x10000L) != 0L)
					return 32;
				if ((active & 0x400L) != 0L)
					return 66;
				return -1;
			case 1:
				if ((active & 0x3c0000L) != 0L)
				{
					matchedKind = 34;
					matchedPos = 1;
					return 65;
				}
				return -1;
			case 2:
				if ((active & 0x3c0000L) != 0L)
				{
					matchedKind = 34;
					matchedPos = 2;
					return 65;
				}
				return -1;
			case 3:
				// After four characters, bits 19 and 21, whose images are four letters long,
				// resume in state 65 without a provisional kind. Bits 18 and 20, whose words are
				// five letters long, record kind 34 ending at index 3.
				if ((active & 0x280000L) != 0L)
					return 65;
				if ((active & 0x140000L) != 0L)
				{
					matchedKind = 34;
					matchedPos = 3;
					return 65;
				}
				return -1;
			default :
				return -1;
		}
	}
	/**
	 * curChar already holds the character that broke the word chain, so runNfa tests it at
	 * position pass + 1.
	 */
	private final int startNfaStep(int pass, long active)
	{
		return runNfa(startNfa(pass, active), pass + 1);
	}
	/**
	 * The kind is settled by this one character, so no further character is read, and pos + 1 is
	 * the count nextToken backs up against.
	 */
	private int stopAt(int pos, int kind)
	{
		matchedKind = kind;
		matchedPos = pos;
		return pos + 1;
	}
	/**
	 * Each case compares curChar with one character code. A character whose kind is final at once
	 * calls stopAt. A character that may begin a longer token calls jumpToNfa, which records the
	 * one-character kind first. The four word-starting letters call moveDfa1 with one bit set; for
	 * example, 262144 is 1 << 18, kind 18, whose image is class.
	 */
	private int matchStartChar()
	{
		switch (curChar)
		{

			case 34:
				return jumpToNfa(0, 10, 66);
			case 35:
				return stopAt(0, 39);
			case 39:
				return jumpToNfa(0, 9, 14);
			case 40:
				return stopAt(0, 14);
			case 41:
				return stopAt(0, 15);
			case 43:
				return stopAt(0, 37);
			case 44:
				return stopAt(0, 8);
			case 45:
				return stopAt(0, 38);
			case 46:
				return jumpToNfa(0, 7, 8);
			case 58:
				return stopAt(0, 5);
			case 59:
				return stopAt(0, 6);
			case 60:
				return stopAt(0, 12);
			case 61:
				return stopAt(0, 13);
			case 62:
				return stopAt(0, 11);
			case 91:
				return jumpToNfa(0, 16, 32);
			case 93:
				return stopAt(0, 17);
			case 99:
				return moveDfa1(262144L);
			case 102:
				return moveDfa1(1048576L);
			case 110:
				return moveDfa1(2097152L);
			case 116:
				return moveDfa1(524288L);
			case 126:
				return stopAt(0, 40);
			default:
				// Any other first character starts at NFA state 0 with nothing matched, so
				// matchedKind stays Integer.MAX_VALUE unless some state accepts.
				return runNfa(0, 0);
		}
	}
	/**
	 * Reads the second character and passes the words that allow it to moveDfa2. There the mask is
	 * ANDed with active, so a letter outside every still-possible word empties the set.
	 */
	private int moveDfa1(long active)
	{
		try
		{
			curChar = inputStream.readChar();
		}
		catch(java.io.IOException ex)
		{
			// At end of input the single letter still records a kind 34 match through startNfa,
			// and 1 reports one character read.
			startNfa(0, active);
			return 1;
		}
		switch (curChar)
		{

			case 97:
				return moveDfa2(active, 1048576L);
			case 108:
				return moveDfa2(active, 262144L);
			case 114:
				return moveDfa2(active, 524288L);
			case 117:
				return moveDfa2(active, 2097152L);
			default:
				return startNfaStep(0, active);
		}
	}
	private int moveDfa2(long old, long active)
	{
		long next;
		// An empty intersection means the character just read fits none of the remaining words, so
		// the scan falls back to the NFA with the previous set.
		if ((next = active & old) == 0L)
			return startNfaStep(0, old);
		try
		{
			curChar = inputStream.readChar();
		}
		catch(java.io.IOException ex)
		{
			// Example: for input cl at end of input, next is 1 << 18, so startNfa(1, next) records
			// kind 34 ending at index 1, and 2 characters are reported as read.
			startNfa(1, next);
			return 2;
		}
		switch (curChar)
		{

			case 97:
				return moveDfa3(next, 262144L);
			case 108:
				return moveDfa3(next, 3145728L);
			case 117:
				return moveDfa3(next, 524288L);
			default:
				return startNfaStep(1, next);
		}
	}
	private int moveDfa3(long old, long active)
	{
		long next;
		if ((next = active & old) == 0L)
			return startNfaStep(1, old);
		try
		{
			curChar = inputStream.readChar();
		}
		catch(java.io.IOException ex)
		{
			startNfa(2, next);
			return 3;
		}
		switch (curChar)
		{

			// A fourth letter completes a four-letter word only if that word's bit survived.
			// jumpToNfa then records its kind at index 3 and lets the NFA try for a longer token.
			case 101:
				if ((next & 0x80000L) != 0L)
					return jumpToNfa(3, 19, 65);
				break;
			case 108:
				if ((next & 0x200000L) != 0L)
					return jumpToNfa(3, 21, 65);
				break;
			case 115:
				// Both five-letter words continue with this letter, so bits 18 and 20 (1310720) go
				// on together, and moveDfa4 tells them apart by the fifth letter.
				return moveDfa4(next, 1310720L);
		}
		// The break statements above arrive here, handing the partial word to the NFA.
		return startNfaStep(2, next);
	}
	/**
	 * Trace for class: c sets 1 << 18, then l and a keep 262144, and s passes 1310720, which still
	 * leaves 1 << 18. The final s passes the 0x40000 test, so jumpToNfa records kind 18 at index
	 * 4.
	 */
	private int moveDfa4(long old, long active)
	{
		long next;
		if ((next = active & old) == 0L)
			return startNfaStep(2, old);
		try
		{
			curChar = inputStream.readChar();
		}
		catch(java.io.IOException ex)
		{
			startNfa(3, next);
			return 4;
		}
		switch (curChar)
		{

			case 101:
				if ((next & 0x100000L) != 0L)
					return jumpToNfa(4, 20, 65);
				break;
			case 115:
				if ((next & 0x40000L) != 0L)
					return jumpToNfa(4, 18, 65);
				break;
		}
		return startNfaStep(3, next);
	}
	/**
	 * Records activeKind as the match ending at pos before reading on, so the fixed token still
	 * stands if the NFA finds nothing longer. If that read fails, pos + 1 is the count read and
	 * the match is kept.
	 */
	private int jumpToNfa(int pos, int activeKind, int state)
	{
		matchedKind = activeKind;
		matchedPos = pos;
		try
		{
			curChar = inputStream.readChar();
		}
		catch(java.io.IOException ex)
		{
			return pos + 1;
		}
		// runNfa replaces matchedKind and matchedPos only when a state accepts at a later
		// position, which gives longest-match behaviour.
		return runNfa(state, pos + 1);
	}
	// Runs the NFA from the given state; returns the position after the last consumed character
	private int runNfa(int state, int pos)
	{
		// stateSet is used as two halves of 65 slots. States for the current character are read
		// downward from inputStreamLen to startsAt, and states reached by that character are
		// appended at stateSetCount in the other half. The first round seeds slot 0 and writes new
		// states from slot 65.
		int startsAt = 0;
		stateSetCount = 65;
		int inputStreamLen = 1;
		stateSet[0] = state;
		// Collects the lowest accepting kind for the current character, so when several states
		// accept at the same position the lower kind wins.
		int minKindCandidate = Integer.MAX_VALUE;
		do
		{
			// round marks which states were already added for this character. Before it could
			// reach Integer.MAX_VALUE every mark is cleared, so an old mark never equals a new
			// round value.
			if (++round == Integer.MAX_VALUE)
				resetRounds();
			// Codes below 64 test bit curChar of each mask, codes 64 to 127 test bit curChar & 63
			// of a second set of masks, and higher codes go through inBitmapA or inBitmapB.
			if (curChar < 64)
			{
				long l = 1L << curChar;
				// Each pass takes one state off the current half; the loop ends when
				// inputStreamLen falls back to startsAt.
				do
				{
					switch (stateSet[--inputStreamLen])
					{

						case 0:
							if ((0x3ff000000000000L & l) != 0L)
							{
								if (minKindCandidate > 34)
									minKindCandidate = 34;
								addCheckedStateRange(7, 11);
							}
							else if (curChar == 34)
								addCheckedStateRange(0, 2);
							else if (curChar == 39)
								addStateRange(12, 13);
							else if (curChar == 46)
								addState(8);
							if ((0x3ff000000000000L & l) != 0L)
								addCheckedStateRange(14, 20);
							if ((0x3fe000000000000L & l) != 0L)
							{
								if (minKindCandidate > 26)
									minKindCandidate = 26;
								addState(1);
							}
							else if (curChar == 48)
								stateSet[stateSetCount++] = 3;
							if (curChar == 48)
							{
								if (minKindCandidate > 26)
									minKindCandidate = 26;
							}
							break;
						case 7:
							if (curChar == 46)
								addState(8);
							break;
						case 1:
							if ((0x3ff000000000000L & l) != 0L)
							{
								if (minKindCandidate > 26)
									minKindCandidate = 26;
								addState(1);
							}
							break;
						case 2:
							if (curChar == 48)
							{
								if (minKindCandidate > 26)
									minKindCandidate = 26;
							}
							break;
						case 6:
							if (curChar == 48)
								stateSet[stateSetCount++] = 3;
							break;
						case 4:
							if ((0x3ff000000000000L & l) != 0L)
							{
								if (minKindCandidate > 27)
									minKindCandidate = 27;
								addState(5);
							}
							break;
						case 5:
							if ((0x3ff000000000000L & l) != 0L)
							{
								if (minKindCandidate > 27)
									minKindCandidate = 27;
								addState(5);
							}
							break;
						case 8:
							if ((0x3ff000000000000L & l) != 0L)
							{
								if (minKindCandidate > 28)
									minKindCandidate = 28;
								addCheckedStateRange(21, 23);
							}
							break;
						case 10:
							if ((0x280000000000L & l) != 0L)
								addState(11);
							break;
						case 11:
							if ((0x3ff000000000000L & l) != 0L)
							{
								if (minKindCandidate > 28)
									minKindCandidate = 28;
								addTwoStates(11, 12);
							}
							break;
						case 13:
							if (curChar == 39)
								addStateRange(12, 13);
							break;
						case 14:
							if ((0xffffff7fffffdbffL & l) != 0L)
								addState(15);
							break;
						case 15:
							if (curChar == 39)
							{
								if (minKindCandidate > 30)
									minKindCandidate = 30;
							}
							break;
						case 17:
							if ((0x8400000000L & l) != 0L)
								addState(15);
							break;
						case 18:
							if ((0xff000000000000L & l) != 0L)
								addTwoStates(19, 15);
							break;
						case 19:
							if ((0xff000000000000L & l) != 0L)
								addState(15);
							break;
						case 20:
							if ((0xf000000000000L & l) != 0L)
								stateSet[stateSetCount++] = 21;
							break;
						case 21:
							if ((0xff000000000000L & l) != 0L)
								addState(19);
							break;
						case 22:
							if (curChar == 34)
								addCheckedStateRange(0, 2);
							break;
						case 23:
							if ((0xfffffffbffffdbffL & l) != 0L)
								addCheckedStateRange(0, 2);
							break;
						case 25:
							if ((0x8400000000L & l) != 0L)
								addCheckedStateRange(0, 2);
							break;
						case 26:
							if (curChar == 34)
							{
								if (minKindCandidate > 31)
									minKindCandidate = 31;
							}
							break;
						case 27:
							if ((0xff000000000000L & l) != 0L)
								addCheckedStateRange(24, 27);
							break;
						case 28:
							if ((0xff000000000000L & l) != 0L)
								addCheckedStateRange(0, 2);
							break;
						case 29:
							if ((0xf000000000000L & l) != 0L)
								stateSet[stateSetCount++] = 30;
							break;
						case 30:
							if ((0xff000000000000L & l) != 0L)
								addState(28);
							break;
						case 32:
							if ((0x3fe000000000000L & l) != 0L)
								addCheckedStateRange(3, 6);
							else if ((0x1040000000000L & l) != 0L)
								addState(35);
							if (curChar == 48)
								addState(38);
							break;
						case 33:
							if (curChar == 46)
								addStateRange(28, 29);
							break;
						case 34:
							if ((0x1040000000000L & l) != 0L)
								addState(35);
							break;
						case 36:
							if ((0x3fe000000000000L & l) != 0L)
								addTwoStates(37, 35);
							break;
						case 37:
							if ((0x3ff000000000000L & l) != 0L)
								addTwoStates(37, 35);
							break;
						case 38:
							if (curChar == 46)
								stateSet[stateSetCount++] = 33;
							break;
						case 39:
							if ((0x3fe000000000000L & l) != 0L)
								addCheckedStateRange(3, 6);
							break;
						case 40:
							if ((0x3ff000000000000L & l) != 0L)
								addTwoStates(40, 38);
							break;
						case 41:
							if ((0x3ff000000000000L & l) != 0L)
								addCheckedStateRange(14, 20);
							break;
						case 42:
							if ((0x3ff000000000000L & l) != 0L)
								addTwoStates(42, 43);
							break;
						case 44:
							if ((0x3ff000000000000L & l) != 0L)
							{
								if (minKindCandidate > 28)
									minKindCandidate = 28;
								addCheckedStateRange(30, 32);
							}
							break;
						case 43:
							if (curChar == 46)
							{
								if (minKindCandidate > 28)
									minKindCandidate = 28;
								addCheckedStateRange(30, 32);
							}
							break;
						case 46:
							if ((0x280000000000L & l) != 0L)
								addState(47);
							break;
						case 47:
							if ((0x3ff000000000000L & l) != 0L)
							{
								if (minKindCandidate > 28)
									minKindCandidate = 28;
								addTwoStates(47, 12);
							}
							break;
						case 48:
							if ((0x3ff000000000000L & l) != 0L)
								addTwoStates(48, 49);
							break;
						case 50:
							if ((0x280000000000L & l) != 0L)
								addState(51);
							break;
						case 51:
							if ((0x3ff000000000000L & l) != 0L)
							{
								if (minKindCandidate > 28)
									minKindCandidate = 28;
								addTwoStates(51, 12);
							}
							break;
						case 52:
							if ((0x3ff000000000000L & l) != 0L)
								addCheckedStateRange(33, 35);
							break;
						case 54:
							if ((0x280000000000L & l) != 0L)
								addState(55);
							break;
						case 55:
							if ((0x3ff000000000000L & l) != 0L)
								addTwoStates(55, 12);
							break;
						case 56:
							if ((0x3ff000000000000L & l) != 0L)
							{
								if (minKindCandidate > 34)
									minKindCandidate = 34;
								addCheckedStateRange(7, 11);
							}
							break;
						case 57:
							if ((0x3ff000000000000L & l) != 0L)
							{
								if (minKindCandidate > 34)
									minKindCandidate = 34;
								addState(57);
							}
							break;
						case 58:
							if ((0x3ff000000000000L & l) != 0L)
								addTwoStates(58, 59);
							break;
						case 59:
							if (curChar == 58)
								stateSet[stateSetCount++] = 60;
							break;
						case 60:
							if (curChar == 58)
								addState(61);
							break;
						case 61:
							if ((0x3ff000000000000L & l) != 0L)
							{
								if (minKindCandidate > 35)
									minKindCandidate = 35;
								addTwoStates(59, 61);
							}
							break;
						case 62:
							if ((0x3ff000000000000L & l) != 0L)
								addTwoStates(62, 63);
							break;
						case 63:
							if (curChar == 58)
								stateSet[stateSetCount++] = 64;
							break;
						case 64:
							if (curChar == 58)
							{
								if (minKindCandidate > 36)
									minKindCandidate = 36;
								addState(62);
							}
							break;
						// State 65, where startNfa resumes after a word prefix, follows the
						// transitions of states 62, 63, 58, 59 and 57 together, so the prefix can
						// go on as any of their tokens.
						case 65:
							if ((0x3ff000000000000L & l) != 0L)
								addTwoStates(62, 63);
							else if (curChar == 58)
								stateSet[stateSetCount++] = 64;
							if ((0x3ff000000000000L & l) != 0L)
								addTwoStates(58, 59);
							else if (curChar == 58)
								stateSet[stateSetCount++] = 60;
							if ((0x3ff000000000000L & l) != 0L)
							{
								if (minKindCandidate > 34)
									minKindCandidate = 34;
								addState(57);
							}
							break;
						case 66:
							if ((0xfffffffbffffdbffL & l) != 0L)
								addCheckedStateRange(0, 2);
							else if (curChar == 34)
							{
								if (minKindCandidate > 31)
									minKindCandidate = 31;
							}
							break;
						default :
							break;
					}
				}
				while (inputStreamLen != startsAt);
			}
			else if (curChar < 128)
			{
				long l = 1L << (curChar & 63);
				do
				{
					switch (stateSet[--inputStreamLen])
					{

						case 0:
							if ((0x7fffffe87fffffeL & l) != 0L)
							{
								if (minKindCandidate > 34)
									minKindCandidate = 34;
								addCheckedStateRange(7, 11);
							}
							else if (curChar == 91)
								addStateRange(42, 44);
							break;
						case 3:
							if (curChar == 120)
								stateSet[stateSetCount++] = 4;
							break;
						case 4:
						case 5:
							if ((0x7e0000007eL & l) != 0L)
							{
								if (minKindCandidate > 27)
									minKindCandidate = 27;
								addState(5);
							}
							break;
						case 9:
							if ((0x2000000020L & l) != 0L)
								addStateRange(45, 46);
							break;
						case 12:
							if ((0x5000000050L & l) != 0L)
							{
								if (minKindCandidate > 28)
									minKindCandidate = 28;
							}
							break;
						case 14:
							if ((0xffffffffefffffffL & l) != 0L)
								addState(15);
							else if (curChar == 92)
								addStateRange(39, 41);
							break;
						case 16:
							if (curChar == 92)
								addStateRange(39, 41);
							break;
						case 17:
							if ((0x14404410000000L & l) != 0L)
								addState(15);
							break;
						case 23:
							if ((0xffffffffefffffffL & l) != 0L)
								addCheckedStateRange(0, 2);
							break;
						case 25:
							if ((0x14404410000000L & l) != 0L)
								addCheckedStateRange(0, 2);
							break;
						case 24:
							if (curChar == 92)
								addStateRange(36, 38);
							break;
						case 32:
						case 34:
							if (curChar == 110)
								stateSet[stateSetCount++] = 35;
							break;
						case 31:
							if (curChar == 91)
								addStateRange(42, 44);
							break;
						case 35:
							if (curChar == 93)
							{
								if (minKindCandidate > 41)
									minKindCandidate = 41;
							}
							break;
						case 66:
							if ((0xffffffffefffffffL & l) != 0L)
								addCheckedStateRange(0, 2);
							else if (curChar == 92)
								addStateRange(36, 38);
							break;
						case 45:
							if ((0x2000000020L & l) != 0L)
								addStateRange(47, 48);
							break;
						case 49:
							if ((0x2000000020L & l) != 0L)
								addStateRange(49, 50);
							break;
						case 53:
							if ((0x2000000020L & l) != 0L)
								addStateRange(51, 52);
							break;
						case 56:
							if ((0x7fffffe87fffffeL & l) != 0L)
							{
								if (minKindCandidate > 34)
									minKindCandidate = 34;
								addCheckedStateRange(7, 11);
							}
							break;
						case 57:
							if ((0x7fffffe87fffffeL & l) != 0L)
							{
								if (minKindCandidate > 34)
									minKindCandidate = 34;
								addState(57);
							}
							break;
						case 58:
							if ((0x7fffffe87fffffeL & l) != 0L)
								addTwoStates(58, 59);
							break;
						case 61:
							if ((0x7fffffe87fffffeL & l) != 0L)
							{
								if (minKindCandidate > 35)
									minKindCandidate = 35;
								addTwoStates(59, 61);
							}
							break;
						case 62:
							if ((0x7fffffe87fffffeL & l) != 0L)
								addTwoStates(62, 63);
							break;
						case 65:
							if ((0x7fffffe87fffffeL & l) != 0L)
								addTwoStates(62, 63);
							if ((0x7fffffe87fffffeL & l) != 0L)
								addTwoStates(58, 59);
							if ((0x7fffffe87fffffeL & l) != 0L)
							{
								if (minKindCandidate > 34)
									minKindCandidate = 34;
								addState(57);
							}
							break;
						default :
							break;
					}
				}
				while (inputStreamLen != startsAt);
			}
			else
			{
				// hiByte selects the 256-character block, hiWord and hiBit locate it in
				// wordBitsMid, and loWord and loBit locate the character within block 0. Example:
				// code 233 gives hiByte 0, loWord 3 and loBit 1L << 41.
				int hiByte = (curChar >> 8);
				int hiWord = hiByte >> 6;
				long hiBit = 1L << (hiByte & 63);
				int loWord = (curChar & 255) >> 6;
				long loBit = 1L << (curChar & 63);
				do
				{
					switch (stateSet[--inputStreamLen])
					{

						case 0:
							if (!inBitmapB(hiByte, hiWord, loWord, hiBit, loBit))
								break;
							if (minKindCandidate > 34)
								minKindCandidate = 34;
							addCheckedStateRange(7, 11);
							break;
						case 14:
							if (inBitmapA(hiByte, hiWord, loWord, hiBit, loBit))
								stateSet[stateSetCount++] = 15;
							break;
						case 23:
							if (inBitmapA(hiByte, hiWord, loWord, hiBit, loBit))
								addCheckedStateRange(0, 2);
							break;
						case 66:
							if (inBitmapA(hiByte, hiWord, loWord, hiBit, loBit))
								addCheckedStateRange(0, 2);
							break;
						case 57:
							if (!inBitmapB(hiByte, hiWord, loWord, hiBit, loBit))
								break;
							if (minKindCandidate > 34)
								minKindCandidate = 34;
							addState(57);
							break;
						case 58:
							if (inBitmapB(hiByte, hiWord, loWord, hiBit, loBit))
								addTwoStates(58, 59);
							break;
						case 61:
							if (!inBitmapB(hiByte, hiWord, loWord, hiBit, loBit))
								break;
							if (minKindCandidate > 35)
								minKindCandidate = 35;
							addTwoStates(59, 61);
							break;
						case 62:
							if (inBitmapB(hiByte, hiWord, loWord, hiBit, loBit))
								addTwoStates(62, 63);
							break;
						case 65:
							if (inBitmapB(hiByte, hiWord, loWord, hiBit, loBit))
							{
								if (minKindCandidate > 34)
									minKindCandidate = 34;
								addState(57);
							}
							if (inBitmapB(hiByte, hiWord, loWord, hiBit, loBit))
								addTwoStates(58, 59);
							if (inBitmapB(hiByte, hiWord, loWord, hiBit, loBit))
								addTwoStates(62, 63);
							break;
						default :
							break;
					}
				}
				while (inputStreamLen != startsAt);
			}
			// A candidate found for this character becomes the match ending at pos and replaces
			// any shorter one. Resetting the candidate lets the next character start fresh.
			if (minKindCandidate != Integer.MAX_VALUE)
			{
				matchedKind = minKindCandidate;
				matchedPos = pos;
				minKindCandidate = Integer.MAX_VALUE;
			}
			// Example of the swap below: with startsAt 0 and three states written from slot 65,
			// inputStreamLen becomes 68, stateSetCount 0 and startsAt 65. The next character then
			// walks slots 67 down to 65 and writes from slot 0. Had no state been added, 65 would
			// equal 65 and pos would be returned.
			++pos;
			// Swap the two halves of the state set; stop when no new states were added
			if ((inputStreamLen = stateSetCount) == (startsAt = 65 - (stateSetCount = startsAt)))
				return pos;
			try
			{
				// When the read fails at end of input, pos already counts every character read,
				// and the last match is already recorded.
				curChar = inputStream.readChar();
			}
			catch(java.io.IOException ex)
			{
				return pos;
			}
		}
		while (true);
	}
	/**
	 * Chars 128 to 255 of high byte 0, and every char of a higher high byte, match here.
	 */
	private static final boolean inBitmapA(int hiByte, int hiWord, int loWord, long hiBit, long loBit)
	{
		switch (hiByte)
		{

			case 0:
				if ((wordBitsLow[loWord] & loBit) != 0L)
					return true;
				return false;
			default :
				if ((wordBitsMid[hiWord] & hiBit) != 0L)
					return true;
				return false;
		}
	}
	/**
	 * For high byte 0 only codes 192 to 255 match, since only word 3 of wordBitsHigh has bits set.
	 * Higher high bytes match as in inBitmapA. Example: code 169 has loWord 2, so it fails here
	 * but passes inBitmapA.
	 */
	private static final boolean inBitmapB(int hiByte, int hiWord, int loWord, long hiBit, long loBit)
	{
		switch (hiByte)
		{

			case 0:
				if ((wordBitsHigh[loWord] & loBit) != 0L)
					return true;
				return false;
			default :
				if ((wordBitsMid[hiWord] & hiBit) != 0L)
					return true;
				return false;
		}
	}
	/**
	 * Kinds with a fixed tokenImage entry use that string. Kinds whose entry is null take the
	 * stream's image of the text read. Positions come from the stream's current token bounds, so
	 * nextToken must already have backed the stream up to the match.
	 */
	protected Token fillToken()
	{
		final String k = tokenImage[matchedKind];
		final String img = (k == null ? inputStream.GetImage() : k);
		final int beginLine = inputStream.getBeginLine();
		final int beginColumn = inputStream.getBeginColumn();
		final int endLine = inputStream.getEndLine();
		final int endColumn = inputStream.getEndColumn();
		final Token t = Token.newToken(matchedKind, img);
		t.beginLine = beginLine;
		t.endLine = endLine;
		t.beginColumn = beginColumn;
		t.endColumn = endColumn;
		return t;
	}
	int curLexState = 0;
	int defaultLexState = 0;
	/**
	 * Next free slot in the half of stateSet that runNfa is filling.
	 */
	int stateSetCount;
	int round;
	/**
	 * Index within the token of the last character of the best match so far, counted from 0.
	 */
	int matchedPos;
	/**
	 * Kind of the best match so far; it is Integer.MAX_VALUE while nothing has matched.
	 */
	int matchedKind;
	public static final String[] lexStateNames = {"DEFAULT"};
	/**
	 * If bit k is set, nextToken returns a token of kind k; if it is clear, the token is dropped
	 * and scanning restarts. The array has one word, so it covers kinds 0 to 63.
	 */
	static final long[] skipTokenMask = {4384561823713L};
	static final long[] specialTokenMask = {0x1eL};
	// Returns the next token, skipping whitespace and kinds outside the token mask
	public Token nextToken()
	{
		final int curPos = 0;
		int inputStreamLen;
		do
		{
			try
			{
				curChar = inputStream.BeginToken();
			}
			catch(java.io.IOException e)
			{
				// When BeginToken fails, no input remains, so a kind 0 token is built from
				// tokenImage[0].
				matchedKind = 0;
				matchedPos = -1;
				return fillToken();
			}
			try
			{
				inputStream.backup(0);
				// Skips characters up to code 32 whose bit is set in the mask. The shift stays in
				// range because curChar is at most 32 whenever it runs.
				while (curChar <= 32 && (0x100002600L & (1L << curChar)) != 0L)
					curChar = inputStream.BeginToken();
			}
			catch(java.io.IOException e1)
			{
				continue;
			}
			// Reset before each scan, so Integer.MAX_VALUE afterwards shows that no state
			// accepted.
			matchedKind = Integer.MAX_VALUE;
			matchedPos = 0;
			inputStreamLen = matchStartChar();
			if (matchedKind == Integer.MAX_VALUE)
				break;
			// matchStartChar returns how many characters it read, and everything after matchedPos
			// goes back. Example: a return of 4 with matchedPos 2 backs up one character, leaving
			// three in the token.
			if ((matchedPos + 1) < inputStreamLen)
				inputStream.backup(inputStreamLen - matchedPos - 1);
			// A clear bit sends the loop back to skip whitespace and scan again from the next
			// character.
			if ((skipTokenMask[matchedKind >> 6] & (1L << (matchedKind & 63))) != 0L)
				return fillToken();
		}
		while (true);
		// No kind matched, so the end of the current token is the reported location.
		int errP = inputStream.getEndLine();
		int errC = inputStream.getEndColumn();
		String c = null;
		boolean eof = false;
		// Reading one character ahead only shows whether input is exhausted. At end of input the
		// location moves past curChar: to column 0 of the next line after a line break, otherwise
		// one column on. No image is kept when at most one character was read.
		try
		{
			inputStream.readChar();
			inputStream.backup(1);
		}
		catch(java.io.IOException e)
		{
			eof = true;
			c = inputStreamLen <= 1 ? "" : inputStream.GetImage();
			if (curChar == '\n' || curChar == '\r')
			{
				errP++;
				errC = 0;
			}
			else
				errC++;
		}
		if (!eof)
		{
			inputStream.backup(1);
			c = inputStreamLen <= 1 ? "" : inputStream.GetImage();
		}
		// Carries whether input ended, the lexical state, the location, the text read and the
		// character that failed.
		throw new LexException(eof, curLexState, errP, errC, c, curChar, 0);
	}
	/**
	 * Adds a state to the next set at most once per character; rounds[state] equal to round means
	 * it is already there.
	 */
	private void addState(int state)
	{
		if (rounds[state] != round)
		{
			stateSet[stateSetCount++] = state;
			rounds[state] = round;
		}
	}
	/**
	 * Appends entries start through end of nfaStateSets, both inclusive, without the round check.
	 * start must not exceed end, because the loop stops only when start equals end.
	 */
	private void addStateRange(int start, int end)
	{
		do
		{
			stateSet[stateSetCount++] = nfaStateSets[start];
		}
		while (start++ != end);
	}
	private void addTwoStates(int s1, int s2)
	{
		addState(s1);
		addState(s2);
	}
	/**
	 * Same range as addStateRange, but each entry goes through addState, so states already added
	 * for this character are skipped.
	 */
	private void addCheckedStateRange(int start, int end)
	{
		do
		{
			addState(nfaStateSets[start]);
		}
		while (start++ != end);
	}
	/**
	 * Leaves round and rounds at their zero defaults; the first character raises round to 1, so no
	 * state counts as added.
	 */
	public LexerTokenManager(CharStream stream)
	{
		this.inputStream = stream;
	}
	/**
	 * Switches after reInit, so an invalid lexState throws with the stream already installed.
	 */
	public LexerTokenManager(CharStream stream, int lexState)
	{
		reInit(stream);
		switchTo(lexState);
	}
	/**
	 * Clears the scan state and the round marks, so a new stream starts without marks left from
	 * the old one.
	 */
	public void reInit(CharStream stream)
	{
		stateSetCount = 0;
		matchedPos = 0;
		curLexState = defaultLexState;
		inputStream = stream;
		resetRounds();
	}
	// Restarts the round counter and marks every state as not yet added
	private void resetRounds()
	{
		// round starts one above Integer.MIN_VALUE while every mark is Integer.MIN_VALUE, so no
		// state counts as added until addState marks it.
		round = -2147483647;
		int i = 65;
		while (i-- > 0)
		{
			rounds[i] = Integer.MIN_VALUE;
		}
	}
	public void reInit(CharStream stream, int lexState)
	{
		reInit(stream);
		switchTo(lexState);
	}
	/**
	 * Only state 0 is accepted, matching the single name in lexStateNames. Any other value throws
	 * a LexException and leaves curLexState unchanged.
	 */
	public void switchTo(int lexState)
	{
		if (lexState >= 1 || lexState < 0)
			throw new LexException("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.", 2);
		else
			curLexState = lexState;
	}
	/**
	 * Round in which each state was last added to the next set; read and written by addState.
	 */
	private final int[] rounds = new int[65];
	/**
	 * Two halves of 65 slots that runNfa uses in turn for the current character's states and the
	 * next character's states.
	 */
	private final int[] stateSet = new int[130];
	protected CharStream inputStream;
	/**
	 * Last character read from the stream, shared by every scanning method and reported by
	 * nextToken on error.
	 */
	protected char curChar;
}
