package com.velmetia.reverse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.velmetia.language.Splitter;
import com.velmetia.obf.targetlanguage.WhitespaceFeature;

/**
 * splits the given text into tokens, preserving some characters as full tokens
 * which are usually inserted between Java language tokens as well. Will
 * additionally use cache the results for a given comment.
 */
public class CommentTokenizer implements Splitter, WhitespaceFeature {

    /**
     * Maps each input seen so far to the list built for it; nothing here removes entries, so it
     * grows with every distinct input.
     */
    private final Map<String, List<String>> cache = new LinkedHashMap<String, List<String>>();

    /**
     * Equal inputs get the same list instance back, so a change a caller makes to it shows up in
     * later results. A null input throws at toCharArray before anything is cached.
     */
    @Override
    public List<String> split(String input) {
        List<String> result = cache.get(input);
        if (result != null) {
            return result;
        }
        result = new ArrayList<String>();
        // we do only a simple split here
        // The goal is to find constructs like:
        // <, >, =, [, ...
        char[] chars = input.toCharArray();
        boolean hasSlash = false;
        boolean hasStar = false;
        StringBuilder token = new StringBuilder(chars.length);

        // The list is cached while still empty and then filled in place, so the cached entry holds
        // the finished tokens once the loop ends.
        cache.put(input, result);

        for (char currentChar : chars) {
            switch (currentChar) {
            case '@':
            case '?':
            case '=':
            case '+':
            case '-':
            case '*':
            case '/':
            case ',':
            case ':':
            case '!':
            case '.':
            case ';':
            case '"':
            case '(':
            case ')':
            case '[':
            case ']':
            case '{':
            case '}':
            case '|':
            case '<':
            case '>':
            case '&':
                if (token.length() > 0) {
                    result.add(token.toString());
                    token = new StringBuilder(chars.length);
                }
                switch (currentChar) {
                case '*':
                    if (hasSlash) {
                        if (result.isEmpty() || !"".equals(result.get(result.size() - 1))) {
                            result.add("");
                        }
                        result.add("/*");
                        result.add("");
                        hasSlash = false;
                        break;
                    } else if (hasStar) {
                        if (result.isEmpty() || !"".equals(result.get(result.size() - 1))) {
                            result.add("");
                        }
                        result.add("*");
                        result.add("");
                    }
                    hasStar = true;
                    break;
                case '/':
                    if (hasStar) {
                        if (result.isEmpty() || !"".equals(result.get(result.size() - 1))) {
                            result.add("");
                        }
                        result.add("*/");
                        result.add("");
                        hasStar = false;
                    } else if (hasSlash) {
                        if (result.isEmpty() || !"".equals(result.get(result.size() - 1))) {
                            result.add("");
                        }
                        result.add("//");
                        result.add("");
                        hasSlash = false;
                    } else {
                        hasSlash = true;
                    }
                    break;
                default:
                    // The empty separator is never added twice in a row: "a=b" gives "a", "", "=",
                    // "", "b", while "==" gives "", "=", "", "=", "".
                    if (result.isEmpty() || !"".equals(result.get(result.size() - 1))) {
                        result.add("");
                    }

                    if (hasSlash) {
                        result.add("/");
                        result.add("");
                        hasSlash = false;
                    }

                    if (hasStar) {
                        result.add("*");
                        result.add("");
                        hasStar = false;
                    }

                    result.add(String.valueOf(currentChar));
                    result.add("");
                }
                break;
            default:
                // Text after a pending '/' or '*' means no pair formed, so that character becomes
                // its own token first; "a/b" yields "a", "", "/", "", "b".
                if (hasSlash) {
                    if (result.isEmpty() || !"".equals(result.get(result.size() - 1))) {
                        result.add("");
                    }

                    result.add("/");
                    result.add("");
                    hasSlash = false;
                }
                if (hasStar) {
                    if (result.isEmpty() || !"".equals(result.get(result.size() - 1))) {
                        result.add("");
                    }

                    result.add("*");
                    result.add("");
                    hasStar = false;
                }

                token.append(currentChar);
            }
        }
        if (hasSlash) {
            if (result.isEmpty() || !"".equals(result.get(result.size() - 1))) {
                result.add("");
            }

            result.add("/");
            result.add("");
            hasSlash = false;
        }
        if (hasStar) {
            if (result.isEmpty() || !"".equals(result.get(result.size() - 1))) {
                result.add("");
            }

            result.add("*");
            result.add("");
            hasStar = false;
        }
        // The last word has no symbol after it to flush it, so it is added here with no trailing
        // separator; an empty input yields one empty token.
        if (token.length() > 0) {
            result.add(token.toString());
        } else if (result.size() == 0) {
            // make sure there is always at least a single token
            result.add("");
        }

        return result;
    }

    /* package */Map<String, List<String>> getCache() {
        // Hands out the live map, not a copy.
        return this.cache;
    }
}
