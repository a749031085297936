package com.velmetia.obf.matcher3;

import com.velmetia.ast.TextNode;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.token.CharArrayToken;
import com.velmetia.obf.token.PatternToken;
import com.velmetia.obf.token.Token;
import com.velmetia.obf.tree.LiteralElement;

import gnu.trove.TIntArrayList;

/**
 * Matcher that also skips <b>comments</b> between the tokens of a terminal.
 * 
 * @see TextMatcher
 */
public class CommentMatcher extends TextMatcher {

    @Override
    public LiteralElement[] matchAt(TextNode textNode, int idx, TextSource textSourece, boolean skipWhiteBeforeFirst, boolean matchAllResultinLiteral, boolean skipWhitespaceFirst, boolean mayBeEmpty) {

        final char[] chars = textSourece.getChars();
        final int length = chars.length;
        final Token firstInOptionalGroup = textNode.getEndLocation();

        Token current = textNode.getStartLocation();
        boolean emptyMatch = false;

        if(matchAllResultinLiteral) {
            // the match must be a full match! (e.g. skip whitespace to the end)
            if(current.isAnyWhitespaces()) {
                current = current.getNext();
            } else if(textNode.isTrimmed()) {
                return null;
            } else {
                current = current.getNext();
                emptyMatch = true;

                if(current != null) {
                    throw new IllegalStateException();
                }
            }
        }

        if(skipWhiteBeforeFirst && (current instanceof PatternToken)) {
            current = current.getNext();
        }

        TIntArrayList currentMatchIndexes = new TIntArrayList();
        TIntArrayList nextMatchIndexes = new TIntArrayList();

        // do not let leading whitespace to break this!
        if(skipWhitespaceFirst) {
            int lstart = skipWithLexer(chars, idx, length, textNode);
            if(idx == lstart) {
                return null;
            }
            currentMatchIndexes.add(lstart);
        } else {
            // we are already at some whitespace...
            currentMatchIndexes.add(idx);
        }

        while(current != null) {

            if(!(current instanceof PatternToken)) {
                // matcher literal element - read until a non-equal matches and
                // repeat until whole string matched
                final char[] chs = ((CharArrayToken) current).getChars();
                final int chsLength = chs.length;

                // try one or more fixed char terminal matchings
                for(int j = 0; j < currentMatchIndexes.size(); j++) {
                    final int startIn = currentMatchIndexes.getQuick(j);
                    if(length >= startIn + chsLength) {
                        int localIdx = startIn;
                        boolean ok = true;
                        for(char opt : chs) {
                            if(opt != chars[localIdx++]) {
                                ok = false;
                                break;
                            }
                        }
                        if(ok) {
                            nextMatchIndexes.add(localIdx);
                        }
                    }
                }

                if(nextMatchIndexes.isEmpty()) {
                    return null;
                } else {
                    moveDistinct(nextMatchIndexes, currentMatchIndexes);
                }

            } else {
                final PatternToken pt = (PatternToken) current;
                // collect into nextMatchIndexes
                boolean isFirstInOptionalGroup = current == firstInOptionalGroup;
                // start from currentMatchIndexes
                int iSize = currentMatchIndexes.size();

                // deal with empty whitespace pattern terminal
                boolean patternTerminalEmpty = pt.isAnyWhitespaces();
                if(patternTerminalEmpty) {
                    for(int i = 0; i < iSize; ++i) {
                        int lstart = currentMatchIndexes.getQuick(i);
                        if(pt.isSkipCommentOptionally()) {
                            collectSkips(chars, lstart, /* do I exit? */ isFirstInOptionalGroup, nextMatchIndexes, false);
                        } else {
                            // FIXME we should first ensure it's from the
                            // whitespace - the skip may remove words!
                            // in that case we should only consider this a valid
                            // match if there is whitespace
                            int nextIdx = skipWithLexer(chars, lstart, length, textNode);
                            nextMatchIndexes.add(nextIdx);
                        }
                    }
                } else {
                    // non-empty pattern terminal
                    for(int i = 0; i < iSize; i++) {
                        int lstart = currentMatchIndexes.getQuick(i);
                        if(pt.isSkipCommentOptionally()) {
                            collectSkips(chars, lstart, /* do I exit? */ isFirstInOptionalGroup, nextMatchIndexes, true);
                        } else {
                            // FIXME we should first ensure it's from the
                            // whitespace - the skip may remove words!
                            // in that case we should only consider this a valid
                            // match if there is whitespace
                            int nextIdx = skipWithLexer(chars, lstart, length, textNode);
                            if(lstart != nextIdx) {
                                // differs, continue to parse the element
                                nextMatchIndexes.add(nextIdx);
                            }
                        }
                    }

                    if(nextMatchIndexes.isEmpty()) {
                        // the empty can't be matched
                        if(!mayBeEmpty && pt.isMayBeEmpty()) {
                            emptyMatch = true;
                            // let them be the same
                            moveDistinct(currentMatchIndexes, nextMatchIndexes);
                        } else {
                            return null;
                        }
                    }
                }
                moveDistinct(nextMatchIndexes, currentMatchIndexes);
            }
            current = current.getNext();
        }

        // did we hit a match?
        final LiteralElement[] result = new LiteralElement[currentMatchIndexes.size()];
        for(int internalI = 0; internalI < currentMatchIndexes.size(); internalI++) {
            int length2 = currentMatchIndexes.getQuick(internalI);
            LiteralElement le = new LiteralElement();
            le.setInverted(emptyMatch);
            le.setSymbol(textNode);
            le.setPosition(idx);
            le.setLength(length2 - idx);
            result[internalI] = le;
        }
        return result;

    }

