package com.velmetia.obf.umlutil;

import java.util.regex.Pattern;

import com.velmetia.editing.parse.ParseException;

/**
 * Checks the names that direct editing gives to new elements.
 */
public final class NameUtil
{
    private NameUtil()
    {
    }

    /**
     * Every segment of the name between the separators must be an identifier (a letter or
     * underscore, then letters, digits or underscores); otherwise a ParseException names the
     * first segment that is not.
     */
    public static void checkSegments(String name, String separator)
    {
        for (String segment : name.split(Pattern.quote(separator), -1))
        {
            if (segment.isEmpty() || !Character.isJavaIdentifierStart(segment.charAt(0))
                    || !segment.chars().skip(1).allMatch(Character::isJavaIdentifierPart))
            {
                throw new ParseException("'" + segment + "' is not a valid name segment of '" + name + "'", null);
            }
        }
    }
}
