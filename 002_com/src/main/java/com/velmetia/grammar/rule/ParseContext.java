/*
 * Mutable state shared by fragments while they run: the input element being matched, the current
 * tree state, the last matched element that new elements link to, a reused-match flag and a stack
 * of include assignments. Fragments read and replace these through the getters and setters, so the
 * order in which fragments run decides what each of them sees.
 */
package com.velmetia.grammar.rule;

import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.expression.InitialAssignment;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LiteralElement;

import java.util.Stack;

public class ParseContext {
    /**
     * The stack is created once and returned directly, so callers push onto this same instance.
     */
    private final Stack<InitialAssignment> includeStack = new Stack<InitialAssignment>();
    private final LiteralElement input;
    private TreeNode state;
    private Element2 currentMatch;
    private boolean matchReused;

    public ParseContext(LiteralElement input) {
        this.input = input;
    }

    public LiteralElement getInput() {
        return input;
    }

    public void setState(TreeNode state) {
        this.state = state;
    }

    public TreeNode getState() {
        return state;
    }

    public void setCurrentMatch(Element2 currentMatch) {
        this.currentMatch = currentMatch;
    }

    public Element2 getCurrentMatch() {
        return currentMatch;
    }

    public void setMatchReused(boolean b) {
        matchReused = b;
    }

    public boolean isMatchReused() {
        return matchReused;
    }

    public Stack<InitialAssignment> getIncludeStack() {
        return includeStack;
    }
}
