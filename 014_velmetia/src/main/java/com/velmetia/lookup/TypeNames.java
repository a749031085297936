/*
 * Converts type names between the JVM's internal or descriptor spellings and the dotted Java
 * spelling. toJavaName turns '/' and '$' into '.' and rewrites array descriptors ending in ';'
 * into the element name plus one "[]" per dimension. toDescriptor goes the other way for trailing
 * "[]" pairs, using a one-letter code for primitive keywords and L...; for other element names.
 * Both work on a char array and reuse the input array when the output fits; arrayTypeName serves
 * both directions.
 */
package com.velmetia.lookup;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.handlers.ReflectiveClassHandler;

public class TypeNames
{
    /**
     * Keyword spellings of the primitive types, copied into names by copyArrayTypeName and matched
     * against names by primitiveDescriptorChar.
     */
    private static final transient char[] BYTE_CHARS = {'b', 'y', 't', 'e'};
    private static final transient char[] CHAR_CHARS = {'c', 'h', 'a', 'r'};
    private static final transient char[] DOUBLE_CHARS = {'d', 'o', 'u', 'b', 'l', 'e'};
    private static final transient char[] FLOAT_CHARS = {'f', 'l', 'o', 'a', 't'};
    private static final transient char[] INT_CHARS = {'i', 'n', 't'};
    private static final transient char[] LONG_CHARS = {'l', 'o', 'n', 'g'};
    private static final transient char[] SHORT_CHARS = {'s', 'h', 'o', 'r', 't'};
    private static final transient char[] BOOLEAN_CHARS = {'b', 'o', 'o', 'l', 'e', 'a', 'n'};

    /**
     * Handlers backed by a real Class use that class's canonical name; the names of all other
     * handlers go through toJavaName.
     */
    public static String handlerClassName(ClassHandler handler)
    {
        if (handler instanceof ReflectiveClassHandler)
        {
            return classNameOf(((ReflectiveClassHandler) handler).getOwnerClass());
        }
        return toJavaName(handler.getName());
    }

    public static String toJavaName(String name)
    {
        if (name == null || name.length() == 0)
        {
            throw new IllegalArgumentException("name cannot be null or empty");
        }

        // changed records whether any '/' or '$' was replaced, so an unchanged name is returned as
        // the same String object.
        boolean changed = false;
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            if (chars[i] == '$' || chars[i] == '/')
            {
                chars[i] = '.';
                changed = true;
            }
        }

        // Arrays
        if (chars[chars.length - 1] == ';')
        {
            // Only names ending in ';' reach here. The run of leading '[' gives the dimension
            // count, e.g. 2 for [[Ljava.lang.String; after the dots were put in above.
            int dimensions = 0;
            for (int i = 0; i < chars.length && chars[i] == '['; i++)
            {
                dimensions++;
            }
            return arrayTypeName(chars, dimensions);
        }

