/*
 * Converts byte arrays to and from text in a 32-symbol alphabet, five bits per character, with no
 * '=' padding. encode takes each byte's bits least-significant first and carries the previous
 * byte's unused high bits into the low end of the next character. decode rebuilds bytes in that
 * same order, so encoded text is meant to be read back by this decode. decode skips characters
 * outside the alphabet, which lets the '-' separators added by the grouped encoder pass through.
 */
package com.velmetia.obf.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Random;

public class Base32 {
    
    /**
     * A character's index in this string is its 5-bit value, from 0 to 31.
     */
    private static final String stringRep = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "234567";
    
    /**
     * Maps char codes 0..255 to 5-bit values, or -1 to mean skip. Concurrent first uses may each
     * build the table, but every build is identical.
     */
    private static volatile byte[] decodeTable = null;
    
    public static String encode(final byte[] input) {
        final int r = input.length % 5;
        int padding = 0;
        
        // Each full group of 5 bytes gives 8 characters; r leftover bytes need ceil(8*r/5) more.
        // For example, 13 bytes give 2*8 plus 5 characters for 3 leftover bytes (24 bits), 21 in
        // total.
        switch (r) {
        case 1:
            padding = 2;
            break;
        case 2:
            padding = 4;
            break;
        case 3:
            padding = 5;
            break;
        case 4:
            padding = 7;
            break;
        case 0:
            padding = 0;
            break;
        }
        
        final char[] result = new char[input.length / 5 * 8 + padding];
        final CharBuffer out = CharBuffer.wrap(result);
        
        // prevByte is -1 until the first byte is read; nfb counts how many of prevByte's bits were
        // already emitted, and 8 means none are left.
        int prevByte = -1;
        int nfb = 0;
        for (final byte b : input) {
            // Makes the value unsigned, so -1 becomes 255 and right shifts bring in zeros, not
            // sign bits.
            final int byteVal = b < 0 ? b + 256 : b;
            int bitsToAdd = 0;
            int newNfb = 0;
            // The previous byte's unsent high bits fill the low end of this character, and only 5
            // - newNfb bits come from the current byte. For example, after a first byte nfb is 5,
            // so its top 3 bits land in bits 0-2 and the current byte's low 2 bits fill bits 3-4.
            if (prevByte > -1 && nfb < 8) {
                bitsToAdd = prevByte >> nfb;
                newNfb += 8 - nfb;
            }
            int mask = byteVal & (0x1F >> newNfb);
            out.append(stringRep.charAt(bitsToAdd | (mask << newNfb)));
            int shouldBeWritten = 5 - newNfb;
            // If at most 2 bits of the current byte were used, 6 or more remain, so a second full
            // character is taken from bits newNfb..newNfb+4, and nfb records how far output has
            // reached.
            if (shouldBeWritten < 3) {
                newNfb = 5 - newNfb;
                mask = byteVal & (0xFF << newNfb);
                out.append(stringRep.charAt(0x1f & (mask >> newNfb)));
                nfb = Math.min(8, newNfb + 5);
            } else {
                nfb = shouldBeWritten;
            }
            prevByte = byteVal;
        }
        // The last byte's leftover high bits make one final character, so a single byte yields its
        // low 5 bits and then its top 3, matching padding 2.
        if (prevByte > -1 && nfb < 8) {
            out.append(stringRep.charAt(prevByte >> nfb));
        }
		return new String (result);
    }

    /**
     * Encodes its input as base32 string, optionally inserting a '-' after every 41 characters.
     */
    public static String encode(final byte[] input, final boolean formatGroup) {
        String str = encode(input);
        
    	if (formatGroup) {
        	StringBuilder result = new StringBuilder((int) (str.length() * 1.1));
        	for (int i = 0; i < str.length(); i++) {
        		result.append(str.charAt(i));
        		// No hyphen follows the final character, so a 41-character string gets none and an
        		// 82-character string gets exactly one.
        		if ((i % 41) == 40 && i < str.length() - 1) {
        			result.append("-");
        		}
        	}
        	return result.toString();
    	} else {
    		return str;
    	}
    }
    
