package com.velmetia.obf.match;

import com.velmetia.ast.DefaultNode;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;

/**
 * Rule for a stop node: output ends here, so the walk of this path ends without following the
 * template any further. The node stays valid; whether its text covers the whole source is decided
 * when the results are collected.
 */
public class GraphDisabler extends AbstractRule<DefaultNode> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean handle(TreeNode node, DefaultNode stop, WalkContext walkContext) {
        node.setSettings((com.velmetia.ast.TreeNode) null);
        return false;
    }
}
