/*
 * Routes each match request to one of three matchers, chosen per call from the language that the
 * terminal resolves to. Both MatchCache methods pass their arguments through unchanged to the
 * chosen matcher.
 */
package com.velmetia.obf.matcher3;

import com.velmetia.obf.ast.Template;
import com.velmetia.ast.TextNode;
import com.velmetia.obf.cache.MatchCache;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.tree.LiteralElement;

import java.util.List;

/**
 * Selects the matcher by the language of the terminal.
 * 
 */
public class MatcherDispatcher implements MatchCache {

    /**
     * The three matchers are created once per dispatcher and reused for every call.
     */
    private final TextMatcher textMatcher = new TextMatcher();
    private final LiteralMatcher literalMatcher = new LiteralMatcher();
    private final CommentMatcher commentMatcher = new CommentMatcher();

    @Override
    public List<LiteralElement> findMatches(TextSource textSource, TextNode rule, int fromIdx, boolean afterWhitespace, boolean atStart) {
        MatchCache select = select(rule);
        return select.findMatches(textSource, rule, fromIdx, afterWhitespace, atStart);
    }

    @Override
    public LiteralElement[] matchAt(TextNode terminal, int idx, TextSource textSource, boolean skipWhiteBeforeFirst, boolean matchAllResultinLiteral, boolean skipWhitespaceFirst, boolean mayBeEmpty) {
        MatchCache select = select(terminal);
        return select.matchAt(terminal, idx, textSource, skipWhiteBeforeFirst, matchAllResultinLiteral, skipWhitespaceFirst, mayBeEmpty);
    }

    /**
     * The order of checks matters. A language without nesting always gets the literal matcher,
     * even if it supports inlining. Only nesting languages that support inlining, with an explicit
     * terminal, get the comment matcher, and all other cases get the text matcher.
     */
    private MatchCache select(TextNode rule) {
        Template language = rule.findLanguage();
        if(!language.supportsNesting()) {
            // no nesting: match literals only
            return literalMatcher;
        } else if(language.supportsInlining() && rule.isExplicit()) {
            // inlining: skip comments as well
            return commentMatcher;
        }
        return textMatcher;
    }
}
