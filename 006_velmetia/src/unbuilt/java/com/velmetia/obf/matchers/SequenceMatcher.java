/*
 * Tries every fragment of a sequence at the chain's current position, without stepping through the
 * text. Rule fragments go through optionsProvider.findElements, except the built-in empty token,
 * which yields a zero-width result directly. Chain fragments are walked on a copy of the chain,
 * and the walked chain is added to the context. The two lookup flags come from the chain's last
 * element. Results go to processResults. Without results, the chain is invalidated only when it
 * has no branches. match always returns false.
 */
package com.velmetia.obf.matchers;

import com.velmetia.obf.nodes.Transition;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches the fragments of a given sequence
 */
public final class SequenceMatcher
        extends com.velmetia.obf.matching.AbstractMatcher
        implements com.velmetia.obf.matching.ChainMatcher {

    private static final long serialVersionUID = 1L;

    /**
     * Stored only to be returned by getNext; match does not read it.
     */
    private final Transition next;
    private final List<com.velmetia.obf.fragment.AbstractFragment<?>> matchers;

    public SequenceMatcher(final List<com.velmetia.obf.fragment.AbstractFragment<?>> p_matchers, Transition p_next) {
        matchers = p_matchers;
        next = p_next;
    }

    @Override
    protected boolean isAnchored() {
        return true;
    }

    /**
     * Matches by walking the list of matchers
     */
    @Override
    public boolean match(final com.velmetia.obf.walker.Chain p_chain, com.velmetia.obf.walker.WalkContext p_context) {
        final com.velmetia.obf.format.Format format = p_context.getFormat();

        final int startPos = p_chain.getPosition();
        final int formatLength = format.getChars().length;

        final boolean isAnchored;
        final boolean atStart;
        com.velmetia.obf.parsetree.ParseElement lastElement = p_chain.getLastElement(p_context);
        if (lastElement == null || lastElement instanceof com.velmetia.obf.parsetree.MatchElement) {
            // Initialize as false in case we don't have a state
            atStart = false;
            isAnchored = false;
        } else {
            // Any last element that is not a MatchElement is assumed to be a RuleElement; anything
            // else would fail this cast.
            com.velmetia.obf.parsetree.RuleElement lastDElement = (com.velmetia.obf.parsetree.RuleElement) lastElement;
            isAnchored = lastDElement.isAnchored();
            if (isAnchored) {
                atStart = false;
            } else {
                // atStart is true only when the previous rule was not anchored and its last
                // segment is a DelimiterSegment.
                atStart = lastDElement.getRule().getLastSegment() instanceof com.velmetia.obf.segments.DelimiterSegment;
            }
        }

        List<com.velmetia.obf.nodes.MatchResult> results = new ArrayList<>();

        for (com.velmetia.obf.fragment.AbstractFragment<?> element : matchers) {

            if (element instanceof com.velmetia.obf.fragments.RuleFragment) {
                final com.velmetia.obf.fragments.RuleFragment refMatcher = (com.velmetia.obf.fragments.RuleFragment) element;
                final com.velmetia.obf.nodes.RuleNode rule = refMatcher.getRule();

                // If the empty token...
                if (rule == com.velmetia.obf.builtin.BuiltinRules.EMPTY_TOKEN) {
                    // The empty token needs no lookup. It gets a zero-width result at startPos
                    // with no group, and its element is the inherited emptyToken.
                    com.velmetia.obf.nodes.MatchResult result = new com.velmetia.obf.nodes.MatchResult(startPos, startPos, refMatcher, null);
                    result.setElement(emptyToken);
                    results.add(result);
                } else {
                    com.velmetia.obf.parsetree.RuleElement[] foundElements = optionsProvider.findElements(
                            rule,
                            startPos, format, atStart, isAnchored, refMatcher.isHasContent(), refMatcher.isCaseSensitive());
                    if (foundElements != null) {
                        com.velmetia.obf.ast.Node bestNodeFound = rule.getGroup();

                        for (com.velmetia.obf.parsetree.RuleElement newElement : foundElements) {
                            // Both positions are startPos, so this matcher consumes no text
                            // itself; each found element gets its own result.
                            com.velmetia.obf.nodes.MatchResult result = new com.velmetia.obf.nodes.MatchResult(startPos, startPos, refMatcher, bestNodeFound);
                            result.setElement(newElement);
                            results.add(result);
                        }
                    }
                }
            } else if (element instanceof com.velmetia.obf.fragments.ChainFragment) {
                final com.velmetia.obf.fragments.ChainFragment chainRef = (com.velmetia.obf.fragments.ChainFragment) element;
                // The walk runs on a separate chain that copies p_chain's state and position, so
                // p_chain itself is not walked here.
                com.velmetia.obf.walker.Chain targetChain = new com.velmetia.obf.walker.Chain();
                p_chain.copyTo(targetChain);
                targetChain.setPosition(p_chain.getPosition());
                try {
                    com.velmetia.obf.walker.Chain walkedChain = walk(element, null, null, targetChain, p_context).getChain();
                    walkedChain.setRule(chainRef.getRule());
                    p_context.addChain(walkedChain);
                } catch (com.velmetia.obf.rules.RuleException ex) {
                    targetChain.setValid(false);
                }
            }
        }
        if (results.size() > 0) {
            processResults(results, startPos, p_chain, p_context);
        } else {
            // With no results at all, a chain that has branches keeps its state; only a branch
            // count of 0 invalidates it.
            if (p_chain.getBranchCount() == 0) {
                p_chain.invalidate();
            }
        }

        return false;
    }

    @Override
    public List<com.velmetia.obf.fragment.AbstractFragment<?>> getMatchers() {
        return matchers;
    }

    public Transition getNext() {
        return next;
    }
}
