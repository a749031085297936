/*
 * Finds whichever of several rule fragments can be matched from the chain's current position, and
 * collects every candidate before handing them to the inherited processResults. The constructor
 * stores the fragments, a step-state template and the whitespace setting, and works out the
 * smallest minimum length among the fragments. match works on a fresh stateful copy of the step
 * state and walks positions from the chain position. At each position where that state reports 0,
 * it asks optionsProvider.findElements about every fragment. A state of -1 ends the walk early,
 * and an unanchored search mode examines only the first position. match returns false on every
 * path, so outcomes reach the chain only through invalidate or processResults.
 */
package com.velmetia.obf.matchers;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches one of a list of alternative matchers
 */
public final class AlternativeMatcher extends com.velmetia.obf.matching.AbstractMatcher
                                      implements com.velmetia.obf.matching.Matcher {

    private static final long serialVersionUID = 1L;

    private final List<com.velmetia.obf.fragments.RuleFragment> matchers;
    private final com.velmetia.obf.state.StepState step;
    private final int flags;
    private final int minLength;

    public AlternativeMatcher(
            final List<com.velmetia.obf.fragments.RuleFragment> matchers,
            final com.velmetia.obf.state.StepState p_state) {
        this.matchers = matchers;
        this.step = p_state;
        flags = com.velmetia.obf.reverse.persistence.ReversePlugin.getInstance().getGeneratorContext().getSettings().getWhitespaceHandling();

        // The shortest fragment decides how close to the end a match may still start. For example,
        // fragments with minimum lengths 3 and 5 give minLength 3.
        int minLen = Integer.MAX_VALUE;
        for (com.velmetia.obf.fragments.RuleFragment n : matchers) {
            minLen = Math.min(minLen, n.getRule().getMinLength());
        }
        minLength = minLen;
    }

    @Override
    public final boolean match(com.velmetia.obf.parsetree.MatchElement p_element, com.velmetia.obf.walker.Chain p_chain, com.velmetia.obf.walker.WalkContext p_context) {
        final com.velmetia.obf.format.Format format = p_context.getFormat();

        final char[] chars = format.getChars();
        final int slackLength = chars.length;
        final int startPosition = p_chain.getPosition();

        final com.velmetia.regex.search.impl.SkippingSearcher.SearchMode searchMode = com.velmetia.regex.search.impl.SkippingSearcher.determineMode(p_element, p_context);

        // A null search mode means no attempt is made: the chain is invalidated and nothing is
        // collected.
        if (searchMode == null) {
            p_chain.invalidate();
            return false;
        }
        final boolean isAnchored = searchMode.isAnchored();
        final boolean isUnanchored = searchMode.isUnanchored();

        final int requiredLength = minLength;

        List<com.velmetia.obf.nodes.MatchResult> results = new ArrayList<>();
        final com.velmetia.obf.state.StepState stateModelElement = this.step;
        // Each call advances its own copy from createStateful, and next() is only ever called on
        // that copy, never on the step field.
        final com.velmetia.obf.state.StepState stepState = stateModelElement.createStateful();

        if (stepState instanceof com.velmetia.obf.state.PositionalStepState) {
            final com.velmetia.obf.state.PositionalStepState positional = (com.velmetia.obf.state.PositionalStepState) stepState;
            // A positional state needs requiredLength characters left. For example, with 10
            // characters, start 8 and required length 3, 8 + 3 = 11 > 10, so the chain is
            // invalidated before prepare runs.
            if (startPosition + requiredLength > slackLength) {
                p_chain.invalidate();
                return false;
            }
            positional.prepare(startPosition, chars);
        }

        // The initial length acts as the first state. 0 means try the fragments here, -1 means
        // stop and flush the results, and any other value just keeps stepping.
        int nextState = stepState.getLength();

        // When requiredLength is 0, i may reach chars.length, which is why chars[i] is only read
        // behind the i != slackLength and i < slackLength checks.
        for (int i = startPosition; i + requiredLength <= slackLength; i++) {

            switch (nextState) {
                case 0:
                    // Skip whitespace positions when whitespace is ignored
                    if ((flags == -1) && (stepState.isNullable()) && (i != slackLength) && (chars[i] <= ' ')) {
                        break;
                    }

                    // Only the very first position of an anchored search is looked up as anchored;
                    // every later position passes false.
                    boolean useAnchored = false;

                    if ((isAnchored) && (i == startPosition)) {
                        useAnchored = true;
                    }

                    for (com.velmetia.obf.fragments.RuleFragment matcherElement : matchers) {
                        com.velmetia.obf.nodes.RuleNode rule = matcherElement.getRule();
                        com.velmetia.obf.parsetree.RuleElement[] matches =
                                optionsProvider.findElements(
                                rule,
                                i, format, useAnchored, isUnanchored, matcherElement.isHasContent(), matcherElement.isCaseSensitive());
                        // A null array means this fragment gave nothing at i. Each returned
                        // element becomes its own result, holding the start position, the position
                        // i where it was found, the fragment and the rule's group.
                        if (matches != null) {
                            com.velmetia.obf.ast.Node bestNodeFound = rule.getGroup();
                            for (com.velmetia.obf.parsetree.RuleElement m : matches) {
                                com.velmetia.obf.nodes.MatchResult result = new com.velmetia.obf.nodes.MatchResult(startPosition, i, matcherElement, bestNodeFound);
                                result.setElement(m);
                                results.add(result);
                            }
                        }
                    }

                    break;
                case -1:
                    // State -1 flushes whatever has been collected so far, even if that is
                    // nothing, and ends the walk.
                    processResults(results, startPosition, p_chain, p_context, p_element);
                    return false;
                default:
            }

            // In unanchored mode, the lookup at the start position does the whole search, so the
            // walk never advances.
            if (isUnanchored) {
                break;
            }

            if (i < slackLength) {
                nextState = stepState.next(chars, i, chars[i]);
            }
        }
        processResults(results, startPosition, p_chain, p_context, p_element);

        return false;
    }

}
