/*
 * Matches a terminal's literal by exact char comparison, without skipping whitespace. findMatches
 * collects the literal's occurrences at or after a start index using String.indexOf. matchAt
 * checks whether the chars of the terminal's first token appear at one given index.
 */
package com.velmetia.obf.matcher3;

import com.velmetia.ast.TextNode;
import com.velmetia.obf.cache.MatchCache;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.token.CharArrayToken;
import com.velmetia.obf.token.Token;
import com.velmetia.obf.tree.LiteralElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches the literal of a terminal exactly, without skipping whitespace.
 * 
 * @see TextMatcher
 * 
 */
public class LiteralMatcher implements MatchCache {
    
    @Override
    public List<LiteralElement> findMatches(TextSource textSource, TextNode rule, int fromIdx, boolean afterWhitespace, boolean atStart) {
        // find a literal, return it's occurences
        List<LiteralElement> result = new ArrayList<>();
        int idx = fromIdx;
        int nextIdx;
        // Moving idx one past each hit lets overlapping occurrences be found: literal "aa" in
        // "aaa" gives starts 0 and 1. The idx <= length guard stops the loop for an empty literal,
        // which indexOf would otherwise find at the end forever.
        while(idx <= textSource.getContent().length() && (nextIdx = textSource.getContent().indexOf(rule.getLiteral(), idx)) != -1) {
            LiteralElement foundLiteralElement = new LiteralElement();
            foundLiteralElement.setSymbol(rule);
            foundLiteralElement.setPosition(nextIdx);
            foundLiteralElement.setStart(nextIdx);
            // Position and start both hold the hit index, and the length is the literal's length.
            foundLiteralElement.setLength(rule.getLiteral().length());
            // scan next
            idx = nextIdx + 1;
            // add it
            result.add(foundLiteralElement);
        }
        return result;
    }

    @Override
    public LiteralElement[] matchAt(TextNode terminal, int idx, TextSource textSourece, boolean skipWhiteBeforeFirst, boolean matchAllResultinLiteral, boolean skipWhitespaceFirst, boolean mayBeEmpty) {
        // check length
        char[] chars = textSourece.getChars();
        Token firstToken = terminal.getStartLocation();
        // The literal is taken from the terminal's first token, which must carry its chars
        // directly.
        if(!(firstToken instanceof CharArrayToken)) {
            throw new IllegalStateException();
        }
        char[] literal = ((CharArrayToken)firstToken).getChars();
        // This bounds check keeps the compare loop inside the array: a 3-char literal at idx 8 in
        // a 10-char text returns null.
        if(chars.length < idx + literal.length) {
            return null;
        }
        int currentIdx = idx;
        for(char ch : literal) {
            if(ch != chars[currentIdx++]) {
                return null;
            }
        }
        LiteralElement result = new LiteralElement();
        result.setSymbol(terminal);
        result.setPosition(idx);
        result.setStart(idx);
        // save the length of the content, even if it's empty
        result.setLength(currentIdx - idx);
        return new LiteralElement[]{result};
    }

    

}
