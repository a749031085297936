package com.velmetia.obf.match;

import com.velmetia.ast.Binding;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;

/**
 * Rule for a binding of a string value to a node: the walk follows the bound node. A binding
 * without a node, or bound to itself, is passed over.
 */
public class LinkRemover extends AbstractRule<Binding> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean handle(TreeNode node, Binding binding, WalkContext walkContext) {
        com.velmetia.ast.TreeNode second = binding.getSecond();
        if (second == null || second == binding) {
            return true;
        }
        node.setSettings(second);
        walkContext.push(node);
        return false;
    }
}
