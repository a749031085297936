package com.velmetia.obf.match;

import com.velmetia.ast.Loop;
import com.velmetia.ast.VariableTerm;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LoopMarkerElement;

/**
 * Rule for the end of a loop iteration. An iteration that matched no content fails, so a loop
 * cannot repeat without consuming input, and so does one that ends where another reading of the
 * iteration ended before. Otherwise the walk goes on both past the loop and into
 * a further iteration, starting with the separator when the loop has one.
 */
public class ContentMatcher extends AbstractRule<VariableTerm> {

    private static final long serialVersionUID = 1L;

    public enum MatchResult {
        MATCH, NO_MATCH
    }

    /**
     * Finds the start marker of the loop's current iteration in the node or its ancestors. The
     * iteration matched content when the node's depth lies past the marker's position. Without a
     * start marker the loop was not entered by an iteration, which counts as a match.
     */
    public static MatchResult match(TreeNode state, Loop loop, WalkContext walkContext) {
        for (TreeNode current = state; current != null; current = current.getParent()) {
            for (int i = current.size() - 1; i >= 0; i--) {
                Element2 element = current.getAt(i);
                if (element instanceof LoopMarkerElement) {
                    LoopMarkerElement marker = (LoopMarkerElement) element;
                    if (marker.getLoopSymbol() == loop && !marker.isEnd()) {
                        return state.getDepth() > marker.getPosition() ? MatchResult.MATCH : MatchResult.NO_MATCH;
                    }
                }
            }
        }
        return MatchResult.MATCH;
    }

    @Override
    public boolean handle(TreeNode node, VariableTerm term, WalkContext walkContext) {
        // The term sits in the loop body, two levels below its loop.
        Loop loop = (Loop) term.getParent().getParent();
        // another reading of the iteration's text (an IF whose branches write the same text, such as
        // the type names int or void) that ends where an earlier one ended goes no further, so the
        // readings of the loop's elements are not multiplied with each other
        if (match(node, loop, walkContext) == MatchResult.NO_MATCH || !walkContext.reachEnd(term, node.getDepth())) {
            node.invalidate();
            return false;
        }

        TreeNode exit = new TreeNode();
        exit.setDepth(node.getDepth());
        LoopMarkerElement end = new LoopMarkerElement();
        end.setEnd(true);
        end.setSymbol(loop);
        end.setNext(node.getLast());
        end.setPosition(node.getDepth());
        exit.add(end);
        exit.setSettings(loop.getDeepestLastNode());
        node.addChild(exit);
        walkContext.push(exit);

        // a further iteration starts after this one's end, as the layout store reads the markers
        TreeNode next = new TreeNode();
        next.setDepth(node.getDepth());
        next.add(end.copy());
        node.addChild(next);
        TreeNode iteration = ForEachHandler.createIterationContext(next, loop, walkContext, false, false);
        if (loop.getTail() != null && loop.getTail().getFirstChild() != null) {
            iteration.setSettings(loop.getTail().getFirstChild());
        } else {
            iteration.setSettings(loop.getInfo());
        }
        walkContext.push(iteration);
        return false;
    }
}
