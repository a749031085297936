/*
 * Scans forward from the chain position with a step state and records a result at each position
 * where the state reaches 0, without any rule lookup. With atEnd set, only the end of the content
 * qualifies. When the whitespace handling setting is -1, positions on a character at or below a
 * space are skipped, except the end itself. A state of -1 stops the scan early. Whatever was
 * gathered is passed to processResults, and match returns false on every path.
 */
package com.velmetia.obf.matchers;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans the text for the given element.
 */
public final class ScanMatcher
        extends com.velmetia.obf.matching.AbstractMatcher
        implements com.velmetia.obf.matching.Matcher {

    private static final long serialVersionUID = 1L;

    private final com.velmetia.obf.state.StepState step;
    private final boolean atEnd;
    private final boolean skipWhitespace;

    public ScanMatcher(final com.velmetia.obf.state.StepState p_state, final boolean p_atEnd) {
        step = p_state;
        atEnd = p_atEnd;
        // The whitespace setting is read once, at construction, so later changes to the settings
        // do not affect this matcher.
        skipWhitespace = com.velmetia.obf.reverse.persistence.ReversePlugin.getInstance().getGeneratorContext().getSettings().getWhitespaceHandling() == -1;
    }

    @Override
    public final boolean match(com.velmetia.obf.parsetree.MatchElement p_element, com.velmetia.obf.walker.Chain p_chain, com.velmetia.obf.walker.WalkContext p_context) {
        final char[] chars = p_context.getFormat().getChars();
        final int slackLength = chars.length;
        final int startPosition = p_chain.getPosition();

        // A required length of zero lets the loop reach i == chars.length, so a zero-width or
        // end-of-content match can be recorded.
        final int requiredLength = 0;

        List<com.velmetia.obf.nodes.MatchResult> results = new ArrayList<>();

        final com.velmetia.obf.state.StepState stateModelElement = this.step;
        final com.velmetia.obf.state.StepState stepState = stateModelElement.createStateful();

        if (stepState instanceof com.velmetia.obf.state.PositionalStepState) {
            final com.velmetia.obf.state.PositionalStepState anchored = (com.velmetia.obf.state.PositionalStepState) stepState;
            if (startPosition + requiredLength > slackLength) {
                p_chain.invalidate();
                return false;
            }
            anchored.prepare(startPosition, chars);
        }

        int nextState = stepState.getLength();

        com.velmetia.obf.ast.Node bestNodeFound = p_element.getRule().getGroup();
        for (int i = startPosition; i + requiredLength <= slackLength; i++) {

            switch (nextState) {
                case 0:
                    // This amounts to "not atEnd, or at the end of the content". For example, with
                    // atEnd set and 20 characters, only i == 20 can produce a result.
                    if ((!atEnd) || ((atEnd) && (i == slackLength))) {
                        // The i == slackLength test comes before chars[i], so the end position
                        // never reads past the array and is never skipped as whitespace.
                        if (!skipWhitespace || (i == slackLength) || (chars[i] > ' ')) {
                            com.velmetia.obf.nodes.MatchResult result = new com.velmetia.obf.nodes.MatchResult(startPosition, i, null, bestNodeFound);
                            results.add(result);
                        }
                    }
                    break;
                case -1:
                    processResults(results, startPosition, p_chain, p_context, p_element);
                    return false;
                default:
            }

            // Stepping stops at the last character; the final i == slackLength iteration only
            // evaluates the state already reached.
            if (i < slackLength) {
                nextState = stepState.next(chars, i, chars[i]);
            }
        }
        processResults(results, startPosition, p_chain, p_context, p_element);

        return false;
    }
}
