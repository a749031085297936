package com.velmetia.obf.updatecheck;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility for rudimentary HTML string handling
 */
public class HtmlText {

    private static final Matcher TAG_MATCHER =
            Pattern.compile("</?\\w.*?/?>").matcher("");

    /**
     * Strips HTML tags (in fact, *everything* that matches '&lt;/?\w.*?/?&gt;')
     * from the given text.
     */
    public static String stripTags(String text) {
        return TAG_MATCHER.pattern().matcher(text).replaceAll("");
    }

    public static String cleanDescription(String text) {
        if (text != null && text.length() != 0) {
            text = stripTags(text).trim();
            return text.length() == 0 ? "" : text;
        }
        return "";
    }
}
