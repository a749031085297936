package com.velmetia.obf.match;

import com.velmetia.ast.MacroInvocation;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.expression.InitialAssignment;

/**
 * Rule for a macro call: the walk stops at the call, which the node registers as its call
 * assignment; the parser enters the called template in a parse node of its own and goes on after
 * the call where that template ends.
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
        InitialAssignment.register(node, invocation, walkContext);
        node.setSettings(invocation);
        return false;
    }
}