        if (changed)
        {
            return new String(chars);
        }
        return name;
    }

    /**
     * Rewrites a descriptor whose element letter sits at index dimensions. For
     * [[Ljava.lang.String; (20 chars, 2 dimensions) the name length is 20 - 2 - 2 = 16 and
     * newLength is 16 + 4 = 20, so the input array is reused: java.lang.String moves to the front
     * and positions 16 to 19 become [][].
     */
    private static String arrayTypeName(char[] chars, int dimensions)
    {
        char nameChar = chars[dimensions];

        int length = descriptorNameLength(nameChar, chars.length, dimensions);
        int newLength = length + dimensions + dimensions;
        // A new array is needed only when the result is longer than the input, as when one
        // primitive letter expands to its keyword. System.arraycopy handles the overlapping copy
        // within one array.
        char[] result = newLength > chars.length ? new char[newLength] : chars;

        copyArrayTypeName(nameChar, chars, result, dimensions);

        // newLength - length is exactly 2 * dimensions, so the "[]" pairs fill the tail with no
        // gap or overrun.
        for (int i = length; i < newLength;)
        {
            result[i++] = '[';
            result[i++] = ']';
        }
        return new String(result, 0, newLength);
    }

    /**
     * For L, the element name is everything except the leading '[' run, the L and the ';'. For a
     * primitive letter it is the keyword's length. An unknown letter throws here, before anything
     * is copied.
     */
    private static int descriptorNameLength(char nameChar, final int length, final int dimensions)
    {
        switch (nameChar)
        {
            case 'L':
                return length - dimensions - 2;
            case 'I':
                return 3;
            case 'S':
            case 'F':
                return 5;
            case 'B':
            case 'C':
            case 'J':
                return 4;
            case 'D':
                return 6;
            case 'Z':
                return 7;
            default:
                throw new IllegalArgumentException(new StringBuilder().append("Unknown type: ").append(nameChar).toString());
        }
    }

    /**
     * Writes the element name starting at index 0 of result. The default branch cannot be reached
     * from arrayTypeName, because descriptorNameLength has already thrown for those letters.
     */
    private static void copyArrayTypeName(char nameChar, char[] chars, char[] result, int dimensions)
    {
        switch (nameChar)
        {
            case 'L':
                System.arraycopy(chars, dimensions + 1, result, 0, chars.length - dimensions - 1 - 1);
                break;
            case 'I':
                System.arraycopy(INT_CHARS, 0, result, 0, INT_CHARS.length);
                break;
            case 'S':
                System.arraycopy(SHORT_CHARS, 0, result, 0, SHORT_CHARS.length);
                break;
            case 'B':
                System.arraycopy(BYTE_CHARS, 0, result, 0, BYTE_CHARS.length);
                break;
            case 'C':
                System.arraycopy(CHAR_CHARS, 0, result, 0, CHAR_CHARS.length);
                break;
            case 'J':
                System.arraycopy(LONG_CHARS, 0, result, 0, LONG_CHARS.length);
                break;
            case 'F':
                System.arraycopy(FLOAT_CHARS, 0, result, 0, FLOAT_CHARS.length);
                break;
            case 'D':
                System.arraycopy(DOUBLE_CHARS, 0, result, 0, DOUBLE_CHARS.length);
                break;
            case 'Z':
                System.arraycopy(BOOLEAN_CHARS, 0, result, 0, BOOLEAN_CHARS.length);
                break;
            default:
                assert false;
        }
    }

    public static String toDescriptor(String name)
    {
        char[] chars = name.toCharArray();

        boolean changed = false;
        boolean valid = false;
        int dimensions = 0;
        // Scans from the right. A '[' adds a dimension only while nothing but '[' or ']' has been
        // seen from the end, so only trailing "[]" pairs count. Through the fall-through, '/'
        // becomes '.' and also ends that run.
        for (int i = chars.length - 1; i >= 0; i--)
        {
            switch (chars[i])
            {
                case '/':
                    changed = true;
                    chars[i] = '.';
                default:
                    valid = true;
                    break;
                case '[':
                    if (!valid)
                    {
                        dimensions++;
                    }
                    break;
                case ']':
                    break;
            }
        }
        // With no dimensions, the only rewrite besides dotting is the L...; form, which
        // arrayTypeName with 0 dimensions strips: Ljava/lang/String; gives java.lang.String.
        if (dimensions == 0)
        {
            if (chars[chars.length - 1] == ';' && chars[0] == 'L')
            {
                return arrayTypeName(chars, 0);
            }

            if (changed)
            {
                return new String(chars);
            }
            return name;
        }

        char nameChar = primitiveDescriptorChar(chars, dimensions);

        int length = descriptorLength(nameChar, chars, dimensions);
        char[] result = length > chars.length ? new char[length] : chars;

        if (nameChar == 'L')
        {
            // This copy must run before the '[' run is written, because result may be chars itself
            // and the front of the name would otherwise be overwritten. The shift of dimensions +
            // 1 leaves room for the brackets and the L.
            System.arraycopy(chars, 0, result, dimensions + 1, chars.length - dimensions - dimensions);
            result[length - 1] = ';';
        }
        for (int i = 0; i < dimensions; i++)
        {
            result[i] = '[';
        }
        result[dimensions] = nameChar;
        return new String(result, 0, length);
    }

    /**
     * For L the length is the '[' run, plus the L, plus an element name of chars.length - 2 *
     * dimensions characters, plus the ';'. For a primitive it is the '[' run plus one letter.
     */
    private static int descriptorLength(char nameChar, char[] chars, int dimensions)
    {
        switch (nameChar)
        {
            case 'L':
            {
                return chars.length - dimensions + 2;
            }
            default:
            {
                return dimensions + 1;
            }
        }
    }

    /**
     * Removes two characters per dimension to get the element name's length, then tests only the
     * keyword of that length, branching on the first letter where several keywords share a length.
     * Any other name is a reference type, 'L'. Example: long[] has length 4 and starts with l,
     * giving 'J'.
     */
    private static char primitiveDescriptorChar(char[] chars, int dimensions)
    {
        int mainLength = chars.length - dimensions - dimensions;
        char firstChar = chars[0];
        switch (mainLength)
        {
            case 3:
                if (startsWithChars(chars, INT_CHARS))
                {
                    return 'I';
                }
                break;
            case 4:
                switch (firstChar)
                {
                    case 'b':
                        if (startsWithChars(chars, BYTE_CHARS))
                        {
                            return 'B';
                        }
                        break;
                    case 'c':
                        if (startsWithChars(chars, CHAR_CHARS))
                        {
                            return 'C';
                        }
                        break;
                    case 'l':
                        if (startsWithChars(chars, LONG_CHARS))
                        {
                            return 'J';
                        }
                        break;
                }
                break;
            case 5:
                switch (firstChar)
                {
                    case 's':
                        if (startsWithChars(chars, SHORT_CHARS))
                        {
                            return 'S';
                        }
                        break;
                    case 'f':
                        if (startsWithChars(chars, FLOAT_CHARS))
                        {
                            return 'F';
                        }
                        break;
                }
                break;
            case 6:
                if (startsWithChars(chars, DOUBLE_CHARS))
                {
                    return 'D';
                }
                break;
            case 7:
                if (startsWithChars(chars, BOOLEAN_CHARS))
                {
                    return 'Z';
                }
                break;
        }
        return 'L';
    }

    /**
     * Compares the first min(chars.length, start.length) characters. The caller has already
     * matched the element length to start.length, so the whole keyword is checked.
     */
    private static boolean startsWithChars(char[] chars, char[] start)
    {
        int length = chars.length < start.length ? chars.length : start.length;
        for (int i = 0; i < length; i++)
        {
            if (chars[i] != start[i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * getCanonicalName returns null for local and anonymous classes. In that case the binary name
     * is dotted by toJavaName, so com.a.Outer$1 becomes com.a.Outer.1.
     */
    public static String classNameOf(Class<?> type)
    {
       String s = type.getCanonicalName();
        if(s == null) {
            s = toJavaName(type.getName());
        }
        return s;
    }
}
