package com.velmetia.obf.match;

import com.velmetia.ast.MacroInvocation;
import com.velmetia.grammar.rule.IncludedRootNode;
import com.velmetia.grammar.rule.ParseContext;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;

/**
 * Rule for a macro call: the called template is entered in a new resolver node below the caller,
 * which waits marked until the call is resolved.
 */
public class MacroHandler extends AbstractRule<MacroInvocation> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean handle(TreeNode node, MacroInvocation invocation, WalkContext walkContext) {
        Template expansion = invocation.getExpansion();
        if (expansion == null || expansion.getLayout() == null) {
            // Nothing to enter: the call is passed over.
            return true;
        }
        ParseContext context = new ParseContext(null);
        context.setState(node);
        context.setCurrentMatch(node.getLast());
        try {
            new IncludedRootNode(invocation, false).execute(context, walkContext);
        } catch (MatchException ex) {
            node.invalidate();
            return false;
        }
        TreeNode callee = context.getState();
        callee.setSettings(expansion.getLayout());
        walkContext.push(callee);
        return false;
    }
}
