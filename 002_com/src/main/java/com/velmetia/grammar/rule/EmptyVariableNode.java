/*
 * Fragment that matches a variable against empty text. execute creates a TerminalElement that
 * binds the variable to an empty StringValue at the state's current depth, and lets the reverse
 * evaluators process that value for the variable. It then adds the element to the state and makes
 * it the context's current match, linked after the previous one.
 */
package com.velmetia.grammar.rule;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.fragment.Fragment;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.tree.TerminalElement;

public class EmptyVariableNode implements Fragment {
    private static final long serialVersionUID = 1L;
    private final Variable variable;

    public EmptyVariableNode(Variable variable) {
        this.variable = variable;
    }

    @Override
    public void execute(ParseContext context, WalkContext walkContext) throws MatchException {
        com.velmetia.obf.cfg.TreeNode state = context.getState();
        StringValue value = new StringValue("");
        TerminalElement terminal = new TerminalElement();
        terminal.setSymbol(variable);
        terminal.setValue(value);
        // The position comes from the state's depth, which is the point reached so far.
        terminal.setPosition(state.getDepth());
        terminal.setNext(context.getCurrentMatch());
        ReversePlugin.getInstance().getReverseEvaluators().processStatement(state, variable, null, value, walkContext, false);
        // The link is set again after processStatement, so it holds the context's current match at
        // the moment the element is added.
        terminal.setNext(context.getCurrentMatch());
        state.add(terminal);
        // Making this terminal the current match lets the next fragment link its own element after
        // it.
        context.setCurrentMatch(terminal);
    }

    public Variable getVariable() {
        return variable;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Empty Variable '");
        builder.append(getVariable().getCache());
        builder.append("'");
        return builder.toString();
    }

    @Override
    public TreeNode getDefinition() {
        return getVariable();
    }
}
