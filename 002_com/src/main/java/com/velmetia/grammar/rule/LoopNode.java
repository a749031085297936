/*
 * Fragment for one loop boundary, entry or exit, chosen by the entering flag. On entry it decides
 * whether the iteration needs its current match computed, creates an iteration state through
 * ForEachHandler and makes that state and its last element current. On exit it requires the loop
 * content to match the state, may add the pending input element, and then appends an end
 * LoopMarkerElement for the loop as the new current match.
 */
package com.velmetia.grammar.rule;

import com.velmetia.ast.Loop;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.fragment.Fragment;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.match.ContentMatcher;
import com.velmetia.obf.match.ForEachHandler;
import com.velmetia.obf.constraints.TreeUtils;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LiteralElement;
import com.velmetia.obf.tree.LoopMarkerElement;

import java.text.MessageFormat;

public class LoopNode implements Fragment {
    private static final long serialVersionUID = 1L;
    private final boolean entering;
    private final Loop loop;

    public LoopNode(Loop loopX, boolean enter) {
        this.loop = loopX;
        this.entering = enter;
    }

    @Override
    public void execute(ParseContext context, WalkContext walkContext) throws MatchException {
        LiteralElement input = context.getInput();
        if (isEntering()) {
            com.velmetia.obf.cfg.TreeNode state = context.getState();

            // Computing is skipped only when the starting element is an end marker for this same
            // loop, compared by identity.
            boolean computeCurrentMatch = true;
            Element2 currentMatch = context.getCurrentMatch();
            // With no current match in the context, the state's resolved element is used in its
            // place.
            if (currentMatch == null) {
                currentMatch = state.getResolvedElement(false, false, false, walkContext);
            }
            if (currentMatch instanceof LoopMarkerElement) {
                LoopMarkerElement marker = (LoopMarkerElement) currentMatch;
                if (marker.getLoopSymbol() == loop) {
                    if (marker.isEnd()) {
                        computeCurrentMatch = false;
                    }
                }
            }

            // The current match is cleared before the iteration state is created, and then set to
            // that state's last element.
            context.setCurrentMatch(null);

            com.velmetia.obf.cfg.TreeNode iteration = ForEachHandler.createIterationContext(state, loop,
                    walkContext, computeCurrentMatch, false);
            context.setState(iteration);

            Element2 currentMatchX = iteration.getLast();
            // The iteration's last element takes the input's position when there is input;
            // otherwise its position is left as it is here.
            if (input != null) {
                currentMatchX.setPosition(input.getPosition());
            }
            context.setCurrentMatch(currentMatchX);
        } else {
            // The content check runs only when a walk context is given; with null it is skipped
            // and the end marker is still added.
            if (walkContext != null) {
                if (ContentMatcher.match(context.getState(), loop, walkContext) == ContentMatcher.MatchResult.NO_MATCH) {
                    if (walkContext.isVerbose()) {
                        String msg = MessageFormat.format("Empty loop without match (in ''{0}'')", getClass().getName());
                        throw new MatchException(msg, null, context.getState());
                    } else {
                        throw MatchException.INSTANCE;
                    }
                }
            }

            StringValueNode tail = loop.getTail();
            // The input is added only when the context flags the match as reused, the loop has a
            // tail and that tail is reachable from the input's literal node; clearing the flag
            // keeps it from being added twice.
            boolean fix = context.isMatchReused() && tail != null && input != null
                    && TreeUtils.isReachable(input.getLiteralNode(), tail);
            if (fix) {
                context.setMatchReused(false);
                input.setNext(context.getCurrentMatch());
                context.getState().add(input);
                context.setCurrentMatch(input);

                // Input at position 10 with length2 of 5 sets the state's depth to 15.
                int depth = input.getPosition() + input.length2();
                context.getState().setDepth(depth);
            }

            LoopMarkerElement loopMarker = new LoopMarkerElement();
            loopMarker.setEnd(true);
            loopMarker.setSymbol(loop);
            loopMarker.setNext(context.getCurrentMatch());
            // The end marker takes the input's position, or the state's depth when there is no
            // input.
            loopMarker.setPosition(input != null ? input.getPosition() : context.getState().getDepth());
            context.getState().add(loopMarker);
            context.setCurrentMatch(loopMarker);
        }
    }

    public boolean isEntering() {
        return entering;
    }

    public Loop getLoop() {
        return loop;
    }

    /**
     * Returns a string representation of this grammar fragment.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (isEntering()) {
            builder.append("entered ");
        } else {
            builder.append("exit ");
        }
        builder.append("loop '");
        builder.append(loop.getHead().getCache());
        builder.append(" in ");
        builder.append(loop.getGraph().getCache());
        builder.append("'");
        return builder.toString();
    }

    @Override
    public TreeNode getDefinition() {
        return getLoop();
    }
}
