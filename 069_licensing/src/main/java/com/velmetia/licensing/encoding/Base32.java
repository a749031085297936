package com.velmetia.licensing.encoding;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Random;

/**
 * Encodes binary data into base32 values.
 */
public class Base32 {
    /**
     * Bits are packed least-significant first, and no padding characters are written.
     */
    private final static String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static byte[] decodeTableCache = null;


    /**
     * Encode array of bytes into string of base32 characters.
     *
     * @param binaryData array of bytes
     * @return String base32 encoded to original byte array.
     */
    public static String encodeBase32(byte[] binaryData) {
        int requiredExtra;
        // Characters for the trailing 1 to 4 bytes: 8, 16, 24 and 32 bits need 2, 4, 5 and 7. For
        // example, 6 bytes give 8 + 2 = 10.
        switch (binaryData.length % 5) {
            case 1:
                requiredExtra = 2;
                break;
            case 2:
                requiredExtra = 4;
                break;
            case 3:
                requiredExtra = 5;
                break;
            case 4:
                requiredExtra = 7;
                break;
            default:
                requiredExtra = 0;
        }

        int length = (requiredExtra + 8 * (binaryData.length / 5));

        char[] encoded = new char[length];
        CharBuffer buffer = CharBuffer.wrap(encoded);
        int previousRemainder = -1;
        int bitsInReserve = 0;

        for (byte b : binaryData) {
            int bits = 0;
            int shift = 0;
            int unsigned = (b < 0) ? 256 + b : b;

            // bitsInReserve counts how many bits of the previous byte are already written. Its
            // remaining high bits start this character.
            if (previousRemainder > -1 && bitsInReserve < 8) {
                bits = previousRemainder >> bitsInReserve;
                shift += 8 - bitsInReserve;
            }
            buffer.append(ALPHABET.charAt(bits | (unsigned & (0x1f >> shift)) << shift));

            int nextReserve = 5 - shift;
            if (nextReserve < 3) {
                // another 5 bits fit into a second character
                int newBits = 0x1f & ((unsigned & (0xff << nextReserve)) >> nextReserve);
                buffer.append(ALPHABET.charAt(newBits));
                nextReserve = Math.min(8, nextReserve + 5);
            }

            bitsInReserve = nextReserve;
            previousRemainder = unsigned;
        }

        // Writes the leftover high bits of the last byte as a final character. For example, one
        // byte leaves 3 bits after its first character.
        if (previousRemainder > -1 && bitsInReserve < 8) {
            buffer.append(ALPHABET.charAt(previousRemainder >> bitsInReserve));
        }

        return new String(encoded);
    }

    /**
     * Encode binary data into a human-readable format.
     *
     * @param binaryData binary data to encode
     * @param grouping   apply visual separation
     * @return grouped base32 string
     */
    public static String encodeGrouped(byte[] binaryData, boolean grouping) {
        String b32 = encodeBase32(binaryData);
        // group into 41 characters
        if (grouping) {
            StringBuilder b = new StringBuilder((int) (1.1 * b32.length()));
            for (int i = 0; i < b32.length(); i++) {
                b.append(b32.charAt(i));
                // A dash follows every 41st character, but never the last one. Decoding skips
                // dashes because they are not in the alphabet.
                if (i % 41 == 40 && i < b32.length() - 1) {
                    b.append("-");
                }
            }
            return b.toString();
        } else {
            return b32;
        }
    }

    /**
     * Decode array of base32 characters into byte array.
     *
     * @param base32 characters to be decoded
     * @return array of bytes
     */
    public static byte[] decodeBase32(String base32) {
        // Rounds down, so trailing bits that do not fill a byte are dropped: 2 characters give 1
        // byte. Skipped characters count here too, which is why the result may be trimmed below.
        int length = (base32.length() * 5 / 8);
        ByteBuffer buffer = ByteBuffer.allocate(length);
        int reserve = -1;
        int bitsInReserve = 0;

        for (char c : base32.toCharArray()) {
            // Characters beyond the table, and unknown ones such as grouping dashes, are ignored.
            if (c >= 256) {
                continue;
            }
            byte b = decodeTable()[(int) c];
            if (b < 0) {
                // unknown character
                continue;
            }
            // At 8 bits the previous byte is complete, so the else branch starts a fresh byte with
            // this character's 5 bits.
            if (reserve > -1 && bitsInReserve < 8) {
                int newExtra = Math.min(5, 8 - bitsInReserve);
                int mask = 0xff >> (8 - newExtra); // keep this many bits
                int maskedByte = mask & b;
                reserve = reserve | (maskedByte << (bitsInReserve));
                bitsInReserve += newExtra;

                if (bitsInReserve == 8) {
                    if (reserve <= 127) {
                        buffer.put((byte) reserve);
                    } else {
                        buffer.put((byte) (reserve - 256));
                    }
                }

                // Bits of this character that did not fit start the next byte.
                if (newExtra < 5) {
                    reserve = ((0xff << newExtra) & b) >> newExtra;
                    bitsInReserve = 5 - newExtra;
                }
            } else {
                reserve = b;
                bitsInReserve = 5;
            }
        }
        buffer.flip();
        if (buffer.limit() == buffer.array().length) {
            return buffer.array();
        } else {
            byte[] b = new byte[buffer.limit()];
            buffer.get(b);
            return b;
        }
    }

    /**
     * Cache lazily loaded decoding table. Very fast lookup using characters as indices.
     *
     * @return mappings from encoded character to its 5-bit value, or -1 for other characters
     */
    private static byte[] decodeTable() {
        // Lower-case letters decode like upper-case, and '0' decodes like 'O'. Everything else
        // outside the alphabet maps to -1.
        if (decodeTableCache == null) {
            decodeTableCache = new byte[256];
            for (char c = 0; c < decodeTableCache.length; c++) {
                // non-base32 characters map to -1
                char t = c;
                if (Character.isLowerCase(t)) {
                    t = Character.toUpperCase(t);
                } else if ('0' == t) {
                    t = 'O';
                }
                decodeTableCache[c] = (byte) ALPHABET.indexOf(t);
            }
        }
        return decodeTableCache;
    }


    /**
     * Simple benchmark of encode/decode round-trips.
     *
     * @param args ignored
     */
    public static void benchmark(String[] args) {
        long start = System.currentTimeMillis();
        for (int i = 0; i < 30; i++) {
            // Fixed seeds, so every run encodes the same 30 inputs of 1 to 40 bytes.
            Random generator = new Random((((i * 31) ^ 0x11) * 10000001));
            byte[] data = new byte[generator.nextInt(40) + 1];
            generator.nextBytes(data);
            String str = encodeBase32(data);
            decodeBase32(str);
            System.out.println("" + i + ": " + str);
        }
        long end = System.currentTimeMillis();
        System.out.println("took: " + Long.toString(end - start) + " ms.");
    }

}
