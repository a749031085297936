/*
 * Matches a run of branches, each bounded by its own step-state constraint, followed by an
 * optional rule fragment, optionally only at the end of the content. match builds a MatchState,
 * whose recursive collectMatches advances the current branch's constraint one character at a time.
 * Whenever that constraint reports 0, it records the branch's length and recurses into the next
 * branch. After the last branch, either the rule is looked up through optionsProvider at that
 * position, or, with no rule, a result is recorded directly. More than 15 results raise a problem
 * in the model unless the strategy is silent. All results then go to processResults.
 */
package com.velmetia.obf.matchers;

import com.velmetia.obf.fragments.RuleFragment;
import com.velmetia.obf.nodes.RuleNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches a list of branches followed by an optional rule, optionally only at the end of the content
 */
public final class TemplateMatcher
        extends com.velmetia.obf.matching.AbstractMatcher
        implements com.velmetia.obf.matching.ArrayMatcher {

    private static final long serialVersionUID = 1L;

    private final RuleFragment element;
    private final RuleNode rule;
    private final com.velmetia.obf.ast.Node group;
    private final boolean atEnd;

    /**
     * A null fragment leaves element, rule and group null. Results are then recorded without any
     * rule lookup and carry a null group.
     */
    public TemplateMatcher(final RuleFragment p_element, boolean p_atEnd) {
        atEnd = p_atEnd;

        if (p_element != null) {
            this.element = p_element;
            rule = this.element.getRule();
            group = rule.getGroup();
        } else {
            element = null;
            rule = null;
            group = null;
        }
    }

    @Override
    protected boolean isAnchored() {
        return true;
    }

    /**
     * Matches the element against the input and verifies the result tree
     */
    @Override
    public boolean match(final com.velmetia.obf.parsetree.MatchElement[] p_branches, com.velmetia.obf.walker.Chain p_chain, com.velmetia.obf.walker.WalkContext p_context) {
        final com.velmetia.obf.format.Format format = p_context.getFormat();

        MatchState state = new MatchState(p_branches, format, p_chain, p_context);

        int startPos = p_chain.getPosition();
        int requiredLength = state.requiredLength;
        final int formatLength = state.chars.length;

        com.velmetia.obf.model.Model generatorContext = p_context.getModel();

        List<com.velmetia.obf.nodes.MatchResult> results = new ArrayList<>();
        // The recursion starts at branch 0 with one length slot per branch. MatchState reads
        // branches[0], so p_branches must not be empty.
        state.collectMatches(startPos, 0, new int[p_branches.length], results, generatorContext);

        // 15 is the threshold above which the number of variants is reported; the results are
        // still all processed.
        if (results.size() > 15) {
            StringBuilder ruleNames = new StringBuilder();
            // A null strategy still produces a report, using a placeholder template name.
            com.velmetia.obf.cluster.ConnectionGroup strategy = collectRuleNames(ruleNames, p_branches);
            if ((strategy == null) || (!strategy.isSilent())) {
                String strategyName = ((strategy != null) ?
                        strategy.getTemplateName() : "<error accessing template name>");
                int end = p_context.getFormat().getContent().length();
                // The excerpt is at most 50 characters. For example, with content of length 60,
                // start 30 gives end 60 and start 5 gives end 55.
                end = startPos + 50 <= end ? startPos + 50 : end;
                generatorContext.addProblem(com.velmetia.codegen.reverse.messages.ReasoningErrorCode.ABSTRACT_MATCHER_TOO_MANY_VARIANTS_FOUND,
                                                   new Object[]{results.size(), ruleNames, strategyName, startPos, com.velmetia.obf.printing.GraphPrinter.escape(p_context.getFormat().getContent().substring(startPos, end))});
            }
        }
        processResults(results, startPos, p_chain, p_context, p_branches);

        return false;
    }

    /**
     * A non-static inner class, so it reads the enclosing matcher's rule, element, group and atEnd
     * directly.
     */
    private class MatchState {

        private final com.velmetia.obf.format.Format content;
        private final com.velmetia.obf.parsetree.MatchElement[] branches;
        private final int startPosition;
        private final char[] chars;
        private final boolean startsAnchored;
        private final int requiredLength;
        private final int flags;

        public MatchState(final com.velmetia.obf.parsetree.MatchElement[] branches, final com.velmetia.obf.format.Format content, com.velmetia.obf.walker.Chain chain, com.velmetia.obf.walker.WalkContext context) {
            this.branches = branches;
            this.content = content;
            this.startPosition = chain.getPosition();
            this.chars = content.getChars();
            flags = com.velmetia.obf.reverse.persistence.ReversePlugin.getInstance().getGeneratorContext().getSettings().getWhitespaceHandling();

            // The fixed lengths of all branch constraints are added up. For example, constraints
            // of length 2 and 3 give 5.
            int requiredLength = 0;
            for (com.velmetia.obf.parsetree.MatchElement b : this.branches) {
                com.velmetia.obf.state.StepState constraint = b.getConstraint();
                if (constraint != null) {
                    requiredLength += constraint.getLength();
                }
            }
            // The first branch's proposed element must be a RuleElement, or this cast fails.
            com.velmetia.obf.parsetree.RuleElement proposedStartElement =
                    (com.velmetia.obf.parsetree.RuleElement) this.branches[0].proposeElement(false, true, false, context);
            // A start is anchored only when the constraints add no length, the proposed start node
            // can start anchored, and there is either no rule or a rule that can anchor.
            if ((requiredLength == 0) &&
                (proposedStartElement != null) &&
                (((RuleNode) proposedStartElement.getNode()).canStartAnchored()) &&
                ((rule == null) || (rule.canAnchor()))) {
                startsAnchored = true;
                if (rule != null) {
                    // One less is needed when anchored
                    if (rule.getMinLength() > 0) {
                        // For example, a minimum length of 4 adds 3 here. A minimum of 0 adds
                        // nothing, so the total never goes below zero.
                        requiredLength += rule.getMinLength() - 1;
                    }
                }
            } else {
                startsAnchored = false;
                if (rule != null) {
                    requiredLength += rule.getMinLength();
                }
            }
            this.requiredLength = requiredLength;
        }

        private void collectMatches(int p_startPos, int p_currBranchIndex, int[] p_lengths, List<com.velmetia.obf.nodes.MatchResult> p_results, com.velmetia.obf.model.Model p_generatorContext) {
            com.velmetia.obf.parsetree.MatchElement currBranch = branches[p_currBranchIndex];
            final com.velmetia.obf.state.StepState stateModelElement = currBranch.getConstraint();
            // A branch without a constraint gets no step state. Its state then stays 0, so every
            // position from p_startPos qualifies.
            final com.velmetia.obf.state.StepState stepState = stateModelElement != null ? stateModelElement.createStateful() : null;
            final int formatLength = chars.length;

            if (stepState instanceof com.velmetia.obf.state.PositionalStepState) {
                final com.velmetia.obf.state.PositionalStepState positional = (com.velmetia.obf.state.PositionalStepState) stepState;
                // A positional constraint that does not fit from startPosition ends this branch's
                // attempt with nothing added.
                if (startPosition + stepState.getLength() > formatLength) {
                    return;
                }
                positional.prepare(startPosition, chars);
            }

            // Counts the characters this branch has consumed; it is stored as the branch length
            // whenever the state reaches 0.
            int matchCount = 0;
            int nextState = stepState != null ? stepState.getLength() : 0;

            // The fragment's delimiter index caps the scan; with no fragment, -1 means no cap.
            int maxOccur = (element != null ? element.getDelimiterIndex() : -1);

            // The inclusive bound lets a branch end exactly at the end of the content.
            for (int i = p_startPos; i <= formatLength; i++) {
                switch (nextState) {
                    case 0:
                        p_lengths[p_currBranchIndex] = matchCount;
                        if (p_currBranchIndex + 1 < branches.length) {
                            // The next branch starts where this one stopped. For example, branch 0
                            // from 3 reaching state 0 after 2 characters starts branch 1 at 5.
                            // p_lengths is shared and overwritten slot by slot.
                            collectMatches(p_startPos + matchCount, p_currBranchIndex + 1, p_lengths, p_results, p_generatorContext);
                        } else {
                            // Skip whitespace positions when whitespace is ignored
                            if ((flags != -1) || ((stepState != null) && (!stepState.isNullable())) || (i == formatLength) || (chars[i] > ' ')) {
                                if (element != null) {
                                    // When the whitespace setting is -1, the lookup is always
                                    // anchored; otherwise it is anchored only at startPosition
                                    // when startsAnchored holds.
                                    boolean isAnchored = flags == -1 ? true : false;
                                    isAnchored = isAnchored || (startsAnchored && (i == startPosition));
                                    com.velmetia.obf.parsetree.RuleElement[] matches = optionsProvider.findElements(
                                            rule, i, content, isAnchored, false, element.isHasContent(), element.isCaseSensitive());
                                    if (matches != null) {
                                        for (com.velmetia.obf.parsetree.RuleElement m : matches) {
                                            // The shared length array keeps changing during the
                                            // recursion, so each result keeps its own snapshot.
                                            int[] clonedLengths = p_lengths.clone();
                                            com.velmetia.obf.nodes.MatchResult result = new com.velmetia.obf.nodes.MatchResult(i, clonedLengths, element, group);
                                            result.setElement(m);
                                            p_results.add(result);
                                        }
                                    }
                                } else if ((!atEnd) || ((atEnd) && (i == formatLength))) {
                                    int[] clonedLengths = p_lengths.clone();
                                    com.velmetia.obf.nodes.MatchResult result = new com.velmetia.obf.nodes.MatchResult(i, clonedLengths, null, group);
                                    p_results.add(result);
                                }
                            }
                        }
                        break;
                    case -1:
                        // -1 ends only this branch's scan; the caller's loop for the previous
                        // branch continues.
                        return;
                    default:
                }
                if (i < formatLength) {
                    matchCount++;
                    nextState = stepState != null ?
                            stepState.next(chars, i, chars[i]) : 0;
                }
                // The comparison is strict, so the limit position itself is passed. For example,
                // maxOccur 12 examines positions up to 13 before breaking.
                if ((maxOccur != -1) && (maxOccur < i)) {
                    break;
                }
            }
        }

    }

}