    private void moveDistinct(TIntArrayList nextMatchIndexes, TIntArrayList currentMatchIndexes) {
        int pre = -1;
        currentMatchIndexes.clear();
        for(int i = 0; i < nextMatchIndexes.size(); i++) {
            int s = nextMatchIndexes.getQuick(i);
            if(s != pre) {
                currentMatchIndexes.add(s);
                pre = s;
            }
        }
        // clear nextMatchIndexes
        nextMatchIndexes.clear();
    }

    /**
     * Skips whitespace and comments starting at {@code i} and collects each index reached.
     * 
     * @param chars array to scan
     * @param i
     *            start index
     * @param collectEmptyIndexes
     *            receives the collected indexes
     * @param requireWhitespace
     *            if set, the start is not collected when no whitespace follows it
     */
    private void collectSkips(char[] chars, final int i, boolean exiting, TIntArrayList collectEmptyIndexes, boolean requireWhitespace) {

        int s;
        final int length = chars.length;
        int j = skipWhitespace(chars, i, length);
        int ilstart;
        if(requireWhitespace && j == i) {
            // no whitespace skipped: do not collect the start
            ilstart = j;
        } else {
            // the last match
            collectEmptyIndexes.add(j);
            ilstart = j;
        }
        boolean somethingDistinctWasDeleted;
        do {
            somethingDistinctWasDeleted = false;
            s = skipComment(chars, ilstart, length);
            if(s != ilstart) {
                ilstart = skipWhitespace(chars, s, length);
                collectEmptyIndexes.add(ilstart);
                somethingDistinctWasDeleted = true;
            }
        } while(somethingDistinctWasDeleted);
    }

    /**
     * Skip one comment.
     * 
     * @param start
     *            start index
     * @param ii
     *            chars
     * @param length
     *            length of the array (start limit)
     * @return the index after the comment, or start if there is none
     */
    private int skipComment(char[] ii, int start, int length) {
        if(length <= start + 1) {
            return start;
        }
        char aStart = ii[start];
        if(aStart == '/') {
            int i = start + 1;
            switch (ii[i]) {
                case '/':
                    while(length > i && ii[i] != '\n') {
                        ++i;
                    }
                    return i;
                case '*':
                    OUT: while(length >= i + 2/*skip next char (/ == 47)*/) {
                        if(ii[++i] == '*') {
                            // skip all * that are following after
                            while(length > ++i) {
                                switch (ii[i]) {
                                    case '/':
                                        return i + 1;
                                    case '*':
                                        continue;
                                    default:
                                        continue OUT;
                                }
                            }
                        }
                    }
            }
        }
        return start;
    }

}
