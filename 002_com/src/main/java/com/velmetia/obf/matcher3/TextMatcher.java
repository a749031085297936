package com.velmetia.obf.matcher3;

import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.ast.TextNode;
import com.velmetia.obf.blocks.BlockSet;
import com.velmetia.obf.cache.MatchCache;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.token.CharArrayToken;
import com.velmetia.obf.token.PatternToken;
import com.velmetia.obf.token.Token;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LiteralElement;
import com.velmetia.obf.tree.TerminalElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Matches the tokens of a terminal against text. Literal tokens must match exactly,
 * pattern tokens skip whitespace, or what the language's lexer skips.
 */
public class TextMatcher implements MatchCache {

    public enum StartOption {

        SKIP_START_DONT_REQUIRE_OPTIONAL(/*skipStartValue*/true, /*requireOptionalvalue*/ false),
        DONT_SKIP_START_REQUIRE_OPTIONAL(/*skipStartValue*/false, /*requireOptionalvalue*/ true),
        DONT_SKIP_START_DONT_REQUIRE_OPTIONAL(false, false)
        ;

        private boolean skipStart;
        private boolean requireOptional;

        /**
         * @return the matching option; both flags set is not allowed
         */
        private static StartOption of(boolean skipStartExistence, boolean requireZeroIteration) {
            if(skipStartExistence) {
                if(requireZeroIteration) {
                    throw new IllegalStateException();
                }
                return SKIP_START_DONT_REQUIRE_OPTIONAL;
            } else if(requireZeroIteration) {
                return DONT_SKIP_START_REQUIRE_OPTIONAL;
            }
            return DONT_SKIP_START_DONT_REQUIRE_OPTIONAL;
        }

        private StartOption(boolean skipStartValue, boolean requireOptionalValue) {
            this.skipStart = skipStartValue;
            this.requireOptional = requireOptionalValue;
        }

        public boolean isSkipStart() {
            return skipStart;
        }

        public boolean isRequireOptional() {
            return requireOptional;
        }

    }

    /**
     * Computes the start option from the elements that {@code firstTerminal} resolves to.
     * 
     * @return the start option, or null if an optional literal follows a non-empty terminal
     */
    public static StartOption computeStartOption(TerminalElement firstTerminal, WalkContext context) {
        // these analyze symbol markers.
        boolean anyStartExpected = /* if any marker is, then it's true */false;
        LiteralElement firstLiteral = null;

        // how do we investigate it's starting conditions?
        Element2 resolve = firstTerminal.resolve(context);
        while(resolve != null) {
            if(resolve instanceof LiteralElement) {
                firstLiteral = (LiteralElement) resolve;
                break;
            }
            if(resolve instanceof TerminalElement) {
                TerminalElement te = (TerminalElement) resolve;
                
                if(te.length2() > 0) {
                    anyStartExpected = true;
                }
                if(te.isByMatcher()) {
                    break;
                }
            }
            resolve = resolve.resolve(context);
        }

        boolean optionalStart = firstLiteral == null ? false : firstLiteral.isInverted();
        
        // optional terminal?
        final boolean skipStartExistence;
        if(optionalStart) {
            // this is optional (FIRST) terminal!
            if(anyStartExpected) {
                return null;
            }
            skipStartExistence = false;
        } else {
            if (anyStartExpected) {
                skipStartExistence = false;
            } else {
                // TerminalElement te, LiteralElement firstLiteral
                skipStartExistence = firstLiteral == null ? false : firstLiteral.getLiteralNode().getEndLocation() instanceof PatternToken;
            }
        }
        return StartOption.of(skipStartExistence, optionalStart);
    }

    @Override
    public List<LiteralElement> findMatches(TextSource textSource, TextNode rule, int fromIdx, boolean afterWhitespace, boolean atStart) {
        LiteralElement[] results = matchAt(rule, fromIdx, textSource, afterWhitespace, atStart,
                /* skipWhitespaceFirst */ false, /* mayBeEmpty */ false);
        if(atStart) {
            if(results == null) {
                return null;
            }
            return Arrays.asList(results);
        } else {
            // find all occurences and return their indexes
            List<LiteralElement> result = new ArrayList<>();
    
            // default
            if(results != null && results.length > 0) {
                result.addAll(Arrays.asList(results));
            }
    
            // the symbol
            final boolean startWhiteOrNumer;
            final String firstLiteralText;
            if(!rule.isHidden()) {
                // find whether there is starting whitespace
                Token startLocation = rule.getStartLocation();
                if(startLocation instanceof PatternToken) {
                    startWhiteOrNumer = true;
                    startLocation = startLocation.getNext();
                } else {
                    startWhiteOrNumer = false;
                }
                if(!(startLocation instanceof CharArrayToken)) {
                    throw new IllegalStateException(
                            "Terminal without non-whitespace text, though it's minimalLength is > 0!");
                }
                firstLiteralText = ((CharArrayToken) startLocation).getText();
            } else {
                // no symbol restriction
                firstLiteralText = null;
                startWhiteOrNumer = false;
            }
    
            int nextIdx;
            int idx = fromIdx + 1;
    
            final char[] chars = textSource.getChars();
            final String content = textSource.getContent();
            while(idx <= chars.length) {
                if(firstLiteralText != null) {
                    nextIdx = content.indexOf(firstLiteralText, idx);
                } else {
                    // find whitespace (retain it)
                    nextIdx = findWhitespace(chars, idx);
                }
    
                if(nextIdx != -1) {
                    final LiteralElement[] sub2 = matchAt(rule, nextIdx, textSource, startWhiteOrNumer, false, false, false);
                    if(sub2 != null) {
                        result.addAll(Arrays.asList(sub2));
                    }
                } else {
                    break;
                }
                idx = nextIdx + 1;
                if(firstLiteralText == null) {
                    idx = skipFrom(chars, idx, false, rule);
                }
            }
            if(startWhiteOrNumer) {
                // move the start of each match left over the leading whitespace
                for(LiteralElement le : result) {
                    int lePos = le.getPosition();
                    // now move left, until there is letter or start, or we're at the beginning of the matched symbol
                    int pp = lePos - 1;
                    while(pp > fromIdx && chars[pp] <= ' ') {
                        --pp;
                    }
                    int newLen = lePos - (pp + 1);
                    if(newLen > 0) {
                        le.setPosition(lePos - newLen);
                        le.setLength(le.length2() + newLen);
                    }
                }
            }
            return result;
        }
    }

