/*
 * Looks for one rule fragment by stepping a step state through the text from the chain position.
 * It tries a lookup wherever the state reports 0, and stops at -1 or at an occurrence limit. The
 * constructor resolves the fragment's delimiter, when there is one, to a RuleNode in the rule's
 * grammar. In match, that node and the format's delimiters give the limit; without it, the
 * fragment's delimiter index is used. An unanchored search mode tries only the start position.
 * Results go to processResults, and match returns false on every path.
 */
package com.velmetia.obf.matchers;

import com.velmetia.obf.fragments.RuleFragment;
import com.velmetia.obf.ast.Delimiter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tries to match a single element, anchored or unanchored.
 */
public final class SingleElementMatcher
        extends com.velmetia.obf.matching.AbstractMatcher
        implements com.velmetia.obf.matching.Matcher {

    private static final long serialVersionUID = 1L;

    private final com.velmetia.obf.nodes.RuleNode groupRule;
    private final boolean anchored;
    private final RuleFragment element;
    private final com.velmetia.obf.state.StepState step;
    private final int flags;

    public SingleElementMatcher(final RuleFragment p_element,
            final com.velmetia.obf.state.StepState p_state, final boolean p_anchored) {

        anchored = p_anchored;
        element = p_element;
        step = p_state;
        flags = com.velmetia.obf.reverse.persistence.ReversePlugin.getInstance().getGeneratorContext().getSettings().getWhitespaceHandling();

        // groupRule is set only when the fragment has a delimiter and the grammar entry for its id
        // holds a RuleNode; every other case leaves it null.
        Delimiter delimElement = element.getDelimiter();
        if (delimElement != null) {
            com.velmetia.obf.ast.Node tmpGroupRule = element
                    .getRule()
                    .getGrammar()
                    .getEntry(delimElement.getId())
                    .getNode();
            if (tmpGroupRule instanceof com.velmetia.obf.nodes.RuleNode) {
                groupRule = (com.velmetia.obf.nodes.RuleNode) tmpGroupRule;
            } else {
                groupRule = null;
            }
        } else {
            groupRule = null;
        }
    }

    @Override
    protected boolean isAnchored() {
        return anchored;
    }

    @Override
    public final boolean match(com.velmetia.obf.parsetree.MatchElement p_element, com.velmetia.obf.walker.Chain p_chain, com.velmetia.obf.walker.WalkContext p_context) {
        final com.velmetia.obf.format.Format format = p_context.getFormat();
        final char[] chars = format.getChars();
        final int slackLength = chars.length;
        final int startPosition = p_chain.getPosition();

        final com.velmetia.regex.search.impl.SkippingSearcher.SearchMode searchMode = com.velmetia.regex.search.impl.SkippingSearcher.determineMode(p_element, p_context);
        if (searchMode == null) {
            p_chain.invalidate();
            return false;
        }
        final boolean isAnchored = searchMode.isAnchored();
        final boolean isUnanchored = searchMode.isUnanchored();

        final com.velmetia.obf.nodes.RuleNode rule = element
                .getRule();
        int requiredLength = rule.getMinLength();

        // Anchored behind a leading delimiter segment that is not required,
        // one character less is needed
        com.velmetia.obf.segments.Segment firstSegment = rule.getFirstSegment();
        if ((isAnchored) && (firstSegment instanceof com.velmetia.obf.segments.DelimiterSegment) && (!firstSegment.isRequired())) {
            // For example, a rule with minimum length 4 whose first segment is an optional
            // delimiter needs only 3 characters when anchored, so it may start one position closer
            // to the end.
            requiredLength --;
        }

        List<com.velmetia.obf.nodes.MatchResult> results = new ArrayList<>();

        final com.velmetia.obf.state.StepState stateModelElement = this.step;
        final com.velmetia.obf.state.StepState stepState = stateModelElement.createStateful();

        if (stepState instanceof com.velmetia.obf.state.PositionalStepState) {
            final com.velmetia.obf.state.PositionalStepState positional = (com.velmetia.obf.state.PositionalStepState) stepState;
            if (startPosition + requiredLength > slackLength) {
                p_chain.invalidate();
                return false;
            }
            positional.prepare(startPosition, chars);
        }

        int nextState = stepState.getLength();

        // -1 means no limit on how far the scan may go.
        int maxOccur = element.getDelimiterIndex();
        if (groupRule != null) {
            // A resolved delimiter rule replaces the fragment's own index with a limit computed
            // for this chain and context.
            maxOccur = format.getDelimiters().findLimit(format, p_chain, groupRule, p_context);
        }

        com.velmetia.obf.ast.Node bestNodeFound = rule.getGroup();
        for (int i = startPosition; i + requiredLength <= slackLength; i++) {
            switch (nextState) {
                case 0:
                    // When the whitespace setting is -1 and the state is nullable, a whitespace
                    // character at i is skipped without a lookup.
                    if ((flags == -1) && (stepState.isNullable()) && (i != slackLength) && (chars[i] <= ' ')) {
                        break;
                    }

                    boolean useAnchored = false;
                    // Only the first position is looked up as anchored; the later positions of the
                    // scan pass false.
                    if ((isAnchored) && (i == startPosition)) {
                        useAnchored = true;
                    }

                    com.velmetia.obf.parsetree.RuleElement[] matches =
                            optionsProvider.findElements(
                            rule,
                            i, format, useAnchored, isUnanchored, this.element.isHasContent(), this.element.isCaseSensitive());
                    if (matches != null) {
                        for (com.velmetia.obf.parsetree.RuleElement m : matches) {
                            // Every element found at i becomes a separate result, from
                            // startPosition to i.
                            com.velmetia.obf.nodes.MatchResult result = new com.velmetia.obf.nodes.MatchResult(startPosition, i, element, bestNodeFound);
                            result.setElement(m);
                            results.add(result);
                        }
                    }

                    break;
                case -1:
                    processResults(results, startPosition, p_chain, p_context, p_element);
                    return false;
                default:
            }

            // In unanchored mode, the lookup at the start position stands for the whole search.
            if (isUnanchored) {
                break;
            }

            if (i < slackLength) {
                nextState = stepState.next(chars, i, chars[i]);
            }

            // The limit is checked after stepping. For example, with maxOccur 12 and a start at
            // 10, positions 10, 11 and 12 are examined, then the loop breaks.
            if ((maxOccur != -1) && (maxOccur <= i)) {
                break;
            }
        }
        processResults(results, startPosition, p_chain, p_context, p_element);

        return false;
    }
}
