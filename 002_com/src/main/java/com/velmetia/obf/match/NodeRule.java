package com.velmetia.obf.match;

import com.velmetia.ast.Block2;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;

/**
 * Rule for a block: the walk enters the block at its first statement. An empty block is passed
 * over, so the walk goes on with the block's successor.
 */
public class NodeRule extends AbstractRule<Block2> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean handle(TreeNode node, Block2 block, WalkContext walkContext) {
        com.velmetia.ast.TreeNode first = block.getFirstChild();
        if (first == null) {
            return true;
        }
        // The node continues at the first statement; it is pushed again to run that statement's
        // rule.
        node.setSettings(first);
        walkContext.push(node);
        return false;
    }
}