    public static byte[] decode(final String input) {
        
        // Sized for 5 bits per character, rounded down, so 21 characters allow 13 bytes; skipped
        // characters only make the real count smaller, which is trimmed at the end.
        final ByteBuffer out = ByteBuffer.allocate((input.length() * 5) / 8 );
        // byteAcc is -1 while empty; nBytesInAcc counts bits, not bytes, held in byteAcc.
        int byteAcc = -1;
        int nBytesInAcc = 0;
        
        for (final char c : input.toCharArray()) {
            // Characters above 255 fall outside the 256-entry table and are skipped, as are
            // entries of -1.
            if (c > 255) {
                continue;
            }
            final byte b = getDecodeTable()[c];
            if (b < 0) {
                continue;
            } else if (byteAcc > -1 && nBytesInAcc < 8) {
                int min = Math.min(5, 8 - nBytesInAcc);
                int mask = 255 >> 8 - min; // (1 << min) - 1
                mask &= b;
                mask = mask << nBytesInAcc;
                byteAcc = byteAcc | mask;
                nBytesInAcc += min;
                if (nBytesInAcc == 8) {
                    // Maps 128..255 into the signed byte range, so 200 becomes -56.
                    if (byteAcc <= 127) {
                        out.put((byte) byteAcc);
                    } else {
                        out.put((byte) (byteAcc - 256));
                    }
                }
                // Example: the accumulator holds value 1 (5 bits) and b is 2, so the low 3 bits of
                // 2 shifted by 5 give 65, and byte 65 is written. The 2 unused high bits of b
                // start the next accumulator.
                if (min < 5) {
                    byteAcc = (255 << min) & b;
                    byteAcc = byteAcc >> min;
                    nBytesInAcc = 5 - min;
                }
            } else {
                // Reached on the first character, or after a byte finished with no leftover bits
                // (nBytesInAcc is 8), so a fresh accumulator starts with this character's 5 bits.
                byteAcc = b;
                nBytesInAcc = 5;
            }
        }
        // Bits that never make up a full byte are dropped; a one-byte encoding gives 5 + 3 bits
        // for the byte, and the second character's remaining 2 bits are discarded.
        out.flip();
        // When every reserved byte was filled, the backing array is returned directly; otherwise
        // only the written prefix is copied out.
        if (out.limit() == out.array().length) {
            return out.array();
        } else {
            final byte[] result = new byte[out.limit()];
            out.get(result);
            return result;
        }
    }
    
    private static byte[] getDecodeTable() {
        byte[] table = decodeTable;
        if (table == null) {
            table = new byte[256];
            for (char i = 0; i < table.length; i++) {
                char actualChar;
                // Lowercase letters are accepted by mapping them to uppercase.
                if (Character.isLowerCase(i)) {
                    actualChar = Character.toUpperCase(i);
                } else {
                    if ('0' == i) {
                        // the digit zero is accepted and read as the letter O
                        actualChar = 'O';
                    } else {
                        actualChar = i;
                    }
                }
                // indexOf gives -1 for characters outside the alphabet, which decode treats as
                // skip.
                table[i] = (byte) stringRep.indexOf(actualChar);
            }
            decodeTable = table;
        }
        return table;
    }
    
    /**
     * Encodes 30 pseudo-random inputs of 1 to 40 bytes, runs decode on each, prints each encoding
     * and then the elapsed time.
     */
    public static void main(final String[] args) {
        final long s = System.currentTimeMillis();
        for (int i = 0; i < 30; i++) {
            // Fixed seeds make every run print the same inputs.
            final long seed = ((i * 31) ^ 0x11) * 10000001;
            final Random r = new Random(seed);
            final byte[] input = new byte[r.nextInt(40) + 1];
            r.nextBytes(input);
            final String encoded = encode(input);
            decode(encoded);
            System.out.println(i + ": " + encoded);
        }
        final long e = System.currentTimeMillis();
        System.out.println("took: " + Long.toString(e - s) + " ms.");
    }
    
}
