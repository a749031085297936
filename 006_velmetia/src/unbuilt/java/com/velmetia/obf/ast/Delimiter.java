/*
 * Delimiter is an abstract Entry carrying an integer id. Its static parse turns delimiter
 * instruction text into a BeginDelimiter or an EndDelimiter. Parsing runs only when the
 * UseDelimiterInformation preference is on; the default is false. When it is off, or the text does
 * not match, parse returns null.
 */
package com.velmetia.obf.ast;

import com.velmetia.obf.logging.Log;
import com.velmetia.codegen.preferences.ReversePreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Delimiter extends Entry {

    private static final long serialVersionUID = 1L;

    /**
     * This matches case-insensitively "begin" or "end", then "delim", optional whitespace, and
     * digits in square brackets. For example, "BeginDelim [12]" gives begin and id 12, and
     * "enddelim[]" also matches, with empty digits.
     */
    private static final Pattern DELIMITER_PATTERN =
            Pattern.compile("(?i)^(begin|end)delim\\s*\\[(\\d*+)\\]$");

    public static Delimiter parse(String text) {

        Matcher m = null;
        int id = 0;
        Log l;
        boolean begin;
        // The preference is read again on every call, so changing it affects the next parse.
        boolean ENABLED = ReversePreferences.current().getBoolean(
                "com.velmetia.codegen.reverse.frontend.UseDelimiterInformation", false);
        if (!ENABLED)
            return null;

        m = DELIMITER_PATTERN.matcher(text);
        if (!m.matches())
            return null;

        try {

            begin = "begin".equalsIgnoreCase(m.group(1));
            // Empty digits, or a number too large for an int, make parseInt throw. In that case
            // the error is logged through the default Log when one exists, and parse returns null.
            id = Integer.parseInt(m.group(2));

        } catch (NumberFormatException ex) {

            l = Log.getDefault();
            if (l != null)
                l.log(Delimiter.class, "Error parsing delimiter instruction: '" + ex.getMessage()
                        + "'", ex);
            return null;

        }

        if (begin) {

            BeginDelimiter b = new BeginDelimiter();
            b.setId(id);
            return b;

        } else {

            EndDelimiter b = new EndDelimiter();
            b.setId(id);
            return b;

        }

    }

    private int id;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

}