    protected final int findWhitespace(char[] chars, int idx) {
        final int length = chars.length;
        for(int i = idx; i < length; i++) {
            if(chars[i] <= ' ') {
                return i;
            }
        }
        return -1;
    }

    @Override
    public LiteralElement[] matchAt(TextNode terminal, int idx, TextSource textSourece, boolean skipWhiteBeforeFirst, boolean matchAllResultinLiteral, boolean skipWhitespaceFirst, boolean mayBeEmpty) {
        final char[] chars = textSourece.getChars();
        final int length = chars.length;
        Token token = terminal.getStartLocation();

        boolean emptyMatch = false;

        if(matchAllResultinLiteral) {
            // the match must be a full match! (e.g. skip whitespace to the end)
            if(token.isAnyWhitespaces()) {
                token = token.getNext();
            } else if(terminal.isTrimmed()) {
                return null;
            } else {
                token = token.getNext();
                emptyMatch = true;

                if(token != null) {
                    throw new IllegalStateException();
                }
            }
        }

        if(skipWhiteBeforeFirst && (token instanceof PatternToken)) {
            token = token.getNext();
        }

        int current = idx;

        if(skipWhitespaceFirst) {
            int lstart = skipFrom(chars, current, terminal.findLanguage().supportsInlining(), terminal);
            if(current == lstart) {
                return null;
            } else {
                // new start found
                current = lstart;
            }
        } else {
            // we are already at some whitespace...
        }

        for(; token != null; token = token.getNext()) {

            if(!(token instanceof PatternToken)) {

                // matcher literal element - read until a non-equal matches and
                // repeat until whole string matched
                final char[] chs = ((CharArrayToken) token).getChars();
                final int chsLength = chs.length;

                final int local = current;
                if(length < local + chsLength) {
                    // the text is too short for the token
                    return null;
                }
                int currentIndx = local;
                for(char opt : chs) {
                    if(opt != chars[currentIndx++]) {
                        return null;
                    }
                }
                // all is matching
                current = currentIndx;
            } else {
                PatternToken pt = (PatternToken) token;

                // deal with empty whitespace pattern terminal
                boolean patternTerminalEmpty = pt.isAnyWhitespaces();
                if(patternTerminalEmpty) {
                    current = skipFrom(chars, current, pt.isCaseSensitive(), terminal);
                    // FIXME an sich even the whitespace is optional...
                } else {
                    // non-empty pattern terminal
                    // FIXME as above, dont force it - requireWhiteSpace=false
                    int lstart = skipFrom(chars, current, pt.isCaseSensitive(), terminal);
                    if(current == lstart) {
                        // no whitespace found - is it optional whitespace?
                        if(mayBeEmpty && pt.isMayBeEmpty()) {
                            emptyMatch = true;
                            // let them be the same
                            current = lstart;
                        } else {
                            return null;
                        }
                    }
                    current = lstart;
                }
            }
        }

        // did we hit a match?
        final LiteralElement result = new LiteralElement();
        result.setInverted(emptyMatch);
        result.setSymbol(terminal);
        result.setPosition(idx);
        result.setLength(current - idx);
        return new LiteralElement[] {result};
    }

    protected boolean startsWithSkip(TextNode terminal) {
        if(terminal.getStartLocation() instanceof PatternToken) {
            PatternToken pt = (PatternToken) terminal.getStartLocation();
            return pt.isAnyWhitespaces();
        }
        return false;
    }

    /**
     * Skips with the language's lexer if {@code caseSensitive} is set, else skips whitespace only.
     */
    private int skipFrom(char[] chars, int i, boolean caseSensitive, TextNode terminal) {
        if(caseSensitive) {
            return skipWithLexer(chars, i, chars.length, terminal);
        } else {
            return skipWhitespace(chars, i, chars.length);
        }
    }

    /**
     * <p>
     * Skip whitespace
     * </p>
     * 
     * @param start
     *            start index
     * @param ii
     *            chars
     * @param length
     *            length of the array (start limit)
     * @return index of the first non-whitespace char, or length
     */
    public final static int skipWhitespace(char[] ii, int start, int length) {
        int i = start;
        while(length > i && ii[i] <= ' ') {
            ++i;
        }
        return i;
    }

    protected final int skipWithLexer(final char[] cs, final int i, final int length, TextNode terminal) {
        final BlockSet lexer = terminal.findLanguage().getTargetLanguage().getCommentBlockSet();
        if(lexer == null) {
            // there is no lexer - skip whitespace only
            return skipWhitespace(cs, i, length);
        } else {
            // this will scan for a space
            int oi = lexer.indexOf(cs, ' ', i, length, false, false, true);
            if(oi == -1) {
                return length;
            } else {
                return oi;
            }
        }
    }

}
